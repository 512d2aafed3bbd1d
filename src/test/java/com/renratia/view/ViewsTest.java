/*
 * Checks three custom views against a started game activity, drawn with Robolectric's native
 * graphics so bitmaps hold real pixels. They are the TocaToast layout with its per-kind icon, the
 * TBMediaController seek bar driving a VideoView, and BackButtonInterceptorView passing back
 * presses to its listener before the IME.
 */
package com.renratia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.renratia.Game;
import com.renratia.R;
import com.renratia.activity.RenraTiaUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * Shows a short toast and idles the looper, so ShadowToast holds it before its view is
     * returned.
     */
    private static View toast(RenraTiaUnityPlayerActivity game, String text, TocaToast.ToastIcon icon) {
        TocaToast.toastMessage(game, text, icon, Toast.LENGTH_SHORT);
        ShadowLooper.idleMainLooper();
        return ShadowToast.getLatestToast().getView();
    }

    /**
     * Samples the pixel at (16, 16) of the icon; the icon is expected to be a BitmapDrawable at
     * least 17 pixels wide and high.
     */
    private static int iconColour(View toast) {
        ImageView icon = toast.findViewById(R.id.toca_toast_icon);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(16, 16);
    }

    @Test
    public void toastShowsTextInTheGameFontWithItsIcon() {
        RenraTiaUnityPlayerActivity game = Game.start();
        View ok = toast(game, "Saved", TocaToast.ToastIcon.OK);
        TextView message = ok.findViewById(R.id.toca_toast_message);
        assertEquals("Saved", message.getText().toString());
        assertNotEquals(Typeface.DEFAULT, message.getTypeface());
        // OK and FAIL icons are told apart only by the colour at the sampled pixel; NONE hides the
        // icon view.
        assertEquals(0xFF2EA043, iconColour(ok));
        assertEquals(0xFFD93025, iconColour(toast(game, "Failed", TocaToast.ToastIcon.FAIL)));
        assertEquals(View.GONE, toast(game, "Note", TocaToast.ToastIcon.NONE).findViewById(R.id.toca_toast_icon).getVisibility());
    }

    @Test
    public void seekBarDragSeeksAndPlaysOnOnceTheLengthIsKnown() {
        RenraTiaUnityPlayerActivity game = Game.start();
        FrameLayout container = new FrameLayout(game);
        VideoView video = new VideoView(game);
        TBMediaController controller = new TBMediaController(container, video, game);
        SeekBar seekBar = container.findViewById(R.id.mediacontroller_seekbar);
        // The seek bar stays disabled until a video length is known.
        assertFalse(seekBar.isEnabled());

        // With 90000 ms set, progress 250 is a quarter of the bar, so the drag below seeks to
        // 90000 * 0.25 = 22500 ms.
        controller.setVideoLengthMillis(90000);
        video.start();
        // A drag as the user makes it: touch, move to a quarter, let go.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Touching the bar pauses playback; letting go seeks and, since the video was playing,
        // resumes it.
        drag.onStartTrackingTouch(seekBar);
        assertFalse(video.isPlaying());
        seekBar.setProgress(250);
        drag.onStopTrackingTouch(seekBar);
        assertEquals(22500, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void backKeyReachesTheListener() {
        BackButtonInterceptorView view = new BackButtonInterceptorView(Game.start());
        final int[] backs = {0};
        view.setIMEBackButtonListener(new BackButtonInterceptorView.IMEBackButtonListener() {
            public void onBackButtonClicked() { backs[0]++; }
        });
        // Back is consumed on key down, which calls the listener.
        assertTrue(view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The release of the same press is taken too, but acts no second time.
        assertTrue(view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // Other keys go through normal dispatch and are not consumed.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(1, backs[0]);
    }
}
