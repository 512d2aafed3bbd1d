/*
 * Plays one video, taken from a URI in the launching intent, in a VideoView that fills a
 * full-screen frame, and starts playback as soon as the player reports the video is prepared.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ScreenOrientationManager;

/**
 * Default Android Video Player.
 */
public class VideoActivity extends Activity implements SessionTrackedActivity {

    /**
     * Intent extra holding the video location as a string; onCreate parses it with Uri.parse, so
     * the extras must be present.
     */
    public static final String EXTRA_URL = "com.renratia.video.url";
    private FrameLayout videoHolder;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScreenOrientationManager.setScreenOrientation(this);
        super.onCreate(savedInstanceState);

        // Overrides whatever orientation ScreenOrientationManager applied just before, letting the
        // device sensor rotate the video freely.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        videoHolder = new FrameLayout(this);
        videoHolder.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        videoView = new VideoView(this);
        videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoHolder.addView(videoView);
        
        setContentView(videoHolder);
        videoView.requestFocus();

        Bundle extras = getIntent().getExtras();
        Uri vidUri = Uri.parse(extras.getString(EXTRA_URL));
        videoView.setVideoURI(vidUri);

        // Playback starts only once the media is prepared; calling start before then would have
        // nothing ready to play.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
