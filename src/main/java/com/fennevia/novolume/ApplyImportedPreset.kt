package com.fennevia.novolume

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.CheckBox
import android.widget.Toast
import org.json.JSONObject

// Applies an imported preset, saving it locally and storing the downloaded GIF path in the saved copy if there is one
private suspend fun MainPresets.applyImportedPreset(
    presetJson: JSONObject,
    importBackgroundCheckbox: CheckBox,
    presetJsonString: String,
    presetName: String
) {
    // Apply the preset to UI and app state.
    if (applyPresetFromJson(presetJson, importBackgroundCheckbox.isChecked)) {
        // Prepare for local save
        val colorPresetsSet = prefs.getStringSet("color_presets", mutableSetOf())?.toMutableSet() ?: mutableSetOf()

        // Check for name collision
        val nameExists = colorPresetsSet.any {
            // Entries that are not valid JSON or lack a name count as no match, so one bad entry
            // cannot block the save.
            try {
                JSONObject(it).getString("name") == presetName
            } catch (e: Exception) { false }
        }

        // A name match skips only the local save; the preset was already applied and the reload,
        // overlay and toast below still run.
        if (!nameExists) {
            // The original downloaded preset JSON to be modified for local save
            val presetJsonToSave = JSONObject(presetJsonString)

            // Remove the remote GIF data; only a local GIF path may be kept.
            presetJsonToSave.remove("backgroundGifUrl")
            // Inline GIF data is dropped so the stored set entry stays small.
            presetJsonToSave.remove("backgroundGifBase64")

            // The path is only kept when the applied preset carried a GIF URL, so a stale path
            // from an earlier preset is not attached.
            val gifFileName = prefs.getString(PREF_DIAL_BACKGROUND_FULL_GIF_PATH, null)
            if (gifFileName != null && presetJson.has("backgroundGifUrl")) {
                // A local GIF path is stored and the preset came with a GIF URL.
                presetJsonToSave.put("backgroundGifPath", gifFileName)
                Log.d(TAG, "Adding downloaded GIF path to local save: $gifFileName")
            } else {
                // No usable GIF path. Ensure path is not saved.
                presetJsonToSave.remove("backgroundGifPath")
            }

            // Add the potentially modified JSON to be saved
            colorPresetsSet.add(presetJsonToSave.toString())
            // Saves a copied set, since the set returned by getStringSet must not be changed in
            // place.
            prefs.edit().putStringSet("color_presets", colorPresetsSet).apply()
            Log.d(TAG, "Saved imported preset '$presetName' locally.")
            
        } else {
            Log.d(TAG, "Preset '$presetName' already exists locally. Not saving again.")
        }

        (activity as? PresetsActivity)?.reloadPresets()

        // Shows the overlay briefly as a preview; the main-looper handler hides it again after
        // 3000 ms.
        serviceLink.sendOverlayVisibilityUpdate(true)
        val hideHandler = Handler(Looper.getMainLooper())
        hideHandler.postDelayed({
            serviceLink.sendOverlayVisibilityUpdate(false)
        }, 3000)

        Toast.makeText(activity, "Preset applied.", Toast.LENGTH_SHORT).show()
    }
}
