/*
 * Drives MainActivity under Robolectric, playing Dart's part through the stub messenger and
 * Android's part by dispatching built key, motion and captured pointer events, then checks the
 * maps sent on the event channel. Each test gets a fresh activity and event list, since JUnit
 * makes a new instance per test, and listen attaches the sink before the input it should see. The
 * PadVibrators shadow records vibrations in a shared list that the rumble test clears first. The
 * helpers give every built event device id 7, which the rumble test registers as a gamepad.
 */
package com.rallavel.osmium_mobile

import android.content.Context
import android.hardware.input.InputManager
import android.hardware.input.InputManagerGlobal
import android.os.CombinedVibration
import android.os.IBinder
import android.os.VibrationEffect
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowInputManager
import org.robolectric.shadows.ShadowInputManagerGlobal
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

private const val PLATFORM = "osmium_mobile/platform"
private const val EVENTS = "osmium_mobile/events"

/** Stands in for a gamepad's two vibrators, which Robolectric does not shadow. */
@Implements(InputManagerGlobal::class)
class PadVibrators : ShadowInputManagerGlobal() {
    /**
     * Any device reports vibrator ids 0 and 1, which the rumble test expects to carry the left and
     * right strengths.
     */
    @Implementation
    fun getVibratorIds(deviceId: Int) = intArrayOf(0, 1)

    @Implementation
    fun vibrate(deviceId: Int, effect: CombinedVibration, token: IBinder) {
        played += effect
    }

    @Implementation
    fun cancelVibrate(deviceId: Int, token: IBinder) {
        played += "cancel"
    }

    companion object {
        /**
         * A companion value is shared by all tests, so it holds what earlier tests played until it
         * is cleared.
         */
        val played = mutableListOf<Any>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PadVibrators::class])
class MainActivityTest {
    /**
     * Setup runs the activity through create, start and resume, so configureFlutterEngine has
     * already wired both channels.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    private val flutterView = activity.findViewById<View>(FlutterActivity.FLUTTER_VIEW_ID)!!
    private val events = mutableListOf<Any?>()

    private fun call(method: String, vararg arguments: Pair<String, Any>) =
        messenger.invokeMethod(PLATFORM, method, mapOf(*arguments))

    private fun surfaceChanged(handle: Long) = mapOf("kind" to "surface_changed", "surfaceHandleId" to handle)

    @Test
    fun videoSurfaceHandlesReachFlutter() {
        // The answer carries the texture id, which keys the stub renderer's producers, and a
        // non-zero surface handle.
        val created = call("createSurface", "width" to 1280, "height" to 720) as Map<*, *>
        val producer = activity.flutterEngine.renderer.producers[created["textureId"]]!!
        val first = created["surfaceHandleId"] as Long
        assertNotEquals(0L, first)

        // Reported before anyone listened, so it arrives on listen.
        messenger.listen(EVENTS) { events += it }
        assertEquals(listOf(surfaceChanged(first)), events)

        // Rebinding hands out a new handle and reports it as a surface change too.
        val second = call("rebindCurrentSurface") as Long
        assertNotEquals(first, second)
        // The host taking the surface away is reported as handle 0 and its return as a fresh
        // non-zero handle, giving four events in order: first, second, 0, third.
        producer.cleanup()
        producer.restore()
        val third = (events.last() as Map<*, *>)["surfaceHandleId"] as Long
        assertNotEquals(0L, third)
        assertEquals(listOf(first, second, 0L, third).map(::surfaceChanged), events)

        call("destroySurface")
        // Once destroyed there is nothing to rebind, so the answer is 0 and the producer's Surface
        // has been released.
        assertEquals(0L, call("rebindCurrentSurface"))
        assertFalse(producer.surface.isValid)
    }

    private fun motion(source: Int, action: Int, buttons: Int = 0, vararg axes: Pair<Int, Float>): MotionEvent {
        val properties = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE }
        val coords = MotionEvent.PointerCoords()
        for ((axis, value) in axes) coords.setAxisValue(axis, value)
        // After the coords come meta state 0, the button state, precisions of 1, device id 7, no
        // edge flags, the source and no flags.
        return MotionEvent.obtain(0, 0, action, 1, arrayOf(properties), arrayOf(coords), 0, buttons, 1f, 1f, 7, 0, source, 0)
    }

    private fun mouse(action: Int, buttons: Int = 0, vararg axes: Pair<Int, Float>) =
        flutterView.dispatchCapturedPointerEvent(motion(InputDevice.SOURCE_MOUSE_RELATIVE, action, buttons, *axes))

    private fun button(button: Int, isDown: Boolean) = mapOf("kind" to "pointer_button", "button" to button, "isDown" to isDown)

    @Test
    fun capturedMouseReachesFlutter() {
        messenger.listen(EVENTS) { events += it }
        call("requestPointerCapture")
        // Android grants the capture that was asked for.
        ReflectionHelpers.callInstanceMethod<Any>(
            flutterView.viewRootImpl,
            "handlePointerCaptureChanged",
            ClassParameter.from(Boolean::class.javaPrimitiveType, true),
        )

        // A move reports AXIS_X and AXIS_Y as the delta (3, -4), a hover move the relative axes
        // (5, 2), and a move with no axes sends nothing.
        assertTrue(mouse(MotionEvent.ACTION_MOVE, 0, MotionEvent.AXIS_X to 3f, MotionEvent.AXIS_Y to -4f))
        mouse(MotionEvent.ACTION_HOVER_MOVE, 0, MotionEvent.AXIS_RELATIVE_X to 5f, MotionEvent.AXIS_RELATIVE_Y to 2f)
        mouse(MotionEvent.ACTION_MOVE)
        // Secondary goes out as button 3; the press then adds tertiary as button 2, while the
        // still-held secondary is not sent again.
        mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_SECONDARY)
        val press = motion(InputDevice.SOURCE_MOUSE_RELATIVE, MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_SECONDARY)
        press.actionButton = MotionEvent.BUTTON_TERTIARY
        flutterView.dispatchCapturedPointerEvent(press)
        // Wheel steps are scaled by 120: vertical 0.5 gives dy 60 and horizontal -1 gives dx -120,
        // while 0.001 would give 0.12 and sends no event.
        mouse(MotionEvent.ACTION_SCROLL, 0, MotionEvent.AXIS_VSCROLL to 0.5f, MotionEvent.AXIS_HSCROLL to -1f)
        mouse(MotionEvent.ACTION_SCROLL, 0, MotionEvent.AXIS_VSCROLL to 0.001f)
        // Ending capture lets go of both held buttons, 3 then 2, in the order they went down.
        call("releasePointerCapture")

        assertEquals(
            listOf(
                mapOf("kind" to "pointer_delta", "dx" to 3.0, "dy" to -4.0),
                mapOf("kind" to "pointer_delta", "dx" to 5.0, "dy" to 2.0),
                button(3, true),
                button(2, true),
                mapOf("kind" to "pointer_wheel", "dx" to -120, "dy" to 60),
                button(3, false),
                button(2, false),
            ),
            events,
        )
    }

    private fun key(action: Int, code: Int, source: Int = InputDevice.SOURCE_GAMEPAD, repeat: Int = 0) =
        activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat, 0, 7, 0, 0, source))

    private fun buttonsMask() = (events.last() as Map<*, *>)["buttonsMask"]

    @Test
    fun gamepadKeysReachFlutter() {
        val handedOn = mutableListOf<Int>()
        flutterView.setOnKeyListener { _, code, _ -> handedOn.add(code) }
        messenger.listen(EVENTS) { events += it }

        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_DPAD)
        // A sets 0x1000 and D-pad up from a D-pad source sets 0x0001, giving 0x1001.
        assertEquals(0x1001, buttonsMask())
        // An auto-repeat is taken but sends nothing, so the count stays at two.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, repeat = 1))
        assertEquals(2, events.size)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(0x0001, buttonsMask())

        // A keyboard's arrow key and a pad key with no bit are handed on.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE)
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BUTTON_MODE), handedOn)
        assertEquals(3, events.size)
    }

    @Test
    fun gamepadSticksReachFlutter() {
        messenger.listen(EVENTS) { events += it }
        // D-pad down sets 0x0002 and B sets 0x2000 before the stick moves.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)
        val stick = motion(
            InputDevice.SOURCE_JOYSTICK,
            MotionEvent.ACTION_MOVE,
            0,
            MotionEvent.AXIS_X to 0.07f,
            MotionEvent.AXIS_Y to -1.5f,
            MotionEvent.AXIS_Z to 0.5f,
            MotionEvent.AXIS_RZ to -0.08f,
            MotionEvent.AXIS_LTRIGGER to 0.5f,
            MotionEvent.AXIS_RTRIGGER to 2f,
            MotionEvent.AXIS_HAT_X to 1f,
            MotionEvent.AXIS_HAT_Y to -1f,
        )
        // Hat x 1 adds 0x0008 and hat y -1 adds 0x0001, so the mask is 0x2000, 0x0002, 0x0001 and
        // 0x0008 together, 0x200B. Triggers map 0.5 to 128 and 2 is held at 255. Sticks scale by
        // 32767 and are held to that range: Y -1.5 gives -32767 with its sign kept, Z 0.5 gives
        // 16384 and RZ -0.08 gives -2621, while X 0.07 gives 0.
        assertTrue(activity.dispatchGenericMotionEvent(stick))

        // The hat adds to the D-pad bit that the held key set.
        val expected = mapOf(
            "kind" to "gamepad",
            "controllerIndex" to 0,
            "connected" to 1,
            "buttonsMask" to 0x200B,
            "leftTrigger" to 128,
            "rightTrigger" to 255,
            "leftThumbX" to 0,
            "leftThumbY" to -32767,
            "rightThumbX" to 16384,
            "rightThumbY" to -2621,
        )
        assertEquals(expected, events.last())

        // The centred hat clears only its own bits.
        activity.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_JOYSTICK, MotionEvent.ACTION_MOVE))
        // Clearing the hat's 0x0001 and 0x0008 leaves the key's 0x0002 and B's 0x2000.
        assertEquals(0x2002, buttonsMask())
    }

    @Test
    fun rumblePlaysOnTheLastGamepad() {
        val inputManager = activity.getSystemService(Context.INPUT_SERVICE) as InputManager
        Shadow.extract<ShadowInputManager>(inputManager)
            .addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build())
        PadVibrators.played.clear()
        messenger.listen(EVENTS) { events += it }
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)

        // Strengths become amplitudes of 600 ms one-shots, left on vibrator 0 and right on
        // vibrator 1; a zero side is left out, both zero cancel, and cancelling the event stream
        // cancels once more.
        call("setGamepadRumble", "left" to 100, "right" to 200)
        call("setGamepadRumble", "left" to 0, "right" to 50)
        call("setGamepadRumble", "left" to 0, "right" to 0)
        messenger.cancel(EVENTS)

        val both = CombinedVibration.startParallel()
            .addVibrator(0, VibrationEffect.createOneShot(600, 100))
            .addVibrator(1, VibrationEffect.createOneShot(600, 200))
            .combine()
        val right = CombinedVibration.startParallel().addVibrator(1, VibrationEffect.createOneShot(600, 50)).combine()
        assertEquals(listOf(both, right, "cancel", "cancel"), PadVibrators.played)
    }

    @Test(expected = NotImplementedError::class)
    fun unknownMethodIsNotImplemented() {
        // The stub messenger turns notImplemented into a NotImplementedError.
        call("openTray")
    }
}
