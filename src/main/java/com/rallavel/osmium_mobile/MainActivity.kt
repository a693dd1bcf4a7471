/*
 * Serves the osmium_mobile/platform channel by passing surface calls to a VideoSurfaceBridge and
 * pointer capture and rumble calls to an InputCaptureBridge, which is also the stream handler of
 * osmium_mobile/events. The video bridge reports surface changes through the input bridge's
 * emitSurfaceChanged, so they reach Dart on that same stream. Key, generic motion and captured
 * pointer events go to the input bridge first, and only those it does not take fall through to
 * Android's own dispatch. The video bridge is built in configureFlutterEngine, which must run
 * before any platform call can be served.
 */
package com.rallavel.osmium_mobile

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Joins InputCaptureBridge and VideoSurfaceBridge to Flutter's channels and to Android's input.
 */
class MainActivity : FlutterActivity() {
    private val inputBridge = InputCaptureBridge()
    private lateinit var videoBridge: VideoSurfaceBridge

    /**
     * Looked up on each use; the !! throws if the view with FLUTTER_VIEW_ID is not yet in the
     * content.
     */
    private val flutterView: View
        get() = findViewById<View>(FLUTTER_VIEW_ID)!!

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        videoBridge = VideoSurfaceBridge(flutterEngine.renderer, inputBridge::emitSurfaceChanged)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        EventChannel(messenger, "osmium_mobile/events").setStreamHandler(inputBridge)
        MethodChannel(messenger, "osmium_mobile/platform").setMethodCallHandler { call, result ->
            val width = call.argument<Int>("width") ?: 0
            val height = call.argument<Int>("height") ?: 0
            when (call.method) {
                "createSurface" -> result.success(videoBridge.createSurface(width, height))
                "rebindCurrentSurface" -> result.success(videoBridge.rebindCurrentSurface())
                "resizeSurface" -> {
                    videoBridge.resizeSurface(width, height)
                    result.success(null)
                }
                "destroySurface" -> {
                    videoBridge.destroySurface()
                    result.success(null)
                }
                "requestPointerCapture" -> {
                    flutterView.requestPointerCapture()
                    result.success(null)
                }
                "releasePointerCapture" -> {
                    flutterView.releasePointerCapture()
                    // Buttons still held when capture ends are let go here, so Flutter gets their
                    // up events.
                    inputBridge.releaseCapturedMouseButtons()
                    result.success(null)
                }
                "setGamepadRumble" -> {
                    inputBridge.setGamepadRumble(call.argument<Int>("left") ?: 0, call.argument<Int>("right") ?: 0)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterView.setOnCapturedPointerListener { _, event -> inputBridge.handleCapturedPointerEvent(event) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        inputBridge.handleGamepadKeyEvent(event) || super.dispatchKeyEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        inputBridge.handleGamepadMotionEvent(event) || super.dispatchGenericMotionEvent(event)
}
