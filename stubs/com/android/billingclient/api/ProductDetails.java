/*
 * Stand-in for Google Play Billing's ProductDetails: a subscription product of the stand-in Play
 * account, with its offers and their pricing phases. Tests make them and add them to PlayAccount.
 */
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
  private final String productId;
  private final List<SubscriptionOfferDetails> offers;

  /**
   * Unlike the library, where ProductDetails come only from a query, this stub has a public
   * constructor, stores the offer list as given and has no product type.
   */
  public ProductDetails(String productId, List<SubscriptionOfferDetails> offers) {
    this.productId = productId;
    this.offers = offers;
  }

  public String getProductId() { return productId; }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

  public static final class RecurrenceMode {
    /**
     * Only the infinite mode is defined here; the library also has finite and non-recurring modes.
     */
    public static final int INFINITE_RECURRING = 1;
    private RecurrenceMode() {}
  }

  public static final class SubscriptionOfferDetails {
    private final String basePlanId;
    private final String offerId;
    private final String offerToken;
    private final PricingPhases pricingPhases;

    public SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken, List<PricingPhase> phases) {
      this.basePlanId = basePlanId;
      this.offerId = offerId;
      this.offerToken = offerToken;
      this.pricingPhases = new PricingPhases(phases);
    }

    public String getBasePlanId() { return basePlanId; }

    public String getOfferId() { return offerId; }

    public String getOfferToken() { return offerToken; }

    public PricingPhases getPricingPhases() { return pricingPhases; }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> phases;

    private PricingPhases(List<PricingPhase> phases) {
      this.phases = phases;
    }

    public List<PricingPhase> getPricingPhaseList() { return phases; }
  }

  public static final class PricingPhase {
    private final String formattedPrice;
    private final long priceAmountMicros;
    private final String billingPeriod;
    private final int billingCycleCount;
    private final int recurrenceMode;

    public PricingPhase(String formattedPrice, long priceAmountMicros, String billingPeriod,
        int billingCycleCount, int recurrenceMode) {
      this.formattedPrice = formattedPrice;
      this.priceAmountMicros = priceAmountMicros;
      this.billingPeriod = billingPeriod;
      this.billingCycleCount = billingCycleCount;
      this.recurrenceMode = recurrenceMode;
    }

    public String getFormattedPrice() { return formattedPrice; }

    public long getPriceAmountMicros() { return priceAmountMicros; }

    public String getBillingPeriod() { return billingPeriod; }

    public int getBillingCycleCount() { return billingCycleCount; }

    public int getRecurrenceMode() { return recurrenceMode; }
  }
}
