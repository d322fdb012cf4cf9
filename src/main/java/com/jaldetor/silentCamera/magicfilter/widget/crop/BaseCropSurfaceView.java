/*
 * Shows a camera texture on an OpenGL ES 2.0 surface that is its own renderer and redraws only on
 * request. Two direct float buffers hold the quad's vertex and texture coordinates.
 * onSurfaceChanged records the view size. adjustBuffers then reads the preview size, sensor
 * rotation and front-camera flag from CameraController and rewrites those buffers, so the image is
 * rotated and then either cropped or shrunk to fit the view.
 */
package com.jaldetor.silentCamera.magicfilter.widget.crop;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Size;

import com.jaldetor.silentCamera.camera.CameraController;
import com.jaldetor.silentCamera.gl.util.GlGeometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseCropSurfaceView
        extends GLSurfaceView
        implements GLSurfaceView.Renderer
{

    // For rotating and cropping texture.
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;

    protected int textureId = -1;

    protected int viewWidth;
    protected int viewHeight;
    private ScaleType scaleType = ScaleType.CENTER_CROP;

    protected boolean isPortrait;

    public BaseCropSurfaceView(Context context) {
        this(context, null);
    }

    /**
     * The coordinate buffers are filled before setRenderer starts the GL thread. GLSurfaceView
     * requires the context version and config chooser to be set before setRenderer; the config
     * asks for 8-bit RGBA and a 16-bit depth buffer with no stencil.
     */
    public BaseCropSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        createVertexBuffer();
        createTextureBuffer();

        // OpenGL ES 2.0
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Direct, native-order storage lets GL read the floats without copying; position(0) rewinds
     * the buffer so reading starts at the first coordinate.
     */
    private void createVertexBuffer() {
        // 4 bytes per float
        vertexBuffer = ByteBuffer.allocateDirect(GlGeometry.VERTEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(GlGeometry.VERTEX_COORDS).position(0);
    }

    private void createTextureBuffer() {
        // 4 bytes per float
        textureBuffer = ByteBuffer.allocateDirect(GlGeometry.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(GlGeometry.TEXTURE_COORDS).position(0);
    }

    /**
     * Needs viewWidth and viewHeight from onSurfaceChanged, and does nothing until the camera has
     * a preview size. The preview's width and height are swapped. The image is then scaled by the
     * larger of the two view-to-image ratios so that it covers the view, and the ratios of the
     * scaled image to the view give how far it overflows on each axis.
     */
    public void adjustBuffers() {

        Size size = CameraController.instance.previewSize;
        if (size == null) {
            return;
        }

        int imageWidth = size.getHeight();
        int imageHeight = size.getWidth();

        int rotation = CameraController.instance.getSensorOrientation();
        float[] textureCoords = GlGeometry.getRotatedTextureCoords(
                rotation,
                CameraController.instance.usingFrontCamera
        );
        float[] vertexCoords = GlGeometry.VERTEX_COORDS;

        float scaleX = viewWidth / (float) imageWidth;
        float scaleY = viewHeight / (float) imageHeight;
        // Example: a 1080x1080 view and a 1920x1080 preview give an image of 1080x1920, scales of
        // 1 and 0.5625, and scaleMax 1, so widthRatio is 1 and heightRatio is about 1.778.
        float scaleMax = Math.max(scaleX, scaleY);

        int scaledImageWidth = Math.round(imageWidth * scaleMax);
        int scaledImageHeight = Math.round(imageHeight * scaleMax);

        float widthRatio = scaledImageWidth / (float) viewWidth;
        float heightRatio = scaledImageHeight / (float) viewHeight;

        // CENTER_INSIDE shrinks the quad instead of the texture: even entries are divided by
        // heightRatio and odd ones by widthRatio. With FIT_XY neither array is changed.
        if (scaleType == ScaleType.CENTER_INSIDE) {
            vertexCoords = new float[] {
                    vertexCoords[0] / heightRatio, vertexCoords[1] / widthRatio,
                    vertexCoords[2] / heightRatio, vertexCoords[3] / widthRatio,
                    vertexCoords[4] / heightRatio, vertexCoords[5] / widthRatio,
                    vertexCoords[6] / heightRatio, vertexCoords[7] / widthRatio,
            };
        } else if (scaleType == ScaleType.CENTER_CROP) {
            // Each trim is the share of the texture to drop from each side; in the example
            // distanceY is (1 - 0.5625) / 2 = 0.21875 and distanceX is 0.
            float distanceX = (1f - 1f / widthRatio) / 2f;
            float distanceY = (1f - 1f / heightRatio) / 2f;
            // A quarter turn lays the texture's x along the screen's y, so the trims swap.
            if (rotation % 180 != 0) {
                float screenX = distanceX;
                distanceX = distanceY;
                distanceY = screenX;
            }
            // Each 0 coordinate moves in by the trim and every other value becomes 1 minus the
            // trim, so with a 90 degree rotation the example samples x from 0.21875 to 0.78125.
            textureCoords = new float[] {
                    flipCoord(textureCoords[0], distanceX), flipCoord(textureCoords[1], distanceY),
                    flipCoord(textureCoords[2], distanceX), flipCoord(textureCoords[3], distanceY),
                    flipCoord(textureCoords[4], distanceX), flipCoord(textureCoords[5], distanceY),
                    flipCoord(textureCoords[6], distanceX), flipCoord(textureCoords[7], distanceY),
            };
        }

        // clear resets position and limit so that all eight floats fit, and the final position(0)
        // rewinds the buffer for drawing.
        vertexBuffer.clear();
        vertexBuffer.put(vertexCoords).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCoords).position(0);
    }

    /**
     * Treats any non-zero coordinate as the far edge; only a value of exactly 0 counts as the near
     * edge.
     */
    private float flipCoord(float value, float distance) {
        return value != 0.0f ? 1.0f - distance : distance;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clears colour and depth to fully transparent black; nothing else is drawn here.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // A square view counts as not portrait.
        isPortrait = viewWidth < viewHeight;
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glDisable(GL10.GL_DITHER);
        // With face culling on, the quad's winding order decides whether it is drawn, and the
        // blend function expects colours already multiplied by their alpha.
        GLES20.glEnable(GL10.GL_CULL_FACE);
        GLES20.glEnable(GL10.GL_BLEND);
        GLES20.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP,
        FIT_XY
    }

}
