// Stand-in for Play Billing 1.x PurchaseHistoryResponseListener (not served by any registry here with this API): receives the purchase history.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
