// Stand-in for Google Play Billing, which no registry serves: this store sells one-time products alone.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
