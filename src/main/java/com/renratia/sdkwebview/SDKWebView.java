/*
 * Shows a web page in a full-screen dialog over the Unity player and tells Unity when it appears
 * and disappears. display can first check the network and ping the host. It refuses to open a
 * second dialog while one with the shared tag exists, then sends the did-appear callback and posts
 * a DisplayRunnable to the UI thread, which creates and shows SDKWebViewDialogFragment. The
 * runnable keeps the fragment so that dismiss and close can later take it down. The tags object
 * carries the fragment tag, callback names and link-forwarding flag into the fragment.
 */
package com.renratia.sdkwebview;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.UnityMessenger;
import com.renratia.view.TocaToast;
import com.renratia.xwalk.UnityWebViewTags;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class SDKWebView {
    private static final String TAG = "SDKWebView";
    /**
     * The last runnable posted by display; null until the first display, and the only handle this
     * class has on the dialog.
     */
    private DisplayRunnable runnable;
    private UnityWebViewTags tags;
    private boolean shouldAppendHomeButtonParam;
    private boolean precheckServer;

    /**
     * Runs on the UI thread; _fragment is set only once run has executed, so a dismiss before that
     * does nothing.
     */
    private class DisplayRunnable implements Runnable {
        private String _url;
        private UnityWebViewTags _tags;
        private SDKWebViewDialogFragment _fragment;

        private DisplayRunnable(String url, UnityWebViewTags tags) {
            this._url = url;
            this._tags = tags;
        }

        public void dismiss() {
            if (this._fragment != null) {
                this._fragment.dismiss();
            }
        }

        @Override
        public void run() {
            Logging.log("SDKWebView.DisplayRunnable", "run()");
            this._fragment = SDKWebViewDialogFragment.newInstance(this._tags, this._url);
            // This tag string equals DIALOG_FRAGMENT_TAG, which is what lets display detect a
            // dialog that is already showing.
            this._fragment.show(UnityPlayer.currentActivity.getFragmentManager(), "WebViewDialogFragment");
        }
    }

    /**
     * Forwards with link forwarding and the server precheck both off.
     */
    @Deprecated
    public SDKWebView(String customFragmentTag, String callbackDidAppear, String callbackDidDisappear, boolean shouldAppendHomeButtonParam) {
        this(customFragmentTag, callbackDidAppear, callbackDidDisappear, shouldAppendHomeButtonParam, false, false);
    }

    /**
     * Forwards with the server precheck off.
     */
    @Deprecated
    public SDKWebView(String customFragmentTag, String callbackDidAppear, String callbackDidDisappear, boolean shouldAppendHomeButtonParam, boolean shouldForwardNonHttpLinks) {
        this(customFragmentTag, callbackDidAppear, callbackDidDisappear, shouldAppendHomeButtonParam, shouldForwardNonHttpLinks, false);
    }

    public SDKWebView(String customFragmentTag, String callbackDidAppear, String callbackDidDisappear, boolean shouldAppendHomeButtonParam, boolean shouldForwardNonHttpLinks, boolean precheckServer) {
        Logging.log(TAG, "SDKWebView instantiated.");
        this.tags = new UnityWebViewTags(customFragmentTag, callbackDidAppear, callbackDidDisappear, shouldForwardNonHttpLinks);
        this.shouldAppendHomeButtonParam = shouldAppendHomeButtonParam;
        this.precheckServer = precheckServer;
    }

    /**
     * Adds showHomeButton=true only when the query has no such parameter, so an existing value,
     * even false, is kept; for example a query of a=1 becomes a=1&showHomeButton=true. Any parse
     * failure returns the URL unchanged.
     */
    private String appendHomeButtonParam(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (uri.getQueryParameter("showHomeButton") == null) {
                uri = uri.buildUpon().appendQueryParameter("showHomeButton", "true").build();
            }
            return uri.toString();
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Looks only at the active network, and counts a network that is still connecting as
     * connected.
     */
    private Boolean hasConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return false;
        }
        return true;
    }

    /**
     * Accepts only http and https URLs, then tries a TCP connect to the host with a one-second
     * timeout, on port 443 for https and 80 otherwise. Any exception, including a timeout or an
     * unknown host, yields false, and try-with-resources closes the socket either way.
     */
    private Boolean pingServer(String urlString) {
        if (!URLUtil.isValidUrl(urlString)) {
            return false;
        }
        if (!URLUtil.isHttpsUrl(urlString)) {
            if (!URLUtil.isHttpUrl(urlString)) {
                return false;
            }
        }
        try (Socket sock = new Socket()) {
            String urlOnlyString = urlString.trim();
            String hostName = new URL(urlOnlyString).getHost();
            int port = URLUtil.isHttpsUrl(urlString) ? 443 : 80;
            sock.connect(new InetSocketAddress(hostName, port), 1000);
            return true;
        } catch (Exception e) {
            Logging.log(TAG, "pingServer exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends the did-disappear callback with the payload "disappear" before dismissing; the
     * fragment's onDestroy later sends that callback again with an empty payload.
     */
    public void close() {
        Logging.log(this.tags.getFragmentTag(), "close()");
        UnityMessenger.sendMessage("TocaGrowTool", this.tags.getCallbackDidDisappear(), "disappear");
        dismiss();
    }

    public void dismiss() {
        if (this.runnable != null) {
            this.runnable.dismiss();
        }
    }

    public void display(String url) {
        Activity activity = UnityPlayer.currentActivity;
        // The precheck runs on the calling thread and can block up to the ping timeout. Each
        // failure shows a toast and returns before any callback is sent.
        if (this.precheckServer) {
            if (!hasConnection(activity)) {
                Logging.log(TAG, "Has no connection, will not display web...");
                TocaToast.toastMessage(activity, activity.getString(R.string.no_internet_connection), TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
                return;
            }
            if (!pingServer(url)) {
                Logging.log(TAG, "Pinging server failed, will not display web...");
                TocaToast.toastMessage(activity, activity.getString(R.string.web_cant_load_url), TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
                return;
            }
        }
        // With a dialog already present, this only logs; no callback is sent and the open dialog
        // is not replaced.
        if (activity.getFragmentManager().findFragmentByTag(SDKWebViewDialogFragment.DIALOG_FRAGMENT_TAG) != null) {
            Logging.log(TAG, String.format(
                    "display() -> WebView seems to be showing already. Fragmentmanager.findfragmentbytag status: %s. Url: %s",
                    UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(SDKWebViewDialogFragment.DIALOG_FRAGMENT_TAG) == null, url));
        } else {
            Logging.log(TAG, "display(" + url + ")");
            if (this.shouldAppendHomeButtonParam) {
                url = appendHomeButtonParam(url);
            }
            UnityMessenger.sendMessage("TocaGrowTool", this.tags.getCallbackDidAppear(), "appear");
            // Any earlier dialog from this instance is dismissed before the new runnable replaces
            // the reference.
            if (this.runnable != null) {
                this.runnable.dismiss();
            }
            Logging.log(TAG, "will display runnable");
            this.runnable = new DisplayRunnable(url, this.tags);
            UnityPlayer.currentActivity.runOnUiThread(this.runnable);
        }
    }

    public UnityWebViewTags getTags() {
        return this.tags;
    }
}
