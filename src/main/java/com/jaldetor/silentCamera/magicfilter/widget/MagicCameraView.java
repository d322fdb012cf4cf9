package com.jaldetor.silentCamera.magicfilter.widget;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.Toast;

import com.jaldetor.silentCamera.R;
import com.jaldetor.silentCamera.activities.CameraActivity;
import com.jaldetor.silentCamera.camera.CameraController;
import com.jaldetor.silentCamera.engine.text.TextDrawer;
import com.jaldetor.silentCamera.gl.filter.TextureFilter;
import com.jaldetor.silentCamera.gl.util.GlUtil;
import com.jaldetor.silentCamera.magicfilter.widget.crop.BaseCropSurfaceView;
import com.jaldetor.silentCamera.muxer.MediaMuxerWrapper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The camera preview. The camera draws into an OES texture through a SurfaceTexture; each frame is
 * drawn with TextureFilter, then the timestamp with TextDrawer. The GL callbacks run on the GL
 * thread; CameraActivity sets photoRequested and state from the UI thread.
 */
public class MagicCameraView extends BaseCropSurfaceView implements SurfaceTexture.OnFrameAvailableListener {

    private static final String FONT = "font/digital-7.ttf";

    /** The timestamp text of the last drawn frame and its width in pixels; the video encoder draws the same. */
    public static String dateText = "";
    public static float textWidth;

    /** Set to true to take the next drawn frame as a photo; cleared when it is taken. */
    public volatile boolean photoRequested;

    /**
     * Recording state, read and set by CameraActivity: 1 starts a recording, 2 records, 3 stops it,
     * 0 is idle. stepRecording() is the one place that acts on it.
     */
    public volatile int state;

    private SurfaceTexture surfaceTexture;
    private TextureFilter textureFilter;
    private TextDrawer textDrawer;
    // The buffers' texture coordinates already turn the frame (GlGeometry), so the transform is
    // the identity rather than the SurfaceTexture's.
    private final float[] textureMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private boolean mirror;
    private boolean buffersMirrored;
    // The recording in progress and its MediaStore entry.
    private MediaMuxerWrapper recorder;
    private Uri videoUri;

    public MagicCameraView(Context context) {
        this(context, null);
    }

    public MagicCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Matrix.setIdentityM(textureMatrix, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        textureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);

        textureFilter = new TextureFilter(getContext());
        textureFilter.init();
        textDrawer = new TextDrawer(getContext().getAssets());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        // Text is placed in pixels around the centre of the view.
        Matrix.orthoM(mvpMatrix, 0, -width / 2f, width / 2f, -height / 2f, height / 2f, -1f, 1f);
        // Font size is one sixteenth of the width, as in the video.
        textDrawer.loadFont(FONT, width / 16, 0, 0);
        CameraController.instance.openCamera(getContext(), width, height, surfaceTexture);
        refit();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        surfaceTexture.updateTexImage();
        textureFilter.setTextureTransform(textureMatrix);
        textureFilter.drawTexture(textureId, vertexBuffer, textureBuffer);
        drawTimestamp();
        if (photoRequested) {
            photoRequested = false;
            deliverPhoto(readFrame());
        }
        stepRecording();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    /**
     * Drawn only when the timestamp setting is not "none", in the corner that is bottom right once
     * the picture is turned by CameraActivity's rotation angle (as the video encoder does).
     */
    private void drawTimestamp() {
        String label = CameraActivity.Companion.getTimestampLabel();
        if ("none".equals(label)) return;
        String pattern = "date".equals(label) ? "yyyy-MM-dd"
                : "datetime".equals(label) ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
        dateText = new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
        textWidth = textDrawer.getTextWidth(dateText);

        int color = CameraActivity.Companion.getTimestampColor();
        textDrawer.setColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f, mvpMatrix);
        float rotation = CameraActivity.Companion.getRotationAngle();
        if (rotation == 0f) {
            textDrawer.drawText(dateText, viewWidth / 2f - textWidth - 100f, -viewHeight / 2f + 50f);
        } else if (rotation == 90f) {
            textDrawer.drawRotatedText(dateText, viewWidth / 2f - textDrawer.getTextHeight() / 2f - 50f,
                    viewHeight / 2f - textWidth - 100f, 0f, rotation);
        } else if (rotation == 270f) {
            textDrawer.drawRotatedText(dateText, -viewWidth / 2f + 50f,
                    -viewHeight / 2f + textWidth + 100f, 0f, rotation);
        }
        textDrawer.draw();
    }

    /** Reads the drawn frame into a Bitmap, top row first. */
    private Bitmap readFrame() {
        ByteBuffer pixels = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap frame = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(pixels);
        // GL rows start at the bottom.
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.postScale(1f, -1f);
        Bitmap photo = Bitmap.createBitmap(frame, 0, 0, viewWidth, viewHeight, flip, false);
        frame.recycle();
        return photo;
    }

    /** Hands the photo to CameraActivity on the UI thread: to the caller of an intent capture, else to onPhotoCaptured. */
    private void deliverPhoto(Bitmap photo) {
        CameraActivity activity = (CameraActivity) getContext();
        post(() -> {
            if (CameraActivity.Companion.getIntentCaptureMode()) activity.saveAndReturnBitmap(photo);
            else activity.onPhotoCaptured(photo);
        });
    }

    /**
     * Acts on the recording state once per frame, on the GL thread, whose context the video
     * encoder shares to draw this view's texture.
     */
    private void stepRecording() {
        if (state == 1) {
            startRecording();
        } else if (state == 2) {
            recorder.onFrame(surfaceTexture.getTimestamp(), textureMatrix, mvpMatrix);
        } else if (state == 3) {
            if (recorder != null) {
                recorder.releaseEncoders();
                recorder = null;
                ((CameraActivity) getContext()).onVideoSaved(videoUri.toString());
            }
            state = 0;
        }
    }

    /**
     * A new MP4 in MediaStore beside the photos (VID_<yyyyMMdd_HHmmss>.mp4), the muxer on it and
     * both encoders started; then CameraActivity gets the seconds the free space allows at the
     * video bit rate. If the file cannot be made, a toast is shown and the state goes back to idle.
     */
    private void startRecording() {
        CameraActivity activity = (CameraActivity) getContext();
        String fileName = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".mp4";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // As for photos: RELATIVE_PATH (and the SD card's volume, when there is one) from Android 10,
        // a file path before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, CameraActivity.Companion.getSaveFolder(activity));
            String volume = CameraActivity.Companion.getExternalVolumeName(activity);
            if (CameraActivity.Companion.getSaveToSdCard() && volume != null) {
                collection = MediaStore.Video.Media.getContentUri(volume);
            }
        } else {
            values.put(MediaStore.MediaColumns.DATA, CameraActivity.Companion.getSaveFolder(activity) + File.separator + fileName);
        }
        try {
            videoUri = activity.getContentResolver().insert(collection, values);
            recorder = new MediaMuxerWrapper(activity.getContentResolver().openFileDescriptor(videoUri, "w"));
        } catch (Exception e) {
            recorder = null;
            state = 0;
            post(() -> Toast.makeText(activity, R.string.failed_to_start_recording, Toast.LENGTH_SHORT).show());
            return;
        }
        // Codecs take even sizes.
        recorder.initEncoders(viewWidth / 2 * 2, viewHeight / 2 * 2);
        recorder.startEncoders(activity, textureId, vertexBuffer, textureBuffer);
        if (state == 1) state = 2;

        long freeBytes = new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        activity.onRecordingStarted(freeBytes * 8 / recorder.videoEncoder.getBitRate());
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        refit();
    }

    /** Switches to the other lens; the preview is refitted to it (the front lens is flipped). */
    public void switchCamera() {
        CameraController.instance.switchCamera(getContext());
        refit();
    }

    /**
     * Fits the buffers to the open camera (when there is one), then mirrors the picture left to
     * right when asked: each vertex takes the texture point of its partner across.
     */
    private void refit() {
        if (CameraController.instance.previewSize != null) {
            adjustBuffers();
            buffersMirrored = false;
        }
        if (mirror == buffersMirrored) return;
        buffersMirrored = mirror;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (vertexBuffer.get(2 * i + 1) == vertexBuffer.get(2 * j + 1)
                        && vertexBuffer.get(2 * i) != vertexBuffer.get(2 * j)) {
                    for (int k = 0; k < 2; k++) {
                        float t = textureBuffer.get(2 * i + k);
                        textureBuffer.put(2 * i + k, textureBuffer.get(2 * j + k));
                        textureBuffer.put(2 * j + k, t);
                    }
                }
            }
        }
    }
}
