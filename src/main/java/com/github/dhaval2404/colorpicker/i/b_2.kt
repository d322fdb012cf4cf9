package com.github.dhaval2404.colorpicker.i

/**
 * Dismissal passes no color, so a picked color must come from the selection callback.
 */
interface b_2 {
    /**
     * Callback method trigger when color picker is dismissed
     */
    fun onDismiss()
}
