/*
 * Holds an immutable set of options for TocaWebView, built through Builder and able to travel as a
 * Parcelable, for example in an Intent or Bundle. Builder supplies the defaults and the private
 * constructor copies them across one by one. writeToParcel and the Parcel constructor must handle
 * the fields in exactly the same order, or values land in the wrong fields when read back.
 */
package com.renratia.sdkwebview;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class TocaWebViewProperties implements Parcelable {
    public final String callbackDidAppear;
    public final String callbackDidDisappear;
     /**
      * These flags are boxed Booleans, and readValue and writeValue keep a null across parceling.
      * TocaWebView.show unboxes them, so they must not be null by the time they get there.
      */
     public final Boolean forwardNonHttpLinks;
    public final Boolean precheckServer;

    public final Boolean appendHomeButtonParam;

    public final Boolean nativeCloseButton;

    public final String url;

    private TocaWebViewProperties(Builder properties) {
        this.callbackDidAppear = properties.callbackDidAppear;
        this.callbackDidDisappear = properties.callbackDidDisappear;
        this.forwardNonHttpLinks = properties.forwardNonHttpLinks;
        this.precheckServer = properties.precheckServer;
        // The builder stores this flag as shouldAppendHomeButtonParam; both of its setters feed
        // this single field.
        this.appendHomeButtonParam = properties.shouldAppendHomeButtonParam;
        this.nativeCloseButton = properties.nativeCloseButton;
        this.url = properties.url;
    }

    /**
     * Reads in the same order writeToParcel writes: two strings, four Boolean values, then the
     * URL.
     */
    protected TocaWebViewProperties(Parcel in) {
        callbackDidAppear = in.readString();
        callbackDidDisappear = in.readString();
        forwardNonHttpLinks = (Boolean) in.readValue(Boolean.class.getClassLoader());
        precheckServer = (Boolean) in.readValue(Boolean.class.getClassLoader());
        appendHomeButtonParam = (Boolean) in.readValue(Boolean.class.getClassLoader());
        nativeCloseButton = (Boolean) in.readValue(Boolean.class.getClassLoader());
        url = in.readString();
    }

    @Override
    public String toString() {
        return "TocaWebViewProperties{" +
                "callbackDidAppear='" + callbackDidAppear + '\'' +
                ", callbackDidDisappear='" + callbackDidDisappear + '\'' +
                ", forwardNonHttpLinks=" + forwardNonHttpLinks +
                ", precheckServer=" + precheckServer +
                ", appendHomeButtonParam=" + appendHomeButtonParam +
                ", nativeCloseButton=" + nativeCloseButton +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * The write order here defines the read order in the Parcel constructor; change both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callbackDidAppear);
        dest.writeString(callbackDidDisappear);
        dest.writeValue(forwardNonHttpLinks);
        dest.writeValue(precheckServer);
        dest.writeValue(appendHomeButtonParam);
        dest.writeValue(nativeCloseButton);
        dest.writeString(url);
    }

    /**
     * Parcelable requires this public static CREATOR, which builds instances through the Parcel
     * constructor.
     */
    public static final Creator<TocaWebViewProperties> CREATOR = new Creator<TocaWebViewProperties>() {
        @Override
        public TocaWebViewProperties createFromParcel(Parcel in) {
            return new TocaWebViewProperties(in);
        }

        @Override
        public TocaWebViewProperties[] newArray(int size) {
            return new TocaWebViewProperties[size];
        }
    };

    /**
     * Only the URL is required. Defaults: forwarding off, home-button parameter on, server
     * precheck on, native close button off, and both callbacks set to empty strings.
     */
    public static class Builder {
        private final String url;
        private String callbackDidAppear = "";
        private String callbackDidDisappear = "";
        private Boolean forwardNonHttpLinks = false;
        private Boolean shouldAppendHomeButtonParam = true;
        private Boolean precheckServer = true;
        private Boolean nativeCloseButton = false;

        public Builder(String url) {
            this.url = url;
        }

        /**
         * Copies the builder's current values, so later setter calls on the same builder do not
         * change instances already built.
         */
        public TocaWebViewProperties build() {
            return new TocaWebViewProperties(this);
        }

        public Builder callbackDidAppear(String callbackDidAppear) {
            this.callbackDidAppear = callbackDidAppear;
            return this;
        }

        public Builder callbackDidDisappear(String callbackDidDisappear) {
            this.callbackDidDisappear = callbackDidDisappear;
            return this;
        }

        public Builder forwardNonHttpLinks(Boolean forwardNonHttpLinks) {
            this.forwardNonHttpLinks = forwardNonHttpLinks;
            return this;
        }

        /**
         * Sets the same flag as appendHomeButtonParameter, so whichever of the two is called last
         * wins.
         */
        public Builder startPos(Boolean shouldAppendHomeButtonParam) {
            this.shouldAppendHomeButtonParam = shouldAppendHomeButtonParam;
            return this;
        }

        public Builder appendHomeButtonParameter(Boolean shouldAppendHomeButtonParam) {
            this.shouldAppendHomeButtonParam = shouldAppendHomeButtonParam;
            return this;
        }

        public Builder nativeCloseButton(Boolean nativeClose) {
            this.nativeCloseButton = nativeClose;
            return this;
        }

        public Builder precheckServer(Boolean precheckServer) {
            this.precheckServer = precheckServer;
            return this;
        }
    }
}
