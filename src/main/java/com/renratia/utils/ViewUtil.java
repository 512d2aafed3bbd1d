/*
 * Static helpers for activity windows and views: hiding system bars for immersive mode, finding
 * the first non-group view in a tree, reading screen size, locating a view's bottom-right corner,
 * describing the current orientation for logs, and posting work to the main thread. The screen
 * size is stored in a static field on the first call and shared by every later caller. Orientation
 * is derived from the display rotation combined with whether the display is currently taller or
 * wider.
 */
package com.renratia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.renratia.Logging;

/**
 * ViewUtil - common functionality for working with views and screen resolution
 */
public class ViewUtil {

  private static final String TAG = ViewUtil.class.getSimpleName();
  /**
   * Filled once by getScreenDimension and never reset, so later display changes are not reflected.
   */
  private static Point screenDimensions;

  public static void enableImmersive(Activity activity) {
    if (Logging.isDebuggingEnabled()) {
      Logging.log(TAG, "enableImmersive called from: " + activity.getClass().getSimpleName());
    }
    // Flags are applied only on API 19 or later and only on devices without a hardware menu key;
    // in every other case the window is left unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (!ViewConfiguration.get(activity).hasPermanentMenuKey()) {
        activity.getWindow().getDecorView().setSystemUiVisibility(ViewUtil.getSystemUIFlags());
      }
    }
  }

  /**
   * Depth-first search that returns the first view that is not a ViewGroup, trying children in
   * index order; a group whose subtree holds only groups, such as a FrameLayout with an empty
   * LinearLayout child, yields null.
   */
  public static View getLeafView(View parent) {
    if (parent instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) parent;
      for (int i = 0; i < group.getChildCount(); i++) {
        View result = getLeafView(group.getChildAt(i));
        if (result != null) {
          return result;
        }
      }
      return null;
    } else {
      return parent;
    }
  }

  @SuppressLint("NewApi")
  public static Point getScreenDimension(Activity activity) {
    // Only the first call measures, so the activity passed to any later call is ignored.
    if (screenDimensions == null) {
      Display display = activity.getWindowManager().getDefaultDisplay();

      screenDimensions = new Point();

      // On older versions the cached point keeps its initial (0, 0).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        display.getRealSize(screenDimensions);
      }
    }
    return screenDimensions;
  }

  /**
   * Return an int value representing the screen orientation of the activity
   */
  @SuppressLint("NewApi")
  private static int getScreenOrientation(Activity activity) {

    Display display = activity.getWindowManager().getDefaultDisplay();
    int rot = display.getRotation();

    @SuppressWarnings("deprecation")
    Display disp = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics dm = new DisplayMetrics();
    disp.getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;
    int orientation;

    // The test holds when the device's natural orientation is portrait, meaning tall at 0 or 180
    // degrees and wide at 90 or 270; otherwise the device is treated as naturally landscape and
    // the rotations map the other way. A 1280x800 display at ROTATION_0 fails the test and becomes
    // landscape, and a square display always takes the landscape branch.
    if (((rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) && height > width)
        || ((rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) && width > height)) {

      if (rot == Surface.ROTATION_0) {
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
      else if (rot == Surface.ROTATION_90) {
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      }
      else if (rot == Surface.ROTATION_180) {
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      }
      else if (rot == Surface.ROTATION_270) {
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      }
      else {
        Logging.logError(TAG, "Unknown screen orientation. Defaulting to portrait.");
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
    }
    else {

      if (rot == Surface.ROTATION_0) {
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      }
      else if (rot == Surface.ROTATION_90) {
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
      else if (rot == Surface.ROTATION_180) {
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      }
      else if (rot == Surface.ROTATION_270) {
        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      }
      else {
        Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      }
    }
    return orientation;
  }

  @SuppressLint("NewApi")
  public static String getScreenOrientationLog(Activity activity) {
    String orientation = "UNKNOWN";
    // getScreenOrientation only returns one of the four cases below, so "UNKNOWN" stays only if
    // that changes.
    int screenOrientation = getScreenOrientation(activity);

    switch (screenOrientation) {
      case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        orientation = "SCREEN_ORIENTATION_LANDSCAPE";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        orientation = "SCREEN_ORIENTATION_PORTRAIT";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
        orientation = "SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
        orientation = "SCREEN_ORIENTATION_REVERSE_PORTRAIT";
        break;
    }
    return orientation;
  }

  /**
   * Returns the system UI flags to execute immersive full screen on the supported OS version.
   * @return int
   */
  public static int getSystemUIFlags() {
    // Below API 19 a different flag set is returned; enableImmersive passes whichever value this
    // gives straight to setSystemUiVisibility.
    return Build.VERSION.SDK_INT < 19 ? 1798 : 5894;
  }

  public static Point getViewDimension(View view) {
    // Returns the on-screen bottom-right corner rather than the size: a view at (100, 50)
    // measuring 200x80 gives (300, 130).
    int[] loc = new int[]{0, 0};
    view.getLocationOnScreen(loc);
    return new Point(loc[0] + view.getWidth(), loc[1] + view.getHeight());
  }

  public static void postOnMainThread(Runnable task) {
    // Each call makes a new Handler on the main looper, so the task is queued and runs later even
    // when called from the main thread.
    Handler h = new Handler(Looper.getMainLooper());
    h.post(task);
  }
}
