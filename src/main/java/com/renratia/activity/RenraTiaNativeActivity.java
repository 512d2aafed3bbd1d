/*
 * Game activity built on NativeActivity with no logic of its own. onCreate creates a
 * RenraTiaUnityInterface, and every later callback, the activity observer and the key and back
 * decisions go through it. The interface exists only once onCreate has run, so every other method
 * relies on that; only onDestroy checks for null. The UnityPlayer is stored here for the interface
 * through the UnityContainer getter and setter.
 */
package com.renratia.activity;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.renratia.Logging;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ScreenOrientationManager;
import com.unity3d.player.UnityPlayer;

/**
 * NativeActivity host that forwards every lifecycle and input callback to RenraTiaUnityInterface.
 * Its before/after hooks fix the order relative to the base class.
 */
public class RenraTiaNativeActivity extends NativeActivity
        implements
          ObservableActivity
        , SessionTrackedActivity
        , RenraTiaUnityInterface.UnityContainer
{
    private static final String TAG = RenraTiaNativeActivity.class.getSimpleName();
	
    /**
     * Null until setUnityPlayer is called; this class never creates a player itself.
     */
    private UnityPlayer mUnityPlayer;
	private RenraTiaUnityInterface unityInterface;

    // ObservableActivity
    public void setActivityObserver(ActivityObserver theObserver) {
        // The observer is kept by the interface, so a call before onCreate throws a
        // NullPointerException.
        unityInterface.setActivityObserver(theObserver);
    }
	
    // UnityContainer
    public UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    // UnityContainer
    public void setUnityPlayer(UnityPlayer aPlayer) {
        mUnityPlayer = aPlayer;
    }

    public RenraTiaUnityInterface getUnityInterface() {
        return unityInterface;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ScreenOrientationManager.setScreenOrientation(this);
        // Created before super.onCreate so that onCreateBeforeSuper can act on this activity
        // before NativeActivity initialises.
        unityInterface = new RenraTiaUnityInterface();
		unityInterface.onCreateBeforeSuper(this);
		super.onCreate(savedInstanceState);
        unityInterface.onCreateAfterSuper();
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        unityInterface.onStart();
    }
    
    @Override
    protected void onResume()
    {
		unityInterface.onResumeBeforeSuper();
        super.onResume();
        unityInterface.onResumeAfterSuper();
    }
    
    @Override
    protected void onPause()
    {
		unityInterface.onPauseBeforeSuper();
        super.onPause();
        unityInterface.onPauseAfterSuper();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        unityInterface.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
		// When no interface exists, destruction still reaches the base class.
		if (unityInterface != null)
		{
			unityInterface.onDestroyBeforeSuper();
            super.onDestroy();
            unityInterface.onDestroyAfterSuper();
		}
		else
		{
			super.onDestroy();
		}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        unityInterface.onWindowFocusChangedBeforeSuper(hasFocus);
        super.onWindowFocusChanged(hasFocus);
        unityInterface.onWindowFocusChangedAfterSuper(hasFocus);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        unityInterface.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The base NativeActivity handler is not called; the interface's answer is returned
        // unchanged.
        return unityInterface.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        unityInterface.onConfigurationChangedBeforeSuper(newConfig);
        super.onConfigurationChanged(newConfig);
        unityInterface.onConfigurationChangedAfterSuper(newConfig);
    }
    
    @Override
    public void onBackPressed()
    {
		// The base handler runs only when the interface reports the press as unhandled.
		boolean consumed = unityInterface.onBackPressed();
		
		if (!consumed)
		{
			super.onBackPressed();
		}
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed;
        consumed = unityInterface.onKeyUp(keyCode,event);
		// Every key release is logged with whether it was consumed.
		Logging.log(TAG, "onKeyUp returns: " + (consumed ? "true" : "false"));
		return consumed;
    }
    
    // Configuration logging hook; currently does nothing.
    private void logConfiguration(String label, Configuration config)
    {
    }

}
