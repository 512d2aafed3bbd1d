/*
 * Shows a settings screen built from a JSON array passed in the launching intent. The activity is
 * a PreferenceActivity that sends its content-view, menu, title and lifecycle calls through one
 * lazily created AppCompatDelegate so it can have an app-compat action bar. onCreate gathers the
 * JSON, the build details in the extras and the package version, and hands them to
 * TocaPreferenceFragment as arguments. The fragment turns each JSON entry into a switch, an alert
 * switch or a text preference kept in a SharedPreferences file chosen by Unity version, lists
 * build details in its options menu, and logs stored values on pause. Both switch types store
 * their state as the int 1 or 0.
 */
package com.renratia.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.ScreenOrientationManager;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings Activity Toca Boca style
 */

public class TocaSettingsActivity extends PreferenceActivity {

    /**
     * Key of the extra holding the JSON array of setting descriptors; onCreate asks the activity
     * to finish when it is absent.
     */
    public static final String EXTRA_SETTINGS_JSON = "com.renratia.settings.json";

    /**
     * Keys of extras with build details that the fragment shows in its options menu; UNITY_VERSION
     * is read as a float and the others as strings.
     */
    public static final String UNITY_VERSION = "unityVersion";
    public static final String GROWTOOL_VERSION = "growtoolVersion";
    public static final String CROSSPROMO_MODE = "crosspromoMode";
    public static final String ANALYTICS_MODE = "analyticsMode";
    public static final String SDK = "sdk";
    public static final String PARENTS_URL = "parentsUrl";

    /**
     * Fields of each JSON setting object. Name and Type are read with getString/getInt, which
     * throw JSONException when missing, and that ends parsing of the whole array.
     */
    protected static final String SETTING_FIELD_NAME = "Name";
    protected static final String SETTING_FIELD_TYPE = "Type";
    protected static final String SETTING_FIELD_DEFAULT = "DefaultValue";

    /**
     * Values of the Type field; any other number produces no preference for that entry.
     */
    protected static final int SETTING_TYPE_TOGGLE = 1;
    protected static final int SETTING_TYPE_TEXT = 2;
    protected static final int SETTING_TYPE_TOGGLE_ALERT = 3;
    /**
     * Also used as the log tag by the nested preference and fragment classes.
     */
    private static final String TAG = "TocaSettingsActivity";
    /**
     * Single delegate for the activity's lifetime; every call routed below must reach the same
     * instance, which getDelegate guarantees by creating it only once.
     */
    private AppCompatDelegate delegate;

    /**
     * Creates the delegate on first use, so the first call in onCreate and every later forwarded
     * call share it.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * The delegate gets the new configuration after the framework, so it can refresh its action
     * bar for the changed resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: installViewFactory and the delegate's onCreate run before super.onCreate, as
     * AppCompat requires, and the orientation is set before any view exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScreenOrientationManager.setScreenOrientation(this);
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        Logging.log(TAG, "AppCompat delegate initiated.");
        super.onCreate(savedInstanceState);
        Window win = this.getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without the JSON there is no setting to build, so the activity is asked to close.
        if (getIntent().getExtras().getString(EXTRA_SETTINGS_JSON) == null) {
            Logging.log(TAG, "No JSON sent to settings. Finishing activity.");
            finish();
        }
        // If the package lookup fails these defaults reach the fragment, which hides the
        // version-code menu item for any value at or below 0 and the version-name item for an
        // empty string.
        int version = -1;
        String versionName = "";
        try {
            version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {

            Logging.log(TAG, "Failed to get version name?");
        }


        // A missing UNITY_VERSION extra comes through getFloat as 0, and missing string extras
        // arrive as null, which the fragment's Bundle.getString(key, "") turns into "".
        Fragment preferenceFragment = TocaPreferenceFragment.create(
                getIntent().getExtras().getString(EXTRA_SETTINGS_JSON),
                getIntent().getExtras().getFloat(UNITY_VERSION),
                versionName, version,
                getIntent().getStringExtra(GROWTOOL_VERSION),
                getIntent().getStringExtra(CROSSPROMO_MODE),
                getIntent().getStringExtra(ANALYTICS_MODE),
                getIntent().getStringExtra(SDK),
                getIntent().getStringExtra(PARENTS_URL));

        // Replacing android.R.id.content makes the fragment the whole visible content of the
        // activity.
        getFragmentManager().beginTransaction().replace(android.R.id.content, preferenceFragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen rather than opening a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        Logging.log(TAG, "onOptionsItemSelected(" + item.toString() + ")");
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Preference screen built from the settings JSON. Every input is carried in the argument
     * bundle, so the framework can restore it when it recreates the fragment, and onCreate copies
     * it into the fields below before building the screen.
     */
    public static class TocaPreferenceFragment extends PreferenceFragment {
        private static final String ARGS_JSON = "argsJson";
        private static final String ARGS_UNITYVERSION = "argsUnityVersion";
        private static final String ARGS_GROWTOOL = "argsGrowTool";
        private static final String ARGS_VERSIONNAME = "argsVersionName";
        private static final String ARGS_VERSIONCODE = "argsVersionCode";
        private static final String ARGS_CROSSPROMOMODE = "crosspromoMode";
        private static final String ARGS_ANALYTICSMODE = "analyticsMode";
        private static final String ARGS_PARENTS = "forparentsUrl";
        private static final String ARGS_SDK = "argsSdk";
        private String json;
        private float unityVersion;
        private int versionCode;
        private String versionName;
        private String growTool;
        private String crosspromoMode;
        private String analyticsMode;
        private String sdk;
        private String parentsUrl;

        /**
         * Packs all values into arguments instead of setting fields directly, because a recreated
         * fragment comes only from its no-argument constructor plus its arguments.
         */
        public static TocaPreferenceFragment create(
                String json, float unityVersion, String versionName, int versionCode, String growTool,
                String crosspromoMode, String analyticsMode, String sdk, String parentsUrl) {
            Logging.log(TAG, "Creating TocaPreferenceFragment with json: " + json +
                    ", unityVersion: " + unityVersion);
            Bundle args = new Bundle();
            TocaPreferenceFragment fragment = new TocaPreferenceFragment();
            args.putString(ARGS_JSON, json);
            args.putFloat(ARGS_UNITYVERSION, unityVersion);
            args.putString(ARGS_VERSIONNAME, versionName);
            args.putInt(ARGS_VERSIONCODE, versionCode);
            args.putString(ARGS_GROWTOOL, growTool);
            args.putString(ARGS_ANALYTICSMODE, analyticsMode);
            args.putString(ARGS_CROSSPROMOMODE, crosspromoMode);
            args.putString(ARGS_SDK, sdk);
            args.putString(ARGS_PARENTS, parentsUrl);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The file name must be set on the PreferenceManager before any preference is added, so
         * every preference reads and writes that file. The JSON array is walked in order and each
         * setting's Name becomes its storage key.
         */
        private PreferenceScreen createPreferences() {
            String prefName = getPrefName();
            Logging.log(TAG, "Create preferences with name: " + prefName);
            getPreferenceManager().setSharedPreferencesName(prefName);
            PreferenceManager preferenceManager = getPreferenceManager();
            PreferenceScreen screen = preferenceManager.createPreferenceScreen(getActivity().getApplicationContext());
            try {
                JSONArray jsonsettings = new JSONArray(json);
                Logging.log(TAG, "Found " + jsonsettings.length() + " settings.");
                for (int index = 0; index < jsonsettings.length(); index++) {
                    JSONObject setting = jsonsettings.getJSONObject(index);
                    Logging.log(TAG, "Found setting: " + setting.toString());
                    String settingName = setting.getString(SETTING_FIELD_NAME);
                    Preference newPref = null;
                    switch (setting.getInt(SETTING_FIELD_TYPE)) {
                        case SETTING_TYPE_TOGGLE:
                            newPref = new TocaSwitchPreference(getActivity());
                            break;
                        case SETTING_TYPE_TOGGLE_ALERT:
                            newPref = new TocaSwitchAlertPreference(getActivity());
                            TocaSwitchAlertPreference alertPref = (TocaSwitchAlertPreference) newPref;

                            // The three dialog strings come from string resources named after the
                            // setting; getIdentifier returns 0 when one is absent and getString(0)
                            // then throws, so all three must exist for every alert setting.
                            alertPref.message = getString(getResources().getIdentifier(settingName + ".message", "string", getActivity().getPackageName()));
                            alertPref.yes_button = getString(getResources().getIdentifier(settingName + ".yes_button", "string", getActivity().getPackageName()));
                            alertPref.no_button = getString(getResources().getIdentifier(settingName + ".no_button", "string", getActivity().getPackageName()));
                            break;
                        case SETTING_TYPE_TEXT:
                            newPref = new TocaEditTextPreference(getActivity());
                    }
                    if (newPref != null) {
                        // The JSON value as parsed (Boolean, Integer, String and so on) becomes
                        // the preference's default.
                        newPref.setDefaultValue(setting.get(SETTING_FIELD_DEFAULT));
                        newPref.setKey(settingName);
                        // Title is the string resource named settingName + ".title" when one
                        // exists, otherwise the upper-cased name, e.g. a setting named "sound"
                        // with no resource is titled "SOUND".
                        int titleResId = getResources().getIdentifier(settingName + ".title", "string", getActivity().getPackageName());
                        if (titleResId != 0) {
                            newPref.setTitle(titleResId);
                        } else {
                            newPref.setTitle(settingName.toUpperCase());
                        }
                        screen.addPreference(newPref);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return screen;
        }

        /**
         * Chooses the preferences file: package name plus ".v2.playerprefs" for Unity 5.3 and
         * later, the bare package name otherwise. The float 5.3f widens to slightly above the
         * double 5.3, so an exact 5.3 passes; 5.2 or a missing version (0) selects the bare name.
         */
        private String getPrefName() {
            Logging.log(TAG, "Unity version: " + unityVersion);
            if (unityVersion >= 5.3) {
                return getActivity().getPackageName() + ".v2.playerprefs";
            } else {
                return getActivity().getPackageName();
            }

        }

        /**
         * Formats values only for the onPause log; any type other than String, Integer or Boolean,
         * such as Long or Float, is logged as a failure text naming its class rather than its
         * value.
         */
        private String objToString(Object obj) {
            if (obj == null) {
                return "null";
            }
            if (obj instanceof String) {
                return (String) obj;
            } else if (obj instanceof Integer) {
                return Integer.toString((Integer) obj);
            } else if (obj instanceof Boolean) {
                return String.valueOf(obj);
            } else {
                return "Failed to get type of " + obj.getClass().getSimpleName();
            }
        }

        @Override
        public void onCreate(Bundle args) {
            super.onCreate(args);
            if (getArguments() != null) {
                json = getArguments().getString(ARGS_JSON, "");
                unityVersion = getArguments().getFloat(ARGS_UNITYVERSION, 0);
                versionName = getArguments().getString(ARGS_VERSIONNAME, "");
                versionCode = getArguments().getInt(ARGS_VERSIONCODE, -1);
                growTool = getArguments().getString(ARGS_GROWTOOL, "");
                sdk = getArguments().getString(ARGS_SDK, "");
                analyticsMode = getArguments().getString(ARGS_ANALYTICSMODE, "");
                crosspromoMode = getArguments().getString(ARGS_CROSSPROMOMODE, "");
                parentsUrl = getArguments().getString(ARGS_PARENTS, "");
            } else {
                Logging.logWarning(TAG, "Arguments was null while creating PreferenceFragment");
                json = "";
                unityVersion = 0;
                versionCode = -1;
                versionName = "";
                growTool = "";
                sdk = "";
                analyticsMode = "";
                crosspromoMode = "";
                parentsUrl = "";
            }
            setPreferenceScreen(createPreferences());
            // The options menu exists only when a Unity version above 0 was passed; without it no
            // build details appear, even if the version code is known.
            if (unityVersion > 0) {
                setHasOptionsMenu(true);
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.settings_menu, menu);
            if (versionCode > 0) {
                menu.findItem(R.id.settings_version_code).setTitle("Version code: " + versionCode);
                menu.findItem(R.id.settings_version_code).setTitleCondensed("vc: " + versionCode);
            } else {
                menu.findItem(R.id.settings_version_code).setVisible(false);
            }
            if (unityVersion > 0) {
                menu.findItem(R.id.settings_unity_version).setTitle("Unity: " + unityVersion);
                menu.findItem(R.id.settings_unity_version).setTitleCondensed("uv: " + unityVersion);
            } else {
                menu.findItem(R.id.settings_unity_version).setVisible(false);
            }

            if (versionName.length() > 0) {
                menu.findItem(R.id.settings_version_name).setTitle("Version name: " + versionName);
                menu.findItem(R.id.settings_version_name).setTitleCondensed("vn: " + versionName);
            } else {
                menu.findItem(R.id.settings_version_name).setVisible(false);
            }

            if (growTool.length() > 0) {
                menu.findItem(R.id.settings_growtool).setTitle("Grow tool: " + growTool);
                menu.findItem(R.id.settings_growtool).setTitleCondensed("gt: " + growTool);
            } else {
                menu.findItem(R.id.settings_growtool).setVisible(false);
            }

            if (sdk.length() > 0) {
                menu.findItem(R.id.settings_sdk).setTitle("SDK: " + sdk);
                menu.findItem(R.id.settings_sdk).setTitleCondensed(sdk);
            } else {
                menu.findItem(R.id.settings_sdk).setVisible(false);
            }

            if (analyticsMode.length() > 0) {
                menu.findItem(R.id.settings_analytics_mode).setTitle("Analytics: " + analyticsMode);
                menu.findItem(R.id.settings_analytics_mode).setTitleCondensed(analyticsMode);
            } else {
                menu.findItem(R.id.settings_analytics_mode).setVisible(false);
            }

            if (crosspromoMode.length() > 0) {
                menu.findItem(R.id.settings_crosspromo).setTitle("X-Promo: " + crosspromoMode);
                menu.findItem(R.id.settings_crosspromo).setTitleCondensed(crosspromoMode);
            } else {
                menu.findItem(R.id.settings_crosspromo).setVisible(false);
            }

            if (parentsUrl.length() > 0) {
                menu.findItem(R.id.settings_parentsurl).setTitle("URL: " + parentsUrl);
                menu.findItem(R.id.settings_parentsurl).setTitleCondensed(parentsUrl);
            } else {
                menu.findItem(R.id.settings_parentsurl).setVisible(false);
            }
        }

        /**
         * Only logs, writing nothing: first every entry in the fragment's preferences file, then
         * every entry in the private file named after UnityPlayer.currentActivity's local class
         * name.
         */
        @Override
        public void onPause() {
            super.onPause();
            SharedPreferences shared = getPreferenceManager().getSharedPreferences();
            StringBuilder builder = new StringBuilder();

            builder.append("Logging native shared prefs values for " + getPreferenceManager().getSharedPreferencesName() + " [");
            Map<String, ?> sharedPrefs = shared.getAll();
            for (Map.Entry<String, ?> prefs : sharedPrefs.entrySet()) {

                builder.append(prefs.getKey() + ": " + objToString(prefs.getValue()) + ", ");
            }
            builder.append("]\n ");
            builder.append("Logging for activity private preferences.... ");
            // The second file's name comes from UnityPlayer.currentActivity, so that section is
            // replaced by a warning when either activity is null.
            if (getActivity() == null || UnityPlayer.currentActivity == null) {
                Logging.logWarning(TAG, "Activity is null when leaving settings. getActivity(): " + (getActivity() == null) + ", UnityPlayer.currentActivity: " + (UnityPlayer.currentActivity == null) + ".");
            } else {
                SharedPreferences prefs = getActivity().getSharedPreferences(UnityPlayer.currentActivity.getLocalClassName(), Context.MODE_PRIVATE);
                Map<String, ?> privPrefs = prefs.getAll();
                for (Map.Entry<String, ?> privPref : privPrefs.entrySet()) {
                    builder.append(privPref.getKey() + ": " + objToString(privPref.getValue()) + ", ");
                }
                builder.append("]\n ");
            }

            Logging.log(TAG, builder.toString());

        }
    }

    /**
     * Checkbox preference drawn with a switch widget. The row itself is not selectable, so only
     * the switch changes the value, and the boolean is stored as the int 1 or 0 under the
     * preference key.
     */
    private static class TocaSwitchPreference extends CheckBoxPreference {
        private final Listener mListener = new Listener();

        public TocaSwitchPreference(Context context) {
            super(context);
            setSelectable(false);
            setWidgetLayoutResource(R.layout.defaultswitch);
        }

        @Override
        protected boolean getPersistedBoolean(boolean defaultReturnValue) {
            // Reads the stored int and treats only 1 as on; the default is first mapped to 1 or 0,
            // and a stored 2 reads as off.
            boolean value = (super.getPersistedInt(defaultReturnValue ? 1 : 0) == 1);
            Logging.log(TAG, "TocaSwitchPreference getPersitedBoolean(" + defaultReturnValue + ") returns " + value);
            return value;
        }

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
            CompoundButton switchView = ((CompoundButton) view.findViewById(R.id.defaultswitch));
            if (switchView != null) {
                // Rows are rebound after changes, so the widget is re-synced with the stored value
                // on every bind. A recycled row's listener belongs to another setting, so it goes
                // first.
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(isChecked());
                switchView.setOnCheckedChangeListener(mListener);
            }
        }

        @Override
        protected boolean persistBoolean(boolean value) {
            Logging.log(TAG, "TocaSwitchPreference persistBoolean: " + value);
            // Writes 1 for on and 0 for off, matching what getPersistedBoolean reads back.
            return super.persistInt(value ? 1 : 0);
        }

        /**
         * The preference's change listener is asked first. If it refuses, flipping the widget back
         * runs this method again with the old value; if it accepts, setChecked stores the value.
         */
        private class Listener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!callChangeListener(isChecked)) {
                    // Listener didn't like it, change it back, set it to the opposite.
                    buttonView.setChecked(!isChecked);
                    return;
                } else {
                    Logging.log(TAG, "Switch state");
                    setChecked(isChecked);
                }
            }
        }
    }

    /**
     * Switch with the same int storage and binding as TocaSwitchPreference, plus a dialog shown
     * when it is turned on. createPreferences sets the message and button labels right after
     * construction, before the row is shown.
     */
    private static class TocaSwitchAlertPreference extends CheckBoxPreference {
        private final Listener mListener = new Listener();
        public String message;
        public String yes_button;
        public String no_button;

        public TocaSwitchAlertPreference(Context context) {
            super(context);
            setSelectable(false);
            setWidgetLayoutResource(R.layout.defaultswitch);
        }

        @Override
        protected boolean getPersistedBoolean(boolean defaultReturnValue) {
            return (super.getPersistedInt(defaultReturnValue ? 1 : 0) == 1);
        }

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
            CompoundButton switchView = ((CompoundButton) view.findViewById(R.id.defaultswitch));
            if (switchView != null) {
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(isChecked());
                switchView.setOnCheckedChangeListener(mListener);
            }
        }

        @Override
        protected boolean persistBoolean(boolean value) {
            Logging.log(TAG, "TocaSwitchAlert persistBoolean: " + value);
            return super.persistInt(value ? 1 : 0);
        }

        private class Listener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (!callChangeListener(isChecked)) {
                    // Listener didn't like it, change it back, set it to the opposite.
                    buttonView.setChecked(!isChecked);
                    return;
                } else {
                    // The new value is stored before the dialog appears, so the setting is already
                    // on while the user decides.
                    setChecked(isChecked);
                    if (isChecked) {
                        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                        b.setMessage(message)
                                .setPositiveButton(yes_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //Do nothing when we say yes to this.
                                    }
                                })
                                .setNegativeButton(no_button, new DialogInterface.OnClickListener() {
                                    // Choosing no runs the change listener with false and turns
                                    // the setting off.
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (!callChangeListener(false)) {
                                            // Listener didn't like it, change it back, set it to off.
                                            buttonView.setChecked(false);
                                            return;
                                        } else {
                                            setChecked(false);
                                        }
                                    }
                                });
                        // Closing the dialog without a button, for example with back, runs neither
                        // handler, so the setting stays on.
                        AlertDialog dialog = b.create();
                        dialog.show();
                    }
                }
            }
        }

    }

    /**
     * Plain text preference that stores a string under the setting key; its bind step only calls
     * the base class.
     */
    private static class TocaEditTextPreference extends EditTextPreference {
        public TocaEditTextPreference(Context context) {
            super(context);
        }

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
        }
    }

}
