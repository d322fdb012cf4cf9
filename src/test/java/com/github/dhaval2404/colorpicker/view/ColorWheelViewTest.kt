/*
 * Draws ColorWheelView into a 200x200 bitmap under Robolectric's native graphics and samples its
 * pixels. The centre must be near white, and three points on the rim must be red, blue and green.
 */
package com.github.dhaval2404.colorpicker.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ColorWheelViewTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun colorWheelDrawsWhiteCentreAndHuesAtTheRim() {
        val wheel = ColorWheelView(RuntimeEnvironment.getApplication())
        // Laid out at the bitmap's 200x200 size, so the wheel's centre is pixel (100, 100).
        wheel.layout(0, 0, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        wheel.draw(Canvas(bitmap))

        val centre = bitmap.getPixel(100, 100)
        assertTrue(Color.red(centre) > 245 && Color.green(centre) > 245 && Color.blue(centre) > 245)
        fun rim(degrees: Double): Int {
            // Samples at radius 92, just inside the 100 px half-width. Bitmap y grows downward, so
            // angles run clockwise: 120° gives (100 - 46, 100 + 79.7), which truncates to pixel
            // (54, 179).
            val r = 92.0; val a = Math.toRadians(degrees)
            return bitmap.getPixel((100 + r * cos(a)).toInt(), (100 + r * sin(a)).toInt())
        }
        val red = rim(0.0); val blue = rim(120.0); val green = rim(240.0)
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60)
        assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 60 && Color.green(blue) < 60)
        assertTrue(Color.green(green) > 200 && Color.red(green) < 60 && Color.blue(green) < 60)
    }
}
