// Stand-in for Play Billing's ProductDetails (see BillingClient): a product as Play offers it,
// with one offer and its pricing phases. Only a test builds one, for BillingClient.addProductForTest.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * A public constructor, unlike Play Billing, where ProductDetails comes only from Play's
     * response and a test cannot build one.
     */
    public ProductDetails(String productId, String productType, String offerToken, PricingPhase... pricingPhases) {
        this.productId = productId;
        this.productType = productType;
        this.subscriptionOfferDetails = List.of(new SubscriptionOfferDetails(offerToken, List.of(pricingPhases)));
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Package-private here, while Play Billing makes getProductType public.
     */
    String getProductType() {
        return productType;
    }

    /**
     * Always holds one offer, even for a product that is not a subscription, where Play Billing
     * returns null.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, List<PricingPhase> pricingPhaseList) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(pricingPhaseList);
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;

        public PricingPhase(String formattedPrice, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }
}
