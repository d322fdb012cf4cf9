package com.jaldetor.silentCamera.recording.encoder;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.jaldetor.silentCamera.R;
import com.jaldetor.silentCamera.activities.CameraActivity;
import com.jaldetor.silentCamera.gl.filter.TextureFilter;
import com.jaldetor.silentCamera.muxer.MediaMuxerWrapper;
import com.jaldetor.silentCamera.engine.recording.egl.OffscreenRenderer;
import com.jaldetor.silentCamera.engine.text.TextDrawer;
import com.jaldetor.silentCamera.magicfilter.widget.MagicCameraView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Runs a Looper thread that owns the codec and its EGL surface. All codec work is done on that
 * thread through EncoderHandler messages, while start, onFrameAvailable and stop are called from
 * other threads.
 */
public class VideoEncoderThread implements Runnable {
    private static String MIME_TYPE = "video/avc";       // H.264 Advanced Video

    private Object lock = new Object();

    private boolean running;
    private boolean ready;
    private volatile EncoderHandler handler;

    private MediaCodec encoder;

    private SurfaceEncoder surfaceEncoder;

    private MediaCodec.BufferInfo bufferInfo;

    private Context appContext;

    private OffscreenRenderer offscreenRenderer;

    private TextureFilter textureFilter;

    private TextDrawer textRenderer;

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    private float[] textureMatrix;
    private int textureId;
    private float[] mvpMatrix;

    private float[] textColor;

    private WeakReference<MediaMuxerWrapper> recorderRef;

    /**
     * Stays -1 until the codec reports its output format and the track is added to the muxer.
     */
    private int trackIndex = -1;
    private int width = -1;
    private int height = -1;

    public VideoEncoderThread(int width, int height, MediaMuxerWrapper recoder) {
        textureMatrix = new float[16];
        this.width = width;
        this.height = height;
        recorderRef = new WeakReference<>(recoder);
    }

    /**
     * Surface colour format means frames arrive by GL drawing into the codec's input Surface, not
     * through byte buffers. A key frame every 5 s at 30 fps is one key frame per 150 frames.
     */
    private MediaFormat createMediaFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, getBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);            // Key frame interval
        return format;
    }

    /**
     * Drawn only when the timestamp setting is not "none". The position depends on the rotation,
     * which must be 0, 90 or 270 for text to be placed. For 1920x1080 at rotation 0, x = 960 -
     * textWidth - 100 and y = -540 + 50 = -490.
     */
    private void drawOverlay() {
        if(!CameraActivity.Companion.getTimestampLabel().equals("none")) {
            textRenderer.setColor(textColor[0], textColor[1], textColor[2], 1.0f, mvpMatrix);
            if (CameraActivity.Companion.getRotationAngle() == 0.0f) {
                textRenderer.drawText(MagicCameraView.dateText, width / 2.0f - MagicCameraView.textWidth - 100.0f,
                        -height / 2.0f + 50.0f);
            } else if (CameraActivity.Companion.getRotationAngle() == 90.0f) {
                textRenderer.drawRotatedText(MagicCameraView.dateText, width / 2.0f - textRenderer.getTextHeight() / 2.0f - 50.0f,
                        height / 2.0f - MagicCameraView.textWidth - 100.0f, 0.0f, CameraActivity.Companion.getRotationAngle());
            } else if (CameraActivity.Companion.getRotationAngle() == 270.0f) {
                textRenderer.drawRotatedText(MagicCameraView.dateText, -width / 2.0f + 50.0f,
                        -height / 2.0f + MagicCameraView.textWidth + 100.0f, 0.0f, CameraActivity.Companion.getRotationAngle());
            }
            textRenderer.draw();
        }
    }

    // Release all related objects
    private void release() {
        // Signals end of stream and drains before the codec is stopped, because a stopped codec
        // gives no more output. This drain goes on until the codec's last buffer.
        drainEncoder(true);

        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }

        MediaMuxerWrapper recoder = recorderRef != null ? recorderRef.get() : null;
        if(recoder != null) {
            // Undoes the increment made when this track joined the muxer, before asking it to
            // stop.
            synchronized (recoder) {
                recoder.muxerState--;
            }
            recoder.stopMuxer();
        }

        if (surfaceEncoder != null) {
            surfaceEncoder.releaseSurface();
            surfaceEncoder = null;
        }

        if (offscreenRenderer != null) {
            offscreenRenderer.release();
            offscreenRenderer = null;
        }

        if (textureFilter != null) {
            textureFilter.destroy();
            textureFilter = null;
        }
    }

    /**
     * Messages are handled in order, so release runs after any queued frames and before the loop
     * quits.
     */
    public void stop() {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_RELEASE_ENCODER));
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_STOP_LOOP));
        }
    }

    @Override
    public void run() {
        // The Looper must exist before the handler is created on this thread. The notify wakes
        // start, which waits for ready.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            running = true;
            ready = true;
            lock.notify();
        }
        // Blocks until MSG_STOP_LOOP quits the looper. The flags are then cleared so later calls
        // see the thread as gone.
        Looper.loop();

        synchronized (lock) {
            running = false;
            ready = false;
            handler = null;
        }
    }

    // Specify display time for current frame
    private void presentFrame(long timeStamp) {
        // The timestamp must be set before swapBuffers, because the swap submits the frame to the
        // codec.
        surfaceEncoder.setPresentationTime(timeStamp);
        surfaceEncoder.swapBuffers();
    }

    /**
     * Holds the thread object weakly so queued messages do not keep it alive. Unknown message
     * codes throw.
     */
    private static class EncoderHandler extends Handler {
        static final int MSG_SET_ENCODER = 0;
        static final int MSG_FRAME_AVAILABLE = 1;
        static final int MSG_RELEASE_ENCODER = 3;
        static final int MSG_STOP_LOOP = 4;

        private WeakReference<VideoEncoderThread> encoderRef;

        EncoderHandler(VideoEncoderThread enc) {
            encoderRef = new WeakReference<>(enc);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            VideoEncoderThread encoder = encoderRef.get();
            if (encoder == null) {
                return;
            }

            switch (what) {
                case MSG_SET_ENCODER:
                    encoder.setupEncoder((EGLContext) obj);
                    break;
                case MSG_FRAME_AVAILABLE:
                    // obj is the boxed Long sent by onFrameAvailable.
                    long timeStamp = (Long) msg.obj;
                    encoder.encodeFrame(timeStamp);
                    break;
                case MSG_RELEASE_ENCODER:
                    encoder.release();
                    break;
                case MSG_STOP_LOOP:
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }

    }

    /**
     * Starts the thread at most once. Waits until run has created the handler, so handler is
     * non-null for the rest of this method. Interrupts are swallowed and the wait goes on.
     */
    public void start(Context context, EGLContext sharedContext, int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        synchronized (lock) {
            if (running) return;
            new Thread(this, getClass().getSimpleName()).start();
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        appContext = context;
        this.vertexBuffer = vertexBuffer;
        this.textureBuffer = textureBuffer;

        textureFilter = new TextureFilter(appContext);
        textureFilter.init();

        textRenderer = new TextDrawer(context.getAssets());
        // Font size is one sixteenth of the width, e.g. 1920 / 16 = 120.
        textRenderer.loadFont("font/digital-7.ttf", width / 16, 0, 0);

        int color = CameraActivity.Companion.getTimestampColor();
        // Scales 0–255 channels to the 0–1 range GL uses, e.g. 255 becomes 1.0.
        textColor = new float[]{
                Color.red(color) / 255.0f,
                Color.green(color) / 255.0f,
                Color.blue(color) / 255.0f
        };

        this.textureId = textureId;

        // The codec and EGL setup happen on the encoder thread, so the surface is current where
        // frames are drawn.
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_ENCODER, sharedContext));
    }

    public void onFrameAvailable(long timeStamp, float[] textureMatrix, float[] mvpMatrix) {
        // The handler is read with ready, because the encoder thread clears both when it ends.
        final EncoderHandler handler;
        synchronized (lock) {
            if (!ready) return;
            handler = this.handler;
        }

        // Frames without a timestamp are skipped
        if (timeStamp == 0)
            return;

        // Arrays are kept by reference. The frame is drawn with whatever arrays are stored when
        // its message is handled.
        this.textureMatrix = textureMatrix;
        this.mvpMatrix = mvpMatrix;

        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_FRAME_AVAILABLE, timeStamp));
    }

    private void setupEncoder(EGLContext sharedContext) {
        // If any step throws, a toast is shown, the remaining steps are skipped and the codec is
        // let go: with no encoder, frames and the release skip the encoding.
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = createMediaFormat();
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface encoderSurface = encoder.createInputSurface();
            encoder.start();
            // Shares the caller's EGL context so that textureId can be sampled on this thread.
            offscreenRenderer = new OffscreenRenderer(sharedContext, OffscreenRenderer.FLAG_RECORDABLE);
            surfaceEncoder = new SurfaceEncoder(offscreenRenderer, encoderSurface, true);
            surfaceEncoder.makeCurrent();
        } catch (Exception e) {
            if (encoder != null) encoder.release();
            encoder = null;
            Toast.makeText(appContext, appContext.getText(R.string.failed_to_start_recording), Toast.LENGTH_SHORT).show();
        }
    }

    private void encodeFrame(long timeStamp) {
        if (encoder == null) return;
        // Pulls ready output before the next frame is submitted.
        drainEncoder(false);

        textureFilter.setTextureTransform(textureMatrix);
        textureFilter.drawTexture(textureId, vertexBuffer, textureBuffer);

        drawOverlay();

        presentFrame(timeStamp);
    }

    // Function to receive encoded data
    private void drainEncoder(boolean endOfStream) {
        // With no muxer or no encoder, nothing is drained. At end of stream this also skips
        // signalEndOfInputStream.
        final MediaMuxerWrapper recoder = recorderRef.get();
        if (recoder == null || encoder == null) {
            return;
        }

        if (endOfStream) {
            //Drain 전에 stop 신호를 먼저 주어야함
            encoder.signalEndOfInputStream();
        }

        // Waits up to 10000 µs (10 ms) for each output buffer. Without endOfStream a single buffer
        // is taken; at end of stream this goes on until the codec gives the end of stream flag, so
        // every frame it still holds reaches the muxer.
        do {
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);

            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track can only be added once the output format is known. If startMuxer returns
                // false, this waits in 100 ms steps until the muxer is started. An interrupt ends the
                // wait.
                trackIndex = recoder.addTrack(encoder.getOutputFormat());
                synchronized (recoder) {
                    recoder.muxerState++;
                }

                if (!recoder.startMuxer()) {
                    synchronized (recoder) {
                        while (!recoder.isStarted())
                            try {
                                recoder.wait(100);
                            } catch (final InterruptedException e) {
                                break;
                            }
                    }
                }
            } else if (outputBufferIndex < 0) {
            } else {
                //Drain 과정중 stop 신호를 받고 drain 된 프레임이 마지막 프레임
                if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
                    encoder.releaseOutputBuffer(outputBufferIndex, false);
                    return;
                }

                ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    try {
                        // The codec's timestamp is replaced by the muxer's shared next timestamp. A
                        // failed write is logged and the frame is dropped.
                        bufferInfo.presentationTimeUs = MediaMuxerWrapper.nextTimestamp();
                        recoder.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                    } catch (Exception exception) {
                        Log.e("VideoEncoderThread", "Too many frames");
                    }
                }

                // Every dequeued buffer goes back to the codec, including emptied config buffers.
                encoder.releaseOutputBuffer(outputBufferIndex, false);
            }
        } while (endOfStream);
    }

    /**
     * Encoder Bitrate setting
     */
    public int getBitRate() {
        // width × height × 30 bits per second, e.g. 1280 × 720 × 30 = 27,648,000.
        return width * 30 * height;
    }
}
