/*
 * Tracks Google Play subscription state for the UI. It connects a BillingClient, loads the
 * subscription product's offers into a plans JSON, queries or receives purchases, and hands each
 * purchase token to PurchaseVerifier on a single background thread before granting an Entitlement.
 * Background results come back through runOnUiThread, and every callback checks closed first. The
 * busy flag lets only one preflight or verification run at a time, and every state change is
 * pushed to the Listener as the JSON from display(). Callers use resume() to connect, checkout()
 * to buy, restore() or refreshAccess() to recheck, and close() once at the end.
 */
package app.solvavik.prototype;

import android.app.Activity;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class PlayBilling implements BillingClientStateListener, PurchasesUpdatedListener {
  /**
   * Only product details and purchases with this id are considered; other products on the account
   * are ignored.
   */
  static final String PRODUCT = "solvavik_access";

  /**
   * changed receives the full display() snapshot after each state change; notice carries one-off
   * messages for the user.
   */
  interface Listener {
    void changed(JSONObject state);
    void notice(String message);
  }

  /**
   * Receives hasAccess() once, when a refresh started by refreshAccess finishes or fails.
   */
  interface AccessResult { void completed(boolean active); }

  private final Activity activity;
  private final Listener listener;
  private final BillingClient client;
  /**
   * One thread, so the network calls for preflight and verification run one after another and off
   * the UI thread; close() stops it with shutdownNow.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final PurchaseVerifier verifier;
  /**
   * Holds at most one chosen offer per base plan id ("monthly" or "annual"), filled by selectOffer
   * and read by checkout.
   */
  private final Map<String, ProductDetails.SubscriptionOfferDetails> offers = new HashMap<>();
  private ProductDetails product;
  /**
   * Prevents a second startConnection while one is in flight; both setup callbacks clear it.
   */
  private boolean connecting;
  private boolean closed;
  private JSONObject plans = new JSONObject();
  private Entitlement entitlement;
  /**
   * Only one callback is held, so a later refreshAccess made while the client is still connecting
   * replaces an earlier one.
   */
  private AccessResult pendingAccess;
  private boolean busy;
  /**
   * Deadline on the elapsedRealtime clock, so moving the wall clock alone cannot push access past
   * it; hasAccess checks both clocks.
   */
  private long leaseDeadline;
  private String status = "Connecting to Google Play…";

  PlayBilling(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
    verifier = new PurchaseVerifier(activity);
    client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases(
        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().build();
  }

  /**
   * When the client is ready it reloads products and purchases; otherwise it starts one
   * connection, and onBillingSetupFinished does the same loading. Calls are ignored while busy, so
   * a running check is not overlapped.
   */
  void resume() {
    if (closed || busy) return;
    if (client.isReady()) { loadProducts(); restore(false); }
    else if (!connecting) { connecting = true; client.startConnection(this); }
  }

  /**
   * On failure, any pending refreshAccess callback is answered with the current hasAccess().
   */
  @Override public void onBillingSetupFinished(BillingResult result) {
    connecting = false;
    if (closed) return;
    if (ok(result)) { loadProducts(); restore(false); }
    else { status = "Google Play is unavailable. Please try again."; publish(); completeAccess(); }
  }
  /**
   * Also answers any pending refreshAccess callback, so the caller is not left waiting for a
   * result that will not come.
   */
  @Override public void onBillingServiceDisconnected() {
    connecting = false;
    status = "Google Play is disconnected. Please try again.";
    publish();
    completeAccess();
  }

  /**
   * Rebuilds offers, plans and product from scratch on every result, so a failed query leaves them
   * all empty and the status reports that subscriptions are unavailable.
   */
  private void loadProducts() {
    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
        QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT).setProductType(BillingClient.ProductType.SUBS).build())).build();
    client.queryProductDetailsAsync(params, (result, productDetails) -> {
      if (closed) return;
      offers.clear();
      plans = new JSONObject();
      product = null;
      if (ok(result)) {
        for (ProductDetails details : productDetails.getProductDetailsList()) if (PRODUCT.equals(details.getProductId())) product = details;
        if (product != null && product.getSubscriptionOfferDetails() != null) {
          for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) selectOffer(offer);
        }
      }
      // Each plan shows the price of its last pricing phase, which selectOffer ensured is the
      // recurring one; two phases means a free trial comes first. Example: phases [free P7D, paid
      // P1M] give freeTrial true.
      for (Map.Entry<String, ProductDetails.SubscriptionOfferDetails> entry : offers.entrySet()) {
        List<ProductDetails.PricingPhase> phases = entry.getValue().getPricingPhases().getPricingPhaseList();
        ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
        try {
          plans.put(entry.getKey(), new JSONObject()
              .put("price", recurring.getFormattedPrice())
              .put("freeTrial", phases.size() == 2));
        } catch (JSONException error) {
          offers.clear();
        }
      }
      // An empty offer list takes priority over missing configuration; an empty status means
      // checkout can go ahead.
      status = offers.isEmpty() ? "Subscriptions are not available yet." : PurchaseVerifier.configured() ? "" : "Payments are not connected yet.";
      publish();
    });
  }

  /**
   * Accepts only the base plans monthly and annual whose last phase recurs forever at a positive
   * price with period P1M or P1Y. A leading phase is allowed only as exactly one free P7D cycle. A
   * one-phase offer is taken only when its offer id is null. A trial offer replaces an existing
   * entry, while a plain offer never does, so the trial wins whatever the order.
   */
  private void selectOffer(ProductDetails.SubscriptionOfferDetails offer) {
    String planId = offer.getBasePlanId();
    if (!planId.equals("monthly") && !planId.equals("annual")) return;
    List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
    if (phases.isEmpty() || phases.size() > 2) return;
    ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
    String expectedPeriod = planId.equals("monthly") ? "P1M" : "P1Y";
    if (!expectedPeriod.equals(recurring.getBillingPeriod()) || recurring.getPriceAmountMicros() <= 0 ||
        recurring.getRecurrenceMode() != ProductDetails.RecurrenceMode.INFINITE_RECURRING) return;
    boolean approvedTrial = phases.size() == 2 &&
        phases.get(0).getPriceAmountMicros() == 0 &&
        "P7D".equals(phases.get(0).getBillingPeriod()) &&
        phases.get(0).getBillingCycleCount() == 1;
    if (phases.size() == 2 && !approvedTrial) return;
    if (!approvedTrial && offer.getOfferId() != null) return;
    if (!offers.containsKey(planId) || approvedTrial) offers.put(planId, offer);
  }

  /**
   * Refuses when access is already active, and tries to reconnect when the client, product or
   * offer is missing. The server preflight runs on the worker with busy set, and the billing flow
   * is launched on the UI thread only if the preflight succeeds. The purchase result arrives later
   * in onPurchasesUpdated.
   */
  void checkout(String planId) {
    if (busy || closed) return;
    if (hasAccess()) { listener.notice("Your subscription is active. Use Manage Subscription."); return; }
    ProductDetails.SubscriptionOfferDetails offer = offers.get(planId);
    if (!client.isReady() || offer == null || product == null) {
      listener.notice("Google Play subscriptions are unavailable. Please try again.");
      resume();
      return;
    }
    if (!PurchaseVerifier.configured()) { unavailable(); return; }
    // Captured before the asynchronous step, so the flow uses the product and offer seen now even
    // if loadProducts replaces the fields in the meantime.
    ProductDetails chosenProduct = product;
    busy = true;
    status = "Checking Google Play…";
    publish();
    worker.execute(() -> {
      boolean ready;
      try { verifier.preflight(); ready = true; } catch (Exception denied) { ready = false; }
      boolean purchaseReady = ready;
      activity.runOnUiThread(() -> {
        if (closed) return;
        busy = false;
        status = "";
        publish();
        if (!purchaseReady) {
          listener.notice("Cannot verify this installation. No charge was requested. Install from Google Play and try again.");
          return;
        }
        BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(chosenProduct).setOfferToken(offer.getOfferToken()).build();
        BillingResult result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(item)).build());
        if (!ok(result)) listener.notice("Google Play could not open checkout. Try again.");
      });
    });
  }

  /**
   * userInitiated decides whether the user gets notices; automatic calls stay silent. When
   * verification is not configured, it answers a pending refreshAccess without querying Play.
   */
  void restore(boolean userInitiated) {
    if (busy || closed) return;
    if (!client.isReady()) { if (userInitiated) listener.notice("Google Play is unavailable. Please try again."); resume(); return; }
    if (!PurchaseVerifier.configured()) {
      if (userInitiated) unavailable();
      completeAccess();
      return;
    }
    busy = true;
    publish();
    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
      if (closed) return;
      if (!ok(result)) {
        busy = false;
        publish();
        completeAccess();
        if (userInitiated) listener.notice("Cannot restore purchases. Please try again.");
        return;
      }
      verifyPurchases(purchases, userInitiated);
    });
  }

  /**
   * A successful update that arrives while another check is busy is not queued; the status asks
   * the user to restore instead. ITEM_ALREADY_OWNED falls back to a restore with notices, and a
   * user cancellation is silent.
   */
  @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    if (closed) return;
    if (ok(result) && purchases != null) {
      if (busy) { status = "Purchase received. Restore Purchases to verify."; publish(); return; }
      busy = true;
      verifyPurchases(purchases, true);
      return;
    }
    if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) restore(true);
    else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED)
      listener.notice("Google Play could not complete the purchase. Please try again.");
  }

  /**
   * The caller must have set busy; this method clears it on the UI thread when it finishes. Only
   * PURCHASED entries for PRODUCT are sent for checking; pending ones only change the final
   * notice.
   */
  private void verifyPurchases(List<Purchase> purchases, boolean userInitiated) {
    List<String> tokens = new ArrayList<>();
    boolean pending = false;
    for (Purchase purchase : purchases) {
      boolean ours = false;
      for (Purchase.Product purchased : purchase.getProductsList())
        if (PRODUCT.equals(purchased.getProductId())) ours = true;
      if (!ours) continue;
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) tokens.add(purchase.getPurchaseToken());
      else pending = true;
    }
    boolean pendingPurchase = pending;
    status = tokens.isEmpty() ? "" : "Verifying purchase…";
    publish();
    worker.execute(() -> {
      Entitlement best = null;
      boolean verificationFailed = false;
      // Tokens are checked one at a time. A failure on one does not stop the rest, and the active
      // entitlement with the latest expiresAt wins.
      for (String token : tokens) {
        try {
          Entitlement verified = verifier.verify(token);
          if (verified.active && (best == null || verified.expiresAt > best.expiresAt)) best = verified;
        } catch (Exception invalid) { verificationFailed = true; }
      }
      Entitlement verifiedBest = best;
      boolean verificationIncomplete = verificationFailed;
      activity.runOnUiThread(() -> {
        if (closed) return;
        // A verified entitlement replaces the old one. A clean result with nothing active clears
        // it, but if any token failed to verify, the previous entitlement is kept.
        if (verifiedBest != null) {
          entitlement = verifiedBest;
          // Adds the remaining wall-clock time to the monotonic clock. Example: expiresAt one hour
          // from now gives a deadline 3,600,000 ms of elapsedRealtime ahead; an expiry already in
          // the past adds zero, so access ends at once.
          leaseDeadline = SystemClock.elapsedRealtime() + Math.max(0, verifiedBest.expiresAt - System.currentTimeMillis());
        } else if (!verificationIncomplete) {
          entitlement = null;
        }
        busy = false;
        status = hasAccess() ? "Subscription Active" : "";
        publish();
        completeAccess();
        if (userInitiated) listener.notice(verifiedBest != null ? "Subscription restored." :
            verificationIncomplete ? "Cannot verify purchases yet. Try Restore Purchases again." :
                pendingPurchase ? "Payment is pending. Access starts after Google confirms it." :
                    "No active subscription found in this Google Play account.");
      });
    });
  }

  /**
   * True only while both the wall clock is before expiresAt and elapsedRealtime is before
   * leaseDeadline.
   */
  boolean hasAccess() {
    return entitlement != null && entitlement.active && System.currentTimeMillis() < entitlement.expiresAt &&
        SystemClock.elapsedRealtime() < leaseDeadline;
  }
  /**
   * A session may start only if it ends no later than entitlement.subscriptionExpiresAt, a
   * separate field from the expiresAt checked by hasAccess.
   */
  boolean canStart(long endAt) { return hasAccess() && endAt <= entitlement.subscriptionExpiresAt; }

  /**
   * While busy or closed, it answers at once with the current state. Otherwise the callback is
   * held until the restore finishes or fails and completeAccess calls it.
   */
  void refreshAccess(AccessResult result) {
    if (closed || busy) { result.completed(hasAccess()); return; }
    pendingAccess = result;
    restore(false);
  }

  /**
   * Clears the field before calling, so a callback that starts another refresh neither loses its
   * new callback nor is called twice.
   */
  private void completeAccess() {
    AccessResult callback = pendingAccess;
    pendingAccess = null;
    if (callback != null && !closed) callback.completed(hasAccess());
  }

  JSONObject display() {
    try {
      return new JSONObject().put("plans", plans)
          .put("active", hasAccess())
          .put("busy", busy)
          .put("ready", PurchaseVerifier.configured())
          .put("message", status);
    } catch (JSONException unreachable) { return new JSONObject(); }
  }
  private void publish() { if (!closed) listener.changed(display()); }
  private void unavailable() { listener.notice("Payments are not connected yet. No charge was made."); }
  private static boolean ok(BillingResult result) { return result.getResponseCode() == BillingClient.BillingResponseCode.OK; }
  /**
   * After this, closed stops every pending callback, the held access callback is dropped without
   * an answer, and the worker thread is interrupted.
   */
  void close() { closed = true; pendingAccess = null; client.endConnection(); worker.shutdownNow(); }
}
