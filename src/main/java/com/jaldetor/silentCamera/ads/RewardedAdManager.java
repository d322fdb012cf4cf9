package com.jaldetor.silentCamera.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import common.library.core.ads.InterstitialCooldown;

import com.jaldetor.silentCamera.MyApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class RewardedAdManager implements InterstitialCooldown {

    // ① 광고 로드 / 표시 관리용 핵심 객체
    InterstitialAd rewardedAd;
    private String adUnitId;

    // ② 광고 표시 횟수 (2회 이상 표시된 뒤 광고가 닫히면 콜백 호출 후 0으로 초기화)
    int showCount = 0;


    // ③ “광고 최소 재시출 시간” 보호용(쿨다운)
    //    ▶ lastShownTime 가 갱신된 후 minIntervalMillis 이내의 재호출 차단
    private long minIntervalMillis = 300_000;         // 기본 5분
    /**
     * This is static, so the cooldown applies across all instances.
     */
    private static long lastShownTime = 0;            // 마지막 광고 실제 표시 시각

    // ④ 광고가 2회 이상 표시된 뒤 닫힐 때 호출되는 콜백
    Function0<Unit> onRewardCallback;

    public RewardedAdManager(Context ctx, String adUnitId) {
        // With purchases, no ad is loaded and adUnitId stays null.
        if (MyApplication.billingHelper.hasPurchases()) return;
        this.adUnitId = adUnitId;
        loadAd(ctx);
    }

    private void loadAd(Context ctx) {
        AdRequest request = new AdRequest.Builder().build();

        InterstitialAd.load(ctx, adUnitId, request, new RewardedLoadCallback(ctx));
    }


    @Override
    public void showAd(Context ctx, Function0<Unit> onComplete) {
        if (MyApplication.billingHelper.hasPurchases()) return;
        // The callback is stored before any early return, so a later dismiss uses the latest one
        // even when this call shows nothing.
        onRewardCallback = onComplete;

        if (rewardedAd == null) { // 미리 불러오지 않았을 경우
            // 광고 준비되어 있지 않으면 즉시 로드 후 반환
            loadAd(ctx);
            return;
        }

        // ① “최소 간격 체크” : 이전 광고 노출 후 일정 시간이 아직 안 지났으면 차단
        long now = System.currentTimeMillis();
        // Within the interval, nothing is shown or counted. For example, 60,000 ms after the last
        // show with the 300,000 ms default is blocked.
        if (now - lastShownTime < minIntervalMillis) {
            return;
        }

        showCount++;

        // ctx must be an Activity, or this cast throws.
        rewardedAd.show((Activity) ctx);
        // The time is taken after the show call, so the interval starts from the actual display.
        lastShownTime = System.currentTimeMillis();
    }

    // ────────────────────────────────────────────────────────────────
    // ❓ 재시출 타이머 동작 예시 (minIntervalMillis = 300초)
    // ┌──────────┬─────────────────────────────────────────────┐
    // │ 시각 (초) │ lastShownTime 업데이트 | 차단 여부          │
    // ├──────────┼─────────────────────────────────────────────┤
    // │ 00:00     │ showAd() → lastShownTime = 00:00            │
    // │ 01:00     │ showAd() → (01:00 - 00:00) < 300 → 차단     │
    // │ 06:00     │ showAd() → (06:00 - 00:00) ≥ 300 → 허용     │
    // │ 12:00     │ showAd() → (12:00 - 06:00) ≥ 300 → 허용     │
    // └──────────┴─────────────────────────────────────────────┘
    // 즉, 다음 광고 표시 전에 최소 300,000ms가 지났는지 비교.
    // ────────────────────────────────────────────────────────────────


    @Override
    public void setMinInterval(long min) {
        this.minIntervalMillis = min;
    }

    @Override
    public void destroy() {
    }

    /** 광고 로드 콜백 */
    class RewardedLoadCallback extends InterstitialAdLoadCallback {
        final Context context;

        RewardedLoadCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onAdLoaded(InterstitialAd ad) {
            rewardedAd = ad;
            rewardedAd.setFullScreenContentCallback(new DismissCallback());
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Clearing the ad on failure makes the next showAd start a new load.
            rewardedAd = null;
        }

        /**
         * 광고가 닫힐 때 호출
         */
        class DismissCallback extends FullScreenContentCallback {

            @Override
            public void onAdDismissedFullScreenContent() {
                // Every dismiss reloads. The callback fires only once showCount reaches 2, for
                // example when the second shown ad closes, and then the count restarts at 0.
                loadAd(context);
                if (onRewardCallback != null && showCount>=2) {
                    onRewardCallback.invoke();
                    showCount = 0;
                }
            }
        }

    }

}
