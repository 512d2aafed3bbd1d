/*
 * Holds back a launcher activity until its APK expansion file is known to be present. onCreate
 * first reads the uses_apk_expansion bool resource. Only when that flag is set does it look up
 * this build's version code and ask the expansion library for a matching main file. If no file is
 * found, it logs an error and shows a dialog that cannot be cancelled, and the dialog's one button
 * finishes the activity. onReady runs only when the check passes or is switched off, so a
 * subclass's start-up never runs on the dialog path.
 */
package com.renratia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.renratia.Logging;
import com.renratia.utils.ResourceUtil;

/**
 * Base of the launcher. It makes sure the app is ready to run, then calls onReady. With
 * "uses_apk_expansion" set, ready means the main expansion file of this version is on the device;
 * without it an error dialog is shown and the activity finishes when it is closed.
 */
public abstract class ExpansionActivity extends Activity {

    public enum LogLevel {
        DEBUG,
        ERROR
    }

    protected void log(LogLevel level, String tag, String msg) {
        log(level, tag, msg, null);
    }

    /**
     * ERROR goes to Logging.logError together with the throwable, which is null when it comes from
     * the three-argument overload. Every other level goes to Logging.log, and the throwable is
     * dropped.
     */
    protected void log(LogLevel level, String tag, String msg, Throwable tr) {
        if (level == LogLevel.ERROR) {
            Logging.logError(tag, msg, tr);
        } else {
            Logging.log(tag, msg);
        }
    }

    /**
     * Called at the end of onCreate once the app is ready.
     */
    protected abstract void onReady();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is tested first, so builds without expansion files never query the package
        // manager.
        if (ResourceUtil.getResourceBoolean(this, ResourceUtil.uses_apk_expansion) && !expansionFileDelivered()) {
            log(LogLevel.ERROR, getClass().getSimpleName(), "The main expansion file is missing.");
            // setCancelable(false) keeps back presses and outside taps from dismissing the dialog.
            // The neutral button is therefore the only way out, and it always finishes the
            // activity.
            new AlertDialog.Builder(this)
                    .setTitle(ResourceUtil.getResourceString(this, ResourceUtil.error_title))
                    .setCancelable(false)
                    .setNeutralButton(ResourceUtil.getResourceString(this, ResourceUtil.error_neutral), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            // Returning here skips onReady, so the subclass never starts in this case.
            return;
        }
        onReady();
    }

    private boolean expansionFileDelivered() {
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // A patch version of 0 asks only for the main file of versionCode. An empty array
            // means that file is not on the device.
            return APKExpansionSupport.getAPKExpansionFiles(this, versionCode, 0).length > 0;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package counts as a missing file, which leads to
            // the error dialog.
            return false;
        }
    }
}
