package org.apache.cordova;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every URL loaded into a web view, such as the javascript: URLs of the plug-ins' events.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> LOADED = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        synchronized (LOADED) {
            LOADED.add(url);
        }
        super.loadUrl(url);
    }
}
