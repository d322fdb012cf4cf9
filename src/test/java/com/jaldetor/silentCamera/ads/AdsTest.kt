/*
 * Tests three ad and billing pieces under Robolectric: the billing helper, RewardedAdManager and
 * the app-open manager, the last two reached through MyApplication. setUp builds a plain Activity
 * and drains the main looper, and tests call idle again after each step whose work is posted
 * there. Billing results are pushed straight into onPurchasesUpdated, and the PurchaseListener
 * turns each callback into a string in events. Private fields are read and replaced by reflection,
 * so renaming those fields in the app breaks these tests.
 */
package com.jaldetor.silentCamera.ads

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.jaldetor.silentCamera.MyApplication
import com.jaldetor.silentCamera.R
import common.library.core.ads.PurchaseListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var activity: Activity
    private val billing get() = MyApplication.billingHelper
    /**
     * Holds callbacks in order, so a test checks both which ones came and how many, for example
     * "failed 6" followed by "completed".
     */
    private val events = mutableListOf<String>()
    private val listener = object : PurchaseListener {
        override fun onPurchaseCompleted() { events += "completed" }
        override fun onPurchaseFailed(responseCode: Int) { events += "failed $responseCode" }
    }

    @Before
    fun setUp() {
        activity = Robolectric.setupActivity(Activity::class.java)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only the response code is set; 0 is OK, 1 is USER_CANCELED and 6 is ERROR in the billing
     * library's codes.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * Feeds in a "remove_ads" purchase that is already purchased (state 0) and acknowledged, which
     * puts the helper into the paid state that hasPurchases reports.
     */
    private fun buyRemoveAds() = billing.onPurchasesUpdated(result(0), listOf(Purchase(
        """{"productId":"remove_ads","purchaseToken":"token","purchaseState":0,"acknowledged":true}""", "sig")))

    /**
     * getDeclaredField skips superclasses, so the field must be declared on the owner's exact
     * class; the unchecked cast fails only where the value is used.
     */
    private fun <T> field(owner: Any, name: String): T? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T?

    @Test
    fun launchPurchaseWithoutSkuDetailsShowsErrorAndReconnects() {
        // Kept so the test can show that the failed launch built a new billing client in its
        // place.
        val client = field<Any>(billing, "billingClient")
        billing.launchPurchase(activity, "remove_ads", listener)

        assertEquals(activity.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast())
        assertNotSame(client, field<Any>(billing, "billingClient"))
        // The listener hears nothing of this failure; only the toast reports it.
        assertTrue(events.isEmpty())
    }

    @Test
    fun purchaseResultsReachListener() {
        // SKU 상세정보를 테스트가 직접 넣지 않으면 listener가 등록되지 않으므로 필드로 건다
        billing.javaClass.getDeclaredField("listener").apply { isAccessible = true }.set(billing, listener)

        billing.onPurchasesUpdated(result(1), null) // USER_CANCELED: 조용히 무시
        billing.onPurchasesUpdated(result(6), null)
        // Code 6 reaches the listener as a failure, while the canceled result before it added
        // nothing.
        assertEquals(listOf("failed 6"), events)
        assertFalse(billing.hasPurchases())

        buyRemoveAds()
        assertEquals(listOf("failed 6", "completed"), events)
        assertTrue(billing.hasPurchases())
    }

    @Test
    fun interstitialShowsWithCooldownAndCallsBackAfterSecondAd() {
        val ads = RewardedAdManager(activity, "unit")
        idle()
        var callbacks = 0
        // With no interval, the first showAd is not held back by the cooldown.
        ads.setMinInterval(0)
        ads.showAd(activity) { callbacks++ }
        idle()
        assertEquals(1, ads.showCount)
        // After the first ad the callback has not run yet.
        assertEquals(0, callbacks)

        // Five minutes since the last show have not passed, so this call is refused and showCount
        // stays at 1.
        ads.setMinInterval(300_000)
        ads.showAd(activity) { callbacks++ }
        assertEquals(1, ads.showCount)

        // 마지막 표시 시각을 5분 전으로 돌린다 (앱 코드는 실제 시계를 읽는다)
        RewardedAdManager::class.java.getDeclaredField("lastShownTime").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - 300_000)
        // With lastShownTime set five minutes back, the cooldown passes; after idle the callback
        // has run once and showCount is back to 0.
        ads.showAd(activity) { callbacks++ }
        idle()
        assertEquals(1, callbacks)
        assertEquals(0, ads.showCount)
    }

    @Test
    fun interstitialDoesNothingOncePurchased() {
        val ads = RewardedAdManager(activity, "unit")
        idle()
        buyRemoveAds()
        ads.setMinInterval(0)
        // Even with no interval, a purchased app shows nothing and keeps no reward callback.
        ads.showAd(activity) { }
        assertEquals(0, ads.showCount)
        assertNull(ads.onRewardCallback)
        // A manager built after the purchase is left with a null adUnitId.
        assertNull(field<Any>(RewardedAdManager(activity, "unit"), "adUnitId"))
    }

    @Test
    fun appOpenAdShowsAndReloadsAfterDismiss() {
        val manager = MyApplication.appOpenManager
        val first = field<Any>(manager, "interstitialAd")!!
        manager.showAd()
        // isShowing is set as soon as showAd runs; after idle it is cleared and a different ad
        // object has been loaded.
        assertTrue(field<Boolean>(manager, "isShowing")!!)
        idle()
        assertFalse(field<Boolean>(manager, "isShowing")!!)
        assertTrue(manager.isLoaded)
        assertNotSame(first, field<Any>(manager, "interstitialAd"))
    }

    @Test
    fun appOpenAdShowsOnTheCurrentActivityAndAnAdThatFailsToShowIsReplaced() {
        val manager = MyApplication.appOpenManager
        val shownOn = mutableListOf<Activity>()
        // Records each activity it is shown on and at once reports a failure through the callback
        // the manager set on it.
        val failing = object : AppOpenAd() {
            var callback: FullScreenContentCallback? = null
            override fun setFullScreenContentCallback(callback: FullScreenContentCallback) { this.callback = callback }
            override fun show(activity: Activity) {
                shownOn += activity
                callback!!.onAdFailedToShowFullScreenContent(AdError())
            }
        }
        manager.javaClass.getDeclaredField("interstitialAd").apply { isAccessible = true }.set(manager, failing)
        // the earlier screen goes away after the current one has come up
        val earlier = Robolectric.buildActivity(Activity::class.java).setup()
        val current = Robolectric.setupActivity(Activity::class.java)
        // The earlier activity is destroyed after the current one started, so the ad must appear
        // on the current one.
        earlier.pause().stop().destroy()
        manager.showAd()
        assertEquals(listOf(current), shownOn)
        idle()
        assertTrue(manager.isLoaded)
        // After the failure, a new ad replaces the failing one and the manager is loaded again.
        assertNotSame(failing, field<Any>(manager, "interstitialAd"))
    }
}
