/*
 * Shows a web page in a fullscreen Crosswalk dialog for Unity and tells Unity when that dialog
 * appears and disappears. The constructor turns string flags into a UnityWebViewTags object and a
 * home-button flag. display posts a DisplayRunnable to the UI thread, and that runnable creates
 * and shows a WebViewDialogFragment under its TAG. close sends the disappear message and then
 * dismisses the dialog through the same runnable. The runnable field holds the last dialog this
 * object opened, so dismiss only affects that one.
 */
package com.renratia.xwalk;

import android.net.Uri;

import com.renratia.Logging;
import com.renratia.utils.UnityMessenger;
import com.unity3d.player.UnityPlayer;

public class WebView {
    private DisplayRunnable runnable;

    private UnityWebViewTags tags;

    private boolean shouldAppendHomeButtonParam;

    private static final String LOG_TAG = WebView.class.getSimpleName();

    /**
     * WebView Constructor.
     *
     * @param callbackDidAppear Name of the Unity callback method when WebView
     *                          appears.
     * @param callbackDidDisappear Name of the Unity callback method when WebView
     *                             disappears.
     * @param customLinkEventName Name of the Unity message if WebView needs
     *                            to open a link.
     * @param showHomeButton whether the home button should be appended or not
     * @param forwardNonHttpLinks Indicates whether to call the customLinkeventName when a
     *                            non-http url is opened.
     */
    public WebView(String callbackDidAppear, String callbackDidDisappear,
                   String customLinkEventName, String showHomeButton, String forwardNonHttpLinks) {
        // Only the exact string "true" turns forwarding on; null, "True" or " true" leave it off,
        // unlike the home-button flag below, which is trimmed and lowercased first.
        boolean forward = forwardNonHttpLinks != null && forwardNonHttpLinks.equals("true");
        tags = new UnityWebViewTags(customLinkEventName, callbackDidAppear, callbackDidDisappear, forward);
        // For example, " TRUE " enables the home-button parameter, while null or "yes" disables
        // it.
        shouldAppendHomeButtonParam = showHomeButton != null && showHomeButton.trim().toLowerCase().equals("true");
    }

    /**
     * WebView Constructor.
     *
     * @param callbackDidAppear Name of the Unity callback method when WebView
     *                          appears.
     * @param callbackDidDisappear Name of the Unity callback method when WebView
     *                             disappears.
     * @param customLinkEventName Name of the Unity message if WebView needs
     *                            to open a link.
     * @param showHomeButton whether the home button should be appended or not
     */
    @Deprecated
    public WebView(String callbackDidAppear, String callbackDidDisappear,
                   String customLinkEventName, String showHomeButton) {
        // Delegates with forwarding off, so non-http links are not handed to Unity.
        this(callbackDidAppear, callbackDidDisappear, customLinkEventName, showHomeButton, "false");
    }

    /**
     * Append home button parameter to url if it is not set yet.
     * @param url Url to append to
     * @return Url with home button parameter appended or url parameter itself
     */
    private String appendHomeButtonParam(String url) {

        // If parsing throws, parsedUrl stays null and the url is returned unchanged.
        Uri parsedUrl = null;

        try{
            parsedUrl = Uri.parse(url);
        } catch(Exception e){

        }

        String result = url;

        if(parsedUrl != null){
            try {
                if (parsedUrl.getQueryParameter("showHomeButton") == null) {
                    Uri.Builder uriBuilder =
                            parsedUrl.buildUpon().appendQueryParameter("showHomeButton", "true");
                    parsedUrl = uriBuilder.build();
                }
                result = parsedUrl.toString();
            } catch(Exception e){
                // Could not convert the result back to string...
            }
        }

        return result;
    }

    /**
     * Closes the WebView and sends an event to Unity.
     */
    public void close() {
        Logging.log(LOG_TAG, "WebView.close(). ");
        // Unity gets "disappear" before the dismiss; the fragment's onDestroy later sends the same
        // callback again with an empty payload.
        UnityMessenger.sendMessage(WebViewJavascriptInterface.INTERFACE_NAME, tags.getCallbackDidDisappear(), "disappear");
        dismiss();
    }

    /**
     * Does nothing before the first display, and also before the posted runnable has run, because
     * the runnable's fragment is only set inside run.
     */
    public void dismiss(){
        if(runnable!=null) {
            runnable.dismiss();
        }
    }

    /**
     * Displays the WebView with provided url.
     *
     * @param url Url of the internal web view.
     */
    public void display(String url) {

        // If a fragment is already registered under the dialog tag, the call only logs; no appear
        // message is sent and the url is not appended to.
        if(UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG)!=null)
        {
            Logging.log(LOG_TAG, String.format("display() -> WebView seems to be showing already. Fragmentmanager.findfragmentbytag status: %s. Url: %s",
                    UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG) == null, url));
        }
        else {
            Logging.log(LOG_TAG,"display(" + url + ")");

            if (shouldAppendHomeButtonParam) {
                url = appendHomeButtonParam(url);
            }

            // "appear" is sent here, before the dialog exists, since the dialog is only shown
            // later when the UI thread runs the runnable.
            UnityMessenger.sendMessage(WebViewJavascriptInterface.INTERFACE_NAME, tags.getCallbackDidAppear(), "appear");

            // The earlier dialog is dismissed before the runnable is replaced; otherwise its
            // fragment reference would be lost and dismiss could no longer reach it.
            if (runnable != null)
                runnable.dismiss();
            runnable = new DisplayRunnable(url, tags);
            UnityPlayer.currentActivity.runOnUiThread(runnable);
        }
    }

    public UnityWebViewTags getTags() {
        return tags;
    }

    /**
     * Carries the url and tags onto the UI thread; _fragment is created in run, so it is null
     * until the activity's UI thread has processed the post.
     */
    private class DisplayRunnable implements Runnable {

        private String _url;
        private WebViewDialogFragment _fragment;
        private UnityWebViewTags _tags;

        private DisplayRunnable(String url, UnityWebViewTags unityWebViewTags) {
            _url = url;
            _tags = unityWebViewTags;
        }

        @Override
        public void run() {
            Logging.log("WebView.DisplayRunnable","run()");
            _fragment = WebViewDialogFragment.newInstance(_tags, _url);
            _fragment.show(UnityPlayer.currentActivity.getFragmentManager(),
                    WebViewDialogFragment.TAG);
        }

        public void dismiss() {
            if (_fragment != null) {
                _fragment.dismiss();
            }
        }
    }
}
