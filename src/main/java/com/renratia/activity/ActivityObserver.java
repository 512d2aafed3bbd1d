/*
 * Callback that an ObservableActivity calls with each activity result it receives, passing the
 * request code, the result code and the data through.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the activity results of an ObservableActivity.
 */
public interface ActivityObserver {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
