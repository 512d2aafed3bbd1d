/*
 * Covers each way a video is shown. NativeBridge.PlayMovieAsView lays a TextureView overlay over
 * the game view, or starts VideoCallbackActivity when the current activity is not the game;
 * PlayIntroMovie starts VideoCallbackActivity too. VideoTextureActivity, VideoActivity and
 * VideoPlaybackActivity are also tested on their own. Robolectric's ShadowMediaPlayer plays only
 * files registered with media info, and a create listener records every player so tests can read
 * its position and state. Surfaces are reported ready by calling the TextureView's listener by
 * hand, which is when a player gets made. The order of Game.unity() shows the Unity messages and
 * the pause and resume around an overlay.
 */
package com.renratia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.renratia.activity.RenraTiaUnityPlayerActivity;
import com.renratia.activity.VideoActivity;
import com.renratia.activity.VideoCallbackActivity;
import com.renratia.activity.VideoPlaybackActivity;
import com.renratia.activity.VideoTextureActivity;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * These eight bytes are written as clip content, and copies are compared against them byte for
     * byte.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
    /** The media players made in this test, oldest first. */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /**
     * JUnit makes a new test instance for each test, so players holds only this test's players,
     * and players.get(0) is the first one made.
     */
    @Before
    public void keepPlayers() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static File playable(File file) {
        // The media info gives a 10000 ms duration and no preparation delay. Without it the shadow
        // cannot play the path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return file;
    }

    private static File writeClip(File file) throws Exception {
        // mkdirs lets clips go into folders that do not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), CLIP);
        return playable(file);
    }

    private static void surfaceReady(Activity activity) {
        TextureView surface = activity.findViewById(R.id.video_texture_surface);
        // This calls the listener with a new SurfaceTexture at 800 by 480, in place of the
        // system's report that the surface is ready.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 800, 480);
    }

    /** How many video overlays the game view holds. */
    private static int overlays(Activity activity) {
        // This counts the leaf's siblings with the overlay container id, so any count above 1
        // means a duplicate overlay.
        ViewGroup root = (ViewGroup) ViewUtil.getLeafView(activity.findViewById(android.R.id.content)).getParent();
        int count = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            count += root.getChildAt(i).getId() == R.id.video_texture_container ? 1 : 0;
        }
        return count;
    }

    @Test
    public void movieAsViewOverlaysTheGameAndCloseButtonResumesUnity() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        File clip = writeClip(new File(game.getFilesDir(), "clip.mp4"));
        NativeBridge.getInstance().PlayMovieAsView("clip.mp4", 0f, 0f, 0f, 1f, 1f, 1, true, true, false, true, true);
        // A second call within a second is dropped.
        NativeBridge.getInstance().PlayMovieAsView("clip.mp4", 0f, 0f, 0f, 1f, 1f, 1, true, true, false, true, true);
        ShadowLooper.idleMainLooper();
        // Two calls give one overlay. Unity was told the video will appear, then paused, in that
        // order.
        assertEquals(1, overlays(game));
        assertEquals(Arrays.asList(Game.message("TocaGrowTool", "InvokeOnVideoWillAppear", "ok"), "pause()"), Game.unity());

        // The player is made only once the surface is ready, so players is empty before this line.
        surfaceReady(game);
        ShadowLooper.idleMainLooper();
        // The volume is no start position: the movie plays from its start.
        assertEquals(0, players.get(0).getCurrentPosition());
        // The close button removes the overlay. The resume() and disappear message follow the
        // first two recorded calls as entries 2 and 3.
        game.findViewById(R.id.video_texture_close).performClick();
        assertEquals(0, overlays(game));
        assertEquals(Arrays.asList("resume()", Game.message("TocaGrowTool", "InvokeOnVideoDidDisappear", "ok")),
                Game.unity().subList(2, 4));
        // Closing must not delete the clip from the files dir.
        assertTrue(clip.exists());
    }

    @Test
    public void backClosesTheMovieOverlay() {
        RenraTiaUnityPlayerActivity game = Game.start();
        // No clip was written, yet the overlay is still added before any surface exists. Back
        // removes the overlay and leaves the game running.
        NativeBridge.getInstance().PlayMovieAsView("clip.mp4", 1f, 1f, 1f, 1f, 0f, 2, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, overlays(game));
        game.onBackPressed();
        assertEquals(0, overlays(game));
        assertTrue(Game.unity().contains(Game.message("TocaGrowTool", "InvokeOnVideoDidDisappear", "ok")));
        assertTrue(!game.isFinishing());
    }

    @Test
    public void movieAsViewStaysAfterItsEndUnlessAskedToClose() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        writeClip(new File(game.getFilesDir(), "clip.mp4"));
        // With false as the last argument, idling 11 s, past the 10 s duration, must still leave
        // the overlay on screen.
        NativeBridge.getInstance().PlayMovieAsView("clip.mp4", 1f, 1f, 1f, 1f, 0f, 1, false);
        ShadowLooper.idleMainLooper();
        surfaceReady(game);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(1, overlays(game));
    }

    @Test
    public void resumedMovieGoesOnFromWhereItIsAfterALaterSurfaceChange() throws Exception {
        // lastVideoOpen is reset to 0 so an earlier test's call cannot make this one look like a
        // repeat within a second.
        Game.resetStatic(NativeBridge.class, "lastVideoOpen", 0L);
        ActivityController<RenraTiaUnityPlayerActivity> controller = Robolectric.buildActivity(RenraTiaUnityPlayerActivity.class).setup();
        RenraTiaUnityPlayerActivity game = controller.get();
        writeClip(new File(game.getFilesDir(), "clip.mp4"));
        NativeBridge.getInstance().PlayMovieAsView("clip.mp4", 1f, 1f, 1f, 1f, 0f, 1, true);
        ShadowLooper.idleMainLooper();
        surfaceReady(game);
        // The player is prepared by create(); a device then reports it prepared, which starts it.
        shadowOf(players.get(0)).invokePreparedListener();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        controller.pause().resume();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // 2 s of play before the pause and 3 s after give 5000, so the pause and resume neither
        // restarted the movie nor lost time.
        assertEquals(5000, players.get(0).getCurrentPosition());
        // The controller's seek bar moves it on; turning the screen then keeps that place.
        players.get(0).seekTo(7000);
        ShadowLooper.idleMainLooper();
        TextureView surface = game.findViewById(R.id.video_texture_surface);
        // The swapped size of 480 by 800 stands for a screen rotation. The position must stay at
        // the 7000 it was seeked to.
        surface.getSurfaceTextureListener().onSurfaceTextureSizeChanged(new SurfaceTexture(0), 480, 800);
        ShadowLooper.idleMainLooper();
        assertEquals(7000, players.get(0).getCurrentPosition());
    }

    @Test
    public void movieFromTheExpansionFileIsCopiedToInternalStorage() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        // The expansion file is a zip in Android/obb named main.<version>.<package>.obb, and it
        // holds the clip under assets/.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.zallalio.tocacars/main.1.com.zallalio.tocacars.obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("assets/intro.mp4"));
            zip.write(CLIP);
        }
        // The copy's path is registered as playable before it exists, since the player opens the
        // copy and not the zip.
        File copy = playable(new File(game.getFilesDir(), "intro.mp4"));
        NativeBridge.getInstance().PlayMovieAsView("intro.mp4", 1f, 1f, 1f, 1f, 0f, 1, true);
        ShadowLooper.idleMainLooper();
        surfaceReady(game);
        // The copy in internal storage must hold exactly the zipped bytes.
        assertArrayEquals(CLIP, Files.readAllBytes(copy.toPath()));
        assertEquals(1, overlays(game));
    }

    @Test
    public void missingOrUnplayableMovieClosesTheOverlayAtOnce() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        NativeBridge.getInstance().PlayMovieAsView("missing.mp4", 1f, 1f, 1f, 1f, 0f, 1, true);
        ShadowLooper.idleMainLooper();
        surfaceReady(game);
        // With no file to play, the overlay is gone as soon as the surface is ready, and Unity
        // still gets the disappear message.
        assertEquals(0, overlays(game));
        assertTrue(Game.unity().contains(Game.message("TocaGrowTool", "InvokeOnVideoDidDisappear", "ok")));

        // A zero-length file with no media info registered cannot be played. The reset lets this
        // second call through the one-second drop.
        Files.write(new File(game.getFilesDir(), "broken.mp4").toPath(), new byte[0]);
        Game.resetStatic(NativeBridge.class, "lastVideoOpen", 0L);
        NativeBridge.getInstance().PlayMovieAsView("broken.mp4", 1f, 1f, 1f, 1f, 0f, 1, true);
        ShadowLooper.idleMainLooper();
        surfaceReady(game);
        assertEquals(0, overlays(game));
    }

    @Test
    public void withoutUnityInterfaceTheMoviePlaysInItsOwnActivity() {
        Game.start();
        Activity plain = Robolectric.setupActivity(Activity.class);
        // Once the current activity is a plain Activity, the movie goes to VideoCallbackActivity,
        // whose intent carries the name as given along with both flags set.
        UnityPlayer.currentActivity = plain;
        NativeBridge.getInstance().PlayMovieAsView("clip.mp4", 0.5f, 0.5f, 0.5f, 1f, 0f, 1, true, false, true, true, false);
        Intent started = shadowOf(plain).getNextStartedActivity();
        assertEquals(VideoCallbackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("clip.mp4", started.getStringExtra(VideoCallbackActivity.MOVIE_URI));
        assertTrue(started.getBooleanExtra(VideoCallbackActivity.ASPECT_FIT, false));
        assertTrue(started.getBooleanExtra(VideoCallbackActivity.IS_INTROMOVIE, false));
    }

    @Test
    public void introMovieIsCopiedFromAssetsAndATapClosesIt() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        // An asset name is enough. The activity copies the asset into its files dir and points the
        // VideoView at that copy.
        NativeBridge.getInstance().PlayIntroMovie("userContract.txt");
        Intent intent = shadowOf(game).getNextStartedActivity();
        VideoCallbackActivity intro = Robolectric.buildActivity(VideoCallbackActivity.class, intent).setup().get();

        File copy = new File(intro.getFilesDir(), "userContract.txt");
        assertTrue(copy.length() > 0);
        VideoView video = intro.findViewById(R.id.video);
        assertEquals(copy.getAbsolutePath(), shadowOf(video).getVideoURIString());
        // A tap on the input receiver above the video ends the intro.
        intro.findViewById(R.id.video_input_receiver).performClick();
        assertTrue(intro.isFinishing());

        // An intro movie found nowhere ends at once.
        VideoCallbackActivity missing = Robolectric.buildActivity(VideoCallbackActivity.class,
                new Intent(intent).putExtra(VideoCallbackActivity.MOVIE_URI, "missing.mp4")).setup().get();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void textureVideoUsesColoursAndStartPositionAndCloses() throws Exception {
        // The colour channels run from 0 to 1: 0.5 becomes 127 (0.5 times 255 is 127.5, cut to
        // 127), and alpha 1 becomes 255. START_POS is in seconds, so 2 gives 2000 ms.
        File clip = writeClip(new File(RuntimeEnvironment.getApplication().getCacheDir(), "movie.mp4"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoTextureActivity.class)
                .putExtra(VideoTextureActivity.MOVIE_URI, clip.getAbsolutePath())
                .putExtra(VideoTextureActivity.IS_ABSOLUTE_PATH, true)
                .putExtra(VideoTextureActivity.RED, 0.5f).putExtra(VideoTextureActivity.GREEN, 0f)
                .putExtra(VideoTextureActivity.BLUE, 0f).putExtra(VideoTextureActivity.ALPHA, 1f)
                .putExtra(VideoTextureActivity.START_POS, 2f);
        VideoTextureActivity player = Robolectric.buildActivity(VideoTextureActivity.class, intent).setup().get();
        assertEquals(Color.argb(255, 127, 0, 0),
                ((ColorDrawable) player.findViewById(R.id.video_texture_container).getBackground()).getColor());
        surfaceReady(player);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, player.getCurrentPosition());
        // The player goes with its surface, and a new surface gets a new one.
        TextureView surface = player.findViewById(R.id.video_texture_surface);
        // The listener returns true, and the player is released (shadow state END) together with
        // the surface.
        assertTrue(surface.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0)));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // A new surface must make a second player, not reuse the released one.
        surfaceReady(player);
        assertEquals(2, players.size());

        player.findViewById(R.id.video_texture_close).performClick();
        assertTrue(player.isFinishing());

        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp4");
        Files.write(broken.toPath(), new byte[0]);
        // This zero-length file has no media info, so the activity finishes once its surface is
        // ready.
        VideoTextureActivity unplayable = Robolectric.buildActivity(VideoTextureActivity.class,
                new Intent(intent).putExtra(VideoTextureActivity.MOVIE_URI, broken.getAbsolutePath())).setup().get();
        surfaceReady(unplayable);
        assertTrue(unplayable.isFinishing());

        // Setting SHOW_CLOSE_BUTTON to false removes the close button from layout entirely (GONE).
        VideoTextureActivity noClose = Robolectric.buildActivity(VideoTextureActivity.class,
                new Intent(intent).putExtra(VideoTextureActivity.SHOW_CLOSE_BUTTON, false)).setup().get();
        assertEquals(View.GONE, noClose.findViewById(R.id.video_texture_close).getVisibility());
    }

    @Test
    public void plainPlayersPlayTheGivenVideoAndClose() throws Exception {
        Intent url = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(VideoActivity.EXTRA_URL, "http://127.0.0.1/clip.mp4");
        VideoActivity web = Robolectric.buildActivity(VideoActivity.class, url).setup().get();
        // The VideoView is found by position: the first child of the content view's first child.
        VideoView view = (VideoView) ((ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("http://127.0.0.1/clip.mp4", shadowOf(view).getVideoURIString());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        File clip = writeClip(new File(RuntimeEnvironment.getApplication().getCacheDir(), "movie.mp4"));
        Intent file = new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class)
                .putExtra(VideoPlaybackActivity.MOVIE_URI, clip.getAbsolutePath())
                .putExtra(VideoPlaybackActivity.IS_ABSOLUTE_PATH, true);
        // With IS_ABSOLUTE_PATH the path is used exactly as given.
        VideoPlaybackActivity playback = Robolectric.buildActivity(VideoPlaybackActivity.class, file).setup().get();
        assertEquals(clip.getAbsolutePath(), shadowOf((VideoView) playback.findViewById(R.id.video_playback)).getVideoURIString());
        playback.findViewById(R.id.video_playback_close).performClick();
        assertTrue(playback.isFinishing());

        // A black backdrop goes around the video, not over it.
        VideoPlaybackActivity back = Robolectric.buildActivity(VideoPlaybackActivity.class, new Intent(file)
                .putExtra(VideoPlaybackActivity.RED, 0f).putExtra(VideoPlaybackActivity.GREEN, 0f)
                .putExtra(VideoPlaybackActivity.BLUE, 0f)).setup().get();
        // With all-zero colour channels, the root layout gets the black background and the
        // VideoView gets none.
        assertEquals(Color.BLACK, ((ColorDrawable) back.findViewById(R.id.video_playback_rootlayout).getBackground()).getColor());
        assertNull(back.findViewById(R.id.video_playback).getBackground());
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }
}
