// Stand-in for Play Billing 1.x SkuDetails (not served by any registry here with this API): one SKU as the store lists it, with its title and price.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String type;
    private final String title;
    private final String price;
    private final String introductoryPrice;

    SkuDetails(String sku, String type, String title, String price, String introductoryPrice) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
        this.introductoryPrice = introductoryPrice;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The formatted price, with its currency sign. */
    public String getPrice() {
        return price;
    }

    /** Empty when the SKU has no introductory price. */
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + ", type=" + type + ", title=" + title + ", price=" + price
                + ", introductoryPrice=" + introductoryPrice + "}";
    }
}
