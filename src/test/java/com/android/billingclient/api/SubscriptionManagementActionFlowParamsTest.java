/*
 * Checks the builder of SubscriptionManagementActionFlowParams: an action plus a purchase token
 * builds and keeps both, leaving the product id null, while a build lacking the action or any
 * purchase identifier must throw IllegalArgumentException with the exact message given.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.android.billingclient.api.SubscriptionManagementActionFlowParams.SubscriptionManagementAction;

import org.junit.Test;

public class SubscriptionManagementActionFlowParamsTest {
  /**
   * fail throws AssertionError, which this catch does not take, so a build that succeeds fails the
   * test; any other exception type also escapes.
   */
  private static void refused(String message, SubscriptionManagementActionFlowParams.Builder builder) {
    try {
      builder.build();
      fail(message);
    } catch (IllegalArgumentException expected) {
      assertEquals(message, expected.getMessage());
    }
  }

  @Test public void buildNeedsActionThenPurchaseToken() {
    SubscriptionManagementActionFlowParams params = SubscriptionManagementActionFlowParams.newBuilder()
        .setPurchaseToken("token").setSubscriptionManagementAction(SubscriptionManagementAction.CANCEL).build();
    assertEquals(SubscriptionManagementAction.CANCEL, params.getSubscriptionManagementAction());
    assertEquals("token", params.getPurchaseToken());
    assertNull(params.getProductId());
    refused("SubscriptionManagementAction must be set", SubscriptionManagementActionFlowParams.newBuilder());
    // Token and product id are both set yet the action message is expected, so the action must be
    // checked before the purchase identifier.
    refused("SubscriptionManagementAction must be set",
        SubscriptionManagementActionFlowParams.newBuilder().setPurchaseToken("token").setProductId("p"));
    refused("Need to set the purchase identifier",
        SubscriptionManagementActionFlowParams.newBuilder().setSubscriptionManagementAction(SubscriptionManagementAction.PAUSE));
  }
}
