package com.github.dhaval2404.colorpicker.k

import android.content.Context

internal object a_2 {

    /**
     * Reads the whole asset file as text.
     */
    fun a(context: Context, fileName: String): String {
        // use closes the reader and its asset stream even when reading throws.
        return context.assets.open(fileName).bufferedReader().use {
            it.readText()
        }
    }

}
