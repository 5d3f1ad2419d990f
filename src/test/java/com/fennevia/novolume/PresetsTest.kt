package com.fennevia.novolume

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.createBitmap
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PresetsTest {

    @Before @After
    fun reset() = TestSupport.reset()

    /**
     * Premium is owned first so the screen opens unlocked; 300 ms lets the store check finish.
     */
    private fun openPresets(): PresetsActivity {
        TestSupport.ownPremium()
        return Robolectric.buildActivity(PresetsActivity::class.java).setup().get().also { TestSupport.idle(300) }
    }

    /**
     * The preset names, in the order the list shows them.
     */
    private fun shownPresetNames(activity: Activity) = activity.findViewById<LinearLayout>(R.id.presetsContainer).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.presetNameText).text.toString() }
    }

    /** "Import a Preset" opens the system's document picker, where the user picks [file]. */
    private fun importThroughRow(activity: Activity, file: File) {
        // The row asks for a JSON document; receiveResult hands back the file as if the user had
        // picked it.
        activity.findViewById<View>(R.id.importPresetLayout).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertEquals("application/json", request.type)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun saveCurrentDesignStoresThePresetListsItAndExportsIt() {
        // Any colour key works; the first one is used.
        val color = VolumeDialView.ALL_COLOR_PREF_KEYS.first()
        // Each settings type gets a non-default value: Int, Boolean, String, Long and Float, plus
        // one colour.
        TestSupport.prefs.edit().putInt("overlay_position", 1500).putBoolean("invert_scrolling", true)
            .putString("volume_number_font", "ndot").putLong("light_haptic_duration", 33L)
            .putFloat("volume_number_stroke_width", 2.5f).putInt(color, 0x123456).apply()
        val activity = openPresets()
        activity.findViewById<View>(R.id.exportPresetLayout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val save = dialog.findViewById<Button>(R.id.saveButton)
        save.performClick()
        // An empty name is refused with a toast, and the dialog stays open.
        assertEquals("Preset name cannot be empty", ShadowToast.getTextOfLatestToast())

        // The second background renders a 540 px wide preview; waitFor is needed because the
        // rendering runs on another thread.
        dialog.findViewById<View>(R.id.backgroundCard2).performClick()
        TestSupport.waitFor { (dialog.findViewById<ImageView>(R.id.presetPreviewImage).drawable as? BitmapDrawable)?.bitmap?.width == 540 }
        // The dot and the slash are not allowed in the name: "My.De/sign" is saved as
        // "My_De_sign".
        dialog.findViewById<EditText>(R.id.presetNameInput).setText("My.De/sign")
        save.performClick()
        // The save finishes off the main thread, and the dialog closes when it is done.
        TestSupport.waitFor { !dialog.isShowing }

        // single() requires that exactly one preset is stored, as one JSON string.
        val stored = TestSupport.prefs.getStringSet("color_presets", null)!!.single()
        val preset = JSONObject(stored)
        assertEquals("My_De_sign", preset.getString("name"))
        assertTrue(preset.getString("screenshot").isNotEmpty())
        assertEquals(0x123456, preset.getJSONObject("colors").getInt(color))
        val settings = preset.getJSONObject("settings")
        // Every settings key of every type is written, not only the keys that were changed.
        with(MainActivity) {
            (ALL_SETTINGS_KEYS_INT.keys + ALL_SETTINGS_KEYS_BOOL.keys + ALL_SETTINGS_KEYS_STRING.keys + ALL_SETTINGS_KEYS_LONG.keys + ALL_SETTINGS_KEYS_FLOAT.keys)
                .forEach { assertTrue(it, settings.has(it)) }
        }
        assertEquals(1500, settings.getInt("overlay_position"))
        assertTrue(settings.getBoolean("invert_scrolling"))
        assertEquals("ndot", settings.getString("volume_number_font"))
        assertEquals(33L, settings.getLong("light_haptic_duration"))
        // The Float comes back from JSON as a double; 2.5 is exact, so the small tolerance is
        // enough.
        assertEquals(2.5, settings.getDouble("volume_number_stroke_width"), 1e-6)
        assertEquals(listOf("My_De_sign"), shownPresetNames(activity))

        // Saving leaves a create-document request pending, titled with the cleaned name plus
        // ".json".
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("My_De_sign.json", request.getStringExtra(Intent.EXTRA_TITLE))
        val file = File(Files.createTempDirectory("export").toFile(), "out.json")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The exported file is exactly the stored JSON string.
        assertEquals(stored, file.readText())
        assertEquals("Preset exported successfully!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importedPresetAppliesCheckedGroupsTellsTheOverlayAndCanBeDeleted() {
        val service = TestSupport.connectOverlayService()
        // The preset sets the position to 1800, but the position group is unchecked, so 500 must
        // remain.
        TestSupport.prefs.edit().putInt("overlay_position", 500).apply()
        val activity = openPresets()
        val dir = Files.createTempDirectory("import").toFile()
        // Text that is not JSON gives a toast and no options dialog.
        importThroughRow(activity, File(dir, "bad.json").apply { writeText("not a preset") })
        assertEquals("Invalid preset file format.", ShadowToast.getTextOfLatestToast())

        val settings = JSONObject().put("overlay_position", 1800).put("invert_scrolling", true).put("move_to_right", true)
        // A preset with only a name and settings, without colours or a screenshot, is still
        // offered for import.
        val file = File(dir, "p.json").apply { writeText(JSONObject().put("name", "Imported").put("settings", settings).toString()) }
        importThroughRow(activity, file)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Import options for 'Imported'", dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        dialog.findViewById<CheckBox>(R.id.importPositionCheckbox)!!.isChecked = false
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()

        assertEquals("Preset applied.", ShadowToast.getTextOfLatestToast())
        assertEquals(500, TestSupport.prefs.getInt("overlay_position", 0))
        // The applied settings reach the connected service as well as the prefs.
        assertTrue(TestSupport.prefs.getBoolean("invert_scrolling", false))
        assertTrue(service.dial.isInvertedScrolling)
        assertTrue(service.dial.isRightSide)
        assertEquals(View.VISIBLE, service.overlayView.visibility)
        // The unchecked box is remembered for the next import.
        assertFalse(TestSupport.prefs.getBoolean("pref_import_position", true))
        assertEquals(listOf("Imported"), shownPresetNames(activity))

        activity.findViewById<View>(R.id.deletePresetButton).performClick()
        assertEquals("Preset deleted", ShadowToast.getTextOfLatestToast())
        // After deleting, the set is empty but still present; !! fails if it is removed.
        assertTrue(TestSupport.prefs.getStringSet("color_presets", null)!!.isEmpty())
        assertEquals(emptyList<String>(), shownPresetNames(activity))
    }

    /** Unchanged settings are saved with their own defaults, so applying the preset changes nothing (pixels compared). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun unchangedDesignExportedAndImportedLeavesTheOverlayAsItWas() {
        val service = TestSupport.connectOverlayService()
        // A volume key makes the overlay show; 300 ms lets it lay out before it is drawn.
        service.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        TestSupport.idle(300)
        fun dialPixels() = createBitmap(service.dial.width, service.dial.height).also { service.dial.draw(Canvas(it)) }
        fun overlayState() = with(service) {
            // The window's y and width, the number's text size and stroke, and three haptic
            // durations; the export and import must leave all of them unchanged.
            listOf((overlayView.layoutParams as WindowManager.LayoutParams).let { it.y to it.width }, number.textSize, number.isStrokeEnabled,
                hapticManager.strongHapticDuration, hapticManager.boundaryHapticDuration, hapticManager.tappingHapticDuration)
        }
        val pixels = dialPixels()
        val state = overlayState()
        val activity = openPresets()
        activity.findViewById<View>(R.id.exportPresetLayout).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The first background, so any background choice is enough to save.
        dialog.findViewById<View>(R.id.backgroundCard1).performClick()
        TestSupport.waitFor { dialog.findViewById<ImageView>(R.id.presetPreviewImage).drawable is BitmapDrawable }
        dialog.findViewById<EditText>(R.id.presetNameInput).setText("Plain")
        dialog.findViewById<Button>(R.id.saveButton).performClick()
        TestSupport.waitFor { !dialog.isShowing }
        val file = File(Files.createTempDirectory("export").toFile(), "Plain.json")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        importThroughRow(activity, file)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle(300)
        assertEquals("Preset applied.", ShadowToast.getTextOfLatestToast())
        // The dial must be pixel-identical to before the import.
        assertTrue(pixels.sameAs(dialPixels()))
        assertEquals(state, overlayState())
        with(MainActivity) {
            (VolumeDialView.ALL_COLOR_PREF_DEFAULTS + ALL_SETTINGS_KEYS_INT + ALL_SETTINGS_KEYS_BOOL + ALL_SETTINGS_KEYS_STRING + ALL_SETTINGS_KEYS_LONG + ALL_SETTINGS_KEYS_FLOAT)
                .forEach { (key, default) -> assertEquals(key, default, TestSupport.prefs.all[key]) }
        }
    }
}
