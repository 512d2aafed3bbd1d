/*
 * Plays a video named in the launching intent full screen, optionally with a media controller and
 * a close button. onCreate reads the extras and binds the views. Each onResume calls
 * initVideoPlayer, which resolves the file, sets the VideoView URI and starts playback once the
 * player is prepared, then installs a listener that keeps the system bars hidden. The name is used
 * directly when IS_ABSOLUTE_PATH is set; otherwise a copy in internal storage is used, made from
 * the APK assets or the main expansion file. As a last fallback the raw name is played when it is
 * an existing file.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ScreenOrientationManager;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoPlaybackActivity extends Activity implements SessionTrackedActivity {

	private static final String TAG = VideoPlaybackActivity.class.getSimpleName();
	
	public static final String MOVIE_URI = "movieuri_key";
	public static final String START_POS = "startpos";
	public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";
	
	// Colors
	public static final String RED = "red";
	public static final String GREEN = "green";
	public static final String BLUE = "blue";
	public static final String ALPHA = "alpha";
	
	public static final String ASPECT_FIT = "aspectFit";

	/**
	 * The close button is shown unless this extra is passed as false.
	 */
	public static final String SHOW_CLOSE_BUTTON = "showCloseButton";	
	public static final String SHOW_UI = "showUI";
	
    private VideoView videoView;
    private ImageButton closeButton;
    
    private String fileName;
    private float alpha;
    private float blue;
    private float green;
    private float red;
    private boolean aspectFit;
    
    private float startPos;
    /**
     * When true, fileName is parsed as a URI directly with no lookup in internal storage.
     */
    private boolean isAbsolutePath;

    private boolean showCloseButton;
    private boolean showUI;

    /**
     * Maps a 0..1 channel to 0..255 by truncation, e.g. 0.25f gives 63; values are not clamped.
     */
    private int colorFromFloat(float color) {
    	return (int)(color*255);
    }
    
	/**
	 * Exceptions, including a missing asset, are swallowed; the caller checks whether the
	 * destination file now exists.
	 */
	private void copyFileFromAssets(String filePath, String fileName) {
		try {
			copyVideo(getAssets().open(fileName), filePath);
		} catch (Exception e) {}
	}    
    
	/**
	 * Copies the entry assets/<fileName> from the main expansion file for the current version
	 * code, with patch version 0; errors are only logged.
	 */
	private void copyFileFromExpansionFile(String filePath, String fileName) {
		int vCode = getVersionCode();
        ZipResourceFile expansionFile = null;
        try {
        	expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, vCode, 0);	
        } catch(IOException ioe) {
            Logging.logError(TAG, "Exception while trying to get the expansion file.", ioe);	
        }
        
        if(expansionFile !=  null) {
        	try {
	        	InputStream input = expansionFile.getInputStream("assets/"+fileName);
	        	copyVideo(input, filePath);
        	} catch(IOException ioe) {
        		Logging.logError(TAG, "Exception while trying to read "+fileName+" from expansion file.", ioe);
        	}
        }
        
	}
    
	/**
	 * Copies in 1024-byte chunks and returns true only after a complete copy; a failed copy is
	 * deleted, and both streams are closed whatever happens.
	 */
	private Boolean copyVideo(InputStream input, String filePath) {
	    BufferedOutputStream output = null;
	    Boolean copied = false;
	    try {
	        try {
	            output = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
	            Logging.log(TAG, "Created fileoutputstream for video.");
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = input.read(buf)) != -1) {
	                output.write(buf, 0, len);
	            }
	            output.flush();
	            copied = true;
	        } catch (IOException e) {
        		Logging.log(TAG, "An exception occurred while copying file. "+e.getMessage());
	            copied = false;
	            // A partial copy would be taken for the whole video on later runs.
	            new File(filePath).delete();
	        }
	    } finally {
        	try {
		    	if (input != null) input.close();
	        } catch (Exception ioe) {}
	    	
        	try {
		    	if (output != null) output.close();
	        } catch (Exception ioe) {}
	    }
	    return copied;
	}
	
	/**
	 * Returns <filesDir>/<fileName>, reusing an existing copy as is, else copying it from assets
	 * and then from the expansion file; null means neither produced the file.
	 */
	private String getFilePathFromAssets(String fileName) {
    	// check if file exists in internal storage
		File fileDest;
		File fileDir = getFilesDir();
		String filePath = fileDir.getAbsolutePath() + "/" + fileName;
		fileDest = new File(filePath);
		
		// if file exists, use it; otherwise copy it from assets
		if(fileDest.exists()) {
			Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
			return fileDest.getAbsolutePath();
		} else {
			Logging.log(TAG, "Trying to copy file from assets to internal storage.");
			copyFileFromAssets(filePath, fileName);
			fileDest = new File(filePath);
			
			if(fileDest.exists()) {
				Logging.log(TAG, "File copied to internal storage. Returning "+fileDest.getAbsolutePath() + " for playing the file.");
				return fileDest.getAbsolutePath();
			} else {
				// if that didn't work, try to copy it from expansion file
				Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
				copyFileFromExpansionFile(filePath, fileName);
				fileDest = new File(filePath);
				
				// if it still didn't work, give up
				if(!fileDest.exists()) {
					Logging.log(TAG, "Failed to find video file.");
					return null;
				}
			}
			
		}
		
		// Reached only once the copy from the expansion file produced the file.
		return fileDest.getAbsolutePath();
	}
    
    /**
     * Returns 0 when the package lookup fails.
     */
    private int getVersionCode() {
    	int versionCode = 0;
    	
    	try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
    	} catch (Exception e) {}
    	
    	return versionCode;
    }
    
    /**
     * Defaults: colour channels 1.0, startPos 0 seconds, showUI false, isAbsolutePath false,
     * showCloseButton true.
     */
    private void initParams() {
        if (getIntent() != null) {
	        fileName = getIntent().getStringExtra(MOVIE_URI);
	        
	        alpha = getIntent().getFloatExtra(ALPHA, 1.0f);
	        blue = getIntent().getFloatExtra(BLUE, 1.0f);
	        green = getIntent().getFloatExtra(GREEN, 1.0f);
	        red = getIntent().getFloatExtra(RED, 1.0f);
	        
	        aspectFit = getIntent().getBooleanExtra(ASPECT_FIT, true);
	        startPos = getIntent().getFloatExtra(START_POS, 0);
	        
	        showUI = getIntent().getBooleanExtra(VideoPlaybackActivity.SHOW_UI, false);
	        isAbsolutePath = getIntent().getBooleanExtra(VideoPlaybackActivity.IS_ABSOLUTE_PATH, false);

	        showCloseButton = getIntent().getBooleanExtra(VideoPlaybackActivity.SHOW_CLOSE_BUTTON, true);
        }
    }
    
    /**
     * Runs on every resume and sets the video URI again each time, so after a pause playback
     * begins anew from startPos rather than from where it stopped.
     */
    private void initVideoPlayer() {
    	Logging.log(TAG, String.format("initVideoPlayer(); with file: %s, r: %s, g: %s, b: %s, a: %s, abs.path: %s, show ui: %s", fileName, red, green, blue, alpha, isAbsolutePath, showUI));
    	
        // Tints the root layout around the video when any channel is below 1. The video view
        // itself gets no background, which would be drawn over the picture.
        if(red < 1.0f || green < 1.0f || blue < 1.0f || alpha < 1.0f) { 
        	findViewById(R.id.video_playback_rootlayout).setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
        }
        
        videoView.requestFocus();
        
        if (isAbsolutePath) {
        	Logging.log(TAG, "Treating "+fileName+" as an absolute path.");
        	videoView.setVideoURI(Uri.parse(fileName));
        } else {
        	String filePathFromAssets = getFilePathFromAssets(fileName); 
        	if (filePathFromAssets != null) {
        		Logging.log(TAG, "Setting video uri to "+filePathFromAssets);
        		videoView.setVideoURI(Uri.parse(filePathFromAssets));
        	} else {
            	Logging.logError(TAG, "Failed to get file path from assets for file: " + fileName);

            	// Falls back to treating the name as a filesystem path: an existing file is
            	// played, otherwise the activity finishes.
            	File file = new File(fileName);
            	if (!file.exists()) {
                	Logging.logError(TAG, "And path is not absolute");
        			finish();
            	} else {
                	Logging.logWarning(TAG, "Using path "+fileName+" as absolute path. Please update referencing call to add correct prop.");
            		videoView.setVideoURI(Uri.parse(fileName));
            	}
        	}
        }
        

        if (showUI) {
	        //Set up media controller.
	        MediaController mc = new MediaController(this) {
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
						((Activity)getContext()).finish();
					
					return super.dispatchKeyEvent(event);
				}
			};
	        mc.setAnchorView(videoView);

	        videoView.setMediaController(mc);
        } else {
        	videoView.setMediaController(null);
        }
        
        // startPos is in seconds and seekTo takes milliseconds, so 1.5 becomes 1500.
        if(startPos > 0) {
        	Logging.log(TAG, "Setting start pos to "+(startPos * 1000));
        	videoView.seekTo((int)(startPos * 1000));
		}
        
        // The view keeps its layout size here; playback only starts once the player is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				Logging.log(TAG, "Video prepared. Playing video");
				
				videoView.start();
			}
		});
    }

    @Override
    public void onBackPressed() {
		finish();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
    	super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ScreenOrientationManager.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The bars are hidden once here; the listener that hides them again is installed in
        // onResume.
        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(ViewUtil.getSystemUIFlags());
        }

        setContentView(R.layout.activity_video_playback);
        
        // The fields must be filled before the tint check below and before onResume runs
        // initVideoPlayer.
        initParams();
        
        if(red < 1.0f || green < 1.0f || blue < 1.0f || alpha < 1.0f) {        	
        	Logging.log(TAG, "Showing video. Bg r: "+red+", g: "+green+", b: "+blue+", a: "+alpha);


        	findViewById(R.id.video_playback_rootlayout).setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));        
        }

        // Tapping the close button finishes the activity; when it is disabled it is set to GONE so
        // it takes no space.
        closeButton = (ImageButton)findViewById(R.id.video_playback_close);

        if (showCloseButton) {
	        closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
        } else {
        	closeButton.setVisibility(View.GONE);
        }

        // Bound here because initVideoPlayer uses it on every resume.
        videoView = (VideoView) findViewById(R.id.video_playback);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
        initVideoPlayer();

        // Installed again on each resume; whenever the bars change visibility it hides them again,
        // but only on devices without a permanent menu key.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
            (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            	if (!ViewConfiguration.get(VideoPlaybackActivity.this).hasPermanentMenuKey())
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                getWindow().getDecorView().setSystemUiVisibility(ViewUtil.getSystemUIFlags());
            }
        });
	}
}
