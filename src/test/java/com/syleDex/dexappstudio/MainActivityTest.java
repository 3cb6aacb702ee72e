/*
 * Checks each behaviour of the launched activity against what reached its WebView. Before each
 * test the device is set up at xxhdpi, the app is launched through Launcher, and posted work is
 * drained. Insets are checked one batch at a time: each send sets two CSS properties for each of
 * top, left, bottom and right, eight in all. sent builds the expected eight in that order and
 * lastSend takes the newest eight recorded. The tests change the insets, the lifecycle or the
 * simulated clock, then compare batch contents or count new batches.
 */
package com.syleDex.dexappstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Each job of MainActivity, started as Android starts it from its launcher icon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
  private ActivityController<? extends MainActivity> controller;
  private MainActivity activity;
  private WebView webView;

  @Before
  public void start() throws Exception {
    Launcher.setUpDevice("xxhdpi");
    controller = Launcher.launch();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    // Drains the main looper so the first inset send is already recorded when a test starts.
    idle();
  }

  @Test
  public void startLoadsTheAppsLocalPage() throws Exception {
    assertEquals("http://localhost", Launcher.loadedUrls(webView).get(0));
    // The robot WebView renders nothing, so the HTML is fetched straight from the bridge's local
    // server with a hand-built GET.
    WebResourceResponse page = activity.getBridge().getLocalServer().shouldInterceptRequest(get("http://localhost/"));
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html.contains("var(--safe-area-inset-top"));
  }

  @Test
  public void paintsBarsAndBackgroundsOpaqueBlack() {
    Window window = activity.getWindow();
    assertEquals(Color.BLACK, window.getStatusBarColor());
    assertEquals(Color.BLACK, window.getNavigationBarColor());
    // The cast assumes the decor background is a ColorDrawable; any other drawable fails the test
    // with a ClassCastException.
    assertEquals(Color.BLACK, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
    assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
  }

  @Test
  public void pinsTextZoomAndMinimumFontSize() {
    assertEquals(100, webView.getSettings().getTextZoom());
    assertEquals(1, webView.getSettings().getMinimumFontSize());
  }

  @Test
  public void sendsSystemBarInsetsInCssPixels() {
    // With decorFitsSystemWindows false the page draws under the bars, so the insets must reach it
    // through CSS. Left and right are 0 because the three-button bar sits at the bottom.
    assertFalse(activity.getWindow().decorFitsSystemWindows());
    // 24 dp and 48 dp bars are 72 px and 144 px at xxhdpi.
    assertEquals(sent(24, 0, 48, 0), lastSend());
  }

  @Test
  public void sendsBottomAsZeroWhileTheKeyboardShows() {
    InsetsController insets = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
    // Copies the current insets state and adds a visible IME source, then hands it to the
    // controller as the system would when the keyboard opens.
    InsetsState keyboardShown = new InsetsState(insets.getState(), true);
    keyboardShown.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setFrame(0, 900, 960, 1410).setVisible(true);
    insets.onStateChanged(keyboardShown);
    idle();

    // Only bottom drops to 0 while the keyboard shows; the status bar top of 24 is still sent.
    assertEquals(sent(24, 0, 0, 0), lastSend());
  }

  @Test
  public void rereadsInsetsWhenTheyChangeAndOnResume() {
    // Hiding the status bars changes the insets, and the next batch sends top as 0.
    activity.getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
    idle();
    assertEquals(sent(0, 0, 48, 0), lastSend());

    int before = Launcher.cssSent(webView).size();
    controller.pause().resume();
    idle();
    // A resume adds exactly one batch: 8 properties, four sides times two names.
    assertEquals(before + 8, Launcher.cssSent(webView).size());
  }

  @Test
  public void resendsEveryThreeSecondsUntilDestroyed() {
    int before = Launcher.cssSent(webView).size();
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    // Three seconds of simulated time yield exactly one more batch, with unchanged values.
    assertEquals(before + 8, Launcher.cssSent(webView).size());
    assertEquals(sent(24, 0, 48, 0), lastSend());

    controller.pause().stop().destroy();
    int atDestroy = Launcher.cssSent(webView).size();
    // Nine seconds covers three periods; after destroy none of them adds a property.
    ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
    assertEquals(atDestroy, Launcher.cssSent(webView).size());
  }

  @Test
  public void destroyBeforeTheWindowIsAttachedEndsCleanly() {
    // create() alone never attaches the window, so no insets exist when destroy runs.
    ActivityController<MainActivity> unattached = Robolectric.buildActivity(MainActivity.class).create();
    WebView unattachedWebView = unattached.get().getBridge().getWebView();
    unattached.destroy();
    // Runs time past one period, so a timer left running would show up as sent properties.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

    assertNotNull(unattachedWebView);
    assertTrue(Launcher.cssSent(unattachedWebView).isEmpty());
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> lastSend() {
    List<String> sent = Launcher.cssSent(webView);
    // The newest 8 entries are the last complete batch. subList throws if fewer than 8 were sent.
    return sent.subList(sent.size() - 8, sent.size());
  }

  /**
   * For sent(24, 0, 48, 0), entries 0 and 1 are "--safe-area-inset-top:
   * max(env(safe-area-inset-top), 24px)" and "--my-safe-area-top: 24px". Entries 4 and 5 carry
   * bottom with 48px.
   */
  private static List<String> sent(int top, int left, int bottom, int right) {
    String[] sides = {"top", "left", "bottom", "right"};
    int[] values = {top, left, bottom, right};
    String[] expected = new String[8];
    for (int i = 0; i < 4; i++) {
      expected[2 * i] = String.format("--safe-area-inset-%s: max(env(safe-area-inset-%s), %dpx)", sides[i], sides[i], values[i]);
      expected[2 * i + 1] = String.format("--my-safe-area-%s: %dpx", sides[i], values[i]);
    }
    return Arrays.asList(expected);
  }

  private static WebResourceRequest get(String url) {
    // A main-frame GET without redirect, gesture or headers, enough for the local server to answer
    // a page request.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }
}
