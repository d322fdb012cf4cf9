/*
 * Editing screen for a single image. onCreate loads the image from the "fileUrl" extra, builds a
 * PhotoEditor and PhotoEditPresenter, and connects the tool list, filter list, brush dialog and
 * text dialog to that presenter. As the EditorEventListener, the activity lets the presenter
 * toggle progress, labels, dialogs and the filter row. Saving runs presenter.save, then
 * onBitmapReady here, then SaveBitmapTask. The task writes a JPEG through MediaStore on Android Q
 * and later, or to a file before that, and on success hides progress, shows a toast and finishes
 * the activity. presenter is set in onCreate, before any button is wired.
 */
package com.yanzhenjie.album.app.views

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.yanzhenjie.album.R
import com.yanzhenjie.album.app.presenters.PhotoEditPresenter
import com.yanzhenjie.album.app.views.adapters.FilterAdapter
import com.yanzhenjie.album.app.views.adapters.ToolAdapter
import editor.callback.EditorActionListener
import editor.callback.EditorEventListener
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoEditor
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PhotoEditActivity : AppCompatActivity(), EditorEventListener {

    /**
     * Assigned once in onCreate; the casts there to PhotoEditPresenter depend on it holding that
     * type.
     */
    var presenter: EditorActionListener? = null
        private set

    /**
     * Remembers whether the filter row is open, so that back can close the row first.
     */
    private var filterToolsVisible = false
    /**
     * Both dialogs are created with the activity and reused for every show; their presenter is set
     * in onCreate.
     */
    private val brushTool = BrushDialog()
    private val textTool = TextDialog()

    /**
     * Undo and redo go through the presenter to photoEditor.undo() and redo().
     */
    private fun bindClickListeners(){
        findViewById<ImageView>(R.id.btn_undo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                presenter?.undo()
            }
        })

        findViewById<ImageView>(R.id.btn_redo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                presenter?.redo()
            }
        })

        findViewById<ImageView>(R.id.btn_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The close button goes through onBackPressed, so it gets the same filter-row and
                // unsaved-changes checks.
                onBackPressed()
            }
        })

        findViewById<ImageView>(R.id.btn_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                presenter?.save()
            }
        })
    }

    private fun showCloseDialog() {
        val builder = AlertDialog.Builder(this@PhotoEditActivity, R.style.MyDialogTheme)
        builder.setMessage(R.string.close_save_message)
        builder.setPositiveButton(R.string.save, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                // Choosing save starts the same save flow as the save button, and the activity
                // finishes only when SaveBitmapTask succeeds.
                presenter?.save()
            }
        })
        builder.setNegativeButton(R.string.close_without_saving, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                dialogInterface.dismiss()
                // Leaving without saving throws away all edits.
                finish()
            }
        })
        builder.show()
    }

    override fun onShowFilterTools(visible: Boolean) {
        filterToolsVisible = visible
        findViewById<ViewGroup>(R.id.filter_tools).visibility =
            if (filterToolsVisible) View.VISIBLE else View.GONE
    }

    override fun onShowToolLabel(labelRes: Int) {
        findViewById<TextView>(R.id.current_tool_text).setText(labelRes)
    }

    override fun onHideProgress() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    override fun onShowTextTool() {
        textTool.show(supportFragmentManager, textTool.tag)
    }

    override fun onShowProgress() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * Back first closes the filter row and resets the label. Otherwise it leaves directly when
     * photoEditor.isCacheEmpty is true and asks to save when it is false. The !! throws if presenter is
     * null.
     */
    override fun onBackPressed() {
        if (filterToolsVisible) {
            onShowFilterTools(false)
            onShowToolLabel(R.string.app_name)
        } else {
            if (presenter?.photoEditor?.isCacheEmpty!!) {
                super.onBackPressed()
            } else {
                showCloseDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_edit)
        val uri = intent?.extras?.getString("fileUrl")
        // The image is put on the view's source before the editor is built around that view.
        findViewById<PhotoEditorView>(R.id.photoEditorView).source.setImageURI(Uri.parse(uri))

        val photoEditor = PhotoEditor.Builder(this, findViewById(R.id.photoEditorView))
            .setPinchTextScalable(true)
            .build()
        // The presenter is made after the editor, and its init registers it as the editor's
        // listener.
        presenter = PhotoEditPresenter(this, photoEditor)
        findViewById<RecyclerView>(R.id.editing_tools).adapter =
            ToolAdapter(presenter as PhotoEditPresenter)
        findViewById<RecyclerView>(R.id.filter_tools).adapter =
            FilterAdapter(presenter as PhotoEditPresenter)

        brushTool.setPresenter(presenter as PhotoEditPresenter)
        textTool.setPresenter(presenter as PhotoEditPresenter)

        bindClickListeners()
    }

    override fun onShowBrushTool() {
        brushTool.show(supportFragmentManager, brushTool.tag)
    }

    override fun onBitmapReady(bitmap: Bitmap) {
        // The name is 8 date digits, an underscore and 6 time digits, so two saves within the same
        // second produce the same file name.
        val filename = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_${filename}.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // On Q and later, MediaStore places the image under DCIM/SilentCam using this
                // relative path and no absolute file path.
                put(MediaStore.MediaColumns.RELATIVE_PATH, SaveBitmapTask.getSaveDirectory())
            }
            SaveBitmapTask(this, contentValues).execute(bitmap)
        } else {
            val savePath = File(SaveBitmapTask.getSaveDirectory() + File.separator + "IMG_${filename}.jpg")
            // createNewFile does not create parent folders, so the SilentCam folder is made first.
            savePath.parentFile?.mkdirs()
            savePath.createNewFile()
            // The empty file created above is deleted and written again by saveBitmap.
            SaveBitmapTask(this, savePath).execute(bitmap)
        }

    }

    override fun onShowMessage(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }


    /**
     * Writes one bitmap as a JPEG in the background and returns the saved file path or content
     * URI, or null on failure. onBitmapReady uses the ContentValues constructor on Q and later and
     * the File constructor before that.
     */
    class SaveBitmapTask : AsyncTask<Bitmap, Int, String?> {
        /**
         * A weak reference keeps the task from holding the activity alive; once the activity is
         * collected, the result is dropped.
         */
        private val contextRef: WeakReference<Context?>
        private var file: File? = null
        private var contentValues: ContentValues? = null

        constructor(context: Context, path: File) : super() {
            contextRef = WeakReference(context)
            file = path
        }

        constructor(context: Context, contentValues: ContentValues) : super() {
            contextRef = WeakReference(context)
            this.contentValues = contentValues
        }

        override fun doInBackground(vararg bitmaps: Bitmap?): String? {
            // Only the first bitmap is saved; with none, the index throws, and a null element
            // throws at !!.
            val bitmap = bitmaps[0]
            return saveBitmap(bitmap!!)
        }

        override fun onPostExecute(result: String?) {
            val context = contextRef.get()
            // A collected context skips every UI update; a null result is a failed save.
            if (context != null && result == null) {
                (context as PhotoEditActivity).onHideProgress()
                Toast.makeText(context, "Image Save Failed", Toast.LENGTH_SHORT).show()
            } else if (context != null && result != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Before Q the file is written straight to storage, so the media scanner is
                    // asked to index it; on Q the MediaStore insert already records it.
                    MediaScannerConnection.scanFile(context, arrayOf(result), null, null)
                }
                // The cast assumes the context is this activity, which holds for both constructor
                // calls in onBitmapReady.
                val activity = context as PhotoEditActivity
                activity.onHideProgress()
                Toast.makeText(context, "Image Saved Successfully", Toast.LENGTH_SHORT).show()
                // After a successful save the editor closes itself.
                activity.finish()
            }
        }

        private fun saveBitmap(bmp: Bitmap): String? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val context = contextRef.get()
                if (context != null) {
                    val contentResolver = context.contentResolver
                    // A failed insert returns null, which onPostExecute treats as a failed save.
                    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        ?: return null

                    try {
                        val stream = contentResolver.openOutputStream(uri)
                        if (stream == null)
                            return null
                        // use closes the stream even if compress throws; quality 100 is the
                        // highest JPEG quality.
                        stream.use {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, it)
                        }
                        // The bitmap is recycled only after a successful write, and must not be
                        // drawn again after that.
                        bmp.recycle()
                        return uri.toString()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return null
                    }
                }
                // Reached when the context has been collected; the null result is then ignored,
                // because onPostExecute needs a context.
                return null
            } else {
                // file is set only by the File constructor, which is the one onBitmapReady uses
                // before Q.
                val outputFile = file!!
                if (outputFile.exists()) {
                    // Removes any existing file at this path, including the empty one made by
                    // createNewFile, before FileOutputStream creates it again.
                    outputFile.delete()
                }
                try {
                    FileOutputStream(outputFile).use { fileOutputStream ->
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                        fileOutputStream.flush()
                    }
                    bmp.recycle()
                    return outputFile.toString()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    return null
                } catch (e2: IOException) {
                    e2.printStackTrace()
                    return null
                }
            }
        }

        companion object {
            // Directory where edited images are saved
            fun getSaveDirectory(): String {
                // Q and later get a path relative to shared storage for RELATIVE_PATH, namely
                // DCIM/SilentCam; earlier versions get an absolute path on external storage.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Environment.DIRECTORY_DCIM + "/SilentCam"
                } else {
                    Environment.getExternalStorageDirectory().absolutePath + "/SilentCam"
                }
            }
        }
    }

}
