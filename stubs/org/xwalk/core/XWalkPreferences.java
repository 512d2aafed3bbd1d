package org.xwalk.core;

import android.webkit.WebView;

/** Stand-in for Crosswalk's runtime switches (see XWalkView); remote debugging maps to WebView's. */
public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    public static void setValue(String key, boolean enabled) {
        // Every other key is ignored here, whereas Crosswalk records its value.
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
