package editor.callback

import ja.burhanrashid52.photoeditor.PhotoEditor

interface EditorActionListener {
    val photoEditor: PhotoEditor
    /**
     * Save progress is reported through the three onSave callbacks below.
     */
    fun onSaveStarted()
    fun onSaveFinished()
    fun onSaveFailed()
}
