package com.fennevia.novolume

import android.content.Context

/**
 * Hands the settings screens' changes to the running overlay service, so the overlay changes at
 * once. Nothing happens while the service is not connected; it reads the saved prefs when it is.
 */
class MainServiceLink(context: Context) {

    /**
     * instance is null before the service connects and after it is destroyed. The change is then
     * dropped, not queued.
     */
    private fun update(change: VolumeOverlayService.() -> Unit) {
        VolumeOverlayService.instance?.change()
    }

    /**
     * Showing also refreshes the volume and restarts the auto-hide timer.
     */
    fun sendOverlayVisibilityUpdate(visible: Boolean) = update { setOverlayVisible(visible) }
    fun sendRealtimeColorUpdate(prefKey: String, color: Int) = update {
        dial.updateSingleColor(prefKey, color)
        // The number is a separate view from the dial, so its text and stroke colour are set here
        // as well.
        if (prefKey == VolumeDialView.PREF_VOLUME_NUMBER_COLOR) {
            number.setTextColor(color)
            number.strokeColor = color
        }
    }
    fun sendAutoHideUpdate(enabled: Boolean) = update { setAutoHide(enabled) }
    fun sendOverlayInteractionAllowedUpdate(allowed: Boolean) = update { dial.setInteractionAllowed(allowed) }
    /**
     * Both reloads read prefs, so the new colours must already be saved before this is called.
     */
    fun sendColorSettingsUpdate() = update {
        dial.reloadColorsFromPrefs()
        reloadNumberColor()
    }
    /** The background is reloaded from prefs. */
    fun sendDialBackgroundImageUpdate(path: String?) = update { dial.loadAndSetBackgroundFromPrefs() }
    fun sendOverlaySizeUpdate(progress: Int) = update { setSize(progress) }
    fun sendOverlayPositionUpdate(position: Int) = update { setPosition(position) }
    fun sendVolumeNumberSizeUpdate(progress: Int) = update { setNumberSize(progress) }
    fun sendWheelNumbersSizeUpdate(progress: Int) = update { dial.updateWheelNumbersSize(progress) }
    /**
     * A width of 0 turns the stroke off; see setNumberStroke.
     */
    fun sendVolumeNumberStrokeUpdate(widthDp: Float) = update { setNumberStroke(widthDp) }
    fun sendInternalShadowStateUpdate(enabled: Boolean) = update { dial.setInternalShadowEnabled(enabled) }
    fun sendVolumeStepsModeUpdate(enabled: Boolean) = update { dial.setVolumeStepsMode(enabled) }
    fun sendOverlaySideUpdate(right: Boolean) = update { setSide(right) }
    fun sendMirrorVideoUpdate(mirrored: Boolean) = update { dial.setMirrorVideo(mirrored) }
    fun sendInvertScrollingUpdate(inverted: Boolean) = update { dial.isInvertedScrolling = inverted }
    fun sendHapticSettingsUpdate() = update { hapticManager.reloadSettings() }
    fun sendLandscapeOverlapUpdate(overlap: Boolean) = update { setNotchOverlap(overlap) }
    fun sendDialShadowSizeUpdate(progress: Int) = update { dial.updateShadowRadius(progress) }
    fun sendInternalShadowWidthUpdate(progress: Int) = update { dial.updateInternalShadowWidth(progress) }
    fun sendDialOutlineStateUpdate(enabled: Boolean) = update { dial.setOutlineEnabled(enabled) }
    fun sendDialOutlineThicknessUpdate(progress: Int) = update { dial.updateOutlineThickness(progress) }
    fun sendVolumeNumberFontUpdate(fontName: String) = update { setNumberFont(fontName) }
    fun sendWheelNumbersFontUpdate(fontName: String) = update { dial.updateWheelNumbersFont(fontName) }
}
