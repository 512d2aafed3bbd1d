/*
 * Bridges a web page in a WebView to the Unity activity: JavaScript calls handleAction with a JSON
 * message whose "action" field picks a handler, and the handlers track analytics through Tracker,
 * open links or installed apps, open a store page, save page preferences, or tell the listener to
 * close. Nearly every handler runs eventAction first, and eventAction always ends in
 * saveWebClientPreferences, so any message carrying "save_to_preferences" has those values merged
 * whatever its action. Preferences are kept as one Base64-encoded JSON object under a single key
 * in the package-named SharedPreferences file, and getPreferences hands the decoded JSON back to
 * the page. All Android access goes through UnityPlayer.currentActivity, so that activity must
 * exist whenever these methods run.
 */
package com.renratia.sdkwebview;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.renratia.Logging;
import com.renratia.plugin.AndroidDeviceInfo;
import com.renratia.plugin.Tracker;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKWebViewJavascriptInterface implements Serializable {

    private static final String TAG = SDKWebViewJavascriptInterface.class.getSimpleName();
    private static final long serialVersionUID = 465489766L;
    /**
     * Key for the merged, Base64-encoded preference JSON; saveWebClientPreferences and
     * getWebClientPreferences must use the same key.
     */
    private static final String growToolWebClientPreferencesKey = "growToolWebClientPreferences";

    /**
     * Message field names; urlExternalAction reads web_url, and determinePlatform checks
     * googleplay_url before kindle_url.
     */
    private static final String kindleUrl = "kindle_url";
    private static final String googleplayUrl = "googleplay_url";
    private static final String itunesUrl = "itunes_url";
    private static final String webUrl = "web_url";

    /**
     * Receives the close notification from closeWebView; may be null, in which case closing only
     * tracks analytics and saves preferences.
     */
    private OnJavascriptEventListener listener;

    public enum Platform {
        Unknown,
        GooglePlay,
        Kindle,
        KindleFreeTime,
        Nabi,
        AmazonTeal
    }

    public enum ActionType {
        actionTypeClose,
        actionTypeEvent,
        actionTypeLink,
        actionTypeStore,
        actionTypeVideo,
        actionTypePrefs,
        actionTypeOther,
        actionTypeInvalid
    }

    public final static String INTERFACE_NAME = "TocaGrowTool";

    public SDKWebViewJavascriptInterface(OnJavascriptEventListener listener)
    {
        this.listener = listener;
    }

    @JavascriptInterface
    public String getPreferences() {
        Logging.log(TAG, "JavascriptInterface.getPreferences()");
        // Returns the decoded JSON string, or an empty string when nothing has been saved yet, so
        // the page must handle the empty case.
        return getWebClientPreferences();
    }

    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * Tells the web page that the native interface is available
     */
    @JavascriptInterface
    public String isNativeAvailable() {
        Logging.log(TAG, "JavascriptInterface.isNativeAvailable()");
        // Returned as a String, so the page receives the text "true" rather than a boolean.
        return "true";
    }

    @JavascriptInterface
    public void handleAction(String jsonString) {
        Logging.log(TAG, "JavascriptInterface.handleAction(" + jsonString + ")");

        try {
            // A malformed string or a missing "action" field throws JSONException, which is
            // logged, and the call is ignored.
            JSONObject message = new JSONObject(jsonString);
            String action = message.getString("action");

            // Matching is case-insensitive; "prefsAction" saves preferences directly, while the
            // other handlers save them through eventAction.
            if (action.equalsIgnoreCase("closeAction")) {
                closeWebView(message);
            } else if (action.equalsIgnoreCase("linkAction")) {
                urlExternalAction(message);
            } else if (action.equalsIgnoreCase("eventAction")) {
                eventAction(message);
            } else if (action.equalsIgnoreCase("videoAction")) {
                videoAction(message);
            } else if (action.equalsIgnoreCase("storeAction")) {
                openStoreAction(message);
            } else if (action.equalsIgnoreCase("prefsAction")) {
                saveWebClientPreferences(message);
            } else {
                // Any other action is only logged; nothing is tracked or saved.
                String actionLog = "Invalid action: ";
                actionLog += (action == null) ? "null" : action;
                Logging.log(TAG, actionLog);
            }
        }catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }
    }

    @JavascriptInterface
    public void homeButtonIsAvailable(String homeButtonIsAvailable) {
        Logging.log(TAG, "JavascriptInterface.homeButtonIsAvailable("+ homeButtonIsAvailable + ")");
        // Sets the static flag on SDKWebViewDialogFragment whatever the argument says; the
        // argument is only logged.
        SDKWebViewDialogFragment.ShouldCloseWebViewOnPause = true;
    }

    /**
     * Every Android call in this class resolves the activity here at call time, so it follows
     * whichever activity Unity currently holds.
     */
    public Context getActivity() {
        return UnityPlayer.currentActivity;
    }

    // Opens either an installed app (package name starting with "com.") or a URL
    public void urlExternalAction(JSONObject message) {

        // Tracking and preference saving happen before anything is opened, so both take effect
        // even when launching fails.
        eventAction(message);

        // Stays empty if web_url is missing; the JSONException is only logged and the method
        // carries on.
        String deepLink = "";
        try {
            deepLink = message.getString(webUrl);
        } catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }

        Intent intent;
        // A value such as "com.example.app" is treated as a package name and started through its
        // launcher intent; anything else, such as a web address, is parsed as a URI.
        if (deepLink.toLowerCase().startsWith("com.")) {
            intent = getActivity().getPackageManager().getLaunchIntentForPackage(deepLink);
            if (intent == null){
                Logging.logError(TAG, "The package " + deepLink  + " cannot be launched.");
                return;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing any explicit component and selector leaves the action, category and URI
            // alone to decide which app handles the link.
            intent.setComponent(null);
            intent.setSelector(null);
        }

        try {
            // Only ActivityNotFoundException is caught; when no app handles the intent the error
            // is logged and nothing opens.
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logging.logErrorWithException(TAG, "No app can open " + deepLink, e);
        }
    }

    public void eventAction(JSONObject message) {

        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // skips tracking.
        if (!message.isNull("analytics")) {
            try {
                JSONObject analyticsJson = message.getJSONObject("analytics");
                // A missing event_name throws JSONException, which is logged and skips tracking;
                // preferences are still saved below.
                String event = analyticsJson.getString("event_name");

                if (!event.isEmpty() && event != null){
                    // Without event_properties the event is logged by name only; otherwise the
                    // properties are passed along, and a non-object value there throws and is
                    // logged.
                    if (analyticsJson.isNull("event_properties")) {
                        Tracker.logEvent(analyticsJson.getString("event_name"));
                    } else {
                        Tracker.logEvent(event, analyticsJson.getJSONObject("event_properties"));
                    }
                } else {
                    Logging.logError(TAG, "Error in analytics. Json could not be parsed.");
                }
            }
            catch (JSONException e) {
                Logging.logErrorWithException(TAG, "JSONException", e);
            }
        }
        else {
            Logging.log(TAG,"No analytics data. Skip tracking.");
        }

        // Runs whether or not tracking succeeded, which is how link, store, video and close
        // messages persist their save_to_preferences data.
        saveWebClientPreferences(message);
    }

    public void videoAction(JSONObject message) {
        // Log the analytics event for playing the video, but do not autoplay
        eventAction(message);
    }

    public void openStoreAction(JSONObject message) {

        // Expected store package prefix for this device; null means the first handler of the store
        // URL is accepted.
        String storePackageName = AndroidDeviceInfo.getAppStoreName(getActivity());

        Logging.log(TAG, "Expected store: " + storePackageName);

        // Stays empty if store_url is missing; the JSONException is only logged.
        String storeUrl = "";
        try {
            storeUrl = message.getString("store_url");
            Logging.log(TAG, "Store url: " + storeUrl);
        } catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }

        boolean isStoreInstalled = false;
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        storeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        storeIntent.setSelector(null);

        // NEW_TASK starts the store in its own task, and RESET_TASK_IF_NEEDED resets that task if
        // it is brought forward.
        storeIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();

        // Every activity able to view the store URL, in the order the package manager returns
        // them.
        List<ResolveInfo> appList = pm.queryIntentActivities(storeIntent, 0);

        // Use the first app if no store is expected, otherwise the first app of the expected store
        for (ResolveInfo ri : appList) {
            Logging.log(TAG, "Found applications: " + ri.activityInfo.applicationInfo.packageName);

            if (storePackageName == null) {
                isStoreInstalled = true;
                ComponentName componentName = new ComponentName(ri.activityInfo.applicationInfo.packageName,
                        ri.activityInfo.name);
                storeIntent.setComponent(componentName);
                break;
            }
            // Prefix match: with an expected value "com.store", both "com.store" and
            // "com.store.extra" qualify; the first match wins and pins the intent to that exact
            // activity.
            if  (ri.activityInfo.applicationInfo.packageName.startsWith(storePackageName)) {
                Logging.log(TAG, "Using: " + ri.activityInfo.applicationInfo.packageName);
                isStoreInstalled = true;
                ComponentName componentName = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
                storeIntent.setComponent(componentName);
                break;
            }
        }

        if (isStoreInstalled) {
            // Log the analytics event for leaving the site; the link fallback logs it itself
            eventAction(message);
            getActivity().startActivity(storeIntent);
        } else {
            // Falls back to opening web_url, not store_url, when no matching store app handles the
            // store link.
            urlExternalAction(message);
        }
    }

    /**
     * Save the settings from a growtool server response, if there are any in the
     * parameter
     *
     */
    public void saveWebClientPreferences(JSONObject message) {

        // Does nothing when save_to_preferences is missing or null.
        if (!message.isNull("save_to_preferences")) {
            JSONObject prefsToBeSavedJSONObject = null;
            try {
                // Retrieve previously saved preferences
                String savedWebClientPrefsString = getWebClientPreferences();
                ArrayList<JSONObject> jsonObjectMergeList = new ArrayList<JSONObject>();
                // If there were any saved preferences, we add them for merging below
                if (!savedWebClientPrefsString.isEmpty()) {
                    // Saved values are added first so that new keys with the same name overwrite
                    // them while other saved keys are kept.
                    jsonObjectMergeList.add(new JSONObject(savedWebClientPrefsString));
                }
                // We need to merge previously saved preferences with the
                // new preferences
                prefsToBeSavedJSONObject = message.getJSONObject("save_to_preferences");
                jsonObjectMergeList.add(prefsToBeSavedJSONObject);

                // Iterate through the list and store everything in a single map
                JSONObject finalMergedJsonObject = new JSONObject();
                for (JSONObject jsonObject : jsonObjectMergeList) {
                    Iterator<?> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Example: saved {"a":1,"b":2} merged with new {"b":3} gives
                        // {"a":1,"b":3}; nested objects are replaced whole, not merged key by key.
                        finalMergedJsonObject.put(key, jsonObject.get(key));
                    }
                }
                // Save the new full webClientPreferences JSON object
                String mergedBase64PrefsString = new String(
                        Base64.encode(finalMergedJsonObject.toString().getBytes(), Base64.DEFAULT));
                // Writes to the preferences file named after the app package, the same file
                // getWebClientPreferences reads.
                SharedPreferences.Editor editorPrefs = getActivity()
                        .getSharedPreferences(
                                getActivity().getPackageName(),
                                Context.MODE_PRIVATE).edit();
                editorPrefs.putString(growToolWebClientPreferencesKey,mergedBase64PrefsString);
                // commit writes synchronously, so the next getPreferences call sees the merged
                // value.
                editorPrefs.commit();
            } catch (JSONException e) {
                // If the stored data or save_to_preferences is not a JSON object, the exception
                // aborts before anything is written, leaving earlier preferences unchanged.
                Logging.logErrorWithException(TAG, "Invalid JSON format for server preferences. Expected type: json dictionary", e);
                return;
            }
        }
    }

    /**
     * Provide the settings saved during previous sessions
     *
     * @return json string with the saved settings
     */
    public String getWebClientPreferences() {
        SharedPreferences prefs =
                getActivity().getSharedPreferences(
                        getActivity().getPackageName(),
                        Context.MODE_PRIVATE);
        // map to store locally persisted data as key,value pairs
        Map<String, ?> keys = prefs.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet())
            System.out.println(entry.getKey() + "/" + entry.getValue());

        String webClientPreferences = prefs.getString(growToolWebClientPreferencesKey,"");

        // Reverses the Base64 step of saveWebClientPreferences; when nothing is stored the empty
        // default is returned as is.
        if (!webClientPreferences.equalsIgnoreCase("")){
            // Decode webclient prefs
            webClientPreferences = new String(Base64.decode(webClientPreferences, Base64.DEFAULT));
        }
        return webClientPreferences;
    }

    public void closeWebView(JSONObject message) {
        Logging.logError(TAG, "closeWebView(" + ( message != null ? message.toString() : "null") + ")");

        // Analytics and preference saving happen before the listener is told to close.
        eventAction(message);

        if(this.listener != null)
        {
            this.listener.onJavascriptCloseEvent();
        }
    }

    /**
     * Unknown and Nabi fall to the default and get an empty string rather than null.
     */
    public String getStorePackageName(Platform platform) {
        String storePackageName;
        switch (platform) {
            case GooglePlay:
                storePackageName = "com.android.vending";
                break;
            case Kindle:
                storePackageName = "com.amazon.venezia";
                break;
            case KindleFreeTime:
                storePackageName = "com.amazon.venezia";
                break;
            case AmazonTeal:
                storePackageName = "com.amazon.venezia";
                break;
            default:
                storePackageName = "";
                break;
        }
        return storePackageName;
    }

    /**
     * Only the presence of a URL field is checked, not its content; googleplay_url wins when both
     * are present, and only Unknown, GooglePlay or Kindle can be returned.
     */
    public Platform determinePlatform(JSONObject message) {
        Platform platform = Platform.Unknown;

        if (!message.isNull(googleplayUrl)) { platform = Platform.GooglePlay; }
        else if (!message.isNull(kindleUrl)) { platform = Platform.Kindle; }

        return platform;
    }

    /**
     * Uses the same case-insensitive names as handleAction but returns an enum; a missing or empty
     * action gives actionTypeInvalid, and an unrecognised non-empty one gives actionTypeOther.
     */
    public ActionType getActionType(JSONObject message) {

        String action = "";
        ActionType type = ActionType.actionTypeInvalid;

        try {
            action = message.getString("action");
        } catch (JSONException e) {
            Logging.logErrorWithException(TAG, "JSONException", e);
        }

        if (!action.equalsIgnoreCase("")) {
            type = ActionType.actionTypeOther;

            if (action.equalsIgnoreCase("closeAction")) { type = ActionType.actionTypeClose; }
            else if (action.equalsIgnoreCase("linkAction")) { type = ActionType.actionTypeLink; }
            else if (action.equalsIgnoreCase("eventAction")) { type = ActionType.actionTypeEvent; }
            else if (action.equalsIgnoreCase("storeAction")) { type = ActionType.actionTypeStore; }
            else if (action.equalsIgnoreCase("videoAction")) { type = ActionType.actionTypeVideo; }
            else if (action.equalsIgnoreCase("prefsAction")) { type = ActionType.actionTypePrefs; }
        }

        return type;
    }

}
