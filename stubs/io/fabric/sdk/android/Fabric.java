package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK loader (an outside crash-reporting service that is not part of
 * this project). It keeps the kits it was started with and sends nothing.
 */
public class Fabric {
    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        // Each call makes a new instance, whereas Fabric keeps one shared instance.
        return new Fabric(kits);
    }
}
