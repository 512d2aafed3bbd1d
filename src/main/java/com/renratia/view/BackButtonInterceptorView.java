package com.renratia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import static com.renratia.Logging.log;

/**
 * View to intercept back button actions from keyboard, and pass them onto an
 * {@link IMEBackButtonListener}.
 */
public class BackButtonInterceptorView extends View {
    private static final String TAG = BackButtonInterceptorView.class.getSimpleName();
    private IMEBackButtonListener listener;

    public BackButtonInterceptorView(Context context) {
        super(context);
        log(TAG, "BackButtonInterceptorView created.");
    }

    public BackButtonInterceptorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        log(TAG, "BackButtonInterceptorView created.");
    }

    public BackButtonInterceptorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        log(TAG, "BackButtonInterceptorView created.");
    }

    public BackButtonInterceptorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        log(TAG, "BackButtonInterceptorView created.");
    }

    interface IMEBackButtonListener {
        void onBackButtonClicked();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        log(TAG, "dispatchKeyEvent");
        return handleKeyEvent(event);
    }

    /**
     * This hook runs before the input method sees the key, so it can catch back while a soft
     * keyboard is showing.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        log(TAG, "dispatchKeyEventPreIme");
        return handleKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        log(TAG, "dispatchKeyShortcutEvent");
        return handleKeyEvent(event);
    }

    /**
     * Common handler for all key events.
     *
     * @param event The keyevent to process.
     * @return True if the event was handled, false otherwise.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        log(TAG, String.format("dispatchKeyEventPreIme(Event(keycode: %s, action: %s))", event.getKeyCode(), event.getAction()));

        if (listener != null) {
            // Only the down event of a back press reaches the listener, so one press acts once.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                log(TAG, "Backbutton detected. Passing it on to listener.");
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    listener.onBackButtonClicked();
                }
                // Returning true consumes the back key, so neither the keyboard nor the activity
                // sees it.
                return true;
            } else {
                log(TAG, "Ignoring KeyEvent");
            }
        } else {
            log(TAG, "No listener, ignoring key event.");
        }
        // Every event that is not a back key with a listener set is left unhandled, whichever hook
        // called this. (View's pre-IME dispatch would call onKeyPreIme, and so this, again.)
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        log(TAG, "onKeyDown");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        log(TAG, "onKeyLongPress");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        log(TAG, "onKeyMultiple");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        log(TAG, "onKeyPreIme");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        log(TAG, "onKeyShortcut");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        log(TAG, "onKeyUp");
        return handleKeyEvent(event);
    }

    /**
     * Passing null removes the listener, and from then on every key falls through to the default
     * dispatch.
     */
    public void setIMEBackButtonListener(IMEBackButtonListener listener) {
        this.listener = listener;
        log(TAG, "BackButtonInterceptorView listener added.");
    }
}
