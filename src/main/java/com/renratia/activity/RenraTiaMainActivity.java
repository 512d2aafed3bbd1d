/*
 * Launch activity that prepares crash reporting, attribution tracking and shared player
 * preferences, then holds back the game until runtime permissions are settled and hands off to the
 * game activity. On API 23 and later onReady fills the permissions array and the two counters
 * through getPermissionStatus, and checkAndExplainAndAskForPermissionsOrStartGame either starts
 * the game or shows ExplainPermissionsFragment. That dialog reads the same array and counters to
 * request denied permissions again or to open the app's system settings page. Answers come back
 * through onRequestPermissionsResult or onActivityResult, which update the shared state and loop
 * back into the same check. getPermissionStatus must run before the check, or the dialog reads
 * stale counters.
 */
package com.renratia.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.crashlytics.android.Crashlytics;
import com.renratia.tracking.AdjustHandler;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.ScreenOrientationManager;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RenraTiaMainActivity extends ExpansionActivity {
    private static final String TAG = RenraTiaMainActivity.class.getSimpleName();
    
    /**
     * Fully qualified names of the two game activities. The unity_54 boolean resource picks one,
     * both for the preference file copied in onCreate and for the activity started by
     * startGameActivity.
     */
    private static final String ACTIVITY_CLASS_NAME_UNITY_54 = "com.renratia.activity.RenraTiaUnityPlayerActivity";
    private static final String ACTIVITY_CLASS_NAME = "com.renratia.activity.RenraTiaNativeActivity";
    
    /**
     * Request code for the app settings page opened by the dialog. onActivityResult reacts only to
     * this value, while permission requests use code 0 and their results are handled whatever the
     * code.
     */
    private static final int REQUEST_CODE = 0x7F;
    /**
     * Permissions whose state is read with checkSelfPermission. Any other manifest permission is
     * recorded as GRANTED without a check, so it never brings up the explanation dialog.
     */
    public static final List<String> dangerousPermissions = Arrays.asList(
              Manifest.permission.READ_CALENDAR
            , Manifest.permission.WRITE_CALENDAR
            , Manifest.permission.CAMERA
            , Manifest.permission.READ_CONTACTS
            , Manifest.permission.WRITE_CONTACTS
            , Manifest.permission.ACCESS_FINE_LOCATION
            , Manifest.permission.ACCESS_COARSE_LOCATION
            , Manifest.permission.RECORD_AUDIO
            , Manifest.permission.READ_PHONE_STATE
            , Manifest.permission.CALL_PHONE
            , Manifest.permission.READ_CALL_LOG
            , Manifest.permission.WRITE_CALL_LOG
            , "com.android.voicemail.permission.ADD_VOICEMAIL"
            , Manifest.permission.USE_SIP
            , Manifest.permission.PROCESS_OUTGOING_CALLS
            , Manifest.permission.BODY_SENSORS
            , Manifest.permission.SEND_SMS
            , Manifest.permission.RECEIVE_SMS
            , Manifest.permission.READ_SMS
            , Manifest.permission.RECEIVE_WAP_PUSH
            , Manifest.permission.RECEIVE_MMS
            , Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
    );
    
    /**
     * One entry per permission requested in the manifest, in manifest order. getPermissionStatus
     * rebuilds it and onRequestPermissionsResult changes entries in place; it stays null if the
     * manifest requests none.
     */
    private PermissionInfo[] permissions;
    /**
     * numPermissionsDenied must equal the number of entries whose status is DENIED, because the
     * dialog sizes its request array from it. Each entry moved out of DENIED to GRANTED or
     * PERMANENTLY_DENIED decrements it.
     */
    private int numPermissionsPermanentlyDenied = 0;
    private int numPermissionsDenied = 0;
    
    /**
     * Last explanation dialog shown. It is removed in the same transaction that shows the next
     * one, so only one is on screen.
     */
    private Fragment previousDialog = null;
    
    /**
     * Status record for one manifest permission; status holds one of the three constants.
     * PERMANENTLY_DENIED is -2 so it can't match the PackageManager values beside it, and it is
     * set only after a denial where no rationale should be shown.
     */
    private static final class PermissionInfo {
        public static final int PERMANENTLY_DENIED = -2;
        public static final int DENIED = PackageManager.PERMISSION_DENIED;
        public static final int GRANTED = PackageManager.PERMISSION_GRANTED;
        
        public int status;
        public String permission;
    }
    /**
     * Orientation and SDK setup run before super.onCreate, which comes last. Crashlytics starts
     * unless the disable_crashlytics resource is true. The preference copy runs on every launch
     * but writes only while the target file is empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ScreenOrientationManager.setScreenOrientation(this);
        super.log(LogLevel.DEBUG, TAG, "onCreate");

        // Setup crashlytics if not disabled
        if (ResourceUtil.getResourceBoolean(this, "disable_crashlytics") != true) {
            Fabric.with(this, new Crashlytics());
        }

        // Unify player prefs
        copyPlayerPrefs(this, ResourceUtil.getResourceBoolean(this, "unity_54")
                ? ACTIVITY_CLASS_NAME_UNITY_54
                : ACTIVITY_CLASS_NAME);
        
        // Setup adjust SDK.
        String appToken = ResourceUtil.getResourceString(this, "adjust_app_token");
        // A true adjust_production_environment resource selects the production environment,
        // anything else selects sandbox.
        String environmentType = ResourceUtil.getResourceBoolean(this, "adjust_production_environment")
                ? AdjustConfig.ENVIRONMENT_PRODUCTION
                : AdjustConfig.ENVIRONMENT_SANDBOX;

        // A null, empty or whitespace-only token skips Adjust setup entirely; for example "  "
        // trims to length 0.
        if (appToken != null && appToken.trim().length() > 0) {
            AdjustConfig config = new AdjustConfig(this, appToken, environmentType);
            config.setOnAttributionChangedListener(new AdjustHandler());
            Adjust.onCreate(config);
        }
        
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Below API 23 permissions are granted at install time, so the game starts at once.
     */
    @Override
    protected void onReady() {
        // If the current Android SDK supports runtime (dangerous) permissions...
        if (Build.VERSION.SDK_INT >= 23) {
            getPermissionStatus();
            // Check and start game when dangerous permission are granted...
            checkAndExplainAndAskForPermissionsOrStartGame();
        }
        // If not just start the game.
        else {
            startGameActivity();
        }
    }
    
    /**
     * Resets both counters and rebuilds the array. checkSelfPermission only yields GRANTED or
     * DENIED, so a permission marked PERMANENTLY_DENIED earlier counts as denied again after this
     * call. Example: a manifest with CAMERA, INTERNET and RECORD_AUDIO where only CAMERA is denied
     * gives DENIED, GRANTED, GRANTED and numPermissionsDenied = 1.
     */
    private void getPermissionStatus() {
        /// Get a list of the permission defined in the manifest file and their status.
        try
        {
            // Reset fields.
            numPermissionsDenied = 0;
            numPermissionsPermanentlyDenied = 0;
            
            // Gets a list of permissions in the AndroidManifest.xml file.
            // Looking up the app's own package is not expected to fail, so the checked exception
            // is rethrown unchecked.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests nothing. The array then
            // keeps its previous value and both counters stay 0, so the check starts the game.
            String[] permissionStrings = info.requestedPermissions;
            
            // If any a permission was found...
            if (permissionStrings != null) {
                // Get the permission status.
                permissions = new PermissionInfo[permissionStrings.length];
                for (int i = 0; i < permissionStrings.length; i++) {
                    // Get permission status.
                    permissions[i] = new PermissionInfo();
                    PermissionInfo p = permissions[i];
                    p.permission = permissionStrings[i];
                    // If permission is dangerous...
                    if (dangerousPermissions.contains(p.permission)) {
                        p.status = ContextCompat.checkSelfPermission(this, p.permission);
                        if (p.status == PermissionInfo.DENIED) {
                            numPermissionsDenied++;
                        }
                    }
                    // If not...
                    else {
                        p.status = PermissionInfo.GRANTED;
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) { throw new RuntimeException("This should have never happened.", e); }
    }
    
    /***
     * Called when returning from the system settings page opened from the explain permissions message;
     * the permission status is read again since the user may have changed it there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings page opened by the dialog uses this code; other results are ignored
        // here.
        if (requestCode == REQUEST_CODE) {
            // Check again if permission were granted.
              getPermissionStatus();
            // Show the explain permission message or start the game if all permissions were granted.
              checkAndExplainAndAskForPermissionsOrStartGame();
        }
    }
    
    /**
     * Folds request results into the shared state. A denial where
     * shouldShowRequestPermissionRationale returns false counts as permanent: the entry becomes
     * PERMANENTLY_DENIED and one count moves from denied to permanently denied. A denial that
     * still allows a rationale changes nothing. A grant marks the entry GRANTED and decrements the
     * denied count. Results for permissions missing from the array are skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check is the user denied any permission and is so if it as permanently denied the permission.
        boolean permanentlyDeniedRequestedPermissions = false;
        for(int i = 0; i < permissions.length; i++) {
            int grantResult = grantResults[i];
            String permission = permissions[i];
            PermissionInfo permissionInfo = null;
            for(int j = 0; j < this.permissions.length; j++) {
                if (this.permissions[j].permission.equals(permission))
                {   permissionInfo = this.permissions[j]; break;    }
            }
            if (permissionInfo != null) {
                if (grantResult == PermissionInfo.DENIED) {
                    boolean shouldShowMessage = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    
                    if (shouldShowMessage == false) {
                          permissionInfo.status = PermissionInfo.PERMANENTLY_DENIED;
                        // Update the number of permissions permanently denied and denied.
                        numPermissionsPermanentlyDenied++;
                        numPermissionsDenied--;
                        permanentlyDeniedRequestedPermissions = true;
                    }
                }
                else {
                    // Update the permission status.
                    permissionInfo.status = PermissionInfo.GRANTED;
                    // Update the number of denied permissions.
                    numPermissionsDenied--;
                }
            }
        }
        
        // Example: one denied permission refused with no rationale leaves numPermissionsDenied at
        // 0 and sets permanentlyDeniedRequestedPermissions, so the dialog returns in its settings
        // form. An empty result array changes nothing, so the dialog reappears while any
        // permission is still denied.
        if (numPermissionsDenied != 0 || permanentlyDeniedRequestedPermissions) {
            // Request again the permissions I can ask for again to the user.
            // And show a custom message explaining them.
            checkAndExplainAndAskForPermissionsOrStartGame();
        }
        else {
            startGameActivity();
        }
    }
    
    /**
     * Shows the dialog while any permission is denied or permanently denied, and otherwise starts
     * the game. It is the common continuation of onReady, onActivityResult and
     * onRequestPermissionsResult.
     */
    private void checkAndExplainAndAskForPermissionsOrStartGame() {
        // If there are dangerous permissions... show the component to explain permissions to the final user.
        if (numPermissionsDenied + numPermissionsPermanentlyDenied > 0) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // A dialog restored with a recreated activity is replaced too.
            if (previousDialog == null)
                previousDialog = getFragmentManager().findFragmentByTag("EXPLAIN_PERMISSIONS");
            if (previousDialog != null)
                ft.remove(previousDialog);
            // activity is set directly here. A dialog the framework recreates later gets its
            // reference again in onCreateDialog.
            ExplainPermissionsFragment permissionMessage = new ExplainPermissionsFragment();
            permissionMessage.activity = this;
            permissionMessage.show(ft, "EXPLAIN_PERMISSIONS");
            previousDialog = permissionMessage;
        }
        // If there aren't dangerous permissions... start game.
        else {
            startGameActivity();
        }
    }
    
    /**
     * Modal explanation dialog whose wording and button depend on the counters read when it is
     * created. With any denied permission the button requests them again. With only permanent
     * denials it opens the system settings page, and the return from that page lands in
     * onActivityResult. Cancelling finishes the activity, so the game is not started.
     */
    static public final class ExplainPermissionsFragment extends DialogFragment {
        public RenraTiaMainActivity activity;
        
        @Override
        public void onCancel(DialogInterface dialog) {
            activity.finish();
            super.onCancel(dialog);
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A dialog the framework restores after recreating the activity gets the new one.
            activity = (RenraTiaMainActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            
            String message;
            String actionMessage;
            DialogInterface.OnClickListener listener;
            // Denied permissions take priority: the settings form appears only when
            // numPermissionsDenied is 0.
            if (activity.numPermissionsDenied > 0) {
                message = ResourceUtil.getResourceString(activity, "permissions_info_1");
                // The literal [App Name] placeholder in the message resource is replaced by the
                // app_name string.
                message = message.replaceAll("\\[App Name\\]", ResourceUtil.getResourceString(activity, "app_name"));
                actionMessage = ResourceUtil.getResourceString(activity, "permissions_next");
                // Attach a listener to the positive (action) button to request the denied permissions again...
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The array is sized by numPermissionsDenied and filled with every DENIED
                        // entry, so the counter and the statuses must agree. With 2 denied entries
                        // it holds exactly those 2 names.
                        String[] permissionsToRequest = new String[activity.numPermissionsDenied];
                        int j = 0;
                        for(PermissionInfo permission : activity.permissions) {
                            if (permission.status == PermissionInfo.DENIED) {
                                permissionsToRequest[j] = permission.permission;
                                j++;
                            }
                        }
                        // Request code 0 is not REQUEST_CODE; the answer arrives in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(activity, permissionsToRequest, 0);
                    }
                };
            }
            else {
                message = ResourceUtil.getResourceString(activity, "permissions_info_2");
                message = message.replaceAll("\\[App Name\\]", ResourceUtil.getResourceString(activity, "app_name"));
                actionMessage = ResourceUtil.getResourceString(activity, "permissions_app_settings");
                // Attach a listener to the positive (action) button to open the android system settings page...
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package URI naming this app selects its details page in the system
                        // settings.
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        // Started for a result with REQUEST_CODE, so returning causes a fresh
                        // status read in onActivityResult.
                        activity.startActivityForResult(intent, REQUEST_CODE);
                    }
                };
            }
            
            return builder
                    .setMessage(message)
                    .setPositiveButton(actionMessage, listener)
                    .create();
        }
        /**
         * getDialog returns the dialog built in onCreateDialog. Its title and outside-touch
         * behaviour are set here, before the view is returned.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Display the permission title.
            Dialog dialog = getDialog();
            // Don't cancel on touches outside the dialog.
            dialog.setCanceledOnTouchOutside(false);
            // Set title.
            CharSequence title = ResourceUtil.getResourceString(activity, "permissions_title");
            dialog.setTitle(title);
            
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    };

    /**
     * Copies the old preference file, named after the game activity class, into the file named
     * after the package. This happens only while the package file is empty, so existing values are
     * never overwritten and later launches skip the copy once it holds any entry. Only Integer,
     * Float and String values are copied; Boolean, Long and string-set entries are dropped. commit
     * writes synchronously before onCreate goes on.
     */
    protected static void copyPlayerPrefs(Context context, String className) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        if (settings.getAll().isEmpty()) {
            SharedPreferences.Editor editor = settings.edit();
    
            SharedPreferences oldSettings = context.getSharedPreferences(className, MODE_PRIVATE);
            for (Map.Entry<String,?> pair : oldSettings.getAll().entrySet()) {
                Object value = pair.getValue();
                if (value.getClass() == Integer.class) {
                    editor.putInt(pair.getKey(), (Integer) value);
                }
                else if (value.getClass() == Float.class) {
                    editor.putFloat(pair.getKey(), (Float) value);
                }
                else if (value.getClass() == String.class) {
                    editor.putString(pair.getKey(), (String) value);
                }
            }
            editor.commit();
        }
    }
    
    /**
     * Picks the game activity class by name with the same unity_54 switch as onCreate, forwards
     * this activity's launch extras, starts it and finishes this activity. If the class can't be
     * loaded, the error is only logged and this activity stays open.
     */
    protected void startGameActivity() {
        boolean isUnity54 = ResourceUtil.getResourceBoolean(this, "unity_54");
        String gameActivityClassName = isUnity54 ? ACTIVITY_CLASS_NAME_UNITY_54 : ACTIVITY_CLASS_NAME;
        
        log(LogLevel.DEBUG, TAG, "Starting game activity.");
    
        try {
            Class<?> gameActivityClass = Class.forName(gameActivityClassName);
            Intent intent = new Intent(this, gameActivityClass);
            // CLEAR_TOP removes activities above an existing instance of the game activity in its
            // task. TASK_ON_HOME places the task over the home screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
    
            if (!isFinishing())
            {   finish();   }
        }
        catch (ClassNotFoundException e)
        {   log(LogLevel.ERROR, TAG, "Failed to start game activity.", e);   }
    }
    
}
