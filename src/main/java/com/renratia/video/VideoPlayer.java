/*
 * Plays a single video in a TextureView overlay on top of a Unity activity, pausing Unity while
 * the overlay is up and resuming it on teardown. init inflates the overlay, wires close-button,
 * tap and back-key handlers, registers with the Unity interface as back-button, UI and lifecycle
 * listener, and adds the overlay on the UI thread. When the texture surface becomes available,
 * prepareAndStartVideoPlayer builds a MediaPlayer from an absolute path or from a copy of the file
 * in internal storage, sizes the surface for the chosen aspect mode and starts playback. Activity
 * pause and resume save and restore the playback position. Closing, errors and failed setup all
 * end in destroy, which releases the player, unregisters, removes the overlay, resumes Unity and
 * notifies the listener.
 */
package com.renratia.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoPlayer implements RenraTiaUnityInterface.BackButtonListener, RenraTiaUnityInterface.UIChangeListener, RenraTiaUnityInterface.LifecycleEventListener {
    private static final String TAG = "VideoPlayer";

    /**
     * Hosting activity, set in init and cleared at the very end of destroy; pauseUnity and
     * resumeUnity do nothing once it is null.
     */
    private Activity mContext;
    /**
     * Read throughout for colors (floats scaled by colorFromFloat), flags and the movie path; init
     * must receive a non-null instance.
     */
    private VideoPlayerProperties mProps;
    private MediaController mMediaController;
    private MediaPlayer mMediaPlayer;
    private TextureView mSurface;
    private View mSurfaceCurtain;
    private ImageButton mCloseButton;
    private ViewGroup mVideoRootContainer;
    private View mInputReceiver;
    /**
     * Called once, as the last step of destroy.
     */
    private VideoPlayerListener listener = null;
    private RenraTiaUnityInterface unityInterface = null;

    /**
     * Set to true only by destroy.
     */
    private boolean finished = false;
    /**
     * True between onActivityPause and onActivityResume; while set, texture size changes do not
     * restart playback.
     */
    private boolean activityPaused = false;
    /**
     * Last percentage reported by the player's buffering callback, served to the media controller
     * and reset to 0 in destroy.
     */
    private int mBufferPercentage = 0;

    /**
     * Set only when the player was playing at the moment the activity paused, so resume does not
     * start a video the user had paused.
     */
    private boolean shouldPlayAtResume = false;
    /**
     * Playback position in milliseconds captured on activity pause; -1 means no saved position.
     */
    private int pausedPosition = -1;

    /**
     * Hour, minute, second and millisecond timestamp format used only by logTime.
     */
    private final static DateFormat logFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Becomes true once destroy has run.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Implemented by the caller to learn that the overlay has been torn down.
     */
    public interface VideoPlayerListener {
        void onVideoFinished();
    }

    @Override
    public void configurationChanged(Configuration newConfig) {
        // Only the surface is told about the change; its layout params keep the size computed in
        // onPrepared until they are set again.
        Logging.log(TAG, "configurationChanged. Surface: " + (mSurface == null ? "null" : "exists"));
        if (mSurface != null) {
            mSurface.dispatchConfigurationChanged(newConfig);
            mSurface.requestLayout();
            mSurface.invalidate();
        }
    }

    /**
     * Must be called before anything else, because every other method relies on the views and
     * props set here; playback itself does not start here but in the surface texture listener.
     */
    public void init(Activity activity, VideoPlayerProperties props, ViewGroup rootcontainer) {
        mContext = activity;
        mProps = props;
        // May return null; then no listeners are registered and the Unity pause and resume helpers
        // do nothing.
        unityInterface = RenraTiaUnityInterface.getInstanceFromActivity(mContext);

        Logging.log(TAG, "go()");

        if (unityInterface != null) {
            unityInterface.setBackButtonListener(this);
            unityInterface.addUIChangeListener(this);
            unityInterface.addLifecycleEventListener(this);
        }

        LayoutInflater vi = LayoutInflater.from(mContext);
        // Inflated with rootcontainer as the parent, so the view lookups that follow search this
        // layout's views.
        mVideoRootContainer = (ViewGroup)vi.inflate(R.layout.activity_texture_video, rootcontainer);
        mSurfaceCurtain = mVideoRootContainer.findViewById(R.id.video_texture_surface_curtain);
        mSurface = (TextureView)mVideoRootContainer.findViewById(R.id.video_texture_surface);
        mSurface.setSurfaceTextureListener(new TBSurfaceTextureListener());
        mCloseButton = (ImageButton)mVideoRootContainer.findViewById(R.id.video_texture_close);

        Logging.log(TAG, "Setting background colors. Bg r: " + mProps.red + ", g: " + mProps.green + ", b: " + mProps.blue + ", a: " + mProps.alpha);
        // Container and curtain share one color; for example, alpha 1.0 and red 0.5 become 255 and
        // 127 in Color.argb.
        mVideoRootContainer.findViewById(R.id.video_texture_container).setBackgroundColor(Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue)));
        mSurfaceCurtain.setBackgroundColor(Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue)));

        // A hidden close button gets no click listener, so it cannot close the overlay.
        if (mProps.showCloseButton) {
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFinished();
                }
            });
        }
        else {
            mCloseButton.setVisibility(View.GONE);
        }

        // Unity stays paused for the overlay's lifetime and is resumed only in destroy.
        pauseUnity();

        mInputReceiver = mVideoRootContainer.findViewById(R.id.video_texture_touchreceiver);
        // The receiver is always shown and always gets the key listener; only closeOnClick decides
        // whether a tap closes the overlay.
        mInputReceiver.setVisibility(View.VISIBLE);
        if (mProps.closeOnClick) {
            Logging.log(TAG, "close on click = true -> using touchReceiver layer");
            mInputReceiver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Logging.log(TAG, "touchReceiver.onClick()");
                    onFinished();
                }
            });
        }

        mInputReceiver.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean receivedBackPress = false;
                Logging.log(TAG, "Input receiver received key event.");
                // Only the ACTION_DOWN half of a back press closes, so the matching ACTION_UP
                // cannot trigger a second onFinished; the press is consumed by returning true.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    Logging.log(TAG, "InputReceiver received onKey() -> ");
                    onFinished();
                    receivedBackPress = true;
                }

                return receivedBackPress;
            }
        });

        // View tree changes must happen on the UI thread; runOnUiThread runs at once when already
        // there and otherwise posts, so the log below may run before the view is added.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRootContainer().addView(mVideoRootContainer);
            }
        });

        Logging.log(TAG, "View added.");
    }

    public void setVideoPlayerListener(VideoPlayerListener l) {
        listener = l;
    }

    /**
     * When taps do not close the overlay, a touch shows the playback controls for 5000 ms;
     * returning false leaves the event unconsumed.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!mProps.closeOnClick && mMediaController != null) {
            mMediaController.show(5000);
        }

        return false;
    }

    /**
     * Errors and normal completion take the same teardown path.
     */
    public void onError() {
        destroy();
    }

    public void onFinished() {
        destroy();
    }

    /**
     * The curtain is a view in the background color laid over the surface; it is hidden once
     * playback starts so no stale or blank frame shows.
     */
    public void toggleCurtain(boolean show) {
        if (show) {
            Logging.log(TAG, "Showing curtain");
            mSurfaceCurtain.setVisibility(View.VISIBLE);
        } else {
            Logging.log(TAG, "Hiding curtain");
            mSurfaceCurtain.setVisibility(View.GONE);
        }
    }

    /**
     * making sure UnityPlayer is set to paused state.
     */
    private void pauseUnity() {
        if (unityInterface != null && mContext != null) {
            unityInterface.pauseUnity(mContext);
        }
    }

    private void resumeUnity() {
        if (unityInterface != null && mContext != null) {
            unityInterface.resumeUnity(mContext);
        }
    }

    /**
     * Truncates rather than rounds: 0.5 gives 127 and 1.0 gives 255.
     */
    private int colorFromFloat(float val) {
        return (int)(val * 255);
    }

    /**
     * Any failure is logged and swallowed; getFilePathFromAssets judges success only by whether
     * the target file exists afterwards.
     */
    private void copyFileFromAssets(String newPath, String path) {
        InputStream in = null;
        try {
            in = mContext.getAssets().open(path);

            copyVideo(in, newPath);
        } catch (Exception pE) {
            Logging.logError(TAG, "Exception while copying video file from assets.", pE);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            } //pass by this exception
        }
    }

    /**
     * Reads the entry "assets/" plus path from the main expansion file matching the installed
     * version code, with patch version 0; if the expansion file cannot be opened, nothing is
     * copied.
     */
    private void copyFileFromExpansionFile(String newPath, String path) {
        int versionCode = getVersionCode();
        ZipResourceFile expansionFile = null;
        InputStream in = null;
        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, versionCode, 0);
        } catch (IOException e) {
            Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
        }

        if (expansionFile != null) {
            try {
                in = expansionFile.getInputStream("assets/" + path);
                copyVideo(in, newPath);

            } catch (IOException pE) {
                Logging.logError(TAG, "Exception while trying to read " + path + " from expansion file.", pE);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ignored) {
                } //pass by this exception
            }
        }
    }

    /**
     * Returns 0 if the package info lookup fails.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception pE) {
        }

        return versionCode;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then flushes; returns true only if the
     * copy and the flush both completed.
     */
    private Boolean copyVideo(InputStream pIn, String pNewPath) {
        Boolean ok = false;
        BufferedOutputStream ostream = null;
        try {
            // Creates or truncates the target file, so a previous file at this path is
            // overwritten.
            ostream = new BufferedOutputStream(new FileOutputStream(new File(pNewPath)));
            Logging.log(TAG, "Created fileoutputstream for video.");

            byte[] bytes = new byte[1024];
            while (true) {
                int count = pIn.read(bytes);
                if (count == -1) {
                    break;
                }
                ostream.write(bytes, 0, count);
            }
            ostream.flush();
            ok = true;
        } catch (IOException pE) {
            Logging.log(TAG, "An exception occurred while copying file. " + pE.getMessage());
            // A partial copy would be taken for the whole video on later runs.
            new File(pNewPath).delete();
        } finally {
            // Closes the input stream passed in as well, so callers that close it again only
            // repeat a close.
            try {
                if (pIn != null) {
                    pIn.close();
                }
            } catch (Exception ignored) {
            } //pass by this exception

            if (ostream != null) {
                try {
                    ostream.close();
                } catch (Exception ignored) {
                } //pass by this exception
            }
        }
        return ok;
    }

    private ViewGroup getRootContainer() {
        // Looked up again on every call, so adding and removing the overlay both use the container
        // that the current view tree yields.
        return (ViewGroup)ViewUtil.getLeafView(mContext.findViewById(android.R.id.content)).getParent();
    }

    /**
     * Teardown order matters. The controller is hidden before release so it stops calling into
     * the player. The texture listener is cleared so surface callbacks cannot start
     * playback again. Unity is resumed only after the overlay view is removed.
     */
    private void destroy() {
        Logging.log(TAG, "destroy() -> Resuming unity and stopping media player");
        if (mMediaController != null) {
            mMediaController.hide();
        }
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        if (mSurface != null) {
            mSurface.setSurfaceTextureListener(null);
        }
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
        }

        if (unityInterface != null) {
            unityInterface.setBackButtonListener(null);
            unityInterface.removeUIChangeListener(this);
            unityInterface.removeLifecycleEventListener(this);
        }

        Logging.log(TAG, "destroy() -> Removing view!");
        // Removed from the container looked up at this moment, followed by a relayout request so
        // the space the overlay filled is redrawn.
        getRootContainer().removeView(mVideoRootContainer);
        getRootContainer().requestLayout();
        resumeUnity();

        // Fields are nulled after removal so callbacks arriving later find no player, surface or
        // views.
        mMediaPlayer = null;
        mMediaController = null;
        mSurface = null;
        mSurfaceCurtain = null;
        mCloseButton = null;
        mVideoRootContainer = null;
        mInputReceiver = null;
        mBufferPercentage = 0;
        finished = true;
        // Clearing the activity here makes pauseUnity and resumeUnity no-ops after teardown.
        mContext = null;

        // The listener is notified last, when the player is released and finished is already true.
        if (listener != null) {
            listener.onVideoFinished();
        }
    }

    private String getFilePathFromAssets(String fileName) {
        // Videos are cached under the app's files directory by file name; for example, "intro.mp4"
        // maps to the files dir plus "/intro.mp4".
        String newPath = mContext.getFilesDir().getAbsolutePath() + "/" + fileName;
        String finalPath = null;
        File newFile = new File(newPath);
        // An existing file is reused as is, with no check of its size or contents.
        if (newFile.exists()) {
            Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
            finalPath = newFile.getAbsolutePath();
        } else {
            Logging.log(TAG, "Trying to copy file from assets to internal storage.");
            // Assets are tried first and the expansion file second, each followed by a check that
            // the file now exists; null is returned if neither produced it.
            copyFileFromAssets(newPath, fileName);
            newFile = new File(newPath);
            if (newFile.exists()) {
                Logging.log(TAG, "File copied to internal storage. Returning " + newFile.getAbsolutePath() + " for playing the file.");
                finalPath = newFile.getAbsolutePath();
            } else {
                Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
                copyFileFromExpansionFile(newPath, fileName);
                newFile = new File(newPath);
                if (newFile.exists()) {
                    finalPath = newFile.getAbsolutePath();
                } else {
                    Logging.log(TAG, "Failed to find video file.");
                }
            }
        }

        return finalPath;
    }

    /**
     * The first call, from onSurfaceTextureAvailable, builds and configures the player; later
     * calls, from texture size changes, only attach the new surface and resume playback.
     */
    private void prepareAndStartVideoPlayer(Surface surface) {
        Logging.log(TAG, "prepareAndStartVideoPlayer() -> called.");
        if (mMediaPlayer == null) { // mMediaPlayer was null before
            Logging.log(TAG, "prepareAndStartVideoPlayer() -> MediaPlayer is null, creating new....");

            // Absolute paths skip the internal-storage copy entirely.
            if (mProps.isAbsolutePath) {
                Logging.log(TAG, "Treating " + mProps.movieUri + " as an absolute path.");
                mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
            } else {
                String returnedFilePath = getFilePathFromAssets(mProps.movieUri);

                if (returnedFilePath != null) {
                    Logging.log(TAG, "prepareAndStartVideoPlayer() -> Setting video uri to " + returnedFilePath);
                    mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(returnedFilePath));
                } else {
                    Logging.logError(TAG, "prepareAndStartVideoPlayer() -> Failed to get file path from assets for file: " + mProps.movieUri);
                    // Fallback for callers that pass a real file path without setting
                    // isAbsolutePath.
                    if (new File(mProps.movieUri).exists()) {
                        Logging.logWarning(TAG, "prepareAndStartVideoPlayer() -> Using path " + mProps.movieUri + " as absolute path. Please update referencing call to add correct prop.");
                        mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
                    } else {
                        Logging.logError(TAG, "And path is not absolute");
                        destroy();
                        return;
                    }
                }
            }

            // A file the player cannot open or prepare is handled as a missing one.
            if (mMediaPlayer == null) {
                Logging.logError(TAG, "prepareAndStartVideoPlayer() -> Could not play " + mProps.movieUri);
                destroy();
                return;
            }

            // Frames are rendered into the TextureView through this Surface.
            mMediaPlayer.setSurface(surface);

            // The controller is anchored to the surface view and is enabled from onPrepared.
            if (mProps.showUi) {
                mMediaController = new TBMediaController(mContext);
                mMediaController.setAnchorView(mSurface);
                mMediaController.setMediaPlayer(new TBMediaPlayerControl());
            }

            if (mProps.startPos > 0) {
                // startPos is in seconds while seekTo takes milliseconds, so a startPos of 12
                // seeks to 12000 ms; zero or negative values skip the seek.
                mMediaPlayer.seekTo(mProps.startPos * 1000);
            }

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    mBufferPercentage = percent;
                }
            });

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    Logging.log(TAG, "onPrepared()");
                    logTime("MediaPlayer.onPrepared()");
                    // A Handler created here posts to the looper of the thread running onPrepared,
                    // so the controller is enabled after this callback returns.
                    final Handler h = new Handler();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            Logging.log(TAG, "onPrepared() -> enabling media controller");
                            if (mMediaController != null) {
                                mMediaController.setEnabled(true);
                            }
                        }
                    });
                    // Adjust surface size

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mSurface.getLayoutParams();

                    // Widths and heights are floats so the ratios below keep their fractions.
                    float videoWidth = mediaPlayer.getVideoWidth();
                    float videoHeight = mediaPlayer.getVideoHeight();

                    float displayWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
                    float displayHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();

                    // For example, a 1920x1080 video gives about 1.78, and a 1080x1920 portrait
                    // screen gives 0.5625.
                    float videoProportion = videoWidth / videoHeight;
                    float screenProportion = displayWidth / displayHeight;

                    if (mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FIT) {
                        Logging.log(TAG, "onPrepared() -> AspectFit. Screen w: " + displayWidth + ", h: " + displayHeight + ". Video w: " + videoWidth + ", h: " + videoHeight);
                        // A video wider than the screen fills the width and gets letterboxed
                        // height; for example, 1080 wide at 1.78 gives a height of about 607.
                        if (videoProportion > screenProportion) {
                            lp.width = (int)displayWidth;
                            lp.height = (int)(displayWidth / videoProportion);
                        } else {
                            lp.width = (int)(videoProportion * displayHeight);
                            lp.height = (int)displayHeight;
                        }
                    } else if (mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FILL) {
                        // The larger scale factor covers the whole screen: 1920x1080 on 1080x1920
                        // gives ratios 0.5625 and about 1.778, so the video becomes about
                        // 3413x1920.
                        float widthRatio = displayWidth / videoWidth;
                        float heightRatio = displayHeight / videoHeight;
                        float ratio = Math.max(widthRatio, heightRatio);

                        float setWidth = videoWidth * ratio;
                        float setHeight = videoHeight * ratio;

                        // Overflow is split evenly on both sides as negative margins
                        float horizontalDiff = setWidth - displayWidth;
                        int topMargin = 0;
                        int leftMargin = 0;
                        if (horizontalDiff > 0) {
                            // Continuing that example, 3413 minus 1080 leaves about 2333 pixels,
                            // half of which gives a left margin of -1166 and centers the video.
                            leftMargin = 0 - (int)(horizontalDiff / 2);
                        }
                        float verticalDiff = setHeight - displayHeight;
                        if (verticalDiff > 0) {
                            topMargin = 0 - (int)(verticalDiff / 2);
                        }

                        Logging.log(TAG, String.format("onPrepared() -> AspectFill. Screen w: %s, h: %s. Video w: %s, h: %s. wRatio: %s, hRatio: %s, Ratio: %s. Set w: %s, h: %s, Margins horizontal: %s, vertical: %s", displayWidth, displayHeight, videoWidth, videoHeight, widthRatio, heightRatio, ratio, setWidth, setHeight, leftMargin, topMargin));

                        lp.width = (int)(setWidth);
                        lp.height = (int)(setHeight);
                        // The same margins go on opposite sides, so the overflow is cropped
                        // equally; with no overflow the existing margins are left alone.
                        if (leftMargin < 0 || topMargin < 0) {
                            Logging.log(TAG, "onPrepared() -> Setting negative margins on surface");
                            lp.setMargins(leftMargin, topMargin, leftMargin, topMargin);
                        }
                    } else {
                        // Any other aspect mode falls back to the same fit calculation as
                        // ASPECT_FIT.
                        if (videoProportion > screenProportion) {
                            lp.width = (int)displayWidth;
                            lp.height = (int)(displayWidth / videoProportion);
                        } else {
                            lp.width = (int)(videoProportion * displayHeight);
                            lp.height = (int)displayHeight;
                        }
                    }

                    Logging.log(TAG, "onPrepared() -> Video Layout size set to: width: " + lp.width + ", height: " + lp.height + ". Margins. l: " + lp.leftMargin + ", t: " + lp.topMargin + ", r: " + lp.rightMargin + ", b: " + lp.bottomMargin + ".");
                    mSurface.setLayoutParams(lp);
                    logTime("onPrepared() -> Recalculating layout.");
                    // Playback starts before the curtain is hidden, so the curtain covers the
                    // surface until then.
                    mediaPlayer.start();
                    toggleCurtain(false);
                }
            });

            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    Logging.log(TAG, "onVideoSizeChangedListener(mp, " + width + ", " + height + ")");
                }
            });

            // Without closeOnFinish no completion listener is set, so the overlay stays up after
            // the video ends until another close path runs.
            if (mProps.closeOnFinish) {
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        onFinished();
                    }
                });
            }

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else { // MediaPlayer was already instantiated
            // Reached when the texture size changes after the player was built.
            Logging.log(TAG, "prepareAndStartVideoPlayer() -> mMediaPlayer is not null. probably ready to play. Paused position: " + pausedPosition + ", file length: " + mMediaPlayer.getDuration());
            mMediaPlayer.setSurface(surface);
            // Seeks only to a position inside the video, for example 30000 ms of 120000 ms;
            // playback then starts from onSeekComplete instead of right away.
            if (pausedPosition > 0 && mMediaPlayer.getDuration() > pausedPosition) {
                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        logTime("MediaPlayer.onSeekComplete");
                        // The seek listener removes itself so later seeks from the controller do
                        // not restart playback.
                        mMediaPlayer.setOnSeekCompleteListener(null);
                        toggleCurtain(false);
                    }
                });
                mMediaPlayer.seekTo(pausedPosition);
            } else {
                logTime("MediaPlayer not null and starting....");
                mMediaPlayer.start();
                toggleCurtain(false);
            }
        }
    }

    @Override
    public void onActivityPause() {
        Logging.log(TAG, "onActivityPause()");
        activityPaused = true;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            shouldPlayAtResume = true;
            // Position is captured before pause so onActivityResume can seek back to it.
            pausedPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onActivityDestroy() {
        Logging.log(TAG, "onActivityDestroy()");
        onFinished();
    }

    @Override
    public void onActivityResume() {
        Logging.log(TAG, "onActivityResume()");

        // shouldPlayAtResume is only set when a player existed at pause time, which is what the
        // calls below depend on.
        if (shouldPlayAtResume) {
            shouldPlayAtResume = false;
            if (pausedPosition > 0) {
                mMediaPlayer.seekTo(pausedPosition);
                // Used once; a later surface change must not seek back to it.
                pausedPosition = -1;
            }
            mMediaPlayer.start();
        }
        // Cleared after resuming, so size changes may drive prepareAndStartVideoPlayer again.
        activityPaused = false;
    }

    /**
     * Only logs; pause and resume handling lives in onActivityPause and onActivityResume.
     */
    public void onResume() {
        Logging.log(TAG, "onResume()");
    }

    public void onPause() {
        Logging.log(TAG, "onPause()");
    }

    /**
     * Always closes the overlay and returns true to report the back press as handled.
     */
    @Override
    public boolean onBackButtonPressed() {
        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from RenraTiaNativeActivity:");
        onFinished();
        return true;
    }

    /**
     * Only logs; the option value is not used.
     */
    @Override
    public void uiChanged(int option) {
        Logging.log(TAG, "uiChanged");
    }

    /**
     * Links the TextureView's surface lifecycle to the player: availability builds and starts the
     * player, and size changes reattach the surface unless the activity is paused.
     */
    private final class TBSurfaceTextureListener implements TextureView.SurfaceTextureListener {
        private int updateCount = 0;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Logging.log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")");
            // Each callback wraps the texture in a new Surface for the player.
            prepareAndStartVideoPlayer(new Surface(surfaceTexture));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Logging.log(TAG, "onSurfaceTextureSizeChanged");
            if (!activityPaused) {
                prepareAndStartVideoPlayer(new Surface(surfaceTexture));
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Logging.log(TAG, "onSurfaceTextureDestroyed");
            // Returning false tells TextureView not to release the SurfaceTexture itself when it
            // is destroyed.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }

    /**
     * Logs each key event, including back presses, then hands it to the standard controller
     * handling unchanged.
     */
    private class TBMediaController extends MediaController {
        public TBMediaController(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            Logging.log(TAG, "MediaController.dispatchKeyEvent. Event action: " + event.getAction());
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Logging.log(TAG, "MediaController received back button event.");
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Every call delegates to mMediaPlayer. destroy() hides the controller before the player is
     * released and set to null.
     */
    private final class TBMediaPlayerControl implements MediaController.MediaPlayerControl {
        @Override
        public void start() {
            mMediaPlayer.start();
        }

        @Override
        public void pause() {
            mMediaPlayer.pause();
        }

        @Override
        public int getDuration() {
            return mMediaPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mMediaPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            mMediaPlayer.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            return mMediaPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            // Served from the field updated by the buffering listener, not from the player.
            return mBufferPercentage;
        }

        @Override
        public boolean canPause() {
            // Pausing is always offered.
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            // Backward seeking is offered only once playback has moved past position 0.
            return mMediaPlayer.getCurrentPosition() > 0;
        }

        @Override
        public boolean canSeekForward() {
            // Forward seeking is offered until the position reaches the duration.
            return mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration();
        }

        @Override
        public int getAudioSessionId() {
            // Returns 0 when no player exists.
            return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
        }
    }

    /**
     * Prefixes the message with the current wall-clock time in logFormat, for timing steps such as
     * onPrepared and seek completion.
     */
    private void logTime(String text) {
        Logging.log(TAG, String.format("TimeLog: %s -> %s", logFormat.format(new Date()), text));
    }
}
