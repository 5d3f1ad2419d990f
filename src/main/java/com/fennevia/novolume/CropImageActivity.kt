package com.fennevia.novolume

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.createBitmap
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Crops a still image under the same half-circle as CropVideoActivity, in its layout, and returns
 * the saved PNG's path as "imagePath".
 */
class CropImageActivity : AppCompatActivity() {

    private lateinit var bitmap: Bitmap
    private lateinit var imageView: ImageView
    private lateinit var cropOverlay: VideoCropOverlayView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the video crop layout. The player is hidden and gifImageView shows the still
        // image instead.
        setContentView(R.layout.activity_crop_video)
        findViewById<View>(R.id.playerView).visibility = View.GONE
        imageView = findViewById(R.id.gifImageView)
        cropOverlay = findViewById(R.id.videoCropOverlayView)
        // The half-circle sits on the side given by "move_to_right", so the crop matches the side
        // the dial is shown on.
        cropOverlay.isRightSide = getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("move_to_right", false)

        // A missing data URI, a stream that can't be opened, or an undecodable image all give null
        // here.
        val decoded = intent.data?.let { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
        if (decoded == null) {
            Toast.makeText(this, "Error: Could not load image", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        bitmap = decoded
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setImageBitmap(bitmap)
        imageView.visibility = View.VISIBLE

        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            // The name is precise to the second, so two saves within the same second write the
            // same file.
            val outputFile = File(filesDir, "dial_background_$timestamp.png")
            FileOutputStream(outputFile).use { cropUnderOverlay().compress(Bitmap.CompressFormat.PNG, 100, it) }
            setResult(RESULT_OK, Intent().putExtra("imagePath", outputFile.absolutePath))
            finish()
        }
    }

    // The image part under the overlay's crop square, mapped back through the image matrix; what
    // lies outside the image stays black.
    private fun cropUnderOverlay(): Bitmap {
        val crop = cropOverlay.getCropRect()
        // getCropRect is in the overlay's coordinates. Shifting by the difference of the two
        // views' left and top puts it in the image view's coordinates.
        crop.offset(cropOverlay.left - imageView.left.toFloat(), cropOverlay.top - imageView.top.toFloat())
        // The inverted image matrix maps view coordinates to bitmap pixels. With FIT_CENTER this
        // undoes the scaling and the centring offset.
        Matrix().also { imageView.imageMatrix.invert(it) }.mapRect(crop)
        // Only the width is used, so the result is always square. The floor of 1 keeps
        // createBitmap from getting a zero size.
        val size = crop.width().roundToInt().coerceAtLeast(1)
        val cropped = createBitmap(size, size)
        Canvas(cropped).apply {
            drawColor(Color.BLACK)
            // Drawing at minus the crop's corner moves that corner to 0,0. For example, a crop
            // starting at (100, 40) draws the bitmap at (-100, -40).
            drawBitmap(bitmap, -crop.left, -crop.top, null)
        }
        return cropped
    }
}
