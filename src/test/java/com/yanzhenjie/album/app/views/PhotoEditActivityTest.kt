/*
 * Robolectric tests that drive the photo editor through its views: the tool row, the text dialog,
 * the filter row, undo and redo, saving, and leaving. Going by the labels asserted, tool row
 * positions 0 to 3 are Brush, Text, Eraser and Filter. Each test opens the editor on a small blue
 * JPEG served for a content URI. Clicks go through helpers that idle the main looper so posted
 * work finishes before assertions. State such as brush mode, size and colour is read from the
 * presenter's photoEditor.
 */
package com.yanzhenjie.album.app.views

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.yanzhenjie.album.R
import com.yanzhenjie.album.app.views.adapter.ColorAdapter
import ja.burhanrashid52.photoeditor.DrawingView
import ja.burhanrashid52.photoeditor.PhotoEditorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Native graphics makes Bitmap compression produce real JPEG bytes that the editor can decode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditActivityTest {
    private lateinit var activity: PhotoEditActivity
    private lateinit var editorView: PhotoEditorView
    /**
     * Re-read on every access; the !! throws if the activity has no presenter.
     */
    private val editor get() = activity.presenter!!.photoEditor

    @Before
    fun setUp() {
        activity = open()
        editorView = activity.findViewById(R.id.photoEditorView)
    }

    /** Opens the editor the way the gallery's Edit does: the photo's content URI as the "fileUrl" extra. */
    private fun open(): PhotoEditActivity {
        val context = RuntimeEnvironment.getApplication()
        // The 160×120 blue image is compressed at quality 90. The supplier returns a fresh stream
        // for each open of the URI, so repeated reads of the photo all succeed.
        val bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val photo = Uri.parse("content://photos.test/42")
        shadowOf(context.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(jpeg) }
        val intent = Intent(context, PhotoEditActivity::class.java).putExtra("fileUrl", photo.toString())
        // Idling after setup lets the image load posted to the main looper finish, which the brush
        // test checks through the source drawable.
        return Robolectric.buildActivity(PhotoEditActivity::class.java, intent).setup().get().also { idle() }
    }

    private val children get() = (0 until editorView.childCount).map { editorView.getChildAt(it) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun clickItem(list: RecyclerView, position: Int) {
        // The !! fails the test if the row has not laid out a holder at that position.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun tool(position: Int) = clickItem(activity.findViewById(R.id.editing_tools), position)

    private fun label() = activity.findViewById<TextView>(R.id.current_tool_text).text.toString()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun addText(words: String) {
        tool(1)
        // single() requires exactly one TextDialog, so a leftover dialog from an earlier addText
        // would fail here.
        val dialog = activity.supportFragmentManager.fragments.single { it is TextDialog }.requireView()
        dialog.findViewById<EditText>(R.id.edit_text).setText(words)
        dialog.findViewById<View>(R.id.btn_done).performClick()
        idle()
    }

    @Test
    fun brushSheetSetsSizeOpacityAndColour() {
        assertNotNull(editorView.source.drawable)
        tool(0)
        assertEquals("Brush", label())
        assertEquals(true, editor.brushDrawableMode)
        val sheet = activity.supportFragmentManager.fragments.single { it is BrushDialog }.requireView()
        sheet.findViewById<SeekBar>(R.id.sbSize).progress = 40
        assertEquals(40f, editor.brushSize, 0f)
        sheet.findViewById<SeekBar>(R.id.sbOpacity).progress = 50
        // single() also asserts that the editor holds exactly one DrawingView.
        val drawingView = children.filterIsInstance<DrawingView>().single()
        assertEquals(127, drawingView.currentShapeBuilder.shapeOpacity)
        clickItem(sheet.findViewById(R.id.rvColors), 2)
        assertEquals(ColorAdapter.getDefaultColors(activity)[2], editor.brushColor)
    }

    @Test
    fun textAddsAViewOnlyWithWords() {
        val views = editorView.childCount
        // Empty words add no view and still close the dialog.
        addText("")
        assertEquals("Text", label())
        assertEquals(false, editor.brushDrawableMode)
        assertEquals(views, editorView.childCount)
        assertTrue(activity.supportFragmentManager.fragments.none { it is TextDialog })
        addText("Hello")
        assertEquals(views + 1, editorView.childCount)
        // The new text view is appended after the existing children, so its index equals the old
        // count.
        val added = editorView.getChildAt(views).findViewById<TextView>(ja.burhanrashid52.photoeditor.R.id.tvPhotoEditorText)
        assertEquals("Hello", added.text.toString())
    }

    @Test
    fun eraserAndFilterRow() {
        tool(2)
        assertEquals("Eraser", label())
        assertEquals(true, editor.brushDrawableMode)
        val filters = activity.findViewById<RecyclerView>(R.id.filter_tools)
        // The filter row stays hidden until the Filter tool is chosen.
        assertEquals(View.GONE, filters.visibility)
        tool(3)
        assertEquals("Filter", label())
        assertEquals(View.VISIBLE, filters.visibility)
        idle()
        clickItem(filters, 2)
        assertTrue(children.any { it is GLSurfaceView && it.visibility == View.VISIBLE })
        // Back first closes an open filter row and restores the app name label rather than leaving
        // the screen.
        activity.onBackPressed()
        assertEquals(View.GONE, filters.visibility)
        assertEquals(activity.getString(R.string.app_name), label())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun undoAndRedoChangeTheViewCount() {
        val views = editorView.childCount
        addText("A")
        assertEquals(views + 1, editorView.childCount)
        click(R.id.btn_undo)
        assertEquals(views, editorView.childCount)
        click(R.id.btn_redo)
        assertEquals(views + 1, editorView.childCount)
    }

    @Test
    fun saveWritesANewJpegThroughMediaStoreAndFinishes() {
        addText("Hi")
        val jpeg = ByteArrayOutputStream()
        val resolver = shadowOf(activity.contentResolver)
        // The shadow resolver's first insert is expected at id 1 under the images collection.
        // Registering an output stream there captures the bytes the save writes.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), jpeg)
        click(R.id.btn_save)
        // The save finishes asynchronously. The loop polls for up to 10 s, sleeping 20 ms and
        // idling the looper each round, until the activity finishes.
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(activity.isFinishing)
        val values = resolver.insertStatements.single().contentValues
        assertEquals("DCIM/SilentCam", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // The name must be IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        val bytes = jpeg.toByteArray()
        // FF D8 is the JPEG start-of-image marker, so the written stream is a JPEG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
    }

    @Test
    fun backLeavesWhenNothingToUndoElseAsksToSave() {
        // With nothing to undo, back finishes at once.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // A second editor is needed because the first one is already finishing.
        val edited = open()
        edited.findViewById<RecyclerView>(R.id.editing_tools).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        val dialog = edited.supportFragmentManager.fragments.single { it is TextDialog }.requireView()
        dialog.findViewById<EditText>(R.id.edit_text).setText("B")
        dialog.findViewById<View>(R.id.btn_done).performClick()
        idle()
        edited.onBackPressed()
        idle()
        assertFalse(edited.isFinishing)
        val close = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(edited.getString(R.string.close_save_message),
            close.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // After an edit, back shows the save prompt instead, and its negative button finishes the
        // activity.
        close.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(edited.isFinishing)
    }
}
