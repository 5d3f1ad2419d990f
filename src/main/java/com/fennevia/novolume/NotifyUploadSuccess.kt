package com.fennevia.novolume

import android.widget.Toast

private fun MainPresets.notifyUploadSuccess(collectionName: String) {
    Toast.makeText(activity, "Preset uploaded successfully!", Toast.LENGTH_SHORT).show()
    // Only uploads to moderated_presets count toward the moderation action count and show the info
    // popup.
    if (collectionName == "moderated_presets") {
        incrementModeratedActionCount()
        showModerationInfoPopup()
    }
}
