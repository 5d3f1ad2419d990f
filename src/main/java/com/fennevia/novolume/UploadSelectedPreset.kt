package com.fennevia.novolume

/**
 * Only forwards the JSON string unchanged to uploadPresetToFirestore.
 */
private suspend fun MainPresets.uploadSelectedPreset(selectedPresetJson: String) {
    uploadPresetToFirestore(selectedPresetJson)
}
