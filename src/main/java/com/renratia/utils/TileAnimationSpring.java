/*
 * Moves a view vertically between two y positions as a spring runs, and keeps the view drawn above
 * its siblings. The spring's current value is scaled so that 0 lands on the smaller y and 1 on the
 * larger, whichever of the two was passed as the start. After every update, rest or end-state
 * change, legacy mode also requests a layout pass and a redraw.
 */
package com.renratia.utils;

import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.renratia.Logging;

/**
 * Used to animate a view from start to end y coordinate
 * using a spring animation.
 */
public class TileAnimationSpring extends SimpleSpringListener {

  private static final String TAG = TileAnimationSpring.class.getSimpleName();

  private View view;
  private float factor;
  private int floor;
  private int roof;

  private Boolean legacyFrameLayout;

  /**
   * legacyFrameLayout must not be null, because each spring callback unboxes it in an if test.
   */
  public TileAnimationSpring(View view, int startY, int endY, Boolean legacyFrameLayout) {
    this.view = view;
    // Sorting the two values keeps factor non-negative; startY 300 and endY 100 give floor 100,
    // roof 300 and factor 200.
    this.floor = Math.min(startY, endY);
    this.roof = Math.max(startY, endY);
    this.factor = roof - floor;

    Logging.log(TAG, "TileAnimationSpring created");

    this.legacyFrameLayout = legacyFrameLayout;
  }

  @Override
  public void onSpringActivate(Spring spring) {
    super.onSpringActivate(spring);
  }

  @Override
  public void onSpringAtRest(Spring spring) {
    super.onSpringAtRest(spring);
    view.bringToFront();

    if (legacyFrameLayout) {
      view.requestLayout();
      view.invalidate();
    }
  }

  @Override
  public void onSpringEndStateChange(Spring spring) {
    super.onSpringEndStateChange(spring);
    view.bringToFront();

    if (legacyFrameLayout) {
      view.requestLayout();
      view.invalidate();
    }
  }

  /**
   * With floor 100 and factor 200, a spring value of 0.5 puts the view at y 200; values outside 0
   * to 1 place it past floor or roof.
   */
  @Override
  public void onSpringUpdate(Spring spring) {
    // Maps the spring's current value onto the range between floor and roof.
    view.setY( (float) ( floor + (spring.getCurrentValue()* factor) ));

    view.bringToFront();

    if (legacyFrameLayout) {
      view.requestLayout();
      view.invalidate();
    }
  }

  /**
   * Retargets this listener without creating a new one, using the same ordering as the
   * constructor.
   */
  public void setStartAndEndY(int startY, int endY) {
    this.floor = Math.min(startY, endY);
    this.roof = Math.max(startY, endY);
    this.factor = roof - floor;
  }

}
