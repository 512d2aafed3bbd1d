package com.renratia.tracking;

/**
 * Marks the activities whose starts and stops AnalyticsSessionTracker counts as the app's session.
 */
public interface SessionTrackedActivity {
}
