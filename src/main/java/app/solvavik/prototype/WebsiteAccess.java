/*
 * Decides from an accessibility node tree whether the foreground app should be blocked because of
 * the website it shows. Known browsers are mapped to the view ids of their address bars, and the
 * visible address is checked against the allowed domains through DomainPolicy; Firefox is read
 * from its own address bar controls first. Unrecognised apps are blocked only when the caller
 * marks them as a browser or a WebView appears among the first nodes of the tree.
 */
package app.solvavik.prototype;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;

final class WebsiteAccess {
  /**
   * Caps both breadth-first searches at 200 examined nodes, so large trees are searched only in
   * part.
   */
  private static final int MAX_CONTAINER_NODES = 200;

  /**
   * An empty array means the package is not a known browser; isBrowser depends on that.
   */
  private static String[] addressIds(String packageName) {
    switch (packageName) {
      case "com.android.chrome":
      case "com.chrome.dev":
      case "com.chrome.beta":
      case "com.brave.browser":
      case "com.microsoft.emmx":
        return new String[] { "url_bar" };
      case "org.mozilla.firefox":
      case "org.mozilla.firefox_beta":
        return new String[] { "mozac_browser_toolbar_url_view", "url_bar_title" };
      case "com.sec.android.app.sbrowser":
        return new String[] { "location_bar_edit_text" };
      case "com.android.browser":
        return new String[] { "url", "url_bar" };
      case "org.chromium.webview_shell":
        return new String[] { "url_field" };
      default:
        return new String[0];
    }
  }

  static boolean isBrowser(String packageName) { return addressIds(packageName).length != 0; }

  static boolean shouldBlock(AccessibilityNodeInfo root, String packageName, Collection<String> exceptions,
                             boolean browser) {
    // Without a tree, known browsers are blocked and other apps are not.
    if (root == null) return isBrowser(packageName);
    String[] ids = addressIds(packageName);
    // A known browser with no allowed domains is always blocked.
    if (ids.length != 0 && exceptions.isEmpty()) return true;

    // If the URL box is visible and not a password field, its content description decides the
    // result and the id search below is skipped; otherwise the check falls through to the id list.
    if (packageName.equals("org.mozilla.firefox") || packageName.equals("org.mozilla.firefox_beta")) {
      // Nothing is blocked while the native search box is being edited.
      AccessibilityNodeInfo search = nativeControl(root, "ADDRESSBAR_SEARCH_BOX");
      if (search != null && search.isEditable() && search.isFocused()) return false;
      AccessibilityNodeInfo url = nativeControl(root, "ADDRESSBAR_URL_BOX");
      if (url != null && url.isVisibleToUser() && !url.isPassword()) {
        CharSequence label = url.getContentDescription();
        return !DomainPolicy.allowsBrowserDescription(label == null ? null : label.toString(), exceptions);
      }
    }
    // The first visible, non-password match with text decides the result; a focused, editable bar
    // returns false before any text is read.
    for (String id : ids) {
      List<AccessibilityNodeInfo> matches =
          root.findAccessibilityNodeInfosByViewId(packageName + ":id/" + id);
      for (AccessibilityNodeInfo match : matches) {
        if (!match.isVisibleToUser() || match.isPassword()) continue;
        if (match.isEditable() && match.isFocused()) return false;
        CharSequence address = match.getText();
        if (address != null && address.length() != 0) {
          return !DomainPolicy.allows(address.toString(), exceptions);
        }
      }
    }
    // No readable address was found: block if the caller marked the app as a browser or a WebView
    // is found.
    return browser || containsWebView(root);
  }

  /**
   * Searches breadth-first and does not descend into WebView or GeckoView nodes, so only native
   * controls are reached, though such a node can still match by its own id.
   */
  private static AccessibilityNodeInfo nativeControl(AccessibilityNodeInfo root, String id) {
    ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
    queue.add(root);
    int examined = 0;
    while (!queue.isEmpty() && examined++ < MAX_CONTAINER_NODES) {
      AccessibilityNodeInfo node = queue.removeFirst();
      if (id.equals(node.getViewIdResourceName())) return node;
      CharSequence className = node.getClassName();
      if (className != null && (className.toString().endsWith("WebView") ||
          className.toString().endsWith("GeckoView"))) continue;
      for (int index = 0; index < node.getChildCount(); index++) {
        AccessibilityNodeInfo child = node.getChild(index);
        if (child != null) queue.add(child);
      }
    }
    return null;
  }

  /**
   * Matches class names ending in WebView; unlike nativeControl, it descends into every node it
   * reaches.
   */
  private static boolean containsWebView(AccessibilityNodeInfo root) {
    ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
    queue.add(root);
    int examined = 0;
    while (!queue.isEmpty() && examined++ < MAX_CONTAINER_NODES) {
      AccessibilityNodeInfo node = queue.removeFirst();
      CharSequence className = node.getClassName();
      if (className != null && className.toString().endsWith("WebView")) return true;
      for (int index = 0; index < node.getChildCount(); index++) {
        AccessibilityNodeInfo child = node.getChild(index);
        if (child != null) queue.add(child);
      }
    }
    return false;
  }
}
