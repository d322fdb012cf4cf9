package com.github.dhaval2404.colorpicker.model

/**
 * Shape of the colour cards. CIRCLE keeps the round card of the layout; SQAURE gives it small
 * rounded corners.
 */
enum class ColorShape {
    CIRCLE,
    SQAURE
}
