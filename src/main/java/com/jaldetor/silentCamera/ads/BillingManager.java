/*
 * Wraps the Play Billing client for one in-app product. startConnection builds the client and
 * registers this object as the purchase listener; once setup succeeds, it loads the "remove_ads"
 * details into skuDetailsMap and caches owned in-app purchases. launchPurchase starts the billing
 * flow only when details for the requested SKU are cached. Results reach onPurchasesUpdated, which
 * records purchased items, acknowledges them and notifies the PurchaseListener. hasPurchases
 * reports whether any purchase is cached.
 */
package com.jaldetor.silentCamera.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.jaldetor.silentCamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.library.core.ads.PurchaseListener;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

  /**
   * Null until startConnection runs, which is why querySkuDetails and launchPurchase check it
   * first.
   */
  private BillingClient billingClient;

  // 상품 상세정보를 productId → SkuDetails 매핑 형태로 저장
  private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

  /**
   * Replaced as a whole by queryPurchases and appended to by handlePurchase; hasPurchases reads
   * it.
   */
  private List<Purchase> purchases = new ArrayList<>();
  /**
   * Set by each launchPurchase that actually starts a flow, so results go to the most recent
   * caller.
   */
  private PurchaseListener listener;


  /** 인앱 상품의 SKU 상세정보를 조회 */
  private void querySkuDetails() {
    if (billingClient == null) return;
    // 쿼리할 SKU 리스트
    List<String> skuList = new ArrayList<>();
    skuList.add("remove_ads");
    SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
    skuDetailsParams.setSkusList(skuList);
    // Same product type that queryPurchases asks for.
    skuDetailsParams.setType("inapp");

    // 비동기 호출 후 람다로 콜백 처리
    billingClient.querySkuDetailsAsync(skuDetailsParams.build(), (billingResult, skuDetailsList) -> {
      // A null list keeps the old map; otherwise the map is rebuilt, so a SKU absent from the
      // reply makes launchPurchase for it fail.
      if (skuDetailsList == null) return;
      skuDetailsMap.clear();
      for (SkuDetails skuDetails : skuDetailsList) {
        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
      }
    });
  }

  private void queryPurchases() {
    // Replaces the cached list with the client's locally known in-app purchases; only called after
    // setup reports OK.
    purchases = billingClient.queryPurchases("inapp").getPurchasesList();
  }

  public void startConnection(Context context, Function0<Unit> onConnected) {
    BillingClient.Builder builder = BillingClient.newBuilder(context);
    builder.enablePendingPurchases();
    // Purchase results from the billing flow arrive at onPurchasesUpdated.
    builder.setListener(this);
    // Each call builds a new client and replaces the field; launchPurchase calls this again when
    // it cannot start a purchase.
    billingClient = builder.build();
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // 0: OK
        if (billingResult.getResponseCode() == 0) {
          querySkuDetails();
          queryPurchases();
        }
        // Invoked whatever the response code, so callers continue even if setup failed, and
        // hasPurchases then stays false.
        if (onConnected != null) onConnected.invoke();
      }

      @Override
      public void onBillingServiceDisconnected() {
      }
    });
  }

  /**
   * A cancel (code 1) is silent. Any other code goes to the listener, e.g. code 7 calls
   * onPurchaseFailed(7), and OK with a null list calls onPurchaseFailed(0).
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    // 0: OK, 1: USER_CANCELED
    if (billingResult.getResponseCode() == 0 && list != null) {
      for (Purchase purchase : list) {
        handlePurchase(purchase);
      }
    } else if (billingResult.getResponseCode() != 1) {
      // Handle any other error codes.
      if (listener != null) listener.onPurchaseFailed(billingResult.getResponseCode());
    }
  }

  /**
   * Only state 1 counts; purchases in any other state are neither stored nor reported.
   */
  private void handlePurchase(Purchase purchase) {
    // 1: PURCHASED
    if (purchase.getPurchaseState() == 1) {
      // hasPurchases turns true here, before any acknowledgement completes.
      purchases.add(purchase);

      // Acknowledge purchase
      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder();
        acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
        AcknowledgePurchaseParams acknowledgePurchaseResult = acknowledgePurchaseParams.build();
        // The outcome arrives at onAcknowledgePurchaseResponse.
        billingClient.acknowledgePurchase(acknowledgePurchaseResult, this);
      }

      // Called whether or not the purchase was already acknowledged.
      if (listener != null) listener.onPurchaseCompleted();
    }
  }

  public void launchPurchase(Activity activity, String skuId, PurchaseListener listener) {
    if (billingClient == null || !skuDetailsMap.containsKey(skuId)) {
      Toast.makeText(activity, activity.getString(R.string.purchase_error), Toast.LENGTH_SHORT).show();
      // Reconnects without a callback so that a later attempt can find the SKU details.
      startConnection(activity, null);
      return;
    }
    this.listener = listener;

    BillingFlowParams.Builder productDetailsParamsList = BillingFlowParams.newBuilder();
    productDetailsParamsList.setSkuDetails(skuDetailsMap.get(skuId));
    BillingFlowParams flowParams = productDetailsParamsList.build();

    // The outcome comes back asynchronously through onPurchasesUpdated.
    billingClient.launchBillingFlow(activity, flowParams);
  }

  @Override
  public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

  }

  /**
   * True as soon as one in-app purchase is cached, without checking which SKU it is.
   */
  public boolean hasPurchases() {
    return purchases != null && purchases.size() != 0;
  }

}
