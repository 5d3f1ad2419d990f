package com.fennevia.novolume

import android.content.Context
import android.media.AudioManager
import android.os.VibratorManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VolumeOverlayServiceTest {

    private val audio get() = TestSupport.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val music get() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

    /** Also after: the connected service must be destroyed while its window manager still lives. */
    @Before @After
    fun reset() = TestSupport.reset()

    /**
     * Returns whether the service consumed the key.
     */
    private fun key(service: VolumeOverlayService, code: Int, action: Int = KeyEvent.ACTION_DOWN) = service.onKeyEvent(KeyEvent(action, code))

    private fun foreground(service: VolumeOverlayService, pkg: String) = service.onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    @Test
    fun volumeKeysStepMusicAndShowThePercent_excludedAppKeepsItsKeys() {
        TestSupport.prefs.edit().putBoolean("haptics_enabled", true).putStringSet("excluded_apps", setOf("com.game")).apply()
        val service = TestSupport.connectOverlayService()
        // Music volume runs 0–15 here: 6 shows as 40 % (6 × 100 / 15) and 5 as 33 %.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        assertEquals(View.GONE, service.overlayView.visibility)

        assertTrue(key(service, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(6, music)
        assertEquals(View.VISIBLE, service.overlayView.visibility)
        assertEquals("40", service.number.text.toString())
        assertEquals(40, service.dial.volume)
        val vibrator = (service.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // A volume step gives a 10 ms vibration.
        assertEquals(10L, shadowOf(vibrator).milliseconds)
        // The key release is consumed too, so the system does not act on the press.
        assertTrue(key(service, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP))
        assertTrue(key(service, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(5, music)
        assertEquals("33", service.number.text.toString())
        // Keys other than volume pass through.
        assertFalse(key(service, KeyEvent.KEYCODE_ENTER))

        // Hidden first, so the GONE check below proves the excluded app's key did not show the
        // overlay.
        service.setOverlayVisible(false)
        foreground(service, "com.game")
        // With the excluded app in front, the key is not consumed, and neither the volume nor the
        // overlay changes.
        assertFalse(key(service, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(5, music)
        assertEquals(View.GONE, service.overlayView.visibility)
        foreground(service, "com.other")
        // Once another app is in front, keys are handled again.
        assertTrue(key(service, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(6, music)
    }

    @Test
    fun draggingTheDialSetsMusic_touchRestartsTheHideTimer_outsideTouchDismisses() {
        // A 2 s auto-hide.
        TestSupport.prefs.edit().putLong("overlay_duration", 2000L).putBoolean("haptics_enabled", true).apply()
        val service = TestSupport.connectOverlayService()
        val dial = service.dial
        key(service, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(0, music)
        TestSupport.idle(1500)
        // Dragging 100 px up from the middle sets the dial to 12 %, which gives music 2 (15 × 12 /
        // 100 = 1.8, rounded).
        TestSupport.swipe(dial, 20f, dial.height / 2f, 20f, dial.height / 2f - 100)
        assertEquals(12, dial.volume)
        assertEquals(2, music)
        assertEquals("12", service.number.text.toString())
        val vibrator = (service.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // The drag ends with a 50 ms vibration.
        assertEquals(50L, shadowOf(vibrator).milliseconds)

        // The drag at 1500 ms restarted the 2 s timer: the overlay is still shown 1900 ms later
        // and hidden by 2100 ms.
        TestSupport.idle(1900)
        assertEquals(View.VISIBLE, service.overlayView.visibility)
        TestSupport.idle(200)
        assertEquals(View.GONE, service.overlayView.visibility)

        key(service, KeyEvent.KEYCODE_VOLUME_UP)
        // A touch outside the window hides the overlay at once, without waiting for the timer.
        service.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 500f, 500f, 0))
        assertEquals(View.GONE, service.overlayView.visibility)
    }

    @Test
    fun connectingBuildsTheOverlayWindowFromPrefs() {
        TestSupport.prefs.edit().putInt("overlay_size_progress", 100).putInt("overlay_position", 2000).putBoolean("move_to_right", true)
            .putString("volume_number_font", "ndot").putInt("volume_number_size_progress", 50).putInt("volume_number_color", 0xFF112233.toInt())
            .putBoolean("volume_number_stroke_enabled", true).putFloat("volume_number_stroke_width", 2f)
            .putBoolean("landscape_overlap_notch", true).putBoolean("invert_scrolling", true).apply()
        val service = TestSupport.connectOverlayService()
        val params = service.overlayView.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, params.type)
        // At size progress 100 the window is 435 px wide and square.
        assertEquals(180 + 205 + 50, params.width)
        assertEquals(params.width, params.height)
        // A position of 2000 is beyond the screen, so the window sits flush with the bottom: y =
        // display height − window height.
        assertEquals(service.resources.displayMetrics.heightPixels - params.height, params.y)
        // The right-side setting anchors the window and the number to the end.
        assertEquals(Gravity.END or Gravity.TOP, params.gravity)
        // The notch setting lets the window extend into the display cutout.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, params.layoutInDisplayCutoutMode)
        assertTrue(service.dial.isRightSide)
        assertTrue(service.dial.isInvertedScrolling)
        assertEquals(Gravity.END or Gravity.CENTER_VERTICAL, (service.number.layoutParams as FrameLayout.LayoutParams).gravity)
        // Size progress 50 gives a text size of 50.
        assertEquals(50f, service.number.textSize, 0.01f)
        // The typeface must be the very object that ResourcesCompat returns for this font.
        assertSame(ResourcesCompat.getFont(service, R.font.ndot), service.number.typeface)
        assertEquals(0xFF112233.toInt(), service.number.currentTextColor)
        assertTrue(service.number.isStrokeEnabled)
        assertEquals(2f, service.number.strokeWidthValue, 0.01f)
        // Connecting builds the window but keeps it hidden until a volume key is pressed.
        assertEquals(View.GONE, service.overlayView.visibility)
    }
}
