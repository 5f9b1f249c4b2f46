// Stand-in for Play Billing's Purchase (see BillingClient): a purchase of one product. Only a test
// builds one, for BillingClient.finishBillingFlowForTest; acknowledgePurchase marks it.
package com.android.billingclient.api;

import java.util.List;

/**
 * Takes plain fields, unlike Play Billing's Purchase, which parses purchase JSON and a signature.
 */
public class Purchase {

    /**
     * Play Billing also defines UNSPECIFIED_STATE.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final List<String> products;
    private final String purchaseToken;
    private final long purchaseTime;
    private final int purchaseState;
    private volatile boolean acknowledged;

    public Purchase(String productId, String purchaseToken, long purchaseTime, int purchaseState) {
        this.products = List.of(productId);
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void setAcknowledged() {
        acknowledged = true;
    }
}
