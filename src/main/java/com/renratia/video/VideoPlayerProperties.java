/*
 * Immutable set of video playback settings built through Builder and passed between Android
 * components as a Parcelable. It holds the movie URI and whether it is an absolute path, a start
 * position, four color components, an aspect mode, and UI and close flags. writeToParcel and the
 * Parcel constructor must write and read the same fields in the same order and types. The aspect
 * mode travels as its int code and is rebuilt with AspectRatio.from.
 */
package com.renratia.video;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoPlayerProperties implements Parcelable {

  public final float alpha;
  public final AspectRatio aspectRatio;
  public final boolean isAbsolutePath;
  public final String movieUri;
  public final float red, blue, green;
  public final int startPos;
  public final boolean showUi;
  public final boolean showCloseButton;
  public final boolean closeOnClick;
  public final boolean closeOnFinish;

  /**
   * The Parcelable framework uses this creator to rebuild instances and arrays from a parcel.
   */
  public static final Parcelable.Creator<VideoPlayerProperties> CREATOR = new Parcelable.Creator<VideoPlayerProperties>() {
    public VideoPlayerProperties createFromParcel(Parcel p) {
      return new VideoPlayerProperties(p);
    }

    public VideoPlayerProperties[] newArray(int size) {
      return new VideoPlayerProperties[size];
    }
  };

  protected VideoPlayerProperties(Parcel parcel) {
    // The order must mirror writeToParcel: string, int, four floats as red, green, blue, alpha,
    // int, then five bytes; reordering one side shifts every value read after it.
    movieUri = parcel.readString();
    startPos = parcel.readInt();
    red = parcel.readFloat();
    green = parcel.readFloat();
    blue = parcel.readFloat();
    alpha = parcel.readFloat();
    // An unrecognized code comes back as ASPECT_FIT instead of failing.
    aspectRatio = AspectRatio.from(parcel.readInt());
    // Any non-zero byte reads as true.
    isAbsolutePath = parcel.readByte() != 0;
    showCloseButton = parcel.readByte() != 0;
    closeOnClick = parcel.readByte() != 0;
    showUi = parcel.readByte() != 0;
    closeOnFinish = parcel.readByte() != 0;
  }

  /**
   * Copy order is free here, unlike the parcel path.
   */
  private VideoPlayerProperties(Builder b) {
    movieUri = b.movieUri;
    startPos = b.startPos;
    blue = b.blue;
    green = b.green;
    red = b.red;
    alpha = b.alpha;
    aspectRatio = b.aspectRatio;
    isAbsolutePath = b.isAbsolutePath;
    showCloseButton = b.showCloseButton;
    showUi = b.showUi;
    closeOnClick = b.closeOnClick;
    closeOnFinish = b.closeOnFinish;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public String toString() {
    return "VideoPlayerProperties{" +
        "movieUri='" + movieUri + '\'' +
        ", startPos=" + startPos +
        ", red=" + red +
        ", green=" + green +
        ", blue=" + blue +
        ", alpha=" + alpha +
        ", aspectFit=" + aspectRatio +
        ", isAbsolutePath=" + isAbsolutePath +
        ", showCloseButton=" + showCloseButton +
        ", closeOnClick=" + closeOnClick +
        ", showUi=" + showUi +
        ", closeOnFinish=" + closeOnFinish +
        '}';
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(movieUri);
    parcel.writeInt(startPos);
    parcel.writeFloat(red);
    parcel.writeFloat(green);
    parcel.writeFloat(blue);
    parcel.writeFloat(alpha);
    // aspectRatio is never null, because the Builder default and AspectRatio.from both always give
    // a member; getValue is private to the nested enum but reachable from the enclosing class.
    parcel.writeInt(aspectRatio.getValue());
    parcel.writeByte(isAbsolutePath ? (byte) 1 : (byte) 0);
    parcel.writeByte(showCloseButton ? (byte) 1 : (byte) 0);
    parcel.writeByte(closeOnClick ? (byte) 1 : (byte) 0);
    parcel.writeByte(showUi ? (byte) 1 : (byte) 0);
    parcel.writeByte(closeOnFinish ? (byte) 1 : (byte) 0);
  }

  static public class Builder {

    /**
     * movieUri is the only required value; defaults are opaque white (all components 1.0),
     * ASPECT_FIT, start position 0 and every flag false.
     */
    private final String movieUri;
    private boolean isAbsolutePath = false;
    private float red = 1.0f, green = 1.0f, blue = 1.0f, alpha = 1.0f;
    private AspectRatio aspectRatio = AspectRatio.ASPECT_FIT;
    private int startPos = 0;
    private boolean showUi = false;
    private boolean showCloseButton = false;
    private boolean closeOnClick = false;
    private boolean closeOnFinish = false;

    public Builder(String movieUri) {
      this.movieUri = movieUri;
    }

    public Builder isAbsolutePath(boolean isAbsolute) {
      this.isAbsolutePath = isAbsolute;
      return this;
    }

    public Builder red(float red) {
      this.red = red;
      return this;
    }

    public Builder green(float green) {
      this.green = green;
      return this;
    }

    public Builder blue(float blue) {
      this.blue = blue;
      return this;
    }

    public Builder alpha(float alpha) {
      this.alpha = alpha;
      return this;
    }

    /**
     * Takes an int code; an unknown code such as 7 falls back to ASPECT_FIT.
     */
    public Builder aspectFit(int aspect) {
      aspectRatio = AspectRatio.from(aspect);
      return this;
    }

    public Builder startPos(int startPos) {
      this.startPos = startPos;
      return this;
    }

    public Builder showUi(boolean showUi) {
      this.showUi = showUi;
      return this;
    }

    public Builder showCloseButton(boolean showClose) {
      this.showCloseButton = showClose;
      return this;
    }

    public Builder closeOnClick(boolean closeOnClick) {
      this.closeOnClick = closeOnClick;
      return this;
    }

    public Builder closeOnFinish(boolean closeOnFinish) {
      this.closeOnFinish = closeOnFinish;
      return this;
    }

    /**
     * Each call creates a separate instance, so one builder can produce several instances with
     * different settings applied between calls.
     */
    public VideoPlayerProperties build() {
      return new VideoPlayerProperties(this);
    }
  }

  public enum AspectRatio {
    ASPECT_FIT(1),
    ASPECT_FILL(2),
    FILL(3);

    private final int value;

    AspectRatio(int value) {
      this.value = value;
    }

    private int getValue() {
      return value;
    }

    /**
     * Linear search over the three members; unknown codes return ASPECT_FIT rather than throwing,
     * so bad input from a parcel or caller quietly becomes the default.
     */
    public static AspectRatio from(final int value) {
      for (AspectRatio ratio : AspectRatio.values()) {
        if (ratio.getValue() == value) {
          return ratio;
        }
      }

      return ASPECT_FIT;
    }
  }
}
