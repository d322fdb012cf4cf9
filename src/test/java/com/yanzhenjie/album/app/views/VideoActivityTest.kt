/*
 * Checks that the player passes the "fileUri" extra, as a string, to its VideoView and starts
 * playback, reading both back through Robolectric's ShadowVideoView.
 */
package com.yanzhenjie.album.app.views

import android.content.Intent
import android.widget.VideoView
import com.yanzhenjie.album.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {
    @Test
    fun playsTheFileUriExtra() {
        // The string form matches what the preview's Play button sends under "fileUri".
        val uri = "content://media/external/video/media/7"
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoActivity::class.java)
            .putExtra("fileUri", uri)
        val activity = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        val video = shadowOf(activity.findViewById<VideoView>(R.id.video_view))
        assertEquals(uri, video.videoURIString)
        // START means start() was called on the view during setup.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }
}
