/*
 * Full-screen dialog hosting a WebView that loads one URL, passed in through fragment arguments by
 * newInstance. onCreate reads the URL and tags, onCreateView builds the WebView with its client
 * and a JavaScript bridge, and onStart loads the page. Page-load failures show a toast and close
 * the dialog, while non-http links can be forwarded to Unity instead of loaded. A static flag,
 * raised when the view is built and lowered on destroy, makes onPause dismiss the dialog.
 * onDestroy sends the did-disappear callback to Unity.
 */
package com.renratia.sdkwebview;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.UnityMessenger;
import com.renratia.view.TocaToast;
import com.renratia.xwalk.UnityWebViewTags;

public class SDKWebViewDialogFragment extends DialogFragment {
    private static final String ARGS_TAGS = "tags";
    private static final String ARGS_URL = "url";
    private static final String TAG = "SDKWebViewDialogFragment";
    /**
     * Tag under which SDKWebView shows this dialog and checks whether one is already open.
     */
    public static final String DIALOG_FRAGMENT_TAG = "WebViewDialogFragment";
    public static final String savedUrlKey = "savedUrl";
    /**
     * Static, so shared by every instance: it is true from view creation until destroy, and while
     * it is true, pausing closes the dialog.
     */
    public static boolean ShouldCloseWebViewOnPause = false;
    private String url;
    private UnityWebViewTags tags;
    private WebView webView;

    /**
     * Adds nothing to the default WebChromeClient behavior.
     */
    private class TocaWebChromeClient extends WebChromeClient {
        private TocaWebChromeClient() {
        }
    }
 
    private class TocaWebViewClient extends WebViewClient {
        public TocaWebViewClient() {
        }

        /**
         * This callback form is used by older platform versions for page-load failures. The listed
         * network, lookup and I/O codes show the can't-load toast and close the dialog; any other
         * code gets the default handling.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            switch(errorCode) {
                case ERROR_FILE_NOT_FOUND:
                case ERROR_BAD_URL:
                case ERROR_CONNECT:
                case ERROR_FAILED_SSL_HANDSHAKE:
                case ERROR_HOST_LOOKUP:
                case ERROR_IO:
                case ERROR_TIMEOUT:
                case ERROR_UNKNOWN:
                    SDKWebViewDialogFragment.this.onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", failingUrl, description, errorCode));
                    return;
                default:
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    return;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // Only the page itself failing closes the dialog; a failed subresource leaves it open.
            if (!request.isForMainFrame()) {
                super.onReceivedError(view, request, error);
                return;
            }

            // Same set of codes as the older overload, reported here with the request URL and the
            // error description.
            switch(errorCode) {
                case ERROR_FILE_NOT_FOUND:
                case ERROR_BAD_URL:
                case ERROR_CONNECT:
                case ERROR_FAILED_SSL_HANDSHAKE:
                case ERROR_HOST_LOOKUP:
                case ERROR_IO:
                case ERROR_TIMEOUT:
                case ERROR_UNKNOWN:
                    SDKWebViewDialogFragment.this.onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(), error.getDescription(), error.getErrorCode()));
                    return;
                default:
                    super.onReceivedError(view, request, error);
                    return;
            }
        }

        /**
         * HTTP error statuses such as 404 are only logged, and the page stays open.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s", request.getUrl().toString(), errorResponse.getStatusCode()));
           
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Maps the primary error to a readable name, used only in the log line below.
			String errorName;
			switch (error.getPrimaryError())
             {
                 case SslError.SSL_IDMISMATCH:
                     errorName = "SSL ID Mismatch";
                     break;
                 case SslError.SSL_EXPIRED:
                     errorName = "SSL Expired";
                     break;
                 case SslError.SSL_NOTYETVALID:
                     errorName = "SSL Not Yet Valid";
                     break;
                 case SslError.SSL_UNTRUSTED:
                     errorName = "SSL Untrusted";
                     break;
                 case SslError.SSL_MAX_ERROR:
                     errorName = "SSL Max Error";
                     break;
                 case SslError.SSL_DATE_INVALID:
                     errorName = "SSL Date Invalid";
                     break;
                 case SslError.SSL_INVALID:
                     errorName = "SSL Invalid";
                     break;
                 default:
                     errorName = "Unknown SSL Error";
                     break;
             }
			
			Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%d). Cert issued by: %s, issued to: %s",
                     error.getUrl(),
                     errorName,
                     error.getPrimaryError(),
                     error.getCertificate().getIssuedBy().toString(),
                     error.getCertificate().getIssuedTo().toString()));
            
            // The default implementation cancels the load, so a certificate problem leaves the
            // page unloaded.
            super.onReceivedSslError(view, handler, error);
        }
        
        /**
         * When forwarding is enabled, a URL whose text doesn't start with "http", such as a mailto
         * link, is sent to Unity's OnWebViewCustomLink and the dialog closes. Because the test is
         * a prefix check, https links are still loaded normally. Returning true stops the WebView
         * from navigating.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> " + tags.shouldForwardNonHttpLinks());
        	
        	if (SDKWebViewDialogFragment.this.tags.shouldForwardNonHttpLinks())
        	{
        		String strUrl = request.getUrl().toString();
        		if (!strUrl.toLowerCase().startsWith("http"))
        		{
	                UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", strUrl);
	                SDKWebViewDialogFragment.this.dismiss();
	                return true;
        		}
        	}
        	
        	return super.shouldOverrideUrlLoading(view, request);
        }
        
        /**
         * String form of the callback, used by older platform versions; same rule, and a null URL
         * is also forwarded.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
        	Logging.log(TAG, "shouldOverrideUrlLoading for " + strUrl + ". tags.shouldForwardInternalHrfs() -> " + tags.shouldForwardNonHttpLinks());
        	
        	if (SDKWebViewDialogFragment.this.tags.shouldForwardNonHttpLinks())
        	{
        		if (strUrl == null || !strUrl.toLowerCase().startsWith("http"))
        		{
	                UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", strUrl);
	                SDKWebViewDialogFragment.this.dismiss();
	                return true;
        		}
        	}
        	
        	return super.shouldOverrideUrlLoading(view, strUrl);
        }        
        
    }

    /**
     * The tags and URL travel in the arguments bundle, so the platform can recreate the fragment
     * with them; the tags go in as a Serializable.
     */
    public static SDKWebViewDialogFragment newInstance(UnityWebViewTags tags, String url) {
        SDKWebViewDialogFragment frag = new SDKWebViewDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_TAGS, tags);
        args.putString(ARGS_URL, url);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Logs the message, shows the can't-load toast for a long duration, then dismisses, which
     * leads on to onDestroy and its did-disappear callback.
     */
    private void onWebViewError(String errorMessage) {
        Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", errorMessage));
        TocaToast.toastMessage(getActivity(), getString(R.string.web_cant_load_url), TocaToast.ToastIcon.NONE, Toast.LENGTH_LONG);
        dismiss();
    }

    /**
     * Writes the current URL under savedUrlKey into private preferences named after the package,
     * with commit writing synchronously. Nothing happens when the URL or the activity is null.
     */
    public void SaveUrlIntoSharedPrefs() {
        if (this.url != null) {
            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(savedUrlKey, this.url);
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Remote debugging of WebView content is turned on only for debuggable builds on KitKat or
        // later, where the call exists; it applies to every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 
				(getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Log.w(TAG, "Debuggable is true, will debug webviews.");
			WebView.setWebContentsDebuggingEnabled(true);
        }

        // Without arguments, url and tags stay null.
        if (getArguments() == null) {
            Logging.log(TAG, "onCreate() -> getArguments returns null in SDKWebViewDialogFragment.onCreate");
        } else {
            Logging.log(TAG, "onCreate() -> URL: " + getArguments().getString(ARGS_URL));
            this.url = getArguments().getString(ARGS_URL);
            this.tags = (UnityWebViewTags) getArguments().getSerializable(ARGS_TAGS);
        }
        // The style has to be set here, before onCreateDialog runs, for the full-screen theme to
        // apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.RenraTiaTheme_Dialog_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logging.log(TAG, "onCreateDialog() -> url: " + (this.url == null ? "null" : this.url));
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is set, so it is done on the freshly
        // created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logging.log(TAG, "onCreateView()");
        FrameLayout layout = new FrameLayout(getActivity());
        this.webView = new WebView(getActivity());
        layout.addView(this.webView);
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.webView.setX(0.0f);
        this.webView.setY(0.0f);
        // Every view creation clears the cache, disk files included, so the page is fetched fresh.
        this.webView.clearCache(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setSupportMultipleWindows(false);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logging.log(TAG, "Blocking mixed content for WebView");
            // Blocks http resources on an https page, while content URI access stays allowed.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            this.webView.getSettings().setAllowContentAccess(true);
        }
        
        // Exposes a bridge to the page's JavaScript under this name; its close event dismisses the
        // dialog.
        this.webView.addJavascriptInterface(new SDKWebViewJavascriptInterface(new OnJavascriptEventListener() {
            @Override
            public void onJavascriptCloseEvent() {
                SDKWebViewDialogFragment.this.dismiss();
            }
        }), "TocaGrowTool");
        this.webView.setWebViewClient(new TocaWebViewClient());
        this.webView.setWebChromeClient(new TocaWebChromeClient());
        ShouldCloseWebViewOnPause = true;
        return layout;
    }

    @Override
    public void onDestroy() {
        Logging.log(TAG, "onDestroy()");
        super.onDestroy();
        // Tells Unity the dialog is gone, with an empty payload. References are then dropped and
        // the static flag is lowered, so a later dialog starts from false until its own view is
        // built.
        UnityMessenger.sendMessage("TocaGrowTool", this.tags.getCallbackDidDisappear(), "");
        this.webView = null;
        this.url = null;
        this.tags = null;
        ShouldCloseWebViewOnPause = false;
    }

    @Override
    public void onPause() {
        Logging.log(TAG, "onPause()");
        super.onPause();
        // The URL is saved before pausing, even when the dialog then closes, so the last page
        // shown survives in preferences.
        if (this.url != null) {
            SaveUrlIntoSharedPrefs();
        }
        if (this.webView != null) {
            // pauseTimers affects every WebView in the process, pausing their JavaScript timers
            // until onResume resumes them.
            this.webView.pauseTimers();
            if (ShouldCloseWebViewOnPause) {
                this.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        Logging.log(TAG, "onResume()");
        super.onResume();
        if (this.webView != null) {
            this.webView.resumeTimers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the URL in the saved state under the same key used in preferences.
        super.onSaveInstanceState(outState);
        if (this.url != null) {
            outState.putString(savedUrlKey, this.url);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Applied again in onStart, after the dialog is shown, so the window ends up full
            // screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        Logging.log(TAG, "onStart() -> WebView is: " + (this.webView == null ? "null" : "exists")
                + ". Loading url: " + (this.url != null ? this.url : "null"));
        // onStart runs each time the fragment becomes visible again, so the URL is loaded afresh
        // every time.
        if (this.webView != null) {
            this.webView.loadUrl(this.url);
        }
    }
}
