// Stand-in for Play Billing 1.x BillingClientStateListener (not served by any registry here with this API): told how the store connection went.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
