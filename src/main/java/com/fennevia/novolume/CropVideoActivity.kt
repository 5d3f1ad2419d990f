package com.fennevia.novolume

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.animation.doOnEnd
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.Statistics

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class CropVideoActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var gifImageView: GifImageView
    private lateinit var videoCropOverlayView: VideoCropOverlayView
    private lateinit var progressBar: ProgressBar
    private lateinit var buttonLayout: LinearLayout
    private lateinit var saveButton: Button
    private lateinit var cancelButton: Button
    private lateinit var rootLayout: View
    private lateinit var loadingAnimationView: FrameLayout
    private lateinit var loadingVideoPlayer: PlayerView
    private lateinit var loadingProgressText: TextView

    private var player: ExoPlayer? = null
    private var loadingPlayer: ExoPlayer? = null
    private var gifDrawable: GifDrawable? = null
    private var inputUri: Uri? = null
    private var isInputGif: Boolean = false

    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private lateinit var gestureDetector: GestureDetectorCompat

    private var scaleFactor = 1.0f
    private var translationX = 0.0f
    private var translationY = 0.0f
    private var lastFocusX = 0f
    private var lastFocusY = 0f
    private var contentOriginalWidth = 1f
    private var contentOriginalHeight = 1f
    private val MIN_SCALE_FACTOR = 0.1f
    private val MAX_SCALE_FACTOR = 5.0f

    /**
     * Stays C.TIME_UNSET until the player or GIF reports a length; needsTrimVideo treats unset as
     * "no trim".
     */
    private var videoDurationMs: Long = C.TIME_UNSET
    private val TARGET_GIF_FPS = 30
    private val TARGET_GIF_SIZE = 350
    private val MAX_VIDEO_DURATION_SECONDS = 10

    private lateinit var targetView: View
    private val TAG = "CropVideoActivity"
    private var currentFFmpegSessionId: AtomicLong = AtomicLong()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_video)

        playerView = findViewById(R.id.playerView)
        gifImageView = findViewById(R.id.gifImageView)
        videoCropOverlayView = findViewById(R.id.videoCropOverlayView)
        progressBar = findViewById(R.id.progressBar)
        buttonLayout = findViewById(R.id.buttonLayout)
        saveButton = findViewById(R.id.saveButton)
        cancelButton = findViewById(R.id.cancelButton)
        rootLayout = findViewById(R.id.rootLayout)

        val loadingAnimationContainer: View = findViewById(R.id.loadingAnimation)
        loadingAnimationView = findViewById(R.id.loadingAnimationView)
        loadingVideoPlayer = loadingAnimationContainer.findViewById(R.id.loadingVideoPlayer)
        loadingProgressText = loadingAnimationContainer.findViewById(R.id.loadingProgressText)

        // Global callback: only statistics from the session stored in currentFFmpegSessionId
        // update the progress text.
        FFmpegKitConfig.enableStatisticsCallback { statistics ->
            if (statistics.sessionId == currentFFmpegSessionId.get()) {
                updateProgress(statistics)
            }
        }

        val sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        videoCropOverlayView.isRightSide = sharedPreferences.getBoolean("move_to_right", false)

        inputUri = intent.data
        if (inputUri == null) {
            Log.e(TAG, "No input URI provided")
            Toast.makeText(this, "Error: No file selected", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val mimeType = getMimeType(inputUri!!)
        // The MIME type alone picks the GIF or video path; anything else ends the activity.
        isInputGif = mimeType?.startsWith("image/gif") == true

        if (isInputGif) {
            playerView.visibility = View.GONE
            gifImageView.visibility = View.VISIBLE
            targetView = gifImageView
            initializeGifView()
        } else if (mimeType?.startsWith("video/") == true) {
            playerView.visibility = View.VISIBLE
            gifImageView.visibility = View.GONE
            targetView = playerView
            initializePlayer()
        } else {
            Log.e(TAG, "Unsupported input file type: $mimeType")
            Toast.makeText(this, "Error: Unsupported file type", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupGestureDetectors()
        setupListeners()

        // Both detectors are called on separate lines so each sees every event; folding them into
        // one `||` expression would skip the gesture detector whenever scaling consumed the event.
        rootLayout.setOnTouchListener { _, event ->
            val scaleResult: Boolean = scaleGestureDetector.onTouchEvent(event)
            val gestureResult: Boolean = gestureDetector.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                lastFocusX = targetView.pivotX
                lastFocusY = targetView.pivotY
            }
            scaleResult || gestureResult
        }
    }

    private fun initializePlayer() {
        val videoPlayer = ExoPlayer.Builder(this).build()
        inputUri?.let { uri ->
            val mediaItem = MediaItem.fromUri(uri)
            videoPlayer.setMediaItem(mediaItem)
            // Loops the preview so the crop can be judged over the whole clip.
            videoPlayer.repeatMode = Player.REPEAT_MODE_ALL
            videoPlayer.prepare()
            videoPlayer.playWhenReady = true
            videoPlayer.addListener(object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    contentOriginalWidth = videoSize.width.toFloat()
                    contentOriginalHeight = videoSize.height.toFloat()
                    if (targetView.isLaidOut) {
                        targetView.pivotX = targetView.width / 2f
                        targetView.pivotY = targetView.height / 2f
                    }
                    resetTransformations()
                    Log.d(TAG, "Video size: ${videoSize.width} x ${videoSize.height}")
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        // `player` is assigned only after this listener is added, but STATE_READY
                        // is delivered later on the main looper, so it is set by then.
                        videoDurationMs = player?.duration ?: C.TIME_UNSET
                        if (videoDurationMs != C.TIME_UNSET) {
                            Log.d(TAG, "Video duration: ${videoDurationMs / 1000} seconds")
                        } else {
                            Log.w(TAG, "Could not get video duration.")
                        }
                    }
                }

                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    resetTransformations()
                    videoDurationMs = player?.duration ?: C.TIME_UNSET
                }
            })
        }
        player = videoPlayer
        playerView.player = player
        playerView.useController = false
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    private fun initializeGifView() {
        inputUri?.let { uri ->
            try {
                gifDrawable = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                    // The whole GIF is read into memory before decoding.
                    contentResolver.openInputStream(uri)?.use { inputStream ->
                        GifDrawable(inputStream.readBytes())
                    }
                } else {
                    val path = getPathFromUri(uri)
                    if (path != null) GifDrawable(path) else null
                }

                // On failure the content size stays at its default of 1, so a later save stops at
                // the "Content size not determined" check.
                if (gifDrawable == null) {
                    Log.e(TAG, "Failed to create GifDrawable from URI: $uri")
                    return
                }

                gifImageView.setImageDrawable(gifDrawable)
                gifDrawable?.start()
                contentOriginalWidth = gifDrawable?.intrinsicWidth?.toFloat() ?: 1f
                contentOriginalHeight = gifDrawable?.intrinsicHeight?.toFloat() ?: 1f
                videoDurationMs = gifDrawable?.duration?.toLong() ?: C.TIME_UNSET

                if (videoDurationMs != C.TIME_UNSET) {
                    Log.d(TAG, "GIF duration: ${videoDurationMs / 1000} seconds")
                }

                if (targetView.isLaidOut) {
                    targetView.pivotX = targetView.width / 2f
                    targetView.pivotY = targetView.height / 2f
                }
                resetTransformations()
                Log.d(
                    TAG,
                    "GIF loaded successfully. Size: $contentOriginalWidth x $contentOriginalHeight"
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error loading GIF", e)
            }
        }
    }

    private fun setupGestureDetectors() {
        scaleGestureDetector = ScaleGestureDetector(this, ScaleListener())
        gestureDetector = GestureDetectorCompat(this, GestureListener())
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            targetView.pivotX = targetView.width / 2f
            targetView.pivotY = targetView.height / 2f
            lastFocusX = detector.focusX
            lastFocusY = detector.focusY
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val oldScaleFactor = scaleFactor
            scaleFactor *= detector.scaleFactor
            scaleFactor = max(MIN_SCALE_FACTOR, min(scaleFactor, MAX_SCALE_FACTOR))
            val scaleChange = scaleFactor / oldScaleFactor
            targetView.scaleX = scaleFactor
            targetView.scaleY = scaleFactor
            val focusX = detector.focusX
            val focusY = detector.focusY
            // Uses the clamped ratio, not detector.scaleFactor. For example, at 4.8 a pinch of 1.1
            // clamps to 5.0, so scaleChange is about 1.042, and at either bound it is 1, which
            // leaves the translation unchanged.
            translationX = focusX + scaleChange * (translationX - focusX)
            translationY = focusY + scaleChange * (translationY - focusY)
            applyTranslationWithBounds()
            return true
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // distanceX/Y run from the newer point to the older one, so they are subtracted to
            // follow the finger.
            translationX -= distanceX
            translationY -= distanceY
            applyTranslationWithBounds()
            return true
        }

        /**
         * Returning true on down is what makes the touch listener report ACTION_DOWN as handled,
         * so the rest of the gesture keeps arriving.
         */
        override fun onDown(e: MotionEvent): Boolean {
            lastFocusX = targetView.pivotX
            lastFocusY = targetView.pivotY
            return true
        }
    }

    private fun applyTranslationWithBounds() {
        val viewWidth = targetView.width.toFloat()
        val viewHeight = targetView.height.toFloat()
        // Before layout there is nothing to clamp against, so the stored translation is kept as is
        // and applied later.
        if (viewWidth <= 0 || viewHeight <= 0) return

        val scaledWidth = viewWidth * scaleFactor
        val scaledHeight = viewHeight * scaleFactor
        val cropRect = videoCropOverlayView.getCropRect()
        val isRightSide = videoCropOverlayView.isRightSide

        // On the left side, the image's left edge may not pass centerX and its right edge may not
        // fall short of cropRect.right; the right side mirrors this between cropRect.left and
        // centerX. Vertically, the image must cover the whole crop.
        var maxImageLeft = videoCropOverlayView.centerX
        var minImageLeft: Float
        if (isRightSide) {
            minImageLeft = maxImageLeft - scaledWidth
            maxImageLeft = cropRect.left
        } else {
            minImageLeft = cropRect.right - scaledWidth
        }
        val minImageTop = cropRect.bottom - scaledHeight
        val maxImageTop = cropRect.top

        // With pivot at the centre, a 1000 px view at scale 0.5 is 500 px wide and its
        // untranslated left edge sits at 500 − 250 = 250.
        val untranslatedLeft = viewWidth / 2.0f - scaledWidth / 2.0f
        val untranslatedTop = viewHeight / 2.0f - scaledHeight / 2.0f
        val imageLeft = untranslatedLeft + translationX
        val imageTop = untranslatedTop + translationY

        // When the scaled image is too small to span both bounds, min exceeds max and the outer
        // max() lets the min bound win.
        val clampedLeft = max(minImageLeft, min(maxImageLeft, imageLeft))
        val clampedTop = max(minImageTop, min(maxImageTop, imageTop))

        translationX = clampedLeft - untranslatedLeft
        translationY = clampedTop - untranslatedTop

        targetView.translationX = translationX
        targetView.translationY = translationY
    }

    private fun resetTransformations() {
        val viewWidth = targetView.width.toFloat()
        val viewHeight = targetView.height.toFloat()

        if (viewWidth <= 0 || viewHeight <= 0 || contentOriginalWidth <= 0 || contentOriginalHeight <= 0) {
            // The view has no size yet, so the reset is retried once, on the next layout.
            targetView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed before the retry so a retry that still finds no size adds a fresh
                    // listener rather than stacking this one.
                    targetView.removeOnLayoutChangeListener(this)
                    resetTransformations()
                }
            })
            return
        }

        // The view already fits its content inside itself (fitCenter, RESIZE_MODE_FIT), so the
        // fit takes no scale of its own.
        scaleFactor = 1f
        translationX = 0.0f
        translationY = 0.0f

        if (targetView.isLaidOut) {
            targetView.pivotX = targetView.width / 2f
            targetView.pivotY = targetView.height / 2f
            lastFocusX = targetView.pivotX
            lastFocusY = targetView.pivotY
        } else {
            targetView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    targetView.removeOnLayoutChangeListener(this)
                    targetView.pivotX = targetView.width / 2f
                    targetView.pivotY = targetView.height / 2f
                    lastFocusX = targetView.pivotX
                    lastFocusY = targetView.pivotY
                    applyTranslationWithBounds()
                }
            })
        }

        targetView.scaleX = scaleFactor
        targetView.scaleY = scaleFactor
        targetView.translationX = translationX
        targetView.translationY = translationY
        applyTranslationWithBounds()
        Log.d(TAG, "resetTransformations: Reset complete. Initial Scale (FIT): $scaleFactor")
    }

    private fun setupListeners() {
        saveButton.setOnClickListener {
            // Both buttons stay disabled until showError re-enables them, so a second tap cannot
            // start another conversion.
            saveButton.isEnabled = false
            cancelButton.isEnabled = false
            player?.pause()
            gifDrawable?.stop()

            loadingAnimationView.alpha = 0f
            loadingAnimationView.visibility = View.VISIBLE
            // Raised so its shrink-and-fade is drawn above the loading view fading in beneath it.
            videoCropOverlayView.bringToFront()

            val fadeIn = ObjectAnimator.ofFloat(loadingAnimationView, "alpha", 0f, 1f)
            val scaleDownX = ObjectAnimator.ofFloat(videoCropOverlayView, "scaleX", 1f, 0f)
            val scaleDownY = ObjectAnimator.ofFloat(videoCropOverlayView, "scaleY", 1f, 0f)
            val fadeOut = ObjectAnimator.ofFloat(videoCropOverlayView, "alpha", 1f, 0f)

            val animatorSet = AnimatorSet()
            animatorSet.playTogether(scaleDownX, scaleDownY, fadeOut, fadeIn)
            animatorSet.duration = 300
            animatorSet.interpolator = DecelerateInterpolator()
            // FFmpeg work starts only after the 300 ms animation ends.
            animatorSet.doOnEnd {
                videoCropOverlayView.visibility = View.INVISIBLE
                startLoadingAnimation()
                processAndConvertToGif()
            }
            animatorSet.start()
        }

        cancelButton.setOnClickListener {
            FFmpegKit.cancel()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun updateProgress(statistics: Statistics) {
        // The percentage is taken against the length actually processed. For example, a 25 s video
        // is trimmed, so the total is 10000 ms, and statistics.time 4000 gives 40%.
        val totalDurationMs = when {
            isInputGif -> {
                val maxDurationMs = MAX_VIDEO_DURATION_SECONDS * 1000
                if (videoDurationMs != C.TIME_UNSET && videoDurationMs > maxDurationMs) {
                    maxDurationMs.toLong()
                } else if (videoDurationMs != C.TIME_UNSET) {
                    videoDurationMs
                } else {
                    0L
                }
            }

            needsTrimVideo() -> (MAX_VIDEO_DURATION_SECONDS * 1000).toLong()
            videoDurationMs != C.TIME_UNSET -> videoDurationMs
            else -> 0L
        }

        // Without a known duration, no percentage can be shown, and overshoot is clamped to 100%.
        val progressText = if (totalDurationMs > 0) {
            val progress = statistics.time * 100.0 / totalDurationMs
            "Processing: ${progress.coerceIn(0.0, 100.0).toLong()}%"
        } else {
            "Processing..."
        }

        runOnUiThread {
            if (this::loadingProgressText.isInitialized) {
                loadingProgressText.text = progressText
            }
        }

        Log.d(
            TAG,
            "FFmpeg Progress: Frame=${statistics.videoFrameNumber}, Time=${statistics.time}ms, Speed=${
                String.format(
                    "%.2f",
                    statistics.speed
                )
            }x"
        )
    }

    private fun startLoadingAnimation() {
        loadingProgressText.visibility = View.VISIBLE
        loadingProgressText.text = "Starting..."

        val introUri = Uri.parse("android.resource://${packageName}/${R.raw.output}")
        val loopUri = Uri.parse("android.resource://${packageName}/${R.raw.part2}")

        val introMediaItem = MediaItem.fromUri(introUri)
        val loopMediaItem = MediaItem.fromUri(loopUri)

        loadingPlayer = ExoPlayer.Builder(this).build()
        val factory = DefaultDataSource.Factory(this)
        val introSource = ProgressiveMediaSource.Factory(factory).createMediaSource(introMediaItem)
        val loopSource = ProgressiveMediaSource.Factory(factory).createMediaSource(loopMediaItem)
        val concatenatedSource = ConcatenatingMediaSource(introSource, loopSource)

        loadingPlayer?.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Loop the second clip once the intro clip has played
                if (mediaItem == loopMediaItem) {
                    // REPEAT_MODE_ONE, not ALL, because ALL would replay the intro after every
                    // loop.
                    loadingPlayer?.repeatMode = Player.REPEAT_MODE_ONE
                }
            }
        })

        loadingPlayer?.setMediaSource(concatenatedSource)
        loadingPlayer?.playWhenReady = true
        loadingPlayer?.prepare()

        loadingVideoPlayer.player = loadingPlayer
        loadingVideoPlayer.useController = false
        loadingVideoPlayer.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    private fun stopLoadingAnimation() {
        loadingAnimationView.visibility = View.GONE
        loadingProgressText.visibility = View.GONE
        loadingPlayer?.release()
        loadingPlayer = null
        loadingVideoPlayer.player = null
    }

    private fun processAndConvertToGif() {
        val currentInputUri = inputUri ?: return
        // Both sizes start at 1f and fall back to 1f, so a value of 1 or less means the size was
        // never read.
        if (contentOriginalWidth <= 1 || contentOriginalHeight <= 1) {
            Toast.makeText(this, "Content size not determined yet. Please wait.", Toast.LENGTH_SHORT)
                .show()
            lifecycleScope.launch { showError("Content size not determined.") }
            return
        }

        // Crop mapping reads the view's width and height, which are meaningless before layout.
        if (!targetView.isLaidOut) {
            Toast.makeText(this, "Layout not ready. Please wait.", Toast.LENGTH_SHORT).show()
            lifecycleScope.launch { showError("Layout not ready.") }
            return
        }

        runOnUiThread { loadingProgressText.text = "Preparing..." }

        player?.pause()
        gifDrawable?.stop()

        lifecycleScope.launch(Dispatchers.IO) {
            val inputPath = getPathFromUri(currentInputUri)
            if (inputPath == null) {
                Log.e(TAG, "Failed to get input path from URI")
                showError("Failed to access input file.")
                return@launch
            }
            // A content Uri's file is copied into the cache for FFmpeg; the copy goes once FFmpeg is done.
            val inputCacheCopy = File(inputPath).takeIf { it.parentFile == cacheDir }

            // Second resolution: two saves within the same second share a name, and -y overwrites
            // the first.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val outputFile = File(filesDir, "dial_background_$timestamp.gif")
            val outputAbsolutePath = outputFile.absolutePath

            // Coordinates of overlay in container
            val cropRectInContainer = videoCropOverlayView.getCropRect()

            val viewWidth = targetView.width.toFloat()
            val viewHeight = targetView.height.toFloat()
            val contentAspect = contentOriginalWidth / contentOriginalHeight
            val viewAspect = viewWidth / viewHeight

            val scaledVideoWidth: Float
            val scaledVideoHeight: Float
            // Mirrors the view's fit. For a 1080×1920 view showing 1920×1080 video, contentAspect
            // 1.78 exceeds 0.56, so the video fills 1080 wide by 607.5 high with a vertical offset
            // of 656.25.
            if (contentAspect > viewAspect) {
                scaledVideoWidth = viewWidth
                scaledVideoHeight = viewWidth / contentAspect
            } else {
                scaledVideoHeight = viewHeight
                scaledVideoWidth = viewHeight * contentAspect
            }
            val videoOffsetX = (viewWidth - scaledVideoWidth) / 2f
            val videoOffsetY = (viewHeight - scaledVideoHeight) / 2f

            // Undo the view's scale and translation around its center
            val cropLeftInView =
                (cropRectInContainer.left - (translationX + viewWidth / 2f)) / scaleFactor + viewWidth / 2f
            // Same as the left edge: with scaleFactor 2, translationX 0 and a 1000 px view, a crop
            // left of 300 maps to (300 − 500) / 2 + 500 = 400.
            val cropTopInView =
                (cropRectInContainer.top - (translationY + viewHeight / 2f)) / scaleFactor + viewHeight / 2f

            // Map from the fitted content area to original content pixels
            val cropLeftInOriginalCoords = (cropLeftInView - videoOffsetX) * (contentOriginalWidth / scaledVideoWidth)
            // Continuing the example, a crop top of 700 in the view is (700 − 656.25) × 1080 /
            // 607.5 ≈ 78 source pixels.
            val cropTopInOriginalCoords = (cropTopInView - videoOffsetY) * (contentOriginalHeight / scaledVideoHeight)
            val cropSizeInOriginalCoords =
                videoCropOverlayView.getCropSize() / scaleFactor * (contentOriginalWidth / scaledVideoWidth)

            val cropX = cropLeftInOriginalCoords.roundToInt()
            val cropY = cropTopInOriginalCoords.roundToInt()
            // Width and height come from one size, so the crop is square and the 350×350 scale
            // keeps its proportions.
            val cropWidth = cropSizeInOriginalCoords.roundToInt()
            val cropHeight = cropSizeInOriginalCoords.roundToInt()

            // Pad with black wherever the crop area extends past the content
            val padLeft = max(0, -cropX)
            // For example, content 1920 wide with cropX −100 and cropWidth 500 gives padLeft 100,
            // padRight 0 and a padded width of 2020.
            val padTop = max(0, -cropY)
            val padRight = max(0, cropX + cropWidth - contentOriginalWidth.roundToInt())
            val padBottom = max(0, cropY + cropHeight - contentOriginalHeight.roundToInt())
            val paddedWidth = contentOriginalWidth.roundToInt() + padLeft + padRight
            val paddedHeight = contentOriginalHeight.roundToInt() + padTop + padBottom
            val padFilter = "pad=width=${paddedWidth}:height=${paddedHeight}:x=${padLeft}:y=${padTop}:color=black"

            // The crop runs on the padded frame, so offsets shift by the padding; in the example,
            // x becomes 0.
            val paddedCropX = cropX + padLeft
            val paddedCropY = cropY + padTop

            // Checked before any FFmpeg run; the filter strings built above are simply discarded.
            if (cropWidth <= 0 || cropHeight <= 0) {
                Log.e(TAG, "Calculated invalid final crop dimensions: W=$cropWidth, H=$cropHeight.")
                showError("Error calculating crop area.")
                inputCacheCopy?.delete()
                return@launch
            }
            val cropFilter = "crop=${cropWidth}:${cropHeight}:${paddedCropX}:${paddedCropY}"

            val boxDrawFilter = if (videoCropOverlayView.isRightSide) {
                "drawbox=x=iw/2:y=0:w=iw/2:h=ih:color=black:t=fill"
            } else {
                "drawbox=x=0:y=0:w=iw/2:h=ih:color=black:t=fill"
            }

            val scaleFilter = "scale=${TARGET_GIF_SIZE}:${TARGET_GIF_SIZE}:flags=lanczos"
            val fpsFilter = "fps=$TARGET_GIF_FPS"
            // The order matters. Padding must precede the crop that relies on it, and drawbox
            // follows the crop so iw/ih are the crop's size, blacking out exactly half of it.
            val filterChain = listOf(padFilter, cropFilter, boxDrawFilter, scaleFilter, fpsFilter)
                .joinToString(",")

            // Placed before -i, -t limits how much input is read. It applies only to videos over
            // 10 s, never to GIFs.
            val timeArg = if (!isInputGif && needsTrimVideo()) "-t $MAX_VIDEO_DURATION_SECONDS" else ""

            // The fixed name is shared by every run; -y lets FFmpeg overwrite a palette left
            // behind.
            val paletteOutputFile = File(filesDir, "palette.png")
            val paletteOutputPath = paletteOutputFile.absolutePath
            // The palette pass uses the same filter chain and time limit as the GIF pass, so the
            // palette matches the frames it will be applied to.
            val generatePaletteCommand =
                "-y $timeArg -i \"$inputPath\" -vf \"$filterChain,palettegen=stats_mode=diff\" \"$paletteOutputPath\""

            Log.d(TAG, "FFmpeg Palette Command: $generatePaletteCommand")
            val paletteSession = FFmpegKit.execute(generatePaletteCommand)

            if (!ReturnCode.isSuccess(paletteSession.returnCode)) {
                Log.e(TAG, "FFmpeg palette generation failed: ${paletteSession.failStackTrace}")
                showError("Error processing file (palette).")
                paletteOutputFile.delete()
                inputCacheCopy?.delete()
                return@launch
            }

            runOnUiThread { loadingProgressText.text = "Processing: 0%" }

            val gifCommand =
                "-y $timeArg -i \"$inputPath\" -i \"$paletteOutputPath\" -lavfi \"$filterChain [x]; [x][1:v] paletteuse=dither=bayer:bayer_scale=5:diff_mode=rectangle\" \"$outputAbsolutePath\""
            Log.d(TAG, "FFmpeg GIF Command: $gifCommand")

            // Runs asynchronously; the completion callback arrives off the main thread, hence the
            // switch to Dispatchers.Main for UI and result.
            val session = FFmpegKit.executeAsync(
                gifCommand,
                { completedSession ->
                    paletteOutputFile.delete()
                    // Temporary files are removed whether or not conversion succeeded.
                    inputCacheCopy?.delete()
                    // Reset to -1 so any statistics still in flight no longer match and are
                    // dropped.
                    currentFFmpegSessionId.set(-1L)
                    lifecycleScope.launch(Dispatchers.Main) {
                        if (ReturnCode.isSuccess(completedSession.returnCode)) {
                            stopLoadingAnimation()
                            setResult(RESULT_OK, Intent().setData(Uri.fromFile(outputFile)).putExtra("gifPath", outputAbsolutePath))
                            finish()
                        } else {
                            Log.e(TAG, "FFmpeg GIF conversion failed: ${completedSession.failStackTrace}")
                            outputFile.delete()
                            showError("Error processing file.")
                        }
                    }
                },
                { log -> Log.d(TAG, "FFmpeg Log: ${log.message}") },
                { statistics ->
                    if (statistics.sessionId == currentFFmpegSessionId.get()) {
                        runOnUiThread { updateProgress(statistics) }
                    }
                }
            )
            // The id is stored only after executeAsync returns; statistics arriving earlier are
            // compared against the previous value.
            currentFFmpegSessionId.set(session.sessionId)
        }
    }

    private fun needsTrimVideo(): Boolean {
        // A duration of exactly 10000 ms is not trimmed.
        val maxDurationMs = (MAX_VIDEO_DURATION_SECONDS * 1000).toLong()
        return videoDurationMs != C.TIME_UNSET && videoDurationMs > maxDurationMs
    }

    private suspend fun showError(message: String) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@CropVideoActivity, message, Toast.LENGTH_LONG).show()
            stopLoadingAnimation()
            buttonLayout.visibility = View.VISIBLE
            videoCropOverlayView.visibility = View.VISIBLE
            if (isInputGif) {
                gifImageView.visibility = View.VISIBLE
                gifDrawable?.start()
            } else {
                playerView.visibility = View.VISIBLE
                player?.playWhenReady = true
            }
            videoCropOverlayView.scaleX = 1f
            videoCropOverlayView.scaleY = 1f
            saveButton.isEnabled = true
            cancelButton.isEnabled = true
            currentFFmpegSessionId.set(-1L)
        }
    }

    /**
     * file: URIs return their path directly. Any other scheme is copied into a new cache file on
     * every call, and the caller owns deleting it.
     */
    private fun getPathFromUri(uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE.equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            inputStream = contentResolver.openInputStream(uri)
            if (inputStream == null) return null

            val mimeType = getMimeType(uri)
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "tmp"
            // createTempFile gives each copy a unique name, so repeated calls never overwrite one
            // another.
            val cacheFile = File.createTempFile("temp_media_", ".$extension", cacheDir)
            cacheFile.deleteOnExit()

            outputStream = FileOutputStream(cacheFile)
            inputStream.copyTo(outputStream)
            Log.d(TAG, "Copied content URI to cache file: ${cacheFile.absolutePath}")
            return cacheFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Error getting path from content URI by copying", e)
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
                Log.e(TAG, "Error closing input stream", e)
            }
            try {
                outputStream?.close()
            } catch (e: Exception) {
                Log.e(TAG, "Error closing output stream", e)
            }
        }
        return null
    }

    private fun getMimeType(uri: Uri): String? {
        return contentResolver.getType(uri)
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
        gifDrawable?.stop()
        loadingPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        // A visible loading view means a conversion is running, so only the loading clip resumes,
        // not the preview.
        if (loadingAnimationView.visibility == View.GONE) {
            player?.playWhenReady = true
            gifDrawable?.start()
        } else {
            loadingPlayer?.playWhenReady = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
        gifDrawable?.recycle()
        gifDrawable = null
        loadingPlayer?.release()
        loadingPlayer = null
        // Cancels running FFmpeg work so its callbacks don't touch a destroyed activity's views.
        FFmpegKit.cancel()
        currentFFmpegSessionId.set(-1L)
        FFmpegKitConfig.enableStatisticsCallback(null)
    }
}
