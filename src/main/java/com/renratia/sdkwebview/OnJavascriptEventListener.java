/*
 * Single callback that a JavaScript interface uses to pass on a page's request to close.
 */
package com.renratia.sdkwebview;

/**
 * Told by the web views' JavaScript interfaces when the page asks to close.
 */
public interface OnJavascriptEventListener {
    void onJavascriptCloseEvent();
}
