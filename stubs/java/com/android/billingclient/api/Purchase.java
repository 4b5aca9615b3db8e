/*
 * PurchaseState defines only PURCHASED, where the library also has UNSPECIFIED_STATE and PENDING.
 */
package com.android.billingclient.api;

import java.util.List;

/*
 * Stand-in for Google Play Billing, which is not served here (see BillingClient).
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final List<String> products;
    private final String purchaseToken;
    private final boolean acknowledged;
    private final int purchaseState;

    Purchase(List<String> products, String purchaseToken, boolean acknowledged, int purchaseState) {
        this.products = products;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
