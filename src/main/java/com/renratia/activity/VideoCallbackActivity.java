/*
 * Plays one video full screen, either an intro movie shipped with the app or any URI passed in the
 * launching intent. onCreate reads the intent extras into fields and binds the views, then every
 * onResume runs initVideoPlayer, which sets up the VideoView the first time and on later resumes
 * seeks back to the position onPause saved in currentPos. An intro movie is first copied into
 * internal storage from the APK assets or, failing that, from the main expansion file. The
 * activity finishes when that copy is missing, when the intro completes or when the input receiver
 * view is tapped.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

public class VideoCallbackActivity extends Activity implements SessionTrackedActivity {

	private static final String TAG = VideoCallbackActivity.class.getSimpleName();
	
	/**
	 * Intent extra keys; the movie location, the start position in seconds and the intro flag are
	 * read under these by initParams.
	 */
	public static final String MOVIE_URI = "movieuri_key";
	public static final String START_POS = "startpos";
	public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";
	public static final String IS_INTROMOVIE = "isIntroMovie";
	
	// Colors
	public static final String RED = "red";
	public static final String GREEN = "green";
	public static final String BLUE = "blue";
	public static final String ALPHA = "alpha";
	
	public static final String ASPECT_FIT = "aspectFit";

	public static final String SHOW_UI = "showUI";
	
    private VideoView videoView;
    private View videoInputReceiver;
    
    private String fileName;
    private float alpha;
    private float blue;
    private float green;
    private float red;
    private boolean aspectFit;
    
    private float startPos;
    private boolean isIntroMovie;
    
    /**
     * inited makes the setup in initVideoPlayer happen once; currentPos holds the playback
     * position in milliseconds saved by onPause and restored on the next resume when above 0.
     */
    private boolean inited = false;
    private int currentPos = 0;
    private boolean showUI;

    /**
     * Maps a 0..1 channel to 0..255 by truncation, e.g. 0.5f gives 127 and 1.0f gives 255; values
     * are not clamped.
     */
    private int colorFromFloat(float color) {
    	return (int)(color*255);
    }
    
	/**
	 * Any exception, including a missing asset, is swallowed; the caller detects failure by
	 * checking whether the destination file exists.
	 */
	private void copyFileFromAssets(String filePath, String fileName) {
		try {
			copyVideo(getAssets().open(fileName), filePath);
		} catch (Exception e) {}
	}    
    
	/**
	 * Looks up the main expansion file for the current version code, with patch version 0, and
	 * copies the entry assets/<fileName> from it; failures are only logged, so the caller again
	 * checks for the file.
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
	 * Streams input to filePath in 1024-byte chunks and returns true only when the whole stream
	 * was written; on an IOException the partial file is deleted, and both streams are closed in
	 * every case with close errors ignored.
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
	 * Resolves fileName to a copy in the app's internal files directory, e.g. "intro.mp4" becomes
	 * <filesDir>/intro.mp4. An existing file is returned as is without comparing it to its source;
	 * otherwise assets are tried before the expansion file, and null means neither produced the
	 * file.
	 */
	private String getFilePathFromAssets(String fileName) {
    	// check if file exists in internal storage
		File fileDest;
		File fileDir = getFilesDir();
		String filePath = fileDir.getAbsolutePath() + "/" + fileName;
		fileDest = new File(filePath);
		
		// if file does not exist. copy it from assets
		if(!fileDest.exists()) {
			copyFileFromAssets(filePath, fileName);
			fileDest = new File(filePath);
			
			// if that didn't work, try to copy it from expansion file
			if(!fileDest.exists()) {
				copyFileFromExpansionFile(filePath, fileName);
				fileDest = new File(filePath);
				
				// if it still didn't work, give up
				if(!fileDest.exists()) {
					Logging.log(TAG, "Failed to find video file.");
					return null;
				}
			}
			
		}
		
		return fileDest.getAbsolutePath();
	}
    
    /**
     * Returns 0 when the package lookup fails, and that 0 is then the version passed to the
     * expansion file lookup.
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
     * Colour channels default to 1.0, which leaves both backgrounds untouched, and startPos is in
     * seconds.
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
	        
	        isIntroMovie = getIntent().getBooleanExtra(IS_INTROMOVIE, false);
	        showUI = getIntent().getBooleanExtra(VideoCallbackActivity.SHOW_UI, false);
        }
    }
    
    private void initVideoPlayer() {
        if(!inited) {
	        // Any channel below 1 tints the video view itself with the same ARGB colour onCreate
	        // puts on the root layout.
	        if(red < 1.0f || green < 1.0f || blue < 1.0f || alpha < 1.0f) { 
	        	videoView.setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
	        }
	        
	        videoView.requestFocus();
	        
	        // Only intro movies go through internal storage; any other movie is handed to the
	        // player as the URI string from the intent.
	        if(isIntroMovie) {
	        	String filePath = getFilePathFromAssets(fileName);
	        	// Without the movie file there is nothing to play, so the intro ends at once.
	        	if(filePath == null) {
	        		finish();
	        		return;
	        	}
	        	videoView.setVideoURI(Uri.parse(filePath));
	        }
	        else videoView.setVideoURI(Uri.parse(fileName));

	        if (showUI) {
		        //Set up media controller.
		        MediaController mc = new MediaController(this);
		        mc.setAnchorView(videoView);
	
		        videoView.setMediaController(mc);
	        } else {
	        	videoView.setMediaController(null);
	        }
	        
	        // Places the video surface above the window's other views.
	        videoView.setZOrderOnTop(true);
	        
	        // startPos is in seconds and seekTo takes milliseconds, so 2.5 becomes 2500.
	        if(startPos > 0) {
	        	Logging.log(TAG, "Setting start pos to "+(startPos * 1000));
	        	videoView.seekTo((int)(startPos * 1000));
			}
	        
	        // Once prepared, sizes the view to the largest box with the video's aspect ratio that
	        // fits the display, then starts playback. A 1920x1080 video (ratio 1.78) on a 1280x800
	        // display (ratio 1.6) takes the first branch and gets 1280x720; a 640x480 video (ratio
	        // 1.33) takes the second and gets 1066x800.
	        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					Logging.log(TAG, "Video prepared. Playing video");
					
					// aspect fit
			        float vRatio = ((float)mediaPlayer.getVideoWidth() / (float)mediaPlayer.getVideoHeight()); 
			        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
			        int displayHeight = getWindowManager().getDefaultDisplay().getHeight();

			        float dRatio = ((float)displayWidth / (float)displayHeight);
			        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();

			        if (vRatio > dRatio) {
			            // video ratio is wider than the display ratio so will need letter boxing
			            layoutParams.width = displayWidth; 
			            layoutParams.height = (int) ((float) displayWidth / vRatio);

			        } else {
			            layoutParams.width = (int) ((float) displayHeight * vRatio);
			            layoutParams.height = displayHeight;
			        }
			        
			        videoView.setLayoutParams(layoutParams);
					
		    		videoView.start();
				}
			});
	        
	        // Set only after the setup so later resumes take the else branch instead of loading
	        // the video again.
	        inited = true;
        } else {
        	// 0 means nothing has played yet, in which case the prepared listener starts playback.
        	if(currentPos > 0) {
        		videoView.seekTo(currentPos);
        		videoView.start();
        	}
        }

        // Runs on every resume and registers the tap and completion handlers again; both end the
        // intro.
        if(isIntroMovie){
        	videoInputReceiver.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					videoView.stopPlayback();
	                finish();
				}
			});
        	
    		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
        }
    }

    @Override
    public void onBackPressed() {
    	// Back cannot skip the intro: the task goes to the background, and if that fails the home
    	// screen is launched instead; other movies just close.
    	if(isIntroMovie) {
        	if (!moveTaskToBack(true)) {
        	    Intent i = new Intent();
        	    i.setAction(Intent.ACTION_MAIN);
        	    i.addCategory(Intent.CATEGORY_HOME);
        	    startActivity(i);
        	}
    	} else
    		finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The orientation is applied before super.onCreate.
		ScreenOrientationManager.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        
        Logging.log(TAG, "onCreate -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));
        
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Without a hardware menu key the system bars are hidden with ViewUtil's flags, and the
        // listener applies those flags again whenever the bars' visibility changes, e.g. after a
        // touch reveals them.
        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(ViewUtil.getSystemUIFlags());

            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Note that system bars will only be "visible" if none of the
                            // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                            View decorView = getWindow().getDecorView();
                            decorView.setSystemUiVisibility(ViewUtil.getSystemUIFlags());
                        }
                    });

        }
        setContentView(R.layout.activity_video_callback);
        
        // The fields must be filled before the tint check below and before onResume runs
        // initVideoPlayer.
        initParams();
        
        if(red < 1.0f || green < 1.0 || blue < 1.0f || alpha < 1.0f) {        	
        	Logging.log(TAG, "Showing video. Bg r: "+red+", g: "+green+", b: "+blue+", a: "+alpha);

        	findViewById(R.id.video_rootlayout).setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));        
        }

        
        // Bound here because initVideoPlayer and onPause use these views.
        videoView = (VideoView) findViewById(R.id.video);
        videoInputReceiver = findViewById(R.id.video_input_receiver);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        Logging.log(TAG, "onDestroy -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logging.log(TAG, "onPause -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));

        super.onPause();
        // The position is saved before pausing so the next onResume can seek back to it.
        currentPos = videoView.getCurrentPosition();
        videoView.pause();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        Logging.log(TAG, "onResume -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));

        // Runs on every resume; the inited flag inside decides between first setup and seeking
        // back.
        initVideoPlayer();
	}
}
