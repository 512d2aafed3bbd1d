/*
 * Listens for one broadcast action, but only when a boolean resource flag is set. On receiving it,
 * the receiver unregisters itself and asks the Unity object "ZioskBroadcastReceiver" to reset and
 * quit the game. start registers with the given context and keeps it. stop unregisters through
 * that kept context, so it acts only after a start that registered.
 */
package com.renratia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renratia.utils.ResourceUtil;
import com.unity3d.player.UnityPlayer;

public class ZioskResetReceiver extends BroadcastReceiver {

    private final Object LOCK = new Object();
    private Context ctx = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (LOCK) {
            // Unregistering before messaging Unity means a repeated broadcast cannot reach this
            // receiver while the reset is under way.
            stop();
            UnityPlayer.UnitySendMessage("ZioskBroadcastReceiver", "ResetAndQuitGame","");
        }
    }

    public void start(Context context) {
        synchronized (LOCK) {
            if (ResourceUtil.getResourceBoolean(context, "build_for_ziosk")) {
                ctx = context;
                context.registerReceiver(this, new IntentFilter("com.ttm.events.UXP_END"));
            }
        }
    }

    public void stop() {
        synchronized (LOCK) {
            // A null ctx makes stop a no-op when start did not register or stop already ran, so
            // stop can be called more than once.
            if (ctx != null && ResourceUtil.getResourceBoolean(ctx, "build_for_ziosk")) {
                ctx.unregisterReceiver(this);
                ctx = null;
            }
        }
    }
}
