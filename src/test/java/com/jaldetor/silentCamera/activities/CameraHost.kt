package com.jaldetor.silentCamera.activities

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import com.jaldetor.silentCamera.camera.CameraController
import kotlinx.android.synthetic.main.activity_camera.magicCameraView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The host the camera screen runs on here: a stand-in back and front camera in Robolectric's
 * CameraManager, the app started from its manifest, and the GL thread's part of MagicCameraView
 * called by the run itself (there is no GL renderer; GL calls are no-ops).
 */
object CameraHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)

    /** Adds the cameras and clears what the last run left in the app's singletons. */
    fun install() {
        CameraController.instance = CameraController()
        CameraActivity.intentCaptureMode = false
        CameraActivity.rotationAngle = 0f
        val manager = app.getSystemService(CameraManager::class.java)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(c).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_ORIENTATION, if (facing == CameraCharacteristics.LENS_FACING_BACK) 90 else 270)
                set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
                set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
                set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(Size(640, 480)).addOutputSize(Size(1440, 1080)).addOutputSize(Size(1920, 1080)).build())
            }
            shadowOf(manager).addCamera(id, c)
        }
    }

    /** Starts the activity the manifest names for the intent (the launcher when none is given). */
    fun start(intent: Intent? = null, grant: Boolean = true): CameraActivity {
        // Activities get display-bound contexts, as on a device (CameraActivity reads its display).
        System.setProperty("robolectric.createActivityContexts", "true")
        if (grant) shadowOf(app).grantPermissions(*permissions)
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<CameraActivity>
        return Robolectric.buildActivity(cls, launch).setup().get()
    }

    /** The GL thread's start: surface created and sized, which opens the camera; waits for its session. */
    fun openPreview(a: CameraActivity) {
        val v = a.magicCameraView
        v.onSurfaceCreated(null, null)
        v.onSurfaceChanged(null, v.width, v.height)
        waitFor { field(CameraController.instance, "captureSession") != null }
    }

    /** One frame on the GL thread, then the UI thread's share. */
    fun drawFrame(a: CameraActivity) {
        a.magicCameraView.onDrawFrame(null)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (other threads do part of the work). */
    fun waitFor(condition: () -> Boolean) {
        repeat(750) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    fun field(o: Any, name: String, cls: Class<*> = o.javaClass): Any? =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(o)
}
