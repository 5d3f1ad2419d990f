package com.fennevia.novolume

import android.app.Dialog
import android.graphics.Canvas
import android.graphics.Color
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ColorsTest {

    /**
     * Runs before and after each test, so no test sees state left by another.
     */
    @Before @After
    fun reset() = TestSupport.reset()

    private fun openColors(): ColorsActivity {
        // Colours are a Premium screen, so Premium is granted before the activity opens.
        TestSupport.ownPremium()
        return Robolectric.buildActivity(ColorsActivity::class.java).setup().get().also { TestSupport.idle(300) }
    }

    private fun openPicker(activity: ColorsActivity, rowId: Int): Dialog {
        activity.findViewById<View>(rowId).performClick()
        TestSupport.idle()
        // The picker dialog is found through its fragment tag.
        return (activity.supportFragmentManager.findFragmentByTag("colorPicker") as CustomColorPickerDialog).requireDialog()
    }

    private fun press(dialog: Dialog, id: Int) {
        dialog.findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    /**
     * Every action in one call lands on the same point, with zero times and no meta state.
     */
    private fun touch(view: View, x: Float, y: Float, vararg actions: Int) =
        actions.forEach { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }

    /** The colour a row's preview circle paints (its drawables share one state, so getColor() won't do). */
    private fun preview(activity: ColorsActivity, rowId: Int): Int {
        val canvas = Canvas()
        activity.findViewById<View>(rowId).findViewById<View>(R.id.menu_item_color_preview).background
            .apply { setBounds(0, 0, 24, 24) }.draw(canvas)
        // The preview circle is the first oval drawn on the canvas.
        return shadowOf(canvas).getDrawnOval(0).paint.color
    }

    @Test
    fun pickedColourIsSavedShownAndReachesTheOverlay() {
        val service = TestSupport.connectOverlayService()
        val activity = openColors()

        // Live preview hands the colour to the overlay at once; Cancel brings back the saved one.
        var dialog = openPicker(activity, R.id.volumeNumberColorLayout)
        dialog.findViewById<EditText>(R.id.hexCode).setText("#FF00FF00")
        dialog.findViewById<View>(R.id.livePreviewToggle).performClick()
        // With live preview on, the typed colour reaches the overlay's number and shows the
        // overlay.
        assertEquals(0xFF00FF00.toInt(), service.number.currentTextColor)
        assertEquals(View.VISIBLE, service.overlayView.visibility)
        // The picker's top-left corner is hue 0 at full saturation, which is red.
        touch(dialog.findViewById(R.id.colorPickerView), 0f, 0f, MotionEvent.ACTION_DOWN)
        assertEquals(Color.RED, service.number.currentTextColor)
        press(dialog, R.id.cancelButton)
        // Cancel puts back the saved number colour, white here, undoing the live preview.
        assertEquals(Color.WHITE, service.number.currentTextColor)

        dialog = openPicker(activity, R.id.volumeNumberColorLayout)
        val hex = dialog.findViewById<EditText>(R.id.hexCode)
        val brightness = dialog.findViewById<SeekBar>(R.id.brightnessSlider)
        val alpha = dialog.findViewById<SeekBar>(R.id.alphaSlider)
        hex.setText("#80336699")
        // #80336699 starts the sliders at 60 brightness (0x99 / 255) and 128 alpha (0x80). One key
        // step each gives 59 and 129.
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        alpha.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(59, brightness.progress)
        assertEquals(129, alpha.progress)
        // The picker gives hue and saturation only; brightness and alpha stay the sliders'.
        val picker = dialog.findViewById<View>(R.id.colorPickerView)
        // Half the width is hue 180, and a quarter of the height is saturation 0.75.
        touch(picker, picker.width / 2f, picker.height / 4f, MotionEvent.ACTION_DOWN)
        val expected = Color.HSVToColor(129, floatArrayOf(180f, 0.75f, 0.59f))
        assertEquals(String.format("#%08X", expected), hex.text.toString())
        press(dialog, R.id.okButton)

        assertEquals(expected, TestSupport.prefs.getInt("volume_number_color", 0))
        assertEquals(expected, preview(activity, R.id.volumeNumberColorLayout))
        // Other rows keep their own colours.
        assertEquals(VolumeDialView.DEFAULT_NUMBERS_COLOR, preview(activity, R.id.numbersColorLayout))
        assertEquals(expected, service.number.currentTextColor)
    }

    @Test
    fun sameAsBackgroundMakesTheInnerShadowFollowTheBackground() {
        // Starts with the outer-shadow sync on and background sync off. A stored inner shadow
        // colour is set so the last check can detect whether it changed.
        TestSupport.prefs.edit().putBoolean("sync_shadow_with_background", false).putBoolean("sync_shadow_color", true)
            .putInt("dial_internal_shadow_color", 0xFF445566.toInt()).commit()
        val activity = openColors()
        val outer = activity.findViewById<View>(R.id.syncShadowColorLayout).findViewById<CompoundButton>(R.id.menu_item_switch)
        val withBackground = activity.findViewById<View>(R.id.syncShadowWithBackgroundLayout)
            .findViewById<CompoundButton>(R.id.menu_item_switch)
        assertTrue(outer.isEnabled && outer.isChecked)
        // With the outer sync on, the inner shadow preview shows the default dial shadow colour,
        // not the stored 0xFF445566.
        assertEquals(VolumeDialView.DEFAULT_DIAL_SHADOW_COLOR, preview(activity, R.id.dialInternalShadowColorLayout))

        // Toggled by a touch, so the switch goes through the same path as a tap.
        touch(withBackground, 1f, 1f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        TestSupport.idle()
        assertTrue(withBackground.isChecked)
        // The two syncs exclude each other: turning on background sync turns the outer sync off
        // and disables it.
        assertFalse(outer.isChecked || outer.isEnabled)
        assertFalse(activity.findViewById<View>(R.id.dialInternalShadowColorLayout).isEnabled)
        assertEquals(VolumeDialView.DEFAULT_DIAL_BACKGROUND_COLOR, preview(activity, R.id.dialInternalShadowColorLayout))
        assertTrue(TestSupport.prefs.getBoolean("sync_shadow_with_background", false))
        assertFalse(TestSupport.prefs.getBoolean("sync_shadow_color", true))

        val dialog = openPicker(activity, R.id.dialBackgroundColorLayout)
        dialog.findViewById<EditText>(R.id.hexCode).setText("#FF112233")
        press(dialog, R.id.okButton)
        // While synced, the inner shadow preview follows each background change.
        assertEquals(0xFF112233.toInt(), preview(activity, R.id.dialInternalShadowColorLayout))

        // Turned off again, the row shows and keeps the inner shadow colour that was stored.
        touch(withBackground, 1f, 1f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        TestSupport.idle()
        // Syncing never overwrote the stored inner shadow colour.
        assertEquals(0xFF445566.toInt(), preview(activity, R.id.dialInternalShadowColorLayout))
        assertEquals(0xFF445566.toInt(), TestSupport.prefs.getInt("dial_internal_shadow_color", 0))
    }

    @Test
    fun hexTextThatIsNoColourChangesNothing() {
        val activity = openColors()
        val dialog = openPicker(activity, R.id.markerColorLayout)
        val hex = dialog.findViewById<EditText>(R.id.hexCode)
        // Not hex digits (the pattern refuses it); seven digits (the pattern passes, parsing fails).
        for (text in listOf("#GG0000", "#1234567")) hex.setText(text)
        // Rejected text leaves the sliders as they were.
        assertEquals(255, dialog.findViewById<SeekBar>(R.id.alphaSlider).progress)
        assertEquals(100, dialog.findViewById<SeekBar>(R.id.brightnessSlider).progress)
        press(dialog, R.id.okButton)
        // OK still saves the marker colour the dialog opened with.
        assertEquals(Color.RED, TestSupport.prefs.getInt("marker_color", 0))
    }
}
