package com.fennevia.novolume

/**
 * Hands a preset chosen in CommunityPresetsActivity back to PresetsActivity.
 */
object PresetTransfer {
    /**
     * Set just before CommunityPresetsActivity finishes. Being an in-memory object, it is lost if
     * the process is killed.
     */
    var presetJson: String? = null
}
