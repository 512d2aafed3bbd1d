/*
 * Counts how many session-tracked activities are started across the app, using Application
 * lifecycle callbacks registered by init. When the count rises from zero it starts timing the "App
 * Closed" event. When the count falls back to zero it logs that event, so the timed span covers
 * the stretch in which any tracked activity was started. Only starts and stops seen after init are
 * counted.
 */
package com.renratia.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renratia.Logging;
import com.renratia.plugin.Tracker;

public class AnalyticsSessionTracker {

    private final static String TAG = "AnalyticsSessionTracker";

    /**
     * Example: A starts (0 to 1, timer begins), B starts (2), A stops (1), B stops (0, event
     * logged).
     */
    private static int runningActivities = 0;

    private static final Application.ActivityLifecycleCallbacks lifeCycleListener = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Other activities are ignored, so they neither open nor close a session.
            if (activity instanceof SessionTrackedActivity)
                registerActivityStart(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity instanceof SessionTrackedActivity)
                registerActivityStop(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public static void init(Activity activity) {

        activity.getApplication().registerActivityLifecycleCallbacks(lifeCycleListener);
    }

    private static void registerActivityStart(String activityName) {

        if (runningActivities == 0) {

            Logging.log(TAG, "App started");
            Tracker.timeEvent("App Closed");
        }

        runningActivities++;
    }

    private static void registerActivityStop(String activityName) {

        runningActivities--;

        if (runningActivities == 0) {

            Logging.log(TAG, "No alive activities");
            Tracker.logEvent("App Closed");
        }
    }
}
