/*
 * Sets up a simulated device, launches the app and prints what the app did. setUpDevice fixes the
 * installed WebView package, the screen density and the system bar behaviour, and both callers run
 * it before launch. launch starts whatever activity the manifest marks as the launcher. The
 * RecordingWebView shadow named in @Config records every URL the WebView loads, and loadedUrls and
 * cssSent read those records back. The start method takes the activity through its periodic timer,
 * a pause and resume, and teardown, then prints bar colours, text settings and each CSS property
 * sent.
 */
package com.syleDex.dexappstudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.os.Looper;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start command's host: plays Android's part when the app's icon is tapped, then prints what
 * the app did. Run by `mvn -q test -Dtest=Launcher [-Ddensity=hdpi]`; its name keeps it out of the
 * test run. The tests set up the same device with {@link #setUpDevice} and {@link #launch}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Launcher {
  /**
   * Captures the name and value of a setProperty('name', 'value') call, e.g.
   * setProperty('--my-safe-area-top', '24px') gives "--my-safe-area-top" and "24px". A value
   * containing a quote does not match.
   */
  private static final Pattern CSS_PROPERTY = Pattern.compile("setProperty\\('([^']+)', '([^']+)'\\)");

  /** A WebView package installed, a status bar, a three-button navigation bar, the density. */
  static void setUpDevice(String density) throws Exception {
    // Registers an installed WebView package, so code that asks for the current WebView package
    // finds one.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.android.webview";
    webViewPackage.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // The leading "+" adds the density to the current qualifiers instead of replacing them all.
    RuntimeEnvironment.setQualifiers("+" + density);
    // Robolectric's system bars live in a package-private class.
    Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
    // Gives the default display a standard status bar and a three-button navigation bar, which
    // supply the window insets the activity later reads.
    ReflectionHelpers.callInstanceMethod(
      ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"),
      "setBehavior",
      ClassParameter.from(
        Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
        ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR")),
      ClassParameter.from(
        Class.forName("org.robolectric.shadows.SystemUi$NavigationBarBehavior"),
        ReflectionHelpers.getStaticField(systemUi, "THREE_BUTTON_NAVIGATION")));
  }

  /** Starts the manifest's launcher activity as a tap on the app's icon does. */
  static ActivityController<? extends MainActivity> launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Android returns null here if the manifest declares no launcher activity, and the next line
    // then throws.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends MainActivity> activity =
      Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
    // setup() runs create, start, postCreate, resume and visible, leaving the window attached.
    return Robolectric.buildActivity(activity, intent).setup();
  }

  static List<String> loadedUrls(WebView webView) {
    // The cast works only while @Config installs RecordingWebView. It returns the shadow's live
    // list, so later loads show up in it.
    return ((RecordingWebView) Shadow.extract(webView)).loadedUrls;
  }

  /** Each CSS property sent to the page, as "name: value", oldest first. */
  static List<String> cssSent(WebView webView) {
    List<String> sent = new ArrayList<>();
    for (String url : loadedUrls(webView)) {
      Matcher matcher = CSS_PROPERTY.matcher(url);
      // Only javascript: URLs are searched, so the page load itself is skipped. Only the first
      // setProperty call in each URL is taken.
      if (url.startsWith("javascript:") && matcher.find()) {
        sent.add(matcher.group(1) + ": " + matcher.group(2));
      }
    }
    return sent;
  }

  @Test
  public void start() throws Exception {
    setUpDevice(System.getProperty("density", "xxhdpi"));
    ActivityController<? extends MainActivity> controller = launch();
    MainActivity activity = controller.get();
    WebView webView = activity.getBridge().getWebView();
    // Advances simulated time by three seconds so any work the activity scheduled for that delay
    // runs once.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    // A pause and resume runs whatever the activity does on resume, so its output is recorded too.
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    // Insets are read while the window is still attached, because getRootWindowInsets returns null
    // for a detached view.
    Insets systemBars = activity.getWindow().getDecorView().getRootWindowInsets().getInsets(WindowInsets.Type.systemBars());
    // Teardown happens before printing, so the recorded URL list is final when it is read.
    controller.pause().stop().destroy();

    Window window = activity.getWindow();
    System.out.printf("density %.2f, system bar insets in px: %s%n",
      activity.getResources().getDisplayMetrics().density, systemBars);
    // The first load is the page. get(0) throws if the WebView never loaded anything.
    System.out.println("page: " + loadedUrls(webView).get(0));
    // %08X prints all four ARGB bytes, so opaque black shows as #FF000000.
    System.out.printf("status bar colour: #%08X%n", window.getStatusBarColor());
    System.out.printf("navigation bar colour: #%08X%n", window.getNavigationBarColor());
    System.out.println("text zoom: " + webView.getSettings().getTextZoom());
    System.out.println("minimum font size: " + webView.getSettings().getMinimumFontSize());
    System.out.println("CSS properties sent to the page, oldest first:");
    for (String property : cssSent(webView)) {
      System.out.println(property);
    }
  }
}
