/*
 * Robolectric test that drives the tracking API end to end and then inspects what Mixpanel stored.
 * It first resets the static Tracker instance and the session counter, then starts the game
 * activity. It then records a super property, attribution, events with zero to two parameters and
 * a web-view analytics action. Finally it stops the activity to close the session. Super
 * properties are read straight from the Mixpanel instance. Events are polled from Mixpanel's
 * on-device SQLite queue, since they may be written there after the tracking calls return.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adjust.sdk.AdjustAttribution;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.renratia.activity.RenraTiaUnityPlayerActivity;
import com.renratia.plugin.Tracker;
import com.renratia.sdkwebview.SDKWebViewJavascriptInterface;
import com.renratia.tracking.AdjustHandler;
import com.renratia.tracking.AnalyticsSessionTracker;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The events Mixpanel has queued on this device, by name, once all the expected ones are there. */
    private static Map<String, JSONObject> queuedEvents(String... expected) throws Exception {
        // Opens the library's own database read-only. The helper relies on its name and on an
        // events table whose data column holds JSON text.
        File db = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
        Map<String, JSONObject> events = new HashMap<String, JSONObject>();
        // Polls up to 300 times at 50 ms each, about 15 s, and stops as soon as every expected
        // name has been seen. On timeout it returns what it has, and looking up a missing name
        // then fails the test.
        for (int i = 0; i < 300 && !events.keySet().containsAll(Arrays.asList(expected)); i++) {
            Thread.sleep(50);
            if (db.exists()) {
                SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                try (Cursor rows = database.rawQuery("SELECT data FROM events", null)) {
                    while (rows.moveToNext()) {
                        JSONObject event = new JSONObject(rows.getString(0));
                        // Events are keyed by name, so a name queued twice keeps the properties of
                        // the row read last.
                        events.put(event.getString("event"), event.getJSONObject("properties"));
                    }
                } finally {
                    // The database is closed each round because the next poll opens it again.
                    database.close();
                }
            }
        }
        return events;
    }

    @Test
    public void eventsSuperPropertiesAndSessionReachMixpanel() throws Exception {
        // Both statics survive earlier tests under Robolectric. Clearing them makes the Tracker
        // and the session count start fresh for this test.
        Game.resetStatic(Tracker.class, "instance", null);
        Game.resetStatic(AnalyticsSessionTracker.class, "runningActivities", 0);
        ActivityController<RenraTiaUnityPlayerActivity> game = Robolectric.buildActivity(RenraTiaUnityPlayerActivity.class).setup();

        Tracker.registerSuperProperty("Kid Mode", "on");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        attribution.campaign = "spring";
        // The Network and Campaign super properties checked below come from this call.
        new AdjustHandler().onAttributionChanged(attribution);
        Tracker.logEvent("Garage Opened");
        Tracker.logEventWithOneParameter("Car Painted", "colour", "red");
        Tracker.logEventWithTwoParameters("Race", "track", "desert", "laps", "3");
        new SDKWebViewJavascriptInterface(null).handleAction(
                "{\"action\":\"eventAction\",\"analytics\":{\"event_name\":\"News Read\",\"event_properties\":{\"page\":\"news\"}}}");
        // The last tracked activity stopping closes the session.
        game.pause().stop();

        Application app = RuntimeEnvironment.getApplication();
        // getInstance is keyed by token, so this must be the token the app uses, or the super
        // properties read back will not be the app's.
        JSONObject superProperties = MixpanelAPI.getInstance(app, "tocacars").getSuperProperties();
        assertEquals("on", superProperties.getString("Kid Mode"));
        assertEquals("Organic", superProperties.getString("Network"));
        assertEquals("spring", superProperties.getString("Campaign"));

        Map<String, JSONObject> events = queuedEvents("Garage Opened", "Car Painted", "Race", "News Read", "App Closed");
        // Kid Mode appearing in an event's own properties shows that super properties are merged
        // into each queued event.
        assertEquals("on", events.get("Garage Opened").getString("Kid Mode"));
        assertEquals("red", events.get("Car Painted").getString("colour"));
        assertEquals("3", events.get("Race").getString("laps"));
        assertEquals("news", events.get("News Read").getString("page"));
        // $duration is only checked for presence, because its value depends on timing.
        assertTrue(events.get("App Closed").has("$duration"));
        Tracker.sendCachedData();
    }
}
