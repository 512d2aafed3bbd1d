package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Unity engine's player view (the engine itself is not part of this project).
 * It is a plain view that keeps the calls the app makes on it and writes each to the log under
 * the tag "Unity", so the app's code runs without the engine.
 */
public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    /** The activity that created the newest player, as the engine keeps it. */
    public static Activity currentActivity;

    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        // The engine would render the game here; the stand-in shows its name instead.
        TextView label = new TextView(context);
        label.setText("Unity player (stand-in)");
        label.setTextColor(Color.DKGRAY);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Delivers a message to a game object's method; here it is written to the log. */
    public static void UnitySendMessage(String gameObject, String method, String value) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + value + ")");
    }

    public Bundle getSettings() {
        return settings;
    }

    public View getView() {
        return this;
    }

    public void init(int glesMode, boolean trueColor8888) {
        Log.i(TAG, "init(" + glesMode + ", " + trueColor8888 + ")");
    }

    /**
     * pause, resume and quit only write to the log here, whereas the engine's player suspends,
     * resumes and shuts down the game.
     */
    public void pause() {
        Log.i(TAG, "pause()");
    }

    public void resume() {
        Log.i(TAG, "resume()");
    }

    public void quit() {
        Log.i(TAG, "quit()");
    }

    public void configurationChanged(Configuration config) {
        Log.i(TAG, "configurationChanged(" + config.orientation + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    /** Registers an OBB file with the engine's file system. */
    private void nativeFile(String path) {
        Log.i(TAG, "nativeFile(" + path + ")");
    }
}
