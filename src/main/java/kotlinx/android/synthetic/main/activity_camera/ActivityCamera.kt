// The views of layout activity_camera that CameraActivity uses, one property per view id
// (what the Kotlin Android Extensions plugin generated for `import ...activity_camera.*`).
package kotlinx.android.synthetic.main.activity_camera

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jaldetor.silentCamera.R
import com.jaldetor.silentCamera.magicfilter.widget.MagicCameraView

/**
 * Each property runs findViewById on every read and caches nothing. If the activity's current
 * content view lacks the id, for example before setContentView, the !! makes the read throw
 * NullPointerException instead of returning null.
 */
val Activity.parent_layout: ConstraintLayout get() = findViewById(R.id.parent_layout)!!
/**
 * The declared type fixes findViewById's type parameter, so a layout view of another class fails
 * with ClassCastException when read.
 */
val Activity.magicCameraView: MagicCameraView get() = findViewById(R.id.magicCameraView)!!

val Activity.btn_camera_flash: ImageView get() = findViewById(R.id.btn_camera_flash)!!
val Activity.btn_screen_size: ImageView get() = findViewById(R.id.btn_screen_size)!!
val Activity.btn_more_menu: ImageView get() = findViewById(R.id.btn_more_menu)!!
val Activity.btn_configuration: ImageView get() = findViewById(R.id.btn_configuration)!!
val Activity.btn_open_gallery: ImageView get() = findViewById(R.id.btn_open_gallery)!!
val Activity.btn_camera_shutter: ImageView get() = findViewById(R.id.btn_camera_shutter)!!
val Activity.btn_camera_switch: ImageView get() = findViewById(R.id.btn_camera_switch)!!
val Activity.btn_timer: ImageView get() = findViewById(R.id.btn_timer)!!

val Activity.btn_picture: TextView get() = findViewById(R.id.btn_picture)!!
val Activity.btn_video: TextView get() = findViewById(R.id.btn_video)!!
/**
 * These four are typed only as View, so callers get click and visibility handling but no
 * widget-specific API.
 */
val Activity.btn_screen_34: View get() = findViewById(R.id.btn_screen_34)!!
val Activity.btn_screen_916: View get() = findViewById(R.id.btn_screen_916)!!
val Activity.btn_screen_11: View get() = findViewById(R.id.btn_screen_11)!!
val Activity.btn_screen_full: View get() = findViewById(R.id.btn_screen_full)!!

val Activity.layout_more_menu: LinearLayout get() = findViewById(R.id.layout_more_menu)!!
val Activity.layout_screen_size: LinearLayout get() = findViewById(R.id.layout_screen_size)!!
val Activity.layout_picture_video: LinearLayout get() = findViewById(R.id.layout_picture_video)!!
val Activity.layout_timer: LinearLayout get() = findViewById(R.id.layout_timer)!!
val Activity.layout_grids: LinearLayout get() = findViewById(R.id.layout_grids)!!
val Activity.layout_mirror: LinearLayout get() = findViewById(R.id.layout_mirror)!!

/**
 * Code that reads these often, such as a timer updating its text, repeats the lookup each time;
 * keeping the result in a local avoids that.
 */
val Activity.text_timer: TextView get() = findViewById(R.id.text_timer)!!
val Activity.text_video_timer: TextView get() = findViewById(R.id.text_video_timer)!!
val Activity.zoom_layout: LinearLayout get() = findViewById(R.id.zoom_layout)!!
/**
 * Typed as SeekBar, so callers can attach change listeners and set progress or max directly.
 */
val Activity.zoom_seek_bar: SeekBar get() = findViewById(R.id.zoom_seek_bar)!!
val Activity.brightness_layout: LinearLayout get() = findViewById(R.id.brightness_layout)!!
val Activity.brightness_seek_bar: SeekBar get() = findViewById(R.id.brightness_seek_bar)!!
