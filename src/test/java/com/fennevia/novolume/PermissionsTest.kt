package com.fennevia.novolume

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    @Before @After
    fun reset() = TestSupport.reset()

    /**
     * Registers the package as installed and launchable (MAIN/LAUNCHER) under a label, because the
     * exclusion list shows launchable apps.
     */
    private fun install(pkg: String, label: String) {
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        shadowOf(TestSupport.context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        shadowOf(TestSupport.context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app } })
    }

    @Test
    fun exclusionNeedsTheServiceAndTheListKeepsTheExcludedApps() {
        val general = Robolectric.buildActivity(GeneralActivity::class.java).setup().get()
        general.findViewById<View>(R.id.accessibilitySettingsLayout).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(general).nextStartedActivity.action)

        // Not enabled: nothing listed, or only another app's service.
        val exclusionRow = general.findViewById<View>(R.id.appExclusionLayout)
        // null clears the setting; another app's enabled service does not count as this one.
        for (enabled in listOf(null, "com.other/.Service")) {
            Settings.Secure.putString(general.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled)
            exclusionRow.performClick()
            assertEquals("Please enable accessibility permissions first", ShadowToast.getTextOfLatestToast())
            // The row shows a toast instead of opening the dialog.
            assertNull(ShadowDialog.getLatestDialog())
        }

        // Once this app's service is enabled and connected, the row opens a dialog whose confirm
        // button starts the exclusion screen.
        TestSupport.connectOverlayService()
        exclusionRow.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        val intent = shadowOf(general).nextStartedActivity
        assertEquals(AppExclusionActivity::class.java.name, intent.component!!.className)

        install("com.google.android.dialer", "Phone")
        install("com.example.notes", "notes")
        // Starts the screen with the same intent the dialog launched, so it gets the same extras.
        val screen = Robolectric.buildActivity(AppExclusionActivity::class.java, intent).setup().get()
        val list = (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
        // Title and description, then one row per launchable app, sorted by label; this app is left out.
        val rows = (2 until list.childCount).map { list.getChildAt(it) as LinearLayout }
        // "notes" comes before "Phone", so the label sort ignores case; a case-sensitive sort
        // would put "Phone" first.
        assertEquals(listOf("com.example.notes", "com.google.android.dialer"),
            rows.map { ((it.getChildAt(1) as ViewGroup).getChildAt(1) as TextView).text.toString() })
        // The destructuring order follows the sorted rows: notes, then dialer.
        val (notes, dialer) = rows.map { it.getChildAt(2) as CheckBox }
        // The dialer is excluded by default, and its box is disabled so it cannot be unchecked.
        assertTrue(dialer.isChecked)
        assertFalse(dialer.isEnabled)
        assertFalse(notes.isChecked)

        // Copied before the clicks so the baseline cannot change with later edits.
        val defaults = TestSupport.prefs.getStringSet("excluded_apps", null)!!.toSet()
        assertTrue("com.google.android.dialer" in defaults)
        notes.performClick()
        // Checking a box adds only that package, and unchecking removes only that package; the
        // default entries stay.
        assertEquals(defaults + "com.example.notes", TestSupport.prefs.getStringSet("excluded_apps", null))
        notes.performClick()
        assertEquals(defaults, TestSupport.prefs.getStringSet("excluded_apps", null))
    }
}
