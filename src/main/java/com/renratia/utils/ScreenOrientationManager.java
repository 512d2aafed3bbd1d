/*
 * Reads the "screenorientation" resource string, turns it into a ScreenOrientation constant and
 * asks the given activity to use the matching Android orientation. The resource text is trimmed
 * and upper-cased before lookup, so a value such as " sensor_landscape " resolves to
 * SENSOR_LANDSCAPE. The requested value comes from the switch, not from the enum's getValue, so
 * the two stay equal only because both name the same ActivityInfo constants.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.renratia.Logging;

public class ScreenOrientationManager {

  private static final String TAG = ScreenOrientationManager.class.getSimpleName();

  public static void setScreenOrientation(Activity activity) {

    String screenOrientationName = ResourceUtil.getResourceString(activity, "screenorientation");

    // Can throw if the string in 'screenorientation' does not match any of the enum members.
    ScreenOrientation screenOrientation = ScreenOrientation.valueOf(screenOrientationName.trim().toUpperCase());

    // All four enum members have their own case, so the default branch is reached only if a member
    // is added to the enum without a case here.
    switch (screenOrientation) {
      case SENSOR_LANDSCAPE:
        Logging.log(TAG, "Setting orientation to sensor_landscape.");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        break;
      case SENSOR_PORTRAIT:
        Logging.log(TAG, "Setting orientation to sensor_portrait.");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        break;
      case PORTRAIT:
        Logging.log(TAG, "Setting orientation to portrait.");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case SENSOR:
        Logging.log(TAG, "Setting orientation to sensor.");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        break;
      default:
        Logging.log(TAG, "Failed to find suitable screenOrientation for: " + screenOrientation);
    }
  }

  /**
   * Each member carries the ActivityInfo orientation constant it stands for, which getValue
   * returns.
   */
  public enum ScreenOrientation {
    SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
    SENSOR_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
    SENSOR_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    private final int value;

    private ScreenOrientation(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}
