/*
 * Drives CameraActivity end to end under Robolectric with native graphics. Each test gets fresh
 * camera singletons and two cameras from CameraHost.install, then starts the activity through
 * CameraHost.start. It then plays the GL thread itself: openPreview opens the camera and waits for
 * a capture session, and drawFrame runs one onDrawFrame, which is when a requested photo is taken.
 * Results are read from MediaStore rows, from the controller's CaptureRequest.Builder, from
 * preferences and from shadow activities and dialogs.
 */
package com.jaldetor.silentCamera.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.doAfterTextChanged
import androidx.preference.PreferenceManager
import com.jaldetor.silentCamera.R
import com.jaldetor.silentCamera.ads.GlideImageLoader
import com.yanzhenjie.album.app.presenters.AlbumActivity
import gallery.album.core.AlbumApp
import com.jaldetor.silentCamera.activities.CameraHost.app
import com.jaldetor.silentCamera.activities.CameraHost.drawFrame
import com.jaldetor.silentCamera.activities.CameraHost.field
import com.jaldetor.silentCamera.activities.CameraHost.idle
import com.jaldetor.silentCamera.activities.CameraHost.openPreview
import com.jaldetor.silentCamera.activities.CameraHost.permissions
import com.jaldetor.silentCamera.activities.CameraHost.start
import com.jaldetor.silentCamera.activities.CameraHost.waitFor
import com.jaldetor.silentCamera.camera.CameraController
import com.jaldetor.silentCamera.magicfilter.widget.MagicCameraView
import com.jaldetor.silentCamera.magicfilter.widget.crop.BaseCropSurfaceView
import com.jaldetor.silentCamera.preview.PreviewDialogFragment
import kotlinx.android.synthetic.main.activity_camera.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.nio.FloatBuffer
import java.time.Duration
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraActivityTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /** Name and folder of each photo in MediaStore (Robolectric's own media provider). */
    private fun photos(): List<Pair<String, String>> = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList() }

    /**
     * Checks for the JPEG start-of-image marker 0xFF 0xD8; the length check guards the two index
     * reads.
     */
    private fun isJpeg(bytes: ByteArray) = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    /**
     * Runs before every test, so each one starts with a new CameraController and reset
     * CameraActivity statics instead of whatever the previous test left.
     */
    @Before
    fun setUp() = CameraHost.install()

    /**
     * Reads the controller's private requestBuilder by reflection and returns the value set on it
     * for the key, or null when none was set.
     */
    private fun <T> request(key: CaptureRequest.Key<T>): T? =
        (field(CameraController.instance, "requestBuilder") as CaptureRequest.Builder).get(key)

    /**
     * Glide keeps its current target in this view tag, so a new thumbnail load gives a different
     * object; the shutter test compares identity to know that the save has finished.
     */
    private fun galleryThumbnail(a: CameraActivity) = a.btn_open_gallery.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)

    @Test
    fun launchOpensTheCameraAndAppliesTheSavedRatioAndGrid() {
        // Written before start so the activity reads a square ratio, a visible grid and a
        // date-time stamp at launch.
        prefs.edit().putString("ratio", "R_11").putBoolean("lines", true)
            .putString(app.getString(R.string.TIMESTAMP_KEY), "datetime").apply()
        val a = start()
        openPreview(a)
        assertTrue(CameraController.instance.isCameraOpen)
        drawFrame(a)
        assertTrue(MagicCameraView.dateText.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
        assertTrue(MagicCameraView.textWidth > 0)
        val preview = a.magicCameraView.layoutParams
        assertEquals(preview.width, preview.height)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.grid_lines).visibility)
    }

    @Test
    fun missingPermissionsAreAskedAndADenialShowsTheDialog() {
        // Permissions are not granted, so the activity has to ask for them at launch.
        val a = start(grant = false)
        // The system's permission screen answers through the activity's result, as on a device.
        fun deny(): AlertDialog {
            val ask = shadowOf(a).nextStartedActivityForResult.intent
            assertArrayEquals(permissions, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
            shadowOf(a).receiveResult(ask, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED, 0, 0)))
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        // Idles after the click so that whatever the button posts to the main looper runs before
        // the next check.
        fun AlertDialog.press(button: Int) = getButton(button).performClick().also { idle() }
        // may still be asked: the dialog asks again
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permissions[0], true)
        val dialog = deny()
        assertEquals(app.getString(R.string.permission_message), shadowOf(dialog).message)
        // While the rationale may still be shown, the positive button just asks again, so the next
        // deny finds a new request.
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        // denied for good: the dialog opens the app's settings; back from them it asks again
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permissions[0], false)
        deny().press(DialogInterface.BUTTON_POSITIVE)
        // With the rationale off, the positive button starts the app's details settings for a
        // result instead.
        val settings = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null)
        deny().press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
    }

    @Test
    fun shutterAndVolumeKeySaveAPhotoThroughMediaStore() {
        val a = start()
        openPreview(a)
        // The same checks run once for the on-screen shutter and once for the volume-up key.
        for (press in listOf({ a.btn_camera_shutter.performClick() }, { a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null) })) {
            // The first pass saves at 0°. The second saves at 90° because a photo now exists, so
            // both output orientations are covered.
            CameraActivity.rotationAngle = if (photos().isEmpty()) 0f else 90f
            val before = photos().size
            val thumbnail = galleryThumbnail(a)
            press()
            // A press only marks a photo as requested; the capture itself happens in the next
            // onDrawFrame.
            assertTrue(a.magicCameraView.photoRequested)
            drawFrame(a)
            // Saving finishes off the main thread, and the gallery thumbnail changing is the sign
            // that it is done.
            waitFor { galleryThumbnail(a) !== thumbnail }
            val (name, folder) = photos().last()
            assertEquals(before + 1, photos().size)
            // The name is IMG_, eight digits, an underscore, six digits and .jpg. RELATIVE_PATH
            // may end in a slash, hence the trimEnd on the folder.
            assertTrue(name, name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
            assertEquals("DCIM/SilentCam", folder.trimEnd('/'))
            val jpeg = app.contentResolver.openInputStream(CameraActivity.mediaStoreUri!!)!!.use { it.readBytes() }
            assertTrue(isJpeg(jpeg))
            // the frame is the preview's size, turned by the device's orientation
            val size = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).run { width to height }
            val frame = a.magicCameraView.run { width to height }
            // For example, a W×H preview gives a W×H image at 0° and an H×W one at 90°.
            assertEquals(if (CameraActivity.rotationAngle == 0f) frame else frame.second to frame.first, size)
            Thread.sleep(1000) // the shutter ignores a press within a second of the last
        }
    }

    @Test
    fun sdCardSavingWithoutACardSavesOnThePrimaryVolume() {
        // The SD card is chosen, but this test adds no storage volumes, so no card exists.
        prefs.edit().putString("save_location", "sd_card").apply()
        val a = start()
        openPreview(a)
        a.btn_camera_shutter.performClick()
        drawFrame(a)
        waitFor { photos().size == 1 }
        assertEquals("external", CameraActivity.mediaStoreUri!!.pathSegments[0])
    }

    @Test
    fun withoutAutoSaveThePreviewDialogSavesSharesOrDiscards() {
        // With auto_save off, a capture opens PreviewDialogFragment and writes nothing until one
        // of its buttons decides.
        prefs.edit().putBoolean("auto_save", false).apply()
        val a = start()
        openPreview(a)
        // Idles first so the dialog's fragment transaction has committed; last() picks the newest
        // dialog when several have been shown.
        fun press(button: Int) {
            idle()
            a.supportFragmentManager.fragments.filterIsInstance<PreviewDialogFragment>().last()
                .requireView().findViewById<View>(button).performClick()
        }
        a.btn_camera_shutter.performClick()
        drawFrame(a)
        assertEquals(0, photos().size)
        press(R.id.dialog_preview_save)
        waitFor { photos().size == 1 }
        // Calling onPhotoCaptured directly with a small bitmap opens a fresh preview dialog
        // without another camera capture.
        a.onPhotoCaptured(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        press(R.id.dialog_preview_share)
        waitFor { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // Share saved its photo as well as starting the chooser, hence two rows.
        assertEquals(2, photos().size)
        a.onPhotoCaptured(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        press(R.id.dialog_preview_back)
        // Back discards the photo. The pause lets any late background save show up before the
        // count is checked again, and no preview dialog may remain.
        Thread.sleep(200)
        idle()
        assertEquals(2, photos().size)
        assertTrue(a.supportFragmentManager.fragments.none { it is PreviewDialogFragment })
    }

    @Test
    fun theTimerCyclesAndCapturesAfterTheCountdown() {
        val a = start()
        openPreview(a)
        // Each tap steps the timer through 3 s, 5 s, 10 s, off and round again, ending on 3 s for
        // the countdown below.
        for (icon in listOf(R.drawable.ic_timer_3s, R.drawable.ic_timer_5s, R.drawable.ic_timer_10s, R.drawable.ic_timer_0s, R.drawable.ic_timer_3s)) {
            a.layout_timer.performClick()
            assertEquals(icon, shadowOf(a.btn_timer.drawable).createdFromResId)
        }
        val shown = mutableListOf<String>()
        a.text_timer.doAfterTextChanged { shown += it.toString() }
        a.btn_camera_shutter.performClick()
        // on a device the first tick comes a little after the start
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        idle()
        assertEquals(listOf("3"), shown)
        // By 2516 ms on the clock the countdown has shown 3, 2 and 1 but not yet captured. One
        // more second ends it, requests the photo and hides the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(View.VISIBLE, a.text_timer.visibility)
        assertEquals(listOf("3", "2", "1"), shown)
        assertFalse(a.magicCameraView.photoRequested)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(a.magicCameraView.photoRequested)
        assertEquals(View.GONE, a.text_timer.visibility)
    }

    @Test
    fun controlsReachTheCameraAndTheLayout() {
        val a = start()
        openPreview(a)
        val camera = CameraController.instance
        a.btn_camera_flash.performClick()
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, request(CaptureRequest.FLASH_MODE))
        // the crop narrows to the array over the maximum zoom (4x of 4000x3000), centred
        a.zoom_seek_bar.progress = 100
        // 4000/4 = 1000 px wide, centred on x 2000, gives 1500 to 2500; the height is cut the same
        // way around y 1500.
        assertEquals(Rect(1500, 1124, 2500, 1876), request(CaptureRequest.SCALER_CROP_REGION))
        a.zoom_seek_bar.progress = 50
        assertEquals(20, camera.zoomPercent)
        // Zoom 20 % gives a 2504x1880 crop, about 1/1.6 of the array, still centred on (2000,
        // 1500).
        assertEquals(Rect(748, 560, 3252, 2440), request(CaptureRequest.SCALER_CROP_REGION))
        // one step of a pinch, its fingers first `from` then `to` px apart
        fun pinch(from: Float, to: Float) {
            // Builds an event with pointer i at x = 100 + i*gap and y = 300, each pointer with its
            // own id.
            fun touch(action: Int, gap: Float, pointers: Int = 2) = MotionEvent.obtain(0, 0, action, pointers,
                Array(pointers) { MotionEvent.PointerProperties().apply { id = it } },
                Array(pointers) { MotionEvent.PointerCoords().apply { x = 100 + it * gap; y = 300f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
            a.magicCameraView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0f, 1))
            a.magicCameraView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from))
            a.magicCameraView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, to))
        }
        // Spreading the fingers from 100 to 200 px zooms in one percent and moves the seek bar to
        // match; pinching from 400 to 300 brings both back.
        pinch(100f, 200f)
        assertEquals(21, camera.zoomPercent)
        assertEquals(53, a.zoom_seek_bar.progress)
        pinch(400f, 300f)
        assertEquals(20, camera.zoomPercent)
        assertEquals(50, a.zoom_seek_bar.progress)
        assertNotNull(request(CaptureRequest.SCALER_CROP_REGION))
        a.brightness_seek_bar.progress = 6
        assertEquals(2, request(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))

        a.layout_grids.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.grid_lines).visibility)
        assertTrue(prefs.getBoolean("lines", false))
        a.btn_screen_size.performClick()
        // The ratio menu is opened first. The 9:16 choice makes the preview 16/9 as tall as it is
        // wide, saves R_916 and ties the camera layout to the parent's bottom.
        a.btn_screen_916.performClick()
        val preview = a.magicCameraView.layoutParams
        assertEquals(preview.width * 16 / 9, preview.height)
        assertEquals("R_916", prefs.getString("ratio", null))
        val cameraLayout = a.findViewById<View>(R.id.camera_layout).layoutParams as ConstraintLayout.LayoutParams
        assertEquals(R.id.parent_layout, cameraLayout.bottomToBottom)

        // textureBuffer is declared on BaseCropSurfaceView, so the field is looked up there; its
        // eight floats are four x, y texture corners.
        val texture = { FloatArray(8) { (field(a.magicCameraView, "textureBuffer", BaseCropSurfaceView::class.java) as FloatBuffer).get(it) } }
        val plain = texture()
        a.layout_mirror.performClick()
        val mirrored = texture()
        // left and right corners of each edge trade places
        assertArrayEquals(floatArrayOf(plain[2], plain[3], plain[0], plain[1], plain[6], plain[7], plain[4], plain[5]), mirrored, 0f)

        a.btn_camera_switch.performClick()
        // Switching reopens the camera, so the checks wait until a capture session exists again.
        waitFor { field(camera, "captureSession") != null }
        assertTrue(camera.usingFrontCamera)
        a.btn_camera_flash.performClick()
        assertEquals(null, request(CaptureRequest.FLASH_MODE))

        // a disconnect once the session runs closes the camera and leaves the one permit
        val lock = field(camera, "cameraLock") as Semaphore
        // Taken before the disconnect so the test can join that same background thread, for at
        // most 15 s, before checking.
        val thread = field(camera, "backgroundThread") as Thread
        (field(camera, "deviceStateCallback") as CameraDevice.StateCallback).onDisconnected(field(camera, "cameraDevice") as CameraDevice)
        thread.join(15_000)
        assertFalse(camera.isCameraOpen)
        // One permit means the camera lock was released, so a later open can take it.
        assertEquals(1, lock.availablePermits())
    }

    @Test
    fun imageCaptureWritesTheCallersUriAndReturnsOk() {
        // The caller's output URI is served by a stream the test owns, so the written JPEG can be
        // read back.
        val out = Uri.parse("content://caller.app/photo.jpg")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(out, written)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply { clipData = ClipData.newRawUri("", out) }
        val a = start(intent)
        assertEquals(View.INVISIBLE, a.btn_open_gallery.visibility)
        openPreview(a)
        a.btn_camera_shutter.performClick()
        drawFrame(a)
        // One capture completes the intent: the result is OK, the activity finishes, and the
        // caller's stream holds a JPEG.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        assertTrue(isJpeg(written.toByteArray()))
    }

    @Test
    fun theOrientationListenerEndsWithTheScreen() {
        // Clears sensors left by other tests, then adds the one accelerometer the listener can
        // attach to.
        ShadowSensorManager.reset()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(app).grantPermissions(*permissions)
        System.setProperty("robolectric.createActivityContexts", "true")
        // Built directly rather than through start, to keep the controller for pause, stop and
        // destroy. Permissions and display-bound contexts are set up by hand, as start does.
        val screen = Robolectric.buildActivity(CameraActivity::class.java).setup()
        assertEquals(1, sensors.listeners.size)
        screen.pause().stop().destroy()
        assertEquals(0, sensors.listeners.size)
    }

    @Test
    fun backTwiceExits() {
        val a = start()
        a.onBackPressed()
        assertEquals(app.getString(R.string.back_button_message), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun galleryButtonOpensTheAlbum() {
        val a = start()
        a.btn_open_gallery.performClick()
        val album = shadowOf(a).nextStartedActivity
        assertEquals(AlbumActivity::class.java.name, album.component!!.className)
        // The album opens with three columns and allows up to ten selections, loading images
        // through GlideImageLoader.
        assertEquals(3, album.getIntExtra(AlbumApp.KEY_COLUMN_COUNT, 0))
        assertEquals(10, album.getIntExtra(AlbumApp.KEY_SELECT_COUNT, 0))
        assertTrue(AlbumApp.getConfig().imageLoader is GlideImageLoader)
    }

    @Test
    fun rateIsAskedAfterTheLaunchesAndACrashIsRecordedAndPassedOn() {
        val rate = app.getSharedPreferences("apprate_prefs", 0)
        // Seeds the rating counters so that this launch meets the rate dialog's conditions: first
        // launch two days ago and two earlier launches.
        rate.edit().putLong("pref_first_launch_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2))
            .putLong("pref_launch_count", 2).commit()
        var passedOn: Throwable? = null
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Installed before start, so the handler the app sets at launch finds this one as the
        // previous default and can pass the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        try {
            start()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertTrue(rate.getBoolean("pref_rate_asked", false))
            val crash = RuntimeException("crash")
            // Calls whichever default handler is current after start. It must mark the crash in
            // the rating prefs and forward the same throwable.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertTrue(rate.getBoolean("pref_app_has_crashed", false))
            assertEquals(crash, passedOn)
        } finally {
            // Restores the old handler so later tests do not run with this one.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
