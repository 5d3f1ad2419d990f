package com.fennevia.novolume

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Draws the text twice when stroke is on: once as an outline in strokeColor, then the normal fill
 * over it, so the outline shows only outside the glyphs.
 */
class StrokedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var isStrokeEnabled: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
                requestLayout()
            }
        }

    var strokeColor: Int = 0
        set(value) {
            if (field != value) {
                field = value
                if (isStrokeEnabled) invalidate()
            }
        }

    var strokeWidthValue: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                if (isStrokeEnabled) {
                    invalidate()
                    requestLayout()
                }
            }
        }

    override fun onDraw(canvas: Canvas) {
        // A width of zero or less falls back to a plain fill, and the paint is reset in case an
        // earlier stroked pass left it in STROKE mode.
        if (!isStrokeEnabled || strokeWidthValue <= 0) {
            // Just draw the text normally if stroke is disabled
            paint.strokeWidth = 0f
            paint.style = Paint.Style.FILL
            super.onDraw(canvas)
            return
        }

        // The text colors are saved before setTextColor swaps them, because the fill pass must use
        // the caller's colors, a state list included.
        val fillColors = textColors
        val style = paint.style

        // Draw stroke first
        setTextColor(strokeColor)
        paint.strokeWidth = strokeWidthValue
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        super.onDraw(canvas)

        // Then draw fill
        setTextColor(fillColors)
        // Stroke width goes back to zero before the fill pass so the fill is not widened by the
        // outline width.
        paint.strokeWidth = 0f
        paint.style = Paint.Style.FILL
        super.onDraw(canvas)

        // Restore style
        paint.style = style
    }
}
