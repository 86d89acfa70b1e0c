/*
 * Stand-in for Google Play Billing's BillingClient: a client of the Play account in PlayAccount,
 * which answers unpaid. It connects at once, answers product and purchase queries from what the
 * account holds, and cannot take payment. Callbacks arrive on the main thread, as on a device.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
  public static final class ProductType {
    public static final String SUBS = "subs";
    private ProductType() {}
  }

  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_ALREADY_OWNED = 7;
    private BillingResponseCode() {}
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    private Builder() {}

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

    public Builder enableAutoServiceReconnection() { return this; }

    public BillingClient build() { return new BillingClient(listener); }
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  final PurchasesUpdatedListener listener;
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) { return new Builder(); }

  public boolean isReady() { return ready; }

  /**
   * In this stub, setup always reports OK and marks the client ready at once, and nothing ever
   * calls onBillingServiceDisconnected, unlike the library, where setup can fail or the service
   * can drop.
   */
  public void startConnection(BillingClientStateListener state) {
    ready = true;
    PlayAccount.connected.add(this);
    post(() -> state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
  }

  public void endConnection() {
    ready = false;
    PlayAccount.connected.remove(this);
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
    List<ProductDetails> found = new ArrayList<>();
    for (ProductDetails details : PlayAccount.products) {
      for (QueryProductDetailsParams.Product wanted : params.products) {
        if (wanted.productId.equals(details.getProductId())) found.add(details);
      }
    }
    post(() -> answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
  }

  /**
   * The params are ignored, so every purchase on the account comes back whatever product type was
   * asked for; the library answers only for the requested type.
   */
  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
    List<Purchase> held = new ArrayList<>(PlayAccount.purchases);
    post(() -> answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held));
  }

  /** This account cannot take payment. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
  }

  void post(Runnable callback) { main.post(callback); }
}
