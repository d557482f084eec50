// Stand-in for the Play Store behind the 1.x BillingClient (no store here): lists any SKU asked for and, as set here, answers every purchase unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store's answers, kept in package-private state: only code in this package (a test placed
 * here) can change them. As it stands the store connects, lists every SKU asked for at
 * DEFAULT_PRICE with the SKU as its title, ends every purchase flow with USER_CANCELED and no
 * purchase, and has no purchase history.
 */
final class Store {

    static final String DEFAULT_PRICE = "$0.99";

    /** The answer to each startConnection. */
    static int setupResponse = BillingClient.BillingResponse.OK;

    /** How each purchase flow ends; only OK makes a purchase, and records it in the history. */
    static int purchaseResponse = BillingClient.BillingResponse.USER_CANCELED;

    /** Listings by SKU that replace the default one (the SKU as title, DEFAULT_PRICE). */
    static final Map<String, SkuDetails> listings = new HashMap<>();

    /** Purchases made, by SKU type, oldest first. */
    private static final Map<String, List<Purchase>> history = new HashMap<>();

    private Store() {
    }

    static synchronized SkuDetails listing(String type, String sku) {
        SkuDetails listed = listings.get(sku);
        if (listed != null)
            return listed;
        return new SkuDetails(sku, type, sku, DEFAULT_PRICE, "");
    }

    static synchronized Purchase buy(String type, String sku) {
        Purchase purchase = new Purchase(sku, UUID.randomUUID().toString(), System.currentTimeMillis());
        List<Purchase> made = history.get(type);
        if (made == null) {
            made = new ArrayList<>();
            history.put(type, made);
        }
        made.add(purchase);
        return purchase;
    }

    static synchronized List<Purchase> history(String type) {
        List<Purchase> made = history.get(type);
        return made != null ? new ArrayList<>(made) : new ArrayList<Purchase>();
    }

    /** Back to the unpaid store: defaults restored, listings and history emptied. */
    static synchronized void reset() {
        setupResponse = BillingClient.BillingResponse.OK;
        purchaseResponse = BillingClient.BillingResponse.USER_CANCELED;
        listings.clear();
        history.clear();
    }
}
