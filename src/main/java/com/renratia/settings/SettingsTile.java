/*
 * Shows a settings icon in the top-right corner over the activity's content and forwards taps to
 * Unity as an OnSettingsTap message. The icon view is built lazily on the UI thread the first time
 * ShowSettingsTile runs and is attached beside the leaf view found under the content view. After
 * that it is only switched between VISIBLE and GONE, so Hide and Show can be called repeatedly
 * from any thread. The constructor registers the tile for activity lifecycle events, and each
 * resume re-requests layout of an existing icon that is not fully transparent.
 */
package com.renratia.settings;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.Tile;

public class SettingsTile extends Tile implements RenraTiaUnityInterface.LifecycleEventListener {

    private static final String TAG = "SettingsTile";
    boolean clickable = true;

    private String url;
    /**
     * Starts at construction time, so a tap within the first second after the tile is created is
     * also ignored by the click debounce.
     */
    private long lastClick = System.currentTimeMillis();

    public SettingsTile(Activity activity) {
        this.activity = activity;
        url = null;

        init();
    }

    private void init() {
        // Lifecycle callbacks are registered only when a RenraTiaUnityInterface is found for the
        // activity. Without one, onActivityResume never reaches this tile.
        RenraTiaUnityInterface unityInterface = RenraTiaUnityInterface.getInstanceFromActivity(activity);

        if (unityInterface != null) {

            unityInterface.addLifecycleEventListener(this);
        }
    }

    /**
     * Skips a missing or fully transparent icon; otherwise posts invalidate and requestLayout to
     * the UI thread so the view is redrawn and measured again after the activity resumes.
     */
    private void relayout() {

        if (tile == null || tile.getAlpha() <= 0)
            return;

        activity.runOnUiThread(new Runnable() {

            public void run() {
                tile.invalidate();
                tile.requestLayout();
            }
        });
    }

    public void HideSettingsTile() {

        Logging.log(TAG, "HideSettingsTile called.");
        // Nothing to do if the activity is gone or the icon is already hidden; GONE keeps the view
        // attached, so ShowSettingsTile can reuse it.
        if (!activityIsAlive || !tileIsVisible())
            return;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Logging.log(TAG, "Hiding Settingstile on UI Thread.");
                tile.setVisibility(View.GONE);
            }
        });
    }

    public void ShowSettingsTile() {

        Logging.log(TAG, "SettingsTile.ShowSettingsTile(): ShowSettingsTile called.");
        // When the icon is already visible or the activity is dead, only the inherited state is
        // logged.
        if (!activityIsAlive || tileIsVisible()) {
            logState(TAG);
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Logging.log(TAG, "SettingsTile.ShowSettingsTile(): Adding tile to root view.");
                // The view is created only once; later calls skip this block and just make the
                // existing view visible again.
                if (tile == null) {

                    Logging.log(TAG, "SettingsTile.ShowSettingsTile(): Initializing tile: " + url);
                    tile = new ImageView(activity);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // applyDimension multiplies the dp value by the screen density and the cast
                    // truncates: at density 2.0 the margin is 20 px and the padding below is 8 px;
                    // at density 1.5 they are 15 px and 6 px.
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
                    params.setMargins(margin, margin, margin, margin);
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    tile.setLayoutParams(params);

                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics());
                    tile.setPadding(padding, padding, padding, padding);
                    tile.setScaleType(ImageView.ScaleType.CENTER);
                    tile.setBackgroundColor(Color.TRANSPARENT);
                    tile.setImageResource(R.drawable.settings);
                    tile.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Ignore clicks within a second of the last accepted one
                            if (System.currentTimeMillis() - lastClick < 1000)
                                return;
                            // The timestamp is updated before the enabled check, so a tap on a
                            // disabled tile also restarts the one-second window.
                            lastClick = System.currentTimeMillis();
                            if (!isEnabled) {
                                Logging.log(TAG, "Tile not enabled, ignoring click.");
                                return;
                            }

                            Logging.log(TAG, "SettingsTile clicked!");
                            UnityMessenger.sendMessage("TocaGrowTool", "OnSettingsTap", "OK");
                        }
                    });

                    ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);

                    View leafView = ViewUtil.getLeafView(contentView);
                    Logging.log(TAG, "Fetched leaf view");
                    // The tile is attached to the leaf view's parent and is added last among its
                    // children.
                    ViewGroup tileContainer = (ViewGroup) leafView.getParent();
                    tileContainer.addView(tile);
                    Logging.log(TAG, "Tile added to tileContainer.");
                }

                tile.setVisibility(View.VISIBLE);
                // A tile added in this same pass has not been laid out yet, so these sizes can
                // read 0 on the first show.
                int height = tile.getHeight();
                int width = tile.getWidth();
                Logging.log(TAG, "Settings tile. Calling animate. Current dimensions h: " + height + ", w: " + width);
            }
        });
    }

    @Override
    public void onActivityResume () {

        Logging.log(TAG, "onActivityResume()");
        if (tile != null)
            relayout();
    }

    @Override
    public void onActivityPause () {

        Logging.log(TAG, "onActivityResume()");
    }

    @Override
    public void onActivityDestroy () {

        Logging.log(TAG, "onActivityResume()");
    }
}
