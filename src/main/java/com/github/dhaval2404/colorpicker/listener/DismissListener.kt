package com.github.dhaval2404.colorpicker.listener

/**
 * Dismissal passes no color, so a picked color must come from the selection callback.
 */
interface DismissListener {
    /**
     * Callback method trigger when color picker is dismissed
     */
    fun onDismiss()
}
