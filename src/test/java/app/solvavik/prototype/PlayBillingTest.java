/*
 * Runs MainActivity's billing against PlayAccount, whose products and purchases each test sets up,
 * and checks what reaches the page and which notices show. Offers are built from pricing phases.
 * shown reads the JSON the activity passes to window.solvaVikBillingUpdated after page load: one
 * entry per plan that passes the offer rules, with its price and whether it has a free trial.
 * Checkout, restore and incoming purchases end in notices because no purchase verifier is
 * connected. Managing a subscription opens the store and a short billing window, during which the
 * accessibility service lets the store through.
 */
package app.solvavik.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayAccount;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {
  private static final int FOREVER = ProductDetails.RecurrenceMode.INFINITE_RECURRING;

  /**
   * Runs before and after each test, so products and purchases never carry over to the next one.
   */
  @Before @After public void emptyAccount() { PlayAccount.clear(); }

  /**
   * The price text varies but the micros stay at 4990000, with cycle count 0 and endless
   * recurrence; the tests only compare the price text.
   */
  private static PricingPhase paid(String price, String period) { return new PricingPhase(price, 4_990_000L, period, 0, FOREVER); }

  /**
   * A free seven-day phase (P7D) with one billing cycle.
   */
  private static PricingPhase trial() { return new PricingPhase("Free", 0, "P7D", 1, 2); }

  /**
   * The offer token joins the plan and offer ids; a null offer id stands for the plan's base
   * offer.
   */
  private static SubscriptionOfferDetails offer(String plan, String offerId, PricingPhase... phases) {
    return new SubscriptionOfferDetails(plan, offerId, plan + offerId, Arrays.asList(phases));
  }

  /**
   * Every offer goes under the one product id the app sells.
   */
  private static void sell(SubscriptionOfferDetails... offers) {
    PlayAccount.add(new ProductDetails(PlayBilling.PRODUCT, Arrays.asList(offers)));
  }

  /** The display that the page last got. */
  private static JSONObject shown(Launch app) throws Exception {
    // Loading the page makes the activity send the billing display; this assumes that call is the
    // last script evaluated.
    app.pageLoaded();
    String script = app.script();
    // Strips the function name and the closing parenthesis, leaving the JSON argument.
    return new JSONObject(script.substring("window.solvaVikBillingUpdated(".length(), script.length() - 1));
  }

  /** Runs the main looper until a notice shows, while the billing worker finishes. */
  private static String awaitNotice() throws InterruptedException {
    // Billing callbacks finish on a worker and post back. The loop therefore sleeps briefly and
    // idles the main looper until a notice shows or uptime passes the 5000 ms bound.
    long until = SystemClock.uptimeMillis() + 5000;
    while (Launch.message() == null && SystemClock.uptimeMillis() < until) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    return Launch.message();
  }

  private static PlayBilling billing(Launch app) throws Exception {
    // Reads MainActivity's private billing field, so tests can call its purchase listener
    // directly.
    Field field = MainActivity.class.getDeclaredField("billing");
    field.setAccessible(true);
    return (PlayBilling) field.get(app.activity);
  }

  @Test public void displayReachesPageWithPlansPricesAndTrials() throws Exception {
    // The monthly plan has a base offer and a trial offer; the annual plan has only a base offer.
    sell(offer("monthly", null, paid("$4.99", "P1M")), offer("monthly", "trial", trial(), paid("$4.99", "P1M")),
        offer("annual", null, paid("$39.99", "P1Y")));
    JSONObject display = shown(new Launch());
    JSONObject plans = display.getJSONObject("plans");
    // Compared as text, so key order matters, and so does the absence of any other key.
    assertEquals("{\"price\":\"$4.99\",\"freeTrial\":true}", plans.getJSONObject("monthly").toString());
    assertEquals("{\"price\":\"$39.99\",\"freeTrial\":false}", plans.getJSONObject("annual").toString());
    // Plans are shown, yet payments are not connected, so the display is neither active nor ready.
    assertEquals("Payments are not connected yet.", display.getString("message"));
    assertFalse(display.getBoolean("active"));
    assertFalse(display.getBoolean("ready"));
  }

  @Test public void offersOutsideTheRulesAreLeftOut() throws Exception {
    PricingPhase twoCycles = new PricingPhase("Free", 0, "P7D", 2, 2);
    PricingPhase cheapWeek = new PricingPhase("$1", 1_000_000L, "P7D", 1, 2);
    // Each offer breaks one rule: an unknown plan id, a monthly plan billed yearly, a zero price,
    // a paid phase limited to 12 cycles, a trial lasting two cycles, a paid intro week, two trials
    // in a row, and a discounted annual promotion.
    sell(offer("weekly", null, paid("$1", "P1W")), offer("monthly", null, paid("$4.99", "P1Y")),
        offer("monthly", null, new PricingPhase("$0", 0, "P1M", 0, FOREVER)),
        offer("monthly", null, new PricingPhase("$4.99", 4_990_000L, "P1M", 12, 2)),
        offer("monthly", "a", twoCycles, paid("$4.99", "P1M")), offer("monthly", "b", cheapWeek, paid("$4.99", "P1M")),
        offer("monthly", "c", trial(), trial(), paid("$4.99", "P1M")), offer("annual", "promo", paid("$9.99", "P1Y")));
    JSONObject display = shown(new Launch());
    // With every offer rejected, no plan remains and the message falls back to unavailable.
    assertEquals(0, display.getJSONObject("plans").length());
    assertEquals("Subscriptions are not available yet.", display.getString("message"));
  }

  @Test public void trialOfferWinsWhateverTheOrder() throws Exception {
    // The trial offer is listed before the base offer, yet the plan still reports a free trial.
    sell(offer("annual", "trial", trial(), paid("$30", "P1Y")), offer("annual", null, paid("$39.99", "P1Y")));
    assertTrue(shown(new Launch()).getJSONObject("plans").getJSONObject("annual").getBoolean("freeTrial"));
  }

  @Test public void emptyAccountHasNoSubscriptions() throws Exception {
    // No products at all give the same message as when every offer is rejected.
    assertEquals("Subscriptions are not available yet.", shown(new Launch()).getString("message"));
  }

  @Test public void checkoutOfShownPlanMakesNoCharge() throws Exception {
    sell(offer("monthly", null, paid("$4.99", "P1M")));
    Launch app = new Launch();
    // A plan on sale reaches the no-charge notice, while a plan not on sale reports that Play is
    // unavailable.
    app.request("checkout", "{\"plan\":\"monthly\"}");
    assertEquals("Payments are not connected yet. No charge was made.", Launch.message());
    // Dismissed, so the next message is read from a fresh dialog.
    Launch.dialog().dismiss();
    app.request("checkout", "{\"plan\":\"annual\"}");
    assertEquals("Google Play subscriptions are unavailable. Please try again.", Launch.message());
  }

  @Test public void restoreWithoutVerifierGivesNotice() throws Exception {
    // Restore also stops at the no-charge notice.
    new Launch().request("restore", "");
    assertEquals("Payments are not connected yet. No charge was made.", Launch.message());
  }

  @Test public void restoreBeforePlayIsReadyGivesUnavailable() throws Exception {
    // With the activity only created and not resumed, restore reports that Play is unavailable.
    new Launch(false).request("restore", "");
    assertEquals("Google Play is unavailable. Please try again.", Launch.message());
  }

  @Test public void purchaseFromPlayIsRefusedByVerifier() throws Exception {
    new Launch();
    // A purchase that appears on the account after launch reaches the app, which cannot verify it.
    PlayAccount.add(new Purchase(PlayBilling.PRODUCT, "token", Purchase.PurchaseState.PURCHASED));
    assertEquals("Cannot verify purchases yet. Try Restore Purchases again.", awaitNotice());
  }

  @Test public void purchaseUpdateErrors() throws Exception {
    Launch app = new Launch();
    PlayBilling billing = billing(app);
    BillingResult result = mock(BillingResult.class);
    when(result.getResponseCode()).thenReturn(BillingClient.BillingResponseCode.USER_CANCELED);
    // A cancelled purchase passes silently, even with a null purchase list.
    billing.onPurchasesUpdated(result, null);
    assertNull(Launch.message());
    when(result.getResponseCode()).thenReturn(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
    // Already owned ends in the no-charge notice.
    billing.onPurchasesUpdated(result, null);
    assertEquals("Payments are not connected yet. No charge was made.", Launch.message());
    Launch.dialog().dismiss();
    // Response code 6 gets the general failure notice.
    when(result.getResponseCode()).thenReturn(6);
    billing.onPurchasesUpdated(result, null);
    assertEquals("Google Play could not complete the purchase. Please try again.", Launch.message());
    Launch.dialog().dismiss();
    when(result.getResponseCode()).thenReturn(BillingClient.BillingResponseCode.OK);
    // An OK result with a purchase in state 2 gets the pending notice, which arrives from the
    // worker.
    billing.onPurchasesUpdated(result, Collections.singletonList(new Purchase(PlayBilling.PRODUCT, "t", 2)));
    assertEquals("Payment is pending. Access starts after Google confirms it.", awaitNotice());
  }

  @Test public void manageSubscriptionOpensPlayStoreAndBillingWindow() throws Exception {
    // Registers a store activity for https VIEW intents, so the intent aimed at the store package
    // resolves.
    ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Main");
    IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
    view.addCategory(Intent.CATEGORY_DEFAULT);
    view.addDataScheme("https");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, view);
    Launch app = new Launch();
    app.request("manage-subscription", "");
    Intent opened = Launch.started();
    assertEquals("com.android.vending", opened.getPackage());
    assertEquals("https://play.google.com/store/account/subscriptions?sku=solvavik_access&package=app.solvavik.prototype",
        opened.getDataString());
    long window = Launch.prefs().getLong("billingWindowUntil", 0) - System.currentTimeMillis();
    // A window of about 300 s; the lower bound leaves room for the time the test itself takes.
    assertTrue(window > 290_000L && window <= 300_000L);
    // Coming back to the activity clears the window, so the store is no longer exempt once the
    // user returns.
    app.controller.pause().resume();
    assertFalse(Launch.prefs().contains("billingWindowUntil"));
  }

  @Test public void manageSubscriptionFallsBackToBrowserThenNotice() throws Exception {
    Launch app = new Launch();
    app.request("manage-subscription", "");
    Intent opened = Launch.started();
    // With no store activity registered, the fallback is a plain VIEW intent with no package.
    assertNull(opened.getPackage());
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    // From here on, starting an activity that nothing resolves throws, so the app must fall back
    // to a notice.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    app.request("manage-subscription", "");
    assertEquals("Open Google Play to manage your subscriptions.", Launch.message());
  }

  @Test public void privacyPolicyOpensOrAsksForBrowser() throws Exception {
    Launch app = new Launch();
    app.request("restore", "");
    // The restore notice has a neutral button that opens the privacy policy in a browser.
    Launch.click(DialogInterface.BUTTON_NEUTRAL);
    assertEquals("https://policy-host.example", Launch.started().getDataString());
    // With no browser to resolve the intent, the same button shows the install-a-browser notice
    // instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    app.request("restore", "");
    Launch.click(DialogInterface.BUTTON_NEUTRAL);
    assertEquals("Install a web browser to open the privacy policy.", Launch.message());
  }
}
