// Stand-in for Play Billing 1.x BillingFlowParams (not served by any registry here with this API): the SKU and type to buy, and the SKUs it replaces.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class BillingFlowParams {

    final String sku;
    final String type;
    final List<String> oldSkus;

    private BillingFlowParams(Builder builder) {
        this.sku = builder.sku;
        this.type = builder.type;
        this.oldSkus = new ArrayList<>(builder.oldSkus);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String sku;
        private String type;
        private final List<String> oldSkus = new ArrayList<>();

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder addOldSku(String oldSku) {
            this.oldSkus.add(oldSku);
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }
}
