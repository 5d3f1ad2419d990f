package com.fennevia.novolume

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The updates no settings screen test of this area sends; dial pixels are compared, hence NATIVE graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainServiceLinkTest {

    /** Also after: the connected service must be destroyed while its window manager still lives. */
    @Before @After
    fun reset() = TestSupport.reset()

    @Test
    fun updatesReachTheLiveOverlay_andWaitWhileNoneIsConnected() {
        val link = MainServiceLink(TestSupport.context)
        // Both are sent while no service is connected; after connecting, the overlay is still
        // GONE.
        link.sendOverlayVisibilityUpdate(true)
        link.sendOverlaySizeUpdate(0)
        val service = TestSupport.connectOverlayService()
        assertEquals(View.GONE, service.overlayView.visibility)
        link.sendOverlayVisibilityUpdate(true)
        assertEquals(View.VISIBLE, service.overlayView.visibility)

        // The marker colour goes out only as a realtime update, and the prefs do not hold it yet.
        link.sendRealtimeColorUpdate(VolumeDialView.PREF_MARKER_COLOR, Color.GREEN)
        link.sendRealtimeColorUpdate(VolumeDialView.PREF_VOLUME_NUMBER_COLOR, Color.BLUE)
        // The number colour sets both the text and its stroke.
        assertEquals(Color.BLUE, service.number.currentTextColor)
        assertEquals(Color.BLUE, service.number.strokeColor)
        // Stored afterwards so that a dial built from the prefs matches the live one, which
        // already shows green.
        TestSupport.prefs.edit().putInt(VolumeDialView.PREF_MARKER_COLOR, Color.GREEN).apply()
        assertTrue(TestSupport.dialShowsPrefs(service.dial))
        TestSupport.saveBackgroundPng()
        // With null, the live dial still ends up matching one built from the saved prefs,
        // including the new background image.
        link.sendDialBackgroundImageUpdate(null)
        TestSupport.prefs.edit().putInt(VolumeDialView.PREF_PROGRESS_BAR_COLOR, Color.CYAN).putInt("volume_number_color", Color.RED).apply()
        // The live number picks up the colour written to the prefs just before this update.
        link.sendColorSettingsUpdate()
        assertEquals(Color.RED, service.number.currentTextColor)
        assertTrue(TestSupport.dialShowsPrefs(service.dial))

        link.sendAutoHideUpdate(false)
        // With auto-hide off, even 10 s of idle time leaves the overlay shown.
        TestSupport.idle(10_000)
        assertEquals(View.VISIBLE, service.overlayView.visibility)
        link.sendOverlayInteractionAllowedUpdate(false)
        val audio = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val music = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // An upward drag over half the dial does not change the volume while interaction is
        // disallowed.
        TestSupport.swipe(service.dial, 20f, service.dial.height / 2f, 20f, 0f)
        assertEquals(music, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        link.sendAutoHideUpdate(true)
        // Once auto-hide is back on, 3 s is enough for the hide timer to run out.
        TestSupport.idle(3000)
        assertEquals(View.GONE, service.overlayView.visibility)

        TestSupport.prefs.edit().putBoolean("haptics_enabled", true).apply()
        link.sendHapticSettingsUpdate()
        // With haptics now enabled, a single volume step vibrates for 10 ms.
        service.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        val vibrator = (service.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        assertEquals(10L, shadowOf(vibrator).milliseconds)
    }
}
