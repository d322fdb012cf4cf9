package com.github.dhaval2404.colorpicker.i

import androidx.annotation.ColorInt

/**
 * The picked color arrives in two forms: a packed ARGB Int and its hex string.
 */
fun interface a_2 {
    /**
     * Callback method trigger when color selected from color picker
     *
     * @param color color select from local
     * @param hexColor hexColor select from local
     */
    fun a(@ColorInt color: Int, hexColor: String)
}
