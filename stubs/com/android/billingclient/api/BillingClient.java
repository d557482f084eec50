// Stand-in for the Play Billing 1.x BillingClient (not served by any registry here with this API): a client of the unpaid Store stand-in, answering on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every answer is posted to the main thread, as the store's would be, so listeners never run
 * inside the call that asked. Calls other than startConnection made while not connected answer
 * SERVICE_DISCONNECTED.
 */
public class BillingClient {

    /** Response codes. */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
    }

    /** SKU types. */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                int response = Store.setupResponse;
                ready = response == BillingResponse.OK;
                listener.onBillingSetupFinished(response);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            answer(listener, BillingResponse.SERVICE_DISCONNECTED, null);
            return;
        }
        List<SkuDetails> listed = new ArrayList<>();
        for (String sku : params.skus)
            listed.add(Store.listing(params.type, sku));
        answer(listener, BillingResponse.OK, listed);
    }

    private void answer(final SkuDetailsResponseListener listener, final int response, final List<SkuDetails> listed) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(response, listed);
            }
        });
    }

    /**
     * No purchase screen opens: the flow ends at once with the Store's purchaseResponse, told to
     * the PurchasesUpdatedListener. The returned code says whether the flow could start.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return BillingResponse.SERVICE_DISCONNECTED;
        if (params.sku == null || params.type == null)
            return BillingResponse.DEVELOPER_ERROR;
        final int response = Store.purchaseResponse;
        final List<Purchase> purchases = response == BillingResponse.OK
                ? Collections.singletonList(Store.buy(params.type, params.sku))
                : null;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(response, purchases);
            }
        });
        return BillingResponse.OK;
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final int response = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        final List<Purchase> purchases = ready ? Store.history(skuType) : null;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(response, purchases);
            }
        });
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null)
                throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }
}
