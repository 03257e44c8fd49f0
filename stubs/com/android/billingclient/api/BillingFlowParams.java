// Stand-in for Google Play Billing, which no registry serves.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> products;
    final String accountId;
    final String profileId;

    private BillingFlowParams(Builder builder) {
        products = builder.products;
        accountId = builder.accountId;
        profileId = builder.profileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> products;
        private String accountId;
        private String profileId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
            this.products = products;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        /**
         * An unset or empty product list still builds here, unlike Play Billing, which throws.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails product;

        private ProductDetailsParams(ProductDetails product) {
            this.product = product;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails product;

            public Builder setProductDetails(ProductDetails product) {
                this.product = product;
                return this;
            }

            /**
             * A product left unset still builds here, unlike Play Billing's builder, which throws.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(product);
            }
        }
    }
}
