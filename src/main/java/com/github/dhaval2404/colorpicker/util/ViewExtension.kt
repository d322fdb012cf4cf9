/*
 * Switches a view between VISIBLE and GONE; a GONE view takes no layout space.
 */
package com.github.dhaval2404.colorpicker.util

import android.view.View

fun View.setVisibility(visible: Boolean) {
    this.visibility = if (visible) View.VISIBLE else View.GONE
}
