/*
 * Default resource callbacks: nothing is intercepted, no load is overridden, and load errors are
 * ignored.
 */
package org.xwalk.core;

import android.webkit.WebResourceResponse;

/** Stand-in for Crosswalk's resource-event client (see XWalkView). */
public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        return null;
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
