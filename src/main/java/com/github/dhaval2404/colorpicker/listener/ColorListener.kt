package com.github.dhaval2404.colorpicker.listener

import androidx.annotation.ColorInt

/**
 * The picked color arrives in two forms: a packed ARGB Int and its hex string.
 */
fun interface ColorListener {
    /**
     * Callback method trigger when color selected from color picker
     *
     * @param color color select from local
     * @param hexColor hexColor select from local
     */
    fun onColorSelected(@ColorInt color: Int, hexColor: String)
}
