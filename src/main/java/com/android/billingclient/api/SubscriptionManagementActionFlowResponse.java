/*
 * Wraps the BillingResult of a subscription management action in a read-only object whose
 * package-private constructor stores it once for getBillingResult() to return.
 */
package com.android.billingclient.api;

/**
 * A response object for subscription management actions, holding the billing result of the
 * action.
 */
public final class SubscriptionManagementActionFlowResponse {

  /** The result of the subscription management action. */
  private final BillingResult billingResult;

  /**
   * Instantiates a {@link SubscriptionManagementActionFlowResponse} with the {@link
   * BillingResult}.
   */
  SubscriptionManagementActionFlowResponse(BillingResult billingResult) {
    // There is no null check here, so a null result is stored and later returned as null.
    this.billingResult = billingResult;
  }

  public BillingResult getBillingResult() {
    return billingResult;
  }
}
