package common.library.core.ads;

/**
 * 인앱 결제 결과 콜백.
 */
public interface PurchaseListener {
    void onPurchaseCompleted();

    void onPurchaseFailed(int responseCode);
}
