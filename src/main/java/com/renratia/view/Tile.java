/*
 * A base for an on-screen image tile whose enabled state and visibility follow the host activity's
 * lifecycle. The constructor registers with the Unity interface of the current activity: pause and
 * resume toggle activityIsAlive, and destroy also drops tile and activity. setEnabled styles the
 * tile on the UI thread only while both references exist and the activity is alive. tileIsVisible
 * and logState use the root container found through the activity, so they need activity to be set.
 */
package com.renratia.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import static com.renratia.Logging.log;

public class Tile {
  protected ImageView tile;
  protected Spring spring;
  protected SpringSystem springSystem;
  protected Activity activity;
  protected Boolean activityIsAlive = true;
  protected Boolean isEnabled = true;

  public Tile() {
    // If no interface is found, no listener is added, and activityIsAlive then stays true whatever
    // the activity does.
    final RenraTiaUnityInterface instance = RenraTiaUnityInterface.getInstanceFromActivity(UnityPlayer.currentActivity);
    if (instance != null) {
      instance.addLifecycleEventListener(new RenraTiaUnityInterface.LifecycleEventListener() {
        @Override
        public void onActivityResume() {
          activityIsAlive = true;
        }

        @Override
        public void onActivityPause() {
          activityIsAlive = false;
        }

        @Override
        public void onActivityDestroy() {
          activityIsAlive = false;
          tile = null;
          activity = null;
        }
      });
    } else {
      log(getClass().getSimpleName(), "Failed to set LifeCycleEventListener for Activity. Class name: " + UnityPlayer.currentActivity.getClass().getSimpleName());
    }

  }

  protected ViewGroup getRootContainer() {
    // Returns the parent of the view that ViewUtil.getLeafView picks under the activity's content
    // view. activity must be non-null here.
    return (ViewGroup) ViewUtil.getLeafView(activity.findViewById(android.R.id.content)).getParent();
  }

  protected void logState(String tag) {
    final String activityStatus = activityIsAlive ? "true" : "false";
    final String tileStatus = tile == null ? "null" : "exists";
    final String isVisible = tileIsVisible() ? "true" : "false";

    String strMsg = String.format("Activity is alive: %s, tile: %s, isVisible: %s, ", activityStatus, tileStatus, isVisible);
    strMsg += String.format("ScreenDimension x: %s, y: %s",   ViewUtil.getScreenDimension(UnityPlayer.currentActivity).x,  ViewUtil.getScreenDimension(UnityPlayer.currentActivity).y);

    if (tile != null) {
      strMsg += String.format("Tile x: %s, y: %s, h: %s, w: %s, visible: %s, alpha: %s",
              tile.getX(),
              tile.getY(),
              tile.getHeight(),
              tile.getWidth(),
              tile.getVisibility() == View.VISIBLE,
              tile.getAlpha());
    } else {
      strMsg += "Tile is null.";
    }
    log(tag, strMsg);
  }

  public void setEnabled(final boolean enabled) {
    log(getClass().getSimpleName(), "setEnabled(" + enabled + ") called.");
    // Calls that repeat the current value do nothing. isEnabled changes even when the tile cannot
    // be restyled now, so setEnabled(false) while paused leaves the alpha unchanged, and another
    // setEnabled(false) after resuming returns here without touching it.
    if (enabled != isEnabled) {
      isEnabled = enabled;
      if (tile != null && activityIsAlive && activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The activity may have been destroyed since this was posted.
            if (tile == null) {
              return;
            }
            // An enabled tile is fully opaque and a disabled one is half transparent.
            if (enabled) {
              log(getClass().getSimpleName(), "Setting alpha to 1.0f");
              tile.setAlpha(1.0f);
            } else {
              log(getClass().getSimpleName(), "Setting alpha to 0.5f");
              tile.setAlpha(0.5f);
            }
            log(getClass().getSimpleName(), "Tile enabled: false. Invalidating.");
            tile.invalidate();
          }
        });
      }
    }

  }

  /**
   * The tile counts as visible only if it exists, is VISIBLE, and its top edge lies above the root
   * container's height; with a root 1920 px high, a tile at y 2000 is not visible.
   */
  protected Boolean tileIsVisible() {
    return tile != null &&
            tile.getVisibility() == View.VISIBLE &&
            tile.getY() < ViewUtil.getViewDimension(getRootContainer()).y;
  }

}
