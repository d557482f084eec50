/*
 * Connects one activity to Google Play Billing. The constructor connects and loads SKU details for
 * the given in-app and subscription lists into a shared map, which is reported to the
 * ProductsListener. buy starts the purchase flow for a loaded SKU. Results come back through
 * onPurchasesUpdated, which reports the purchases or, when an item is already owned, rebuilds them
 * from the purchase history. Every billing call goes through startServiceConnectionIfNeeded, which
 * runs it at once when the client is ready and otherwise after a successful setup. Loads that
 * finish before setListener is called fill only the map.
 */
package io.edo.utils.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.edo.edomobile.App;
import io.edo.ui.utils.eLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {


    private static final String TAG = "BillingManager";

    private final BillingClient mBillingClient;

    private final Activity mActivity;

    /**
     * Keyed by SKU and filled by both product queries. Entries build up and are replaced by SKU on
     * each reload; buy works only for SKUs present here.
     */
    Map<String, SkuDetails> mskuDetailsMap = new HashMap<>();
    List<String> mInAppSkus;
    List<String> mSubscriptionSkus;

    public Map<String, SkuDetails> getProductsMap() {
        return mskuDetailsMap;
    }

    /**
     * May be null; each listener callback is skipped until setListener is called.
     */
    ProductsListener mProductsListener;

    public interface ProductsListener {
        void onProductsLoaded(Map<String, SkuDetails> productsMap);

        void onPurchaseCompleted(Map<String, Purchase> purchasesMap);

        void onPurchaseError(int responseCode);
    }

    private interface PurchasesListener {
        void onPurchasesLoaded(Map<String, Purchase> purchasesMap);
    }

    public BillingManager(Activity activity, List<String> inAppSkus, List<String> subscriptionSkus) {
        mActivity = activity;
        mInAppSkus = inAppSkus;
        mSubscriptionSkus = subscriptionSkus;
        // The client is built on the application context, but billing flows are launched from
        // mActivity.
        mBillingClient = BillingClient.newBuilder(App.getInstance()).setListener(this).build();

        startServiceConnectionIfNeeded(new Runnable() {
            @Override
            public void run() {
                reloadProducts();
            }
        });
    }

    private void reloadProducts() {
        // Both queries share this one listener, so onProductsLoaded can fire twice, once per SKU
        // type, each time with the whole accumulated map. A failed query only logs and leaves
        // earlier entries in place.
        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if(responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        eLog.i(TAG, "Found sku: " + skuDetails);
                        mskuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                    if (mProductsListener != null) mProductsListener.onProductsLoaded(mskuDetailsMap);
                }
                else eLog.e("EDO", "NO SKU LOADED");
            }
        };

        if(mInAppSkus != null&& mInAppSkus.size() > 0) {
            queryProductsAsync(BillingClient.SkuType.INAPP, mInAppSkus, skuDetailsResponseListener);
        }
        if(mSubscriptionSkus != null && mSubscriptionSkus.size() > 0) {
            queryProductsAsync(BillingClient.SkuType.SUBS, mSubscriptionSkus, skuDetailsResponseListener);
        }
    }

    public void queryProductsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        startServiceConnectionIfNeeded(()-> {
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType);
            mBillingClient.querySkuDetailsAsync(builder.build(), (int responseCode, List<SkuDetails> skuDetailsList) -> {
                listener.onSkuDetailsResponse(responseCode,skuDetailsList);

            });
        });
    }

    public void queryPurchasesAsync(String itemType, PurchasesListener listener) {
        startServiceConnectionIfNeeded(() -> {
                // When the history is null or empty, the listener is never called.
                mBillingClient.queryPurchaseHistoryAsync(itemType, (int responseCode, List<Purchase> purchaseList)-> {
                    if (purchaseList != null && purchaseList.size() > 0) {
                        Map<String, Purchase> purchaseMap = new HashMap<>();
                        for(Purchase purchase:purchaseList) {
                            Purchase existingPurchase = purchaseMap.get(purchase.getSku());
                            // Keeps the newest purchase for each SKU, with ties going to the later
                            // entry. For example, purchases of "x" at times 100 and 200 leave the
                            // one at 200.
                            if (existingPurchase == null || existingPurchase.getPurchaseTime() <= purchase.getPurchaseTime())
                                purchaseMap.put(purchase.getSku(),purchase);
                        }
                        listener.onPurchasesLoaded(purchaseMap);
                    }
                });
        });
    }

    /**
     * A SKU not yet loaded into the map is ignored without any callback. A null skuToUpgrade means
     * a plain purchase.
     */
    public void buy(String sku, String skuToUpgrade) {
        SkuDetails skuDetails = mskuDetailsMap.get(sku);
        if(skuDetails!=null) {
            startPurchaseFlow(sku, skuToUpgrade,skuDetails.getType());
        }
    }

    private void startPurchaseFlow(String sku, String skuToUpgrade, String billingType) {
        startServiceConnectionIfNeeded(()-> {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setType(billingType).setSku(sku);

            if(skuToUpgrade != null) {
                // Names the owned subscription that the new SKU replaces, which makes this an
                // upgrade or a downgrade instead of a second subscription.
                builder.addOldSku(skuToUpgrade);
            }

            mBillingClient.launchBillingFlow(mActivity, builder.build());
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated() response: " + responseCode);
        // With no listener set, purchase results are only logged.
        if (mProductsListener != null) {
            if (responseCode == BillingClient.BillingResponse.OK) {
                Map<String, Purchase> purchasesMap = new HashMap<>();
                // An OK response with no purchases reports nothing.
                if(purchases != null && purchases.size() > 0) {
                    for (Purchase purchase : purchases) {
                        eLog.i(TAG, "Purchased sku: " + purchase);
                        purchasesMap.put(purchase.getSku(), purchase);

                    }
                    mProductsListener.onPurchaseCompleted(purchasesMap);
                }
            } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                // Owned items are looked up in the history of both SKU types separately.
                // onPurchaseCompleted can therefore fire once per type, and not at all for a type
                // with no history.
                queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesMap -> {
                    mProductsListener.onPurchaseCompleted(purchasesMap);
                });
                queryPurchasesAsync(BillingClient.SkuType.SUBS, purchasesMap -> {
                    mProductsListener.onPurchaseCompleted(purchasesMap);
                });
            } else {
                // Every other code, including the user cancelling, is passed on as an error.
                mProductsListener.onPurchaseError(responseCode);
            }
        }
    }


    /**
     * If setup fails, the task is dropped after a warning and is not retried. A disconnect only
     * logs, and the next call reconnects because isReady is then false.
     */
    private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess) {
        if (mBillingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponseCode) {
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        Log.i(TAG, "onBillingSetupFinished() response: " + billingResponseCode);
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    } else {
                        Log.w(TAG, "onBillingSetupFinished() error code: " + billingResponseCode);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "onBillingServiceDisconnected()");
                }
            });
        }
    }

    /**
     * Call when the activity is finished. Any exception from ending the connection is ignored so
     * teardown can continue.
     */
    public void destroy() {
        try {
            mBillingClient.endConnection();
        } catch (Exception e) {
        }
    }

    public void setListener(ProductsListener listener) {
        mProductsListener = listener;
    }


}
