package com.jaldetor.silentCamera.magicfilter.widget.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.jaldetor.silentCamera.camera.CameraController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.FloatBuffer;

// Robolectric has no GL renderer (the GL calls of onSurfaceChanged are no-ops), so this reads the
// buffers adjustBuffers fills for the renderer.
@RunWith(RobolectricTestRunner.class)
public class BaseCropSurfaceViewTest {
    private final CameraController camera = CameraController.instance;

    @Test
    public void centreCropTrimsTheOverflowingSideOfThePreview() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.PRIVATE, new Size(1440, 1080)).build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", characteristics);

        camera.openCamera(context, 1080, 1920, new SurfaceTexture(0));
        assertEquals(new Size(1440, 1080), camera.previewSize);

        BaseCropSurfaceView view = new BaseCropSurfaceView(context) {};
        view.onSurfaceChanged(null, 1080, 1920);
        view.adjustBuffers();

        // The frame shows 1080x1440 upright; covering 1080x1920 scales it to 1440 wide, so an
        // eighth is cut from the left and the right. Turned by 90, the screen's x is the frame's t.
        assertArrayEquals(new float[]{1, 0.875f, 1, 0.125f, 0, 0.875f, 0, 0.125f},
                read(view.textureBuffer), 1e-6f);
        assertArrayEquals(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}, read(view.vertexBuffer), 0f);
    }

    @After
    public void closeCamera() throws InterruptedException {
        // Waits for the open to settle, then for onClosed, after which the camera thread ends; the
        // shared instance is clean for the next test.
        camera.closeCamera();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CameraBackground")) thread.join(5000);
        }
    }

    private static float[] read(FloatBuffer buffer) {
        float[] values = new float[8];
        buffer.get(values).position(0);
        return values;
    }
}
