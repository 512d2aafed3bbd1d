/*
 * Plain Activity that hosts a UnityPlayer and can play an intro video from the app's raw resources
 * before showing the player view. onCreate builds and initialises the player. It then either
 * switches straight to the player view when the intro_video string is empty, or shows a VideoView
 * that onStart plays; completion or a touch calls startGame to swap in the player view. When the
 * needs_sensitive_landscape_orientation resource is set, accelerometer readings registered in
 * onResume choose landscape or reverse landscape. Lifecycle, key, focus and configuration events
 * go to the player, and activity results go to the observer when one is set.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.renratia.utils.ResourceUtil;
import com.unity3d.player.UnityPlayer;

public class RenraTiaSystemActivity extends Activity
    implements 
    ObservableActivity,
    SensorEventListener,
    MediaPlayer.OnCompletionListener
{
    private UnityPlayer mUnityPlayer;
    private VideoView  mVideoView;
    private LinearLayout mLayout;
    private boolean mSkipVideo;

    /**
     * Both stay null unless needs_sensitive_landscape_orientation is true. The null manager makes
     * onResume and onPause skip sensor registration.
     */
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * Fixed vector passed where getRotationMatrix expects magnetometer readings, so the matrix
     * depends only on the accelerometer values.
     */
    private static final float[] GEOMAGNETIC_FIELD =
    {
        1f, 1f, 1f
    };

    /**
     * 4x4 matrices of 16 entries, a size SensorManager accepts; they are reused across readings.
     */
    private float[] mRotationMatrix = new float[16];
    private float[] mRemappedRotationMatrix = new float[16];
    private float[] mOrientationValues = new float[3];
    private float[] mAccelerometerValues = new float[3];

    /**
     * True until the first orientation change, which is applied without the tilt threshold.
     */
    private boolean mInitialRun = true;

	// -------------------
    // ObservableActivity
    // -------------------

    protected ActivityObserver mObserver;
    public void setActivityObserver(ActivityObserver theObserver)
    {
        mObserver = theObserver;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (ResourceUtil.getResourceBoolean(this, "needs_sensitive_landscape_orientation")) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);
        getWindow().setBackgroundDrawableResource( android.R.color.white );

        mLayout = new LinearLayout( this );
        mLayout.setBackgroundColor( 0xFFffffff );
        mLayout.setGravity( Gravity.CENTER );
        mLayout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

        mUnityPlayer = new UnityPlayer(this);
        mUnityPlayer.resume();

        // hide_status_bar defaults to true when the player settings lack it.
        if( mUnityPlayer.getSettings().getBoolean( "hide_status_bar", true ) )
        {
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }

        boolean videoHasFocus = false;
        // gles_mode defaults to 1 when unset, and init is told the video does not have focus.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, videoHasFocus);

        if( ResourceUtil.getResourceString(this, "intro_video").compareTo("") == 0 )
        {
            // No intro video supplied, skip video playback
            mSkipVideo = true;
            startGame();
        }
        else
        {
            mVideoView = new VideoView(this);
            mVideoView.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
            mVideoView.setZOrderOnTop( true );
            mLayout.addView( mVideoView );

            String introVideoUri = "android.resource://"+getPackageName()+"/raw/"+ResourceUtil.getResourceString(this, "intro_video");

            mVideoView.setVideoURI( Uri.parse( introVideoUri ) );
            mVideoView.setOnCompletionListener(this);

            // Only the video path shows this layout; playback itself starts in onStart.
            setContentView(mLayout);
            mLayout.requestFocus();
        }
    }
    
    /**
     * Any touch that reaches the activity ends the intro early. Returning false reports the event
     * as not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // If user touches the screen, just start the game
        startGame();
        return false;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        // Register self to receive Event callback from the Accelerometer sensors
        if( mSensorManager != null )
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        // When the activity is finishing, the player is quit here as well as in onDestroy.
        if(this.isFinishing())
        {
            mUnityPlayer.quit();
        }
        // Unregister self before going to background
        if( mSensorManager != null )
            mSensorManager.unregisterListener(this);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)     { return mUnityPlayer.onKeyDown(keyCode, event); }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)       { return mUnityPlayer.onKeyUp(keyCode, event); }
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); mUnityPlayer.configurationChanged(newConfig); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); mUnityPlayer.windowFocusChanged(hasFocus); }

    @Override
    protected void onDestroy() { super.onDestroy(); mUnityPlayer.quit(); }

    public void onCompletion(MediaPlayer player)
    {
        // As soon as video playback completes, start the game
        startGame();
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Retrieve data from sensor
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            // Clone the data
            mAccelerometerValues = event.values.clone();

            if (mAccelerometerValues != null) {
                if (SensorManager.getRotationMatrix(
                        mRotationMatrix, null, mAccelerometerValues,
                        GEOMAGNETIC_FIELD)) {
                    final int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
                    // Rotations 0 and 180 use the same remapping, and 90 and 270 use the swapped
                    // axes.
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            SensorManager.remapCoordinateSystem(
                                    mRotationMatrix, SensorManager.AXIS_MINUS_X,
                                    SensorManager.AXIS_Y, mRemappedRotationMatrix);
                            break;
                        case Surface.ROTATION_90:
                            SensorManager.remapCoordinateSystem(
                                    mRotationMatrix, SensorManager.AXIS_Y,
                                    SensorManager.AXIS_MINUS_X, mRemappedRotationMatrix);
                            break;
                        case Surface.ROTATION_180:
                            SensorManager.remapCoordinateSystem(
                                    mRotationMatrix, SensorManager.AXIS_MINUS_X,
                                    SensorManager.AXIS_Y, mRemappedRotationMatrix);
                            break;
                        case Surface.ROTATION_270:
                            SensorManager.remapCoordinateSystem(
                                    mRotationMatrix, SensorManager.AXIS_Y,
                                    SensorManager.AXIS_MINUS_X, mRemappedRotationMatrix);
                            break;
                    }
                }
            }
            SensorManager.getOrientation(mRemappedRotationMatrix, mOrientationValues);
            // Pitch is index 1 of the getOrientation output, in radians.
            float pitch = mOrientationValues[1];
            // Negative pitch maps to landscape, otherwise reverse landscape
            int requestedOrientation = (pitch >= 0 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Example: after the first change the threshold is 0.15 radians. A pitch of -0.1
            // asking for landscape while reverse landscape is set is ignored, and -0.2 switches to
            // landscape; a pitch of exactly 0 counts as reverse landscape.
            if (requestedOrientation != this.getRequestedOrientation() &&
                    (mInitialRun || Math.abs(pitch) > 0.15)) {
                // Change on the first reading, or once the tilt passes the threshold
                this.setRequestedOrientation(requestedOrientation);
                mInitialRun = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // Do nothing
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Plays the intro each time the activity starts while a video view exists.
        if( mVideoView != null )
            mVideoView.start();
    }

    /**
     * Ends the intro and shows the player: it removes the video view from the layout, stops
     * playback if it is running, then makes the player view the content and gives it focus. It is
     * reached from onCreate when there is no video, from onCompletion and from touches, so it can
     * run more than once.
     */
    protected void startGame()
    {
        if( mVideoView != null )
        {
            mLayout.removeView( mVideoView );
            if( mVideoView.isPlaying() )
                mVideoView.stopPlayback();
        }

        View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        playerView.requestFocus();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach the observer only after super has run; with no observer set they go no
        // further.
        if (mObserver != null) {
            mObserver.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
