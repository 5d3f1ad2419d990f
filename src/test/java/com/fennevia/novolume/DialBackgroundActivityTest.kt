package com.fennevia.novolume

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * These tests pick images, GIFs and videos through a fake content provider and run them through
 * the crop screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the cropped PNG's real pixels
class DialBackgroundActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * MIME type by file name, as answered by the provider. A null entry stands for a file whose
     * type cannot be told.
     */
    private val types = HashMap<String, String?>()
    private val prefs get() = TestSupport.prefs

    @Before @After
    fun reset() {
        TestSupport.reset()
        // The picker's provider: content://picks/<name> is a file of the test, with the MIME type given to pick().
        ShadowContentResolver.registerProviderInternal("picks", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = types[uri.lastPathSegment]
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
    }

    /**
     * This builds a file from an ffmpeg lavfi source. Output is merged into one stream, so a
     * failing run puts ffmpeg's messages in the assertion message.
     */
    private fun ffmpeg(name: String, vararg args: String) = File(tmp.root, name).also {
        val run = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi") + args + it.path).redirectErrorStream(true).start()
        assertEquals(run.inputStream.reader().readText(), 0, run.waitFor())
    }

    /**
     * This registers both the type and the content for the uri, so the screen can read the file as
     * if it came from the picker.
     */
    private fun pick(file: File, type: String?) = Uri.parse("content://picks/${file.name}").also { uri ->
        types[file.name] = type
        shadowOf(TestSupport.context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    }

    /** Clicks the row, answers the picker with the uri and returns the intent the screen then started, if any. */
    private fun pickWith(activity: Activity, rowId: Int, uri: Uri): Intent? {
        activity.findViewById<View>(rowId).performClick()
        // The picker's request is answered with RESULT_OK and the uri as data.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Null means the screen refused the pick and started no crop screen.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    /**
     * This presses the positive button of the latest dialog and lets its work finish.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    @Test
    fun pickedImageIsCroppedIntoHistoryAndRemovingItKeepsTheFile() {
        // The picture is 640x160: the left half red and the right half blue, filled by the box at
        // x=320 with width 320.
        val png = ffmpeg("photo.png", "-i", "color=red:size=640x160,drawbox=x=320:w=320:color=blue:t=fill", "-frames:v", "1")
        val activity = Robolectric.buildActivity(DialBackgroundActivity::class.java).setup().get()
        val cropIntent = pickWith(activity, R.id.setImageLayout, pick(png, "image/png"))!!
        assertEquals(CropImageActivity::class.java.name, cropIntent.component!!.className)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        cropper.findViewById<View>(R.id.saveButton).performClick()
        val path = shadowOf(cropper).resultIntent.getStringExtra("imagePath")!!
        // The name carries an 8-digit date and a 6-digit time.
        assertTrue(File(path).name, File(path).name.matches(Regex("dial_background_\\d{8}_\\d{6}\\.png")))
        assertEquals(cropper.filesDir, File(path).parentFile)
        // The crop square (in screen pixels) covers the same width of the fitted 640 px picture, centred on
        // its red|blue middle; above and below the 160 px high picture it is black.
        val square = cropper.findViewById<VideoCropOverlayView>(R.id.videoCropOverlayView).getCropSize()
        val saved = ImageIO.read(File(path))
        // This converts the square from screen pixels to picture pixels. For example, a 300 px
        // square over a 1080 px wide view gives 300 × 640 / 1080 ≈ 178 px.
        val size = (square * 640 / cropper.findViewById<View>(R.id.gifImageView).width).roundToInt()
        assertEquals(listOf(size, size), listOf(saved.width, saved.height))
        val picture = ImageIO.read(png)
        // The top middle is black because it lies above the picture. The quarter points match the
        // red and blue of the source.
        assertEquals(listOf(0xFF000000.toInt(), picture.getRGB(0, 80), picture.getRGB(639, 80)),
            listOf(saved.getRGB(size / 2, 3), saved.getRGB(size / 4, size / 2), saved.getRGB(size * 3 / 4, size / 2)))

        // The cropper's own result code and intent are passed back to the background screen.
        shadowOf(activity).receiveResult(cropIntent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        assertEquals(path, prefs.getString("dial_background_image_path", null))
        assertTrue(ShadowLog.getLogsForTag("VolumeDialView").any { it.msg == "Successfully loaded PNG background from path: $path" })
        // Idling lets the history carousel pick up the new image.
        TestSupport.idle()
        val carousel = activity.findViewById<RecyclerView>(R.id.imageHistoryCarousel)
        val history = carousel.adapter as ImageHistoryAdapter
        assertEquals(listOf(path), (0 until history.itemCount).map { history.getItemPath(it) })

        // Removing the background clears the pref and hides the row, but leaves the image in the
        // history.
        activity.findViewById<View>(R.id.removeImageLayout).performClick()
        confirm()
        assertNull(prefs.getString("dial_background_image_path", null))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.removeImageLayout).visibility)
        assertEquals(1, history.itemCount)

        // A long press removes the entry from the history but never deletes the file.
        carousel.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        confirm()
        assertEquals(0, history.itemCount)
        assertTrue(File(path).exists())
        // Hidden for good: the screen opened again shows no history.
        val reopened = Robolectric.buildActivity(DialBackgroundActivity::class.java).setup().get()
        assertEquals(View.GONE, reopened.findViewById<View>(R.id.history_block).visibility)
    }

    @Test
    fun pickedGifIsCutByFfmpegAndTheServiceLoadsIt() {
        // The clip is one second of 200x120 green at 10 fps, so 10 frames.
        val gif = ffmpeg("anim.gif", "-i", "color=green:size=200x120:rate=10", "-t", "1")
        // The service is connected before the screen opens, so a second dial exists to load the
        // GIF.
        TestSupport.connectOverlayService()
        val activity = Robolectric.buildActivity(DialBackgroundActivity::class.java).setup().get()
        val cropIntent = pickWith(activity, R.id.setGifLayout, pick(gif, "image/gif"))!!
        assertEquals(CropVideoActivity::class.java.name, cropIntent.component!!.className)
        val cropper = Robolectric.buildActivity(CropVideoActivity::class.java, cropIntent).setup().get()
        // The view fits the GIF to the screen, so it is shown unzoomed, whatever its pixel size.
        assertEquals(1f, cropper.findViewById<View>(R.id.gifImageView).scaleX)
        cropper.findViewById<View>(R.id.saveButton).performClick()
        // Cutting the GIF runs in the background, so the test waits until the cropper finishes.
        TestSupport.waitFor(60) { cropper.isFinishing }
        val path = shadowOf(cropper).resultIntent.getStringExtra("gifPath")!!
        val saved = ImageIO.read(File(path))
        // Whatever the source size, the output is a 350x350 GIF in filesDir.
        assertEquals(listOf(cropper.filesDir, 350, 350), listOf(File(path).parentFile, saved.width, saved.height))
        // The dial sits on the left, so only the right half of the circle shows: the left half is blacked out.
        assertEquals(0xFF000000.toInt(), saved.getRGB(80, 175))
        assertTrue((saved.getRGB(270, 175) shr 8 and 0xFF) > 0x40) // green, give or take the palette's dither

        // The log is cleared so the counts below cover only the loads caused by this result.
        ShadowLog.clear()
        shadowOf(activity).receiveResult(cropIntent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        assertEquals(path, prefs.getString("dial_background_full_gif_path", null))
        fun gifLoads() = ShadowLog.getLogsForTag("VolumeDialView").count { it.msg == "Successfully prepared GIF drawable from: $path" }
        // Both the preview's dial and the service's dial load it (the dial keeps its drawable to itself).
        assertEquals(2, gifLoads())
        // Taken off its window and put back, the preview's dial loads its GIF again.
        val dial = activity.findViewById<View>(R.id.previewVolumeDial)
        (dial.parent as ViewGroup).apply { val at = indexOfChild(dial); removeView(dial); addView(dial, at) }
        assertEquals(3, gifLoads())
    }

    @Test
    fun wrongUntypedOrBrokenPicksAndCancelledCropsSetNothing() {
        val png = ffmpeg("photo.png", "-i", "color=blue:size=64x64", "-frames:v", "1")
        val broken = File(tmp.root, "broken").apply { writeText("not a picture") }
        val activity = Robolectric.buildActivity(DialBackgroundActivity::class.java).setup().get()
        // Each row, typed wrongly or not typed at all, is refused with its own toast.
        for ((row, type, toast) in listOf(
            Triple(R.id.setGifLayout, "image/png", "Please select a GIF file."),
            Triple(R.id.setImageLayout, "image/gif", "Please use the 'Set Animated GIF' option for GIFs."),
            Triple(R.id.setImageLayout, null, "Could not determine file type"),
            Triple(R.id.setVideoLayout, "image/png", "Please select a video file."))) {
            assertNull(pickWith(activity, row, pick(png, type)))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }

        // A non-image typed as PNG makes the image cropper finish at once.
        val badImage = Robolectric.buildActivity(CropImageActivity::class.java, pickWith(activity, R.id.setImageLayout, pick(broken, "image/png"))).setup().get()
        assertTrue(badImage.isFinishing)
        assertEquals("Error: Could not load image", ShadowToast.getTextOfLatestToast())
        // A non-GIF typed as GIF still opens the cropper. Saving then fails, but the screen stays
        // open with Save enabled again.
        val badGif = Robolectric.buildActivity(CropVideoActivity::class.java, pickWith(activity, R.id.setGifLayout, pick(broken, "image/gif"))).setup().get()
        badGif.findViewById<View>(R.id.saveButton).performClick()
        TestSupport.idle(500)
        assertEquals("Content size not determined.", ShadowToast.getTextOfLatestToast())
        assertTrue(!badGif.isFinishing && badGif.findViewById<View>(R.id.saveButton).isEnabled)

        val cropIntent = pickWith(activity, R.id.setImageLayout, pick(png, "image/png"))!!
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        cropper.findViewById<View>(R.id.cancelButton).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).resultCode)
        shadowOf(activity).receiveResult(cropIntent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // After the refusals, the failures and the cancel, no dial background pref has been
        // written.
        assertTrue(prefs.all.keys.none { it.startsWith("dial_background") })
    }
}
