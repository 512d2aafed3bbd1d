/*
 * Test helpers shared by the activity tests. Starting a game builds the activity through a full
 * create, start and resume, drains the main looper and clears the log. Later checks therefore see
 * only what the test itself caused. The calls made on Unity are read back from log lines tagged
 * Unity and compared with strings built in the same UnitySendMessage format. Private statics are
 * reset by reflection because they outlive a test. A Flagged subclass lets a test switch on bool
 * resources by entry name before the activity is built.
 */
package com.renratia;

import android.app.Activity;
import android.content.res.Resources;

import com.renratia.activity.RenraTiaUnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the game activity as the launcher does, and reads what Unity was told. */
public class Game {

    /** The game activity, created, started and resumed, with Unity's calls made on it. */
    public static RenraTiaUnityPlayerActivity start() {
        return start(RenraTiaUnityPlayerActivity.class);
    }

    public static <T extends Activity> T start(Class<T> activityClass) {
        // Cleared so open times recorded by an earlier test in the same JVM do not carry over into
        // this one.
        resetStatic(NativeBridge.class, "lastVideoOpen", 0L);
        resetStatic(NativeBridge.class, "lastWebOpen", 0L);
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        // Runs work posted during startup, so its Unity calls are logged before the log is
        // cleared.
        ShadowLooper.idleMainLooper();
        ShadowLog.clear();
        return activity;
    }

    /** The calls made on the Unity stand-in since the game started, e.g. "pause()". */
    public static List<String> unity() {
        // Idles first so that calls posted to the main thread are logged before the log is read.
        ShadowLooper.idleMainLooper();
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            calls.add(item.msg);
        }
        return calls;
    }

    public static String message(String gameObject, String method, String value) {
        return "UnitySendMessage(" + gameObject + ", " + method + ", " + value + ")";
    }

    /** Static state outlives a test under Robolectric; this puts one field back. */
    public static void resetStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null target works because the field is static. A missing field fails the test with
            // an AssertionError.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A game activity built with some of the app's bool flags turned on. */
    public static class Flagged extends RenraTiaUnityPlayerActivity {
        /**
         * Static and shared between tests, so a test that sets flags must clear them afterwards,
         * as GameActivityTest does.
         */
        public static final Set<String> flags = new HashSet<String>();
        private Resources flagged;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            // The wrapper is built once per activity and cached, so every lookup sees the same
            // flags.
            if (flagged == null) {
                flagged = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // A listed entry name forces true, and anything else falls back to the
                        // real value, so flags can only turn bools on.
                        return flags.contains(getResourceEntryName(id)) || super.getBoolean(id);
                    }
                };
            }
            return flagged;
        }
    }
}
