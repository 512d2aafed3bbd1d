/*
 * Holds the Unity-hosting logic that an activity delegates its lifecycle, input and configuration
 * callbacks to, split into before-super and after-super hooks that the activity calls around its
 * own super calls. onCreateBeforeSuper must run first: it stores the activity, creates the
 * UnityPlayer and hands it to the UnityContainer, optionally searches storage for the main OBB and
 * registers it with the player by reflection, and starts the reset receiver. onCreateAfterSuper
 * then sets up the window and player view, creates the listener sets and audio manager, hooks the
 * system UI visibility callback and requests audio focus. Later hooks fan events out to registered
 * lifecycle and UI listeners, the back button listener and the UnityPlayer, and request or abandon
 * audio focus as the activity starts, resumes, pauses and stops.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.renratia.Logging;
import com.renratia.broadcast.ZioskResetReceiver;
import com.renratia.plugin.Tracker;
import com.renratia.tracking.AnalyticsSessionTracker;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class that can be used by custom activities which forward their calls here to be handled.
 * 
 * If an activity needs any of these methods it just needs to call into this instance.
 * 
 * Callbacks in the activity can forward to these methods as well, to avoid duplicating code.
 */
public class RenraTiaUnityInterface {
    private static final String TAG = RenraTiaUnityInterface.class.getSimpleName();

    /**
     * Last constructed interface; the constructor overwrites it each time, and the static OBB hook
     * reads it.
     */
    private static RenraTiaUnityInterface instance;

    /**
     * Set to the canonical path of the OBB that findAndRegisterThalesOBB finds; stays null when no
     * candidate matches.
     */
    public static String thalesOBBPath;

    private ZioskResetReceiver zioskResetReceiver;
    private Activity activity;
    private UnityContainer unityContainer;
    
    /**
     * Cleared by pauseUnity and set by resumeUnity; onResumeAfterSuper resumes the player only
     * while it is true, so a pause requested from Unity survives an activity resume.
     */
    private boolean shouldResumeUnity = true;
    private AudioManager mAudioManager;
    /**
     * Both listener sets are created in onCreateAfterSuper (the UI set through
     * SetupUiChangeListener), so add and remove calls must come after that method has run.
     */
    private Set<LifecycleEventListener> lifeCycleEventListeners;
    private Set<UIChangeListener> uiChangeListeners;
    private ActivityObserver mObserver;
    private BackButtonListener backButtonListener;

    /**
     * Reports focus changes to a fixed Unity object: a gain sends AUDIOFOCUS_GAIN, while any of
     * the three loss kinds sends AUDIOFOCUS_LOSS and gives focus back, so focus is held again only
     * after the next requestAudioFocus.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    UnityMessenger.sendMessage("TocaGrowTool",
                            "OnAudioFocusChange",
                            "AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    UnityMessenger.sendMessage("TocaGrowTool",
                            "OnAudioFocusChange",
                            "AUDIOFOCUS_LOSS");
                    mAudioManager.abandonAudioFocus(this);
                    break;
            }
        }
    };


    /**
     * Notified from callLifeCycleListeners; the int constants are the event codes that method
     * switches on.
     */
    public interface LifecycleEventListener {
        public static int RESUME = 1;
        public static int PAUSE = 2;
        public static int DESTROY = 3;

        void onActivityResume();
        void onActivityPause();
        void onActivityDestroy();
    }

    /**
     * Implemented by activities that host a UnityPlayer and forward their calls to a
     * RenraTiaUnityInterface.
     */
    interface UnityContainer {

        void setUnityPlayer(UnityPlayer unityPlayer);
        UnityPlayer getUnityPlayer();
    
        /**
         * Needed as short cut to enable forwarding the interface related events back to the core
         * of the class
         * 
         * @return a reference to the RenraTiaUnityInterface class which implements the Unity Core functionality
         */
        RenraTiaUnityInterface getUnityInterface();
    }

    /**
     * Extracts the RenraTiaUnityInterface from an activity.
     * 
     * @return the RenraTiaUnityInterface instance if the activity implements it otherwise null
     */
    public static RenraTiaUnityInterface getInstanceFromActivity(Activity activity) {
        if(activity != null && activity instanceof UnityContainer) {
            return ((UnityContainer)activity).getUnityInterface();
        }
        
        return null;
    }


    public interface BackButtonListener {
        boolean onBackButtonPressed();
    }

    public interface UIChangeListener {
        void uiChanged(int visibility);
        void configurationChanged(Configuration config);
    }

    public RenraTiaUnityInterface () {
        instance = this;
    }

    /**
     * Creates the UI listener set and hooks the decor view's visibility callback, which first
     * passes the flags to every non-null UIChangeListener and then reapplies immersive mode on API
     * 19 and up whenever the fullscreen flag has been cleared, for example after the user swipes
     * the system bars in.
     */
    private void SetupUiChangeListener() {
        uiChangeListeners = new HashSet<UIChangeListener>();
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {

                        for (UIChangeListener listener : uiChangeListeners) {
                            if (listener != null) {
                                listener.uiChanged(visibility);
                            }
                        }

                        // A value of 0, or any value without SYSTEM_UI_FLAG_FULLSCREEN, means the
                        // bars are showing again.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                Logging.log(TAG, "onSystemUiVisibilityChange() -> Enabling Immersive Again");
                                ViewUtil.enableImmersive(activity);
                            }
                        } else {
                            // Fullscreen is still set in this branch, so nothing is restored and
                            // the flags are only logged.
                            switch (visibility) {
                                case View.SYSTEM_UI_FLAG_LOW_PROFILE: {
                                    Logging.log(TAG, "onSystemUiVisibilityChange(System UI Flag Low Profile");
                                    break;
                                }
                                case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION: {
                                    Logging.log(TAG, "onSystemUiVisibilityChange(System UI Flag Hide Navigation");
                                    break;
                                }
                                default: {
                                    Logging.log(TAG, "onSystemUiVisibilityChange(" + visibility + ")");
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Static entry point that runs the OBB search on the last constructed instance; each checked
     * exception from the search or the reflective call is printed and swallowed, so a failed
     * registration does not stop onCreateBeforeSuper.
     */
    public static void __thalesHack() {
        try {
            instance.findAndRegisterThalesOBB();
        } catch (NoSuchMethodException e){
            e.printStackTrace();
        } catch (IllegalAccessException e){
            e.printStackTrace();
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        } catch (InvocationTargetException e){
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the system answers AUDIOFOCUS_REQUEST_GRANTED; any exception is
     * logged and gives false, which lets pause, stop and destroy all call it without checking
     * whether focus is held.
     */
    private boolean abandonAudioFocus() {
        boolean result = false;
        try {
            Logging.log(TAG, "Abandoning audio focus...");
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(mAudioFocusListener)) {
                result = true;
            }
        } catch (Exception e){
            Logging.logError(TAG, "Exception while abandoning Audio Focus.", e);
        }

        return result;
    }

    /**
     * Dispatches one event code to each non-null listener; codes other than RESUME, PAUSE and
     * DESTROY call nothing, and a null or empty set is a no-op.
     */
    private void callLifeCycleListeners(int eventCode) {
        if (lifeCycleEventListeners != null) {
            if (lifeCycleEventListeners.size() > 0) {
                for (LifecycleEventListener listener : lifeCycleEventListeners) {
                    if (listener != null) {
                        switch (eventCode) {
                            case LifecycleEventListener.RESUME: listener.onActivityResume(); break;
                            case LifecycleEventListener.PAUSE: listener.onActivityPause(); break;
                            case LifecycleEventListener.DESTROY: listener.onActivityDestroy(); break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds an ordered list of candidate directories and searches them in turn for
     * main.<versionCode>.<packageName>.obb; the first hit is stored in thalesOBBPath, passed to
     * the UnityPlayer's private nativeFile method, and ends the search. Needs activity and the
     * container's player already set, as onCreateBeforeSuper arranges before calling it.
     */
    private void findAndRegisterThalesOBB() throws IOException,
            NoSuchMethodException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        String pckgName = activity.getPackageName();
        int versionCode;
        try {
            versionCode = activity.getPackageManager()
                    .getPackageInfo(pckgName, 0).versionCode;
        } catch (NameNotFoundException e) {
            Logging.logError(TAG, "OBB registration: Error when trying to find package info");
            return;
        }

        List<String> possibleObbLocations = new ArrayList<String>();
        String externalStoragePath = null;

        String ss = Environment.getExternalStorageState();
        // Candidates under external storage and the app's external files dir are added only while
        // storage is mounted; the fixed system paths further down are always added, after these.
        if (ss.equals(Environment.MEDIA_MOUNTED)) {
            externalStoragePath = Environment.getExternalStorageDirectory()
                    .getCanonicalPath();
            possibleObbLocations.add(externalStoragePath
                    + "/Android/obb/thales/content");
            possibleObbLocations.add(externalStoragePath
                    + "/Android/thales/content");
            possibleObbLocations.add(externalStoragePath
                    + "/thales/content/Android/obb");
            possibleObbLocations.add(externalStoragePath + "/Android/obb");
            possibleObbLocations.add(externalStoragePath
                    + "/thales/content/Android");
            possibleObbLocations.add(externalStoragePath + "/Android");
            possibleObbLocations.add(externalStoragePath + "/thales/content");
            possibleObbLocations.add(externalStoragePath + "/thales");

            File externalFilesDir = activity
                    .getExternalFilesDir(null);
            if (externalFilesDir != null) {
                possibleObbLocations.add(externalFilesDir.getCanonicalPath()
                        + "/Android/obb/thales/content");
                possibleObbLocations.add(externalFilesDir.getCanonicalPath()
                        + "/Android/thales/content");
                possibleObbLocations.add(externalFilesDir.getCanonicalPath()
                        + "/thales/content/Android/obb");
                possibleObbLocations.add(externalFilesDir.getCanonicalPath()
                        + "/Android/obb");
                possibleObbLocations.add(externalFilesDir.getCanonicalPath()
                        + "/thales/content/Android");
                possibleObbLocations.add(externalFilesDir.getCanonicalPath()
                        + "/Android");
                possibleObbLocations.add(externalFilesDir.getCanonicalPath()
                        + "/thales/content");
                possibleObbLocations.add(externalFilesDir.getCanonicalPath()
                        + "/thales");

                // The files dir itself comes last in this group, and its recursive search reaches
                // every subdirectory below it.
                possibleObbLocations.add(externalFilesDir.getCanonicalPath());
            }
        }

        possibleObbLocations.add("/system/glibc/Android/obb/thales/content");
        possibleObbLocations.add("/system/glibc/Android/thales/content");
        possibleObbLocations.add("/system/glibc/thales/content/Android/obb");
        possibleObbLocations.add("/system/glibc/thales/content/Android");
        possibleObbLocations.add("/system/glibc/thales/content");
        possibleObbLocations.add("/system/glibc/thales");
        possibleObbLocations.add("/thales/content/Android/obb");
        possibleObbLocations.add("/thales/content");
        possibleObbLocations.add("/thales");

        // For example, version 42 of package com.example.app gives main.42.com.example.app.obb.
        String mainObbFileName = "main." + versionCode + "." + pckgName
                + ".obb";

        for (String path : possibleObbLocations) {
            Log.d(TAG, "***** Looking for " + mainObbFileName + " in: " + path);

            // When the recursive search of the candidate misses, the package-named subdirectory
            // under it is tried as well.
            String mainObbPath = findFirstFileRecursively(path,
                    mainObbFileName);
            if (mainObbPath == null) {
                Log.d(TAG, "***** Looking for " + mainObbFileName
                        + " in: " + path + "/" + pckgName);
                mainObbPath = findFirstFileRecursively(path + "/" + pckgName
                        + "/", mainObbFileName);
            }

            if (mainObbPath != null) {
                Log.d(TAG,
                        "***** Found OBB at: "
                                + mainObbPath);
                thalesOBBPath = mainObbPath;

                // Registers the OBB with Unity's native side through a private method
                Method nativeObbRegisterMethod = UnityPlayer.class
                        .getDeclaredMethod("nativeFile", String.class);
                nativeObbRegisterMethod.setAccessible(true);
                nativeObbRegisterMethod.invoke(unityContainer.getUnityPlayer(),
                        mainObbPath);
                // Only the first match is registered; the remaining candidates are not searched.
                break;
            }
        }
    }

    /**
     * Depth-first search that returns the canonical path of the first regular file named
     * searchFileName in listFiles order, or null when path is missing, not a directory, unreadable
     * or holds no match. Subdirectories are searched as they are met, so a match deep inside an
     * earlier entry wins over one at the top level later in the list.
     */
    private String findFirstFileRecursively(String path, String searchFileName)
            throws IOException {
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            Log.i(TAG,
                    "***** Directory [" + dir.getCanonicalPath()
                            + "] exists, scanning for obb.");
            File[] fileList = dir.listFiles();
            // listFiles gives null when the directory cannot be read; that directory then counts
            // as a miss instead of failing the whole search.
            if (fileList == null) {
                Log.w(TAG,
                        "Could not list directory: ["
                                + dir.getCanonicalPath()
                                + "] read permission might be missing.");
            } else {
                for (File file : fileList) {
                    if (file.exists()) {
                        if (file.isFile()
                                && file.getName().equals(searchFileName)) {
                            return file.getCanonicalPath();
                        }
                        if (file.isDirectory()) {
                            String foundFile = findFirstFileRecursively(
                                    file.getCanonicalPath(), searchFileName);
                            if (foundFile != null) {
                                return foundFile;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Asks for lasting focus on the music stream with mAudioFocusListener, so later changes arrive
     * there; returns true only on AUDIOFOCUS_REQUEST_GRANTED and logs and returns false on any
     * exception, including a null mAudioManager before onCreateAfterSuper.
     */
    private boolean requestAudioFocus() {
        boolean result = false;
        try {
            Logging.log(TAG, "Requesting audio focus...");
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(
                    mAudioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN)) {
                result = true;
            }

        } catch (Exception e){
            Logging.logError(TAG, "Exception while requesting Audio Focus.", e);

        }

        return result;
    }

    public void addLifecycleEventListener(LifecycleEventListener lifecycleEventListener) {
        lifeCycleEventListeners.add(lifecycleEventListener);
    }

    public void addUIChangeListener(UIChangeListener UIChangeListener) {
        uiChangeListeners.add(UIChangeListener);
    }


    /**
     * Forwards only when an observer has been set; otherwise the result is dropped here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mObserver != null){
            mObserver.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * True only when a back button listener exists and reports the press as handled; on false the
     * activity falls back to its default back behavior.
     */
    public boolean onBackPressed() {
        Logging.log(TAG, "onBackPressed()");
        return backButtonListener != null && backButtonListener.onBackButtonPressed();
    }

    /**
     * Passes the new configuration to the UnityPlayer after the listeners and the activity's super
     * call have seen it.
     */
    public void onConfigurationChangedAfterSuper(Configuration config) {
        unityContainer.getUnityPlayer().configurationChanged(config);
    }

    public void onConfigurationChangedBeforeSuper(Configuration newConfig) {
        // Every registered UI listener sees the configuration before the activity's super call.
        if (uiChangeListeners.size() > 0 ) {
            for (UIChangeListener listener : uiChangeListeners) {
                listener.configurationChanged(newConfig);
            }
        }
    }

    /**
     * Runs after the activity's super.onCreate and after onCreateBeforeSuper, which set the
     * UnityPlayer read here.
     */
    public void onCreateAfterSuper() {
        UnityPlayer mUnityPlayer = unityContainer.getUnityPlayer();

        // The window is configured before the player is initialised and its view attached as
        // content.
        activity.getWindow().takeSurface(null);
        activity.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        activity.getWindow().setFormat(PixelFormat.RGB_565);

        // Set background of the Activity to white
        activity.getWindow().setBackgroundDrawableResource(android.R.color.white);

        // Reads gles_mode from the player's settings, defaulting to 1 when the key is absent.
        mUnityPlayer.init(mUnityPlayer.getSettings().getInt("gles_mode", 1), false);
        View playerView = mUnityPlayer.getView();

        // Set player as white
        playerView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));

        // FILL_PARENT makes the player view cover the whole content area; it then becomes the
        // activity's only content view and takes input focus.
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        activity.setContentView(playerView);
        playerView.requestFocus();

        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // Created here and not in onCreateBeforeSuper, so lifecycle listeners can only be added
        // once this method has run.
        lifeCycleEventListeners = new HashSet<LifecycleEventListener>();

        SetupUiChangeListener();

        AnalyticsSessionTracker.init(activity);

        // Focus is also requested again in onStart and onResumeAfterSuper.
        requestAudioFocus();
    }

    /**
     * Must be called before the activity's super.onCreate, because requestWindowFeature only works
     * before content is set; the activity must implement UnityContainer or the cast throws
     * ClassCastException.
     */
    public void onCreateBeforeSuper(Activity activity) {
        this.activity = activity;
        unityContainer = (UnityContainer) activity;

        // The player is created and handed to the container before the OBB step, because
        // registration invokes a method on this player; that step runs only when the boolean
        // resource build_for_thales is true.
        UnityPlayer mUnityPlayer = new UnityPlayer(this.activity);
        unityContainer.setUnityPlayer(mUnityPlayer);

        if (ResourceUtil.getResourceBoolean(activity, "build_for_thales")) {
            __thalesHack();
        }

        this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Stopped and cleared again in onDestroyBeforeSuper.
        zioskResetReceiver = new ZioskResetReceiver();
        zioskResetReceiver.start(this.activity);
    }

    /**
     * Releases focus and shuts the player down after the activity's super.onDestroy.
     */
    public void onDestroyAfterSuper() {
        abandonAudioFocus();
        unityContainer.getUnityPlayer().quit();
    }

    /**
     * Listeners hear DESTROY before the receiver is stopped and cleared; the null check lets a
     * second call skip the stop.
     */
    public void onDestroyBeforeSuper() {
        callLifeCycleListeners(LifecycleEventListener.DESTROY);
        if(zioskResetReceiver != null) {
            zioskResetReceiver.stop();
        }
        zioskResetReceiver = null;
    }

    /**
     * With a back button listener set, back key-downs are consumed here and never reach Unity,
     * since the press is handled on key-up instead. Every other key, and back without a listener,
     * goes to the UnityPlayer.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        boolean consumeEvent = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && backButtonListener != null) {
            Logging.log(TAG, "onKeyDown(" + keyCode + ", " + keyEvent.getAction() + ") -> Swallowing input to not let it propagate.");
            consumeEvent = true;
        } else {
            consumeEvent = unityContainer.getUnityPlayer().onKeyDown(keyCode, keyEvent);
        }

        return consumeEvent;
    }

    /**
     * A back key-up goes to the back button listener first; only when there is no listener or it
     * returns false does the event go to the UnityPlayer, as every other key does. For example,
     * back with a listener returning false leaves consumeEvent false, so Unity gets the key-up.
     */
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        boolean consumeEvent = false;

        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            Logging.log(TAG, "onKeyUp(" + keyCode + ", " + keyEvent.getAction() + ") -> Back button hit");
            if(backButtonListener != null) {
                if(backButtonListener.onBackButtonPressed()) {
                    consumeEvent = true;
                }
            }
        }

        if(!consumeEvent) {
            consumeEvent = unityContainer.getUnityPlayer().onKeyUp(keyCode, keyEvent);
        }

        return consumeEvent;
    }

    /**
     * Focus is abandoned again after super, on top of the release already done in
     * onPauseBeforeSuper.
     */
    public void onPauseAfterSuper() {
        abandonAudioFocus();
    }

    /**
     * Listeners hear PAUSE, Adjust pauses when enabled, cached tracker data is flushed with
     * failures only logged, focus is dropped, and then the player pauses; when the activity is
     * finishing the player is also quit here.
     */
    public void onPauseBeforeSuper() {
        callLifeCycleListeners(LifecycleEventListener.PAUSE);

        // Global Adjust SDK pause tracking
        if (Adjust.isEnabled()) {
            Adjust.onPause();
        }

        try {
            Tracker.sendCachedData();
        } catch (Exception e) {
            Log.i(TAG, "Exception while sending cached analytics data: " + e.getMessage());
        }

        abandonAudioFocus();
        unityContainer.getUnityPlayer().pause();
        if (activity.isFinishing()) {
            unityContainer.getUnityPlayer().quit();
        }
    }

    /**
     * Focus and immersive mode are restored on every resume, but the player resumes only when
     * pauseUnity has not cleared shouldResumeUnity.
     */
    public void onResumeAfterSuper() {
        requestAudioFocus();
        ViewUtil.enableImmersive(activity);
        if (shouldResumeUnity) {
            unityContainer.getUnityPlayer().resume();
        }
    }

    /**
     * Adjust resumes without the isEnabled check used on pause, and before listeners hear RESUME.
     */
    public void onResumeBeforeSuper() {
        // Global Adjust SDK resume tracking
        Adjust.onResume();
        callLifeCycleListeners(LifecycleEventListener.RESUME);
    }

    /**
     * Requests audio focus
     */
    public void onStart() {
        requestAudioFocus();
    }

    /**
     * Abandons audio focus
     */
    public void onStop() {
        abandonAudioFocus();
    }

    public void onWindowFocusChangedAfterSuper(boolean hasFocus) {
        unityContainer.getUnityPlayer().windowFocusChanged(hasFocus);
    }

    /**
     * Immersive mode is reapplied only when the window gains focus.
     */
    public void onWindowFocusChangedBeforeSuper(boolean hasFocus) {
        if (hasFocus) {
            ViewUtil.enableImmersive(activity);
        }
    }


    /**
     * Set Unity as paused when coming from a background thread
     * @param activity the activity that created the UnityContainer
     */
    public void pauseUnity(final Activity activity) {
        // Clears the flag at once on the calling thread so a following activity resume leaves the
        // player paused, while the pause itself is posted to the UI thread.
        Logging.log(TAG, "pauseUnity");

        shouldResumeUnity = false;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                RenraTiaUnityInterface.this.unityContainer.getUnityPlayer().pause();
            }
        });
    }

    public void removeLifecycleEventListener(LifecycleEventListener lifecycleEventListener) {
        lifeCycleEventListeners.remove(lifecycleEventListener);
    }

    public void removeUIChangeListener(UIChangeListener UIChangeListener) {
        uiChangeListeners.remove(UIChangeListener);
    }


    /**
     * Resumes unity without causing threading issues if the call is from the extra threads
     * @param activity the activity that created the UnityContainer
     */
    public void resumeUnity(final Activity activity) {
        Logging.log(TAG, "resumeUnityFromBackgroundThread");

        // Set before posting, so later activity resumes also resume the player; the resume call
        // itself runs on the UI thread.
        shouldResumeUnity = true;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                RenraTiaUnityInterface.this.unityContainer.getUnityPlayer().resume();
            }
        });
    }

    /**
     * A null observer turns off result forwarding in onActivityResult.
     */
    public void setActivityObserver(ActivityObserver mObserver) {
        this.mObserver = mObserver;
    }

    /**
     * Setting a listener makes onKeyDown swallow every back key-down; null restores forwarding of
     * back keys to Unity.
     */
    public void setBackButtonListener(BackButtonListener backButtonListener) {
        this.backButtonListener = backButtonListener;
    }


}
