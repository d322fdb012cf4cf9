package com.jaldetor.silentCamera.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.jaldetor.silentCamera.MyApplication;

/**
 * 전면 광고 1개를 미리 로드해두고,
 * showAd() 호출 시 표시한 뒤 광고가 닫히면
 * 다시 로드를 트리거한다.
 */
public class InterstitialAdManager implements Application.ActivityLifecycleCallbacks {
  /**
   * This flag is static, so all instances share it. Only the onAdShowedFullScreenContent() callback below sets
   * it, and onAdDismissedFullScreenContent() clears it.
   */
  private static boolean isShowing = false;

  /** 실제 광고 로딩 시도 중인지 여부를 나타내는 플래그 (동시 호출 방지) */
  private boolean isLoading;

  /** 로딩에 사용할 콜백 */
  private AppOpenAd.AppOpenAdLoadCallback loadCallback;

  /** 현재 메모리에 로드된 단일 광고 객체 (null이면 로드되지 않음) */
  private AppOpenAd interstitialAd = null;

  /** 전면 광고를 표시할 Activity 참조 (onActivityStarted/onActivityResumed에서 업데이트) */
  private Activity currentActivity;
  private final MyApplication application;

  public InterstitialAdManager(MyApplication application) {
    this.application = application;

    // ActivityLifecycleCallbacks 등록 (Activity가 활성 상태가 될 때 currentActivity 업데이트)
    application.registerActivityLifecycleCallbacks(this);
  }

  /**
   * 광고 로드에 사용할 AdRequest 객체 생성
   */
  private AdRequest createAdRequest() {
    return new AdRequest.Builder().build();
  }

  /**
   * 현재 로드된 광고 객체가 있는지 여부를 반환합니다.
   */
  public boolean isLoaded() {
    return interstitialAd != null;
  }

  /**
   * 전면 광고를 표시하려 할 때 호출됩니다.
   * 0) 구매 내역이 있으면 아무것도 하지 않음
   * 1) 광고가 이미 표시 중이거나 광고가 없으면 로드 후 리턴 (즉, 다음 기회에 보여짐)
   * 2) 광고가 있으면 즉시 표시 → 광고가 닫히면 loadAd() 재호출
   */
  public void showAd() {
    // With any recorded purchase, nothing is shown or loaded.
    if (MyApplication.billingHelper.hasPurchases()) return;

    // If an ad is on screen or none is held, this only starts a load and shows nothing now. loadAd
    // itself returns early if an ad is already held or a load is running.
    if (isShowing || !isLoaded()) {
      loadAd();
      return;
    }

    // ========== 전면 광고 표시 시, 콜백 리스너 설정 ==========
    FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        // The held ad must be cleared before loadAd. Otherwise isLoaded() stays true and loadAd
        // returns without loading.
        interstitialAd = null;
        isShowing = false;
        loadAd();
      }

      @Override
      public void onAdShowedFullScreenContent() {
        isShowing = true;
      }

      @Override
      public void onAdFailedToShowFullScreenContent(AdError adError) {
        // The ad that could not be shown is dropped, so that a new one is loaded.
        interstitialAd = null;
        loadAd();
      }

    };

    // The callback is attached before the show call so that it covers this showing.
    interstitialAd.setFullScreenContentCallback(fullScreenCallback);

    // 실제 화면에 전면 광고 표시
    interstitialAd.show(currentActivity);
  }

  // --- ActivityLifecycleCallbacks 구현 (currentActivity 관리용) ---

  @Override
  public void onActivityStarted(Activity activity) {
    this.currentActivity = activity;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    this.currentActivity = activity;
  }

  /**
   * Only the current activity's destruction clears the reference. It stays null until the next
   * start or resume.
   */
  @Override
  public void onActivityDestroyed(Activity activity) {
    // Activity가 파괴되면 currentActivity 참조 해제
    if (currentActivity == activity) currentActivity = null;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityPaused(Activity activity) {}
  @Override
  public void onActivityStopped(Activity activity) {}
  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  /**
   * 하나의 광고만 미리 로드하도록 시도합니다.
   */
  public void loadAd() {
    // 이미 로드된 광고가 있거나, 현재 로딩 중이면 중복 로딩 방지
    if (isLoaded() || isLoading) return;

    // 로딩 중 플래그 설정
    isLoading = true;

    // 1) 로드 콜백 인스턴스 생성 및 필드에 할당
    loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
      @Override
      public void onAdLoaded(AppOpenAd ad) {
        // 광고 로딩 성공 시 단일 변수에 로드된 광고 저장
        interstitialAd = ad;
        isLoading = false;
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        // 실패 시 단일 변수를 null 유지
        isLoading = false;
      }
    };

    // 2) 실제 load() 호출 (콜백 인자로 loadCallback 사용)
    AppOpenAd.load(application, "ca-app-pub-0000000000000000/0000000000", createAdRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
  }
}
