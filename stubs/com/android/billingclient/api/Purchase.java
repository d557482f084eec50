// Stand-in for Play Billing 1.x Purchase (not served by any registry here with this API): one purchase made in the store, with its SKU, token and time.
package com.android.billingclient.api;

public class Purchase {

    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(String sku, String purchaseToken, long purchaseTime) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", purchaseToken=" + purchaseToken + ", purchaseTime=" + purchaseTime + "}";
    }
}
