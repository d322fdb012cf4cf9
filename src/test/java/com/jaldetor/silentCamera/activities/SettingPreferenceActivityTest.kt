/*
 * Runs SettingPreferenceActivity under Robolectric and works its SettingsFragment through the
 * preference API. Changes go through callChangeListener or clicks, and the tests check what the
 * app's listeners write to the default preferences and show as summaries. The tests cover the
 * timestamp list and colour sheet, a recreated screen, save-location entries against
 * StorageManager volumes, and the remove-ads entry against MyApplication.billingHelper.
 */
package com.jaldetor.silentCamera.activities

import android.graphics.Color
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.os.Environment
import android.view.View
import androidx.cardview.widget.CardView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.github.dhaval2404.colorpicker.MaterialColorPickerBottomSheet
import com.jaldetor.silentCamera.MyApplication
import com.jaldetor.silentCamera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingPreferenceActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Sets up the activity and idles the main looper so the fragment transaction commits before
     * the fragment is looked up in android.R.id.content.
     */
    private fun open(): SettingPreferenceActivity.SettingsFragment {
        val a = Robolectric.buildActivity(SettingPreferenceActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return a.supportFragmentManager.findFragmentById(android.R.id.content) as SettingPreferenceActivity.SettingsFragment
    }

    private fun SettingPreferenceActivity.SettingsFragment.list(key: String) = findPreference<ListPreference>(key)!!

    @Test
    fun timestampFormatAndColourPickedInTheBottomSheet() {
        val f = open()
        val timestamp = f.list(app.getString(R.string.TIMESTAMP_KEY))
        assertEquals(listOf("None", "Date", "Date and time", "Date and time with seconds"), timestamp.entries.map { it.toString() })
        assertEquals("None", timestamp.summary.toString())
        // callChangeListener only calls the preference's listener, so the stored value and the new
        // summary both come from the app's listener.
        timestamp.callChangeListener("datetime")
        assertEquals("datetime", prefs.getString(app.getString(R.string.TIMESTAMP_KEY), null))
        assertEquals("Date and time", timestamp.summary.toString())

        val colorKey = app.getString(R.string.TIMESTAMP_COLOR_KEY)
        val color = f.findPreference<Preference>(colorKey)!!
        // The colour summary shows the stored colour as hex; #FFB64D is what a fresh install
        // shows.
        assertEquals("#FFB64D", color.summary.toString())
        color.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = f.parentFragmentManager.findFragmentByTag(MaterialColorPickerBottomSheet.TAG) as MaterialColorPickerBottomSheet
        // Measured and laid out by hand so the RecyclerView creates child views for the cards
        // checked below.
        val cards = sheet.requireView().findViewById<RecyclerView>(R.id.colorList).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        // the stored colour is the marked card
        val marked = (0 until cards.childCount).filter { cards.getChildAt(it).findViewById<View>(R.id.checkIcon).visibility == View.VISIBLE }
        // Only card 1, the stored colour, carries the check mark, and card 0's corner radius is
        // the square-card dimension.
        assertEquals(listOf(1), marked)
        assertEquals(app.resources.getDimension(R.dimen.color_card_square_radius), (cards.getChildAt(0) as CardView).radius, 0f)
        // Picking card 2 and confirming saves it: the summary shows its hex, and the preference
        // holds it as a colour int.
        cards.getChildAt(2).performClick()
        sheet.requireView().findViewById<View>(R.id.positiveButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("#F44336", color.summary.toString())
        assertEquals(Color.parseColor("#F44336"), prefs.getInt(colorKey, 0))
    }

    @Test
    fun aRecreatedScreenShowsOneSettingsList() {
        // Recreation restores the fragment, and the activity must not add a second one on top.
        val screen = Robolectric.buildActivity(SettingPreferenceActivity::class.java).setup().recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, screen.get().supportFragmentManager.fragments.count { it is SettingPreferenceActivity.SettingsFragment })
    }

    @Test
    fun saveLocationOffersTheSdCardOnlyWhenOneIsPresent() {
        var location = open().list("save_location")
        // With no volumes registered, only internal memory is offered, and it is the current
        // value.
        assertEquals(listOf("Internal memory"), location.entries.map { it.toString() })
        assertEquals("internal", location.value)

        val storage = shadowOf(app.getSystemService(StorageManager::class.java))
        // One primary emulated volume and one removable, mounted volume with a filesystem UUID; a
        // fresh screen then lists the SD card too.
        storage.addStorageVolume(StorageVolumeBuilder("emulated", File("/storage/emulated/0"), "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsPrimary(true).setIsEmulated(true).build())
        storage.addStorageVolume(StorageVolumeBuilder("public:8,1", File("/storage/1234-5678"), "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsPrimary(false).setIsRemovable(true).setFsUuid("1234-5678").build())
        location = open().list("save_location")
        assertEquals(listOf("Internal memory", "SD card"), location.entries.map { it.toString() })
        // As with the timestamp, storing the choice and its summary is the app listener's work.
        location.callChangeListener("sd_card")
        assertEquals("sd_card", prefs.getString("save_location", null))
        assertEquals("SD card", location.summary.toString())
    }

    @Test
    fun removeAdsReportsAnUnavailableStoreAndHidesOncePurchased() {
        var f = open()
        // Billing has no store here, so the purchase attempt reports purchase_error and the entry
        // stays visible.
        f.findPreference<Preference>("remove_ads")!!.performClick()
        assertEquals(app.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast())
        assertTrue(f.findPreference<Preference>("remove_ads_holder")!!.isVisible)

        // A purchase of remove_ads in state 0, acknowledged, is reported with response code 0
        // (OK); a newly opened screen then hides the remove-ads entry.
        val json = """{"orderId":"GPA.1","packageName":"${app.packageName}","productId":"remove_ads","purchaseTime":1,"purchaseState":0,"purchaseToken":"token","acknowledged":true}"""
        MyApplication.billingHelper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), listOf(Purchase(json, "signature")))
        f = open()
        assertFalse(f.findPreference<Preference>("remove_ads_holder")!!.isVisible)
    }
}
