/*
 * Checks that StorageHelper.getExternalStoragePaths, given the app's external files directories,
 * returns only the root of the removable card.
 */
package com.jaldetor.silentCamera.ads

import android.content.ContextWrapper
import android.os.Environment
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageHelperTest {

    @Test
    fun keepsOnlyRemovableCardRoots() {
        val internal = File(Environment.getExternalStorageDirectory(), "Android/data/app/files")
        val card = File("/storage/1A2B-3C4D/Android/data/app/files")
        val usb = File("/storage/usbdisk/Android/data/app/files")
        val fixed = File("/storage/5E6F-7A8B/Android/data/app/files")
        ShadowEnvironment.setExternalStorageRemovable(card, true)
        ShadowEnvironment.setExternalStorageRemovable(usb, true)
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Mixes the internal directory, a null entry, two removable volumes and one volume
            // that is not removable.
            override fun getExternalFilesDirs(type: String?) = arrayOf(internal, null, card, usb, fixed)
        }

        // The USB disk is left out although it is marked removable, and the card's path is cut
        // down to its volume root.
        assertArrayEquals(arrayOf("/storage/1A2B-3C4D"), StorageHelper.getExternalStoragePaths(context))
    }
}
