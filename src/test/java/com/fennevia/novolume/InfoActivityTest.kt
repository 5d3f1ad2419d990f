package com.fennevia.novolume

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InfoActivityTest {

    @Before @After
    fun reset() = TestSupport.reset()

    /**
     * This clicks the row and idles so the dialog is up, then returns it.
     */
    private fun open(activity: Activity, row: Int): Dialog {
        activity.findViewById<View>(row).performClick()
        TestSupport.idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun knownIssuesShowTheDocumentsTextOrSayThereAreNone() {
        val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        // The dialog is reopened on each call, so the second call reads the document written in
        // between.
        val issues = { open(activity, R.id.knownIssuesLayout).findViewById<TextView>(R.id.knownIssuesText).text.toString() }
        // With no document, a fallback text is shown.
        assertEquals("No known issues reported.", issues())
        // The stored text holds a backslash followed by n. The dialog shows it as a real line
        // break.
        FirebaseFirestore.getInstance().collection("app_info").document("known_issues").set(mapOf("text" to "One\\nTwo"))
        assertEquals("One\nTwo", issues())
    }

    @Test
    fun creditsCloseAndEachDiscordButtonOpensItsLink() {
        val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        val credits = open(activity, R.id.creditsLayout)
        credits.findViewById<View>(R.id.closeButton).performClick()
        assertFalse(credits.isShowing)
        // The Discord dialog is reopened for each button. Each button opens its link as
        // ACTION_VIEW and closes the dialog.
        mapOf(
            R.id.officialServerButton to "https://discord.gg/exampleinvite",
            R.id.nothingServerButton to "https://canary.discord.com/channels/000000000000000000/000000000000000000"
        ).forEach { (button, link) ->
            val discord = open(activity, R.id.discordLayout)
            discord.findViewById<View>(button).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(link, started.dataString)
            assertFalse(discord.isShowing)
        }
    }
}
