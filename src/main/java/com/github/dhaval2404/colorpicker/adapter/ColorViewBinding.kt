/*
 * Inflates the color item layout and styles its card: it fills the card with a parsed hex color
 * and sets a corner radius only for the square shape.
 */
package com.github.dhaval2404.colorpicker.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView

import com.github.dhaval2404.colorpicker.R
import com.github.dhaval2404.colorpicker.model.ColorShape

internal object ColorViewBinding {

    /**
     * Inflate Card layout adapter_material_color_picker.xml
     */
    fun inflateAdapterItemView(parent: ViewGroup): View {
        // Passing false returns the view unattached, while the parent still supplies its layout
        // params.
        return LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_material_color_picker, parent, false)
    }

    /**
     * Set Card View Color
     */
    fun setCardBackgroundColor(cardView: CardView, hexColor: String) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        cardView.setCardBackgroundColor(Color.parseColor(hexColor))
    }

    /**
     * Set Card Shape
     */
    fun setCardRadius(cardView: CardView, colorShape: ColorShape) {
        // Any other shape keeps whatever radius the layout gives the card.
        if (colorShape === ColorShape.SQAURE) {
            cardView.radius = cardView.context.resources.getDimension(R.dimen.color_card_square_radius)
        }
    }

}
