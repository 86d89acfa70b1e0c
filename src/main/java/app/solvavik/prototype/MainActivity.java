/*
 * Hosts one WebView that shows a bundled local page and gives it a JavaScript bridge, through
 * which the page reads startup data, saves its state snapshot and asks for native actions. Native
 * code and the page share state through the private "focus" preferences: the snapshot JSON, an
 * authorized session, a disclosure flag and a billing-window timestamp. Page requests move to the
 * UI thread. There a session start is checked against its end time, billing and Accessibility
 * permission before it is stored as authorized, and any refusal clears the authorization and calls
 * back into the page. Billing updates and notices reach the page and dialogs through
 * BillingDisplay, and only once the page has loaded.
 */
package app.solvavik.prototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private WebView web;
  /**
   * Becomes true in onPageFinished. Until then the Accessibility re-check and billing pushes are
   * skipped so no script runs against an unloaded page.
   */
  private boolean webReady;
  private PlayBilling billing;
  /**
   * Kept so onResume does not stack a second notice and onDestroy can dismiss a dialog that is
   * still open.
   */
  private AlertDialog permissionNotice;

  @Override public void onResume() {
    super.onResume();
    // Clear the billing window set before leaving for Google Play.
    getSharedPreferences("focus", MODE_PRIVATE).edit().remove("billingWindowUntil").apply();
    // Runs only after the first page load, so a return from Settings, or a permission revoked
    // while the app was away, is noticed on resume.
    if (webReady) checkBlockingAvailability();
    if (billing != null) billing.resume();
  }

  private void checkBlockingAvailability() {
    JSONObject snapshot = readSnapshot().optJSONObject("privateContent");
    JSONObject seal = snapshot == null ? null : snapshot.optJSONObject("sealPreview");
    // Warns only while a saved seal is still running. endAt is in epoch milliseconds and a missing
    // endAt reads as 0, so it counts as expired. For example, endAt = now − 1000 returns early
    // with no dialog.
    if (seal == null || seal.optLong("endAt") <= System.currentTimeMillis() || blockingEnabled() || isFinishing()) return;
    if (permissionNotice != null && permissionNotice.isShowing()) return;
    permissionNotice = new AlertDialog.Builder(this)
        .setTitle("Blocking Is Off")
        .setMessage("Android turned off SolvaVik's Accessibility access. Your timer is saved, but blocking is paused. Enable access to resume.")
        .setPositiveButton("Open Settings", new PermissionClick(false))
        .setNegativeButton("Later", null)
        .show();
  }

  private JSONObject readSnapshot() {
    // A missing key falls back to "{}" and unparsable text gives an empty object, so callers
    // always get a non-null object and their optJSONObject lookups simply return null.
    try { return new JSONObject(getSharedPreferences("focus", MODE_PRIVATE).getString("snapshot", "{}")); }
    catch (JSONException error) { return new JSONObject(); }
  }

  private boolean blockingEnabled() {
    String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    if (enabled == null) return false;
    ComponentName serviceName = new ComponentName(this, FocusAccessibilityService.class);
    // The setting is a colon-separated list of flattened component names, in full or short
    // "package/.Class" form, so each entry is read back as a component before it is compared.
    for (String service : enabled.split(":")) {
      if (serviceName.equals(ComponentName.unflattenFromString(service))) return true;
    }
    return false;
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Dark status and navigation bar icons.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    web = new WebView(this);
    billing = new PlayBilling(this, new BillingDisplay());
    // Remote WebView debugging is turned on only for debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setBlockNetworkLoads(true);
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(false);
    // The page calls native code under this name. onDestroy removes it before destroying the
    // WebView.
    web.addJavascriptInterface(new NativeBridge(), "SolvaVikNative");
    web.setWebViewClient(new LocalPages());

    FrameLayout container = new FrameLayout(this);
    container.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    // Keep controls clear of both the status bar and gesture area.
    container.setOnApplyWindowInsetsListener(new SafeInsets());
    setContentView(container);
    web.loadUrl("file:///android_asset/ui.html");
  }

  @Override public void onDestroy() {
    // The dialog is dismissed first so it does not outlive the activity's window.
    if (permissionNotice != null) permissionNotice.dismiss();
    billing.close();
    web.removeJavascriptInterface("SolvaVikNative");
    web.destroy();
    super.onDestroy();
  }

  private final class BillingDisplay implements PlayBilling.Listener {
    @Override public void changed(JSONObject display) {
      // The display JSON is spliced in as a literal argument. An update dropped before load is not
      // lost, because onPageFinished pushes the current display.
      if (webReady) web.evaluateJavascript("window.solvaVikBillingUpdated(" + display.toString() + ")", null);
    }

    @Override public void notice(String message) {
      // Building a dialog on a finishing or destroyed activity would fail, so the notice is
      // dropped instead.
      if (isFinishing() || isDestroyed()) return;
      new AlertDialog.Builder(MainActivity.this)
          .setTitle("Subscription")
          .setMessage(message)
          .setNeutralButton("Privacy Policy", new PrivacyClick())
          .setPositiveButton("OK", null)
          .show();
    }
  }

  private final class LocalPages extends WebViewClient {
    @Override public void onPageFinished(WebView view, String url) {
      // The flag is set before the billing push, because changed() discards updates while webReady
      // is false.
      webReady = true;
      new BillingDisplay().changed(billing.display());
      checkBlockingAvailability();
    }
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Returning true cancels every navigation except the bundled page itself, so links and
      // redirects go nowhere instead of opening elsewhere.
      return !request.getUrl().toString().equals("file:///android_asset/ui.html");
    }
  }

  private final class NativeBridge {
    @JavascriptInterface public String bootstrap() {
      try {
        JSONObject result = new JSONObject();
        result.put("platform", "android");
        result.put("billing", billing.display());
        result.put("snapshot", readSnapshot());
        JSONArray apps = new JSONArray();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> installed = getPackageManager().queryIntentActivities(launcher, 0);
        // Sorting by label comes before de-duplication. When a package has several launcher
        // activities, the one whose label sorts first is kept, and the HashSet drops the rest.
        installed.sort(Comparator.comparing(this::appLabel));
        Set<String> packages = new HashSet<>();
        for (ResolveInfo item : installed) {
          String id = item.activityInfo.packageName;
          // The app's own package is left out of the list.
          if (id.equals(getPackageName()) || !packages.add(id)) continue;
          JSONObject app = new JSONObject();
          app.put("id", id);
          app.put("label", appLabel(item));
          app.put("category", appCategory(item));
          app.put("icon", appIcon(item));
          apps.put(app);
        }
        result.put("apps", apps);
        return result.toString();
      } catch (Exception error) {
        // Any failure, such as a package query or icon render, returns a minimal object with no
        // billing or snapshot, so the page always gets valid JSON.
        return "{\"platform\":\"android\",\"apps\":[]}";
      }
    }

    private String appLabel(ResolveInfo app) {
      return app.loadLabel(getPackageManager()).toString();
    }

    private String appCategory(ResolveInfo app) {
      // A fixed set of packages is labelled Education whatever category its manifest declares.
      switch (app.activityInfo.packageName) {
        case "com.google.android.apps.classroom":
        case "org.khanacademy.android":
        case "com.duolingo":
        case "com.instructure.candroid":
          return "Education";
      }
      // Games, audio, video and social apps become Entertainment. Every other category, including
      // an undefined one, falls to Utilities.
      int category = app.activityInfo.applicationInfo.category;
      if (category == ApplicationInfo.CATEGORY_GAME
          || category == ApplicationInfo.CATEGORY_AUDIO
          || category == ApplicationInfo.CATEGORY_VIDEO
          || category == ApplicationInfo.CATEGORY_SOCIAL) return "Entertainment";
      return "Utilities";
    }

    private String appIcon(ResolveInfo app) {
      Drawable drawable = app.loadIcon(getPackageManager());
      // Every icon is drawn into a 64×64 ARGB bitmap whatever its intrinsic size, so all icons
      // reach the page at one size.
      Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
      drawable.setBounds(0, 0, 64, 64);
      drawable.draw(new Canvas(bitmap));
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
      // NO_WRAP keeps line breaks out of the Base64 so the data URI stays valid.
      return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The raw string is stored only if it parses as JSON. Otherwise the previous snapshot is left
     * untouched.
     */
    @JavascriptInterface public void save(String value) {
      try {
        JSONObject snapshot = new JSONObject(value);
        JSONObject content = snapshot.optJSONObject("privateContent");
        JSONObject seal = content == null ? null : content.optJSONObject("sealPreview");
        SharedPreferences.Editor editor = getSharedPreferences("focus", MODE_PRIVATE)
            .edit().putString("snapshot", value);
        // Whenever the new snapshot has no running seal, the stored authorization is removed, so
        // an ended or cleared seal cannot leave a stale authorized session behind.
        if (seal == null || seal.optLong("endAt") <= System.currentTimeMillis()) editor.remove("authorizedSession");
        // commit writes before returning, unlike the apply calls used elsewhere.
        editor.commit();
      } catch (JSONException ignored) {
        // Keep the last intact snapshot.
      }
    }

    @JavascriptInterface public void request(String kind, String detail) {
      // Bridge methods run on a WebView background thread. The work touches dialogs and the
      // WebView, so it is posted to the UI thread.
      runOnUiThread(new RequestAction(kind, detail));
    }
  }

  private final class PermissionClick implements DialogInterface.OnClickListener {
    /**
     * True means Accessibility is already on, so the button resumes the page's session. False
     * sends the user to Accessibility settings.
     */
    private final boolean enabled;

    PermissionClick(boolean enabled) {
      this.enabled = enabled;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
      // Pressing either kind of button records the disclosure as accepted, including the "Blocking
      // Is Off" notice, which passes false.
      getSharedPreferences("focus", MODE_PRIVATE).edit().putBoolean("websiteDisclosureAccepted", true).apply();
      if (enabled) {
        web.evaluateJavascript("window.solvaVikResumeSession()", null);
      } else {
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
      }
    }
  }

  private final class PrivacyClick implements DialogInterface.OnClickListener {
    @Override public void onClick(DialogInterface dialog, int which) {
      Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy-host.example"));
      // If no app can open the link, a dialog is shown instead of crashing.
      try { startActivity(policy); } catch (ActivityNotFoundException error) {
        new AlertDialog.Builder(MainActivity.this)
            .setTitle("Privacy Policy")
            .setMessage("Install a web browser to open the privacy policy.")
            .setPositiveButton("OK", null)
            .show();
      }
    }
  }

  private final class RequestAction implements Runnable {
    private final String kind;
    private final String detail;

    RequestAction(String kind, String detail) {
      this.kind = kind;
      this.detail = detail;
    }

    @Override public void run() {
      if (kind.equals("session")) {
        JSONObject session;
        try {
          // detail must be a JSON object. An unparsable detail, or an endAt at or before now,
          // cancels the session on both sides.
          session = new JSONObject(detail);
        } catch (JSONException error) {
          cancelSession();
          return;
        }
        long endAt = session.optLong("endAt");
        if (endAt <= System.currentTimeMillis()) {
          cancelSession();
          return;
        }
        // In non-debug builds billing must allow the end time. The session is cancelled first and
        // can come back only through SessionAccess. When access is already held, completed(true)
        // runs at once and still checks canStart again.
        if (!BuildConfig.DEBUG && !billing.canStart(endAt)) {
          cancelSession();
          SessionAccess result = new SessionAccess(endAt);
          if (billing.hasAccess()) {
            result.completed(true);
          } else {
            billing.refreshAccess(result);
          }
          return;
        }
        boolean enabled = blockingEnabled();
        boolean disclosed = getSharedPreferences("focus", MODE_PRIVATE)
            .getBoolean("websiteDisclosureAccepted", false);
        // With both permission and disclosure, the re-serialized session is stored as authorized.
        // The page gets no callback in this branch.
        if (enabled && disclosed) {
          getSharedPreferences("focus", MODE_PRIVATE)
              .edit().putString("authorizedSession", session.toString()).apply();
          return;
        }
        cancelSession();
        // The button reads "Continue" when only the disclosure is missing. It then leads to
        // PermissionClick(true), which records the disclosure and asks the page to resume.
        new AlertDialog.Builder(MainActivity.this)
            .setTitle("Enable Blocking")
            .setMessage("SolvaVik uses Accessibility to detect app launches, read supported browser address bars, and detect embedded browser views. It returns you here for blocked apps or websites. Page text and passwords are not read. Addresses are checked on this device, never stored as history or sent anywhere. Browsing with an unverifiable address is blocked. Revoke access in Android Settings.")
            .setPositiveButton(enabled ? "Continue" : "Open Settings", new PermissionClick(enabled))
            .setNegativeButton("Cancel", null)
            .show();
      } else if (kind.equals("restore")) {
        billing.restore(true);
      } else if (kind.equals("manage-subscription")) {
        openSubscriptions();
      } else if (kind.equals("checkout")) {
        try {
          // A missing plan field reaches checkout as an empty string. Request kinds not matched
          // above are ignored.
          billing.checkout(new JSONObject(detail).optString("plan"));
        } catch (JSONException ignored) {
          // Malformed requests are ignored.
        }
      }
    }
  }

  /**
   * Clears the native authorization and also tells the page to drop its session, so the two sides
   * stay in step.
   */
  private void cancelSession() {
    getSharedPreferences("focus", MODE_PRIVATE).edit().remove("authorizedSession").apply();
    web.evaluateJavascript("window.solvaVikCancelSession()", null);
  }

  private void openSubscriptions() {
    Uri manage = new Uri.Builder()
        .scheme("https")
        .authority("play.google.com")
        .path("/store/account/subscriptions")
        .appendQueryParameter("sku", "solvavik_access")
        .appendQueryParameter("package", getPackageName())
        .build();
    Intent openManage = new Intent(Intent.ACTION_VIEW, manage).setPackage("com.android.vending");
    // If the Play Store app cannot handle the intent, the package restriction is removed so any
    // browser can open the https address.
    if (getPackageManager().resolveActivity(openManage, 0) == null) openManage = new Intent(Intent.ACTION_VIEW, manage);
    // Mark a five-minute billing window while the store page is open.
    getSharedPreferences("focus", MODE_PRIVATE).edit()
        .putLong("billingWindowUntil", System.currentTimeMillis() + 300_000L).apply();
    // The window timestamp is written before launch and cleared in onResume when the user returns.
    try { startActivity(openManage); } catch (ActivityNotFoundException error) {
      new BillingDisplay().notice("Open Google Play to manage your subscriptions.");
    }
  }

  private static final class SafeInsets implements View.OnApplyWindowInsetsListener {
    @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
      // The container is padded by the system window insets so the WebView sits inside the bars.
      // The insets are returned unconsumed.
      view.setPadding(
          insets.getSystemWindowInsetLeft(),
          insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom());
      return insets;
    }
  }

  private final class SessionAccess implements PlayBilling.AccessResult {
    private final long endAt;

    SessionAccess(long endAt) {
      this.endAt = endAt;
    }

    @Override public void completed(boolean authorized) {
      // The billing result can arrive after the activity has gone, and is ignored then.
      if (isFinishing() || isDestroyed()) return;
      // canStart is checked again because refreshed access must still cover the requested end
      // time. Otherwise the page shows subscription options and a notice explains why.
      if (!authorized || !billing.canStart(endAt)) {
        web.evaluateJavascript("window.solvaVikShowSubscription()", null);
        new BillingDisplay().notice("Start a subscription or restore your purchases before starting a focus session. Your session must fit within the current subscription period.");
        return;
      }
      web.evaluateJavascript("window.solvaVikResumeSession()", null);
    }
  }
}
