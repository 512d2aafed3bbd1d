package com.adjust.sdk;

/**
 * Stand-in for the Adjust attribution SDK (an outside ad-attribution service that is not part of
 * this project). It keeps the configuration it was started with and contacts no server, so no
 * attribution ever arrives.
 */
public class Adjust {
    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static boolean isEnabled() {
        return config != null;
    }

    /**
     * Does nothing here; Adjust's SDK starts session tracking on resume.
     */
    public static void onResume() {
    }

    public static void onPause() {
    }
}
