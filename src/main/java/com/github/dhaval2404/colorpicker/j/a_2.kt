package com.github.dhaval2404.colorpicker.j

/**
 * Shape of the colour cards. CIRCLE keeps the round card of the layout; SQAURE gives it small
 * rounded corners.
 */
enum class a_2 {
    CIRCLE,
    SQAURE
}
