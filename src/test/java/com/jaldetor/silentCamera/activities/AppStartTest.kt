package com.jaldetor.silentCamera.activities

import android.graphics.Bitmap
import android.graphics.Canvas
import com.jaldetor.silentCamera.camera.CameraController
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the manifest does (MyApplication, then the launcher CameraActivity) on the
 * stand-in camera, runs the GL thread's part, and writes the screen to target/camera-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStartTest {
    @Test
    fun startsTheAppAndWritesTheScreen() {
        CameraHost.install()
        val a = CameraHost.start()
        CameraHost.openPreview(a)
        CameraHost.drawFrame(a)
        assertTrue(CameraController.instance.isCameraOpen)
        val root = a.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target").mkdirs()
        File("target/camera-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
