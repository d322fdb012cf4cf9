/*
 * Starts the application from the manifest and checks the state MyApplication's startup leaves
 * behind. Once billing has connected there are no purchases, the app-open ad reports loaded, and
 * the interstitial is a RewardedAdManager with a ten-minute minimum interval.
 */
package com.jaldetor.silentCamera

import android.os.Looper
import com.jaldetor.silentCamera.ads.RewardedAdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyApplicationTest {

    @Test
    fun startFromManifestLeavesAppUnpaidAndHandsCoolTimeToInterstitial() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        // 스토어가 없으면 BILLING_UNAVAILABLE: 연결 콜백 후에도 구매 내역은 없다
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(MyApplication.billingHelper.hasPurchases())
        assertTrue(MyApplication.appOpenManager.isLoaded)
        val manager = MyApplication.interstitialAd as RewardedAdManager
        // The interval is private, so it is read by reflection; 600000 ms is 10 minutes.
        val interval = RewardedAdManager::class.java.getDeclaredField("minIntervalMillis")
            .apply { isAccessible = true }.getLong(manager)
        assertEquals(600000L, interval)
    }
}
