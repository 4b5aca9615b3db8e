package com.android.billingclient.api;

/*
 * Stand-in for Google Play Billing, which is not served here (see BillingClient).
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
