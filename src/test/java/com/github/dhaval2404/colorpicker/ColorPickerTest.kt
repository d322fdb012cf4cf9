package com.github.dhaval2404.colorpicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.github.dhaval2404.colorpicker.view.ColorWheelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ColorPickerTest {

    @Test
    fun bottomSheetMarksDefaultAndHandsOnThePickedCard() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var picked: Pair<Int, String>? = null
        b_2.a_2(activity).b(R.string.app_name).a(com.github.dhaval2404.colorpicker.j.a_2.SQAURE).a(Color.rgb(255, 182, 77))
            .a { color: Int, hex: String -> picked = color to hex }
            .a(activity.supportFragmentManager)
        ShadowLooper.idleMainLooper()
        val sheet = activity.supportFragmentManager.findFragmentByTag(b_2.TAG) as b_2
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.colorList)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val cards = (0 until list.childCount).map { list.getChildAt(it) as CardView }
        val checked = cards.filter { it.findViewById<View>(R.id.checkIcon).visibility == View.VISIBLE }
        // The default colour is the one marked; SQAURE gives the small radius
        assertEquals(listOf(Color.rgb(255, 182, 77)), checked.map { it.cardBackgroundColor.defaultColor })
        assertEquals(activity.resources.getDimension(R.dimen.color_card_square_radius), cards[0].radius, 0f)

        cards[2].performClick()
        sheet.requireView().findViewById<View>(R.id.positiveButton).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Color.parseColor("#F44336") to "#F44336", picked)
        assertTrue(activity.supportFragmentManager.findFragmentByTag(b_2.TAG) == null)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun colorWheelDrawsWhiteCentreAndHuesAtTheRim() {
        val wheel = ColorWheelView(RuntimeEnvironment.getApplication())
        wheel.layout(0, 0, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        wheel.draw(Canvas(bitmap))

        val centre = bitmap.getPixel(100, 100)
        assertTrue(Color.red(centre) > 245 && Color.green(centre) > 245 && Color.blue(centre) > 245)
        fun rim(degrees: Double): Int {
            val r = 92.0; val a = Math.toRadians(degrees)
            return bitmap.getPixel((100 + r * cos(a)).toInt(), (100 + r * sin(a)).toInt())
        }
        val red = rim(0.0); val blue = rim(120.0); val green = rim(240.0)
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60)
        assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 60 && Color.green(blue) < 60)
        assertTrue(Color.green(green) > 200 && Color.red(green) < 60 && Color.blue(green) < 60)
    }
}
