/*
 * Turns Android pointer, key and joystick input into map events sent over a Flutter event channel,
 * and drives controller rumble. Each event is a map whose "kind" key names its type. Mouse and
 * gamepad buttons are tracked as bit masks: for the mouse only changes are sent, while each
 * gamepad event carries a full snapshot. The pointer and gamepad handlers return false when they
 * do not take an event, so the caller can pass it on. A surface handle that arrives before
 * onListen is held and sent once the stream opens, and rumble targets the gamepad device seen
 * last.
 */
package com.rallavel.osmium_mobile

import android.os.Build
import android.os.CombinedVibration
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import io.flutter.plugin.common.EventChannel
import kotlin.math.abs
import kotlin.math.roundToInt

class InputCaptureBridge : EventChannel.StreamHandler {
    /**
     * Null until Flutter listens and again after cancel; every emit path checks it before sending.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Only the latest handle is kept; a newer one overwrites it while the stream is closed.
     */
    private var pendingSurfaceHandleId: Long? = null
    /**
     * Android button-state bits from the previous pointer event, which emitButtonDiff compares
     * against to find presses and releases.
     */
    private var lastMouseButtons = 0
    /**
     * Last stick and trigger values, resent in every gamepad snapshot, including snapshots caused
     * by key events.
     */
    private var lastLx = 0
    private var lastLy = 0
    private var lastRx = 0
    private var lastRy = 0
    private var lastLt = 0
    private var lastRt = 0
    /**
     * Combined buttons from key events and hat motion, in the bit layout set by
     * handleGamepadKeyEvent.
     */
    private var gamepadButtonsMask: Int = 0
    /**
     * The part of gamepadButtonsMask that only the hat set, so the next motion event can clear
     * exactly those bits.
     */
    private var hatButtonsMask: Int = 0

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        val pending = pendingSurfaceHandleId
        // Flushes a handle stored while no sink existed; the field is cleared first so that handle
        // is sent only once.
        if (events != null && pending != null) {
            pendingSurfaceHandleId = null
            emitSurfaceChanged(pending)
        }
    }

    override fun onCancel(arguments: Any?) {
        // Stops rumble before dropping the sink, since no listener remains to turn it off.
        setGamepadRumble(0, 0)
        eventSink = null
    }

    fun emitSurfaceChanged(surfaceHandleId: Long) {
        val sink = eventSink
        if (sink == null) {
            pendingSurfaceHandleId = surfaceHandleId
            return
        }
        sink.success(
            mapOf(
                "kind" to "surface_changed",
                "surfaceHandleId" to surfaceHandleId,
            ),
        )
    }

    fun handleCapturedPointerEvent(event: MotionEvent): Boolean {
        // Without a listener the event is not consumed, so the caller can pass it on.
        val sink = eventSink ?: return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> emitButtonDiff(newState = event.buttonState)

            // The action button is forced on here and off on release, so the diff reports it
            // whether or not buttonState already reflects it.
            MotionEvent.ACTION_BUTTON_PRESS -> emitButtonDiff(
                newState = event.buttonState or event.actionButton,
            )

            MotionEvent.ACTION_BUTTON_RELEASE -> emitButtonDiff(
                newState = event.buttonState and (event.actionButton.inv()),
            )

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                var dx = event.x
                var dy = event.y

                // If x/y are 0, fall back to the relative axes
                if (dx == 0f && dy == 0f) {
                    dx = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X)
                    dy = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y)
                }

                // A pointer_delta is sent only when some motion remains after the fallback.
                if (dx != 0f || dy != 0f) {
                    sink.success(
                        mapOf(
                            "kind" to "pointer_delta",
                            "dx" to dx.toDouble(),
                            "dy" to dy.toDouble(),
                        ),
                    )
                }
                // Always check buttons during move/hover
                emitButtonDiff(newState = event.buttonState)
            }

            MotionEvent.ACTION_SCROLL -> {
                // Axis values are scaled by 120 and rounded, so 1.0 becomes 120 and 0.25 becomes
                // 30; values smaller than about 1/240 round to 0, and an event where both axes
                // round to 0 is dropped.
                val verticalTicks = (event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 120f).roundToInt()
                val horizontalTicks = (event.getAxisValue(MotionEvent.AXIS_HSCROLL) * 120f).roundToInt()
                if (verticalTicks != 0 || horizontalTicks != 0) {
                    sink.success(
                        mapOf(
                            "kind" to "pointer_wheel",
                            "dx" to horizontalTicks,
                            "dy" to verticalTicks,
                        ),
                    )
                }
            }
        }

        // Once a listener exists, every other action is also reported as handled.
        return true
    }

    /**
     * Diffs against an empty state, so each held button among the five reported gets a release
     * event and the stored state becomes 0.
     */
    fun releaseCapturedMouseButtons() {
        emitButtonDiff(0)
    }

    /**
     * Example: previous state PRIMARY and new state SECONDARY give a diff of PRIMARY|SECONDARY, so
     * button 0x01 is sent as up and 0x03 as down. Bits outside the five checked are stored but
     * never reported.
     */
    private fun emitButtonDiff(newState: Int) {
        val sink = eventSink ?: return
        val diff = newState xor lastMouseButtons
        if (diff == 0) return

        // Checking bits going from 0 -> 1 (press) and 1 -> 0 (release)
        checkBtn(diff, newState, sink, MotionEvent.BUTTON_PRIMARY, 0x01)
        // Secondary is sent as 0x03 and tertiary as 0x02, so the outgoing codes do not follow
        // Android's bit order.
        checkBtn(diff, newState, sink, MotionEvent.BUTTON_SECONDARY, 0x03)
        checkBtn(diff, newState, sink, MotionEvent.BUTTON_TERTIARY, 0x02)
        checkBtn(diff, newState, sink, MotionEvent.BUTTON_BACK, 0x04)
        checkBtn(diff, newState, sink, MotionEvent.BUTTON_FORWARD, 0x05)

        // Saved after emitting, so the next call diffs against what was just reported.
        lastMouseButtons = newState
    }

    private fun checkBtn(
        diff: Int,
        newState: Int,
        sink: EventChannel.EventSink,
        androidBtn: Int,
        xButton: Int,
    ) {
        // Only a bit that changed sends an event, and the new state tells a press from a release.
        if ((diff and androidBtn) != 0) {
            val pressed = (newState and androidBtn) != 0
            sink.success(
                mapOf(
                    "kind" to "pointer_button",
                    "button" to xButton,
                    "isDown" to pressed,
                ),
            )
        }
    }

    /**
     * Returns true for consumed keys, including repeats, and false for non-gamepad sources or
     * unmapped key codes.
     */
    fun handleGamepadKeyEvent(event: KeyEvent): Boolean {
        val src = event.source
        // D-pad keys from a source that also has the keyboard bit are refused unless that source
        // is also a gamepad or joystick.
        val isGamepadSource =
            (src and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                (src and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
                (
                    (src and InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD &&
                        (src and InputDevice.SOURCE_KEYBOARD) != InputDevice.SOURCE_KEYBOARD
                    )
        if (!isGamepadSource) return false

        var bit = 0
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> bit = 0x0001
            KeyEvent.KEYCODE_DPAD_DOWN -> bit = 0x0002
            KeyEvent.KEYCODE_DPAD_LEFT -> bit = 0x0004
            KeyEvent.KEYCODE_DPAD_RIGHT -> bit = 0x0008
            KeyEvent.KEYCODE_BUTTON_START -> bit = 0x0010
            KeyEvent.KEYCODE_BUTTON_SELECT -> bit = 0x0020
            KeyEvent.KEYCODE_BUTTON_THUMBL -> bit = 0x0040
            KeyEvent.KEYCODE_BUTTON_THUMBR -> bit = 0x0080
            KeyEvent.KEYCODE_BUTTON_L1 -> bit = 0x0100
            KeyEvent.KEYCODE_BUTTON_R1 -> bit = 0x0200
            KeyEvent.KEYCODE_BUTTON_A -> bit = 0x1000
            KeyEvent.KEYCODE_BUTTON_B -> bit = 0x2000
            KeyEvent.KEYCODE_BUTTON_X -> bit = 0x4000
            KeyEvent.KEYCODE_BUTTON_Y -> bit = 0x8000
            else -> return false
        }

        // Auto-repeats are consumed without resending, since the first down already set the bit.
        if (event.repeatCount > 0) return true

        // Any action other than ACTION_DOWN clears the bit.
        gamepadButtonsMask =
            if (event.action == KeyEvent.ACTION_DOWN) gamepadButtonsMask or bit else gamepadButtonsMask and bit.inv()
        emitGamepadState(event.deviceId)
        return true
    }

    /**
     * Accepts only ACTION_MOVE events from a joystick source. Each one rereads all axes and the
     * hat, then sends a full snapshot.
     */
    fun handleGamepadMotionEvent(event: MotionEvent): Boolean {
        if ((event.source and InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return false
        if (event.action != MotionEvent.ACTION_MOVE) return false

        lastLx = normStick(event.getAxisValue(MotionEvent.AXIS_X))
        lastLy = normStick(event.getAxisValue(MotionEvent.AXIS_Y))
        lastRx = normStick(event.getAxisValue(MotionEvent.AXIS_Z))
        lastRy = normStick(event.getAxisValue(MotionEvent.AXIS_RZ))
        // Triggers map 0..1 to 0..255; for example 0.5 gives 127.5, which rounds to 128, and
        // negative values clamp to 0.
        lastLt = (event.getAxisValue(MotionEvent.AXIS_LTRIGGER).coerceIn(0f, 1f) * 255f).roundToInt()
        lastRt = (event.getAxisValue(MotionEvent.AXIS_RTRIGGER).coerceIn(0f, 1f) * 255f).roundToInt()

        // Treat the hat switch as D-pad.
        val hx = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        val hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        // The D-pad bits that the hat set are rebuilt on every joystick move. D-pad bits set by
        // key events stay while the key is held.
        gamepadButtonsMask = gamepadButtonsMask and hatButtonsMask.inv()
        val keyButtonsMask = gamepadButtonsMask
        val hu = 0x0001
        val hd = 0x0002
        val hl = 0x0004
        val hr = 0x0008
        if (hy < -0.5f) gamepadButtonsMask = gamepadButtonsMask or hu
        if (hy > 0.5f) gamepadButtonsMask = gamepadButtonsMask or hd
        if (hx < -0.5f) gamepadButtonsMask = gamepadButtonsMask or hl
        if (hx > 0.5f) gamepadButtonsMask = gamepadButtonsMask or hr
        // Example: with D-pad up held by a key the mask is 0x0001, so hat up adds nothing new,
        // this stays 0, and releasing the hat keeps the key's bit. With no key held, hat right
        // sets 0x0008 and records it here, so the next centred move clears it.
        hatButtonsMask = gamepadButtonsMask and keyButtonsMask.inv()

        emitGamepadState(event.deviceId)
        return true
    }

    /**
     * Values smaller than 0.08 snap to 0, and the rest clamp to -1..1 and scale, so 0.05 gives 0,
     * 0.5 gives 16384 and -1.2 gives -32767.
     */
    private fun normStick(a: Float): Int {
        val deadzone = 0.08f
        val v = if (abs(a) < deadzone) 0f else a.coerceIn(-1f, 1f)
        return (v * 32767f).roundToInt()
    }

    /**
     * The device whose state was emitted last, which is also the device setGamepadRumble targets.
     */
    private var gamepadDeviceId: Int = -1

    private fun emitGamepadState(deviceId: Int) {
        // Rumble stops on the old device before the switch, because setGamepadRumble reads this
        // field.
        if (deviceId != gamepadDeviceId) {
            setGamepadRumble(0, 0)
            gamepadDeviceId = deviceId
        }
        // Device tracking updates even when no listener exists.
        val sink = eventSink ?: return
        // Every snapshot reports controller 0 as connected, whichever device sent the event.
        sink.success(
            mapOf(
                "kind" to "gamepad",
                "controllerIndex" to 0,
                "connected" to 1,
                "buttonsMask" to gamepadButtonsMask,
                "leftTrigger" to lastLt,
                "rightTrigger" to lastRt,
                "leftThumbX" to lastLx,
                "leftThumbY" to lastLy,
                "rightThumbX" to lastRx,
                "rightThumbY" to lastRy,
            ),
        )
    }

    /**
     * Drives the vibrators of the last gamepad and does nothing if that id no longer resolves to a
     * device. createOneShot accepts amplitudes from 1 to 255, so callers keep left and right
     * within 0..255. Passing 0 for both stops the rumble.
     */
    fun setGamepadRumble(
        left: Int,
        right: Int,
    ) {
        val device = InputDevice.getDevice(gamepadDeviceId) ?: return
        val max = maxOf(left, right)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = device.vibratorManager
            val ids = manager.vibratorIds
            // A device with no vibrators is skipped, and this includes stop requests.
            if (ids.isEmpty()) return

            if (max == 0) {
                manager.cancel()
                return
            }

            // A single vibrator gets the stronger side; for example left 40 and right 200 plays
            // 200.
            if (ids.size == 1) {
                val v = manager.getVibrator(ids[0])
                manager.vibrate(CombinedVibration.createParallel(v.effect(max)))
                return
            }

            // With two or more vibrators, left drives the first id and right the second, and a
            // side at 0 is left out of the combination.
            val combo = CombinedVibration.startParallel()
            if (left > 0) {
                val id0 = ids[0]
                val v0 = manager.getVibrator(id0)
                combo.addVibrator(id0, v0.effect(left))
            }
            if (right > 0) {
                val id1 = ids[1]
                val v1 = manager.getVibrator(id1)
                combo.addVibrator(id1, v1.effect(right))
            }
            manager.vibrate(combo.combine())
            return
        }

        // Older releases use the device's single Vibrator, which gets the stronger side.
        @Suppress("DEPRECATION")
        val v = device.vibrator
        if (!v.hasVibrator()) return
        if (max == 0) {
            v.cancel()
            return
        }
        v.vibrate(v.effect(max))
    }

    /**
     * Each call plays a 600 ms pulse, using the requested amplitude only when the vibrator
     * supports amplitude control and the default strength otherwise.
     */
    private fun Vibrator.effect(amp: Int): VibrationEffect {
        val a = if (hasAmplitudeControl()) amp else VibrationEffect.DEFAULT_AMPLITUDE
        return VibrationEffect.createOneShot(600, a)
    }
}
