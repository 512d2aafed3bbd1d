/*
 * Fullscreen dialog fragment that hosts an XWalkView, loads one url, exposes the JavaScript bridge
 * to the page and reports its closing to Unity. newInstance stores tags and url in the argument
 * bundle, and onCreate reads them back. onCreateView builds the view and registers the clients and
 * the bridge, and onStart loads the url, so the view must exist before onStart. onPause saves the
 * url to shared preferences and dismisses the dialog unless the page has cleared the static
 * ShouldCloseWebViewOnPause flag. Load errors recorded by the resource client in webLoadError are
 * acted on once the UI client reports that the page load stopped.
 */
package com.renratia.xwalk;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.sdkwebview.OnJavascriptEventListener;
import com.renratia.utils.UnityMessenger;

import org.chromium.base.CommandLine;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebViewDialogFragment extends DialogFragment {
    /**
     * TAG and DIALOG_FRAGMENT_TAG hold the same text; TAG is the one passed to the fragment
     * manager here and in WebView.
     */
    public static final String TAG = "WebViewDialogFragment";
    public static final String DIALOG_FRAGMENT_TAG = "WebViewDialogFragment";

    private static final String ARGS_URL = "url";
    private static final String ARGS_TAGS = "tags";

    /**
     * Passed to CommandLine.init only while the process-wide command line is still uninitialised,
     * so these switches apply only if this fragment is the first to set it.
     */
    static final String[] INIT_SWITCHES = {
        "Xwalk",
        // No bounce of the whole WebView
        "--disable-pull-to-refresh-effect",
        "--disable-overscroll-edge-effect",
        // No double tap zoom
        "--disable-pinch"
    };

    private XWalkView webView;
    private String url;

    /**
     * Static, so it is shared by every instance: onCreateView sets it to true, and the bridge's
     * homeButtonIsAvailable sets it to false for the rest of that dialog's life.
     */
    public static boolean ShouldCloseWebViewOnPause;

    private UnityWebViewTags tags;

    /**
     * The same key is used for the shared-preferences entry and for the saved-state bundle.
     */
    public static final String savedUrlKey = "savedUrl";
    /**
     * Set by SBXWalkResourceClient on any load error and reset by SBXWalkUIClient when it handles
     * the stopped load.
     */
    public boolean webLoadError;
    
    public static WebViewDialogFragment newInstance(UnityWebViewTags tags, String url) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        // The tags travel through the argument bundle, so UnityWebViewTags has to be Serializable.
        args.putSerializable(ARGS_TAGS, tags);
        args.putString(ARGS_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes to the preferences file named after the package, the same file
     * WebViewJavascriptInterface uses; nothing is written when the fragment has no activity, and
     * commit writes synchronously.
     */
    public void SaveUrlIntoSharedPrefs() {
        if(url!=null) {
            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
                editor.putString(savedUrlKey, url);
                editor.commit();
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before onCreateView has built the view are only logged.
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        } else {
            Logging.logError(TAG, "webView is null");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, url and tags stay null.
        if (getArguments() == null) {
            Logging.log(TAG, "onCreate() -> getArguments returns null in WebViewDialogFragment.onCreate");
        }
        else {
            Logging.log(TAG, "onCreate() -> URL: " + getArguments().getString(ARGS_URL));
            url = getArguments().getString(ARGS_URL);
            tags = (UnityWebViewTags) getArguments().getSerializable(ARGS_TAGS);
        }
        // Make the dialog run Fullscreen
        setStyle(DialogFragment.STYLE_NORMAL, R.style.RenraTiaTheme_Dialog_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logging.log(TAG, "onCreateDialog() -> url: " + (url != null ? url : "null"));
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Makes a blank window so no titles appear
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // onStart sets this layout again, once the dialog is showing.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Logging.log(TAG, "onCreateView()");

        // Initialize XWalkView switches
        if (!CommandLine.isInitialized()) {
            CommandLine.init(INIT_SWITCHES);
        }

        ViewGroup group = new FrameLayout(getActivity());

        // Build web view and set some params
        webView = new XWalkView(getActivity(), getActivity());
        group.addView(webView);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setX(0);
        webView.setY(0);
        // Clearing with true includes disk files, so each dialog fetches its page fresh.
        webView.clearCache(true);

        // Set some clients
        webView.setUIClient(new SBXWalkUIClient(webView));
        webView.setResourceClient(new SBXWalkResourceClient(webView));

        // Dismiss dialog when the fragment is paused
        ShouldCloseWebViewOnPause = true;

        // Remote debugging is only switched on when Logging reports debugging enabled.
        if (Logging.isDebuggingEnabled()) {
        	XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
        }

        // Adds a name so that we can use it in the Javascript code.
        webView.addJavascriptInterface(
            new WebViewJavascriptInterface(new OnJavascriptEventListener() {
                @Override
                public void onJavascriptCloseEvent() {
                    dismiss();
                }
            }),
            WebViewJavascriptInterface.INTERFACE_NAME);

        return group;
    }

    @Override
    public void onDestroy() {
        Logging.log(TAG, "onDestroy()");
        super.onDestroy();

        // Calls messenger to tell that the web view has disappeared
        UnityMessenger.sendMessage(WebViewJavascriptInterface.INTERFACE_NAME, tags.getCallbackDidDisappear(), "");

        if (webView != null) {
            webView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        Logging.log(TAG, "onPause()");
        super.onPause();

        // The url is saved on every pause, even when the dialog is about to be dismissed.
        if(url!=null){
            SaveUrlIntoSharedPrefs();
        }

        // Timers are paused and the view hidden; onResume reverses both.
        if (webView != null) {
            webView.pauseTimers();
            webView.onHide();
            if (ShouldCloseWebViewOnPause) {
                // Dismisses whichever fragment is registered under TAG, and only when the view
                // exists.
                Fragment fragment = getFragmentManager().findFragmentByTag(TAG);
                if (fragment != null) {
                    WebViewDialogFragment dialog = (WebViewDialogFragment) fragment;
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onResume() {
        Logging.log(TAG, "onResume()");
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onShow();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(url!=null){
            outState.putString(savedUrlKey, url);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        Logging.log(TAG, "onStart() -> WebView is: " + (webView == null ? "null" : "exists")
                + ". Loading url: " + (url != null ? url : "null"));
        if (webView != null) {
            // Runs on every start, so a restarted fragment loads the url again; null content makes
            // the view fetch the url.
            webView.load(url, null);
        }
    }

    private class SBXWalkUIClient extends XWalkUIClient {
        public SBXWalkUIClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);

            // Either a FAILED status or an earlier resource error closes the dialog; the flag is
            // reset first so that the next load starts clean.
            if (status == LoadStatus.FAILED || webLoadError) {
                webLoadError = false;
                Logging.logError(TAG, "Could not load web page.");

                Fragment fragment = getFragmentManager().findFragmentByTag(TAG);
                if (fragment != null) {
                    WebViewDialogFragment dialog = (WebViewDialogFragment) fragment;
                    dialog.dismiss();
                    // Forces the dismiss transaction to run now, not later.
                    getFragmentManager().executePendingTransactions();
                } else {
                    Logging.logError(TAG, "WebViewDialogFragment is null.");
                }
            } else {
                // Cancelled and finished loads are only logged; the dialog stays open.
                switch (status) {
                    case CANCELLED:
                        Logging.log(TAG, "The page load was cancelled.");
                        break;
                    case FINISHED:
                        Logging.log(TAG, "The page load was finished.");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class SBXWalkResourceClient extends XWalkResourceClient {
        public SBXWalkResourceClient(XWalkView xwalkView) {
            super(xwalkView);
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            Logging.logError(TAG, "Could not load web page resources.");
            Logging.logError(TAG, "{ ErrorCode: " + errorCode + ", Description: "
                    + description + ", FailingUrl: " + failingUrl + " }");
            super.onReceivedLoadError(view, errorCode, description, failingUrl);
            // The error is only recorded here; dismissal waits until onPageLoadStopped sees the
            // flag.
            webLoadError = true;
        }

        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
            Logging.log(TAG, "shouldInterceptLoadRequest(view, " + url + ")");
            return super.shouldInterceptLoadRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> "
                    + tags.shouldForwardNonHttpLinks());

            if (tags.shouldForwardNonHttpLinks() &&
                    (   url == null             // null value is indeed a non-http url
                        || !url.toLowerCase().startsWith("http")
                    )) {
                UnityMessenger.sendMessage(WebViewJavascriptInterface.INTERFACE_NAME,
                        tags.getCustomLinkEventName(),
                        url);
                // Returning true stops the view from loading a link that has already gone to
                // Unity, and the dialog closes.
                dismiss();
                return true;
            }
            // False lets the view load the url itself.
            return false;
        }
    }
}
