package com.fennevia.novolume

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.VibratorManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each setting is saved and the running overlay shows it. Dial pixels are compared, hence NATIVE
 * graphics; at xhdpi the dial is big enough to draw its wheel numbers.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class GeneralActivityTest {

    private val prefs = TestSupport.prefs
    private lateinit var service: VolumeOverlayService
    private lateinit var activity: GeneralActivity
    /**
     * This is a getter, so each read sees the overlay view's current layout params.
     */
    private val params get() = service.overlayView.layoutParams as WindowManager.LayoutParams
    private val overlayVisibility get() = service.overlayView.visibility

    /** Also after: the connected service must be destroyed while its window manager still lives. */
    @Before @After
    fun reset() = TestSupport.reset()

    /**
     * The service is connected first, so the settings changed on screen reach a live overlay.
     */
    private fun start() {
        service = TestSupport.connectOverlayService()
        activity = Robolectric.buildActivity(GeneralActivity::class.java).setup().get()
    }

    private fun row(id: Int) = activity.findViewById<View>(id)
    private fun switchOf(rowId: Int) = row(rowId).findViewById<View>(R.id.menu_item_switch)
    /**
     * Idling before taking the latest dialog makes sure the dialog opened by the click is the one
     * returned.
     */
    private fun openDialog(rowId: Int): Dialog = row(rowId).performClick().let { TestSupport.idle(); ShadowDialog.getLatestDialog() }
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { TestSupport.idle() }
    private fun Dialog.seek(id: Int, progress: Int) { findViewById<SeekBar>(id).progress = progress }
    /**
     * This compares the service's dial with what the saved prefs describe.
     */
    private fun assertDialShowsPrefs() = assertTrue(TestSupport.dialShowsPrefs(service.dial))

    @Test
    fun togglesSaveAndChangeTheOverlay() {
        // A background and a fixed yellow shadow colour give the internal-shadow toggle something
        // to draw.
        TestSupport.saveBackgroundPng()
        prefs.edit().putBoolean("sync_shadow_with_background", false).putInt("dial_internal_shadow_color", Color.YELLOW).apply()
        start()
        switchOf(R.id.dialInternalShadowLayout).performClick()
        // Changing a setting shows the overlay. After 3000 ms it has hidden again.
        assertEquals(View.VISIBLE, overlayVisibility)
        switchOf(R.id.volumeStepsLayout).performClick()
        switchOf(R.id.mirrorVideoLayout).performClick()
        listOf("dial_internal_shadow_enabled", "volume_steps_enabled", "mirror_video").forEach { assertTrue(it, prefs.getBoolean(it, false)) }
        assertDialShowsPrefs()
        TestSupport.idle(3000)
        assertEquals(View.GONE, overlayVisibility)

        // Invert scrolling is only offered once the dial is on the right.
        assertEquals(View.GONE, row(R.id.invertScrollingLayout).visibility)
        switchOf(R.id.moveToRightLayout).performClick()
        assertTrue(service.dial.isRightSide)
        assertEquals(Gravity.END or Gravity.TOP, params.gravity)
        assertEquals(View.VISIBLE, row(R.id.invertScrollingLayout).visibility)
        switchOf(R.id.invertScrollingLayout).performClick()
        assertTrue(service.dial.isInvertedScrolling)
        row(R.id.landscapeNotchLayout).performClick()
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, params.layoutInDisplayCutoutMode)
        row(R.id.enableHapticsLayout).performClick()
        listOf("move_to_right", "invert_scrolling", "landscape_overlap_notch", "haptics_enabled").forEach { assertTrue(it, prefs.getBoolean(it, false)) }
        service.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        val vibrator = (service.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // With haptics on, a volume-up key gives a 10 ms vibration.
        assertEquals(10L, shadowOf(vibrator).milliseconds)
    }

    @Test
    fun resetsBringTheDefaultSizesBackOnTheOverlay() {
        // The sizes start away from their defaults, so each reset can be seen.
        prefs.edit().putInt("overlay_size_progress", 100).putInt("volume_number_size_progress", 90).putInt("wheel_numbers_size_progress", 100)
            .putBoolean("volume_number_stroke_enabled", true).putFloat("volume_number_stroke_width", 3f).apply()
        start()
        row(R.id.resetSizeLayout).performClick()
        assertEquals(54, prefs.getInt("overlay_size_progress", 0))
        // The default progress of 54 gives 180 + 54 × 2.05 = 290.7. Doubled at xhdpi that is 581,
        // and 581 + 50 = 631 px.
        assertEquals((290.7f * 2).toInt() + 50, params.width)
        assertEquals("Overlay size reset to default.", ShadowToast.getTextOfLatestToast())
        row(R.id.resetTextSizeLayout).performClick()
        assertEquals(27, prefs.getInt("volume_number_size_progress", 0))
        assertEquals(50, prefs.getInt("wheel_numbers_size_progress", 0))
        assertFalse(prefs.getBoolean("volume_number_stroke_enabled", true))
        // At xhdpi the default 36.2 becomes 72.4 px.
        assertEquals(36.2f * 2, service.number.textSize, 0.01f)
        assertFalse(service.number.isStrokeEnabled)
        assertDialShowsPrefs()
    }

    @Test
    fun lightAndDarkModeRecolourTheOverlay() {
        start()
        row(R.id.setLightModeLayout).performClick()
        assertEquals(Color.BLACK, prefs.getInt("volume_number_color", 0))
        assertEquals(Color.BLACK, service.number.currentTextColor)
        assertDialShowsPrefs()
        val title = row(R.id.setLightModeLayout).findViewById<TextView>(R.id.menu_item_title)
        assertEquals("Light Mode Set!", title.text.toString())
        // The confirmation title reverts after 1500 ms.
        TestSupport.idle(1500)
        assertEquals("Set to light mode", title.text.toString())
        row(R.id.setDarkModeLayout).performClick()
        assertEquals(Color.WHITE, service.number.currentTextColor)
        assertDialShowsPrefs()
    }

    @Test
    fun overlaySettingsPreviewLive_applySavesAndKeeps_cancelRestores() {
        start()
        var dialog = openDialog(R.id.overlaySettingsLayout)
        // A real swipe to a fraction of the track is used, so the resulting progress is read back
        // rather than assumed.
        fun slide(id: Int, fraction: Float) = dialog.findViewById<SeekBar>(id).let {
            TestSupport.swipe(it, 0f, it.height / 2f, it.width * fraction, it.height / 2f); it.progress
        }
        val position = slide(R.id.overlayPositionSlider, 0.25f)
        assertEquals(View.VISIBLE, overlayVisibility)
        val size = slide(R.id.overlaySizeSlider, 0.75f)
        // For example, size 75 gives (180 + 153.75) × 2 = 667, plus 50 = 717 px.
        val width = ((180 + size * 2.05f) * 2).toInt() + 50
        // For example, a 1920 px tall screen with a 717 px overlay at position 500 gives 1203 ×
        // 500 / 2000 = 300, in integer division.
        val y = (service.resources.displayMetrics.heightPixels - width) * position / 2000
        // While the dialog is open, the overlay stays shown past the 5000 ms.
        TestSupport.idle(5000)
        assertEquals(View.VISIBLE, overlayVisibility)
        // The duration is entered in seconds and saved in milliseconds, so 5 becomes 5000.
        dialog.findViewById<EditText>(R.id.overlayDurationInput).setText("5")
        dialog.click(R.id.applyButton)
        assertEquals(position, prefs.getInt("overlay_position", 0))
        assertEquals(size, prefs.getInt("overlay_size_progress", 0))
        assertEquals(5000L, prefs.getLong("overlay_duration", 0))
        assertEquals(width, params.width)
        assertEquals(y, params.y)
        // After Apply the overlay hides within 100 ms instead of waiting out the duration.
        TestSupport.idle(100)
        assertEquals(View.GONE, overlayVisibility)

        dialog = openDialog(R.id.overlaySettingsLayout)
        slide(R.id.overlayPositionSlider, 1f)
        slide(R.id.overlaySizeSlider, 0f)
        // Cancel puts the saved position and size back on the live overlay, not the slid ones.
        dialog.click(R.id.cancelButton)
        assertEquals(position, prefs.getInt("overlay_position", 0))
        assertEquals(width, params.width)
        assertEquals(y, params.y)
        // A key press shows the overlay for the saved 5 s. It is still visible at 4900 ms and gone
        // by 5100 ms.
        service.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        TestSupport.idle(4900)
        assertEquals(View.VISIBLE, overlayVisibility)
        TestSupport.idle(200)
        assertEquals(View.GONE, overlayVisibility)
    }

    @Test
    fun dialDecorationsApplyShadowsAndOutlineToTheOverlay_cancelChangesNothing() {
        prefs.edit().putBoolean("dial_internal_shadow_enabled", true).putBoolean("sync_shadow_with_background", false)
            .putInt("dial_internal_shadow_color", Color.YELLOW).apply()
        start()
        var dialog = openDialog(R.id.dialDecorationsLayout)
        dialog.seek(R.id.dialShadowSizeSlider, 90)
        dialog.seek(R.id.dialInternalShadowWidthSlider, 10)
        dialog.click(R.id.dialOutlineToggle)
        dialog.seek(R.id.dialOutlineThicknessSlider, 100)
        dialog.click(R.id.applyButton)
        assertEquals(90, prefs.getInt("dial_shadow_radius_progress", 0))
        assertEquals(10, prefs.getInt("dial_internal_shadow_width_progress", 0))
        assertTrue(prefs.getBoolean("dial_outline_enabled", false))
        assertEquals(100, prefs.getInt("dial_outline_thickness_progress", 0))
        assertEquals(View.VISIBLE, overlayVisibility)
        assertDialShowsPrefs()

        // Toggling and then cancelling leaves both the pref and the dial as they were applied.
        dialog = openDialog(R.id.dialDecorationsLayout)
        dialog.click(R.id.dialOutlineToggle)
        dialog.click(R.id.cancelButton)
        assertTrue(prefs.getBoolean("dial_outline_enabled", false))
        assertDialShowsPrefs()
    }

    @Test
    fun volumeNumberPickerAppliesFontSizeAndStroke_cancelUndoesTheLiveStroke() {
        start()
        var dialog = openDialog(R.id.volumeNumberLayout)
        dialog.click(R.id.font_ndot_bold)
        dialog.seek(R.id.volumeNumberSizeSlider, 50)
        dialog.click(R.id.volumeNumberOutlineToggle)
        assertTrue(service.number.isStrokeEnabled)
        // The preview text switches to stroke style while the dialog is still open.
        assertEquals(Paint.Style.STROKE, dialog.findViewById<TextView>(R.id.fontPreviewVolumeNumber).paint.style)
        dialog.seek(R.id.volumeNumberOutlineThicknessSlider, 60)
        // Thickness 60 gives the live number a width of 6, twice the 3 saved below at this xhdpi
        // density.
        assertEquals(6f, service.number.strokeWidthValue, 0.01f)
        dialog.click(R.id.applyButton)
        assertEquals("ndotbold", prefs.getString("volume_number_font", null))
        assertEquals(50, prefs.getInt("volume_number_size_progress", 0))
        assertEquals(3f, prefs.getFloat("volume_number_stroke_width", 0f))
        // assertSame holds because the bold typeface is the same instance the service got.
        assertSame(Typeface.create(ResourcesCompat.getFont(service, R.font.ndot), Typeface.BOLD), service.number.typeface)
        // Size progress 50 gives 100 px at xhdpi.
        assertEquals(100f, service.number.textSize, 0.01f)
        assertEquals(View.VISIBLE, overlayVisibility)

        dialog = openDialog(R.id.volumeNumberLayout)
        dialog.click(R.id.volumeNumberOutlineToggle)
        assertFalse(service.number.isStrokeEnabled)
        dialog.click(R.id.cancelButton)
        // Cancel brings back the stroke applied earlier, including its width of 6.
        assertTrue(service.number.isStrokeEnabled)
        assertEquals(6f, service.number.strokeWidthValue, 0.01f)
    }

    @Test
    fun minorNumbersPickerAppliesTheWheelFontAndSize() {
        start()
        val dialog = openDialog(R.id.minorNumbersLayout)
        assertEquals("Minor Numbers Settings", dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
        dialog.click(R.id.font_ntype_bold)
        dialog.seek(R.id.wheelNumbersSizeSlider, 100)
        dialog.click(R.id.applyButton)
        assertEquals("ntypebold", prefs.getString("wheel_numbers_font", null))
        assertEquals(100, prefs.getInt("wheel_numbers_size_progress", 0))
        assertEquals(View.VISIBLE, overlayVisibility)
        assertDialShowsPrefs()
        assertSame(ResourcesCompat.getFont(service, R.font.ntype), service.number.typeface)
    }
}
