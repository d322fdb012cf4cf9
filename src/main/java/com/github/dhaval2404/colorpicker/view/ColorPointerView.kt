/*
 * Draws a half-transparent ring at a movable point: assigning currentPoint stores it and requests
 * a redraw, and onDraw strokes the circle there.
 */
package com.github.dhaval2404.colorpicker.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

import com.github.dhaval2404.colorpicker.R

class ColorPointerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    private lateinit var paint: Paint

    var pointerRadius: Float = 8f

    init {
        alpha = 0.5f
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.colorPointer)
            style = Paint.Style.STROKE
            // Stroke width copies pointerRadius only once, here, so later pointerRadius changes
            // resize the ring but not its width.
            strokeWidth = pointerRadius
        }
    }

    var currentPoint: PointF = PointF()
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        currentPoint.let {
            // Ring radius is two thirds of pointerRadius: the default 8 gives 5.28.
            canvas.drawCircle(it.x, it.y, pointerRadius * 0.66f, paint)
        }
    }
}
