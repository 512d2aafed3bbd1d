/*
 * Tests the settings and promo tiles, each an ImageView added beside the game view. Tiles are
 * found among the siblings of the content's deepest leaf view. The settings tile is checked for
 * its top-right placement, the one-second tap guard, dimming when disabled, and hiding. It is also
 * checked for a change made from another thread just before the game closes. The promo tile
 * downloads its image from a loopback HttpServer, slides up into view fully opaque, reports taps,
 * and slides back down when hidden. Native graphics mode makes bitmaps encode and decode for real,
 * so the served PNG has true dimensions.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.activity.RenraTiaUnityPlayerActivity;
import com.renratia.crosspromo.PromoTile;
import com.renratia.settings.SettingsTile;
import com.renratia.utils.ViewUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TilesTest {

    /**
     * It idles first so that posted view additions have landed. It then returns the first
     * ImageView beside the leaf view, or null if none has been added.
     */
    private static ImageView tile(RenraTiaUnityPlayerActivity game) {
        ShadowLooper.idleMainLooper();
        ViewGroup root = (ViewGroup) ViewUtil.getLeafView(game.findViewById(android.R.id.content)).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ImageView) {
                return (ImageView) root.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * This gives the window a real 800 by 480 layout, which the tile positions and slide distances
     * depend on.
     */
    private static void layout(RenraTiaUnityPlayerActivity game) {
        View decor = game.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 800, 480);
    }

    /**
     * These are calls recorded through Game.unity(); both the settings and the promo tap messages
     * contain "Tap, OK".
     */
    private static long taps() {
        return Game.unity().stream().filter(call -> call.contains("Tap, OK")).count();
    }

    @Test
    public void settingsTileShowsTopRightAndSendsTapsOncePerSecond() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        SettingsTile settings = new SettingsTile(game);
        settings.ShowSettingsTile();
        ImageView tile = tile(game);
        assertNotNull(tile.getDrawable());
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) tile.getLayoutParams()).gravity);
        layout(game);

        // The one-second guard runs on the wall clock.
        tile.performClick();
        assertEquals(0, taps());
        Thread.sleep(1100);
        // After 1.1 s the first of these two clicks passes. The second comes within a second of it
        // and is dropped, which leaves a count of 1.
        tile.performClick();
        tile.performClick();
        // The first recorded call must be the settings tap message, built by Game.message from the
        // receiver, method and "OK".
        assertEquals(Game.message("TocaGrowTool", "OnSettingsTap", "OK"), Game.unity().get(0));
        assertEquals(1, taps());

        // Waiting another 1.1 s means the guard is no longer what blocks the click below. Idling
        // applies the posted dim, so alpha reads 0.5, and a disabled tile sends no tap.
        settings.setEnabled(false);
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper();
        assertEquals(0.5f, tile.getAlpha(), 0f);
        tile.performClick();
        assertEquals(1, taps());

        // Hiding is also posted, so the looper must idle before the tile reads GONE.
        settings.HideSettingsTile();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, tile.getVisibility());
    }

    @Test
    public void tileChangedFromUnitysThreadAsTheGameClosesIsLeftAlone() throws Exception {
        ActivityController<RenraTiaUnityPlayerActivity> controller = Robolectric.buildActivity(RenraTiaUnityPlayerActivity.class).setup();
        final SettingsTile settings = new SettingsTile(controller.get());
        settings.ShowSettingsTile();
        ShadowLooper.idleMainLooper();
        // setEnabled runs on another thread, and join makes sure its change is queued before the
        // activity is destroyed.
        Thread unity = new Thread(() -> settings.setEnabled(false));
        unity.start();
        unity.join();
        // There is no assertion; the test passes if running the queued change against the
        // destroyed activity throws nothing.
        controller.pause().stop().destroy();
        // The change posted before the close finds no tile and leaves it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void promoTileDownloadsItsImageSlidesUpAndSendsTaps() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/promo.png", exchange -> {
            // The length header matches the exact byte count written next.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            RenraTiaUnityPlayerActivity game = Game.start();
            layout(game);
            PromoTile promo = new PromoTile(game);
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            // A failed image leaves the next show request free to try again.
            promo.ShowPromoTile(site + "/missing.png");
            ImageView tile = tile(game);
            // This polls for up to 5 s (100 tries of 50 ms). Each pass idles the looper so a
            // finished download can be applied, then asks for the good image again.
            for (int i = 0; i < 100 && tile.getDrawable() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                promo.ShowPromoTile(site + "/promo.png");
            }
            // An intrinsic width of 120 shows that the served PNG is what the tile displays.
            assertEquals(120, tile.getDrawable().getIntrinsicWidth());
            // bottom is the parent's height as ViewUtil reports it. Once the slide ends, the
            // tile's top must be 60 px, the image height, above it.
            int bottom = ViewUtil.getViewDimension((View) tile.getParent()).y;
            layout(game);
            // Pre-draw callbacks are fired by hand, then 3 s of looper time lets the slide run to
            // its end.
            tile.getViewTreeObserver().dispatchOnPreDraw();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(bottom - 60, tile.getY(), 1f);
            // Shown fully opaque: the view's alpha, and the image's own.
            assertEquals(1f, tile.getAlpha(), 0f);
            assertEquals(255, tile.getImageAlpha());

            // The one-second wait clears the tap guard, so this single click is sent.
            Thread.sleep(1000);
            tile.performClick();
            assertEquals(Game.message("TocaGrowTool", "OnPromoTap", "OK"), Game.unity().get(0));

            promo.HidePromoTile();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Back down to the bottom edge, out of sight.
            assertTrue(tile.getY() >= bottom);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
