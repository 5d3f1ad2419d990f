package com.fennevia.novolume

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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

/**
 * Each test starts and ends with TestSupport.reset, so prefs, Firestore documents and the
 * moderated-action counter from one test never reach the next.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityPresetsTest {

    private val prefs get() = TestSupport.prefs
    private val store = FirebaseFirestore.getInstance()
    /**
     * This is the toast shown once the moderated-action counter is at 5. Both tests set the
     * counter to 5 directly to reach it.
     */
    private val limitReached = "Daily limit of 5 moderated preset downloads/uploads reached."

    @Before @After
    fun reset() = TestSupport.reset()

    /**
     * Premium is granted before the activity is built, so its setup sees it. Idling 300 ms lets
     * the screen finish loading before the test clicks.
     */
    private fun openPresets(): PresetsActivity {
        TestSupport.ownPremium()
        return Robolectric.buildActivity(PresetsActivity::class.java).setup().get().also { TestSupport.idle(300) }
    }

    /**
     * This needs ffmpeg on the PATH. A 0.2 s red 32x32 clip at 10 fps gives a two-frame GIF.
     * Checking the exit code makes a missing or failing ffmpeg fail here rather than in a later
     * assertion.
     */
    private fun makeGif(): File = File(TestSupport.context.cacheDir, "bg.gif").also {
        val ffmpeg = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=32x32:d=0.2", "-r", "10", it.path)
        assertEquals(0, ffmpeg.inheritIO().start().waitFor())
    }

    private fun latestDialogTitle() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertTitle)?.text

    @Test
    fun uploadSendsPlainPresetsToPresetsAndGifPresetsToModeration() {
        val gif = makeGif()
        val animated = JSONObject().put("name", "Animated").put("backgroundGifPreviewBase64", "AAAA").put("backgroundGifPath", gif.path)
        // setLength gives a 26 MiB file (26 × 1,048,576 bytes) without writing any data. That is
        // just over the 25MB limit named in the toast.
        val huge = File(gif.parent, "huge.gif").also { RandomAccessFile(it, "rw").use { f -> f.setLength(26L shl 20) } }
        // The preset is copied through toString, so changing name and path leaves the Animated
        // preset as it was.
        val hugePreset = JSONObject(animated.toString()).put("name", "Huge").put("backgroundGifPath", huge.path)
        // Presets are kept as a set of JSON strings, so their order on screen is not fixed.
        prefs.edit().putStringSet("color_presets", setOf(JSONObject().put("name", "Plain").toString(), "$animated", "$hugePreset")).apply()
        val activity = openPresets()
        fun upload(name: String) {
            activity.findViewById<View>(R.id.uploadPresetLayout).performClick()
            val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.uploadPresetListView)
            // The row is found by its adapter item rather than its position, because the set has
            // no order.
            list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == name }, 0)
            TestSupport.idle()
        }

        // A preset without a GIF goes straight to 'presets' and leaves the moderated-action
        // counter at 0.
        upload("Plain")
        assertEquals("Preset uploaded successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals("Plain", store.collection("presets").document("Plain").get().result.getString("name"))
        assertEquals(0, prefs.getInt(MainPresets.PREF_MODERATED_ACTIONS_COUNT, 0))

        // A GIF preset goes to moderation unapproved. Its local path is dropped, the GIF is
        // uploaded to Storage byte for byte, and the counter goes up by one.
        upload("Animated")
        val moderated = store.collection("moderated_presets").document("Animated").get().result
        assertEquals(false, moderated.getBoolean("isApproved"))
        assertFalse(moderated.data!!.containsKey("backgroundGifPath"))
        val stored = Firebase.storage.getReferenceFromUrl(moderated.getString("backgroundGifUrl")!!).getStream().result.stream
        assertArrayEquals(gif.readBytes(), stored.readBytes())
        assertEquals(1, prefs.getInt(MainPresets.PREF_MODERATED_ACTIONS_COUNT, 0))
        assertEquals("Upload Submitted for Moderation", latestDialogTitle())

        // An oversized GIF is refused before any moderation document is written.
        upload("Huge")
        assertEquals("Cannot upload: GIF file is larger than 25MB.", ShadowToast.getTextOfLatestToast())
        assertFalse(store.collection("moderated_presets").document("Huge").get().result.exists())

        // Uploading a name that already exists in 'presets' is refused.
        upload("Plain")
        assertEquals("A preset with this name already exists in the 'presets' collection.", ShadowToast.getTextOfLatestToast())

        // With the counter at 5, a further moderated upload is refused.
        prefs.edit().putInt(MainPresets.PREF_MODERATED_ACTIONS_COUNT, 5).apply()
        upload("Animated")
        assertEquals(limitReached, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun communityListsPublicAndApprovedPresetsAndApplyingDownloadsTheGif() {
        val gif = makeGif()
        // The GIF is seeded in Storage first. Its download URL is what the moderated document
        // points at.
        val gifRef = Firebase.storage.reference.child("presets/someone/Mod.gif")
        gifRef.putFile(Uri.fromFile(gif))
        val mod = mapOf("name" to "Mod", "backgroundGifUrl" to gifRef.downloadUrl.result.toString(), "isApproved" to false)
        store.collection("moderated_presets").document("Mod").set(mod)
        store.collection("presets").document("Public").set(mapOf("name" to "Public"))
        val activity = openPresets()
        lateinit var request: Intent
        // This opens the community screen from the intent the presets screen started. The intent
        // is kept so its result can be delivered later. It returns the cards currently laid out.
        fun browse(): Pair<Activity, List<View>> {
            activity.findViewById<View>(R.id.browseCommunityPresetsLayout).performClick()
            request = shadowOf(activity).nextStartedActivityForResult.intent
            val community = Robolectric.buildActivity(CommunityPresetsActivity::class.java, request).setup().get()
            TestSupport.idle(100)
            val list = community.findViewById<RecyclerView>(R.id.communityPresetsRecyclerView)
            return community to (0 until list.childCount).map { list.getChildAt(it) }
        }
        fun List<View>.names() = map { it.findViewById<TextView>(R.id.presetNameText).text.toString() }

        // A moderated preset that is not yet approved is not listed.
        assertEquals(listOf("Public"), browse().second.names())
        store.collection("moderated_presets").document("Mod").set(mod + ("isApproved" to true))
        val (community, items) = browse()
        assertEquals(listOf("Public", "Mod"), items.names())
        // The two cards share a row: they have the same top, and the first ends at or before the
        // second begins.
        assertTrue("cards side by side", items[0].top == items[1].top && items[0].right <= items[1].left)
        items[1].findViewById<View>(R.id.applyPresetButton).performClick()
        assertTrue(community.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(community).resultCode)
        // The chosen preset is handed over through PresetTransfer rather than the result intent.
        // It is kept so it can be applied again later.
        val json = PresetTransfer.presetJson!!

        // Delivering the result consumes the handover, so it can only be taken once.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertNull(PresetTransfer.presetJson)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Import options for 'Mod'", latestDialogTitle())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The GIF downloads in the background, so the test polls until the path pref is written.
        TestSupport.waitFor { prefs.contains("dial_background_full_gif_path") }
        val downloaded = File(prefs.getString("dial_background_full_gif_path", null)!!)
        // The downloaded GIF lands in filesDir and is identical to the one in Storage.
        assertEquals(TestSupport.context.filesDir, downloaded.parentFile)
        assertArrayEquals(gif.readBytes(), downloaded.readBytes())
        // A download of a moderated preset counts as one moderated action.
        assertEquals(1, prefs.getInt(MainPresets.PREF_MODERATED_ACTIONS_COUNT, 0))
        // The saved preset refers to the local copy and keeps no URL.
        val saved = JSONObject(prefs.getStringSet("color_presets", null)!!.single())
        assertEquals(downloaded.path, saved.getString("backgroundGifPath"))
        assertFalse(saved.has("backgroundGifUrl"))

        // The path pref is removed so the final assertion shows that no download took place at the
        // limit.
        prefs.edit().putInt(MainPresets.PREF_MODERATED_ACTIONS_COUNT, 5).remove("dial_background_full_gif_path").apply()
        // The import dialog is reopened with the same JSON directly, without browsing again.
        MainPresets(activity).showImportOptionsDialog(json)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(limitReached, ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("dial_background_full_gif_path"))
    }
}
