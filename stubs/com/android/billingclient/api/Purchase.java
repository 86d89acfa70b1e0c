/*
 * Stand-in for Google Play Billing's Purchase: one purchase of a product on the stand-in Play
 * account. Tests make them and add them to PlayAccount.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
  private final List<Product> products;
  private final String purchaseToken;
  private final int purchaseState;

  public Purchase(String productId, String purchaseToken, int purchaseState) {
    this.products = Collections.singletonList(new Product(productId));
    this.purchaseToken = purchaseToken;
    this.purchaseState = purchaseState;
  }

  public List<Product> getProductsList() { return products; }

  public String getPurchaseToken() { return purchaseToken; }

  public int getPurchaseState() { return purchaseState; }

  public static final class PurchaseState {
    public static final int PURCHASED = 1;
    private PurchaseState() {}
  }

  public static final class Product {
    private final String productId;

    private Product(String productId) {
      this.productId = productId;
    }

    public String getProductId() { return productId; }
  }
}
