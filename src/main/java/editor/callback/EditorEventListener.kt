/*
 * Callbacks for passing on a rendered bitmap and for showing messages, progress, tool labels and
 * tool panels.
 */
package editor.callback

import android.graphics.Bitmap

interface EditorEventListener {
    fun onBitmapReady(bitmap: Bitmap)

    fun onShowMessage(message: String?)

    fun onShowTextTool()

    /**
     * True shows the filter tools and false hides them.
     */
    fun onShowFilterTools(visible: Boolean)

    fun onShowToolLabel(labelRes: Int)

    fun onHideProgress()

    fun onShowProgress()

    fun onShowBrushTool()
}
