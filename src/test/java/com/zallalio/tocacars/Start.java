/*
 * Walks the app's screens one activity at a time. Each activity is built and set up from the
 * intent that leads to it and photographed. Its follow-ups are then handled until it starts
 * another activity of the app's own package or has nothing left. A showing AlertDialog gets its
 * positive button clicked, and a permission request is granted with the result delivered back. Any
 * other started intent, such as one for another app or one without a component, is passed over.
 */
package com.zallalio.tocacars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way the launcher does, with Robolectric as the Android host: the launcher
 * intent of the manifest starts the first activity, and from there this plays Android's part and
 * the user's (a permission dialog is agreed to and the request granted; each activity started is
 * started). It prints which screen shows and writes a screenshot of each under target/screens/.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Screens go under target/screens in the working directory, and shot numbers the files from
     * 01.
     */
    private final File screens = new File(System.getProperty("user.dir"), "target/screens");
    private int shot = 0;

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // Stops when an activity's follow-ups hold no intent for the app's own package; a null
        // launch intent means nothing is started at all.
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ShadowLooper.idleMainLooper();
            show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
            // Cleared, so the inner loop runs until it finds the next activity of this app or runs
            // out of started intents.
            intent = null;
            while (intent == null) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The latest dialog stays latest after it is dismissed, so isShowing keeps a
                // dismissed one from being clicked again on the next pass.
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    TextView message = dialog.findViewById(android.R.id.message);
                    show("dialog: " + message.getText(), dialog.getWindow().getDecorView());
                    System.out.println("The user taps \"" + ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText() + "\".");
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    ShadowLooper.idleMainLooper();
                }
                Intent next = shadowOf(activity).getNextStartedActivity();
                // With no more started intents, break leaves intent null, which also ends the
                // outer loop.
                if (next == null) {
                    break;
                } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    System.out.println("The user grants " + String.join(", ", request.requestedPermissions) + ".");
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    // A fresh int array is all zeros, which is PERMISSION_GRANTED for every
                    // permission, since that constant is 0.
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                            new int[request.requestedPermissions.length]);
                    ShadowLooper.idleMainLooper();
                } else if (next.getComponent() != null && pkg.equals(next.getComponent().getPackageName())) {
                    intent = next;
                }
            }
        }
    }

    /**
     * Lays the view out at exactly 800 by 480 pixels, draws it into a bitmap and writes the next
     * numbered PNG.
     */
    private void show(String what, View view) throws IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 480);
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // %02d pads to two digits, so 01.png to 99.png sort in order.
        File file = new File(screens, String.format("%02d.png", ++shot));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + what + " (screenshot " + file + ")");
    }
}
