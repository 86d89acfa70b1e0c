package app.solvavik.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launcherIntentShowsBundledPage() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("app.solvavik.prototype");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    FrameLayout root = activity.findViewById(android.R.id.content);
    WebView web = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
    assertEquals("file:///android_asset/ui.html", shadowOf(web).getLastLoadedUrl());
    assertNotNull(shadowOf(web).getJavascriptInterface("SolvaVikNative"));
  }
}
