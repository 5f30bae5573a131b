// Stand-in for the Google Play Billing Library 1.x, not the real SDK.
package com.android.billingclient.api;

/** What to buy: a product id and its type. */
public class BillingFlowParams {

    private String sku;
    private String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
