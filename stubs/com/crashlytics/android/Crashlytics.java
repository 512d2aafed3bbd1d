package com.crashlytics.android;

/** Stand-in for the Crashlytics kit that Fabric starts (see io.fabric.sdk.android.Fabric). */
public class Crashlytics {
}
