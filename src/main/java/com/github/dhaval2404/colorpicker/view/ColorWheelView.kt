package com.github.dhaval2404.colorpicker.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class ColorWheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    // Center coordinates.
    private var centerX = 0f
    private var centerY = 0f

    // Radius of the color wheel.
    private var radius = 0f

    // Hue colors map to shades.
    private var huePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Black & white color map to shades.
    private var shadePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Set color with Hue values.
    private var hueColors = intArrayOf(

        // Red
        0xffff0000.toInt(),
        // Magenta
        0xffff00ff.toInt(),
        // Blue
        0xff0000ff.toInt(),
        // Cyan
        0xff00ffff.toInt(),
        // Green
        0xff00ff00.toInt(),
        // Yellow
        0xffffff00.toInt(),
        // Red
        0xffff0000.toInt()
    )

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(centerX, centerY, radius, huePaint)
        // Drawn after the hue circle so the white-to-transparent layer sits on top; reversing the
        // order would cover the hues.
        canvas.drawCircle(centerX, centerY, radius, shadePaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        radius = min(
            (w - paddingLeft - paddingRight),
            (h - paddingTop - paddingBottom)
        ) * 0.5f

        // Padding wider than the view makes the radius negative; the center and shaders then keep
        // their previous values.
        if (radius < 0) return

        // The center comes from the full size, not the padded area.
        centerX = w * 0.5f
        centerY = h * 0.5f

        // With null positions the seven colors spread evenly, 60 degrees apart; red at both ends
        // closes the wheel without a seam.
        huePaint.shader = SweepGradient(centerX, centerY, hueColors, null)

        // Center is color white, fading to transparent at the edge.
        // Use clamp mode.
        shadePaint.shader =
            RadialGradient(centerX, centerY, radius, -0x1, 0xffffff, Shader.TileMode.CLAMP)
    }
}
