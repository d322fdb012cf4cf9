package com.github.dhaval2404.colorpicker.util

import android.content.Context

internal object AssetsUtil {

    /**
     * Reads the whole asset file as text.
     */
    fun readAssetText(context: Context, fileName: String): String {
        // use closes the reader and its asset stream even when reading throws.
        return context.assets.open(fileName).bufferedReader().use {
            it.readText()
        }
    }

}
