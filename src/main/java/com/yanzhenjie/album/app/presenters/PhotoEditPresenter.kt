/*
 * Connects an editing screen (EditorEventListener) to a PhotoEditor. Calls from the screen change
 * the editor's brush, text, filter, mode or history, and then report back to the view, most often
 * as a tool label. At construction the presenter registers itself as the editor's listener. The
 * editor's add, remove and start/stop-change callbacks are only logged here, while requests to
 * edit existing text rebuild that text with the new colour. save shows progress, asks the editor
 * for a bitmap and passes the result to view.onBitmapReady; on success the view is left to hide
 * the progress.
 */
package com.yanzhenjie.album.app.presenters

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.yanzhenjie.album.R
import com.yanzhenjie.album.app.views.adapters.ToolAdapter
import editor.callback.EditorActionListener
import editor.callback.EditorEventListener
import ja.burhanrashid52.photoeditor.OnPhotoEditorListener
import ja.burhanrashid52.photoeditor.OnSaveBitmap
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoFilter
import ja.burhanrashid52.photoeditor.SaveSettings
import ja.burhanrashid52.photoeditor.TextStyleBuilder
import ja.burhanrashid52.photoeditor.ViewType
import java.io.IOException

/**
 * photoEditor overrides a property of EditorActionListener, so code holding only the interface
 * (the activity's back handling) can reach the editor.
 */
class PhotoEditPresenter(val view: EditorEventListener, override val photoEditor: PhotoEditor) :
    EditorActionListener, OnPhotoEditorListener {

    private val tag = "PhotoEditPresenter"

    // Setting a value also applies it to the editor
    var currentFilter: PhotoFilter? = null
        set(value) {
            // The field is assigned before being passed to photoEditor; a null value clears the
            // filter (NONE).
            field = value
            photoEditor.setFilterEffect(value ?: PhotoFilter.NONE)
        }


    init {
        // Registering in init means editor callbacks reach this presenter from the moment it is
        // constructed.
        photoEditor.setOnPhotoEditorListener(this)
    }

    @SuppressLint("MissingPermission")
    override fun save() {
        // In PhotoEditActivity this shows the progress bar; onHideProgress hides it again when the
        // save fails.
        view.onShowProgress()
        try {
            val builder = SaveSettings.Builder()
            // The settings ask the editor to clear its added views and to keep transparency in the
            // saved bitmap.
            builder.setClearViewsEnabled(true)
            builder.setTransparencyEnabled(true)
            val saveSettings = builder.build()
            // The bitmap arrives asynchronously through this callback, and only an IOException
            // thrown during the call itself is caught below.
            photoEditor.saveAsBitmap(saveSettings, object : OnSaveBitmap {
                override fun onBitmapReady(bitmap: Bitmap) {
                    view.onBitmapReady(bitmap)
                }
            })

        } catch (e: IOException) {
            e.printStackTrace()
            // On that failure, progress is hidden and the exception message is shown; a null
            // message is passed through unchanged.
            view.onHideProgress()
            view.onShowMessage(e.message)
        }

    }

    override fun redo() {
        photoEditor.redo()
    }

    override fun undo() {
        photoEditor.undo()
    }

    /**
     * Every branch reports its tool label through onShowToolLabel. Only BRUSH passes true to
     * photoEditor.setBrushDrawingMode; every other tool passes false.
     */
    fun selectTool(toolType: ToolAdapter.ToolType) {
        when (toolType) {
            ToolAdapter.ToolType.BRUSH -> {
                photoEditor.setBrushDrawingMode(true)
                view.onShowBrushTool()
                view.onShowToolLabel(R.string.tool_brush)
            }
            ToolAdapter.ToolType.TEXT -> {
                photoEditor.setBrushDrawingMode(false)
                view.onShowTextTool()
                view.onShowToolLabel(R.string.tool_text)
            }
            ToolAdapter.ToolType.ERASER -> {
                photoEditor.setBrushDrawingMode(false)
                photoEditor.brushEraser()
                view.onShowToolLabel(R.string.tool_eraser)
            }
            ToolAdapter.ToolType.FILTER -> {
                photoEditor.setBrushDrawingMode(false)
                view.onShowToolLabel(R.string.tool_filter)
                // FILTER is the only branch that opens the filter row; the other branches do not
                // close it, so the row keeps its current visibility.
                view.onShowFilterTools(true)
            }
        }
    }

    fun setBrushColor(color: Int) {
        // Unlike brush size and opacity, a colour change does not update the tool label.
        photoEditor.brushColor = color
    }

    fun setBrushSize(size: Int) {
        // The editor takes a Float, so a size of 25 becomes 25.0f.
        photoEditor.brushSize = size.toFloat()
        view.onShowToolLabel(R.string.tool_brush)
    }


    override fun onAddViewListener(viewType: ViewType, numberOfAddedViews: Int) {

        Log.d(
            tag,
            "onAddViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]"
        )

    }

    override fun onStopViewChangeListener(viewType: ViewType) {
        Log.d(tag, "onStopViewChangeListener() called with: viewType = [" + viewType + "]")
    }

    fun setOpacity(progress: Int) {
        // progress goes to the editor unchanged, and the label is reset to the brush tool.
        photoEditor.setOpacity(progress)
        view.onShowToolLabel(R.string.tool_brush)
    }

    /**
     * A new TextStyleBuilder is built on each call and given only the colour.
     */
    fun addText(text: String, colorCode: Int) {
        val textStyleBuilder = TextStyleBuilder()
        textStyleBuilder.withTextColor(colorCode)
        photoEditor.addText(text, textStyleBuilder)
        view.onShowToolLabel(R.string.tool_text)
    }

    override fun onStartViewChangeListener(viewType: ViewType) {

        Log.d(tag, "onStartViewChangeListener() called with: viewType = [" + viewType + "]")
    }

    override fun onRemoveViewListener(viewType: ViewType, numberOfAddedViews: Int) {

        Log.d(
            tag,
            "onRemoveViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]"
        )
    }

    /**
     * Called by the editor when existing text is to be edited; the text is replaced using a new
     * style that carries only the colour.
     */
    override fun onEditTextChangeListener(rootView: View, text: String, color: Int) {
        val styleBuilder = TextStyleBuilder()
        styleBuilder.withTextColor(color)
        photoEditor.editText(rootView, text, styleBuilder)
        view.onShowToolLabel(R.string.tool_text)
    }

    /**
     * Touches on the source image are ignored.
     */
    override fun onTouchSourceImage(event: MotionEvent) {
    }

}
