// Stand-in for Play Billing 1.x SkuDetailsResponseListener (not served by any registry here with this API): receives the store's listing of the SKUs asked for.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
