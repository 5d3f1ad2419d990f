package com.fennevia.novolume

import android.widget.Toast

private fun MainPresets.notifyPresetNameExists(collectionName: String) {
    // Turns a collection name such as moderated_presets into readable words for the message.
    val readableCollectionName = collectionName.replace("_", " ")
    Toast.makeText(
        activity,
        "A preset with this name already exists in the '$readableCollectionName' collection.",
        Toast.LENGTH_LONG
    ).show()
}
