package com.jaldetor.silentCamera.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.jaldetor.silentCamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.library.core.ads.PurchaseListener;
import kotlin.l;
import kotlin.p.c.a_2;

public class BillingManager implements i, com.android.billingclient.api.b_2 {

  private c_2 billingClient;

  // 상품 상세정보를 productId → SkuDetails 매핑 형태로 저장
  private final Map<String, j> skuDetailsMap = new HashMap<>();

  private List<h> purchases = new ArrayList<>();
  private PurchaseListener listener;


  /** 인앱 상품의 SKU 상세정보를 조회 */
  private void querySkuDetails() {
    if (billingClient == null) return;
    // 쿼리할 SKU 리스트
    List<String> skuList = new ArrayList<>();
    skuList.add("remove_ads");
    k.a_2 skuDetailsParams = k.d();
    skuDetailsParams.a(skuList);
    skuDetailsParams.a("inapp");

    // 비동기 호출 후 람다로 콜백 처리
    billingClient.a(skuDetailsParams.a(), (billingResult, skuDetailsList) -> {
      // A null list leaves the previous details in place. A non-null list replaces all entries.
      if (skuDetailsList == null) return;
      skuDetailsMap.clear();
      for (j skuDetails : skuDetailsList) {
        skuDetailsMap.put(skuDetails.a(), skuDetails);
      }
    });
  }

  private void queryPurchases() {
    // The list is replaced with a fresh result. handlePurchase adds to this same list, so
    // hasPurchases reflects both sources.
    purchases = billingClient.a("inapp").a();
  }

  public void startConnection(Context context, a_2<l> onConnected) {
    c_2.a_2 builder = c_2.a(context);
    builder.b();
    builder.a(this);
    billingClient = builder.a();
    billingClient.a(new e_2() {
      @Override
      public void a(g_2 billingResult) {
        // 0: OK
        if (billingResult.a() == 0) {
          querySkuDetails();
          queryPurchases();
        }
        // This runs whether or not setup returned 0. The SKU query answers later, so callers
        // cannot assume details are ready.
        if (onConnected != null) onConnected.invoke();
      }

      @Override
      public void a() {
      }
    });
  }

  @Override
  public void a(g_2 billingResult, List<h> list) {
    // 0: OK, 1: USER_CANCELED
    if (billingResult.a() == 0 && list != null) {
      for (h purchase : list) {
        handlePurchase(purchase);
      }
    } else if (billingResult.a() != 1) {
      // Handle any other error codes.
      if (listener != null) listener.onPurchaseFailed(billingResult.a());
    }
  }

  private void handlePurchase(h purchase) {
    // 1: PURCHASED
    if (purchase.b() == 1) {
      // The purchase is added before acknowledgement, so hasPurchases turns true at once.
      purchases.add(purchase);

      // Acknowledge purchase
      if (!purchase.e()) {
        com.android.billingclient.api.a_2.a_3 acknowledgePurchaseParams =
            com.android.billingclient.api.a_2.b();
        acknowledgePurchaseParams.a(purchase.c());
        com.android.billingclient.api.a_2 acknowledgePurchaseResult = acknowledgePurchaseParams.a();
        billingClient.a(acknowledgePurchaseResult, this);
      }

      if (listener != null) listener.onPurchaseCompleted();
    }
  }

  public void launchPurchase(Activity activity, String skuId, PurchaseListener listener) {
    // If there is no client or the SKU's details have not arrived, an error is shown and the
    // client reconnects. The purchase is not retried here, so the user must try again.
    if (billingClient == null || !skuDetailsMap.containsKey(skuId)) {
      Toast.makeText(activity, activity.getString(R.string.purchase_error), Toast.LENGTH_SHORT).show();
      startConnection(activity, null);
      return;
    }
    // Each launch replaces the listener that later purchase results are sent to.
    this.listener = listener;

    f_2.a_2 productDetailsParamsList = f_2.j();
    productDetailsParamsList.a(skuDetailsMap.get(skuId));
    f_2 flowParams = productDetailsParamsList.a();

    billingClient.a(activity, flowParams);
  }

  @Override
  public void a(g_2 billingResult) {

  }

  /**
   * A null or empty list counts as no purchases.
   */
  public boolean hasPurchases() {
    return purchases != null && purchases.size() != 0;
  }

}
