/*
 * Static facade over Mixpanel analytics for events, super properties and event timing. Every
 * static call goes through getInstance, which lazily creates one Tracker and connects it to
 * Mixpanel. That connection uses the current Unity activity and a token string resource, so the
 * first call must come once that activity exists.
 */
package com.renratia.plugin;

import android.app.Activity;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.renratia.utils.ResourceUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {
	protected static Tracker instance = null;
	protected MixpanelAPI mMixpanel = null;

	/**
	 * The first call both builds and initializes the instance; later calls return that same
	 * instance unchanged.
	 */
	public static Tracker getInstance() {
		if (instance == null)
		{
			instance = new Tracker();
			instance.initialize();
		}
		return instance;
	}

	public static void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	/**
	 * Properties may be null, as the one-argument overload passes, to track the event name alone.
	 */
	public static void logEvent(String eventName, JSONObject properties) {
		MixpanelAPI mixpanel = Tracker.getInstance().getMixpanel();
		mixpanel.track(eventName, properties);
	}

	public static void logEventWithOneParameter(String eventName, String key1, String value1) {
		try {
			JSONObject properties = new JSONObject();
			properties.put(key1, value1);
			logEvent(eventName, properties);
		} catch(JSONException e) {
			Log.e("RenraTia", "Tracker.logEventWithOneParameter error: " + e);
		}
	}

	public static void logEventWithTwoParameters(String eventName, String key1, String value1, String key2, String value2) {
		try {
			JSONObject properties = new JSONObject();
			properties.put(key1, value1);
			properties.put(key2, value2);
			logEvent(eventName, properties);
		} catch(JSONException e) {
			Log.e("RenraTia", "Tracker.logEventWithTwoParameters error: " + e);
		}
	}

	/**
	 * Builds a one-key object; Mixpanel attaches super properties registered this way to every
	 * later event.
	 */
	public static void registerSuperProperty(String key, String value) {
		try {
			MixpanelAPI mixpanel = Tracker.getInstance().getMixpanel();
			JSONObject superProperties = new JSONObject();
			superProperties.put(key, value);
			mixpanel.registerSuperProperties(superProperties);
		} catch (JSONException e) {
			Log.e("RenraTia", "Tracker.registerSuperProperty error: " + e);
		}
	}

	/**
	 * Registers every key of a JSON object string as a super property.
	 */
	public static void registerSuperProperties(String json) {
		try {
			// A string that isn't valid JSON throws here, is logged, and registers nothing.
			Tracker.getInstance().getMixpanel().registerSuperProperties(new JSONObject(json));
		} catch (JSONException e) {
			Log.e("RenraTia", "Tracker.registerSuperProperties error: " + e);
		}
	}

	/**
	 * Starts the clock for an event; its duration is sent when the event is logged.
	 */
	public static void timeEvent(String eventName) {
		Tracker.getInstance().getMixpanel().timeEvent(eventName);
	}

	public static void sendCachedData() {
		// Sends the events Mixpanel has queued now, rather than waiting for its own schedule.
		Tracker.getInstance().getMixpanel().flush();
	}

	protected MixpanelAPI getMixpanel() {
		return Tracker.getInstance().mMixpanel;
	}

	protected void initialize() {
		Activity activity = UnityPlayer.currentActivity;
		// The token is read by ResourceUtil from the string resource named "mixpanel_token".
		mMixpanel = MixpanelAPI.getInstance(activity, ResourceUtil.getResourceString(activity, "mixpanel_token"));
	}
}
