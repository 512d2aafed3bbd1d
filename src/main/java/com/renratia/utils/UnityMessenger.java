/*
 * Forwards a method name and a string argument from Android to a Unity game object through
 * UnityPlayer.UnitySendMessage, logging every call first. The constants provide the receiving
 * object's name and the names of the methods it is asked to run, covering video and web view
 * appear and disappear events, taps, errors and audio focus changes. A caller picks one controller
 * name and one method name from these constants and passes them along with the payload.
 */
package com.renratia.utils;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

/**
 * <code>UnityMessenger</code> sends messages from Android to Unity.
 */
public class UnityMessenger {

  private static final String TAG = UnityMessenger.class.getSimpleName();

  /**
   * Unity delivers the message to the game object with this exact name, so it must match the
   * object's name in the running scene.
   */
  public static final String GO_CONTROLLER =  "TocaGrowTool";

  public static final String CONTROLLER_INVOKE_ON_VIDEO_APPEAR = "InvokeOnVideoWillAppear";
  public static final String CONTROLLER_INVOKE_ON_VIDEO_DISAPPEAR = "InvokeOnVideoDidDisappear";
  public static final String CONTROLLER_AUDIOFOCUS_GAIN_MESSAGE = "AUDIOFOCUS_GAIN";
  public static final String CONTROLLER_AUDIOFOCUS_LOSS_MESSAGE = "AUDIOFOCUS_LOSS";
  public static final String CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK = "OnWebViewCustomLink";
  public static final String CONTROLLER_INVOKE_ON_WEB_VIEW_WILL_APPEAR = "InvokeOnWebViewWillAppear";
  public static final String CONTROLLER_INVOKE_ON_WEB_VIEW_DID_DISAPPEAR = "InvokeOnWebViewDidDisappear";
  public static final String CONTROLLER_INVOKE_ON_PROMO_WEB_VIEW_WILL_APPEAR = "InvokeOnPromoWebViewWillAppear";
  public static final String CONTROLLER_INVOKE_ON_PROMO_WEB_VIEW_DID_DISAPPEAR = "InvokeOnPromoWebViewDidDisappear";
  public static final String CONTROLLER_INVOKE_ON_PARENTS_WEB_VIEW_WILL_APPEAR = "InvokeOnParentsWebViewWillAppear";
  public static final String CONTROLLER_INVOKE_ON_PARENTS_WEB_VIEW_DID_DISAPPEAR = "InvokeOnParentsWebViewDidDisappear";
  public static final String CONTROLLER_ON_SETTINGS_TAP = "OnSettingsTap";
  public static final String CONTROLLER_ON_PROMO_TAP = "OnPromoTap";
  public static final String CONTROLLER_ON_PARENTS_TAP = "OnParentsTap";
  public static final String CONTROLLER_ON_SETTINGS_ERROR = "OnSettingsError";
  public static final String CONTROLLER_ON_PROMO_ERROR = "OnPromoError";
  public static final String CONTROLLER_ON_PARENTS_ERROR = "OnParentsError";
  public static final String CONTROLLER_ON_AUDIOFOCUS_CHANGE = "OnAudioFocusChange";


  /**
   * Sends a message to Unity.
   */
  public static void sendMessage(String controllerName, String methodName, String value) {

    // The "null" text is only for the log line; Unity still receives the original value, even when
    // it is null.
    String safeValue = (value != null) ? value : "null";
    Logging.log(TAG, "sendMessage(" + controllerName + ", " + methodName + ", '" + safeValue + "')");
    UnityPlayer.UnitySendMessage(controllerName, methodName, value);

  }

}
