/*
 * Immutable, serializable bundle of the names a web view dialog uses when it reports back to
 * Unity. Being Serializable lets it be stored in fragment arguments. It is built once and then
 * only read through its getters.
 */
package com.renratia.xwalk;

import java.io.Serializable;

/**
 * The names a web view dialog reports to Unity with, kept in the dialog fragment's arguments.
 */
public class UnityWebViewTags implements Serializable {
    /**
     * A fixed value lets instances stored in fragment arguments still deserialize after compatible
     * changes to this class.
     */
    private static final long serialVersionUID = 1L;

    private final String fragmentTag;
    private final String callbackDidAppear;
    private final String callbackDidDisappear;
    private final boolean forwardNonHttpLinks;

    public UnityWebViewTags(String fragmentTag, String callbackDidAppear, String callbackDidDisappear, Boolean forwardNonHttpLinks) {
        this.fragmentTag = fragmentTag;
        this.callbackDidAppear = callbackDidAppear;
        this.callbackDidDisappear = callbackDidDisappear;
        // The Boolean argument is unboxed here, so passing null throws a NullPointerException.
        this.forwardNonHttpLinks = forwardNonHttpLinks;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    /** The crosswalk web view passes its custom link event name in the fragment tag's place. */
    public String getCustomLinkEventName() {
        // Returns the same field as getFragmentTag. Which meaning applies depends on the code that
        // built the object.
        return fragmentTag;
    }

    public String getCallbackDidAppear() {
        return callbackDidAppear;
    }

    public String getCallbackDidDisappear() {
        return callbackDidDisappear;
    }

    public boolean shouldForwardNonHttpLinks() {
        return forwardNonHttpLinks;
    }
}
