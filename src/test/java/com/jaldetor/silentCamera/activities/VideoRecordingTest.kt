package com.jaldetor.silentCamera.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.os.Environment
import android.provider.MediaStore
import android.view.Surface
import android.view.View
import androidx.preference.PreferenceManager
import com.jaldetor.silentCamera.MyApplication
import com.jaldetor.silentCamera.R
import com.jaldetor.silentCamera.activities.CameraHost.app
import com.jaldetor.silentCamera.activities.CameraHost.drawFrame
import com.jaldetor.silentCamera.activities.CameraHost.field
import com.jaldetor.silentCamera.activities.CameraHost.openPreview
import com.jaldetor.silentCamera.activities.CameraHost.start
import com.jaldetor.silentCamera.activities.CameraHost.waitFor
import com.jaldetor.silentCamera.muxer.MediaMuxerWrapper
import com.jaldetor.silentCamera.recording.encoder.VideoEncoderThread
import common.library.core.ads.InterstitialCooldown
import kotlinx.android.synthetic.main.activity_camera.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/**
 * Video recording from the camera screen. Robolectric's shadows are the codecs (bytes passed
 * through), the microphone (AudioRecord filling every read) and the muxer (samples appended to
 * the file). No GL renders here, so the H.264 encoder's input Surface gets no frames: the video
 * track gets its format and no samples, and the file holds the audio samples only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VideoRecordingTest.CameraFrameClock::class, VideoRecordingTest.CodecInputSurface::class])
class VideoRecordingTest {
    /** The camera's frame time (the native SurfaceTexture gives 0 here, a frame the encoder skips). */
    @Implements(SurfaceTexture::class)
    class CameraFrameClock {
        @Implementation
        fun getTimestamp(): Long = System.nanoTime()
    }

    /**
     * The codec's input Surface (native, null here), which EGL wraps for the encoder to draw into,
     * and its end of stream, which comes out after the frames the codec still holds.
     */
    @Implements(MediaCodec::class)
    class CodecInputSurface : ShadowMediaCodec() {
        @RealObject private lateinit var codec: MediaCodec

        @Implementation
        fun createInputSurface(): Surface = if (unsupported) throw IllegalStateException("size") else Surface(SurfaceTexture(0))

        @Implementation
        fun signalEndOfInputStream() = codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)

        companion object { var unsupported = false }
    }

    private val adsAsked = mutableListOf<Context>()

    @Before
    fun setUp() {
        CameraHost.install()
        CodecInputSurface.unsupported = false
        for (type in listOf("video/avc", "audio/mp4a-latm"))
            ShadowMediaCodec.addEncoder(type, ShadowMediaCodec.CodecConfig(4096, 4096) { input, out -> out.put(input) })
        // free space for hours (recording stops when less than 5 s are left)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 30, 1 shl 30, 1 shl 30)
    }

    private fun videos(): List<Pair<String, String>> = app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList() }

    /** Video mode (or an intent), shutter, frames until both tracks are in the muxer, shutter. */
    private fun record(a: CameraActivity, beforeStop: () -> Unit = {}): MediaMuxerWrapper {
        val view = a.magicCameraView
        MyApplication.interstitialAd = object : InterstitialCooldown {
            override fun showAd(ctx: Context, onComplete: Function0<Unit>?) { adsAsked += ctx }
            override fun setMinInterval(min: Long) {}
            override fun destroy() {}
        }
        a.btn_camera_shutter.performClick()
        assertEquals(1, view.state)
        drawFrame(a)
        assertEquals(2, view.state)
        val muxer = field(view, "recorder") as MediaMuxerWrapper
        // the muxer starts only once the video and the audio track are both added
        waitFor { drawFrame(a); muxer.isStarted() }
        beforeStop()
        Thread.sleep(1000) // the shutter ignores a press within a second of the last
        a.btn_camera_shutter.performClick()
        assertEquals(3, view.state)
        drawFrame(a)
        assertEquals(0, view.state)
        // both tracks leave, the last one stops the muxer
        waitFor { muxer.muxerState == 0 && !muxer.isStarted() }
        CameraHost.idle()
        return muxer
    }

    private fun overlayDrawn(muxer: MediaMuxerWrapper) = field(field(muxer.videoEncoder, "textRenderer")!!, "mvpMatrix") != null

    @Test
    fun videoModeRecordsBothTracksIntoAMediaStoreVideo() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.TIMESTAMP_KEY), "date").apply()
        val a = start()
        openPreview(a)
        a.btn_video.performClick()
        // free space for 10 minutes at the video bit rate (width x height x 30 bit/s)
        val bitRate = a.magicCameraView.run { (width / 2 * 2) * (height / 2 * 2) * 30L }
        val blocks = (600 * bitRate / 8 / ShadowStatFs.BLOCK_SIZE).toInt() + 1
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks)

        val muxer = record(a) {
            assertEquals(View.VISIBLE, a.text_video_timer.visibility)
            waitFor { a.text_video_timer.text.toString() == "00:01 / 10:00" }
        }
        val (id, name) = videos().single()
        assertTrue(name, name.matches(Regex("VID_\\d{8}_\\d{6}\\.mp4")))
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id).build()
        // samples are written only while both tracks are in: here the audio's
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.isNotEmpty())
        assertTrue(overlayDrawn(muxer))
        assertEquals(View.GONE, a.text_video_timer.visibility)
        assertEquals(View.VISIBLE, a.layout_picture_video.visibility)
        // unpaid: the interstitial is asked after the video
        assertEquals(listOf<Context>(a), adsAsked)
    }

    /** Both tracks ask for the start once the second has joined: the muxer starts once. */
    @Test
    fun theMuxerStartsOnceWhenBothTracksAsk() {
        val muxer = MediaMuxerWrapper(java.io.File(app.cacheDir, "twice.mp4").path)
        muxer.muxerState = 2
        assertTrue(muxer.startMuxer())
        assertTrue(muxer.startMuxer())
    }

    /** The video track alone: the other track has joined (state 1), the codec's frames come in. */
    @Test
    fun theEncoderDrainsTheFramesItHoldsAtTheStopAndOutlivesAFailedSetup() {
        fun encoder(muxer: MediaMuxerWrapper) = VideoEncoderThread(64, 64, muxer.apply { muxerState = 1 }).apply { start(app, null, 0, null, null) }
        fun ended(encoder: VideoEncoderThread) = waitFor { field(encoder, "running") == false }

        val file = java.io.File(app.cacheDir, "held.mp4")
        val muxer = MediaMuxerWrapper(file.path)
        val held = encoder(muxer)
        waitFor { field(held, "surfaceEncoder") != null }
        val codec = field(held, "encoder") as MediaCodec
        for (frame in listOf("frame 1", "frame 2", "frame 3")) {
            val i = codec.dequeueInputBuffer(0)
            codec.getInputBuffer(i)!!.put(frame.toByteArray())
            codec.queueInputBuffer(i, 0, frame.length, 0, 0)
        }
        held.stop()
        ended(held)
        // then the other track leaves
        muxer.muxerState--
        muxer.stopMuxer()
        val written = String(file.readBytes(), Charsets.ISO_8859_1)
        assertTrue(listOf("frame 1", "frame 2", "frame 3").all { it in written })

        // no codec for this size: a toast, frames and the stop pass over the missing encoder
        CodecInputSurface.unsupported = true
        val failed = encoder(MediaMuxerWrapper(java.io.File(app.cacheDir, "failed.mp4").path))
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.failed_to_start_recording) }
        failed.onFrameAvailable(1, FloatArray(16), FloatArray(16))
        failed.stop()
        ended(failed)
    }

    @Test
    fun videoCaptureReturnsTheVideoUriAndTheOverlayIsSkippedWithoutATimestamp() {
        val a = start(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
        openPreview(a)
        val muxer = record(a)
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(videos().single().first).build()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(uri, shadowOf(a).resultIntent.data)
        assertTrue(a.isFinishing)
        assertTrue(adsAsked.isEmpty())
        // the timestamp label is "none": the encoder drew the frames without text
        assertNotNull(muxer.videoEncoder)
        assertTrue(!overlayDrawn(muxer))
    }
}
