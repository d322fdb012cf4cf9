package editor.callback

import ja.burhanrashid52.photoeditor.m

interface EditorActionListener {
    fun getPhotoEditor(): m
    /**
     * Save progress is reported through the three onSave callbacks below.
     */
    fun onSaveStarted()
    fun onSaveFinished()
    fun onSaveFailed()
}
