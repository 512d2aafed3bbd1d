/*
 * Robolectric tests of the Unity player activity's wiring. They cover the player view and its init
 * call, and the forwarding of lifecycle, UI and configuration events to listeners and to Unity.
 * They also cover back-key handling, audio focus, activity results, and two build flags read
 * through Game.Flagged. Unity calls are checked as text lines from Game.unity(). Flags are cleared
 * after each test because Game.Flagged keeps them in a static set.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renratia.activity.ActivityObserver;
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.activity.RenraTiaUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @After
    public void clearFlags() {
        // Without this, a flag set by one test would change the behaviour of the next.
        Game.Flagged.flags.clear();
    }

    @Test
    public void showsPlayerAndForwardsLifecycleToListenersAndUnity() {
        ActivityController<RenraTiaUnityPlayerActivity> controller = Robolectric.buildActivity(RenraTiaUnityPlayerActivity.class).setup();
        RenraTiaUnityPlayerActivity game = controller.get();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The player must be the first child of the content frame.
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(Game.unity().contains("init(1, false)"));

        final List<String> events = new ArrayList<String>();
        game.getUnityInterface().addLifecycleEventListener(new RenraTiaUnityInterface.LifecycleEventListener() {
            public void onActivityResume() { events.add("resume"); }
            public void onActivityPause() { events.add("pause"); }
            public void onActivityDestroy() { events.add("destroy"); }
        });
        game.getUnityInterface().addUIChangeListener(new RenraTiaUnityInterface.UIChangeListener() {
            public void uiChanged(int visibility) { events.add("ui " + visibility); }
            public void configurationChanged(Configuration config) { events.add("configuration"); }
        });
        // SYSTEM_UI_FLAG_FULLSCREEN is 4, which is why the listener records ui 4 below.
        game.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        Configuration portrait = new Configuration(game.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // ORIENTATION_PORTRAIT is 1, which matches the expected configurationChanged(1).
        game.onConfigurationChanged(portrait);
        game.onWindowFocusChanged(false);
        assertTrue(Game.unity().containsAll(Arrays.asList("configurationChanged(1)", "windowFocusChanged(false)")));

        // The lifecycle listener was added after setup had already resumed the activity, so its
        // list begins with this pause.
        controller.pause();
        assertTrue(Game.unity().contains("pause()"));
        controller.resume();
        assertTrue(Game.unity().contains("resume()"));
        // The expected list has no stop entry, so stop is not forwarded to these listeners;
        // destroy is followed by Unity's quit().
        controller.pause().stop().destroy();
        assertEquals("[ui 4, configuration, pause, resume, pause, destroy]", events.toString());
        assertTrue(Game.unity().contains("quit()"));
    }

    @Test
    public void backFinishesWithoutListenerAndGoesToListenerWhenSet() {
        RenraTiaUnityPlayerActivity game = Game.start();
        final int[] presses = {0};
        game.getUnityInterface().setBackButtonListener(new RenraTiaUnityInterface.BackButtonListener() {
            public boolean onBackButtonPressed() { presses[0]++; return true; }
        });
        // Down is swallowed, so Unity never sees it; up reaches the listener.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        game.onBackPressed();
        // The up event and onBackPressed each count once, giving two presses.
        assertEquals(2, presses[0]);
        // A listener that returns true keeps the activity open.
        assertFalse(game.isFinishing());

        // With the listener cleared, back falls through to finishing the activity.
        game.getUnityInterface().setBackButtonListener(null);
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void audioFocusIsAskedAndItsChangesReachUnity() {
        RenraTiaUnityPlayerActivity game = Game.start();
        ShadowAudioManager audio = shadowOf((AudioManager) game.getSystemService(Activity.AUDIO_SERVICE));
        // The listener is taken from the focus request the activity made during startup.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Game.start cleared the log, so the two focus messages are the first Unity calls.
        assertEquals(Game.message("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_GAIN"), Game.unity().get(0));
        assertEquals(Game.message("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_LOSS"), Game.unity().get(1));
        // The listener abandoned is the same object that was registered.
        assertEquals(listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void activityResultsReachTheObserver() {
        RenraTiaUnityPlayerActivity game = Game.start();
        final List<Integer> codes = new ArrayList<Integer>();
        game.setActivityObserver(new ActivityObserver() {
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                codes.add(requestCode);
                codes.add(resultCode);
            }
        });
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        game.startActivityForResult(pick, 42);
        // receiveResult delivers the result through onActivityResult. The observer must get the
        // codes unchanged, and RESULT_OK is -1.
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals("[42, -1]", codes.toString());
    }

    @Test
    public void thalesBuildRegistersTheMainObbWithThePlayer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file name follows the expansion pattern main.<version>.<package>.obb.
        File obb = new File(Environment.getExternalStorageDirectory(), "thales/content/main.1.com.zallalio.tocacars.obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        Game.Flagged.flags.add("build_for_thales");

        // The flag is added before the build, so it is in effect from onCreate on.
        Robolectric.buildActivity(Game.Flagged.class).setup();
        // The path is compared in canonical form, which is the form the activity records and hands
        // to the player.
        assertEquals(obb.getCanonicalPath(), RenraTiaUnityInterface.thalesOBBPath);
        assertTrue(Game.unity().contains("nativeFile(" + obb.getCanonicalPath() + ")"));
    }

    @Test
    public void zioskEndOfExperienceResetsTheGame() {
        Game.Flagged.flags.add("build_for_ziosk");
        Game.start(Game.Flagged.class);

        // Sent through the application, so the receiver must be registered while the flagged
        // activity is running.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ttm.events.UXP_END"));
        // The reset message must be the only Unity call, since start cleared the log.
        assertEquals("[" + Game.message("ZioskBroadcastReceiver", "ResetAndQuitGame", "") + "]", Game.unity().toString());
    }
}
