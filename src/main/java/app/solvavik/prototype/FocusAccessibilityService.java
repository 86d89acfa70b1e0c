/*
 * While a focus session stored in the "focus" preferences is active, watches the foreground
 * window. When a disallowed app, or a disallowed site inside an allowed app, is in front, it
 * brings MainActivity forward. Accessibility events and the service connection only request a
 * check, and these requests are coalesced into one Handler callback on the main looper. Each check
 * re-reads the session, inspects the active window and reschedules itself every second until the
 * session ends. Site blocks wait for a 350 ms confirmation, tracked in pendingWebsitePackage and
 * websiteCheckStarted.
 */
package app.solvavik.prototype;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FocusAccessibilityService extends AccessibilityService {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final CheckForeground check = new CheckForeground();
  private boolean checkPending;
  private long nextCheckAt;
  private String pendingWebsitePackage;
  private long websiteCheckStarted;

  private final class CheckForeground implements Runnable {
    @Override public void run() {
      // Cleared first so that scheduleCheck calls made during this run can post a fresh callback.
      checkPending = false;
      JSONObject session = activeSession();
      if (session == null) {
        // Once the session has ended, the periodic chain stops until the next event, and any
        // pending site confirmation is dropped.
        pendingWebsitePackage = null;
        return;
      }
      inspectForeground(session);
      scheduleCheck(1000);
    }
  }

  // Blocks only after the same app has stayed on a disallowed site for 350 ms.
  private boolean verifyWebsiteBlock(String opened) {
    // A different package restarts the timer. For example, a first call at t=1000 records the
    // start, returns false and asks for a check at 1350. A call at 1350 or later with the same
    // package returns true.
    long now = SystemClock.elapsedRealtime();
    if (!opened.equals(pendingWebsitePackage)) {
      pendingWebsitePackage = opened;
      websiteCheckStarted = now;
    }
    if (now - websiteCheckStarted >= 350) {
      pendingWebsitePackage = null;
      return true;
    }
    scheduleCheck(350);
    return false;
  }

  private void scheduleCheck(long delay) {
    long due = SystemClock.elapsedRealtime() + delay;
    // A posted check that is due no later than the new time is kept. Events arriving every 50 ms
    // therefore cannot keep pushing the check back, and only an earlier deadline replaces it.
    if (checkPending && nextCheckAt <= due) return;
    handler.removeCallbacks(check);
    nextCheckAt = due;
    checkPending = true;
    handler.postDelayed(check, delay);
  }

  private JSONObject activeSession() {
    // Nothing is enforced until the website disclosure flag has been accepted.
    if (!getSharedPreferences("focus", MODE_PRIVATE).getBoolean("websiteDisclosureAccepted", false)) {
      return null;
    }
    try {
      JSONObject session = new JSONObject(getSharedPreferences("focus", MODE_PRIVATE)
          .getString("authorizedSession", "{}"));
      // The "{}" default and any session without endAt give 0 from optLong, so they count as
      // ended.
      return session.optLong("endAt") > System.currentTimeMillis() ? session : null;
    } catch (JSONException ignored) {
      return null;
    }
  }

  @Override protected void onServiceConnected() {
    scheduleCheck(100);
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    scheduleCheck(100);
  }

  private void inspectForeground(JSONObject session) {
    AccessibilityNodeInfo root = getRootInActiveWindow();
    if (root == null || root.getPackageName() == null) return;
    String opened = root.getPackageName().toString();
    long billingWindow = getSharedPreferences("focus", MODE_PRIVATE)
        .getLong("billingWindowUntil", 0L);
    // The Play Store is exempt only while billingWindowUntil lies in the future.
    if (opened.equals("com.android.vending") && billingWindow > System.currentTimeMillis()) return;
    if (opened.equals(getPackageName()) || opened.equals("com.android.systemui")
        || opened.equals("com.android.settings")
        || opened.equals("com.android.permissioncontroller")
        || opened.equals("com.google.android.permissioncontroller")
        || opened.equals("com.android.phone")
        || opened.equals("com.android.server.telecom")) return;
    String inputMethod = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    // The default input method is stored as "package/class". The slash prefix test exempts exactly
    // the current keyboard's package.
    if (inputMethod != null && inputMethod.startsWith(opened + "/")) return;
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    ResolveInfo launcher = getPackageManager().resolveActivity(home, 0);
    // The current home launcher is never blocked.
    if (launcher != null && opened.equals(launcher.activityInfo.packageName)) return;
    boolean appAllowed = false;
    JSONArray apps = session.optJSONArray("allowedApps");
    if (apps != null) for (int i = 0; i < apps.length(); i++) {
      if (opened.equals(apps.optString(i))) appAllowed = true;
    }
    // A package missing from allowedApps goes straight to the MainActivity launch below. Allowed
    // apps are still checked for disallowed sites.
    if (appAllowed) {
      List<String> domains = new ArrayList<>();
      JSONArray saved = session.optJSONArray("allowedDomains");
      if (saved != null) for (int i = 0; i < saved.length(); i++) {
        domains.add(saved.optString(i));
      }
      // An app that can open web links is treated as a browser.
      Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid"))
          .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(opened);
      boolean browser = WebsiteAccess.isBrowser(opened)
          || getPackageManager().resolveActivity(web, 0) != null;
      // An allowed page clears any pending confirmation, so a later disallowed page starts a fresh
      // 350 ms wait.
      if (!WebsiteAccess.shouldBlock(root, opened, domains, browser)) {
        pendingWebsitePackage = null;
        return;
      }
      if (!verifyWebsiteBlock(opened)) return;
    }
    // A service context needs NEW_TASK to start an activity. SINGLE_TOP reuses MainActivity when
    // it is already on top.
    startActivity(new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }

  @Override public void onInterrupt() {
    // The queued check is dropped. The next event or connection schedules a new one.
    handler.removeCallbacks(check);
    checkPending = false;
  }

  @Override public void onDestroy() {
    handler.removeCallbacks(check);
    checkPending = false;
    super.onDestroy();
  }
}
