/*
 * Holds the action, product id and purchase token for one subscription management request, with
 * instances made through Builder, which collects the values in any order and checks them only in
 * build(). All three fields are final and set once by the constructor, so a built object cannot
 * change afterwards. The setters return the same builder so calls can be chained before build().
 */
package com.android.billingclient.api;

/**
 * An immutable class encapsulating the parameters of a subscription management action flow.
 *
 * <p>Use the corresponding builder to create instances.
 */
public final class SubscriptionManagementActionFlowParams {

  /** The subscription management action. */
  private final SubscriptionManagementAction subscriptionManagementAction;

  /** The product id of the subscription. */
  private final String productId;

  /** The purchase token of the subscription purchase. */
  private final String purchaseToken;

  /**
   * The constructor is package-private and checks nothing, so code in this package that calls it
   * directly can create an instance with a null action or purchase token that build() would
   * reject.
   */
  SubscriptionManagementActionFlowParams(
      SubscriptionManagementAction subscriptionManagementAction,
      String productId,
      String purchaseToken) {
    this.subscriptionManagementAction = subscriptionManagementAction;
    this.productId = productId;
    this.purchaseToken = purchaseToken;
  }

  /**
   * Returns a new instance of {@link Builder}.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Returns the product id of the subscription purchase.
   */
  public String getProductId() {
    return productId;
  }

  /**
   * Returns the purchase token of the subscription purchase.
   */
  public String getPurchaseToken() {
    return purchaseToken;
  }

  /**
   * Returns the subscription management action.
   */
  public SubscriptionManagementAction getSubscriptionManagementAction() {
    return subscriptionManagementAction;
  }

  /**
   * Builder for an instance of {@link SubscriptionManagementActionFlowParams}.
   */
  public static final class Builder {
    /**
     * These fields start as null, and each setter overwrites its field, so calling a setter twice
     * keeps the last value and passing null clears it again.
     */
    private SubscriptionManagementAction subscriptionManagementAction;
    private String productId;
    private String purchaseToken;

    Builder() {}

    /**
     * Creates an instance of {@link SubscriptionManagementActionFlowParams}; the action and the
     * purchase token must be set.
     */
    public SubscriptionManagementActionFlowParams build() {
      // The checks run in this order, so when neither the action nor the token is set, the thrown
      // message names the action; productId is never checked and may be null in the result.
      if (subscriptionManagementAction == null) {
        throw new IllegalArgumentException("SubscriptionManagementAction must be set");
      }
      if (purchaseToken == null) {
        throw new IllegalArgumentException("Need to set the purchase identifier");
      }

      // build() leaves the builder's fields untouched, so calling it again returns a separate
      // instance with the same values.
      return new SubscriptionManagementActionFlowParams(subscriptionManagementAction, productId,
          purchaseToken);
    }

    /**
     * Sets the product id of the subscription purchase.
     */
    public Builder setProductId(String productId) {
      this.productId = productId;
      return this;
    }

    /**
     * Sets the purchase token of the subscription purchase.
     */
    public Builder setPurchaseToken(String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    /**
     * Sets the subscription management action.
     */
    public Builder setSubscriptionManagementAction(SubscriptionManagementAction action) {
      this.subscriptionManagementAction = action;
      return this;
    }
  }

  public enum SubscriptionManagementAction {
    CANCEL,
    RESTORE,
    PAUSE,
    RESUME,
    FIX_PAYMENT,
    CONFIRM_PRICE_CHANGE,
    CONFIRM_PRICE_STEP_UP,
  }
}
