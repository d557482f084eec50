// Stand-in for Play Billing 1.x PurchasesUpdatedListener (not served by any registry here with this API): told how a purchase flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
