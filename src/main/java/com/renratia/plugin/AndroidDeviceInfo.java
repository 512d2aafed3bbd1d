/*
 * Static helper that reports which installer package put this app on the device, by asking the
 * package manager about the app's own package name.
 */
package com.renratia.plugin;

import android.content.Context;

public class AndroidDeviceInfo {

    /**
     * The package of the store app that installed this app, e.g. "com.android.vending", or null
     * when it was installed some other way.
     */
    public static String getAppStoreName(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }
}
