package com.jaldetor.silentCamera.muxer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.jaldetor.silentCamera.activities.CameraActivity;
import com.jaldetor.silentCamera.media.muxer.track.TrackEncoder;
import com.jaldetor.silentCamera.recording.encoder.VideoEncoderThread;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Wraps an MP4 MediaMuxer. Tracks are added before start, and samples are written only while
 * muxerState is 2.
 */
public class MediaMuxerWrapper {
    private final MediaMuxer mediaMuxer;
    public VideoEncoderThread videoEncoder;
    public TrackEncoder trackEncoder;
    public int muxerState;
    private boolean started;
    private static long lastTimestamp = 0;
    private ParcelFileDescriptor file;

    /**
     * Microsecond timestamps that never decrease. One static value is shared by every instance.
     */
    public static long nextTimestamp() {
        long timestamp = System.nanoTime() / 1000L;
        return timestamp >= lastTimestamp ? (lastTimestamp = timestamp) : lastTimestamp;
    }
    public MediaMuxerWrapper(String path) throws IOException {
        this.mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The orientation hint is set here, before start.
        this.mediaMuxer.setOrientationHint((int) CameraActivity.Companion.getRotationAngle());
        this.started = false;
    }
    public MediaMuxerWrapper(FileDescriptor fd) throws IOException {
        this.mediaMuxer = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.mediaMuxer.setOrientationHint((int) CameraActivity.Companion.getRotationAngle());
        this.started = false;
    }
    /**
     * The tracks write from their own threads after recording is stopped, so the file stays open
     * until the muxer stops.
     */
    public MediaMuxerWrapper(ParcelFileDescriptor file) throws IOException {
        this(file.getFileDescriptor());
        this.file = file;
    }

    /**
     * Requires initEncoders to have run.
     */
    public void onFrame(long timestamp, float[] glTexTransformMatrix, float[] mvpMatrix) {
        videoEncoder.onFrameAvailable(timestamp, glTexTransformMatrix, mvpMatrix);
        trackEncoder.onFrameAvailable();
    }
    public void initEncoders(int width, int height) {
        videoEncoder = new VideoEncoderThread(width, height, this);
        trackEncoder = new TrackEncoder(this);
    }

    public synchronized boolean isStarted() {
        return this.started;
    }
    public synchronized boolean startMuxer() {
        // the muxer only starts in state 2, once: both tracks may ask after the second joins
        if (muxerState == 2 && !started) {
            mediaMuxer.start();
            this.started = true;
            // Wakes threads waiting on this object for the muxer to start.
            this.notifyAll();
        }
        return this.started;
    }
    public synchronized void stopMuxer() {
        // the muxer only stops once it has started and the state is back to 0
        if (!started || muxerState != 0) return;

        try {
            mediaMuxer.stop();
        } catch (IllegalStateException e) {
            Log.e("muxer", "stop: The number of recorded samples is 0.");
        } finally {
            // Released even when stop throws. After release this muxer cannot be started again.
            mediaMuxer.release();
            started = false;
        }
        try {
            if (file != null) file.close();
        } catch (IOException e) {
            Log.e("muxer", "close", e);
        }
    }
    public void releaseEncoders() {
        if (videoEncoder != null) {
            // The encoder thread owns the EGL surface, so the release is queued there.
            videoEncoder.stop();
        }
        if (trackEncoder != null) {
            trackEncoder.release();
        }
    }
    public void startEncoders(Context context, int textureId, FloatBuffer vertexBuffer,
                              FloatBuffer textureBuffer) {
        if (videoEncoder != null) {
            // eglGetCurrentContext reads the calling thread's context, so this must run on the
            // thread where textureId is current.
            videoEncoder.start(context, EGL14.eglGetCurrentContext(), textureId, vertexBuffer,
                    textureBuffer);
        }
        if (trackEncoder != null) {
            trackEncoder.startEncoding();
        }
    }
    public synchronized int addTrack(MediaFormat format) {
        // MediaMuxer accepts tracks only before start.
        if (this.started)
            throw new IllegalStateException("muxer already started");

        return mediaMuxer.addTrack(format);
    }
    public synchronized void writeSampleData(int trackIndex, final ByteBuffer byteBuf,
                                             final MediaCodec.BufferInfo bufferInfo) {
        // Samples are silently dropped unless muxerState is 2.
        if (muxerState == 2)
            mediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }
}
