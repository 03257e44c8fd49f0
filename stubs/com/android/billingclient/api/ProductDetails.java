// Stand-in for Google Play Billing, which no registry serves: a product of the in-memory store, with or without a one-time offer.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    /**
     * Public here so the in-memory store can be stocked, whereas Play Billing builds
     * ProductDetails only from its own JSON.
     */
    public ProductDetails(String productId, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.offer = offer;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final long priceAmountMicros;

        public OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode,
                long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }
}
