package com.fennevia.novolume

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog

class MainPermissions(private val activity: GeneralActivity) {

    // Nothing has to be registered before the screen starts: both screens are opened with startActivity.
    fun initialize() {}

    fun openAccessibilitySettings() {
        activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    fun isAccessibilityServiceEnabled(): Boolean {
        // A null setting means no accessibility service is enabled.
        val enabledServices = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val service = ComponentName(activity, VolumeOverlayService::class.java)
        // The setting is a colon-separated list of flattened component names. Comparing parsed
        // ComponentNames matches the short ".Cls" form as well as the full one. Entries that don't
        // parse give null and never match.
        return enabledServices.split(':').any { ComponentName.unflattenFromString(it) == service }
    }

    fun showAppExclusionInfoDialog() {
        AlertDialog.Builder(activity)
            .setTitle("Exclude Apps")
            .setMessage("While an excluded app is open, the volume keys work as usual and the dial does not appear.")
            .setPositiveButton("Select Apps") { _, _ -> activity.startActivity(Intent(activity, AppExclusionActivity::class.java)) }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
