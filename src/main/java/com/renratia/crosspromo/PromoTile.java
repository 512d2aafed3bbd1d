/*
 * Shows an image downloaded from a URL in the bottom-right corner of the activity's root container
 * and forwards taps on it to Unity. ShowPromoTile creates the ImageView on the UI thread, or
 * reuses it, and starts an AsyncTask download. On success, remeasure sizes and places the tile and
 * waits for layout. Then animate slides it up from the bottom edge with a rebound spring.
 * HidePromoTile springs it back below the edge. The shared isShowingTile flag blocks overlapping
 * show requests and lets a late download be discarded after a hide.
 */
package com.renratia.crosspromo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.facebook.rebound.SpringSystem;
import com.renratia.Logging;
import com.renratia.utils.TileAnimationSpring;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.Tile;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PromoTile extends Tile {

    private final static String TAG = "PromoTile";

    /**
     * Minimum milliseconds between two forwarded taps. With lastClick at 5000, a tap at 5600 is
     * dropped and a tap at 6000 is sent.
     */
    private final static int CLICK_THRESHOLD = 1000;

    /**
     * Handed to TileAnimationSpring and true on devices below API 19.
     */
    private Boolean legacyFrameLayout = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    /**
     * Starts at construction time, so a tap within the first second after this object is built is
     * ignored.
     */
    private long lastClick = System.currentTimeMillis();

    private TileAnimationSpring springListener;
    /**
     * Set while doInBackground runs and cleared when onPostExecute handles the result.
     */
    private AtomicBoolean isLoadingImage = new AtomicBoolean(false);
    /**
     * True from an accepted show until a hide or a failed download. It rejects repeated show
     * calls, and onPostExecute checks it to drop an image that arrives after a hide.
     */
    private AtomicBoolean isShowingTile = new AtomicBoolean(false);

    boolean clickable = true;

    public PromoTile(Activity activity) {
        this.activity = activity;
        init();
    }

    public void ShowPromoTile(final String url) {
        Logging.log(TAG, "PromoTile.ShowPromoTile(): ShowPromoTile called with url: " + (url != null ? url : "null") + ".");
        logState(TAG);
        // Taps are enabled even when the request is rejected below because a show is already in
        // progress.
        isEnabled = true;
        // If we are running some kind of animation to show or hide the tile, do nothing.
        // If the tile is visible (either fully down, or somewhere in between, don't call showTile
        if(isShowingTile.get() || tileIsVisible()) {
            Logging.log(TAG, "ShowPromoTile wont show tile. isShowingTile = " + isShowingTile + ", tileIsVisible: " + tileIsVisible());
            return;
        }
        Logging.log(TAG, "isShowingTile sets to true...");
        // Set on the calling thread before posting, so a second call arriving before the runnable
        // executes is already rejected.
        isShowingTile.set(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                Logging.log(TAG, "PromoTile run...");
                logState(TAG);
                // The ImageView is created once and stays in the root container. Later shows only
                // replace its image.
                if(tile == null) {
                    Logging.log(TAG, "PromoTile.ShowPromoTile(): Adding new tile to root view.");
                    tile = new ImageView(activity);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tile.setLayoutParams(layoutParams);
                    tile.setScaleType(ImageView.ScaleType.CENTER);
                    tile.setBackgroundColor(Color.TRANSPARENT);
                    // Starts fully transparent; remeasure makes it opaque only after a bitmap has
                    // been decoded.
                    tile.setAlpha(0f);
                    tile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isEnabled) {
                                Logging.log(TAG, "Tile is not enabled. Ignoring click.");
                                return;
                            }
                            long clickTime = System.currentTimeMillis();
                            if (clickTime - lastClick >= CLICK_THRESHOLD) {
                                Logging.log(TAG, String.format("Promo icon clicked. clickTime: %s, threshold: %s, lastClick: %s", clickTime, CLICK_THRESHOLD, lastClick));
                                lastClick = clickTime;
                                UnityMessenger.sendMessage("TocaGrowTool", "OnPromoTap", "OK");
                            } else {
                                Logging.log(TAG, "Click on promo icon to close to previous one. Ignoring this...");
                            }
                        }
                    });
                    getRootContainer().addView(tile);
                } else {
                    Logging.log(TAG, "PromoTile.ShowPromoTile(): Tile already existed. Running with old one.");
                }
                // Every show starts a fresh download, even with a reused tile. The result is
                // applied in onPostExecute on the UI thread.
                new DownloadImageTask(tile).execute(url);
            }
        });
    }

    public void HidePromoTile() {
        logState(TAG);
        // Cleared before the visibility check, so a download still in flight discards its image
        // even if the tile never appeared.
        isShowingTile.set(false);
        if ( !activityIsAlive || !tileIsVisible() ) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Springs from the tile's current Y to the container's height, which puts the tile
                // just below the bottom edge.
                animate((int) tile.getY(), ViewUtil.getViewDimension(getRootContainer()).y);
            }
        });
    }

    // ==================================================================================
    // Utility and helper methods
    // ==================================================================================

    private void init() {

    }

    /**
     * The spring system, the spring and the listener are created on first use and reused
     * afterwards; later calls only give the listener new endpoints. Moving up (startY greater than
     * endY) runs the spring from 1 to 0, and moving down runs it from 0 to 1.
     */
    private void animate(final int startY, final int endY) {
        Logging.log(TAG, "Preparing to animate Promotile from " + startY + " to " + endY);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (springSystem == null)
                        springSystem = SpringSystem.create();
                    if (spring == null)
                        spring = springSystem.createSpring();
                    if (springListener == null) {
                        springListener = new TileAnimationSpring(tile, startY, endY, legacyFrameLayout);
                    }
                    else {
                        springListener.setStartAndEndY(startY, endY);
                    }
                    // The tile is placed at startY first, so the motion begins there wherever
                    // remeasure or an earlier animation left it.
                    tile.setY(startY);
                    spring.setCurrentValue(startY > endY ? 1 : 0);
                    spring.addListener(springListener);
                    spring.setEndValue(startY > endY ? 0 : 1);
                } catch (Exception e) {
                    Logging.logErrorWithException(TAG, "Exception while animating. " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Sets the tile to the bitmap's pixel size and puts it in the bottom-right corner, then waits
     * for layout before sliding it in. For example, a 1080x1920 container and a 200x100 bitmap
     * place the tile at x 880, y 1820.
     */
    private void remeasure(final int bitmapWidth, final int bitmapHeight) {
        Logging.log(TAG, "remeasure(" + bitmapWidth + ", " + bitmapHeight + ")");
        if ( tile != null ) {
            final Point screenDimensions = ViewUtil.getViewDimension(getRootContainer());

            tile.getLayoutParams().height = bitmapHeight;
            tile.getLayoutParams().width = bitmapWidth;

            // Counts pre-draw passes that still report no size. After more than 1000 of them the
            // listener removes itself and no animation starts.
            final AtomicInteger count = new AtomicInteger(0);

            Logging.log(TAG, String.format("In remeasure. Window x: %s, y: %s. Tile x: %s, y: %s, w: %s, h: %s. bitmapW: %s, bitmapH: %s",
                    screenDimensions.x, screenDimensions.y, tile.getX(), tile.getY(),
                    tile.getWidth(), tile.getHeight(), bitmapWidth, bitmapHeight));

            tile.setVisibility(View.VISIBLE);
            tile.setAlpha(1f);
            tile.setX(screenDimensions.x - bitmapWidth);
            tile.setY(screenDimensions.y - bitmapHeight);

            tile.bringToFront();
            // Width and height stay 0 until a layout pass applies the new params, so the slide
            // distance is measured in a pre-draw callback.
            tile.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if( tile.getWidth() <= 0 || tile.getHeight() <= 0 ) {
                        Logging.log(TAG, "onPreDraw #" + count.get() + ". Still no height on tile.");
                        if ( count.incrementAndGet() > 1000 ) {
                            tile.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                        // Wait for a later pre-draw, once the tile has been laid out.
                        return true;
                    }
                    // Removed before animating, so the slide starts only once.
                    tile.getViewTreeObserver().removeOnPreDrawListener(this);

                    Logging.log(TAG, String.format("In preDraw. Window x: %s, y: %s. Tile x: %s, y: %s, w: %s, h: %s",
                            screenDimensions.x, screenDimensions.y, tile.getX(), tile.getY(),
                            tile.getWidth(), tile.getHeight()));
                    // Slide the tile up from the bottom edge of the screen
                    int startY = screenDimensions.y;
                    // Starts just below the bottom edge and ends with the tile's bottom on that
                    // edge. A 1920 container and a 100-pixel tile slide from 1920 to 1820.
                    int endY = startY - tile.getHeight();

                    Logging.log(TAG, "Calling animate(" + startY + ", " + endY + ")");

                    animate(startY, endY);

                    return true;
                }
            });
        }
    }

    /**
     * The download runs off the UI thread. onPostExecute runs on the UI thread, so it may touch
     * the view.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        /**
         * Holds the download's exception for onPostExecute, since doInBackground returns null both
         * on failure and on undecodable data.
         */
        private Throwable error;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... urls) {
            isLoadingImage.set(true);
            Logging.log(TAG, "Loading image in background.");
            String url = urls[0];
            Bitmap bitmap = null;
            // try-with-resources closes the stream. decodeStream returns null for data it cannot
            // decode, and that case is handled separately below.
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
                Logging.log(TAG, "PromoTile.DownloadImageTask.doInBackground. Bitmap decoded.");
            } catch (Exception e) {
                error = e;
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A hide arrived during the download, so the image is discarded and the view is left
            // untouched.
            if (!isShowingTile.get()) {
                isShowingTile.set(false);
                isLoadingImage.set(false);
                return;
            }

            isLoadingImage.set(false);
            // Without an image the tile is put away, so a later show request may try again.
            if ( error != null ) {
                Logging.logErrorWithException(TAG, "Exception while loading bitmap.", error);
                isShowingTile.set(false);
                imageView.setVisibility(View.GONE);
                return;
            }
            if ( result == null ) {
                Logging.log(TAG, "Could not decode bitmap.");
                isShowingTile.set(false);
                imageView.setVisibility(View.GONE);
                return;
            }

            imageView.setImageBitmap(result);
            Logging.log(TAG, String.format("PromoTile.DownloadImageTask.onPostExecute(): " +
                    "Height: %s, Width: %s, ByteCount: %s, Density: %s", result.getHeight(),
                    result.getWidth(), result.getByteCount(), result.getDensity()));
            // The tile is laid out at the bitmap's pixel dimensions.
            remeasure(result.getWidth(), result.getHeight());
        }
    }
}
