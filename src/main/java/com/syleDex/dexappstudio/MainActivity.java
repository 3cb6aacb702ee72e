/*
 * An activity built on the Capacitor bridge that paints the window and WebView black, pins WebView
 * text scaling, and feeds system bar insets into the page as CSS custom properties. onCreate posts
 * enableSafeArea to the WebView's queue. That call installs an insets listener, switches the
 * window to edge-to-edge once, computes the insets in dp and starts a 3-second loop that re-sends
 * the stored values. onResume recomputes the insets, and onDestroy stops the loop. The four
 * current*Inset fields are written by updateInsets and read by the loop, and both run on the main
 * thread.
 */
package com.syleDex.dexappstudio;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private static final String TAG = "DEBUG";
  /**
   * Added in dp to the top and bottom insets; it stays 0 because nothing in this class assigns it.
   */
  private int offset = 0;
  /**
   * Guards the edge-to-edge switch so it runs once until resetDecorFitsSystemWindows clears the
   * flag.
   */
  private boolean decorFitsSystemWindowsNegated = false;
  /**
   * Bound to the main looper so the interval runs on the UI thread, where WebView calls must
   * happen.
   */
  private Handler intervalHandler = new Handler(Looper.getMainLooper());
  private Runnable intervalRunnable;
  /**
   * Last computed insets in dp, kept so the interval can re-send them without recomputing.
   */
  private int currentTopInset = 0;
  private int currentBottomInset = 0;
  private int currentLeftInset = 0;
  private int currentRightInset = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both helpers read bridge and swallow any exception, so a missing WebView at this point fails
    // silently.
    setTheme();
    adjustFontScale();
    Log.e(TAG, "=== ERROR === About to setup safe area injection");
    setupSafeAreaInjection();
    Log.e(TAG, "=== ERROR === Safe area injection setup complete");
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      // Posting defers the recompute to the WebView's queue on the UI thread, picking up bar or
      // keyboard changes made while paused.
      getBridge()
        .getWebView()
        .post(() -> {
          Log.d(TAG, "OnResume WebView.post() callback - updating insets");
          updateInsets();
        });
    } catch (Exception e) {
      Log.e(TAG, "Error in onResume WebView.post(): " + e.getMessage());
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "MainActivity onDestroy - stopping interval");
    // The runnable reschedules itself, so without this removal it would keep firing after the
    // activity is gone.
    if (intervalHandler != null && intervalRunnable != null) {
      intervalHandler.removeCallbacks(intervalRunnable);
    }
  }

  public void setTheme() {
    try {
      Window window = getWindow();
      int darkColor = Color.BLACK;
      window.setNavigationBarColor(darkColor);
      window.setStatusBarColor(darkColor);
      window.getDecorView().setBackgroundColor(darkColor);
      // Matching the WebView background keeps uncovered areas black instead of the WebView's
      // default.
      bridge.getWebView().setBackgroundColor(darkColor);
    } catch (Exception e) {
      // Ignore
    }
  }

  public void adjustFontScale() {
    try {
      WebView webView = bridge.getWebView();
      WebSettings settings = webView.getSettings();
      // A zoom of 100 ignores the system font scale, so CSS sizes render as authored; a minimum of
      // 1 lets tiny text stay tiny.
      settings.setTextZoom(100);
      settings.setMinimumFontSize(1);
    } catch (Exception e) {
      // Ignore
    }
  }

  private void setupSafeAreaInjection() {
    try {
      Log.d(TAG, "Setting up safe area injection using AndroidX WindowInsets");
      getBridge()
        .getWebView()
        .post(() -> {
          Log.d(TAG, "WebView.post() callback - WebView is ready, enabling safe area");
          enableSafeArea();
        });
    } catch (Exception e) {
      Log.e(TAG, "Error in setupSafeAreaInjection: " + e.getMessage());
    }
  }

  private void enableSafeArea() {
    try {
      Log.d(TAG, "Enabling safe area with AndroidX WindowInsets");

      // Set up WindowInsetsListener on the decor view
      getWindow()
        .getDecorView()
        .getRootView()
        .setOnApplyWindowInsetsListener((view, insets) -> {
          Log.d(TAG, "WindowInsets listener triggered");
          updateInsets();
          // Delegating to the view's own handler keeps default inset handling and returns its
          // result.
          return view.onApplyWindowInsets(insets);
        });

      // Clearing the flag makes the next updateInsets reapply edge-to-edge.
      resetDecorFitsSystemWindows();
      updateInsets();

      // Create and start continuous interval for CSS property declaration
      startContinuousInterval();
    } catch (Exception e) {
      Log.e(TAG, "Error in enableSafeArea: " + e.getMessage());
    }
  }

  private void startContinuousInterval() {
    try {
      Log.d(TAG, "Starting continuous CSS injection interval (every 3 seconds)");
      // Rescheduling sits inside the same try as the property calls, so an exception before
      // postDelayed ends the loop for good.
      intervalRunnable =
        new Runnable() {
          @Override
          public void run() {
            try {
              Log.d(TAG, "Interval: Re-applying CSS properties");

              // Re-apply the stored values to ensure continuous injection
              setProperty("top", currentTopInset);
              setProperty("left", currentLeftInset);
              setProperty("bottom", currentBottomInset);
              setProperty("right", currentRightInset);

              // Schedule next execution
              intervalHandler.postDelayed(this, 3000);
            } catch (Exception e) {
              Log.e(TAG, "Error in interval runnable: " + e.getMessage());
            }
          }
        };

      // Start the interval
      intervalHandler.postDelayed(intervalRunnable, 3000);
    } catch (Exception e) {
      Log.e(TAG, "Error starting continuous interval: " + e.getMessage());
    }
  }

  private void resetDecorFitsSystemWindows() {
    decorFitsSystemWindowsNegated = false;
  }

  private void updateInsets() {
    try {
      // runOnUiThread runs the block at once when already on the UI thread and posts it otherwise.
      runOnUiThread(
        () -> {
          try {
            Log.d(TAG, "Updating insets");

            if (!decorFitsSystemWindowsNegated) {
              decorFitsSystemWindowsNegated = true;
              // Drawing under the bars is what makes the page need these insets as padding.
              WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
              Log.d(TAG, "Set DecorFitsSystemWindows to false");
            }

            WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());

            // Root insets are null while the decor view is detached; Insets.NONE then yields 0px
            // on every side.
            Insets systemInsets = rootInsets != null
              ? rootInsets.getInsets(WindowInsetsCompat.Type.systemBars())
              : Insets.NONE;

            Insets imeInsets = rootInsets != null
              ? rootInsets.getInsets(WindowInsetsCompat.Type.ime())
              : Insets.NONE;

            float density = getResources().getDisplayMetrics().density;

            Log.d(
              TAG,
              String.format(
                "Raw insets - Top: %d, Bottom: %d, Left: %d, Right: %d, Density: %.2f",
                systemInsets.top,
                systemInsets.bottom,
                systemInsets.left,
                systemInsets.right,
                density
              )
            );

            // Converts px to dp and rounds, e.g. a 96 px top at density 3.0 gives 32, plus offset
            // 0 gives 32.
            currentTopInset = Math.round(systemInsets.top / density) + offset;
            currentLeftInset = Math.round(systemInsets.left / density);
            currentRightInset = Math.round(systemInsets.right / density);

            // With the keyboard shown, the bottom inset is sent as 0 instead of the navigation bar
            // height.
            if (imeInsets.bottom > 0) {
              currentBottomInset = 0;
              Log.d(TAG, "IME is visible, setting bottom to 0");
            } else {
              currentBottomInset = Math.round(systemInsets.bottom / density) + offset;
            }

            setProperty("top", currentTopInset);
            setProperty("left", currentLeftInset);
            setProperty("bottom", currentBottomInset);
            setProperty("right", currentRightInset);
          } catch (Exception e) {
            Log.e(TAG, "Error in updateInsets runOnUiThread: " + e.getMessage());
          }
        }
      );
    } catch (Exception e) {
      Log.e(TAG, "Error in updateInsets: " + e.getMessage());
    }
  }

  /**
   * Each call issues two javascript: loads, so one update or interval tick evaluates eight
   * scripts.
   */
  private void setProperty(String property, int value) {
    try {
      runOnUiThread(
        () -> {
          try {
            final WebView webView = getBridge().getWebView();
            if (webView != null) {
              // Inject CSS custom properties using AndroidX WindowInsets value
              String jsCode = String.format(
                "document.querySelector(':root')?.style.setProperty('--safe-area-inset-%s', 'max(env(safe-area-inset-%s), %dpx)');" +
                "void(0);",
                property,
                property,
                value
              );

              Log.d(TAG, String.format("Setting CSS property --safe-area-inset-%s: %dpx", property, value));
              webView.loadUrl("javascript:" + jsCode);

              // Also set the direct property
              String directPropertyJs = String.format(
                "document.documentElement.style.setProperty('--my-safe-area-%s', '%dpx');void(0);",
                property,
                value
              );
              webView.loadUrl("javascript:" + directPropertyJs);
            } else {
              Log.w(TAG, "WebView is null in setProperty");
            }
          } catch (Exception e) {
            Log.e(TAG, "Error in setProperty runOnUiThread: " + e.getMessage());
          }
        }
      );
    } catch (Exception e) {
      Log.e(TAG, "Error in setProperty: " + e.getMessage());
    }
  }
}
