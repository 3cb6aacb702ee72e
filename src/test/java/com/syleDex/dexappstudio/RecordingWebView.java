/*
 * A Robolectric shadow for WebView that keeps every URL passed to loadUrl, in call order, for the
 * tests to read back.
 */
package com.syleDex.dexappstudio;

import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL a WebView loads, where ShadowWebView keeps only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  final List<String> loadedUrls = new ArrayList<>();

  @Implementation
  @Override
  protected void loadUrl(String url) {
    loadedUrls.add(url);
    // Passing the call on keeps ShadowWebView's own last-URL record working.
    super.loadUrl(url);
  }
}
