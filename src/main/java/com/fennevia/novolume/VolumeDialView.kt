package com.fennevia.novolume

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.toColorInt
import androidx.core.graphics.withClip
import androidx.core.graphics.withRotation
import androidx.core.graphics.withScale
import androidx.core.graphics.withTranslation
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import pl.droidsonroids.gif.GifDrawable

class VolumeDialView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val ntype: Typeface? = ResourcesCompat.getFont(context, R.font.ntype)
    private val ntypeBold: Typeface? = ResourcesCompat.getFont(context, R.font.ntypebold)
    private val ndot: Typeface?      = ResourcesCompat.getFont(context, R.font.ndot)

    // Paints
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundBitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var backgroundBitmap: Bitmap? = null
    private var backgroundGifDrawable: GifDrawable? = null
    private val backgroundGifBounds = Rect()
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val minorMarkerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val numbersPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundArcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val internalShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Drawing Geometry
    private var centerX = 0f; private var centerY = 0f; private var radius = 0f // For markers, overall size
    /**
     * Always the dial radius plus PROGRESS_ARC_OFFSET; it is recomputed in onSizeChanged.
     */
    private var progressArcRadius = 0f // Radius for the progress arc itself
    private val oval = RectF()
    private var shadowColor = DEFAULT_DIAL_SHADOW_COLOR
    private var internalShadowColor = DEFAULT_DIAL_INTERNAL_SHADOW_COLOR
    private var shadowRadius = 15f
    private var isInternalShadowEnabled = false
    private var internalShadowWidthProgress = DEFAULT_DIAL_INTERNAL_SHADOW_WIDTH_PROGRESS
    private var isOutlineEnabled = false
    private var outlineThicknessProgress = 50

    // State Variables
    private var useVolumeSteps = false
    private var isInteractionAllowed = true

    // Touch & Animation State
    private var lastTouchY = 0f
    /**
     * Fractional volume units not yet applied, carried between move events.
     */
    private var accumulatedDelta = 0f
    private var isTouching = false
    private var touchStartedInCircle = false
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private var hasMoved = false
    private val longPressHandler = Handler(Looper.getMainLooper())
    private var longPressRunnable: Runnable? = null
    private val longPressTimeout = 500L

    // Configuration
    private val volumeSteps = listOf(0, 6, 12, 18, 25, 31, 37, 43, 50, 56, 62, 68, 75, 81, 87, 93, 100)
    /**
     * Movement in pixels from the DOWN point that counts as a drag and cancels the long press.
     */
    private val touchThreshold = 5f

    /**
     * Only the paint or shadow tied to the key changes; an unknown key just redraws.
     */
    fun updateSingleColor(prefKey: String, color: Int) {
        when (prefKey) {
            PREF_DIAL_BACKGROUND_COLOR      -> backgroundPaint.color = color
            PREF_DIAL_SHADOW_COLOR          -> {
                shadowColor = color
                applyShadow()
            }
            PREF_PROGRESS_BAR_COLOR         -> progressPaint.color = color
            PREF_MARKER_COLOR               -> markerPaint.color = color
            PREF_MINOR_MARKER_COLOR         -> minorMarkerPaint.color = color
            PREF_INDICATOR_COLOR            -> indicatorPaint.color = color
            PREF_NUMBERS_COLOR              -> numbersPaint.color = color
            PREF_BACKGROUND_ARC_COLOR       -> backgroundArcPaint.color = color
            PREF_DIAL_INTERNAL_SHADOW_COLOR -> {
                internalShadowColor = color
                updateInternalShadowShader()
            }
            PREF_DIAL_OUTLINE_COLOR         -> outlinePaint.color = color
        }
        invalidate()
    }

    /**
     * Releases any current GIF and bitmap, then reloads from the stored paths.
     */
    fun loadAndSetBackgroundFromPrefs() {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val fullGifPath = prefs.getString(PREF_DIAL_BACKGROUND_FULL_GIF_PATH, null)
        val pngPath = prefs.getString(PREF_DIAL_BACKGROUND_IMAGE_PATH, null)

        Log.d(TAG, "Loading background - Full GIF: $fullGifPath, PNG: $pngPath")
        var loadedSuccessfully = false
        // Everything is cleared first, so any failure below leaves the colour fill in onDraw.
        backgroundBitmap = null
        backgroundGifDrawable?.stop()
        backgroundGifDrawable?.recycle()
        backgroundGifDrawable = null
        backgroundBitmapPaint.shader = null

        // Order of preference: full GIF, then PNG, then the plain background colour. A failed GIF
        // still lets the PNG load.
        if (fullGifPath != null) {
            loadedSuccessfully = loadGifBackground(fullGifPath)
            if (loadedSuccessfully) {
                Log.d(TAG, "Loaded FULL GIF background.")
            } else {
                Log.w(TAG, "Failed to load full GIF, falling back...")
            }
        }
        if (!loadedSuccessfully && pngPath != null) {
            loadedSuccessfully = loadPngBackground(pngPath)
            if (loadedSuccessfully) {
                Log.d(TAG, "Loaded PNG background.")
            } else {
                Log.w(TAG, "Failed to load PNG, falling back to color.")
            }
        }
        if (!loadedSuccessfully) {
            Log.d(TAG, "No valid background image/GIF found. Using background color.")
        }
        invalidate()
    }

    private fun loadGifBackground(filePath: String): Boolean {
        val gifFile = File(filePath)
        return if (gifFile.exists()) {
            try {
                backgroundGifDrawable?.stop()
                backgroundGifDrawable?.recycle()
                backgroundGifDrawable = GifDrawable(filePath)
                // Setting the callback routes frame changes to invalidateDrawable; starting only
                // when attached matches onAttachedToWindow, which starts it otherwise.
                backgroundGifDrawable?.callback = this
                if (isAttachedToWindow) backgroundGifDrawable?.start()
                Log.d(TAG, "Successfully prepared GIF drawable from: $filePath")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error loading GIF background from path: $filePath", e)
                // The drawable is cleared on failure so onDraw falls through to the PNG or the
                // colour.
                backgroundGifDrawable = null; false
            } catch (oom: OutOfMemoryError) {
                Log.e(TAG, "OutOfMemoryError loading GIF: $filePath", oom)
                backgroundGifDrawable = null; false
            }
        } else {
            Log.w(TAG, "GIF background file does not exist: $filePath")
            false
        }
    }

    private fun loadPngBackground(filePath: String): Boolean {
        val pngFile = File(filePath)
        return if (pngFile.exists()) {
            try {
                val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                // Decoding into ARGB_8888 keeps the alpha channel for the shader.
                backgroundBitmap = BitmapFactory.decodeFile(filePath, options)
                if (backgroundBitmap != null) {
                    backgroundBitmapPaint.shader =
                        BitmapShader(backgroundBitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                    Log.d(TAG, "Successfully loaded PNG background from path: $filePath")
                    true
                } else {
                    Log.e(TAG, "Failed to decode PNG background from path: $filePath")
                    backgroundBitmap = null; backgroundBitmapPaint.shader = null; false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading PNG background", e)
                backgroundBitmap = null; backgroundBitmapPaint.shader = null; false
            } catch (oom: OutOfMemoryError) {
                Log.e(TAG, "OutOfMemoryError loading PNG: $filePath", oom)
                backgroundBitmap = null; backgroundBitmapPaint.shader = null; false
            }
        } else {
            Log.w(TAG, "PNG background file does not exist: $filePath")
            backgroundBitmap = null; backgroundBitmapPaint.shader = null; false
        }
    }

    @Deprecated("Use loadAndSetBackgroundFromPrefs directly or set preferences and call it.")
    fun setDialBackgroundImage(bitmap: Bitmap?) {
        Log.w(TAG, "setDialBackgroundImage(Bitmap?) is deprecated. Call loadAndSetBackgroundFromPrefs() instead after updating SharedPreferences.")
        loadAndSetBackgroundFromPrefs()
    }

    @Deprecated("Preferences should be set directly, then call loadAndSetBackgroundFromPrefs.")
    fun setDialBackgroundGifPath(filePath: String?) {
        Log.w(TAG, "setDialBackgroundGifPath is deprecated. Update SharedPreferences directly (use PREF_DIAL_BACKGROUND_FULL_GIF_PATH).")
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        prefs.edit {
            // A null path keeps the PNG path, so the PNG background comes back as the fallback.
            if (filePath != null) {
                putString(PREF_DIAL_BACKGROUND_FULL_GIF_PATH, filePath)
                remove(PREF_DIAL_BACKGROUND_IMAGE_PATH)
                remove(PREF_DIAL_BACKGROUND_GIF_PATH)
            } else {
                remove(PREF_DIAL_BACKGROUND_FULL_GIF_PATH)
                remove(PREF_DIAL_BACKGROUND_GIF_PATH)
            }
        }
        loadAndSetBackgroundFromPrefs()
    }

    fun removeBackgroundImage() {
        Log.d(TAG, "removeBackgroundImage called.")
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // Paths are read before their keys are removed, because the files are deleted only
        // afterwards.
        val pngPath = prefs.getString(PREF_DIAL_BACKGROUND_IMAGE_PATH, null)
        val fullGifPath = prefs.getString(PREF_DIAL_BACKGROUND_FULL_GIF_PATH, null)
        val oldScaledGifPath = prefs.getString("dial_background_gif_path", null)
        prefs.edit {
            remove(PREF_DIAL_BACKGROUND_IMAGE_PATH)
            remove("dial_background_gif_path")
            remove(PREF_DIAL_BACKGROUND_FULL_GIF_PATH)
        }
        // Only files inside the app's filesDir are deleted; paths elsewhere are just dropped from
        // preferences.
        listOfNotNull(pngPath, oldScaledGifPath, fullGifPath).filter {
            it.startsWith(context.filesDir.absolutePath)
        }.forEach { pathToDelete ->
            try {
                if (File(pathToDelete).delete()) {
                    Log.d(TAG, "Deleted internal background file: $pathToDelete")
                } else {
                    Log.w(TAG, "Failed to delete internal file (already gone?): $pathToDelete")
                }
            } catch (se: SecurityException) {
                Log.e(TAG, "SecurityException deleting internal file: $pathToDelete", se)
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting internal file: $pathToDelete", e)
            }
        }
        loadAndSetBackgroundFromPrefs()
    }

    fun setVolumeStepsMode(isEnabled: Boolean) {
        if (useVolumeSteps != isEnabled) {
            useVolumeSteps = isEnabled
            invalidate()
        }
    }

    /**
     * The shadow follows the background circle because it is set on backgroundPaint.
     */
    private fun applyShadow() {
        backgroundPaint.setShadowLayer(shadowRadius, 0f, 0f, shadowColor)
        invalidate()
    }

    fun setInteractionListener(listener: InteractionListener) { this.interactionListener = listener }

    interface InteractionListener { fun onInteractionStart() }
    interface OnVolumeChangeListener {
        fun onVolumeChanged(volume: Int)
        fun onDismiss() {}
        fun onTouchStart() {}
        fun onTouchEnd() {}
        fun onLongPress() {}
    }
    private var interactionListener: InteractionListener? = null

    fun reloadColorsFromPrefs() {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        backgroundPaint.color = prefs.getInt("dial_background_color", DEFAULT_DIAL_BACKGROUND_COLOR)
        shadowColor = prefs.getInt("dial_shadow_color", DEFAULT_DIAL_SHADOW_COLOR)
        val syncWithBackground = prefs.getBoolean("sync_shadow_with_background", true)
        val syncWithShadow = prefs.getBoolean("sync_shadow_color", false)
        // Syncing with the background takes precedence over syncing with the shadow colour; the
        // stored colour is used only when both are off.
        internalShadowColor = when {
            syncWithBackground -> backgroundPaint.color
            syncWithShadow -> shadowColor
            else -> prefs.getInt("dial_internal_shadow_color", DEFAULT_DIAL_INTERNAL_SHADOW_COLOR)
        }
        // Progress 0–100 maps to a 0–50 px shadow radius; the default 30 gives 15 px.
        shadowRadius = (prefs.getInt("dial_shadow_radius_progress", DEFAULT_DIAL_SHADOW_RADIUS_PROGRESS) / 100f) * 50f
        applyShadow()
        progressPaint.color = prefs.getInt(PREF_PROGRESS_BAR_COLOR, DEFAULT_PROGRESS_BAR_COLOR)
        markerPaint.color = prefs.getInt(PREF_MARKER_COLOR, DEFAULT_MARKER_COLOR)
        minorMarkerPaint.color = prefs.getInt(PREF_MINOR_MARKER_COLOR, DEFAULT_MINOR_MARKER_COLOR)
        indicatorPaint.color = prefs.getInt(PREF_INDICATOR_COLOR, DEFAULT_INDICATOR_COLOR)
        numbersPaint.color = prefs.getInt(PREF_NUMBERS_COLOR, DEFAULT_NUMBERS_COLOR)
        backgroundArcPaint.color = prefs.getInt(PREF_BACKGROUND_ARC_COLOR, DEFAULT_BACKGROUND_ARC_COLOR)
        outlinePaint.color = prefs.getInt(PREF_DIAL_OUTLINE_COLOR, DEFAULT_DIAL_OUTLINE_COLOR)
        // While width is still 0 this returns early, and the gradient is built later in
        // onSizeChanged.
        updateInternalShadowShader()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Everything is drawn at the press scale: 0.95 while pressed, 1 at rest.
        val radius = this.radius * touchScaleFactor
        val currentProgRadius = progressArcRadius * touchScaleFactor
        val arcBounds = RectF(
            centerX - currentProgRadius, centerY - currentProgRadius,
            centerX + currentProgRadius, centerY + currentProgRadius
        )

        // 1. Draw Background
        val gifDrawable = backgroundGifDrawable // Local copy
        // The local val lets the compiler smart-cast the nullable property.
        if (gifDrawable != null && radius > 0) {
            val gifWidth = gifDrawable.intrinsicWidth.toFloat()
            val gifHeight = gifDrawable.intrinsicHeight.toFloat()
            val diameter = radius * 2

            var scaleFactor = 1.0f
            var dx = 0f
            var dy = 0f

            // Cover scaling: the shorter side is scaled to the diameter and the longer side
            // overflows, centred by a negative dx or dy. A 200×100 GIF on a 400 px dial scales by
            // 4 to 800×400, with dx = -200.
            if (gifWidth * diameter > gifHeight * diameter) {
                scaleFactor = diameter / gifHeight
                dx = (diameter - gifWidth * scaleFactor) / 2f
            } else {
                scaleFactor = diameter / gifWidth
                dy = (diameter - gifHeight * scaleFactor) / 2f
            }

            backgroundGifBounds.set(
                (centerX - radius + dx).toInt(), (centerY - radius + dy).toInt(),
                (centerX - radius + dx + gifWidth * scaleFactor).toInt(), (centerY - radius + dy + gifHeight * scaleFactor).toInt()
            )

            // Bounds can truncate to empty with a tiny radius or a zero-size GIF; the plain circle
            // is drawn then.
            if (backgroundGifBounds.isEmpty) {
                canvas.drawCircle(centerX, centerY, radius, backgroundPaint) // Fallback
            } else {
                gifDrawable.bounds = backgroundGifBounds
                // A drawable fills its whole rectangular bounds, so the circle clip keeps the GIF
                // inside the dial.
                canvas.withClip(android.graphics.Path().apply {
                    addCircle(centerX, centerY, radius, android.graphics.Path.Direction.CW)
                }) {
                    try {
                        // Mirroring flips horizontally about the dial centre, so the image stays
                        // within the circle.
                        if (isMirrorVideo) {
                            withScale(x = -1f, pivotX = centerX, pivotY = centerY) {
                                gifDrawable.draw(this)
                            }
                        } else {
                            gifDrawable.draw(this)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Clip/Draw GIF Error", e)
                    }
                }
            }
        } else if (backgroundBitmap != null && backgroundBitmapPaint.shader != null && radius > 0) {
            val bitmap = backgroundBitmap!!
            val matrix = Matrix()
            val bitmapWidth = bitmap.width.toFloat()
            val bitmapHeight = bitmap.height.toFloat()
            val diameter = radius * 2
            val scale: Float = if (bitmapWidth * diameter > bitmapHeight * diameter) {
                diameter / bitmapHeight
            } else {
                diameter / bitmapWidth
            }
            matrix.setScale(scale, scale)
            val scaledWidth = bitmapWidth * scale
            val scaledHeight = bitmapHeight * scale

            // Center the scaled bitmap on the dial.
            val dx = centerX - scaledWidth / 2f
            val dy = centerY - scaledHeight / 2f
            matrix.postTranslate(dx, dy)
            // Scale comes first and translate second, so the translation is in scaled pixels. A
            // 100×200 bitmap on a 400 px dial scales by 4 and is offset by (-200, -400) from
            // centre.
            backgroundBitmapPaint.shader?.setLocalMatrix(matrix)

            canvas.save()
            if (isMirrorVideo) {
                canvas.scale(-1f, 1f, centerX, centerY)
            }
            // The shader's local matrix already places the bitmap in view coordinates, so filling
            // the circle with this paint crops it without a clip.
            canvas.drawCircle(centerX, centerY, radius, backgroundBitmapPaint)
            canvas.restore()
        } else if (radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, backgroundPaint) // Fallback
        }

        // With no usable radius, nothing past the background is drawn.
        if (radius <= 0) return

        // 2. Draw Background Arc (the track behind the progress arc)
        val startAngle = if (isRightSide) 105f else 75f
        // Android angles grow clockwise with y pointing down. On the left side the track runs from
        // 75° back to -75°, centred on 0° where the indicator is; on the right side it runs from
        // 105° to 255°, centred on 180°.
        val sweepAngle = if (isRightSide) 150f else -150f
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, backgroundArcPaint)

        // 3. Draw Progress Arc
        val progressSweepAngle = animatedVolume * sweepAngle / 100f
        // The progress sweep is a fraction of the track. Volume 64 on the left side gives 64 ×
        // -150 / 100 = -96°.
        canvas.drawArc(arcBounds, startAngle, progressSweepAngle, false, progressPaint)

        // 4. Draw Markers and Numbers
        canvas.withRotation(
            degrees = (if (isRightSide) -45f else 135f) - (animatedVolume * 2.7f),
            pivotX = centerX,
            pivotY = centerY
        ) {
            // The rotation maps value v onto the indicator. Marker i sits at -135 + 2.7·i degrees,
            // and the canvas turns by 135 - 2.7·v on the left side, so marker v lands at 0°, on
            // the indicator line. On the right side the turn is -45 - 2.7·v, which lands marker v
            // at -180°.
            drawMarkersAndNumbers(this, centerX, centerY, radius)
        }

        // 5. Draw Internal Shadow
        if (isInternalShadowEnabled) {
            // drawPaint fills the whole clip, so the clip limits the gradient to the dial circle.
            // CLAMP leaves everything past the gradient's end transparent.
            canvas.withClip(android.graphics.Path().apply {
                addCircle(centerX, centerY, radius, android.graphics.Path.Direction.CW)
            }) {
                try {
                    drawPaint(internalShadowPaint)
                } catch (e: Exception) {
                    Log.e(TAG, "Clip/Draw Internal Shadow Error", e)
                }
            }
        }

        // 6. Draw Outline
        if (isOutlineEnabled) {
            val outlineArcRect = RectF(
                centerX - radius, centerY - radius,
                centerX + radius, centerY + radius
            )
            // A 180° sweep from -90° covers the right half of the circle on the left side, and
            // from 90° the left half on the right side. This is the half that lies inside the
            // view.
            canvas.drawArc(outlineArcRect, if (isRightSide) 90f else -90f, 180f, false, outlinePaint)
        }

        // 7. Draw Indicator Line
        val indicatorInset = 30f * touchScaleFactor
        val indicatorGap = touchScaleFactor * 15f
        // Unscaled, the line runs from radius - 15 to radius + 15 along the horizontal through the
        // centre, so it straddles the dial edge where the current marker lands.
        val indicatorStartX = if (isRightSide) centerX - (radius - indicatorInset) - indicatorGap else radius - indicatorInset + centerX + indicatorGap
        val indicatorEndX = if (isRightSide) centerX - radius - indicatorGap else centerX + radius + indicatorGap
        canvas.drawLine(indicatorStartX, centerY, indicatorEndX, centerY, indicatorPaint)
    }

    /**
     * Rewinds to the first frame and starts the GIF if stopped; with no GIF it does nothing.
     */
    fun restartBackgroundGif() {
        if (backgroundGifDrawable != null) {
            Log.d(TAG, "Restarting background GIF")
            backgroundGifDrawable?.seekTo(0)
            if (!backgroundGifDrawable!!.isRunning) backgroundGifDrawable?.start()
        }
    }

    /**
     * Together with callback = this, this lets the GIF's frame invalidations redraw the view.
     */
    override fun verifyDrawable(who: Drawable): Boolean = super.verifyDrawable(who) || who == backgroundGifDrawable

    // Set when detaching recycles the GIF, so the next attach loads it again.
    private var gifRecycledOnDetach = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The reload has to run before the start check below, or there would be no drawable to
        // start.
        if (gifRecycledOnDetach) {
            gifRecycledOnDetach = false
            loadAndSetBackgroundFromPrefs()
        }
        if (backgroundGifDrawable != null && !backgroundGifDrawable!!.isRunning) {
            Log.d(TAG, "Starting GIF animation on attach")
            backgroundGifDrawable?.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "Stopping GIF animation on detach")
        // Recycling frees the GIF's native memory while detached. The flag makes the next attach
        // reload it from preferences.
        gifRecycledOnDetach = backgroundGifDrawable != null
        backgroundGifDrawable?.stop()
        backgroundGifDrawable?.recycle() // Recycle GIF on detach to free memory
        backgroundGifDrawable = null
        Log.d(TAG, "Recycled GIF drawable on detach")
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (backgroundGifDrawable != null) {
            if (visibility == VISIBLE && isAttachedToWindow) {
                if (!backgroundGifDrawable!!.isRunning) {
                    Log.d(TAG, "Starting GIF animation on visibility change/attach")
                    try {
                        backgroundGifDrawable?.start()
                    } catch (e: IllegalStateException) {
                        Log.w(TAG, "Attempted to start already recycled GIF")
                        loadAndSetBackgroundFromPrefs()
                    }
                }
            } else {
                if (backgroundGifDrawable!!.isRunning) {
                    Log.d(TAG, "Stopping GIF animation on visibility change/detach")
                    backgroundGifDrawable?.stop()
                }
            }
        }
    }

    private var volumeAnimator: ObjectAnimator? = null
    private var isSlidingIn = false

    var volume = 64
        set(value) {
            val newVolume = value.coerceIn(0, 100)
            if (field != newVolume) {
                // While a finger is down the dial jumps straight to the new value so it tracks the
                // drag. Otherwise it animates over 90 ms from the value currently shown.
                if (!isTouching) {
                    volumeAnimator?.cancel()
                    volumeAnimator = ObjectAnimator.ofInt(this, "animatedVolume", animatedVolume, newVolume).apply {
                        duration = 90; start()
                    }
                } else {
                    setAnimatedVolume(newVolume)
                }
            }
            // The field is stored only after any animator has started, so the animator's start
            // value comes from animatedVolume and not from this field. Programmatic sets never
            // call onVolumeChanged; only touch handling does.
            field = newVolume
        }
    /**
     * Holds the value currently shown, which trails volume while an animation runs.
     */
    private var animatedVolume = 64

    // Public so that ObjectAnimator can find it by reflection.
    fun setAnimatedVolume(value: Int) {
        animatedVolume = value
        invalidate()
    }

    private var animationDuration = 600
    fun showWithSlideInFromLeft() {
        if (isSlidingIn) return; isSlidingIn = true
        // Posted so width is known after layout; the view starts one full width to the left.
        // isSlidingIn ignores repeat calls until the animation ends.
        post {
            translationX = -width.toFloat(); alpha = 0f
            animate().translationX(0f).alpha(1f).setInterpolator(DecelerateInterpolator()).setDuration(animationDuration.toLong())
                .withEndAction { isSlidingIn = false }.start()
        }
    }
    fun setAnimationDuration(duration: Int) {
        animationDuration = duration
    }
    /**
     * Truncates: 301 px at density 2.0 gives 150.
     */
    fun pxToDp(context: Context, px: Int): Int {
        val density = context.resources.displayMetrics.density
        return (px / density).toInt()
    }

    /**
     * The side changes centerX and the shadow gradient direction, so geometry is recomputed at the
     * current size when the view already has one.
     */
    var isRightSide = false
        set(value) { if (field != value) { field = value; if (width > 0 && height > 0) onSizeChanged(width, height, width, height); invalidate() } }
    var isInvertedScrolling = false // For inverting scroll direction
    var volumeChangeListener: OnVolumeChangeListener? = null

    fun setOnVolumeChangeListener(listener: OnVolumeChangeListener) {
        volumeChangeListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Leaves 95 px above and below the dial. A 1000 px tall view gives a 405 px radius and a
        // 465 px progress arc radius.
        radius = (h / 2f) - 95f
        // The dial centre sits on the left or right view edge, so only half of the circle is ever
        // on screen.
        centerX = if (isRightSide) w.toFloat() else 0f
        centerY = h / 2f
        progressArcRadius = radius + PROGRESS_ARC_OFFSET
        if (progressArcRadius > 0) {
            oval.set(centerX - progressArcRadius, centerY - progressArcRadius, centerX + progressArcRadius, centerY + progressArcRadius )
        } else {
            oval.setEmpty()
        }
        updateInternalShadowShader()
        Log.d(TAG, "onSizeChanged - w:$w, h:$h, radius:$radius, progRadius:$progressArcRadius, centerX:$centerX, centerY:$centerY")
        invalidate()
    }

    private var touchScaleFactor: Float = 1f

    /**
     * Also the setter the touch animators find by the property name "touchScaleFactor".
     */
    fun setTouchScaleFactor(scale: Float) {
        touchScaleFactor = scale
        invalidate()
    }

    private fun updateInternalShadowShader() {
        // Geometry is unknown until the first onSizeChanged, which calls this again, so earlier
        // calls leave the shader unset.
        if (width == 0 || height == 0 || radius <= 0) {
            return // Not ready yet
        }

        // A higher width progress shrinks the divisor and so lengthens the shadow.
        val widthDivisor = 21f - ((internalShadowWidthProgress / 100f) * 19.67f)
        // At the default progress 75 the divisor is 21 - 14.75 = 6.25, so a 400 px radius gives a
        // 64 px shadow. At progress 100 it is 1.33, about 300 px; at 0 it is 21, about 19 px. The
        // divisor reaches zero only above progress 106.
        val shadowLength = if (widthDivisor == 0f) 0f else radius / widthDivisor

        val startColor = internalShadowColor
        val endColor = Color.TRANSPARENT

        // The gradient starts at the dial's center on the screen edge and fades toward the inside of the dial.
        val startX = centerX
        val endX = if (isRightSide) centerX - shadowLength else centerX + shadowLength

        internalShadowPaint.shader = LinearGradient(
            startX, centerY,
            endX, centerY,
            startColor, endColor,
            Shader.TileMode.CLAMP
        )
    }

    private fun drawMarkersAndNumbers(canvas: Canvas, centerX: Float, centerY: Float, currentRadius: Float) {
        if (currentRadius <= 0) return

        val majorTickOuterMargin = 30f * touchScaleFactor
        val majorTickLength = 15f * touchScaleFactor
        val numberOffset = majorTickOuterMargin + (60f * touchScaleFactor)

        val numberRadius = currentRadius - numberOffset

        val numbersToDraw = if (useVolumeSteps) volumeSteps else (0..10).map { it * 10 }
        // Minor ticks fall on every integer that is neither a label value nor 0 or 100. In steps
        // mode that means those strictly between consecutive entries of volumeSteps.
        val minorTicksToDraw = if (useVolumeSteps) {
            (0 until volumeSteps.size - 1).flatMap { (volumeSteps[it] + 1) until volumeSteps[it + 1] }
        } else {
            (1..100).filter { it % 10 != 0 }
        }

        for (i in minorTicksToDraw) {
            // 2.7° per unit spreads 0–100 over 270°, from -135° to 135°.
            val tickAngle = -135f + (i * 2.7f)
            val angleRad = Math.toRadians(tickAngle.toDouble())
            val innerRadius = currentRadius - (10f * touchScaleFactor) - majorTickOuterMargin
            val outerRadius = currentRadius - majorTickOuterMargin
            canvas.drawLine(
                centerX + innerRadius * cos(angleRad).toFloat(), centerY + innerRadius * sin(angleRad).toFloat(),
                centerX + outerRadius * cos(angleRad).toFloat(), centerY + outerRadius * sin(angleRad).toFloat(),
                minorMarkerPaint
            )
        }

        for (i in numbersToDraw) {
            val tickAngle = -135f + (i * 2.7f)
            val angleRad = Math.toRadians(tickAngle.toDouble())
            val innerRadius = currentRadius - majorTickLength - majorTickOuterMargin
            val outerRadius = currentRadius - majorTickOuterMargin
            canvas.drawLine(
                centerX + innerRadius * cos(angleRad).toFloat(), centerY + innerRadius * sin(angleRad).toFloat(),
                centerX + outerRadius * cos(angleRad).toFloat(), centerY + outerRadius * sin(angleRad).toFloat(),
                markerPaint
            )

            // 100 gets a major tick but no label.
            if (i != 100 && numberRadius > 0) {
                val numberText = i.toString()
                val numberX = centerX + numberRadius * cos(angleRad).toFloat()
                val numberY = centerY + numberRadius * sin(angleRad).toFloat()
                canvas.withTranslation(numberX, numberY) {
                    var textRotation = tickAngle - 90f
                    if (textRotation > 90 && textRotation < 270) textRotation += 180f
                    rotate(textRotation)
                    val textBounds = Rect()
                    numbersPaint.getTextBounds(numberText, 0, numberText.length, textBounds)
                    // Shifting by -exactCenterY centres the glyphs vertically on the tick's radial
                    // point; textAlign CENTER handles the horizontal.
                    drawText(numberText, 0f, -textBounds.exactCenterY(), numbersPaint)
                }
            }
        }
    }

    fun updateWheelNumbersSize(sizeProgress: Int) {
        // Progress 0–100 maps to 24–72 px; 50 gives 48 px.
        val newTextSize = MIN_WHEEL_NUMBERS_TEXT_SIZE + ((sizeProgress / 100f) * (MAX_WHEEL_NUMBERS_TEXT_SIZE - MIN_WHEEL_NUMBERS_TEXT_SIZE))
        numbersPaint.textSize = newTextSize
        invalidate()
    }

    fun updateWheelNumbersFont(fontName: String) {
        numbersPaint.typeface = when (fontName) {
            "ntypebold" -> ntypeBold
            "ndot" -> ndot
            "ndotbold" -> ndot
            else -> ntype
        }
        // ndotbold has no font file of its own; it is ndot with synthetic bold. Unknown names fall
        // back to ntype.
        numbersPaint.isFakeBoldText = (fontName == "ndotbold")
        invalidate()
    }

    fun updateShadowRadius(progress: Int) {
        shadowRadius = (progress / 100f) * 50f
        applyShadow()
    }

    fun setInternalShadowEnabled(isEnabled: Boolean) {
        isInternalShadowEnabled = isEnabled
        invalidate()
    }

    fun setOutlineEnabled(isEnabled: Boolean) {
        isOutlineEnabled = isEnabled
        invalidate()
    }

    fun updateOutlineThickness(progress: Int) {
        outlineThicknessProgress = progress
        // Map progress (0-100) to a stroke width (2f - 30f)
        val thickness = 2f + (progress / 100f) * 28f
        // The default progress 50 gives a 16 px stroke.
        outlinePaint.strokeWidth = thickness
        invalidate()
    }

    fun updateInternalShadowWidth(progress: Int) {
        internalShadowWidthProgress = progress
        updateInternalShadowShader()
        invalidate()
    }

    fun setInteractionAllowed(allowed: Boolean) { this.isInteractionAllowed = allowed }

    private var isMirrorVideo = false

    fun setMirrorVideo(isMirrored: Boolean) {
        isMirrorVideo = isMirrored
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isInteractionAllowed) return false
        // Fires on every event that reaches this point, not only on DOWN.
        interactionListener?.onInteractionStart()
        val x = event.x; val y = event.y
        val dx = x - centerX; val dy = y - centerY
        val distance = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        // Touches up to 50 px outside the dial circle still count as inside.
        val touchBoundaryRadius = radius + 50f

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (distance <= touchBoundaryRadius) {
                    touchStartedInCircle = true; isTouching = true
                    touchUpAnimator.cancel(); touchDownAnimator.start()
                    initialTouchX = x; initialTouchY = y
                    lastTouchY = y; accumulatedDelta = 0f; hasMoved = false
                    volumeChangeListener?.onTouchStart()
                    // Drops any runnable left from an earlier DOWN so only one long-press check is
                    // pending.
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                    longPressRunnable = Runnable {
                        if (touchStartedInCircle && !hasMoved) {
                            // After a long press the gesture is ended here. The next MOVE returns
                            // false because touchStartedInCircle is cleared, and UP skips
                            // onTouchEnd.
                            volumeChangeListener?.onLongPress(); isTouching = false; touchStartedInCircle = false
                            touchDownAnimator.cancel(); touchUpAnimator.start()
                        }
                    }
                    // The runnable fires after 500 ms unless a move past touchThreshold or an
                    // up/cancel removes it first.
                    longPressHandler.postDelayed(longPressRunnable!!, longPressTimeout)
                    return true
                } else {
                    touchStartedInCircle = false
                    volumeChangeListener?.onDismiss()
                    // Returning false on DOWN means this view receives no more events from this
                    // gesture.
                    return false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!touchStartedInCircle) return false
                val moveDeltaX = x - initialTouchX; val moveDeltaY = y - initialTouchY
                // The 5 px threshold is checked against the DOWN position, not the previous move,
                // so slow drift still ends the long-press wait.
                if (!hasMoved && (Math.abs(moveDeltaX) > touchThreshold || Math.abs(moveDeltaY) > touchThreshold)) {
                    hasMoved = true
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                }
                if (hasMoved) {
                    // Upward movement gives a positive delta, which raises the volume unless
                    // isInvertedScrolling is set.
                    val deltaY = lastTouchY - y
                    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val sensitivity = prefs.getFloat("volume_sensitivity", 0.5f)
                    // Sensitivity is read on every move, so a changed preference applies
                    // mid-gesture. At the default 0.5, an 8 px upward drag gives 8 × 0.5 × 0.25 =
                    // 1 volume unit.
                    accumulatedDelta += deltaY * sensitivity * 0.25f

                    val volumeChange = accumulatedDelta.toInt()
                    if (volumeChange != 0) {
                        val currentVolume = this.volume
                        val multiplier = if (isInvertedScrolling) -1 else 1
                        val newVolume = (currentVolume + (volumeChange * multiplier)).coerceIn(0, 100)
                        if (currentVolume != newVolume) {
                            this.volume = newVolume
                            volumeChangeListener?.onVolumeChanged(newVolume)
                        }
                        // Only the whole units are consumed; the fractional remainder, positive or
                        // negative, carries into the next move. toInt truncates toward zero, so
                        // -0.9 gives no change.
                        accumulatedDelta -= volumeChange.toFloat()
                    }
                }
                lastTouchY = y
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                if (touchStartedInCircle) {
                    isTouching = false; touchStartedInCircle = false
                    touchDownAnimator.cancel(); touchUpAnimator.start()
                    volumeChangeListener?.onTouchEnd()
                    accumulatedDelta = 0f
                    return true
                }
                return false
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * The press shrinks the dial to 95 % over 100 ms, and release restores it over 150 ms. Each
     * start cancels the opposite animator first.
     */
    private val touchDownAnimator: ObjectAnimator = ObjectAnimator.ofFloat(this, "touchScaleFactor", 1f, 0.95f).apply {
        duration = 100; interpolator = DecelerateInterpolator()
    }
    private val touchUpAnimator: ObjectAnimator = ObjectAnimator.ofFloat(this, "touchScaleFactor", 0.95f, 1f).apply {
        duration = 150; interpolator = DecelerateInterpolator()
    }

    companion object {
        private const val TAG = "VolumeDialView"
        /**
         * The progress arc sits 60 px outside the dial circle.
         */
        private const val PROGRESS_ARC_OFFSET = 60f
        const val DEFAULT_VOLUME_NUMBER_STROKE_WIDTH = 1f
        private const val MIN_WHEEL_NUMBERS_TEXT_SIZE = 24f
        private const val MAX_WHEEL_NUMBERS_TEXT_SIZE = 72f
        const val PREF_DIAL_BACKGROUND_COLOR = "dial_background_color"
        const val PREF_DIAL_SHADOW_COLOR = "dial_shadow_color"
        const val PREF_PROGRESS_BAR_COLOR = "progress_bar_color"
        const val PREF_MARKER_COLOR = "marker_color"
        const val PREF_MINOR_MARKER_COLOR = "minor_marker_color"
        const val PREF_INDICATOR_COLOR = "indicator_color"
        const val PREF_NUMBERS_COLOR = "numbers_color"
        const val PREF_BACKGROUND_ARC_COLOR = "background_arc_color"
        const val PREF_DIAL_BACKGROUND_IMAGE_PATH = "dial_background_image_path"
        const val PREF_DIAL_BACKGROUND_GIF_PATH = "dial_background_gif_path"
        const val PREF_DIAL_BACKGROUND_FULL_GIF_PATH = "dial_background_full_gif_path"
        const val PREF_COLOR_KEYS = "color_presets"
        const val PREF_DIAL_SHADOW_RADIUS_PROGRESS = "dial_shadow_radius_progress"
        const val PREF_DIAL_INTERNAL_SHADOW_ENABLED = "dial_internal_shadow_enabled"
        const val PREF_DIAL_INTERNAL_SHADOW_COLOR = "dial_internal_shadow_color"
        const val PREF_SYNC_SHADOW_WITH_BACKGROUND = "sync_shadow_with_background"
        const val PREF_SYNC_SHADOW_COLOR = "sync_shadow_color"
        const val PREF_DIAL_INTERNAL_SHADOW_WIDTH_PROGRESS = "dial_internal_shadow_width_progress"
        const val DEFAULT_DIAL_INTERNAL_SHADOW_WIDTH_PROGRESS = 75
        const val PREF_VOLUME_NUMBER_FONT = "volume_number_font"
        const val PREF_WHEEL_NUMBERS_FONT = "wheel_numbers_font"
        const val PREF_WHEEL_NUMBERS_SIZE_PROGRESS = "wheel_numbers_size_progress"
        const val PREF_VOLUME_NUMBER_COLOR = "volume_number_color"
        const val PREF_VOLUME_NUMBER_STROKE_ENABLED = "volume_number_stroke_enabled"
        const val PREF_VOLUME_NUMBER_STROKE_WIDTH = "volume_number_stroke_width"
        val DEFAULT_VOLUME_NUMBER_COLOR = Color.WHITE
        const val PREF_DIAL_OUTLINE_ENABLED = "dial_outline_enabled"
        const val PREF_DIAL_OUTLINE_COLOR = "dial_outline_color"
        const val PREF_DIAL_OUTLINE_THICKNESS_PROGRESS = "dial_outline_thickness_progress"
        val DEFAULT_DIAL_SHADOW_COLOR = Color.argb(50, 0, 0, 0)
        val DEFAULT_DIAL_INTERNAL_SHADOW_COLOR = Color.argb(50, 0, 0, 0)
        val DEFAULT_PROGRESS_BAR_COLOR = "#FFFFFF".toColorInt()
        val DEFAULT_NUMBERS_COLOR = "#8A8A8E".toColorInt()
        val DEFAULT_BACKGROUND_ARC_COLOR = "#636366".toColorInt()
        val DEFAULT_DIAL_OUTLINE_COLOR = Color.BLACK // Default to black
        const val DEFAULT_DIAL_SHADOW_RADIUS_PROGRESS = 30

        /**
         * A fixed 256 px sketch of the dial for a colour map; missing keys use the defaults.
         */
        fun generatePreviewBitmap(context: Context, colors: Map<String, Int>): Bitmap {
            val size = 256
            val bitmap = createBitmap(size, size)
            val canvas = Canvas(bitmap)
            val center = size / 2f
            val radius = size / 2f * 0.8f

            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = colors[PREF_DIAL_BACKGROUND_COLOR] ?: DEFAULT_DIAL_BACKGROUND_COLOR }
            canvas.drawCircle(center, center, radius, bgPaint)

            val bgArcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 20f; color = colors[PREF_BACKGROUND_ARC_COLOR] ?: DEFAULT_BACKGROUND_ARC_COLOR }
            val arcRect = RectF(center - radius * 0.9f, center - radius * 0.9f, center + radius * 0.9f, center + radius * 0.9f)
            canvas.drawArc(arcRect, 0f, 360f, false, bgArcPaint)

            val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 20f; strokeCap = Paint.Cap.ROUND; color = colors[PREF_PROGRESS_BAR_COLOR] ?: DEFAULT_PROGRESS_BAR_COLOR }
            // The progress arc here is the right half, from the top clockwise to the bottom.
            canvas.drawArc(arcRect, -90f, 180f, false, progressPaint)

            val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = colors[PREF_MARKER_COLOR] ?: DEFAULT_MARKER_COLOR }
            for (i in 0..4) {
                val angle = Math.toRadians((-45f + i * 45f).toDouble()).toFloat()
                val startX = center + (radius * 0.7f) * cos(angle)
                val startY = center + (radius * 0.7f) * sin(angle)
                val endX = center + (radius * 0.9f) * cos(angle)
                val endY = center + (radius * 0.9f) * sin(angle)
                canvas.drawLine(startX, startY, endX, endY, markerPaint)
            }
            return bitmap
        }

        /**
         * Colour keys only; the key list and the defaults map below cover the same eleven keys.
         */
        val ALL_COLOR_PREF_KEYS = listOf(
            PREF_DIAL_BACKGROUND_COLOR, PREF_DIAL_SHADOW_COLOR,
            PREF_PROGRESS_BAR_COLOR, PREF_MARKER_COLOR, PREF_MINOR_MARKER_COLOR, PREF_INDICATOR_COLOR,
            PREF_NUMBERS_COLOR, PREF_BACKGROUND_ARC_COLOR, PREF_VOLUME_NUMBER_COLOR, PREF_DIAL_INTERNAL_SHADOW_COLOR,
            PREF_DIAL_OUTLINE_COLOR
        )

        /**
         * These must stay above ALL_COLOR_PREF_DEFAULTS; companion vals initialise in order, and
         * an earlier reference would read 0.
         */
        val DEFAULT_DIAL_BACKGROUND_COLOR = "#1C1C1E".toColorInt()
        val DEFAULT_MARKER_COLOR = Color.RED
        val DEFAULT_MINOR_MARKER_COLOR = "#505052".toColorInt()
        val DEFAULT_INDICATOR_COLOR = Color.RED
        // Each of ALL_COLOR_PREF_KEYS with the default the app reads it with.
        val ALL_COLOR_PREF_DEFAULTS = mapOf(
            PREF_DIAL_BACKGROUND_COLOR to DEFAULT_DIAL_BACKGROUND_COLOR, PREF_DIAL_SHADOW_COLOR to DEFAULT_DIAL_SHADOW_COLOR,
            PREF_PROGRESS_BAR_COLOR to DEFAULT_PROGRESS_BAR_COLOR, PREF_MARKER_COLOR to DEFAULT_MARKER_COLOR,
            PREF_MINOR_MARKER_COLOR to DEFAULT_MINOR_MARKER_COLOR, PREF_INDICATOR_COLOR to DEFAULT_INDICATOR_COLOR,
            PREF_NUMBERS_COLOR to DEFAULT_NUMBERS_COLOR, PREF_BACKGROUND_ARC_COLOR to DEFAULT_BACKGROUND_ARC_COLOR,
            PREF_VOLUME_NUMBER_COLOR to DEFAULT_VOLUME_NUMBER_COLOR, PREF_DIAL_INTERNAL_SHADOW_COLOR to DEFAULT_DIAL_INTERNAL_SHADOW_COLOR,
            PREF_DIAL_OUTLINE_COLOR to DEFAULT_DIAL_OUTLINE_COLOR
        )
    }

    /**
     * This block runs after every property initializer in the class, because it is declared last.
     * If it moved above a declaration such as isMirrorVideo or touchDownAnimator, that initializer
     * would run later and overwrite or skip what this block sets up.
     */
    init {
        // setShadowLayer on the background circle is drawn only in software on
        // hardware-accelerated canvases before API 28, so the whole view uses a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // These reads happen before the paint styles are set below. Colours and shadow do not
        // depend on them.
        reloadColorsFromPrefs()
        loadAndSetBackgroundFromPrefs()

        backgroundPaint.style = Paint.Style.FILL
        progressPaint.style = Paint.Style.STROKE; progressPaint.strokeWidth = 24f; progressPaint.strokeCap = Paint.Cap.ROUND
        outlinePaint.style = Paint.Style.STROKE; outlinePaint.strokeCap = Paint.Cap.ROUND
        markerPaint.style = Paint.Style.STROKE; markerPaint.strokeWidth = 4f
        minorMarkerPaint.style = Paint.Style.STROKE; minorMarkerPaint.strokeWidth = 2f
        indicatorPaint.style = Paint.Style.FILL; indicatorPaint.strokeWidth = 7f; indicatorPaint.strokeCap = Paint.Cap.ROUND

        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        useVolumeSteps = prefs.getBoolean("volume_steps_enabled", false)
        isInternalShadowEnabled = prefs.getBoolean(PREF_DIAL_INTERNAL_SHADOW_ENABLED, false)
        internalShadowWidthProgress = prefs.getInt(PREF_DIAL_INTERNAL_SHADOW_WIDTH_PROGRESS, DEFAULT_DIAL_INTERNAL_SHADOW_WIDTH_PROGRESS)
        isOutlineEnabled = prefs.getBoolean(PREF_DIAL_OUTLINE_ENABLED, false)
        outlineThicknessProgress =
            prefs.getInt(PREF_DIAL_OUTLINE_THICKNESS_PROGRESS, 50)
        isMirrorVideo = prefs.getBoolean("mirror_video", false)
        updateOutlineThickness(outlineThicknessProgress)

        val numbersSizeProgress = prefs.getInt(PREF_WHEEL_NUMBERS_SIZE_PROGRESS, 50)
        val newTextSize = MIN_WHEEL_NUMBERS_TEXT_SIZE + ((numbersSizeProgress / 100f) * (MAX_WHEEL_NUMBERS_TEXT_SIZE - MIN_WHEEL_NUMBERS_TEXT_SIZE))
        numbersPaint.textSize = newTextSize

        numbersPaint.textAlign = Paint.Align.CENTER
        numbersPaint.typeface = when (prefs.getString(PREF_WHEEL_NUMBERS_FONT, "ntype")) {
            "ntypebold" -> ntypeBold
            "ndot" -> ndot
            "ndotbold" -> ndot
            else -> ntype
        }
        // Kept in step with updateWheelNumbersFont so both paths pick the same face.
        numbersPaint.isFakeBoldText = (prefs.getString(PREF_WHEEL_NUMBERS_FONT, "ntype") == "ndotbold")

        // Set up the background arc paint
        backgroundArcPaint.style = Paint.Style.STROKE
        backgroundArcPaint.strokeWidth = 24f
        backgroundArcPaint.strokeCap = Paint.Cap.ROUND
    }

}
