package com.fennevia.novolume

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Picks hue (left to right) and saturation (full at top, none at bottom); brightness and alpha have sliders of
 * their own in CustomColorPickerDialog.
 */
class MyColorPickerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Brightness, hsv[2], always stays 1. Colours are reported at full brightness, and the
     * dialog's slider applies the real value.
     */
    private val hsv = floatArrayOf(0f, 1f, 1f)
    private var onColorSelected: ((Int) -> Unit)? = null
    private val huePaint = Paint()
    private val saturationPaint = Paint()
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 6f; color = Color.BLACK
    }

    fun setColor(color: Int) {
        val colorHsv = FloatArray(3)
        Color.colorToHSV(color, colorHsv)
        // The given colour's brightness is dropped. Only hue and saturation move the marker.
        hsv[0] = colorHsv[0]; hsv[1] = colorHsv[1]
        invalidate()
    }

    fun setOnColorSelectedListener(listener: (Int) -> Unit) { onColorSelected = listener }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Seven stops at 0, 60 … 360 degrees, spread evenly by the null positions. The strip
        // therefore starts and ends on red.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        huePaint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, hues, null, Shader.TileMode.CLAMP)
        // Drawn over the hue strip, this fades from clear at the top to white at the bottom. That
        // matches saturation 1 at y = 0 and 0 at the bottom.
        saturationPaint.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), huePaint)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), saturationPaint)
        // For example, hue 180 and saturation 0.75 on a 400×200 view puts the marker at (200, 50).
        canvas.drawCircle(hsv[0] / 360f * width, (1f - hsv[1]) * height, 16f, markerPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            // Drags past the edges are clamped, so they pick the edge colours instead of leaving
            // the 0..360 and 0..1 ranges.
            hsv[0] = (event.x / width).coerceIn(0f, 1f) * 360f
            hsv[1] = 1f - (event.y / height).coerceIn(0f, 1f)
            invalidate()
            onColorSelected?.invoke(Color.HSVToColor(floatArrayOf(hsv[0], hsv[1], 1f)))
        }
        // Every event is claimed, so MOVE events keep arriving after DOWN.
        return true
    }
}
