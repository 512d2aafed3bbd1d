/*
 * Builds a play/pause button and a seek bar from a layout inflated into the given container, and
 * ties the seek bar to a VideoView. init resets the controls and leaves the bar disabled.
 * setVideoLengthMillis must then be called with the video's length; it enables the bar and lets
 * seek events reach the player. Dragging the bar seeks by scaling progress to that length, pauses
 * playback during the drag, and restarts it afterwards only if it had been playing.
 */
package com.renratia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.renratia.R;

public class TBMediaController {

  /**
   * Seek bar range: progress p seeks to p/1000 of the video, so 500 on a 90000 ms video seeks to
   * 45000 ms.
   */
  private static final int SEEK_MAX = 1000;

  private ViewGroup mContainer;
  private VideoView mVideoView;
  private ImageButton mPausePlayButton;
  private SeekBar mSeekBar;
  /**
   * Stays -1 until setVideoLengthMillis, but no seek uses it before then, because
   * videoViewPrepared is still false.
   */
  private long videoLengthMillis = -1; // Video length in milliseconds
  private boolean videoViewPrepared = false;
  /**
   * Set only when a drag paused a playing video, so onStopTrackingTouch restarts playback in just
   * that case.
   */
  private boolean shouldResumePlayer = false;

  public TBMediaController(ViewGroup container, VideoView videoView, Context context) {
    mVideoView = videoView;

    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing container as the root attaches the layout to it and returns the container itself, so
    // the lookups below search the container.
    mContainer = (ViewGroup) inflater.inflate(R.layout.mediacontroller_layout, container);

    mPausePlayButton = (ImageButton) mContainer.findViewById(R.id.mediacontroller_playpause);
    mSeekBar = (SeekBar) mContainer.findViewById(R.id.mediacontroller_seekbar);
    init();
  }

  private void onDestroy() {
    videoViewPrepared = false;
    mVideoView.setOnPreparedListener(null);
    mVideoView.setOnInfoListener(null);
    mSeekBar.setEnabled(false);
    mSeekBar.setOnSeekBarChangeListener(null);
    mVideoView = null;
    mSeekBar = null;
    mPausePlayButton = null;
  }

  public void init() {
    mPausePlayButton.setImageResource(android.R.drawable.ic_media_play);
    mSeekBar.setMax(SEEK_MAX);
    mSeekBar.setProgress(0);
    mSeekBar.setOnSeekBarChangeListener(new TBOnSeekBarChangeListener());
    mSeekBar.setEnabled(false);
  }

  public void setVideoLengthMillis(long videoLengthMillis) {
    this.videoLengthMillis = videoLengthMillis;

    mSeekBar.setEnabled(true);
    videoViewPrepared = true;
  }

  private final class TBOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (videoViewPrepared) {
        // The long product is taken before dividing, so the millisecond value keeps its precision.
        // fromUser is not checked, so progress set from code also seeks.
        mVideoView.seekTo((int) (videoLengthMillis * progress / SEEK_MAX));
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      if (videoViewPrepared && mVideoView.isPlaying()) {
        mVideoView.pause();
        shouldResumePlayer = true;
      }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      if (videoViewPrepared && shouldResumePlayer) {
        shouldResumePlayer = false;
        mVideoView.start();
      }
    }
  }
}
