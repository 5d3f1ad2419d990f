package com.fennevia.novolume

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StreamDownloadTask
import com.google.firebase.storage.ktx.storage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainPresets(private val activity: AppCompatActivity) {

    private val auth = Firebase.auth
    private val firestore = FirebaseFirestore.getInstance()
    private val storage = Firebase.storage
    private val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    private val serviceLink = MainServiceLink(activity)
    private val PREF_DIAL_BACKGROUND_FULL_GIF_PATH = "dial_background_full_gif_path"
    private val PREF_DIAL_BACKGROUND_GIF_PATH = "dial_background_gif_path"
    private val PREF_HIDDEN_HISTORY_FILES = "hidden_history_files"
    private val TAG = "MainPresets"
    /**
     * 25 MiB, which is 26,214,400 bytes.
     */
    private val MAX_GIF_SIZE_BYTES = 25 * 1024 * 1024

    private var generatedPreviewBitmap: Bitmap? = null

    private var pendingPresetJson: String? = null

    private var exportPresetLauncher: ActivityResultLauncher<Intent>? = null

    companion object {
        const val PREF_MODERATED_ACTIONS_COUNT = "moderated_actions_count"
        const val PREF_MODERATED_LIMIT_LAST_RESET = "moderated_limit_last_reset_date"
        /**
         * One shared budget per day covers both moderated downloads and moderated uploads.
         */
        const val DAILY_MODERATED_LIMIT = 5

        /** Sets up a dial and its number from the saved settings, for the preset preview and the overlay. */
        fun configureVolumeDialFromPrefs(context: Context, dial: VolumeDialView, number: StrokedTextView) {
            val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val normalTypeface = ResourcesCompat.getFont(context, R.font.ntype)
            val boldTypeface = ResourcesCompat.getFont(context, R.font.ntypebold)
            val dotTypeface = ResourcesCompat.getFont(context, R.font.ndot)
            dial.reloadColorsFromPrefs()
            dial.loadAndSetBackgroundFromPrefs()
            val isMovedToRight = prefs.getBoolean("move_to_right", false)
            dial.isRightSide = isMovedToRight
            val numberLp = number.layoutParams as FrameLayout.LayoutParams
            // Both the layout gravity and the text gravity follow the side, so the number sits
            // against the same edge as the dial.
            numberLp.gravity = if (isMovedToRight) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.START or Gravity.CENTER_VERTICAL
            number.layoutParams = numberLp
            number.gravity = if (isMovedToRight) Gravity.END else Gravity.START
            val volumeNumberSizeProgress = prefs.getInt("volume_number_size_progress", 27)
            val minNumberSp = 20f
            val maxNumberSp = 80f
            // Maps progress 0..100 linearly onto 20..80 sp. The default of 27 gives 20 + 0.27 * 60
            // = 36.2 sp.
            val calculatedVolumeNumberSp = minNumberSp + (volumeNumberSizeProgress / 100f) * (maxNumberSp - minNumberSp)
            number.setTextSize(TypedValue.COMPLEX_UNIT_SP, calculatedVolumeNumberSp)
            val volumeNumberColor = prefs.getInt("volume_number_color", VolumeDialView.DEFAULT_VOLUME_NUMBER_COLOR)
            number.setTextColor(volumeNumberColor)
            val isStrokeEnabled = prefs.getBoolean("volume_number_stroke_enabled", false)
            val strokeWidthDp = prefs.getFloat("volume_number_stroke_width", VolumeDialView.DEFAULT_VOLUME_NUMBER_STROKE_WIDTH)
            // The stroke width is stored in dp and converted to pixels for the view.
            val strokeWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthDp, context.resources.displayMetrics)
            number.isStrokeEnabled = isStrokeEnabled
            // The stroke uses the text color, not a color of its own.
            number.strokeColor = volumeNumberColor
            number.strokeWidthValue = strokeWidthPx
            val currentFontFile = prefs.getString("volume_number_font", "ntype") ?: "ntype"
            val initialTypeface: Typeface? = when (currentFontFile) {
                "ntypebold" -> boldTypeface
                "ndot" -> dotTypeface
                "ndotbold" -> Typeface.create(dotTypeface, Typeface.BOLD)
                else -> normalTypeface
            }
            number.typeface = initialTypeface
            dial.updateWheelNumbersSize(prefs.getInt("wheel_numbers_size_progress", 50))
            val currentWheelFontFile = prefs.getString("wheel_numbers_font", "ntype") ?: "ntype"
            dial.updateWheelNumbersFont(currentWheelFontFile)
            dial.setVolumeStepsMode(prefs.getBoolean("volume_steps_enabled", false))
            dial.isInvertedScrolling = prefs.getBoolean("invert_scrolling", false)
            dial.updateShadowRadius(prefs.getInt("dial_shadow_radius_progress", VolumeDialView.DEFAULT_DIAL_SHADOW_RADIUS_PROGRESS))
            dial.setInternalShadowEnabled(prefs.getBoolean("dial_internal_shadow_enabled", false))
            dial.updateInternalShadowWidth(prefs.getInt("dial_internal_shadow_width_progress", VolumeDialView.DEFAULT_DIAL_INTERNAL_SHADOW_WIDTH_PROGRESS))
            dial.setOutlineEnabled(prefs.getBoolean("dial_outline_enabled", false))
            dial.updateOutlineThickness(prefs.getInt("dial_outline_thickness_progress", 50))
            // The preview always shows a fixed volume of 64, not the device's current volume.
            val defaultVolume = 64
            dial.volume = defaultVolume
            number.text = defaultVolume.toString()
        }
    }

    fun initialize() {
        signInAnonymously()
        resetDailyLimitIfNeeded()
    }

    fun initializeLaunchers(exportPresetLauncher: ActivityResultLauncher<Intent>) {
        this.exportPresetLauncher = exportPresetLauncher
    }

    /**
     * Reads the whole file into memory. Returns null for a null or missing path and on any read
     * failure.
     */
    private fun fileToBase64(filePath: String?): String? {
        if (filePath == null) return null
        val file = File(filePath)
        if (!file.exists()) return null
        val buffer = ByteArray(8192)
        val byteBuffer = ByteArrayOutputStream()
        var inputStream: FileInputStream? = null
        return try {
            inputStream = FileInputStream(file)
            var len: Int
            while (inputStream.read(buffer).also { len = it } != -1) {
                byteBuffer.write(buffer, 0, len)
            }
            Base64.encodeToString(byteBuffer.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "Error encoding file to Base64: $filePath", e)
            null
        } catch (oom: OutOfMemoryError) {
            Log.e(TAG, "OutOfMemoryError encoding file to Base64: $filePath. File is too large.", oom)
            activity.runOnUiThread {
                Toast.makeText(activity, "Error: Background file is too large to process.", Toast.LENGTH_LONG).show()
            }
            null
        } finally {
            try { inputStream?.close() } catch (ignored: Exception) {}
            try { byteBuffer.close() } catch (ignored: Exception) {}
        }
    }

    /**
     * Each call writes a new UUID-named file in filesDir, so an import never overwrites an earlier
     * background file. Returns null for null input or bad Base64.
     */
    private fun saveBase64ToFile(base64String: String?, fileExtension: String): String? {
        if (base64String == null) return null
        return try {
            val imageBytes = Base64.decode(base64String, Base64.DEFAULT)
            val filename = "dial_background_${UUID.randomUUID()}.$fileExtension"
            val outputFile = File(activity.filesDir, filename)
            FileOutputStream(outputFile).use { fos ->
                fos.write(imageBytes)
            }
            Log.d(TAG, "Saved Base64 data to internal file: ${outputFile.absolutePath}")
            outputFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding Base64 or saving file", e)
            null
        }
    }

    private fun extractFirstFrameAsBase64(gifPath: String?): String? {
        if (gifPath == null || !File(gifPath).exists()) return null
        val tempFrameFile = File(activity.cacheDir, "first_frame_${UUID.randomUUID()}.png")
        val outputPath = tempFrameFile.absolutePath
        // select=eq(n\,0) picks frame index 0. The comma is escaped because a bare comma separates
        // filters in an FFmpeg filtergraph. -y overwrites the random-named output and -vframes 1
        // stops after that frame.
        val command = "-y -i \"$gifPath\" -vf \"select=eq(n\\,0)\" -vframes 1 \"$outputPath\""
        Log.d(TAG, "FFmpeg First Frame Command: $command")
        // FFmpegKit.execute runs synchronously and blocks until FFmpeg exits. The only caller
        // chain starts on the worker thread in the save click handler.
        val session = FFmpegKit.execute(command)
        return try {
            if (ReturnCode.isSuccess(session.returnCode)) {
                Log.d(TAG, "FFmpeg first frame extraction successful.")
                fileToBase64(outputPath)
            } else {
                Log.e(TAG, "FFmpeg first frame extraction failed: ${session.failStackTrace}")
                Log.e(TAG, "FFmpeg Output: ${session.output}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error processing FFmpeg result for first frame", e)
            null
        } finally {
            // The temporary PNG is deleted on every path. It has already been read into Base64 by
            // the time the success branch returns.
            tempFrameFile.delete()
        }
    }

    private fun signInAnonymously() {
        // Reuses an existing session so each launch does not create a new anonymous account.
        auth.currentUser?.let {
            Log.d("Firebase", "User already signed in anonymously. UID: ${it.uid}")
            return
        }
        // The activity-scoped listener is removed when the activity stops, so the toast is not
        // shown for a stopped activity.
        auth.signInAnonymously().addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                val user = auth.currentUser
                Log.d("Firebase", "signInAnonymously:success. UID: ${user?.uid}")
            } else {
                Log.w("Firebase", "signInAnonymously:failure", task.exception)
                Toast.makeText(activity.baseContext, "Authentication failed.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun handleExportPresetResult(uri: Uri) {
        pendingPresetJson?.let { writePresetToFile(uri, it) }
        // The slot is cleared after use, so a repeated result does not write the same preset
        // again. It holds only one preset at a time.
        pendingPresetJson = null
    }

    fun showExportPresetDialog() {
        // Cleared so that Save is refused until a background is chosen in this dialog, not in an
        // earlier one.
        generatedPreviewBitmap = null
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_export_preset, null)
        val dialog = Dialog(activity)
        dialog.setContentView(dialogView)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val nameInput = dialogView.findViewById<EditText>(R.id.presetNameInput)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancelButton)
        val saveButton = dialogView.findViewById<Button>(R.id.saveButton)
        val bgCard1 = dialogView.findViewById<CardView>(R.id.backgroundCard1)
        val bgCard2 = dialogView.findViewById<CardView>(R.id.backgroundCard2)
        val bgCard3 = dialogView.findViewById<CardView>(R.id.backgroundCard3)
        val bgCard4 = dialogView.findViewById<CardView>(R.id.backgroundCard4)
        val bgCard5 = dialogView.findViewById<CardView>(R.id.backgroundCard5)
        val previewImageView = dialogView.findViewById<ImageView>(R.id.presetPreviewImage)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.previewProgressBar)
        val highlightDrawable = ContextCompat.getDrawable(activity, R.drawable.image_border_selected)
        val backgrounds = listOf(
            bgCard1 to R.drawable.novol6,
            bgCard2 to R.drawable.novol2,
            bgCard3 to R.drawable.novol4,
            bgCard4 to R.drawable.novol5,
            bgCard5 to R.drawable.novol3
        )
        val cardClickListener = { clickedCard: CardView, resId: Int ->
            backgrounds.forEach { (card, _) ->
                card.foreground = if (card == clickedCard) highlightDrawable?.constantState?.newDrawable()?.mutate() else null
            }
            updatePreview(resId, previewImageView, progressBar)
        }
        backgrounds.forEach { (card, resId) ->
            card.setOnClickListener { cardClickListener(card, resId) }
        }
        cancelButton.setOnClickListener { dialog.dismiss() }
        saveButton.setOnClickListener {
            val nameInputStr = nameInput.text.toString()
            if (nameInputStr.isBlank()) {
                Toast.makeText(activity, "Preset name cannot be empty", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // '.' and '/' are replaced because the name later becomes the export file title
            // "name.json". For example, "my/preset.v2" becomes "my_preset_v2".
            val sanitizedName = nameInputStr.replace(Regex("[/.]"), "_")
            if (sanitizedName != nameInputStr) {
                Toast.makeText(activity, "Preset name contains invalid characters. Replaced '.' and '/' with '_'.", Toast.LENGTH_LONG).show()
                nameInput.setText(sanitizedName)
            }
            if (sanitizedName.isBlank()) {
                Toast.makeText(activity, "Preset name cannot be empty after sanitization.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (generatedPreviewBitmap == null) {
                Toast.makeText(activity, "Please select a background to generate the preview", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            progressBar.visibility = View.VISIBLE
            saveButton.isEnabled = false
            cancelButton.isEnabled = false
            // Preset creation runs FFmpeg and file encoding, so it runs off the main thread. Both
            // buttons stay disabled until it finishes so the save cannot start twice.
            Thread {
                val success = createAndSavePreset(sanitizedName, generatedPreviewBitmap!!)
                activity.runOnUiThread {
                    progressBar.visibility = View.GONE
                    saveButton.isEnabled = true
                    cancelButton.isEnabled = true
                    // On failure the dialog stays open with the buttons re-enabled so the save can
                    // be retried.
                    if (success) dialog.dismiss()
                }
            }.start()
        }
        dialog.show()
        // The width is set after show() to 90% of the screen, for example 972 px on a 1080 px wide
        // screen. The height wraps the content.
        dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun updatePreview(bgResId: Int?, previewImageView: ImageView, progressBar: ProgressBar) {
        if (bgResId == null) {
            previewImageView.setImageBitmap(null)
            return
        }
        progressBar.visibility = View.VISIBLE
        previewImageView.visibility = View.INVISIBLE
        Thread {
            val previewBitmap = generatePreviewBitmap(bgResId)
            activity.runOnUiThread {
                // The field is assigned on the UI thread, where Save reads it. If cards are tapped
                // quickly, whichever render finishes last becomes the preview.
                generatedPreviewBitmap = previewBitmap
                previewImageView.setImageBitmap(previewBitmap)
                progressBar.visibility = View.GONE
                previewImageView.visibility = View.VISIBLE
            }
        }.start()
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the requested
     * size. For example, a 2160x3840 image with a 540x960 request gives 1080x1920 at 1, 540x960 at
     * 2, then stops at 4, so the decode comes out at 540x960.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height, width) = options.outHeight to options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun generatePreviewBitmap(bgResId: Int): Bitmap {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(activity.resources, bgResId, options)
        // The first decode reads only the bounds. The second decode is subsampled to save memory.
        // The exact 540x960 size is then set by scale(), since the sample size only reaches a
        // power of two.
        options.inSampleSize = calculateInSampleSize(options, 540, 960)
        options.inJustDecodeBounds = false
        val decodedBackground = BitmapFactory.decodeResource(activity.resources, bgResId, options)
        val background = decodedBackground.scale(540, 960)
        // scale() may hand back the same instance when the decoded size is already 540x960, so the
        // decoded bitmap is recycled only when it differs; recycling it otherwise would free the
        // bitmap the canvas below draws on.
        if (decodedBackground != background) decodedBackground.recycle()
        val canvas = Canvas(background)
        val overlayView = LayoutInflater.from(activity).inflate(R.layout.custom_volume_overlay, null, false)
        val volumeDial = overlayView.findViewById<VolumeDialView>(R.id.volumeDial)
        val volumeNumber = overlayView.findViewById<StrokedTextView>(R.id.volumeNumber)
        configureVolumeDialFromPrefs(activity, volumeDial, volumeNumber)
        val baseSize = 180
        val sizeRange = 205
        val progress = prefs.getInt("overlay_size_progress", 54)
        val scaleFactor = progress / 100f
        // With the default progress of 54 this is 180 + 0.54 * 205 = 290.7 dp. Progress 0 gives
        // 180 dp and progress 100 gives 385 dp.
        val calculatedDp = baseSize + scaleFactor * sizeRange
        // The extra 50 px is added after the dp conversion. At a density of 3.0 the default
        // becomes 872 + 50 = 922 px, so the radius is 461 px.
        val sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, calculatedDp, activity.resources.displayMetrics).toInt() + 50
        val radius = sizePx / 2
        val widthSpec = View.MeasureSpec.makeMeasureSpec(sizePx, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(sizePx, View.MeasureSpec.EXACTLY)
        overlayView.measure(widthSpec, heightSpec)
        overlayView.layout(0, 0, overlayView.measuredWidth, overlayView.measuredHeight)
        val overlaySnapshot = createBitmap(sizePx, sizePx)
        overlayView.draw(Canvas(overlaySnapshot))
        // For the 960 px high preview: scaledSize is 816, half is 408, and topOffset is (960 -
        // 816) / 2 = 72. On the right side leftOffset is 540 - 408 = 132, so the 408x816 target
        // rect touches the matching screen edge.
        val scaledSize = (960 * 0.85f).toInt()
        val halfScaledSize = scaledSize / 2
        val moveToRight = prefs.getBoolean("move_to_right", false)
        val topOffset = (960 - scaledSize) / 2f
        val leftOffset = if (moveToRight) (540 - halfScaledSize).toFloat() else 0f
        val targetRect = RectF(leftOffset, topOffset, leftOffset + halfScaledSize, topOffset + scaledSize)
        // Only the half of the dial that faces the screen is drawn onto the preview
        val sourceRect = if (moveToRight) Rect(radius, 0, sizePx, sizePx) else Rect(0, 0, radius, sizePx)
        canvas.drawBitmap(overlaySnapshot, sourceRect, targetRect, null)
        overlaySnapshot.recycle()
        return background
    }

    private fun createAndSavePreset(name: String, preview: Bitmap): Boolean {
        val presetJson = JSONObject()
        presetJson.put("name", name)

        val originalWidth = preview.width
        val originalHeight = preview.height
        // Halves the 540x960 preview to 270x480 before it is WEBP-encoded into the JSON.
        val targetWidth = originalWidth / 2
        val targetHeight = originalHeight / 2
        var scaledPreview: Bitmap? = null

        try {
            scaledPreview = preview.scale(targetWidth, targetHeight, true)
            Log.d(TAG, "Resized screenshot from ${originalWidth}x${originalHeight} to ${targetWidth}x${targetHeight}")
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OutOfMemoryError resizing screenshot.", e)
            activity.runOnUiThread { Toast.makeText(activity, "Error: Could not resize preview image.", Toast.LENGTH_SHORT).show() }
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error resizing screenshot", e)
            activity.runOnUiThread { Toast.makeText(activity, "Error: Could not resize preview image.", Toast.LENGTH_SHORT).show() }
            return false
        }

        val previewBase64 = bitmapToBase64(scaledPreview)
        // Recycled only after encoding; the unscaled preview passed in is left alone.
        scaledPreview?.recycle()

        if (previewBase64 == null) {
            Log.e(TAG, "Failed to encode scaled preview bitmap to Base64.")
            return false
        }
        presetJson.put("screenshot", previewBase64)
        Log.d(TAG, "Added resized screenshot Base64 to preset JSON (length: ${previewBase64.length})")

        val imagePath = prefs.getString("dial_background_image_path", null)
        val gifPreviewPath = prefs.getString(PREF_DIAL_BACKGROUND_GIF_PATH, null)
        val fullGifPath = prefs.getString(PREF_DIAL_BACKGROUND_FULL_GIF_PATH, null)
        val imageBase64 = fileToBase64(imagePath)
        // A stored image path whose file is gone or unreadable aborts the whole save.
        if (imagePath != null && imageBase64 == null) {
            return false
        }
        var gifPreviewBase64: String? = null
        // The full GIF is preferred over the preview GIF as the source of the first frame. Only
        // the path is stored in the JSON; the GIF bytes themselves are not embedded.
        val gifSourcePathForPreview = fullGifPath ?: gifPreviewPath
        if (gifSourcePathForPreview != null) {
            gifPreviewBase64 = extractFirstFrameAsBase64(gifSourcePathForPreview)
            if (gifPreviewBase64 == null) {
                Log.e(TAG, "Failed to extract or encode GIF preview frame from: $gifSourcePathForPreview")
                activity.runOnUiThread { Toast.makeText(activity, "Error processing GIF background.", Toast.LENGTH_SHORT).show() }
                return false
            }
        }
        if (imageBase64 != null) presetJson.put("backgroundImageBase64", imageBase64)
        if (gifPreviewBase64 != null) {
            presetJson.put("backgroundGifPreviewBase64", gifPreviewBase64)
            presetJson.put("backgroundGifPath", gifSourcePathForPreview)
        }
        val colors = JSONObject()
        // Every known key is written with its current or default value, so the preset holds a
        // complete snapshot even for keys that were never set.
        VolumeDialView.ALL_COLOR_PREF_DEFAULTS.forEach { (key, default) -> colors.put(key, prefs.getInt(key, default)) }
        presetJson.put("colors", colors)
        val settings = JSONObject()
        MainActivity.ALL_SETTINGS_KEYS_INT.forEach { (key, default) -> settings.put(key, prefs.getInt(key, default)) }
        MainActivity.ALL_SETTINGS_KEYS_BOOL.forEach { (key, default) -> settings.put(key, prefs.getBoolean(key, default)) }
        MainActivity.ALL_SETTINGS_KEYS_STRING.forEach { (key, default) -> settings.put(key, prefs.getString(key, default)) }
        MainActivity.ALL_SETTINGS_KEYS_LONG.forEach { (key, default) -> settings.put(key, prefs.getLong(key, default)) }
        MainActivity.ALL_SETTINGS_KEYS_FLOAT.forEach { (key, default) -> settings.put(key, prefs.getFloat(key, default)) }
        presetJson.put("settings", settings)

        val presetString = presetJson.toString()
        // The set from getStringSet is copied before it is changed. Identical JSON strings
        // collapse to one entry, but two presets with the same name and different content are both
        // kept.
        val currentPresets = prefs.getStringSet("color_presets", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        currentPresets.add(presetString)
        prefs.edit().putStringSet("color_presets", currentPresets).apply()
        activity.runOnUiThread {
            (activity as? PresetsActivity)?.reloadPresets()
            Toast.makeText(activity, "Preset '$name' saved!", Toast.LENGTH_SHORT).show()
            // pendingPresetJson is set before the document picker is launched, so
            // handleExportPresetResult finds it when the result comes back.
            pendingPresetJson = presetString
            exportPresetLauncher?.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE, "$name.json"))
        }
        return true
    }

    private fun writePresetToFile(uri: Uri, jsonString: String) {
        try {
            activity.contentResolver.openFileDescriptor(uri, "w")?.use {
                FileOutputStream(it.fileDescriptor).use { fos ->
                    fos.write(jsonString.toByteArray())
                }
            }
            Toast.makeText(activity, "Preset exported successfully!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write preset to file", e)
            Toast.makeText(activity, "Failed to export preset", Toast.LENGTH_SHORT).show()
        }
    }

    fun importPresetFromFile(uri: Uri) {
        try {
            activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                InputStreamReader(inputStream).use { reader ->
                    val jsonString = reader.readText()
                    showImportOptionsDialog(jsonString)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to import preset from file", e)
            Toast.makeText(activity, "Failed to import preset", Toast.LENGTH_SHORT).show()
        }
    }

    fun showImportOptionsDialog(presetJsonString: String) {
        val presetJson = try { JSONObject(presetJsonString) } catch (e: Exception) {
            Toast.makeText(activity, "Invalid preset file format.", Toast.LENGTH_SHORT).show()
            return
        }
        val name = presetJson.optString("name", "Unknown Preset")
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_import_options, null)
        // If the layout has no background checkbox, a detached CheckBox stands in, so the saved
        // preference still decides the background import.
        val backgroundCheckbox = dialogView.findViewById<CheckBox>(R.id.importBackgroundCheckbox) ?: CheckBox(activity)
        backgroundCheckbox.isChecked = prefs.getBoolean("pref_import_background", true)
        val colorsCheckbox = dialogView.findViewById<CheckBox>(R.id.importColorsCheckbox)
        val hapticsCheckbox = dialogView.findViewById<CheckBox>(R.id.importHapticsCheckbox)
        val positionCheckbox = dialogView.findViewById<CheckBox>(R.id.importPositionCheckbox)
        val sensitivityCheckbox = dialogView.findViewById<CheckBox>(R.id.importSensitivityCheckbox)
        val overlaySizeCheckbox = dialogView.findViewById<CheckBox>(R.id.importOverlaySizeCheckbox)
        val volumeNumberSizeCheckbox = dialogView.findViewById<CheckBox>(R.id.importVolumeNumberSizeCheckbox)
        val wheelNumbersSizeCheckbox = dialogView.findViewById<CheckBox>(R.id.importWheelNumbersSizeCheckbox)
        val dialShadowSizeCheckbox = dialogView.findViewById<CheckBox>(R.id.importDialShadowSizeCheckbox)
        val internalShadowWidthCheckbox = dialogView.findViewById<CheckBox>(R.id.importInternalShadowWidthCheckbox)
        val internalShadowToggleCheckbox = dialogView.findViewById<CheckBox>(R.id.importInternalShadowToggleCheckbox)
        val fontCheckbox = dialogView.findViewById<CheckBox>(R.id.importFontCheckbox)
        val syncShadowsCheckbox = dialogView.findViewById<CheckBox>(R.id.importSyncShadowsCheckbox)
        val volumeStepsCheckbox = dialogView.findViewById<CheckBox>(R.id.importVolumeStepsToggleCheckbox)
        val moveToRightCheckbox = dialogView.findViewById<CheckBox>(R.id.importMoveToRightCheckbox)
        val invertScrollingCheckbox = dialogView.findViewById<CheckBox>(R.id.importInvertScrollingCheckbox)
        val outlineCheckbox = dialogView.findViewById<CheckBox>(R.id.importDialOutlineCheckbox)
        colorsCheckbox.isChecked = prefs.getBoolean("pref_import_colors", true)
        hapticsCheckbox.isChecked = prefs.getBoolean("pref_import_haptics", true)
        positionCheckbox.isChecked = prefs.getBoolean("pref_import_position", true)
        sensitivityCheckbox.isChecked = prefs.getBoolean("pref_import_sensitivity", true)
        overlaySizeCheckbox.isChecked = prefs.getBoolean("pref_import_overlay_size", true)
        volumeNumberSizeCheckbox.isChecked = prefs.getBoolean("pref_import_vol_num_size", true)
        wheelNumbersSizeCheckbox.isChecked = prefs.getBoolean("pref_import_wheel_num_size", true)
        dialShadowSizeCheckbox.isChecked = prefs.getBoolean("pref_import_dial_shadow_size", true)
        internalShadowWidthCheckbox.isChecked = prefs.getBoolean("pref_import_int_shadow_width", true)
        internalShadowToggleCheckbox.isChecked = prefs.getBoolean("pref_import_int_shadow_toggle", true)
        fontCheckbox.isChecked = prefs.getBoolean("pref_import_font", true)
        syncShadowsCheckbox.isChecked = prefs.getBoolean("pref_import_sync_shadows", true)
        volumeStepsCheckbox.isChecked = prefs.getBoolean("pref_import_volume_steps", true)
        moveToRightCheckbox.isChecked = prefs.getBoolean("pref_import_move_to_right", true)
        invertScrollingCheckbox.isChecked = prefs.getBoolean("pref_import_invert_scrolling", true)
        outlineCheckbox.isChecked = prefs.getBoolean("pref_import_dial_outline", true)
        AlertDialog.Builder(activity)
            .setTitle("Import options for '$name'")
            .setView(dialogView)
            .setPositiveButton("Apply") { _, _ ->
                prefs.edit {
                    putBoolean("pref_import_background", backgroundCheckbox.isChecked)
                    putBoolean("pref_import_colors", colorsCheckbox.isChecked)
                    putBoolean("pref_import_haptics", hapticsCheckbox.isChecked)
                    putBoolean("pref_import_position", positionCheckbox.isChecked)
                    putBoolean("pref_import_sensitivity", sensitivityCheckbox.isChecked)
                    putBoolean("pref_import_overlay_size", overlaySizeCheckbox.isChecked)
                    putBoolean("pref_import_vol_num_size", volumeNumberSizeCheckbox.isChecked)
                    putBoolean("pref_import_wheel_num_size", wheelNumbersSizeCheckbox.isChecked)
                    putBoolean("pref_import_dial_shadow_size", dialShadowSizeCheckbox.isChecked)
                    putBoolean("pref_import_int_shadow_width", internalShadowWidthCheckbox.isChecked)
                    putBoolean("pref_import_int_shadow_toggle", internalShadowToggleCheckbox.isChecked)
                    putBoolean("pref_import_font", fontCheckbox.isChecked)
                    putBoolean("pref_import_sync_shadows", syncShadowsCheckbox.isChecked)
                    putBoolean("pref_import_volume_steps", volumeStepsCheckbox.isChecked)
                    putBoolean("pref_import_move_to_right", moveToRightCheckbox.isChecked)
                    putBoolean("pref_import_invert_scrolling", invertScrollingCheckbox.isChecked)
                    putBoolean("pref_import_dial_outline", outlineCheckbox.isChecked)
                }
                // lifecycleScope runs on the main dispatcher and is cancelled with the activity.
                // The suspending downloads switch to IO themselves.
                activity.lifecycleScope.launch { applyImportedPreset(presetJson, backgroundCheckbox, presetJsonString, name) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private suspend fun applyPresetFromJson(presetJson: JSONObject, importBackground: Boolean): Boolean {
        val colors = presetJson.optJSONObject("colors") ?: JSONObject()
        val settings = presetJson.optJSONObject("settings") ?: JSONObject()
        var backgroundChanged = false
        var success = true
        // The daily limit is checked only for a remote GIF URL whose background is being imported.
        // On refusal the method returns before any preference is written, so nothing of the preset
        // is applied.
        if (presetJson.has("backgroundGifUrl") && importBackground) {
            resetDailyLimitIfNeeded()
            if (prefs.getInt(PREF_MODERATED_ACTIONS_COUNT, 0) >= DAILY_MODERATED_LIMIT) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, "Daily limit of $DAILY_MODERATED_LIMIT moderated preset downloads/uploads reached.", Toast.LENGTH_LONG).show()
                }
                return false
            }
        }
        prefs.edit {
            if (prefs.getBoolean("pref_import_colors", true)) {
                // A color that is missing from the preset keeps its current value, with white as
                // the last fallback. The settings blocks below work differently: a missing setting
                // is reset to a fixed default.
                VolumeDialView.ALL_COLOR_PREF_KEYS.forEach { key -> putInt(key, colors.optInt(key, prefs.getInt(key, Color.WHITE))) }
            }
            if (prefs.getBoolean("pref_import_haptics", true)) {
                // A setting that is absent from the preset overwrites the current value with the
                // hard-coded default, not with what the user had.
                putBoolean("haptics_enabled", settings.optBoolean("haptics_enabled", false))
                putLong("light_haptic_duration", settings.optLong("light_haptic_duration", 10L))
                putLong("strong_haptic_duration", settings.optLong("strong_haptic_duration", 50L))
                putLong("boundary_haptic_duration", settings.optLong("boundary_haptic_duration", 200L))
                putLong("tapping_haptic_duration", settings.optLong("tapping_haptic_duration", 20L))
            }
            if (prefs.getBoolean("pref_import_position", true)) {
                putInt("overlay_position", settings.optInt("overlay_position", 1000))
            }
            if (prefs.getBoolean("pref_import_overlay_size", true)) {
                putInt("overlay_size_progress", settings.optInt("overlay_size_progress", 54))
            }
            if (prefs.getBoolean("pref_import_vol_num_size", true)) {
                putInt("volume_number_size_progress", settings.optInt("volume_number_size_progress", 27))
            }
            if (prefs.getBoolean("pref_import_wheel_num_size", true)) {
                putInt("wheel_numbers_size_progress", settings.optInt("wheel_numbers_size_progress", 50))
            }
            if (prefs.getBoolean("pref_import_dial_shadow_size", true)) {
                putInt("dial_shadow_radius_progress", settings.optInt("dial_shadow_radius_progress", VolumeDialView.DEFAULT_DIAL_SHADOW_RADIUS_PROGRESS))
            }
            if (prefs.getBoolean("pref_import_int_shadow_width", true)) {
                putInt("dial_internal_shadow_width_progress", settings.optInt("dial_internal_shadow_width_progress", VolumeDialView.DEFAULT_DIAL_INTERNAL_SHADOW_WIDTH_PROGRESS))
            }
            if (prefs.getBoolean("pref_import_int_shadow_toggle", true)) {
                putBoolean("dial_internal_shadow_enabled", settings.optBoolean("dial_internal_shadow_enabled", false))
            }
            if (prefs.getBoolean("pref_import_volume_steps", true)) {
                putBoolean("volume_steps_enabled", settings.optBoolean("volume_steps_enabled", false))
            }
            if (prefs.getBoolean("pref_import_move_to_right", true)) {
                putBoolean("move_to_right", settings.optBoolean("move_to_right", false))
            }
            if (prefs.getBoolean("pref_import_invert_scrolling", true)) {
                putBoolean("invert_scrolling", settings.optBoolean("invert_scrolling", false))
            }
            if (prefs.getBoolean("pref_import_sensitivity", true)) {
                val progress = settings.optInt("volume_sensitivity_progress", 45)
                putInt("volume_sensitivity_progress", progress)
                // Maps the progress linearly onto 0.05..1.0. For example, progress 45 gives 0.05 +
                // 0.5 * 0.95 = 0.525, progress 0 gives 0.05 and progress 90 gives 1.0.
                putFloat("volume_sensitivity", 0.05f + (progress / 90.0f) * (1.0f - 0.05f))
            }
            if (prefs.getBoolean("pref_import_font", true)) {
                putString("volume_number_font", settings.optString("volume_number_font", "ntype"))
                putString("wheel_numbers_font", settings.optString("wheel_numbers_font", "ntype"))
                putBoolean("volume_number_stroke_enabled", settings.optBoolean("volume_number_stroke_enabled", false))
                // JSON numbers are read as doubles and narrowed to match the Float pref type.
                putFloat("volume_number_stroke_width", settings.optDouble("volume_number_stroke_width", 1.0).toFloat())
            }
            if (prefs.getBoolean("pref_import_sync_shadows", true)) {
                putBoolean("sync_shadow_color", settings.optBoolean("sync_shadow_color", false))
                putBoolean("sync_shadow_with_background", settings.optBoolean("sync_shadow_with_background", true))
            }
            if (prefs.getBoolean("pref_import_dial_outline", true)) {
                putBoolean("dial_outline_enabled", settings.optBoolean("dial_outline_enabled", false))
                putInt("dial_outline_thickness_progress", settings.optInt("dial_outline_thickness_progress", 50))
            }
        }
        if (importBackground) {
            val imageBase64 = presetJson.optString("backgroundImageBase64", null)
            val gifPreviewBase64 = presetJson.optString("backgroundGifPreviewBase64", null)
            val gifFullUrl = presetJson.optString("backgroundGifUrl", null)
            val gifFullLocalPathFromJson = presetJson.optString("backgroundGifPath", null)
            val imagePath = saveBase64ToFile(imageBase64, "png")
            var fullGifPathResult: String? = null
            var previewGifPathResult: String? = null
            // Background source priority: a remote URL is tried first, then a local path from the
            // JSON, then the embedded preview frame. The static image is saved regardless and kept
            // only if no GIF source is stored.
            if (gifFullUrl != null && gifFullUrl.isNotEmpty()) {
                Log.d(TAG, "Starting download for GIF URL: $gifFullUrl")
                fullGifPathResult = downloadGifFromStorage(gifFullUrl)
                if (fullGifPathResult != null) {
                    Log.d(TAG, "Successfully downloaded full GIF to: $fullGifPathResult")
                    // A download counts toward the daily limit only once it has succeeded. A
                    // failed download leaves the count unchanged.
                    incrementModeratedActionCount()
                } else {
                    Log.w(TAG, "Failed to download full GIF. Checking for preview.")
                    activity.runOnUiThread { Toast.makeText(activity, "Failed to download animated background.", Toast.LENGTH_SHORT).show() }
                    success = false
                }
            } else if (gifFullLocalPathFromJson != null) {
                val file = File(gifFullLocalPathFromJson)
                // A path taken from an imported file is used only if it exists and resolves inside
                // this app's files folder. Any other path falls through to the preview frame.
                if (file.exists() && isInsideFilesDir(file)) {
                    if (file.length() > MAX_GIF_SIZE_BYTES) {
                        Log.w(TAG, "Local GIF file exceeds size limit (${file.length()} > $MAX_GIF_SIZE_BYTES): $gifFullLocalPathFromJson. Checking for preview.")
                        // The size is shown in MB with one decimal. For example, a 31,457,280-byte
                        // file shows as "30.0".
                        activity.runOnUiThread { Toast.makeText(activity, "Local GIF too large (${String.format("%.1f", file.length() / (1024.0 * 1024.0))}MB). Using preview only.", Toast.LENGTH_LONG).show() }
                        fullGifPathResult = null
                        // The preview frame is still applied below, but returning false makes
                        // applyImportedPreset skip the local save, the overlay preview and the
                        // toast.
                        success = false
                    } else {
                        fullGifPathResult = gifFullLocalPathFromJson
                        Log.d(TAG, "Using local GIF path as full path: $gifFullLocalPathFromJson")
                    }
                } else {
                    Log.w(TAG, "Local GIF path does not exist or is outside the app files folder: $gifFullLocalPathFromJson")
                    fullGifPathResult = null
                }
            } else {
                fullGifPathResult = null
            }
            if (fullGifPathResult == null && gifPreviewBase64 != null) {
                previewGifPathResult = saveBase64ToFile(gifPreviewBase64, "gif")
                if (previewGifPathResult != null) Log.d(TAG, "Saved preview GIF as no full GIF was available: $previewGifPathResult")
                else Log.e(TAG, "Failed to save preview GIF.")
            } else if (fullGifPathResult != null) Log.d(TAG, "Full GIF available, skipping save of separate preview GIF.")
            val editor = prefs.edit()
            // All three background keys are cleared before one is written, so at most one
            // background source is ever stored. The priority is full GIF, then preview, then
            // static image.
            editor.remove("dial_background_image_path")
            editor.remove(PREF_DIAL_BACKGROUND_GIF_PATH)
            editor.remove(PREF_DIAL_BACKGROUND_FULL_GIF_PATH)
            if (fullGifPathResult != null) {
                editor.putString(PREF_DIAL_BACKGROUND_FULL_GIF_PATH, fullGifPathResult)
                Log.d(TAG, "Saved full GIF path to prefs: $fullGifPathResult")
            } else if (previewGifPathResult != null) {
                editor.putString(PREF_DIAL_BACKGROUND_GIF_PATH, previewGifPathResult)
                Log.d(TAG, "Saved only preview GIF path to prefs: $previewGifPathResult")
            } else if (imagePath != null) {
                editor.putString("dial_background_image_path", imagePath)
                Log.d(TAG, "Saved static image path to prefs: $imagePath")
            } else Log.d(TAG, "No valid background (image or GIF) found in preset or failed to save.")
            // Set even when no background could be saved. In that case the keys are only cleared
            // and the service is still told to reload.
            backgroundChanged = true
            val importedFilePath = fullGifPathResult ?: previewGifPathResult ?: imagePath
            if (importedFilePath != null) {
                // The applied file is removed from the hidden-history set so it shows in the
                // history again. getStringSet's result is copied before it is changed.
                val currentHiddenFiles = prefs.getStringSet(PREF_HIDDEN_HISTORY_FILES, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
                if (currentHiddenFiles.remove(importedFilePath)) {
                    editor.putStringSet(PREF_HIDDEN_HISTORY_FILES, currentHiddenFiles)
                    Log.d(TAG, "Unhid file from history upon preset application: $importedFilePath")
                }
            }
            editor.apply()
        } else {
            // Leaving the background box unchecked clears any current background instead of
            // keeping it.
            val editor = prefs.edit()
            if (prefs.contains("dial_background_image_path") ||
                prefs.contains(PREF_DIAL_BACKGROUND_GIF_PATH) ||
                prefs.contains(PREF_DIAL_BACKGROUND_FULL_GIF_PATH)
            ) {
                editor.remove("dial_background_image_path")
                editor.remove(PREF_DIAL_BACKGROUND_GIF_PATH)
                editor.remove(PREF_DIAL_BACKGROUND_FULL_GIF_PATH)
                backgroundChanged = true
                Log.d(TAG, "Background import unchecked, removing existing background paths.")
            }
            editor.apply()
        }
        // Service updates run after both editor apply() calls, so the service is sent the values
        // just written.
        sendServiceUpdates()
        if (backgroundChanged) serviceLink.sendDialBackgroundImageUpdate(null)
        return success
    }

    /**
     * Each group is pushed only if its import flag is set, mirroring the write gates in
     * applyPresetFromJson, so untouched settings are not resent.
     */
    private fun sendServiceUpdates() {
        if (prefs.getBoolean("pref_import_position", true)) serviceLink.sendOverlayPositionUpdate(prefs.getInt("overlay_position", 1000))
        if (prefs.getBoolean("pref_import_overlay_size", true)) serviceLink.sendOverlaySizeUpdate(prefs.getInt("overlay_size_progress", 54))
        if (prefs.getBoolean("pref_import_vol_num_size", true)) serviceLink.sendVolumeNumberSizeUpdate(prefs.getInt("volume_number_size_progress", 27))
        if (prefs.getBoolean("pref_import_wheel_num_size", true)) serviceLink.sendWheelNumbersSizeUpdate(prefs.getInt("wheel_numbers_size_progress", 50))
        if (prefs.getBoolean("pref_import_dial_shadow_size", true)) serviceLink.sendDialShadowSizeUpdate(prefs.getInt("dial_shadow_radius_progress", VolumeDialView.DEFAULT_DIAL_SHADOW_RADIUS_PROGRESS))
        if (prefs.getBoolean("pref_import_int_shadow_width", true)) serviceLink.sendInternalShadowWidthUpdate(prefs.getInt("dial_internal_shadow_width_progress", VolumeDialView.DEFAULT_DIAL_INTERNAL_SHADOW_WIDTH_PROGRESS))
        if (prefs.getBoolean("pref_import_int_shadow_toggle", true)) serviceLink.sendInternalShadowStateUpdate(prefs.getBoolean("dial_internal_shadow_enabled", false))
        if (prefs.getBoolean("pref_import_volume_steps", true)) serviceLink.sendVolumeStepsModeUpdate(prefs.getBoolean("volume_steps_enabled", false))
        if (prefs.getBoolean("pref_import_move_to_right", true)) serviceLink.sendOverlaySideUpdate(prefs.getBoolean("move_to_right", false))
        if (prefs.getBoolean("pref_import_invert_scrolling", true)) serviceLink.sendInvertScrollingUpdate(prefs.getBoolean("invert_scrolling", false))
        if (prefs.getBoolean("pref_import_font", true)) {
            serviceLink.sendVolumeNumberFontUpdate(prefs.getString("volume_number_font", "ntype") ?: "ntype")
            serviceLink.sendWheelNumbersFontUpdate(prefs.getString("wheel_numbers_font", "ntype") ?: "ntype")
            val isEnabled = prefs.getBoolean("volume_number_stroke_enabled", false)
            val width = prefs.getFloat("volume_number_stroke_width", VolumeDialView.DEFAULT_VOLUME_NUMBER_STROKE_WIDTH)
            // Stroke off is sent as a width of 0 rather than as a separate flag.
            serviceLink.sendVolumeNumberStrokeUpdate(if (isEnabled) width else 0f)
        }
        if (prefs.getBoolean("pref_import_dial_outline", true)) {
            serviceLink.sendDialOutlineStateUpdate(prefs.getBoolean("dial_outline_enabled", false))
            serviceLink.sendDialOutlineThicknessUpdate(prefs.getInt("dial_outline_thickness_progress", 50))
        }
        if (prefs.getBoolean("pref_import_colors", true)) serviceLink.sendColorSettingsUpdate()
        if (prefs.getBoolean("pref_import_haptics", true)) serviceLink.sendHapticSettingsUpdate()
    }

    private suspend fun downloadGifFromStorage(gifUrl: String): String? {
        return try {
            val storageRef = Firebase.storage.getReferenceFromUrl(gifUrl)
            val filename = "dial_background_${UUID.randomUUID()}.gif"
            val outputFile = File(activity.filesDir, filename)
            // Resolves to the two-argument overload below. The stream copy runs on the IO
            // dispatcher.
            withContext(Dispatchers.IO) { downloadGifFromStorage(storageRef, outputFile) }
            Log.d(TAG, "Successfully downloaded GIF from Storage to: ${outputFile.absolutePath}")
            outputFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading GIF from Storage URL: $gifUrl", e)
            null
        }
    }

    fun loadAndDisplayPresets(presetsContainer: LinearLayout, noPresetsText: TextView, presetsContainerLayout: RelativeLayout) {
        presetsContainer.removeAllViews()
        val presets = prefs.getStringSet("color_presets", null)
        if (presets.isNullOrEmpty()) {
            noPresetsText.visibility = View.VISIBLE
            presetsContainerLayout.visibility = View.GONE
            return
        }
        noPresetsText.visibility = View.GONE
        presetsContainerLayout.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(activity)
        presets.forEach { presetJsonString ->
            try {
                val presetJson = JSONObject(presetJsonString)
                // getString throws when "name" is missing. The catch below then skips that entry
                // and logs it instead of failing the whole list.
                val name = presetJson.getString("name")
                // Uses "screenshot", falling back to "preview". If decoding yields no bitmap, the
                // item keeps the layout's image.
                val previewBase64 = presetJson.optString("screenshot", presetJson.optString("preview"))
                val itemView = inflater.inflate(R.layout.preset_grid_item, presetsContainer, false)
                val previewImageView = itemView.findViewById<ImageView>(R.id.presetPreviewImage)
                val nameTextView = itemView.findViewById<TextView>(R.id.presetNameText)
                val applyButton = itemView.findViewById<Button>(R.id.applyPresetButton)
                val deleteButton = itemView.findViewById<Button>(R.id.deletePresetButton)
                nameTextView.text = name
                base64ToBitmap(previewBase64)?.let { previewImageView.setImageBitmap(it) }
                applyButton.setOnClickListener { showImportOptionsDialog(presetJsonString) }
                deleteButton.setOnClickListener { deletePreset(presetJsonString) }
                presetsContainer.addView(itemView)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse preset: $presetJsonString", e)
            }
        }
    }

    fun showUploadPresetDialog() {
        val presets = prefs.getStringSet("color_presets", null)
        if (presets.isNullOrEmpty()) {
            Toast.makeText(activity, "You don't have any saved presets to upload.", Toast.LENGTH_SHORT).show()
            return
        }
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_custom_upload, null)
        val dialog = Dialog(activity)
        dialog.setContentView(dialogView)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val listView = dialogView.findViewById<ListView>(R.id.uploadPresetListView)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancelButton)
        // Entries without a readable name are left out. List positions index presetData because
        // the adapter is built from the same list in the same order.
        val presetData = presets.mapNotNull { presetString -> try { JSONObject(presetString).getString("name") to presetString } catch (e: Exception) { null } }
        val adapter = ArrayAdapter(activity, R.layout.list_item_upload_preset, presetData.map { it.first })
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val (_, selectedPresetString) = presetData[position]
            activity.lifecycleScope.launch { uploadSelectedPreset(selectedPresetString) }
            dialog.dismiss()
        }
        cancelButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private suspend fun uploadPresetToFirestore(presetJsonString: String) {
        val progressDialog = AlertDialog.Builder(activity).setMessage("Preparing upload...").setCancelable(false).show()
        try {
            val presetJson = JSONObject(presetJsonString)
            val originalPresetName = presetJson.getString("name")
            // / . * # $ [ ] are replaced with '_' in the document ID. For example, "My.Preset#1"
            // becomes "My_Preset_1".
            val sanitizedPresetId = originalPresetName.replace(Regex("[/.*#\$\\[\\]]"), "_")
            if (sanitizedPresetId.isBlank()) {
                withContext(Dispatchers.Main) { Toast.makeText(activity, "Preset name is invalid for database ID.", Toast.LENGTH_SHORT).show() }
                return
            }
            if (sanitizedPresetId != originalPresetName) Log.w(TAG, "Preset name '$originalPresetName' sanitized to '$sanitizedPresetId' for Firestore ID.")
            // Separate copy that is sent to Firestore; the original keeps the local GIF path
            val firestoreJson = JSONObject(presetJsonString)
            val hasImage = presetJson.has("backgroundImageBase64")
            val hasGif = presetJson.has("backgroundGifPreviewBase64")
            // Any embedded background, image or GIF, sends the preset to moderated_presets, which
            // is subject to the daily limit.
            val targetCollection = if (hasImage || hasGif) "moderated_presets" else "presets"
            if (targetCollection == "moderated_presets") {
                resetDailyLimitIfNeeded()
                if (prefs.getInt(PREF_MODERATED_ACTIONS_COUNT, 0) >= DAILY_MODERATED_LIMIT) {
                    withContext(Dispatchers.Main) { Toast.makeText(activity, "Daily limit of $DAILY_MODERATED_LIMIT moderated preset downloads/uploads reached.", Toast.LENGTH_LONG).show() }
                    return
                }
            }
            // The local GIF path is always stripped from the uploaded copy, whichever collection
            // it goes to.
            firestoreJson.remove("backgroundGifPath")
            if (hasGif && targetCollection == "moderated_presets") {
                val gifPath = presetJson.optString("backgroundGifPath", null)
                if (gifPath != null) {
                    val gifFile = File(gifPath)
                    if (!gifFile.exists()) Log.w(TAG, "Local GIF file does not exist: $gifPath. Uploading without full GIF.")
                    else if (gifFile.length() > MAX_GIF_SIZE_BYTES) {
                        Log.e(TAG, "GIF file exceeds size limit (${gifFile.length()} > $MAX_GIF_SIZE_BYTES): $gifPath. Aborting upload.")
                        withContext(Dispatchers.Main) { Toast.makeText(activity, "Cannot upload: GIF file is larger than 25MB.", Toast.LENGTH_LONG).show() }
                        return
                    } else {
                        activity.runOnUiThread { progressDialog.setMessage("Uploading GIF...") }
                        val downloadUrl = uploadGifToStorage(gifPath, sanitizedPresetId)
                        if (downloadUrl != null) {
                            firestoreJson.put("backgroundGifUrl", downloadUrl)
                            Log.d(TAG, "Added GIF download URL to Firestore JSON: $downloadUrl")
                        } else {
                            Log.e(TAG, "Failed to upload GIF to Storage.")
                            // uploadGifToStorage has already shown a toast, so this returns
                            // without another message. The finally block still dismisses the
                            // progress dialog.
                            return
                        }
                    }
                } else Log.w(TAG, "Local GIF path not found. Uploading without full GIF.")
            } else Log.d(TAG, "No GIF background or not uploading to moderated, skipping Storage upload.")
            if (targetCollection == "moderated_presets") firestoreJson.put("isApproved", false)
            // Firestore's set() takes a Map here, so the JSONObject is converted recursively.
            val presetJsonMap = firestoreJson.toMap()
            val currentUser = auth.currentUser
            Log.d(TAG, "Attempting to upload preset '$sanitizedPresetId' to collection '$targetCollection'. User authenticated: ${currentUser != null}, UID: ${currentUser?.uid}")
            activity.runOnUiThread { progressDialog.setMessage("Saving preset data...") }
            val docRef = firestore.collection(targetCollection).document(sanitizedPresetId)
            // The document is read first so an existing preset with the same ID is never
            // overwritten by set().
            val docSnap = docRef.get().await()
            if (docSnap.exists()) {
                withContext(Dispatchers.Main) { notifyPresetNameExists(targetCollection) }
            } else {
                Log.d(TAG, "Document '$sanitizedPresetId' does not exist in '$targetCollection'. Proceeding with set.")
                docRef.set(presetJsonMap).await()
                Log.d("Firestore", "Preset '$sanitizedPresetId' added to '$targetCollection'")
                withContext(Dispatchers.Main) { notifyUploadSuccess(targetCollection) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed during preset upload process.", e)
            withContext(Dispatchers.Main) { notifyUploadError(e) }
        } finally {
            // Runs on every path, including the early returns inside try.
            progressDialog.dismiss()
        }
    }

    private suspend fun uploadGifToStorage(localGifPath: String, presetId: String): String? {
        val gifFile = File(localGifPath)
        if (!gifFile.exists()) {
            Log.e(TAG, "Local GIF file does not exist: $localGifPath")
            return null
        }
        val uid = auth.currentUser?.uid ?: "anonymous"
        // The object is stored under the user's UID, with "anonymous" when nobody is signed in.
        // The ID already had '/' replaced, so it stays a single path segment.
        val storagePath = "presets/$uid/$presetId.gif"
        val storageRef = storage.reference.child(storagePath)
        try {
            Log.d(TAG, "Starting GIF upload to Storage: $storagePath")
            storageRef.putFile(gifFile.toUri()).await()
            val downloadUrl = storageRef.downloadUrl.await()
            Log.d(TAG, "GIF upload successful. URL: $downloadUrl")
            return downloadUrl.toString()
        } catch (e: Exception) {
            Log.e(TAG, "Error uploading GIF to Firebase Storage", e)
            activity.runOnUiThread { Toast.makeText(activity, "Failed to upload GIF background: ${e.message}", Toast.LENGTH_LONG).show() }
            return null
        }
    }

    private fun showModerationInfoPopup() {
        AlertDialog.Builder(activity)
            .setTitle("Upload Submitted for Moderation")
            .setMessage("Your preset contains a custom image or GIF and has been submitted for review. It may take up to 2 days to be approved and appear in the moderated community presets list.")
            .setPositiveButton("OK", null)
            .show()
    }

    fun browseCommunityPresets(launcher: ActivityResultLauncher<Intent>) {
        if (!prefs.getBoolean("is_premium_user", true)) {
            if (activity is MainActivity) MainBilling(activity).showPurchaseDialog()
            return
        }
        launcher.launch(Intent(activity, CommunityPresetsActivity::class.java))
    }

    private fun deletePreset(presetJsonString: String) {
        val currentPresets = prefs.getStringSet("color_presets", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        if (currentPresets.remove(presetJsonString)) {
            prefs.edit { putStringSet("color_presets", currentPresets) }
            Toast.makeText(activity, "Preset deleted", Toast.LENGTH_SHORT).show()
            (activity as? PresetsActivity)?.reloadPresets()
        }
    }

    /**
     * WEBP is deprecated in newer APIs, hence the suppression. Quality 75 is lossy and keeps the
     * stored preview small.
     */
    private fun bitmapToBase64(bitmap: Bitmap?): String? {
        if (bitmap == null) return null
        val outputStream = ByteArrayOutputStream()
        return try {
            @Suppress("DEPRECATION")
            bitmap.compress(Bitmap.CompressFormat.WEBP, 75, outputStream)
            Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "Error encoding bitmap to Base64", e)
            null
        } catch (oom: OutOfMemoryError) {
            Log.e(TAG, "OutOfMemoryError encoding bitmap to Base64.", oom)
            activity.runOnUiThread { Toast.makeText(activity, "Error: Preview image too large.", Toast.LENGTH_SHORT).show() }
            null
        } finally {
            try { outputStream.close() } catch (ignored: Exception) {}
        }
    }

    private fun base64ToBitmap(base64String: String): Bitmap? = try {
        Base64.decode(base64String, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
        null
    }

    /**
     * JSONObject.NULL is mapped to a real null and nested objects and arrays are converted, so the
     * map holds only plain values.
     */
    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
        when (val value = this[key]) {
            is JSONArray -> value.toList()
            is JSONObject -> value.toMap()
            JSONObject.NULL -> null
            else -> value
        }
    }

    private fun JSONArray.toList(): List<Any?> = (0 until length()).map { i ->
        when (val value = get(i)) {
            is JSONObject -> value.toMap()
            is JSONArray -> value.toList()
            JSONObject.NULL -> null
            else -> value
        }
    }

    /**
     * Compares the local date as an ISO string such as "2024-03-05". The first run never matches
     * the stored default, so the count starts at 0.
     */
    private fun resetDailyLimitIfNeeded() {
        val today = LocalDate.now().format(DateTimeFormatter.ISO_DATE)
        if (today != prefs.getString(PREF_MODERATED_LIMIT_LAST_RESET, "")) {
            Log.d(TAG, "Resetting daily moderated preset limit for new day: $today")
            prefs.edit { putInt(PREF_MODERATED_ACTIONS_COUNT, 0); putString(PREF_MODERATED_LIMIT_LAST_RESET, today) }
        }
    }

    private fun isInsideFilesDir(file: File): Boolean = try {
        val base = activity.filesDir.canonicalFile
        // canonicalFile resolves ".." segments and symlinks before the prefix test. The trailing
        // separator keeps a sibling folder whose name starts the same way, and filesDir itself,
        // from matching.
        file.canonicalFile.path.startsWith(base.path + File.separator)
    } catch (e: Exception) {
        false
    }

    private fun incrementModeratedActionCount() {
        val count = prefs.getInt(PREF_MODERATED_ACTIONS_COUNT, 0)
        prefs.edit { putInt(PREF_MODERATED_ACTIONS_COUNT, count + 1) }
        Log.d(TAG, "Incremented moderated action count to ${count + 1}")
    }

    // Applies an imported preset, saving it locally and storing the downloaded GIF path in the saved copy if there is one
    private suspend fun applyImportedPreset(
        presetJson: JSONObject,
        importBackgroundCheckbox: CheckBox,
        presetJsonString: String,
        presetName: String
    ) {
        // Apply the preset to UI and app state.
        if (applyPresetFromJson(presetJson, importBackgroundCheckbox.isChecked)) {
            // Prepare for local save
            val colorPresetsSet = prefs.getStringSet("color_presets", mutableSetOf())?.toMutableSet() ?: mutableSetOf()

            // Check for name collision
            val nameExists = colorPresetsSet.any {
                // Entries that are not valid JSON or lack a name count as no match, so one bad entry
                // cannot block the save.
                try {
                    JSONObject(it).getString("name") == presetName
                } catch (e: Exception) { false }
            }

            // A name match skips only the local save; the preset was already applied and the reload,
            // overlay and toast below still run.
            if (!nameExists) {
                // Copy of the preset JSON as received, modified for the local save
                val presetJsonToSave = JSONObject(presetJsonString)

                // Remove the remote GIF data; only a local GIF path may be kept.
                presetJsonToSave.remove("backgroundGifUrl")
                // Inline GIF data is dropped so the stored set entry stays small.
                presetJsonToSave.remove("backgroundGifBase64")

                // The path is only kept when the applied preset carried a GIF URL, so a stale path
                // from an earlier preset is not attached.
                val fullGifPath = prefs.getString(PREF_DIAL_BACKGROUND_FULL_GIF_PATH, null)
                if (fullGifPath != null && presetJson.has("backgroundGifUrl")) {
                    // A local GIF path is stored and the preset came with a GIF URL.
                    presetJsonToSave.put("backgroundGifPath", fullGifPath)
                    Log.d(TAG, "Adding downloaded GIF path to local save: $fullGifPath")
                } else {
                    // No usable GIF path. Ensure path is not saved.
                    presetJsonToSave.remove("backgroundGifPath")
                }

                // Add the potentially modified JSON to be saved
                colorPresetsSet.add(presetJsonToSave.toString())
                // Saves a copied set, since the set returned by getStringSet must not be changed in
                // place.
                prefs.edit().putStringSet("color_presets", colorPresetsSet).apply()
                Log.d(TAG, "Saved imported preset '$presetName' locally.")

            } else {
                Log.d(TAG, "Preset '$presetName' already exists locally. Not saving again.")
            }

            (activity as? PresetsActivity)?.reloadPresets()

            // Shows the overlay briefly as a preview; the main-looper handler hides it again after
            // 3000 ms.
            serviceLink.sendOverlayVisibilityUpdate(true)
            // The handler runs on the main looper, so the hide call runs on the main thread even
            // after this coroutine has finished.
            val hideHandler = Handler(Looper.getMainLooper())
            hideHandler.postDelayed({
                serviceLink.sendOverlayVisibilityUpdate(false)
            }, 3000)

            Toast.makeText(activity, "Preset applied.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun notifyPresetNameExists(collectionName: String) {
        // Turns a collection name such as moderated_presets into readable words for the message.
        val readableCollectionName = collectionName.replace("_", " ")
        Toast.makeText(
            activity,
            "A preset with this name already exists in the '$readableCollectionName' collection.",
            Toast.LENGTH_LONG
        ).show()
    }

    private fun notifyUploadError(e: Exception) {
        // Shows the exception message as is, which may be null.
        Toast.makeText(activity, "Error during upload: ${e.message}", Toast.LENGTH_LONG).show()
    }

    private fun notifyUploadSuccess(collectionName: String) {
        Toast.makeText(activity, "Preset uploaded successfully!", Toast.LENGTH_SHORT).show()
        // Only uploads to moderated_presets count toward the moderation action count and show the info
        // popup.
        if (collectionName == "moderated_presets") {
            incrementModeratedActionCount()
            showModerationInfoPopup()
        }
    }

    /**
     * Only forwards the JSON string unchanged to uploadPresetToFirestore.
     */
    private suspend fun uploadSelectedPreset(selectedPresetJson: String) {
        uploadPresetToFirestore(selectedPresetJson)
    }

    // Downloads the GIF content from the provided Firebase Storage reference and writes it to localFile
    private suspend fun downloadGifFromStorage(storageRef: StorageReference, localFile: File): Long {
        // The whole stream task is awaited first, so a failed download throws here before localFile is
        // opened or truncated.
        val snapshot: StreamDownloadTask.TaskSnapshot = storageRef.getStream().await()
        // Returns the number of bytes copied; use closes the output file even if the copy throws.
        return FileOutputStream(localFile).use { output ->
            snapshot.stream.copyTo(output)
        }
    }
}
