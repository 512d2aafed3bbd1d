/*
 * Bridge object that is registered in the XWalkView under INTERFACE_NAME; page script calls its
 * @JavascriptInterface methods to trigger native actions. handleAction parses a JSON string and
 * dispatches on its "action" field to the close, link, event, video, store or prefs handler. Most
 * handlers run eventAction first, which logs analytics through Tracker and then merges any
 * "save_to_preferences" object into one Base64-encoded JSON string. That string is kept in the
 * package-named shared preferences, and getPreferences returns it decoded. The activity is always
 * taken from UnityPlayer.currentActivity.
 */
package com.renratia.xwalk;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.renratia.Logging;
import com.renratia.plugin.AndroidDeviceInfo;
import com.renratia.plugin.Tracker;
import com.renratia.sdkwebview.OnJavascriptEventListener;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

/**
 * Provides bridge with Javascript that is run in Xwalk WebView.
 */
public class WebViewJavascriptInterface implements Serializable {
    private static final String googleplayUrl = "googleplay_url";
    private static final String itunesUrl = "itunes_url";
    private static final String kindleUrl = "kindle_url";
    private static final String webUrl = "web_url";
    private static final String growToolWebClientPreferencesKey = "growToolWebClientPreferences";

    private static final long serialVersionUID = 465489766;

    /**
     * Name used in Javascript to access this interface.
     */
    public static final String INTERFACE_NAME = "TocaGrowTool";

    private static final String LOG_TAG = "WebView JavaScript Interface";
    private static final String TAG = WebViewJavascriptInterface.class.getSimpleName();

    /**
     * getActionType maps action names to these without regard to case; a missing or blank name
     * gives actionTypeInvalid and an unknown one gives actionTypeOther.
     */
    private enum ActionType {
        actionTypeClose,
        actionTypeEvent,
        actionTypeLink,
        actionTypeStore,
        actionTypeVideo,
        actionTypePrefs,
        actionTypeOther,
        actionTypeInvalid
    }

    private enum Platform {
        Unknown,
        GooglePlay,
        Kindle,
        KindleFreeTime,
        Nabi,
        AmazonTeal
    }

    private OnJavascriptEventListener listener;

    /**
     * WebViewJavascriptInterface constructor.
     *
     * @param listener Provide an object that implements OnJavascriptEventListener
     *                 in order to receive it's callback functions when the
     *                 methods of this class are invoked.
     */
    public WebViewJavascriptInterface(OnJavascriptEventListener listener) {
        // The listener may be null; closeWebView then only tracks and saves preferences.
        this.listener = listener;
    }

    /**
     * Closes the webview and notifies it through the listener.
     *
     * @param json Json object paramaters.
     */
    public void closeWebView(JSONObject json) {
        Logging.log(LOG_TAG, "closeWebView()");

        // Analytics and preferences from the close payload are handled before the listener
        // dismisses the dialog.
        eventAction(json);

        if (listener != null) {
            listener.onJavascriptCloseEvent();
        }
    }

    /**
     * Checks only two keys, in order: a payload with both googleplay_url and kindle_url gives
     * GooglePlay, a payload with neither gives Unknown, and no other platform is ever returned.
     */
    public Platform determinePlatform(JSONObject json){
        if(!json.isNull(googleplayUrl)){
            return Platform.GooglePlay;
        }

        if(!json.isNull(kindleUrl)){
            return Platform.Kindle;
        }

        return Platform.Unknown;
    }

    /**
     * Shared first step of most actions: tracks the "analytics" object if there is one, then
     * always passes the payload to saveWebClientPreferences.
     */
    public void eventAction(JSONObject json) {
        // If there is Mixpanel data send it.
        if (!json.isNull("analytics")) {
            try {
                JSONObject analyticsBody = json.getJSONObject("analytics");
                // getString throws when event_name is missing; that exception is caught below, and
                // preferences are still saved afterwards.
                String eventName = analyticsBody.getString("event_name");

                if (!eventName.isEmpty() && eventName != null) {
                    // For example, {"event_name":"tap"} logs "tap" alone, while adding
                    // "event_properties":{"k":1} passes that object along with the name.
                    if (analyticsBody.isNull("event_properties")) {
                        Tracker.logEvent(analyticsBody.getString("event_name"));
                    } else {
                        Tracker.logEvent(eventName, analyticsBody.getJSONObject("event_properties"));
                    }
                } else {
                    Logging.logError(LOG_TAG, "Error in analytics. Json could not be parsed.");
                }
            } catch (JSONException ex) {
                Logging.logErrorWithException(LOG_TAG, "JSONException", ex);
            }
        } else {
            Logging.log(LOG_TAG, "No analytics data. Skip tracking.");
        }

        saveWebClientPreferences(json);
    }

    public ActionType getActionType(JSONObject json) {
        // Starts empty so that a missing action falls through to actionTypeInvalid.
        String actionName = "";

        try {
            actionName = json.getString("action");
        } catch (JSONException ex) {
            Logging.logErrorWithException(LOG_TAG, "JSONException", ex);
        }

        if (!actionName.equalsIgnoreCase("")) {
            if (actionName.equalsIgnoreCase("closeAction")) {
                return ActionType.actionTypeClose;
            } else if (actionName.equalsIgnoreCase("linkAction")) {
                return ActionType.actionTypeLink;
            } else if (actionName.equalsIgnoreCase("eventAction")) {
                return ActionType.actionTypeEvent;
            } else if (actionName.equalsIgnoreCase("storeAction")) {
                return ActionType.actionTypeStore;
            } else if (actionName.equalsIgnoreCase("videoAction")) {
                return ActionType.actionTypeVideo;
            } else if (actionName.equalsIgnoreCase("prefsAction")) {
                return ActionType.actionTypePrefs;
            } else {
                return ActionType.actionTypeOther;
            }
        }
        return ActionType.actionTypeInvalid;
    }

    public Context getActivity() {
        return UnityPlayer.currentActivity;
    }

    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * Returns an empty string when the page has never saved preferences.
     */
    @JavascriptInterface
    /* Called from web client and expects the preferences to be returned */
    public String getPreferences() {
        return getWebClientPreferences();
    }

    /**
     * Kindle, KindleFreeTime and AmazonTeal share one store package; Unknown and Nabi give an
     * empty string.
     */
    public String getStorePackageName(Platform platform) {
        String packageName = "";

        switch (platform) {
            case Unknown:
                break;
            case GooglePlay:
                packageName = "com.android.vending";
                break;
            case Kindle:
            case KindleFreeTime:
            case AmazonTeal:
                packageName = "com.amazon.venezia";
                break;
            case Nabi: {
                break;
            }
        }

        return packageName;
    }

    public String getWebClientPreferences() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        Map<String ,?> allEntries = sharedPref.getAll();
        for(Map.Entry<String, ?> entry: allEntries.entrySet()) {
            System.out.println(entry.getKey() + "/" + entry.getValue());
        }
        // An absent entry is returned as the empty default without decoding; otherwise the Base64
        // text is decoded with the platform default charset, as saveWebClientPreferences encoded
        // it.
        String preferences = sharedPref.getString(growToolWebClientPreferencesKey, "");
        if(!preferences.equalsIgnoreCase("")) {
            preferences = new String(Base64.decode(preferences, Base64.DEFAULT));
        }
        return preferences;
    }

    @JavascriptInterface
    /**
     * Method accessed by Javascript to call actions from the iframe in HTML.
     */
    public void handleAction(String jsonData) {
        JSONObject json;

        try {
            json = new JSONObject(jsonData);
            // A payload that is not JSON or has no action throws here, so the whole call is only
            // logged.
            String actionType = json.getString("action");

            if (actionType.equalsIgnoreCase("closeAction")) {
                Logging.log(TAG, "handleAction(jsonData) -> actionType: " + actionType);
                closeWebView(json);
            } else if (actionType.equalsIgnoreCase("linkAction")) {
                urlExternalAction(json);
            } else if (actionType.equalsIgnoreCase("eventAction")) {
                eventAction(json);
            } else if (actionType.equalsIgnoreCase("videoAction")) {
                videoAction(json);
            } else if (actionType.equalsIgnoreCase("storeAction")) {
                // prefsAction saves directly, without the analytics step that the other handlers
                // run through eventAction.
                openStoreAction(json);
            } else if (actionType.equalsIgnoreCase("prefsAction")) {
                saveWebClientPreferences(json);
            } else {
                Logging.log(LOG_TAG, "Invalid action: " + (actionType == null ? "null" : actionType));
            }
        } catch (JSONException ex) {
            Logging.logErrorWithException(LOG_TAG, "JSONException", ex);
        }
    }

    @JavascriptInterface
    public void homeButtonIsAvailable(String dummy){
        // The argument is ignored; the flag stays false until the next dialog's onCreateView sets
        // it back, so the dialog is no longer dismissed on pause.
        WebViewDialogFragment.ShouldCloseWebViewOnPause = false;
    }

    @JavascriptInterface
    public String isNativeAvailable() {
        return "true";
    }

    public void openStoreAction(JSONObject json) {
        // A null store name means the first app that can open the store url is used; otherwise the
        // first app whose package starts with that name is used.
        String packageName = AndroidDeviceInfo.getAppStoreName(getActivity());  //e.g. Kindle, Amazon, google play, etc
        String storeUrl = "";

        try {
            // A missing store_url is only logged, and the intent is built with an empty url.
            storeUrl = json.getString("store_url");
        } catch (JSONException ex) {
            Logging.logErrorWithException(LOG_TAG, "JSONException", ex);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        boolean foundApp = false;

        //Goes through package names and filters those that start with packageName.
        List<ResolveInfo> otherApps = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            Logging.log(LOG_TAG, "Found applications: " + otherApp.activityInfo.applicationInfo.packageName);

            if (packageName == null) {
                ComponentName componentName = new ComponentName(otherApp.activityInfo.applicationInfo.packageName, otherApp.activityInfo.name);
                intent.setComponent(componentName);
                foundApp = true;
                break;
            } else if (otherApp.activityInfo.applicationInfo.packageName.startsWith(packageName)) {
                ComponentName componentName = new ComponentName(otherApp.activityInfo.applicationInfo.packageName, otherApp.activityInfo.name);
                intent.setComponent(componentName);
                foundApp = true;
                break;
            }
        }
        // When no matching app is found, the link handler tracks the event, so it is recorded once
        // on either path.
        if (foundApp) {
            // The link fallback logs the event itself
            eventAction(json);
            getActivity().startActivity(intent);
        } else {
            // Falls back to opening web_url, not store_url.
            urlExternalAction(json);
        }
    }

    /**
     * Keys from the new object override stored ones because they are put last: stored
     * {"a":1,"b":2} plus {"b":3} becomes {"a":1,"b":3}. Keys are never removed.
     */
    public void saveWebClientPreferences(JSONObject json) {
        if (!json.isNull("save_to_preferences")) {
            try {
                // If the stored text does not parse as JSON, the exception below is logged and
                // nothing is written.
                String existingSavedPreferences = getWebClientPreferences();

                //add both old (saved) and new prefs as json objects to a list
                ArrayList<JSONObject> list = new ArrayList<>();
                if (!existingSavedPreferences.isEmpty()) {
                    list.add(new JSONObject(existingSavedPreferences));
                }
                // Throws, and nothing is saved, when save_to_preferences is present but is not a
                // JSON object.
                list.add(json.getJSONObject("save_to_preferences"));

                //merge the new prefs with the old ones
                JSONObject savePreferences = new JSONObject();
                for (JSONObject jsonObject : list) {
                    Iterator<String> iter = jsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        savePreferences.put(key, jsonObject.get(key));
                    }
                }

                //before saving to disk, encode to base64
                byte[] data = savePreferences.toString().getBytes();
                // Base64.DEFAULT adds line breaks, which the DEFAULT decode in
                // getWebClientPreferences accepts.
                byte[] encodedData = Base64.encode(data, Base64.DEFAULT);
                String string64 = new String(encodedData);

                //save the new merged prefs to disk
                SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(growToolWebClientPreferencesKey, string64);
                editor.commit();

            } catch (JSONException ex) {
                Logging.logErrorWithException(LOG_TAG, "Invalid JSON format for server preferences. Expected type: json dictionary", ex);
            }
        }
    }

    /**
     * Opens an action link that opens up an external URL.
     * @param json 'web_url' points to the external link.
     */
    public void urlExternalAction(JSONObject json) {
        // The event is tracked before the link is opened, so it is logged even when opening fails.
        eventAction(json);
        // Open the ad's external link.
        String externalLink = "";

        try {
            externalLink = json.getString("web_url");
        } catch (JSONException ex) {
            Logging.logErrorWithException(LOG_TAG, "JSONException", ex);
        }

        // A value starting with "com." in any case, such as "com.some.app", is launched as an
        // installed package; anything else is opened as a URI with ACTION_VIEW.
        if (externalLink.toLowerCase().startsWith("com.")) {
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(externalLink);
            // The launch intent is null when the package is not installed or has no launchable
            // activity.
            if (intent != null) {
                getActivity().startActivity(intent);
            } else {
                Logging.logError(LOG_TAG, "The package " + externalLink + " cannot be launched.");
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalLink));
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Logging.logErrorWithException(LOG_TAG, "No app can open " + externalLink, ex);
            }
        }
    }

    /**
     * Video actions are only tracked; no playback happens here.
     */
    public void videoAction(JSONObject json) {
        eventAction(json);
    }
}
