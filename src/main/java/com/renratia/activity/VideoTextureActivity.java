/*
 * Plays one video on a TextureView, with optional media controls, a close button and a tinted
 * background, all set by intent extras. onCreate reads the extras and wires the layout, but
 * playback waits until the TextureView reports its SurfaceTexture; initVideoPlayer then resolves
 * the file, creates a MediaPlayer on that surface and starts it once prepared. A name not flagged
 * as absolute is looked up in internal storage first, then copied there from the app's assets or,
 * failing that, from the main expansion file. The activity is its own MediaPlayerControl,
 * forwarding calls to mMediaPlayer, and it releases the player when the surface is destroyed.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.ScreenOrientationManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoTextureActivity extends Activity implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {

    private static final String TAG = "VideoTextureActivity";

    /**
     * Key for movie URI for this activity's intent.
     */
    public static final String MOVIE_URI = "movieuri_key";

    /**
     * Key for start position for this activity's intent.
     */
    public static final String START_POS = "startpos";

    /**
     * Key to enable or disable showing video controls.
     */
    public static final String SHOW_UI = "showUI";

    /**
     * Key for telling this activity that the filename specified is an absolute path to an explicitly
     * accessible file, and doesn't need extra lookup logic to work.
     */
    public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";

    /**
     * Key to guide if the UI for closing the video should be shown
     */
    public static final String SHOW_CLOSE_BUTTON = "showCloseButton";

    /**
     * Extra keys for the background colour components, as floats from 0 to 1, and for the
     * aspectFit flag; initParams reads all of them.
     */
    public static final String ALPHA = "alpha";
    public static final String BLUE = "blue";
    public static final String GREEN = "green";
    public static final String RED = "red";
    public static final String ASPECT_FIT = "aspectFit";

    private TextureView mSurface;
    private int mBufferPercentage = 0;
    private String mFileName;
    private float startPos;
    /**
     * Colour components default to 1.0 each; the background is only repainted when at least one of
     * them is below 1.
     */
    private float alpha, red, green, blue;
    private boolean aspectFit, showUI, isAbsolutePath, showCloseButton;
    /**
     * Created with the activity, so it posts to the thread the activity was constructed on;
     * onPrepared uses it to enable the controller.
     */
    private Handler handler = new Handler();
    private MediaController mMediaController;
    private MediaPlayer mMediaPlayer;
    private ImageButton mCloseButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the layout is inflated.
        ScreenOrientationManager.setScreenOrientation(VideoTextureActivity.this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_texture_video);
        initParams();
        // Any component below 1 triggers the repaint, so the default all-1.0 values keep the
        // layout's own background.
        if(red < 1 || blue < 1 || green < 1 || alpha < 1) {
            Logging.log(TAG, "Showing video. Bg r: " + red + ", g: " + green + ", b: " + blue + ", a: " + alpha);
            findViewById(R.id.video_texture_container).setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
        }

        mSurface          = (TextureView)findViewById(R.id.video_texture_surface);
        // Playback setup is deferred to onSurfaceTextureAvailable, because the player needs a
        // Surface built from this view's SurfaceTexture.
        mSurface.setSurfaceTextureListener(this);

        mCloseButton      = (ImageButton)findViewById(R.id.video_texture_close);
        // When the button is hidden, the back key still closes the activity through onBackPressed.
        if (showCloseButton) {
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else
        {
            mCloseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a 0 to 1 component to a 0 to 255 channel by truncation; for example, 0.5 gives 255 *
     * 0.5 = 127.5, which becomes 127.
     */
    private int colorFromFloat(float f) {
        return  (int) (255 * f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initVideoPlayer(Surface surface) {
        Logging.log(TAG, String.format("initVideoPlayer(); with file: %s, r: %s, g: %s, b: %s, a: %s, abs.path: %s, show ui: %s",
                                       mFileName, red, green, blue, alpha, isAbsolutePath, showUI));
        // Same background rule as onCreate, applied again each time a new surface starts a new
        // player.
        if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
            findViewById(R.id.video_texture_container).setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
        }

        String fullPath;

        // Resolution order is: the flagged absolute path as given; otherwise internal storage,
        // assets or the expansion file; and as a last resort the raw name treated as a path. If
        // every step fails, the activity finishes before any player exists.
        if (isAbsolutePath) {
            Logging.log(TAG, "Treating " + mFileName + " as an absolute path.");
            fullPath = mFileName;

            // MediaPlayer.create returns null when the source cannot be opened or prepared; the
            // null check below handles that for every branch.
            mMediaPlayer = MediaPlayer.create(this, Uri.parse(fullPath));
        } else {
            fullPath = getFilePathFromAssets(mFileName);

            if (fullPath != null) {
                Logging.log(TAG, "Setting video uri to " + fullPath);
                mMediaPlayer = MediaPlayer.create(this, Uri.parse(fullPath));
            } else {
                Logging.logError(TAG, "Failed to get file path from assets for file: " + mFileName);

                // Attempt to treat the file name as an absolute path
                File f = new File(mFileName);
                if (f.exists()) {
                    Logging.logWarning(TAG, "Using path " + mFileName + " as absolute path. Please update referencing call to add correct prop.");
                    fullPath = mFileName;
                    mMediaPlayer = MediaPlayer.create(this, Uri.parse(fullPath));
                }
                else
                {
                    Logging.logError(TAG, "And path is not absolute");
                    finish();
                    return;
                }
            }
        }

        // A file the player cannot open or prepare ends the activity as a missing one does.
        if (mMediaPlayer == null) {
            Logging.logError(TAG, "Could not play " + fullPath);
            finish();
            return;
        }

        mMediaPlayer.setSurface(surface);

        if (showUI) {
            // Overrides key dispatch so that the back key finishes the activity even while the
            // controller holds focus; the event is still passed on to the superclass.
            mMediaController = new MediaController(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        ((Activity) getContext()).finish();
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            mMediaController.setAnchorView(mSurface);
            mMediaController.setMediaPlayer(this);
        }

        // The start position arrives in seconds and is sent to seekTo in milliseconds, so 2.5
        // becomes 2500; zero or negative values leave playback at the start.
        if(startPos > 0) {
            Logging.log(TAG, "Setting start pos to "+ startPos * 1000);
            mMediaPlayer.seekTo((int) (startPos * 1000));
        }

        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Logging.log(TAG, "onBufferingUpdate -> " + percent);
                // Stored so that getBufferPercentage can report the latest value to the
                // controller.
                mBufferPercentage = percent;
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logging.log(TAG, "onCompletionListener()");

            }
        });
        // Playback starts here, not right after creation, and the controller is enabled through
        // the handler at the same moment.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logging.log(TAG, "onPrepared");
                handler.post(new Runnable() {
                    public void run() {
                        if (mMediaController != null) {
                            mMediaController.setEnabled(true);
                        }
                    }
                });
                mMediaPlayer.start();

            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Logging.log(TAG, "onVideoSizeChangedListener(mp, " + width + ", " + height + ")");

            }
        });

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // The controller only exists when the UI is shown
        if (mMediaController != null) {
            mMediaController.setAnchorView(mSurface);
            mMediaController.setMediaPlayer(this);
        }
    }

    /**
     * Defaults: colours 1.0, aspectFit true, start 0, no UI, not absolute, close button shown.
     * With no intent, the fields keep their zero and false values, so all colours are 0 and the
     * background becomes Color.argb(0, 0, 0, 0).
     */
    private void initParams() {
        if (null != getIntent()) {
            mFileName = getIntent().getStringExtra(MOVIE_URI);
            alpha = getIntent().getFloatExtra(ALPHA, 1.0f);
            blue = getIntent().getFloatExtra(BLUE, 1.0f);
            green = getIntent().getFloatExtra(GREEN, 1.0f);
            red = getIntent().getFloatExtra(RED, 1.0f);
            aspectFit = getIntent().getBooleanExtra(ASPECT_FIT, true);
            startPos = getIntent().getFloatExtra(START_POS, 0);
            showUI = getIntent().getBooleanExtra(SHOW_UI, false);
            isAbsolutePath = getIntent().getBooleanExtra(IS_ABSOLUTE_PATH, false);
            showCloseButton = getIntent().getBooleanExtra(SHOW_CLOSE_BUTTON, true);
        }
    }

    /**
     * Return a String containing an absolute path to the file in device memory
     *
     * If there is no matching file, attempt to copy the file from assets folder
     * or expansion file
     *
     * @param filename      - Name of the file, as it is in assets (or in expansion file)
     * @return the absolute path of the file in internal storage, or null if it could not be found
     */
    private String getFilePathFromAssets(String filename) {
        // The cached copy lives directly under the app's files directory; for example, "intro.mp4"
        // maps to getFilesDir() + "/intro.mp4".
        String outputFilePath = getFilesDir().getAbsolutePath() + "/" + filename;

        // Check whether the file was already copied to internal storage
        File f = new File(outputFilePath);

        if (f.exists()) {
            Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
            return f.getAbsolutePath();
        } else {
            Logging.log(TAG, "Trying to copy file from assets to internal storage.");
            // Each copy step reports failure only by leaving no file behind, so success is judged
            // by re-checking the output path after each attempt.
            copyFileFromAssets(outputFilePath, filename);

            File filecheck = new File(outputFilePath);
            if (filecheck.exists()) {
                Logging.log(TAG, "File copied to internal storage. Returning " + filecheck.getAbsolutePath() + " for playing the file.");
                return filecheck.getAbsolutePath();
            } else {
                // If we didn't find the file in assets, lets try expansion files.
                Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
                copyFileFromExpansionFile(outputFilePath, filename);

                File efile = new File(outputFilePath);
                if(efile.exists()) {
                    return efile.getAbsolutePath();
                }
                else
                {
                    Logging.log(TAG, "Failed to find video file.");
                }
            }
        }
        return null;
    }

    /**
     * Any exception from opening or copying the asset ends the attempt without a log entry; the
     * caller then falls through to the expansion file.
     */
    private void copyFileFromAssets(String targetPath, String reqFileName) {
        AssetManager assetManager = getAssets();

        InputStream in = null;

        try {
            in = assetManager.open(reqFileName);
            copyVideo(in, targetPath);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the app's version code, or 0 when the package lookup throws.
     */
    private int getVersionCode() {
        int versionCode = 0;
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().
                    getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            return versionCode;
        }
        versionCode = packageInfo.versionCode;
        return versionCode;
    }

    private void copyFileFromExpansionFile(String targetPath, String fileName) {
        ZipResourceFile expansionFile = null;

        // The main expansion file is looked up by the app's own version code, with patch version
        // 0.
        int mainExpansionFileVersionCode = getVersionCode();
        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, mainExpansionFileVersionCode, 0);
        } catch (IOException e) {
            Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
        }
        if(null != expansionFile) {
            try {
                // Entries inside the expansion zip sit under an "assets/" prefix; for example,
                // "intro.mp4" is read as "assets/intro.mp4".
                InputStream expansionInputStream = expansionFile.getInputStream("assets/" + fileName);
                copyVideo(expansionInputStream, targetPath);
            }
            catch (IOException e) {
                Logging.logError(TAG, "Exception while trying to read " + fileName + " from expansion file.", e);
            }
        }
    }

    /**
     * Streams the input to targetPath in 1024-byte chunks and returns whether the whole copy
     * finished. Both streams are closed in every case, and close failures are ignored.
     */
    private Boolean copyVideo(InputStream in, String targetPath) {
        Boolean success = false;
        BufferedOutputStream copyStream = null;

        try {
            // FileOutputStream creates or truncates the target, so a retry after a failed copy
            // starts from an empty file.
            copyStream = new BufferedOutputStream(new FileOutputStream(new File(targetPath)));
            Logging.log(TAG, "Created fileoutputstream for video.");

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                copyStream.write(buf, 0, len);
            }
            copyStream.flush();
            success = true;

        }  catch (IOException e) {
            Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage());
            // A partial copy would be taken for the whole video on later runs.
            new File(targetPath).delete();
        } finally {
            try {
                if (null != in)
                    in.close();
            } catch (Exception e) {
            }

            try {
                if (null != copyStream)
                    copyStream.close();
            } catch (Exception e) {
            }
        }
        return success;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch shows the controls for 5000 ms when they exist; returning false leaves the event
        // unconsumed.
        if (mMediaController != null) {
            mMediaController.show(5000);
        }
        return false;
    }

    /**
     * These controller callbacks use mMediaPlayer without a null check; they are reached through
     * the controller, which initVideoPlayer attaches only after the player has been created.
     */
    @Override
    public void start() { mMediaPlayer.start(); }

    @Override
    public void pause() { mMediaPlayer.pause(); }

    @Override
    public int getDuration() { return mMediaPlayer.getDuration(); }

    @Override
    public int getCurrentPosition() { return mMediaPlayer.getCurrentPosition(); }

    @Override
    public void seekTo(int amount) { mMediaPlayer.seekTo(amount); }

    @Override
    public boolean isPlaying() { return mMediaPlayer.isPlaying(); }

    @Override
    public int getBufferPercentage() { return mBufferPercentage; }

    /**
     * Pausing is always reported as allowed.
     */
    @Override
    public boolean canPause() { return true; }

    /**
     * Backward seeking is offered only once playback has moved past position 0.
     */
    @Override
    public boolean canSeekBackward() { return (mMediaPlayer.getCurrentPosition() > 0); }

    /**
     * Forward seeking is offered only while the position is short of the duration.
     */
    @Override
    public boolean canSeekForward() { return (mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration()); }

    @Override
    public int getAudioSessionId() {
        int result = 0;
        // Unlike the other callbacks, this one checks for a released player and returns 0 instead.
        if (null != mMediaPlayer) {
            result = mMediaPlayer.getAudioSessionId();
        }
        return result;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logging.log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")");
        // Each available SurfaceTexture gets a fresh Surface and a fresh player.
        initVideoPlayer(new Surface(surfaceTexture));
    }

    /**
     * A size change only logs; the current player keeps rendering to the same surface.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Logging.log(TAG, "onSurfaceTextureSizeChanged");
    }

    /**
     * The player goes with its surface; a new surface gets a new player. Returning true lets
     * TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Logging.log(TAG, "onSurfaceTextureDestroyed");
        // The controls are hidden before the player they drive is released.
        if (mMediaController != null) {
            mMediaController.hide();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Clearing the field makes getAudioSessionId return 0 and lets the next available
            // surface create a new player.
            mMediaPlayer = null;
        }
        return true;
    }

    /**
     * Called for every new frame; nothing needs to happen per frame.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
