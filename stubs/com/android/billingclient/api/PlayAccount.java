/*
 * Stand-in for the Google Play account behind Play Billing. It holds no products and no purchases
 * until a test adds some; a purchase added while a client is connected reaches that client's
 * PurchasesUpdatedListener, as a purchase completed outside the app does on a device.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlayAccount {
  static final List<ProductDetails> products = new ArrayList<>();
  static final List<Purchase> purchases = new ArrayList<>();
  static final List<BillingClient> connected = new ArrayList<>();

  private PlayAccount() {}

  public static void add(ProductDetails product) { products.add(product); }

  public static void add(Purchase purchase) {
    purchases.add(purchase);
    for (BillingClient client : connected) {
      client.post(() -> client.listener.onPurchasesUpdated(
          new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase)));
    }
  }

  public static void clear() {
    products.clear();
    purchases.clear();
    connected.clear();
  }
}
