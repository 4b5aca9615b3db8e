/*
 * Every request ignores its params; only the connected flag, set by startConnection and cleared by
 * endConnection, changes the answer.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Stand-in for Google Play Billing's client, which is not served here and has no store to reach.
 * It answers unpaid: it connects, finds no purchase and no product details, and a purchase flow
 * finds nothing to buy. Answers come on the main thread, as the real client's do.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    /**
     * The listener is dropped, so onPurchasesUpdated is never called, whereas the library reports
     * purchase-flow results through it.
     */
    BillingClient(PurchasesUpdatedListener listener) {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup always reports OK, with no service to bind, and onBillingServiceDisconnected is never
     * called.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    private BillingResult state() {
        return new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /** No purchase is ever made here. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = state();
        main.post(() -> listener.onQueryPurchasesResponse(result, Collections.<Purchase>emptyList()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = connected ? new BillingResult(BillingResponseCode.ITEM_NOT_OWNED) : state();
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult result = state();
        main.post(() -> listener.onProductDetailsResponse(result, Collections.<ProductDetails>emptyList()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = state();
        main.post(() -> listener.onSkuDetailsResponse(result, Collections.<SkuDetails>emptyList()));
    }

    /** No product is on offer here, so there is nothing to buy. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return connected ? new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE) : state();
    }
}
