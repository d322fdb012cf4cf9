/*
 * Hosts a settings screen built from a preference XML resource, with a nested preference fragment
 * doing all the work. The fragment's onCreate loads the resource and looks up preferences by key.
 * It then attaches one shared click listener to the action rows, fills in the timestamp and
 * save-location list choices, and shows the stored timestamp color. The shared listener branches
 * on the clicked key to open a color picker, start view, share or mail intents, or launch an
 * in-app purchase whose result returns through the PurchaseListener callbacks. Colors are read
 * from and written to the default SharedPreferences, and both list preferences keep their summary
 * matched to the chosen entry.
 */
package com.jaldetor.silentCamera.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import common.library.core.ads.PurchaseListener
import com.jaldetor.silentCamera.MyApplication
import com.jaldetor.silentCamera.R
import com.github.dhaval2404.colorpicker.MaterialColorPickerBottomSheet
import com.github.dhaval2404.colorpicker.model.ColorShape
import java.util.Locale

class SettingPreferenceActivity : AppCompatActivity() {
    companion object {
        /**
         * Opaque fallback used when no timestamp color is stored or the stored value cannot be
         * read as an int, so it is also the picker's starting color on first use.
         */
        val defaultTimestampColor = Color.rgb(255, 182, 77) //FFB64D
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager has already restored the settings fragment.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commit()
    }

    class SettingsFragment : PreferenceFragmentCompat(), PurchaseListener {
        /**
         * Nullable because findPreference returns null when the key is absent from the XML, and
         * every use goes through a safe call.
         */
        private var saveLocationPreference: ListPreference? = null
        private var timestampPreference: ListPreference? = null
        /**
         * Both lateinit fields are set in onCreate before anything reads them, so the click
         * listener and the color helpers fail if they are used earlier.
         */
        private lateinit var timeStampColor: Preference
        private lateinit var rootActivity: SettingPreferenceActivity

        /**
         * One listener is shared by all clickable rows. It branches on the key and returns true
         * for every key, so each click counts as handled even when no branch matches.
         */
        private val clickListener = Preference.OnPreferenceClickListener { preference ->
            val key = preference.getKey()
            if (key == getString(R.string.TIMESTAMP_COLOR_KEY)) {
                val builder = MaterialColorPickerBottomSheet.Builder(rootActivity)
                builder.setTitle(R.string.pref_time_stamp_color)
                builder.setColorShape(ColorShape.SQAURE)
                builder.setDefaultColor(loadTimestampColor())
                // Each picked color is saved and shown at once through showTimestampColor. The hex
                // string argument is not used.
                builder.setColorListener { color: Int, colorHex: String ->
                    showTimestampColor(color)
                }
                builder.show(parentFragmentManager)
            } else if (key == "give_stars") {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.camera"))
                startActivity(intent)
            } else if (key == "share_friends") {
                val intent = Intent()
                intent.setAction(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.camera")
                intent.setType("text/plain")
                startActivity(intent)
            } else if (key == "report_error") {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "message/rfc822"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, rootActivity.getString(R.string.pref_contact_error))
                // An ActivityNotFoundException from starting the chooser becomes a short toast
                // instead of ending the screen.
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."))
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(rootActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
                }
            } else if (key == "remove_ads") {
                // A purchase is launched only when none is recorded. Otherwise the user is told it
                // is already owned.
                if (!MyApplication.billingHelper.hasPurchases()) {
                    // This fragment is passed as the listener, so onPurchaseCompleted and
                    // onPurchaseFailed are reported back here.
                    MyApplication.billingHelper?.launchPurchase(rootActivity, "remove_ads", this)
                } else {
                    Toast.makeText(rootActivity, getString(R.string.alreay_purchased), Toast.LENGTH_SHORT).show()
                }
            }
            true
        }
        private lateinit var prefs: SharedPreferences

        /**
         * Builds the save-location choices from the storage present: on Android 10 and newer an
         * external volume name must be found, and on older versions the SD card must be mounted.
         * With removable storage, internal and sd_card are both offered and the summary shows the
         * stored entry. Without it, only internal is offered and the value is forced to internal,
         * so an sd_card choice is not kept.
         */
        private fun initSaveLocationPreference() {
            val internalString = getString(R.string.internal_memory)
            val sdCardString = getString(R.string.sd_card)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (CameraActivity.getExternalVolumeName(requireContext()) != null) {
                    saveLocationPreference?.entries = arrayOf(internalString, sdCardString)
                    saveLocationPreference?.entryValues = arrayOf("internal", "sd_card")
                } else {
                    saveLocationPreference?.entries = arrayOf(internalString)
                    saveLocationPreference?.entryValues = arrayOf("internal")
                }
                if (CameraActivity.getExternalVolumeName(requireContext()) != null) {
                    saveLocationPreference?.let {
                        // entry is the label matching the current value, so the summary is null if
                        // the stored value is not among the entry values.
                        it.summary = it.entry
                    }
                } else {
                    saveLocationPreference?.value = "internal"
                    saveLocationPreference?.summary = internalString
                }
            } else {
                if (CameraActivity.isSdcardMounted(requireContext())) {
                    saveLocationPreference?.entries = arrayOf(internalString, sdCardString)
                    saveLocationPreference?.entryValues = arrayOf("internal", "sd_card")
                } else {
                    saveLocationPreference?.entries = arrayOf(internalString)
                    saveLocationPreference?.entryValues = arrayOf("internal")
                }

                if (CameraActivity.isSdcardMounted(requireContext())) {
                    saveLocationPreference?.let {
                        it.summary = it.entry
                    }
                } else {
                    saveLocationPreference?.value = "internal"
                    saveLocationPreference?.summary = internalString
                }
            }

            // The value is set inside the listener because the framework stores newValue only
            // after the listener returns true. Without this, entry would still give the old label
            // when the summary is refreshed.
            saveLocationPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _: Preference?, newValue: Any ->
                saveLocationPreference?.value = newValue.toString()
                saveLocationPreference?.let {
                    it.summary = it.entry
                }
                true
            }
        }

        /**
         * The timestamp format choices are fixed: labels are localized strings, while the stored
         * values stay none, date, datetime and longdatetime.
         */
        private fun initTimestampPreference() {
            val noneString = getString(R.string.none)
            val dateString = getString(R.string.timestamp_date)
            val datetimeString = getString(R.string.timestamp_datetime)
            val longdatetimeString = getString(R.string.timestamp_longdatetime)
            timestampPreference?.entries = arrayOf<CharSequence>(noneString, dateString, datetimeString, longdatetimeString)
            timestampPreference?.entryValues = arrayOf<CharSequence>("none", "date", "datetime", "longdatetime")
            timestampPreference?.let {
                it.summary = it.entry
            }
            timestampPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _: Preference?, newValue: Any ->
                timestampPreference?.value = newValue.toString()
                timestampPreference?.let {
                    it.summary = it.entry
                }
                true
            }
        }

        /**
         * getInt throws ClassCastException when the key holds a value of another type. In that
         * case the stored value is replaced with the default and read back, which yields
         * defaultTimestampColor.
         */
        private fun loadTimestampColor(): Int {
            return try {
                prefs.getInt(timeStampColor.key, defaultTimestampColor)
            } catch (e: Exception) {
                prefs.edit().remove(timeStampColor.key).putInt(timeStampColor.key, defaultTimestampColor).apply()
                prefs.getInt(timeStampColor.key, defaultTimestampColor)
            }
        }

        /**
         * Persists the color, then shows it as its own hex code drawn in that color. For the
         * default, Integer.toHexString gives ffffb64d, and after substring(2) and uppercasing the
         * summary reads #FFB64D.
         */
        private fun showTimestampColor(color: Int) {
            prefs.edit()?.putInt(timeStampColor.key, color)?.apply()
            val hexColor = Integer.toHexString(color)
            // Drop the alpha byte of the ARGB hex string
            val colorString = "#" + hexColor.substring(2).uppercase(Locale.ROOT)
            val spanColorString = SpannableString(colorString)
            spanColorString.setSpan(ForegroundColorSpan(color), 0, spanColorString.length, 0)
            timeStampColor.summary = spanColorString
        }

        /**
         * Order matters here. prefs must be set before loadTimestampColor, the XML must be added
         * before any findPreference, and timeStampColor must be found before the listeners and
         * showTimestampColor use it. The !! makes a missing timestamp-color key fail here rather
         * than later.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            prefs = PreferenceManager.getDefaultSharedPreferences(context)
            addPreferencesFromResource(R.xml.setting_preference)
            // The cast throws if this fragment is hosted by any other activity.
            rootActivity = activity as SettingPreferenceActivity
            timestampPreference = findPreference(getString(R.string.TIMESTAMP_KEY))
            timeStampColor = findPreference(getString(R.string.TIMESTAMP_COLOR_KEY))!!

            timeStampColor.onPreferenceClickListener = clickListener
            saveLocationPreference = findPreference("save_location")
            findPreference<Preference>("give_stars")?.onPreferenceClickListener = clickListener
            findPreference<Preference>("share_friends")?.onPreferenceClickListener = clickListener
            findPreference<Preference>("report_error")?.onPreferenceClickListener = clickListener
            findPreference<Preference>("remove_ads")?.onPreferenceClickListener = clickListener
            // The ad-removal section starts hidden when a purchase is already recorded.
            findPreference<Preference>("remove_ads_holder")?.isVisible = !MyApplication.billingHelper.hasPurchases()
            initTimestampPreference()
            initSaveLocationPreference()
            showTimestampColor(loadTimestampColor())
        }

        /**
         * Called through the listener passed to launchPurchase. It hides the same section that
         * onCreate hides for earlier purchases, and the !! throws if the XML lacks
         * remove_ads_holder.
         */
        override fun onPurchaseCompleted() {
            Toast.makeText(rootActivity, getString(R.string.purchase_completed), Toast.LENGTH_SHORT).show()
            val removeAdsHolder = findPreference<Preference>("remove_ads_holder")
            removeAdsHolder!!.isVisible = false
        }

        /**
         * Only status 7 shows a message, the already-purchased toast, and every other failure code
         * is ignored without feedback.
         */
        override fun onPurchaseFailed(s: Int) {
            if (s == 7) {
                Toast.makeText(rootActivity, getString(R.string.alreay_purchased), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Preferences are loaded in onCreate
        }
    }
}
