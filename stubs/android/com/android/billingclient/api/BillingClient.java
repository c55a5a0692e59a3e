// Stand-in for the Play Billing library (2.x/3.x API as the app calls it): always answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** A client that connects at once, lists the products asked for, owns nothing and ends every purchase flow cancelled. */
public class BillingClient {
    public interface SkuType { String INAPP = "inapp"; String SUBS = "subs"; }
    public interface FeatureType { String SUBSCRIPTIONS = "subscriptions"; }
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3, FEATURE_NOT_SUPPORTED = -2, SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1,
            SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        Builder() { }
        public Builder enablePendingPurchases() { return this; }
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    /** Empty: nothing in the app's code ever adds to it. Only a test (same package, among the tests) may place a purchase here. */
    static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(final BillingClientStateListener l) {
        ready = true;
        main.post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() { ready = false; }

    public BillingResult isFeatureSupported(String feature) { return new BillingResult(BillingResponseCode.OK); }

    /** Nothing is owned (see owned). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }

    /** The store lists each product asked for, by id and type only (the stand-in knows no price). */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList())
                details.add(new SkuDetails(new org.json.JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** The flow ends as if the user backed out: no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (listener != null)
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Only an owned purchase can be consumed; then it is owned no more. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        final Purchase purchase = ownedWithToken(params.getPurchaseToken());
        if (purchase != null) owned.remove(purchase);
        main.post(() -> l.onConsumeResponse(new BillingResult(purchase != null ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        final boolean isOwned = ownedWithToken(params.getPurchaseToken()) != null;
        main.post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(isOwned ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    private static Purchase ownedWithToken(String token) {
        for (Purchase p : owned) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }
}
