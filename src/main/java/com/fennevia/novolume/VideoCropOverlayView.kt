package com.fennevia.novolume

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class VideoCropOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val framePaint: Paint
    private val cropRect: RectF

    internal var centerX: Float = 0f
        private set
    private var centerY: Float = 0f
    private var circleRadius: Float = 0f

    var isRightSide: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {
        framePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = 4f
        }
        cropRect = RectF()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val sizeProgress = prefs.getInt("overlay_size_progress", 54)
        // Progress 0..100 maps to 180..385 dp, then is converted to pixels. With the default 54 at
        // density 2 this gives (180 + 110.7) * 2 = 581.4 px.
        val size = (180f + (sizeProgress / 100f) * 205f) * resources.displayMetrics.density
        // Radius is half the overlay size minus a fixed offset
        circleRadius = (size / 2f) - 95f
        // Before the first layout, the center and radius are both zero, so drawing and getCropRect
        // give an empty rect at the origin.
        centerX = w / 2f
        centerY = h / 2f
        cropRect.set(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius, centerY + circleRadius)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val arcRect = RectF(
            centerX - circleRadius,
            centerY - circleRadius,
            centerX + circleRadius,
            centerY + circleRadius
        )

        // Draw only half circle (semi-circle) with straight line divider
        if (isRightSide) {
            // A start of 90 degrees with a 180 degree sweep runs clockwise from bottom to top
            // through the left, so the visible half faces left.
            canvas.drawArc(arcRect, 90f, 180f, false, framePaint)
        } else {
            // A start of -90 degrees runs from top to bottom through the right.
            canvas.drawArc(arcRect, -90f, 180f, false, framePaint)
        }

        // Draw straight vertical line as divider
        canvas.drawLine(centerX, centerY - circleRadius, centerX, centerY + circleRadius, framePaint)
    }

    /**
     * This rebuilds the rect from the stored center and radius. It only follows size changes that
     * onSizeChanged has already recorded.
     */
    fun getCropRect(): RectF {
        cropRect.set(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius, centerY + circleRadius)
        return RectF(cropRect) // Return a copy to avoid external modification
    }

    fun getCropSize(): Float = circleRadius * 2
}
