/*
 * Shows a bitmap full-screen with back, save and share buttons, and reports which one was pressed
 * to a PreviewListener. A caller builds it through Builder, which writes the bitmap and listener
 * straight into the fragment's private fields before it is shown. The layout is inflated in
 * onCreateView, and onActivityCreated then fills the picture and wires the buttons. Each button
 * first dismisses the dialog and then calls its listener method.
 */
package com.jaldetor.silentCamera.preview

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.jaldetor.silentCamera.R

class PreviewDialogFragment : DialogFragment() {

    /**
     * Stays null unless Builder.withBitmap sets it, in which case the picture view is given null
     * and shows no image.
     */
    private var previewBitmap: Bitmap? = null

    private var listener: PreviewListener? = null

    /**
     * Runs after onCreateView, so view is the inflated dialog_preview layout; with no view it
     * returns without wiring anything.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val view = view ?: return
        // The picture lookup has no null check, so the layout must contain dialog_preview_picture;
        // the button lookups use ?. and a missing button is skipped.
        view.findViewById<ImageView>(R.id.dialog_preview_picture).setImageBitmap(previewBitmap)
        view.findViewById<ImageView>(R.id.dialog_preview_back)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                // The dialog is dismissed before the callback runs, and with no listener the
                // button only closes the dialog; the save and share handlers below follow the same
                // order.
                dismiss()
                listener?.onBack()
            }
        })
        view.findViewById<ImageView>(R.id.dialog_preview_save)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
                listener?.onSave()
            }
        })
        view.findViewById<ImageView>(R.id.dialog_preview_share)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
                listener?.onShare()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.dialog_preview, container, false)
        // The view was inflated with attachToRoot false, so it has no parent and rootView is that
        // same inflated view.
        return view.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTheme(): Int {
        // Returning this theme makes the dialog cover the whole screen without a title bar.
        return android.R.style.Theme_Black_NoTitleBar_Fullscreen
    }

    class Builder {
        /**
         * Each Builder owns exactly one fragment, so every call to build on the same Builder
         * returns that same instance.
         */
        private val fragment = PreviewDialogFragment()
        fun withBitmap(bitmap: Bitmap): Builder {
            fragment.previewBitmap = bitmap
            return this
        }

        fun withListener(listener: PreviewListener): Builder {
            fragment.listener = listener
            return this
        }

        fun build(): PreviewDialogFragment {
            return fragment
        }
    }

    interface PreviewListener {
        fun onBack()
        fun onSave()
        fun onShare()
    }

}
