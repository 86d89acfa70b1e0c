/*
 * Test helper that starts MainActivity from the package's launcher intent, finds its WebView, and
 * calls the JavaScript bridge object by method name, the way the page would. Static helpers read
 * the shared focus preferences, switch the accessibility setting, inspect and click the latest
 * dialog, and pop the next started activity. This gives the activity and service tests one shared
 * view of state.
 */
package app.solvavik.prototype;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity from its launcher intent and calls its page bridge as the page does. */
final class Launch {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;

  /**
   * The launcher intent gives onCreate the same action and categories as a real launch. With
   * resume false, the activity stops after onCreate, before start and resume.
   */
  Launch(boolean resume) {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("app.solvavik.prototype");
    controller = Robolectric.buildActivity(MainActivity.class, launcher);
    if (resume) controller.setup(); else controller.create();
    activity = controller.get();
    // Assumes the content view holds one ViewGroup whose first child is the WebView; a layout
    // change breaks these casts.
    web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  Launch() { this(true); }

  /**
   * Matches on name and argument count only, and getDeclaredMethods has no fixed order, so
   * overloads of equal arity are not told apart. setAccessible lets it reach non-public methods.
   */
  Object call(String name, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("SolvaVikNative");
    for (Method method : bridge.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  void request(String kind, String detail) throws Exception { call("request", kind, detail); }

  /**
   * Reports the bundled page as finished, which the tests use to trigger what the activity sends
   * after load.
   */
  void pageLoaded() { shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/ui.html"); }

  String script() { return shadowOf(web).getLastEvaluatedJavascript(); }

  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("focus", 0);
  }

  /**
   * The enabled list holds another service first, separated by a colon, so the app must find its
   * own entry inside the list; false clears the setting.
   */
  static void blockingEnabled(boolean on) {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        on ? "other/.Service:app.solvavik.prototype/app.solvavik.prototype.FocusAccessibilityService" : null);
  }

  static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

  static String message() {
    AlertDialog dialog = dialog();
    // Null both when no dialog was made and when the latest one has been dismissed.
    return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
  }

  static void click(int button) {
    dialog().getButton(button).performClick();
    // Idles the main looper so work posted by the click handler runs before the test checks it.
    ShadowLooper.idleMainLooper();
  }

  /**
   * Removes the intent it returns from the queue, so a second call sees only later starts.
   */
  static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }
}
