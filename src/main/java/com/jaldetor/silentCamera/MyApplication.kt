/*
 * Application start-up wires up ads and billing and keeps the resulting managers in companion
 * fields for the rest of the app. Mobile Ads is initialized muted, the app-open manager starts
 * loading, and the billing connection is opened. Only when the billing callback finds no purchases
 * is an interstitial cooldown created and Remote Config fetched, and that fetch's completion sets
 * the cooldown's interval.
 */
package com.jaldetor.silentCamera

import android.app.Application
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.jaldetor.silentCamera.ads.BillingManager
import com.jaldetor.silentCamera.ads.InterstitialAdManager
import com.jaldetor.silentCamera.ads.RewardedAdManager
import common.library.core.ads.InterstitialCooldown

class MyApplication : Application() {

    companion object {
        lateinit var billingHelper : BillingManager
        var interstitialAd: InterstitialCooldown? = null
        lateinit var appOpenManager: InterstitialAdManager
        val remoteConfig: FirebaseRemoteConfig
            get() = FirebaseRemoteConfig.getInstance()
    }

    override fun onCreate() {
        super.onCreate()
        initAds()

        // 앱 오픈 광고 매니저 초기화
        InterstitialAdManager(this).apply {
            appOpenManager = this
            loadAd()
        }

        // Google Billing 초기화
        billingHelper = BillingManager()
        billingHelper.startConnection(this) {

            if (billingHelper.hasPurchases()) {
            } else {
                // Assigned before fetchRemoteConfig so that CoolTimeListener finds it non-null;
                // with purchases it stays null and no fetch starts.
                interstitialAd = RewardedAdManager(this, getString(R.string.camera_interstitial_id))
                fetchRemoteConfig()
            }
        }
    }

    // Method to fetch the Remote Config
    fun fetchRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings =
            FirebaseRemoteConfigSettings.Builder().apply {
                // Fetches within an hour of the last successful one are served from cached values.
                setMinimumFetchIntervalInSeconds(3600)
            }.build()

        // Default values of RC
        val defaultDebugMap: MutableMap<String, Any> = HashMap()
        // getLong("cool_time") returns this default until a fetched value is activated.
        defaultDebugMap["cool_time"] = 600000L

        // Set the config settings and store the default value
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(defaultDebugMap)

        // Update the cool time once the task completes
        remoteConfig.fetchAndActivate().addOnCompleteListener(CoolTimeListener(remoteConfig))
    }

    private fun initAds() {
        MobileAds.initialize(this)
        MobileAds.setAppVolume(0.0f)
        MobileAds.setAppMuted(true)
    }
}
