/*
 * Drives FocusAccessibilityService under Robolectric by feeding it window-change events over
 * mocked accessibility node trees, then reading which activity it starts. Each test begins with
 * the disclosure accepted and a one-hour session that allows one app, the browser package and
 * example.com. All of this is written to the shared focus preferences before the service is
 * created. A blocked app shows up as a start of MainActivity, and no start means the app was let
 * through. The address rules are also checked directly through WebsiteAccess.shouldBlock, without
 * the service.
 */
package app.solvavik.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FocusAccessibilityServiceTest {
  private FocusAccessibilityService service;

  @Before public void start() {
    // commit writes synchronously, so the service set up next already reads this session.
    Launch.prefs().edit().putBoolean("websiteDisclosureAccepted", true)
        .putString("authorizedSession", "{\"endAt\":" + (System.currentTimeMillis() + 3_600_000L)
            + ",\"allowedApps\":[\"com.allowed\",\"com.android.chrome\"],\"allowedDomains\":[\"example.com\"]}")
        .commit();
    service = Robolectric.setupService(FocusAccessibilityService.class);
  }

  /**
   * Builds a visible mock node whose children are returned by index; tests stub further answers
   * where needed.
   */
  static AccessibilityNodeInfo node(String packageName, String viewId, String className, AccessibilityNodeInfo... children) {
    AccessibilityNodeInfo node = mock(AccessibilityNodeInfo.class);
    when(node.getPackageName()).thenReturn(packageName);
    when(node.getViewIdResourceName()).thenReturn(viewId);
    when(node.getClassName()).thenReturn(className);
    when(node.isVisibleToUser()).thenReturn(true);
    when(node.getChildCount()).thenReturn(children.length);
    for (int i = 0; i < children.length; i++) when(node.getChild(i)).thenReturn(children[i]);
    // View-id searches find nothing by default. chrome adds an exact-id stub afterwards, and
    // Mockito answers with the latest matching stub, so only that id finds the bar.
    when(node.findAccessibilityNodeInfosByViewId(anyString())).thenReturn(Collections.emptyList());
    return node;
  }

  /**
   * A browser window whose URL bar, found by its view id, shows the given address.
   */
  static AccessibilityNodeInfo chrome(String address) {
    AccessibilityNodeInfo bar = node("com.android.chrome", "com.android.chrome:id/url_bar", "android.widget.EditText");
    when(bar.getText()).thenReturn(address);
    AccessibilityNodeInfo root = node("com.android.chrome", null, "android.widget.FrameLayout");
    when(root.findAccessibilityNodeInfosByViewId("com.android.chrome:id/url_bar")).thenReturn(List.of(bar));
    return root;
  }

  /** Puts the app in front, lets the service check after the given time, and returns what it started. */
  private Intent front(AccessibilityNodeInfo root, long millis) {
    shadowOf(service).setRootInActiveWindow(root);
    // Decisions may be posted with a delay, so after the event the main looper is run forward by
    // millis before reading what started.
    service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    // started pops the next started intent, so each call sees only starts made since the previous
    // one, or null.
    return Launch.started();
  }

  /**
   * A bare app window, checked after 100 ms.
   */
  private Intent front(String packageName) { return front(node(packageName, null, null), 100); }

  @Test public void disallowedAppBringsMainActivityBack() {
    Intent started = front("com.other");
    assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), started.getComponent());
    // A service is not an activity, so its start must carry FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test public void noBlockWithoutSessionOrDisclosure() {
    // Without the disclosure accepted, nothing is blocked even while the session is live.
    Launch.prefs().edit().putBoolean("websiteDisclosureAccepted", false).commit();
    assertNull(front("com.other"));
    // An endAt of 1000 lies in the past, so this session blocks nothing either.
    Launch.prefs().edit().putBoolean("websiteDisclosureAccepted", true)
        .putString("authorizedSession", "{\"endAt\":1000,\"allowedApps\":[]}").commit();
    assertNull(front("com.other"));
  }

  @Test public void allowedAndExemptAppsAreNotBlocked() {
    // Apps in the session's list pass, and so does the app's own package.
    assertNull(front("com.allowed"));
    assertNull(front("app.solvavik.prototype"));
    // The exemption comes from the package of the default input method's component.
    Settings.Secure.putString(service.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.keyboard/.Ime");
    assertNull(front("com.keyboard"));
    // A package that answers the HOME intent counts as the launcher and is exempt.
    IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
    home.addCategory(Intent.CATEGORY_HOME);
    home.addCategory(Intent.CATEGORY_DEFAULT);
    ComponentName launcher = new ComponentName("com.launcher", "com.launcher.Home");
    shadowOf(service.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(service.getPackageManager()).addIntentFilterForActivity(launcher, home);
    assertNull(front("com.launcher"));
    // The store package passes only while billingWindowUntil lies ahead; one millisecond past, it
    // is blocked like any other app.
    Launch.prefs().edit().putLong("billingWindowUntil", System.currentTimeMillis() + 60_000L).commit();
    assertNull(front("com.android.vending"));
    Launch.prefs().edit().putLong("billingWindowUntil", System.currentTimeMillis() - 1).commit();
    assertTrue(front("com.android.vending") != null);
  }

  @Test public void disallowedSiteInAllowedBrowserIsBlockedAfter350ms() {
    // Nothing has started after front's 100 ms, nor after 349 ms more. The next millisecond, 450
    // ms after the event, brings MainActivity back.
    assertNull(front(chrome("news.com/today"), 100));
    ShadowLooper.idleMainLooper(349, TimeUnit.MILLISECONDS);
    assertNull(Launch.started());
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    assertEquals(MainActivity.class.getName(), Launch.started().getComponent().getClassName());
  }

  @Test public void allowedDomainAndSubdomainsPass() {
    // 2000 ms is far past the block delay, so a pending block would already have fired.
    assertNull(front(chrome("https://example.com/a"), 2000));
    assertNull(front(chrome("docs.example.com"), 2000));
  }

  @Test public void addressRulesOfWebsiteAccess() {
    // Direct calls, with example.com as the only allowed domain.
    List<String> allowed = Arrays.asList("example.com");
    // Firefox: its URL box's description decides; an edited search box never blocks.
    AccessibilityNodeInfo url = node("org.mozilla.firefox", "ADDRESSBAR_URL_BOX", "android.view.View");
    when(url.getContentDescription()).thenReturn("example.com Secure connection");
    // The host leads the description, and the words after it do not stop the match.
    assertFalse(WebsiteAccess.shouldBlock(node("org.mozilla.firefox", null, null, url), "org.mozilla.firefox", allowed, true));
    when(url.getContentDescription()).thenReturn("news.com");
    assertTrue(WebsiteAccess.shouldBlock(node("org.mozilla.firefox", null, null, url), "org.mozilla.firefox", allowed, true));
    AccessibilityNodeInfo search = node("org.mozilla.firefox", "ADDRESSBAR_SEARCH_BOX", "android.widget.EditText");
    when(search.isEditable()).thenReturn(true);
    when(search.isFocused()).thenReturn(true);
    // With a focused, editable search box present, the URL box is not read, even though it now
    // names news.com.
    assertFalse(WebsiteAccess.shouldBlock(node("org.mozilla.firefox", null, null, search, url), "org.mozilla.firefox", allowed, true));
    // A bar being edited is not read; a known browser with no allowed domains is always blocked.
    AccessibilityNodeInfo editing = chrome("news.com");
    AccessibilityNodeInfo bar = editing.findAccessibilityNodeInfosByViewId("com.android.chrome:id/url_bar").get(0);
    when(bar.isEditable()).thenReturn(true);
    when(bar.isFocused()).thenReturn(true);
    // The edited bar shows news.com, yet nothing is blocked.
    assertFalse(WebsiteAccess.shouldBlock(editing, "com.android.chrome", allowed, true));
    // With no allowed domains, the same window is blocked even while it is being edited.
    assertTrue(WebsiteAccess.shouldBlock(editing, "com.android.chrome", Collections.emptyList(), true));
    // With no readable address: an embedded WebView or a browser is blocked, any other app is not.
    AccessibilityNodeInfo page = node("com.app", null, "android.webkit.WebView");
    // A WebView child gets an app with no readable address blocked.
    assertTrue(WebsiteAccess.shouldBlock(node("com.app", null, "android.widget.FrameLayout", page), "com.app", allowed, false));
    assertFalse(WebsiteAccess.shouldBlock(node("com.app", null, "android.widget.FrameLayout"), "com.app", allowed, false));
    // With the last argument true, an app root with no address and no WebView is blocked; with
    // false, just above, it was not.
    assertTrue(WebsiteAccess.shouldBlock(node("com.app", null, null), "com.app", allowed, true));
    // With the last argument true in both calls, a null root blocks the browser package but not
    // another app.
    assertTrue(WebsiteAccess.shouldBlock(null, "com.android.chrome", allowed, true));
    assertFalse(WebsiteAccess.shouldBlock(null, "com.app", allowed, true));
  }
}
