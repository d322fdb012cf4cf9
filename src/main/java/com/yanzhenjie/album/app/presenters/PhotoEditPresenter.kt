package com.yanzhenjie.album.app.presenters

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import com.yanzhenjie.album.R
import com.yanzhenjie.album.app.views.adapters.ToolAdapter
import editor.callback.EditorActionListener
import editor.callback.EditorEventListener
import ja.burhanrashid52.photoeditor.j
import ja.burhanrashid52.photoeditor.k
import ja.burhanrashid52.photoeditor.m
import ja.burhanrashid52.photoeditor.n
import ja.burhanrashid52.photoeditor.s
import ja.burhanrashid52.photoeditor.u
import ja.burhanrashid52.photoeditor.x
import java.io.IOException

/**
 * The presenter registers itself with photoEditor in init, and forwards its results to view.
 */
class PhotoEditPresenter(val view: EditorEventListener, override val photoEditor: m) :
    EditorActionListener, j {

    private val tag = "PhotoEditPresenter"

    // Setting a value also applies it to the editor
    var editorState: n? = null
        set(value) {
            // The field is assigned before being passed to photoEditor; a null value is passed on
            // as well.
            field = value
            photoEditor.a(value)
        }


    init {
        photoEditor.a(this)
    }

    @SuppressLint("MissingPermission")
    override fun onSaveStarted() {
        // In PhotoEditActivity this shows the progress bar; onCancel hides it again when the save
        // fails.
        view.onComplete()
        try {
            val builder = s.b_2()
            builder.a(true)
            builder.b(true)
            val saveSettings = builder.a()
            photoEditor.a(saveSettings, object : k {
                override fun a(bitmap: Bitmap) {
                    view.onBitmapReady(bitmap)
                }

                // The exception may be null, in which case a null message is shown.
                override fun a(exception: Exception?) {
                    view.onCancel()
                    view.onFileSaved(exception?.message)
                }
            })

        } catch (e: IOException) {
            e.printStackTrace()
            view.onCancel()
            view.onFileSaved(e.message)
        }

    }

    override fun onSaveFinished() {
        photoEditor.h()
    }

    override fun onSaveFailed() {
        photoEditor.i()
    }

    /**
     * Every branch reports its tool label through onProgress. Only BRUSH passes true to
     * photoEditor.a(Boolean); every other tool passes false.
     */
    fun selectTool(toolType: ToolAdapter.ToolType) {
        when (toolType) {
            ToolAdapter.ToolType.BRUSH -> {
                photoEditor.a(true)
                view.onReset()
                view.onProgress(R.string.tool_brush)
            }
            ToolAdapter.ToolType.TEXT -> {
                photoEditor.a(false)
                view.onShowTextTool()
                view.onProgress(R.string.tool_text)
            }
            ToolAdapter.ToolType.ERASER -> {
                photoEditor.a(false)
                photoEditor.c()
                view.onProgress(R.string.tool_eraser)
            }
            ToolAdapter.ToolType.FILTER -> {
                photoEditor.a(false)
                view.onProgress(R.string.tool_filter)
                // FILTER shows the filter row; PhotoEditActivity.onBackPressed hides it again.
                view.onStateChanged(true)
            }
        }
    }

    fun setBrushColor(color: Int) {
        photoEditor.a(color)
    }

    fun setBrushSize(size: Int) {
        photoEditor.a(size.toFloat())
        view.onProgress(R.string.tool_brush)
    }


    /**
     * These four overrides only log and change no state.
     */
    override fun b(viewType: x?, numberOfAddedViews: Int) {

        Log.d(
            tag,
            "onAddViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]"
        )

    }

    override fun b(viewType: x?) {
        Log.d(tag, "onStopViewChangeListener() called with: viewType = [" + viewType + "]")
    }

    fun setOpacity(progress: Int) {
        photoEditor.b(progress)
        view.onProgress(R.string.tool_brush)
    }

    /**
     * A new u is built on each call and given only the colour.
     */
    fun addText(text: String, colorCode: Int) {
        val textStyleBuilder = u()
        textStyleBuilder.a(colorCode)
        photoEditor.a(text, textStyleBuilder)
        view.onProgress(R.string.tool_text)
    }

    override fun a(viewType: x?) {

        Log.d(tag, "onStartViewChangeListener() called with: viewType = [" + viewType + "]")
    }

    override fun a(viewType: x?, numberOfAddedViews: Int) {

        Log.d(
            tag,
            "onRemoveViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]"
        )
    }

    /**
     * Same as addText, but rootView is passed along with the text and colour.
     */
    override fun a(rootView: View, text: String?, color: Int) {
        val styleBuilder = u()
        styleBuilder.a(color)
        photoEditor.a(rootView, text, styleBuilder)
        view.onProgress(R.string.tool_text)
    }

}
