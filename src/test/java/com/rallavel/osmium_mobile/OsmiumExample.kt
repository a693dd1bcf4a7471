package com.rallavel.osmium_mobile

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The start: launches MainActivity as Android would, then plays Dart's part and the input system's
 * and prints what comes back. Run with: mvn -q test -Dtest=OsmiumExample
 */
@RunWith(RobolectricTestRunner::class)
class OsmiumExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("started ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}")
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        val platform = "osmium_mobile/platform"
        messenger.listen("osmium_mobile/events") { println("event: $it") }

        val surface = messenger.invokeMethod(platform, "createSurface", mapOf("width" to 1280, "height" to 720))
        println("createSurface answered $surface")
        println("requestPointerCapture answered ${messenger.invokeMethod(platform, "requestPointerCapture")}")

        // Android grants the capture; the mouse moves, then presses its primary button.
        val flutterView = activity.findViewById<View>(FlutterActivity.FLUTTER_VIEW_ID)!!
        ReflectionHelpers.callInstanceMethod<Any>(
            flutterView.viewRootImpl,
            "handlePointerCaptureChanged",
            ClassParameter.from(Boolean::class.javaPrimitiveType, true),
        )
        for ((action, buttons) in listOf(MotionEvent.ACTION_MOVE to 0, MotionEvent.ACTION_DOWN to MotionEvent.BUTTON_PRIMARY)) {
            val event = MotionEvent.obtain(0, 0, action, 12f, -3f, 0)
            event.source = InputDevice.SOURCE_MOUSE_RELATIVE
            event.buttonState = buttons
            flutterView.dispatchCapturedPointerEvent(event)
        }

        // A gamepad's A button goes down.
        activity.dispatchKeyEvent(
            KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD),
        )
    }
}
