/*
 * Plays the video whose URI string comes in the "fileUri" extra, attaching a MediaController and
 * starting playback as soon as the activity is created.
 */
package com.yanzhenjie.album.app.views

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.yanzhenjie.album.R

class VideoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        val uri = intent.getStringExtra("fileUri")
        val mediaController = MediaController(this)
        val videoUri = Uri.parse(uri)
        findViewById<VideoView>(R.id.video_view).setVideoURI(videoUri)
        findViewById<VideoView>(R.id.video_view).setMediaController(mediaController)
        // The controller is shown at once, and focus is requested so the video view takes input
        // before playback starts.
        mediaController.show()
        findViewById<VideoView>(R.id.video_view).requestFocus()
        findViewById<VideoView>(R.id.video_view).start()
    }
}
