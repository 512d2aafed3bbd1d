/*
 * Activity that owns a UnityPlayer and a RenraTiaUnityInterface and forwards each lifecycle, input
 * and configuration callback to that interface, calling its before-super and after-super hooks
 * around the matching super call. The interface is built in onCreate, and its onCreateBeforeSuper
 * hands the new player back through setUnityPlayer, which getUnityPlayer then serves for the rest
 * of the activity's life.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.renratia.Logging;
import com.renratia.tracking.SessionTrackedActivity;
import com.unity3d.player.UnityPlayer;

public class RenraTiaUnityPlayerActivity extends Activity implements ObservableActivity, SessionTrackedActivity, RenraTiaUnityInterface.UnityContainer {
    private static final String TAG = RenraTiaUnityPlayerActivity.class.getSimpleName();

    private UnityPlayer mUnityPlayer;
    private RenraTiaUnityInterface unityInterface;

    @Override
    public RenraTiaUnityInterface getUnityInterface() {
        return unityInterface;
    }

    @Override
    public UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        unityInterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Logging.log(TAG, "onBackPressed");

        // The default back action runs only when the interface reports the press as unhandled.
        if(! unityInterface.onBackPressed()) {
            Logging.log(TAG, "onBackPressed -> Passing on onBackPressed()");
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        unityInterface.onConfigurationChangedBeforeSuper(newConfig);
        super.onConfigurationChanged(newConfig);
        unityInterface.onConfigurationChangedAfterSuper(newConfig);
    }

    /**
     * The interface must exist and receive this activity before super.onCreate, since it creates
     * the player and requests a window feature that has to precede content setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        unityInterface = new RenraTiaUnityInterface();
        unityInterface.onCreateBeforeSuper(this);

        super.onCreate(savedInstanceState);

        unityInterface.onCreateAfterSuper();
    }

    @Override
    protected void onDestroy() {

        // When the interface was never created, destroy falls through to the plain super call.
        if(unityInterface != null) {
            unityInterface.onDestroyBeforeSuper();
            super.onDestroy();
            unityInterface.onDestroyAfterSuper();
        } else {
            super.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The interface decides whether back is swallowed or the key goes to the player.
        return unityInterface.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean keyUpResult = unityInterface.onKeyUp(keyCode, event);
        Logging.log(TAG, "onKeyUp returns: " + (keyUpResult ? "true" : "false"));
        return keyUpResult;
    }

    @Override
    protected void onPause() {
        unityInterface.onPauseBeforeSuper();
        super.onPause();
        unityInterface.onPauseAfterSuper();
    }

    @Override
    protected void onResume() {
        unityInterface.onResumeBeforeSuper();
        super.onResume();
        unityInterface.onResumeAfterSuper();
    }

    @Override
    protected void onStart() {
        // Focus is requested after super.onStart and, in onStop, released after super.onStop.
        super.onStart();
        unityInterface.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unityInterface.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        unityInterface.onWindowFocusChangedBeforeSuper(hasFocus);
        super.onWindowFocusChanged(hasFocus);
        unityInterface.onWindowFocusChangedAfterSuper(hasFocus);
    }

    @Override
    public void setActivityObserver(ActivityObserver mObserver) {
        unityInterface.setActivityObserver(mObserver);
    }

    @Override
    public void setUnityPlayer(UnityPlayer unityPlayer) {
        mUnityPlayer = unityPlayer;
    }
}
