/*
 * Gives entry points that copy bundled assets, report the SDK level, save images, open a web view
 * and start video playback on UnityPlayer.currentActivity. The web view and two of the video
 * methods are rate-limited through static timestamps. PlayMovieAsView plays video in an in-process
 * VideoPlayer when a RenraTiaUnityInterface is found for the current activity, and otherwise
 * launches a separate activity with intent extras. The web view and VideoPlayer paths report
 * appear and close events through UnityMessenger to "TocaGrowTool". Instance methods are reached
 * through the singleton from getInstance.
 */
package com.renratia;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.activity.VideoCallbackActivity;
import com.renratia.activity.VideoTextureActivity;
import com.renratia.plugin.AndroidGallery;
import com.renratia.sdkwebview.TocaWebView;
import com.renratia.sdkwebview.TocaWebViewProperties;
import com.renratia.utils.FileManager;
import com.renratia.utils.UnityMessenger;
import com.renratia.video.VideoPlayer;
import com.renratia.video.VideoPlayerProperties;
import com.unity3d.player.UnityPlayer;

public class NativeBridge {
    private static final String TAG = NativeBridge.class.getSimpleName();
    /**
     * Minimum milliseconds between accepted video launches. lastVideoOpen is shared by
     * PlayMovieAsView and PlayMovieWithProperties, so a launch through either blocks the other for
     * this window; PlayIntroMovie is not throttled.
     */
    private static final long VIDEO_LAUNCH_THRESHOLD = 1000;
    /**
     * Minimum milliseconds between accepted web view opens, checked against lastWebOpen.
     */
    private static final long WEB_LAUNCH_THRESHOLD = 2000;
    private static NativeBridge instance;
    /**
     * Both timestamps start at 0, and System.currentTimeMillis is far larger than either
     * threshold, so the first call always passes.
     */
    private static long lastVideoOpen;
    private static long lastWebOpen;

    public static boolean CopyStreamingAssetToDestination(String assetPath, String destinationPath) {
        return FileManager.copyAssetToDestination(assetPath, destinationPath);
    }

    public static int GetSdkLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static void ShowMakiNews(String jsonString) {
        ShowMakiNewsWithCallback(jsonString, "");
    }

    public static void ShowMakiNewsWithCallback(String jsonString, String callback) {
        // Goes straight to Log.d rather than through Logging, so this line appears even when
        // Logging debugging is off.
        Log.d(TAG, String.format("ShowMakiNewsWithCallback(%s, %s)", jsonString, callback));
    }

    public boolean CopyStreamingAssetToInternalStorage(String assetPath) {
        return FileManager.copyAssetToInternalStorage(assetPath);
    }

    public void OpenWebView(final String url, String sucessCallback, final String closeCallback, final boolean appendHomeButton, final boolean shouldForwardNonHttpLinks, final boolean shouldPrecheckServer) {
        // Example: lastWebOpen 10000 and now 11500 give 12000 > 11500, so the call is dropped;
        // from 12000 on it proceeds. The timestamp is set before the interface check, so a call
        // that then finds no interface still starts a new window.
        if (lastWebOpen + WEB_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
            Logging.log(TAG, "opening webview too soon. can only open it once every second, you'll have to wait a bit....");
            return;
        }
        lastWebOpen = System.currentTimeMillis();
        RenraTiaUnityInterface unityInterface = RenraTiaUnityInterface.getInstanceFromActivity(UnityPlayer.currentActivity);
        if (unityInterface == null) {
            Logging.log(TAG, "OpenWebView() -> unity interface is null.");
            return;
        }
        Logging.log(TAG, String.format("OpenWebView(%s) -> Found UnityInterface. Will show url with %s", url, TocaWebView.class.getSimpleName()));
        final TocaWebViewProperties webProps = new TocaWebViewProperties.Builder(url).callbackDidAppear(sucessCallback).callbackDidDisappear(closeCallback).appendHomeButtonParameter(appendHomeButton).forwardNonHttpLinks(shouldForwardNonHttpLinks).precheckServer(shouldPrecheckServer).build();
        // The appear message is sent once the properties are built, before show runs; the
        // disappear message comes later from the listener when the view closes.
        UnityMessenger.sendMessage("TocaGrowTool", webProps.callbackDidAppear, "ok");
        TocaWebView view = new TocaWebView();
        view.setWebViewListener(new TocaWebView.TocaWebViewListener() {
            public void onWebViewClose() {
                UnityMessenger.sendMessage("TocaGrowTool", webProps.callbackDidDisappear, "ok");
            }
        });
        view.show(UnityPlayer.currentActivity, webProps, null);
    }

    public void PlayIntroMovie(String moviePath) {
        Logging.log(TAG, String.format("PlayIntroMovie(%s)", moviePath));
        // Launches VideoCallbackActivity with a non-absolute path, colour values of 1.0, aspect
        // fit on and the intro flag set; no throttle or UnityMessenger message applies here.
        Intent intent = new Intent(UnityPlayer.currentActivity, VideoCallbackActivity.class);
        intent.putExtra("movieuri_key", moviePath);
        intent.putExtra("isabsolutepath_key", false);
        intent.putExtra("alpha", 1.0f);
        intent.putExtra("blue", 1.0f);
        intent.putExtra("green", 1.0f);
        intent.putExtra("red", 1.0f);
        intent.putExtra("aspectFit", true);
        intent.putExtra("isIntroMovie", true);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * autoCloseOnFinish is passed twice, in its own slot and as shouldCloseOnFinish, which is the
     * value that feeds closeOnFinish on the VideoPlayer path.
     */
    public void PlayMovieAsView(String path, float r, float g, float b, float a, float audioVolume, int aspectFit, boolean autoCloseOnFinish) {
        // Defaults are no close button, no close on click, and not transparent.
        PlayMovieAsView(path, r, g, b, a, audioVolume, aspectFit, autoCloseOnFinish, false, false, autoCloseOnFinish, false);
    }

    public void PlayMovieAsView(String path, float r, float g, float b, float a, float audioVolume, int aspectFit, boolean autoCloseOnFinish, boolean shouldShowCloseButton, boolean shouldCloseOnClick, boolean shouldCloseOnFinish, boolean isTransparent) {
        if (lastVideoOpen + VIDEO_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
            Logging.log(TAG, "playing video too soon. can only play it once every second, you'll have to wait a bit....");
            return;
        }
        // Set before the branch, so a fallback activity launch also counts toward the video
        // window.
        lastVideoOpen = System.currentTimeMillis();
        RenraTiaUnityInterface unityInterface = RenraTiaUnityInterface.getInstanceFromActivity(UnityPlayer.currentActivity);
        if (unityInterface != null) {
            Logging.log(TAG, String.format("PlayIntroMovie(%s) -> Found UnityInterface. Will play movie with %s", path, VideoPlayer.class.getSimpleName()));
            // isTransparent goes into showUi, and aspectFit is passed as the raw int, whereas the
            // fallback below turns it into a boolean by comparing it with 1.
            final VideoPlayerProperties properties = new VideoPlayerProperties.Builder(path).showUi(isTransparent).showCloseButton(shouldShowCloseButton).closeOnClick(shouldCloseOnClick).closeOnFinish(shouldCloseOnFinish).red(r).blue(b).green(g).alpha(a).startPos(0).aspectFit(aspectFit).build();
            UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoWillAppear", "ok");
            VideoPlayer player = new VideoPlayer();
            player.setVideoPlayerListener(new VideoPlayer.VideoPlayerListener() {
                public void onVideoFinished() {
                    UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoDidDisappear", "ok");
                }
            });
            player.init(UnityPlayer.currentActivity, properties, null);
            return;
        }
        Logging.log(TAG, String.format("PlayIntroMovie(%s) -> Failed to find UnityInterface. Will play movie with %s", path, VideoCallbackActivity.class.getSimpleName()));
        // The fallback sends colour extras of 1.0 rather than r, g, b and a, and carries
        // shouldCloseOnClick in the isIntroMovie extra.
        Intent intent = new Intent(UnityPlayer.currentActivity, VideoCallbackActivity.class);
        intent.putExtra("movieuri_key", path);
        intent.putExtra("isabsolutepath_key", false);
        intent.putExtra("alpha", 1.0f);
        intent.putExtra("blue", 1.0f);
        intent.putExtra("green", 1.0f);
        intent.putExtra("red", 1.0f);
        intent.putExtra("aspectFit", aspectFit == 1);
        intent.putExtra("isIntroMovie", shouldCloseOnClick);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public void PlayMovieWithProperties(String path, float r, float g, float b, float a, float audioVolume, int aspectFit) {
        PlayMovieWithProperties(path, r, g, b, a, audioVolume, aspectFit, false);
    }

    public void PlayMovieWithProperties(String path, float r, float g, float b, float a, float audioVolume, int aspectFit, boolean autoHide) {
        Logging.log(TAG, String.format("PlayMovieWithProperties(%s, %s, %s, %s, %s, %s, %s)", path, r, g, b, a, audioVolume, aspectFit));
        // The log call above runs before this check, so rejected calls are still logged; accepted
        // calls always go to VideoTextureActivity with the caller's colour values and showUI set
        // to true.
        if (lastVideoOpen + VIDEO_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
            Logging.log(TAG, "playing video too soon. can only play it once every second, you'll have to wait a bit....");
            return;
        }
        lastVideoOpen = System.currentTimeMillis();
        Intent intent = new Intent(UnityPlayer.currentActivity, VideoTextureActivity.class);
        intent.putExtra("movieuri_key", path);
        intent.putExtra("isabsolutepath_key", autoHide);
        intent.putExtra("alpha", a);
        intent.putExtra("blue", b);
        intent.putExtra("green", g);
        intent.putExtra("red", r);
        // Example: aspectFit 1 sends true, while 0 or 2 sends false.
        intent.putExtra("aspectFit", aspectFit == 1);
        intent.putExtra("showUI", true);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    @Deprecated
    public void SaveImage(String string, Activity activity) {
        // Uses the fixed album RenraTia and prefix toca_, and the image is saved against
        // UnityPlayer.currentActivity rather than the activity argument.
        SaveImage(string, "RenraTia", "toca_");
    }

    public void SaveImage(String data, String album, String imagePrefix) {
        // SavePhoto takes the prefix before the album, the reverse of this method's parameter
        // order.
        AndroidGallery.SavePhoto(UnityPlayer.currentActivity, data, imagePrefix, album);
    }

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static NativeBridge getInstance() {
        if (instance == null) {
            instance = new NativeBridge();
        }
        return instance;
    }
}
