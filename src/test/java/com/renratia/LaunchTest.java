/*
 * Robolectric tests of the launcher activity's permission flow. The launch helper resolves the
 * app's real launcher intent, adds a deeplink extra and runs the activity through setup. The tests
 * cover four paths. When storage permissions are missing, an explain dialog is shown, and "Next"
 * requests them again. Once they are granted, the game starts with the deeplink. Cancelling the
 * dialog, even after the activity is recreated, finishes without starting the game. When both
 * permissions are already granted, the game starts at once.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.renratia.activity.RenraTiaMainActivity;
import com.renratia.activity.RenraTiaUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static ActivityController<RenraTiaMainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("deeplink", "garage");
        // getLaunchIntentForPackage supplies the component the manifest declares. putExtras copies
        // over only the deeplink extra, not the action or the package.
        Intent resolved = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(
                RuntimeEnvironment.getApplication().getPackageName()).putExtras(launcher);
        return Robolectric.buildActivity(RenraTiaMainActivity.class, resolved).setup();
    }

    @Test
    public void refusedPermissionShowsExplainDialogThenGrantStartsGame() {
        ActivityController<RenraTiaMainActivity> controller = launch();
        RenraTiaMainActivity main = controller.get();
        // Lets the dialog posted during startup show before it is read.
        ShadowLooper.idleMainLooper();

        // The orientation is already set when the permission dialog appears.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // Only the start of the message is compared.
        assertTrue(message.getText().toString().startsWith("Toca Cars needs these permissions"));

        // "Next" asks for the refused permissions again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Read back from the shadow, which records what requestPermissions asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Robolectric records a permission request as a started activity with the
        // request-permissions action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every entry reads as
        // granted.
        int[] granted = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RenraTiaUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The deeplink from the launch intent must be carried into the game's intent.
        assertEquals("garage", started.getStringExtra("deeplink"));
        // The launcher finishes once the game is started.
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancellingTheExplainDialogFinishesWithoutGame() {
        // Turning the device while the dialog shows brings it back once, for the new activity.
        ActivityController<RenraTiaMainActivity> controller = launch();
        ShadowLooper.idleMainLooper();
        RenraTiaMainActivity main = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        // The dialog's fragment is restored rather than added again, so exactly one remains.
        assertEquals(1, main.getFragmentManager().getFragments().size());
        // Cancelling, unlike the positive button, ends the flow.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        // No game intent was started at all.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void grantedPermissionsStartGameAtOnce() {
        // Read and write storage are both granted up front, so no dialog appears and the game
        // starts during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RenraTiaMainActivity main = launch().get();
        assertEquals(RenraTiaUnityPlayerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
