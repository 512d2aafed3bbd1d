/*
 * Shows a web page in a view layered over the current activity while the Unity player is paused,
 * and takes it all down again through one destroy path. show can first check connectivity and
 * whether the server is reachable. It then registers for back-button and lifecycle callbacks,
 * pauses Unity, and builds and configures the view on the UI thread. Load errors, the native close
 * button, a JavaScript close event, a forwarded non-http link, back press, activity destruction
 * and onError all end in destroy. destroy unregisters the callbacks, removes the view, resumes
 * Unity and notifies the listener; finished is never reset afterwards.
 */
package com.renratia.sdkwebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.TocaToast;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressWarnings("unused")
public class TocaWebView implements RenraTiaUnityInterface.BackButtonListener, RenraTiaUnityInterface.LifecycleEventListener {

    /**
     * Called at the end of every destroy call, on the thread that called destroy, so the UI-thread
     * removal of the view may still be pending when it runs.
     */
    public interface TocaWebViewListener {
        void onWebViewClose();
    }

    private static final String TAG = TocaWebView.class.getSimpleName();

    /**
     * Set by show only after the precheck passes, and set to null at the very end of destroy's
     * UI-thread runnable.
     */
    private Activity mContext;
    private TocaWebViewProperties mProps;
    private RenraTiaUnityInterface unityInterface;
    private TocaWebViewListener listener;
    /**
     * Set by destroy and never cleared; onWebViewError checks it so that an error reported after
     * closing neither toasts nor destroys again.
     */
    private boolean finished = false;
    /**
     * Flipped by onActivityPause and onActivityResume.
     */
    private boolean activityPaused = false;
    private boolean shouldPlayAtResume = false;
    private int pausedPosition = -1;
    //references for view cleanup
    private ViewGroup mWebViewRootContainer;
    /**
     * destroy copies this into a local before clearing the field, so its UI-thread runnable still
     * destroys the same WebView.
     */
    private WebView mWebView;
    /**
     * Null until show's UI-thread setup has run and again after destroy, so toggleCurtain may only
     * be called in between.
     */
    private View mSurfaceCurtain;
    private ImageButton mCloseButton;

    // Start the WebView
    public void show(final Activity context, TocaWebViewProperties props, final ViewGroup root) {

        Logging.log(TAG, "TocaWebView.show");

        // The precheck runs on the calling thread. pingServer resolves the host and then blocks
        // for up to one second on connect, so a main-thread caller waits that long. On either
        // failure nothing has been registered or paused yet, so returning needs no teardown.
        if (props.precheckServer) {
            if (!hasConnection(context)) {
                Logging.log(TAG, "Has no connection, will not display web...");

                TocaToast.toastMessage(context, context.getString(R.string.no_internet_connection),
                        TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
                return;
            }

            if (!pingServer(props.url)) {
                Logging.log(TAG, "Pinging server failed, will not display web...");

                TocaToast.toastMessage(context, context.getString(R.string.web_cant_load_url),
                        TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
                return;
            }
        }

        // Fields are assigned only after the precheck, so a refused show leaves this object as it
        // was.
        mContext = context;
        mProps = props;

        // When no interface is found, back-button, lifecycle and Unity pause/resume handling are
        // all skipped and only the view is shown.
        unityInterface = RenraTiaUnityInterface.getInstanceFromActivity(context);

        Logging.log(TAG, "go()");
        if (unityInterface != null) {
            unityInterface.setBackButtonListener(this);
            unityInterface.addLifecycleEventListener(this);
        }

        Logging.log(TAG, "Pausing Unity");
        // Unity is paused before the view exists; only destroy's UI-thread runnable resumes it,
        // after the view is removed.
        pauseUnity();

        // All view work happens here. runOnUiThread runs the block at once on the UI thread but
        // only queues it from other threads, so the log after this call does not prove the view is
        // attached.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging.log(TAG, "Adding view to root.");

                LayoutInflater inflater = LayoutInflater.from(context);

                //web view setup
                mWebViewRootContainer = (ViewGroup) inflater.inflate(R.layout.tocawebview_layout, root);

                mSurfaceCurtain = mWebViewRootContainer.findViewById(R.id.tocawebview_surface_curtain);

                //close button setup
                mCloseButton = mWebViewRootContainer.findViewById(R.id.tocawebview_close);
                // Without the native button, the view can only close through back press,
                // JavaScript, a forwarded link, an error or activity destruction.
                if (mProps.nativeCloseButton) {
                    mCloseButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            destroy();
                        }
                    });
                } else {
                    mCloseButton.setVisibility(View.GONE);
                }

                // Remote content debugging is a process-wide static switch, available only from
                // KitKat.
                if (Logging.isDebuggingEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Logging.log(TAG, "Enabling debugging");
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                mWebView = mWebViewRootContainer.findViewById(R.id.tocawebview_webview);

                // Passing true also deletes cached disk files, so each show fetches the page
                // fresh.
                mWebView.clearCache(true);
                mWebView.getSettings().setDatabaseEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setSupportMultipleWindows(false);
                String databasePath = mContext.getApplicationContext().getDir(
                        "database", Context.MODE_PRIVATE).getPath();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logging.log(TAG, "Blocking mixed content for WebView");
                    // From Lollipop, http resources requested by an https page are refused.
                    mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    mWebView.getSettings().setAllowContentAccess(true);
                }

                //Allow javascript to close the webview.
                mWebView.addJavascriptInterface(new SDKWebViewJavascriptInterface(new OnJavascriptEventListener() {
                    @Override
                    public void onJavascriptCloseEvent() {
                        Logging.log(TAG, "onjavascriptCloseEvent()");
                        destroy();
                    }
                }), "TocaGrowTool");

                mWebView.setWebViewClient(new TocaWebViewClient());
                mWebView.setWebChromeClient(new WebChromeClient());

                // The container is added as the last child of the parent of the content view's
                // leaf view.
                ViewGroup rootContainer = getRootContainer();
                rootContainer.addView(mWebViewRootContainer);

                mWebView.loadUrl(mProps.appendHomeButtonParam ? appendHomeButtonParam(mProps.url) : mProps.url);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies are set per WebView and only from Lollipop, while
                    // setAcceptCookie below applies to the whole process.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                }

                CookieManager.getInstance().setAcceptCookie(true);
            }
        });
        Logging.log(TAG, "WebView root container added.");
    }

    /**
     * An existing showHomeButton value, even "false", is kept unchanged. If parsing or building
     * throws, the input string is returned as it was.
     */
    private String appendHomeButtonParam(String url) {
        try {
            Uri uri = Uri.parse(url);

            String param = uri.getQueryParameter("showHomeButton");

            if (param == null) {
                uri = uri.buildUpon().appendQueryParameter("showHomeButton", "true").build();
            }

            return uri.toString();
        } catch (Exception ex) {
            return url;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Only logs; no WebView or Unity state changes here or in onPause.
     */
    public void onResume() {

        Logging.log(TAG, "onResume()");

    }

    public void onPause() {

        Logging.log(TAG, "onPause()");
    }

    /**
     * Closes the view through the same destroy path as every other exit.
     */
    public void onError() {

        Logging.log(TAG, "onError()");
        destroy();
    }

    public void onActivityResume() {
        Logging.log(TAG, "onActivityResume()");

        activityPaused = false;
    }


    public void onActivityPause() {

        Logging.log(TAG, "onActivityPause()");

        activityPaused = true;
    }

    public void onActivityDestroy() {
        Logging.log(TAG, "onActivityDestroy()");
        destroy();
    }

    /**
     * Restores immersive mode before teardown, and returns true to report the back press as
     * handled.
     */
    public boolean onBackButtonPressed() {

        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from Activity. ENABLE IMMERSIVE GO!!!!");
        ViewUtil.enableImmersive(mContext);
        destroy();
        return true;
    }

    /**
     * The finished check runs after the log, so late errors are still logged but produce no toast
     * and no second destroy.
     */
    private void onWebViewError(String errorMessage) {
        Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", errorMessage));
        if (finished) {
            return;
        }
        TocaToast.toastMessage(mContext, mContext.getString(R.string.web_cant_load_url), TocaToast.ToastIcon.NONE, Toast.LENGTH_LONG);

        destroy();

    }

    private void pauseUnity() {
        if (unityInterface != null) {
            unityInterface.pauseUnity(mContext);
        }
    }

    private void resumeUnity() {

        if (unityInterface != null) {
            unityInterface.resumeUnity(mContext);
        }
    }

    /**
     * The work is split across threads. Unregistering callbacks, clearing fields, setting finished
     * and notifying the listener happen right away on the calling thread. Removing the view,
     * destroying the WebView, resuming Unity and clearing mContext happen later in a UI-thread
     * runnable. mContext must still be set when this is entered, because the runnable is posted
     * through it.
     */
    private void destroy() {

        Logging.log(TAG, "destroy() -> Resuming unity and killing webview");

        // reset reference on close
        if(mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
        }

        if (unityInterface != null) {
            unityInterface.setBackButtonListener(null);
            unityInterface.removeLifecycleEventListener(this);

        }

        final WebView webView = mWebView;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging.log(TAG, "destroy() -> Removing view!");

                // getRootContainer reads mContext, which is why mContext is cleared only as the
                // last step of this runnable.
                ViewGroup root = getRootContainer();
                if (root != null) {
                    Logging.log(TAG, "Root was found, rmoving view. mWebViewRootContainer null: " + (mWebViewRootContainer == null));
                    root.removeView(mWebViewRootContainer);
                    root.requestLayout();
                } else {
                    Logging.log(TAG, "Failed to get root container, can't remove root container.");
                }
                mWebViewRootContainer = null;
                if (webView != null) {
                    webView.destroy();
                }

                Logging.log(TAG, "Resuming Unity.");
                resumeUnity();
                // From here on, mContext is null for this instance.
                mContext = null;
            }
        });
        mWebView = null;
        mSurfaceCurtain = null;
        mCloseButton = null;

        finished = true;
        if (listener != null) {
            listener.onWebViewClose();
        }
    }

    // Get Root Container: the parent of the leaf view under the activity's content view.
    private ViewGroup getRootContainer() {

        View content = mContext.findViewById(android.R.id.content);

        View leafView = ViewUtil.getLeafView(content);

        return (ViewGroup) leafView.getParent();
    }

    // Check for an active network connection
    private Boolean hasConnection(Context ctx) {
        // A network that is still connecting counts as online; no active network at all returns
        // false.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    private Boolean pingServer(String urlStr) {
        if (URLUtil.isValidUrl(urlStr) &&
                (URLUtil.isHttpsUrl(urlStr) || URLUtil.isHttpUrl(urlStr))) {
            try (Socket socket = new Socket()) {
                urlStr = urlStr.trim();

                URL url = new URL(urlStr);

                String hostName = url.getHost();

                int port = URLUtil.isHttpsUrl(urlStr) ? 443 : 80;
                SocketAddress socketAddress = new InetSocketAddress(hostName, port);
                socket.connect(socketAddress, 1000);
                return true;
            } catch (Exception e) {
                Logging.log(TAG, "pingServer exception: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * destroy calls this listener on whatever thread destroy runs on.
     */
    public void setWebViewListener(TocaWebViewListener l) {
        listener = l;
    }

    private class TocaWebViewClient extends WebViewClient {

        /**
         * Older callback. Each listed code closes the view through onWebViewError. A code that is
         * not listed, such as ERROR_AUTHENTICATION, goes to the default handling and the view
         * stays open.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND ||
                    errorCode == WebViewClient.ERROR_BAD_URL ||
                    errorCode == WebViewClient.ERROR_CONNECT ||
                    errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                    errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                    errorCode == WebViewClient.ERROR_IO ||
                    errorCode == WebViewClient.ERROR_TIMEOUT ||
                    errorCode == WebViewClient.ERROR_UNKNOWN
            ) {
                onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", failingUrl, description, errorCode));
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        /**
         * The default super implementation passes main-frame errors on to the older overload
         * above, which checks the same list. An unlisted main-frame code is therefore still not
         * treated as fatal.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();

            // Only the page itself failing closes the view; a failed subresource leaves it open.
            if (request.isForMainFrame() && (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND ||
                    errorCode == WebViewClient.ERROR_BAD_URL ||
                    errorCode == WebViewClient.ERROR_CONNECT ||
                    errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                    errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                    errorCode == WebViewClient.ERROR_IO ||
                    errorCode == WebViewClient.ERROR_TIMEOUT ||
                    errorCode == WebViewClient.ERROR_UNKNOWN)
            ) {
                onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(), error.getDescription(), error.getErrorCode()));
            } else {
                super.onReceivedError(view, request, error);
            }

        }

        /**
         * HTTP error statuses such as 404 or 500 are only logged; the page stays shown.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s", request.getUrl().toString(), errorResponse.getStatusCode()));
            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * The primary error code is turned into a label only for the log line. URLs containing the
         * matched host fragment are cancelled here directly; every other URL gets the default
         * WebViewClient handling, which cancels the load.
         */
        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL errors are never ignored, cloudfront resources included.

            String errorType = "";
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    errorType = "SSL Not Yet Valid";
                    break;
                case SslError.SSL_EXPIRED:
                    errorType = "SSL Expired";
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorType = "SSL ID Mismatch";
                    break;
                case SslError.SSL_UNTRUSTED:
                    errorType = "SSL Untrusted";
                    break;
                case SslError.SSL_DATE_INVALID:
                    errorType = "SSL Date Invalid";
                    break;
                case SslError.SSL_INVALID:
                    errorType = "SSL Invalid";
                    break;
                case SslError.SSL_MAX_ERROR:
                    errorType = "SSL Max Error";
                    break;
                default:
                    errorType = "Unknown SSL Error";
                    break;

            }

            Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s",
                    error.getUrl(), errorType, error.getPrimaryError(), error.getCertificate().getIssuedBy().toString(), error.getCertificate().getIssuedTo().toString()));

            if (error.getUrl().indexOf("cloudfront.net/") > -1) {
                Logging.log(TAG, "Cancelling cloudfront resource with SSL error.");
                handler.cancel();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        /**
         * With forwarding on, any URL that does not start with "http" in any letter case is sent
         * to Unity and closes the view, and returning true keeps the WebView from loading it. For
         * example, a custom-scheme link is forwarded, while https links match "http" and load
         * normally.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            //This will only ever be called on android nougat + devices
            Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            if (mProps.forwardNonHttpLinks) {
                if (!request.getUrl().toString().toLowerCase().startsWith("http")) {
                    // Non-http links are forwarded to Unity
                    UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", request.getUrl().toString());
                    destroy();
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Applies the same rule for the string-based callback; a null URL also counts as non-http
         * and is forwarded.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            if (mProps.forwardNonHttpLinks) {
                if (url == null || (!url.toLowerCase().startsWith("http"))) {
                    // Non-http links are forwarded to Unity
                    UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
                    destroy();
                    return true;
                }
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * mSurfaceCurtain is set only between show's UI-thread setup and destroy, so this must be
     * called in that window. Like any view change, it belongs on the UI thread.
     */
    public void toggleCurtain(boolean visible) {
        if (visible) {
            Logging.log(TAG, "Showing curtain");
            mSurfaceCurtain.setVisibility(View.VISIBLE);
        } else {
            Logging.log(TAG, "Hiding curtain");
            mSurfaceCurtain.setVisibility(View.GONE);
        }
    }
}
