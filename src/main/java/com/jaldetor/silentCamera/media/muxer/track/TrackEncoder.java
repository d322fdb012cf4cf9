package com.jaldetor.silentCamera.media.muxer.track;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.jaldetor.silentCamera.muxer.MediaMuxerWrapper;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * The audio track of a recording: microphone PCM from AudioRecord into an AAC MediaCodec, whose
 * output goes to the muxer. A capture thread feeds the codec; this Runnable's thread drains it
 * whenever onFrameAvailable asks (once per video frame) and once more to the end of stream after
 * release.
 */
public class TrackEncoder implements Runnable {
    private static final String MIME_TYPE = "audio/mp4a-latm";    // AAC
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    // One AAC frame is 1024 samples; 16-bit mono makes it 2048 bytes.
    private static final int FRAME_BYTES = 1024 * 2;
    private static final long TIMEOUT_US = 10000;

    private final Object lock = new Object();
    private boolean running;
    private volatile boolean stopRequested;
    private int drainRequests;

    private MediaCodec encoder;
    private AudioRecord audioRecord;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private final WeakReference<MediaMuxerWrapper> recorderRef;

    /**
     * Stays -1 until the codec reports its output format and the track is added to the muxer.
     */
    private int trackIndex = -1;

    public TrackEncoder(MediaMuxerWrapper recoder) {
        recorderRef = new WeakReference<>(recoder);
    }

    /**
     * Starts the microphone and the codec, then the capture and drain threads. Runs at most once;
     * if the microphone or codec cannot start, the track is left out and nothing runs.
     */
    @SuppressLint("MissingPermission")  // RECORD_AUDIO is asked by CameraActivity before recording
    public void startEncoding() {
        synchronized (lock) {
            if (running) return;
            running = true;
        }
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, FRAME_BYTES * 10));
            audioRecord.startRecording();
        } catch (Exception e) {
            Log.e("TrackEncoder", "audio track not started", e);
            if (encoder != null) encoder.release();
            if (audioRecord != null) audioRecord.release();
            encoder = null;
            audioRecord = null;
            synchronized (lock) {
                running = false;
            }
            return;
        }
        new Thread(this::capture, "AudioCapture").start();
        new Thread(this, getClass().getSimpleName()).start();
    }

    /**
     * Called for every video frame: the drain thread writes whatever the codec has ready.
     */
    public void onFrameAvailable() {
        synchronized (lock) {
            if (!running) return;
            drainRequests++;
            lock.notifyAll();
        }
    }

    /**
     * Ends the stream. The capture thread queues end of stream, the drain thread drains up to it,
     * releases the codec and leaves the muxer.
     */
    public void release() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    private void capture() {
        while (true) {
            boolean end = stopRequested;
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) continue;
            ByteBuffer input = encoder.getInputBuffer(index);
            input.clear();
            // Reads straight into the codec's buffer, at most one AAC frame.
            int size = end ? 0 : audioRecord.read(input, Math.min(input.remaining(), FRAME_BYTES));
            encoder.queueInputBuffer(index, 0, Math.max(size, 0), MediaMuxerWrapper.nextTimestamp(),
                    end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (end) break;
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }

    @Override
    public void run() {
        boolean ended = false;
        while (!ended) {
            boolean end;
            synchronized (lock) {
                while (drainRequests == 0 && !stopRequested) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        stopRequested = true;
                    }
                }
                end = stopRequested;
                drainRequests = 0;
            }
            ended = drainEncoder(end);
        }
        encoder.stop();
        encoder.release();
        encoder = null;
        synchronized (lock) {
            running = false;
        }

        MediaMuxerWrapper recoder = recorderRef.get();
        if (recoder != null && trackIndex >= 0) {
            // Undoes the increment made when this track joined the muxer; the last track to leave
            // stops it.
            synchronized (recoder) {
                recoder.muxerState--;
            }
            recoder.stopMuxer();
        }
    }

    /**
     * Writes every ready output buffer; with endOfStream, goes on until the codec gives the end of
     * stream flag. True once that flag has come.
     */
    private boolean drainEncoder(boolean endOfStream) {
        final MediaMuxerWrapper recoder = recorderRef.get();
        while (true) {
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return false;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (recoder == null) continue;
                // Like the video track: joins the muxer, which starts once both tracks are in.
                // Waits for the other track, unless the recording is already stopping.
                trackIndex = recoder.addTrack(encoder.getOutputFormat());
                synchronized (recoder) {
                    recoder.muxerState++;
                }
                if (!recoder.startMuxer()) {
                    synchronized (recoder) {
                        while (!recoder.isStarted() && !stopRequested)
                            try {
                                recoder.wait(100);
                            } catch (final InterruptedException e) {
                                break;
                            }
                    }
                }
            } else if (outputBufferIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    encoder.releaseOutputBuffer(outputBufferIndex, false);
                    return true;
                }
                ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
                // The codec config went to the muxer with the output format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0 && recoder != null && trackIndex >= 0) {
                    recoder.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                }
                encoder.releaseOutputBuffer(outputBufferIndex, false);
            }
        }
    }
}
