package com.github.dhaval2404.colorpicker

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.dhaval2404.colorpicker.adapter.ColorViewBinding
import com.github.dhaval2404.colorpicker.listener.ColorListener
import com.github.dhaval2404.colorpicker.model.ColorShape
import com.github.dhaval2404.colorpicker.util.setVisibility
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Material colour picker shown as a bottom sheet: a grid of colour cards. A tap marks a card; OK
 * hands the marked colour to the listener as an Int and as "#RRGGBB", Cancel only closes.
 */
class MaterialColorPickerBottomSheet : BottomSheetDialogFragment() {

    private var listener: ColorListener? = null

    // Hex of the marked card; starts as the builder's default colour.
    private var selectedColor: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_bottomsheet_material_color_picker, container, false)
        val args = requireArguments()
        selectedColor = savedInstanceState?.getString(ARG_COLOR) ?: args.getString(ARG_COLOR)

        val title = args.getString(ARG_TITLE)
        view.findViewById<TextView>(R.id.titleText).apply {
            text = title
            setVisibility(!title.isNullOrEmpty())
        }

        val colors = resources.getStringArray(R.array.color_picker_colors).toList()
        val shape = ColorShape.valueOf(args.getString(ARG_SHAPE, ColorShape.CIRCLE.name))
        view.findViewById<RecyclerView>(R.id.colorList).apply {
            layoutManager = GridLayoutManager(context, 5)
            adapter = ColorAdapter(colors, shape)
        }

        view.findViewById<View>(R.id.positiveButton).setOnClickListener {
            selectedColor?.let { listener?.onColorSelected(Color.parseColor(it), it) }
            dismiss()
        }
        view.findViewById<View>(R.id.negativeButton).setOnClickListener { dismiss() }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_COLOR, selectedColor)
    }

    private inner class ColorAdapter(
        private val colors: List<String>,
        private val shape: ColorShape
    ) : RecyclerView.Adapter<ColorAdapter.Holder>() {

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val card = view as CardView
            val check = view.findViewById<ImageView>(R.id.checkIcon)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ColorViewBinding.inflateAdapterItemView(parent))

        override fun getItemCount() = colors.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val hex = colors[position]
            ColorViewBinding.setCardBackgroundColor(holder.card, hex)
            ColorViewBinding.setCardRadius(holder.card, shape)
            holder.check.setVisibility(hex.equals(selectedColor, ignoreCase = true))
            holder.card.setOnClickListener {
                selectedColor = hex
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Builder: setTitle, setColorShape, setDefaultColor, setColorListener, then show(fragmentManager) shows
     * the bottom sheet.
     */
    class Builder(private val context: Context) {
        @StringRes
        private var title = 0
        private var colorShape = ColorShape.CIRCLE
        private var defaultColor: String? = null
        private var listener: ColorListener? = null

        fun setTitle(@StringRes title: Int): Builder = apply { this.title = title }

        fun setColorShape(colorShape: ColorShape): Builder = apply { this.colorShape = colorShape }

        // The alpha byte is dropped: the cards are opaque "#RRGGBB" colours.
        fun setDefaultColor(@ColorInt color: Int): Builder = apply { defaultColor = String.format("#%06X", color and 0xFFFFFF) }

        fun setColorListener(listener: ColorListener): Builder = apply { this.listener = listener }

        fun show(fragmentManager: FragmentManager) {
            val sheet = MaterialColorPickerBottomSheet()
            sheet.arguments = Bundle().apply {
                putString(ARG_TITLE, if (title != 0) context.getString(title) else null)
                putString(ARG_SHAPE, colorShape.name)
                putString(ARG_COLOR, defaultColor)
            }
            sheet.listener = listener
            sheet.show(fragmentManager, TAG)
        }
    }

    companion object {
        const val TAG = "MaterialColorPickerBottomSheet"
        private const val ARG_TITLE = "title"
        private const val ARG_SHAPE = "color_shape"
        private const val ARG_COLOR = "default_color"
    }
}
