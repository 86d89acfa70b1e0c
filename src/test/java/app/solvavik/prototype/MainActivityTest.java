/*
 * Exercises MainActivity through Launch: the page it loads, the JSON its bootstrap call returns,
 * how save stores the page snapshot, and how a session request is authorized, refused or held back
 * for the website disclosure. Authorization lives in the authorizedSession preference. It is
 * written only when the accessibility service is enabled and the disclosure accepted; otherwise
 * the page is told to cancel or resume. The last tests cover the Blocking Is Off notice, which
 * shows on page load and on resume while a sealed session in the saved snapshot is still running.
 */
package app.solvavik.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * One hour ahead, computed once when the class loads, so it stays in the future for the whole
   * run.
   */
  private static final long FUTURE = System.currentTimeMillis() + 3_600_000L;

  /**
   * Session JSON in the shape the page sends, ending at endAt and allowing one app and one domain.
   */
  private static String seal(long endAt) {
    return "{\"endAt\":" + endAt + ",\"allowedApps\":[\"com.a\"],\"allowedDomains\":[\"example.com\"]}";
  }

  /**
   * Registers a package with a labelled launcher activity so it appears among launcher apps; the
   * category is set on the ApplicationInfo.
   */
  private static void install(String packageName, String label, int category) {
    ApplicationInfo app = new ApplicationInfo();
    app.packageName = packageName;
    app.category = category;
    ActivityInfo activity = new ActivityInfo();
    activity.packageName = packageName;
    activity.name = packageName + ".Main";
    activity.nonLocalizedLabel = label;
    activity.applicationInfo = app;
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = app;
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.installPackage(info);
    packages.addOrUpdateActivity(activity);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
  }

  @Test public void launcherIntentShowsBundledPage() {
    Launch app = new Launch();
    assertEquals("file:///android_asset/ui.html", shadowOf(app.web).getLastLoadedUrl());
    assertNotNull(shadowOf(app.web).getJavascriptInterface("SolvaVikNative"));
  }

  @Test public void bootstrapListsOtherLauncherAppsWithSnapshotAndBilling() throws Exception {
    install("com.duolingo", "Duolingo", ApplicationInfo.CATEGORY_GAME);
    install("com.game", "Game", ApplicationInfo.CATEGORY_GAME);
    install("com.notes", "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY);
    Launch.prefs().edit().putString("snapshot", "{\"privateContent\":{\"minutes\":\"5\"}}").commit();
    JSONObject boot = new JSONObject((String) new Launch().call("bootstrap"));
    JSONArray apps = boot.getJSONArray("apps");
    // Only the three installed apps are listed; the activity's own package, which is launchable
    // too, is left out.
    assertEquals(3, apps.length());
    // The category is not copied from ApplicationInfo: two packages installed as games get
    // different categories, so something besides the category decides.
    String[] expected = { "com.duolingo Duolingo Education", "com.game Game Entertainment", "com.notes Notes Utilities" };
    for (int i = 0; i < 3; i++) {
      JSONObject app = apps.getJSONObject(i);
      assertEquals(expected[i], app.getString("id") + " " + app.getString("label") + " " + app.getString("category"));
      // Each icon arrives as a base64 PNG data URL.
      assertTrue(app.getString("icon").startsWith("data:image/png;base64,iVBOR"));
    }
    // The saved snapshot comes back with its field intact.
    assertEquals("5", boot.getJSONObject("snapshot").getJSONObject("privateContent").getString("minutes"));
    // No products are sold in this test, so billing reports that subscriptions are unavailable.
    assertEquals("Subscriptions are not available yet.", boot.getJSONObject("billing").getString("message"));
  }

  @Test public void saveKeepsValidJsonAndDropsAuthorizationWithoutRunningSeal() throws Exception {
    Launch app = new Launch();
    // A snapshot whose seal preview is still running.
    String running = "{\"privateContent\":{\"sealPreview\":" + seal(FUTURE) + "}}";
    Launch.prefs().edit().putString("authorizedSession", seal(FUTURE)).commit();
    // Saving it stores the text as is and keeps the authorization.
    app.call("save", running);
    assertEquals(running, Launch.prefs().getString("snapshot", null));
    assertNotNull(Launch.prefs().getString("authorizedSession", null));
    // Text that is not JSON is ignored: neither the snapshot nor the authorization changes.
    app.call("save", "{not json");
    assertEquals(running, Launch.prefs().getString("snapshot", null));
    assertNotNull(Launch.prefs().getString("authorizedSession", null));
    // A seal preview that has ended, with endAt 1000, removes the authorization.
    app.call("save", "{\"privateContent\":{\"sealPreview\":" + seal(1000) + "}}");
    assertNull(Launch.prefs().getString("authorizedSession", null));
  }

  @Test public void sessionIsAuthorizedWithServiceOnAndDisclosureAccepted() throws Exception {
    Launch app = new Launch();
    Launch.blockingEnabled(true);
    Launch.prefs().edit().putBoolean("websiteDisclosureAccepted", true).commit();
    // Here the service is listed by its full class name in the setting.
    app.request("session", seal(FUTURE));
    assertEquals(FUTURE, new JSONObject(Launch.prefs().getString("authorizedSession", "{}")).getLong("endAt"));
    // Android itself writes the setting with short class names.
    Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "app.solvavik.prototype/.FocusAccessibilityService");
    // The short form with a leading dot must be recognized too; the new endAt shows that the
    // second request was stored.
    app.request("session", seal(FUTURE + 1));
    assertEquals(FUTURE + 1, new JSONObject(Launch.prefs().getString("authorizedSession", "{}")).getLong("endAt"));
    // No dialog appears when nothing is missing.
    assertNull(Launch.message());
  }

  @Test public void sessionWithServiceOffAsksToOpenSettings() throws Exception {
    Launch app = new Launch();
    Launch.prefs().edit().putString("authorizedSession", seal(FUTURE)).commit();
    // With the service off, the earlier authorization is removed and the page is told to cancel.
    app.request("session", seal(FUTURE));
    assertNull(Launch.prefs().getString("authorizedSession", null));
    assertEquals("window.solvaVikCancelSession()", app.script());
    assertEquals("Enable Blocking", shadowOf(Launch.dialog()).getTitle().toString());
    assertEquals("Open Settings", Launch.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    // The positive button opens accessibility settings and also marks the disclosure as accepted.
    Launch.click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Launch.started().getAction());
    assertTrue(Launch.prefs().getBoolean("websiteDisclosureAccepted", false));
  }

  @Test public void sessionWithoutDisclosureContinuesAndResumes() throws Exception {
    Launch app = new Launch();
    Launch.blockingEnabled(true);
    app.request("session", seal(FUTURE));
    // With the service on but no disclosure accepted, a Continue dialog comes first.
    assertEquals("Continue", Launch.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    Launch.click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(Launch.prefs().getBoolean("websiteDisclosureAccepted", false));
    // Accepting tells the page to resume and opens no settings screen.
    assertEquals("window.solvaVikResumeSession()", app.script());
    assertNull(Launch.started());
    // Now that the disclosure is accepted, the same request is stored.
    app.request("session", seal(FUTURE));
    assertNotNull(Launch.prefs().getString("authorizedSession", null));
  }

  @Test public void pastEndOrBadJsonCancelsSession() throws Exception {
    Launch app = new Launch();
    Launch.blockingEnabled(true);
    Launch.prefs().edit().putBoolean("websiteDisclosureAccepted", true).commit();
    // A past endAt, truncated JSON, and JSON with no endAt.
    for (String detail : new String[] { seal(System.currentTimeMillis() - 1000), "{\"endAt\":", "{}" }) {
      Launch.prefs().edit().putString("authorizedSession", seal(FUTURE)).commit();
      // Resets the last evaluated script, so each case has to evaluate the cancel call itself.
      app.web.evaluateJavascript("none", null);
      app.request("session", detail);
      assertNull(detail, Launch.prefs().getString("authorizedSession", null));
      assertEquals(detail, "window.solvaVikCancelSession()", app.script());
    }
    // Bad input cancels silently, without a dialog.
    assertNull(Launch.message());
  }

  @Test public void blockingOffNoticeOnLoadAndResumeWhileSealRuns() throws Exception {
    // The snapshot holds a seal that is still running, and the service is not enabled.
    Launch.prefs().edit().putString("snapshot", "{\"privateContent\":{\"sealPreview\":" + seal(FUTURE) + "}}").commit();
    Launch app = new Launch();
    // No notice at creation; it waits until the page has finished loading.
    assertNull(Launch.message());
    app.pageLoaded();
    assertEquals("Blocking Is Off", shadowOf(Launch.dialog()).getTitle().toString());
    Launch.click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Launch.started().getAction());
    // Resuming while the service is still off shows the notice again.
    app.controller.pause().resume();
    assertTrue(Launch.dialog().isShowing());
    Launch.dialog().dismiss();
    Launch.blockingEnabled(true);
    // Once the service is enabled, resuming shows nothing, and the latest dialog is not showing.
    app.controller.pause().resume();
    assertFalse(Launch.dialog().isShowing());
  }

  @Test public void noBlockingOffNoticeOnceSealHasEnded() {
    // A seal that has ended gives neither the load notice nor the resume notice.
    Launch.prefs().edit().putString("snapshot", "{\"privateContent\":{\"sealPreview\":" + seal(1000) + "}}").commit();
    Launch app = new Launch();
    app.pageLoaded();
    app.controller.pause().resume();
    assertNull(Launch.message());
  }
}
