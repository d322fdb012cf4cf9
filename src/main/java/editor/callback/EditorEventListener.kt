package editor.callback

import android.graphics.Bitmap

interface EditorEventListener {
    fun onBitmapReady(bitmap: Bitmap)

    fun onFileSaved(path: String?)

    fun onShowTextTool()

    /**
     * The flag's meaning is left to each caller, as no states are named.
     */
    fun onStateChanged(state: Boolean)

    fun onProgress(progress: Int)

    fun onCancel()

    fun onComplete()

    fun onReset()
}
