/*
 * Gives callers access to the photo editor and lets them trigger save, undo and redo.
 */
package editor.callback

import ja.burhanrashid52.photoeditor.PhotoEditor

interface EditorActionListener {
    val photoEditor: PhotoEditor
    fun save()
    fun redo()
    fun undo()
}
