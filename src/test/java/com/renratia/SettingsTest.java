/*
 * Drives the settings screen that Settings.ShowSettings starts from a running game. The started
 * intent is built into a TocaSettingsActivity by hand. Each entry of the JSON array (Name, Type,
 * DefaultValue) becomes one preference row, and flipping a row's switch stores 1 or 0 under the
 * entry's Name in a SharedPreferences file. The name of that file depends on the Unity version
 * passed in. The tests also cover the confirm dialog on the Type 3 entry, a row view recycled
 * between two switch entries, the menu's build-detail items, and a null JSON that closes the
 * screen.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.renratia.activity.RenraTiaUnityPlayerActivity;
import com.renratia.activity.TocaSettingsActivity;
import com.renratia.plugin.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * There is one entry for each Type 1, 2 and 3. The titles asserted in the first test come from
     * these entries in this order.
     */
    private static final String JSON = "[{\"Name\":\"music\",\"Type\":1,\"DefaultValue\":true},"
            + "{\"Name\":\"nickname\",\"Type\":2,\"DefaultValue\":\"Cars\"},"
            + "{\"Name\":\"analytics\",\"Type\":3,\"DefaultValue\":false}]";

    /**
     * ShowSettings is not handed an activity; it starts one from the game. Robolectric records
     * that intent without launching it, so the test builds the activity from it and idles the
     * looper so posted setup has finished before the test looks at it.
     */
    private static TocaSettingsActivity show(String json, float unityVersion, String sdk) {
        RenraTiaUnityPlayerActivity game = Game.start();
        // The grow-tool string "2.1" and the sdk string come back as menu titles in
        // menuShowsOnlyTheBuildDetailsGiven.
        Settings.ShowSettings(json, unityVersion, "2.1", null, null, sdk, null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        TocaSettingsActivity settings = Robolectric.buildActivity(TocaSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static PreferenceFragment fragment(TocaSettingsActivity settings) {
        // The preference fragment is hosted in the activity's content view, so it is looked up by
        // that container id.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Flips the switch in the preference's row, as a tap on it does. */
    private static void flip(TocaSettingsActivity settings, Preference preference, boolean on) {
        // It builds a fresh row with no recycled view and sets its switch directly. The stored
        // values read after each call show that the switch's change alone writes the setting.
        CompoundButton button = preference.getView(null, new FrameLayout(settings)).findViewById(R.id.defaultswitch);
        button.setChecked(on);
    }

    @Test
    public void onePreferencePerEntryStoredInUnitysPrefs() {
        TocaSettingsActivity settings = show(JSON, 5.6f, "35");
        assertTrue(settings.getSupportActionBar().isShowing());
        PreferenceScreen screen = fragment(settings).getPreferenceScreen();
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("MUSIC", screen.getPreference(0).getTitle());
        assertEquals("NICKNAME", screen.getPreference(1).getTitle());
        assertEquals("Share usage data", screen.getPreference(2).getTitle());

        // With Unity 5.6, writes go to the file with the ".v2.playerprefs" suffix. Here false
        // stores int 0 and true stores int 1; the -1 fallback shows whether anything was written
        // at all.
        flip(settings, screen.getPreference(0), false);
        SharedPreferences unity = settings.getSharedPreferences("com.zallalio.tocacars.v2.playerprefs", Context.MODE_PRIVATE);
        assertEquals(0, unity.getInt("music", -1));
        flip(settings, screen.getPreference(0), true);
        assertEquals(1, unity.getInt("music", -1));

        // Switching the confirm switch on asks; "no" turns it off again.
        flip(settings, screen.getPreference(2), true);
        // The value is written the moment the switch turns on, before the confirm dialog is
        // answered.
        assertEquals(1, unity.getInt("analytics", -1));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share anonymous usage data with us?", shadowOf(confirm).getMessage());
        // "No" writes 0 back, and idling lets any work it posted reach the preferences.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, unity.getInt("analytics", -1));

        // The home (up) item finishes the settings screen.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aRecycledSwitchRowLeavesTheOtherSettingAsItIs() {
        // The two switch rows have opposite defaults, so a rebind that kept the old row's state
        // would show up here.
        TocaSettingsActivity settings = show("[{\"Name\":\"music\",\"Type\":1,\"DefaultValue\":true},"
                + "{\"Name\":\"sound\",\"Type\":1,\"DefaultValue\":false}]", 5.6f, "35");
        PreferenceScreen screen = fragment(settings).getPreferenceScreen();
        FrameLayout list = new FrameLayout(settings);
        // The music row is passed to sound's getView as its convertView, as a recycling list does.
        // The rebound switch must show sound's false.
        View row = screen.getPreference(0).getView(null, list);
        assertFalse(((CompoundButton) screen.getPreference(1).getView(row, list).findViewById(R.id.defaultswitch)).isChecked());
        SharedPreferences unity = settings.getSharedPreferences("com.zallalio.tocacars.v2.playerprefs", Context.MODE_PRIVATE);
        // With a fallback of 1, this passes if music was never written or holds 1; it fails only
        // if rebinding the row wrote music's 0.
        assertEquals(1, unity.getInt("music", 1));
    }

    @Test
    public void olderUnityKeepsPrefsUnderThePackageName() {
        // With 5.2 the same write goes to a file named after the bare package, not the
        // ".v2.playerprefs" one.
        TocaSettingsActivity settings = show(JSON, 5.2f, "35");
        flip(settings, fragment(settings).getPreferenceScreen().getPreference(0), false);
        assertEquals(0, settings.getSharedPreferences("com.zallalio.tocacars", Context.MODE_PRIVATE).getInt("music", -1));
    }

    @Test
    public void menuShowsOnlyTheBuildDetailsGiven() {
        TocaSettingsActivity settings = show(JSON, 5.6f, "35");
        // The PopupMenu only provides an empty Menu for the fragment to inflate into.
        Menu menu = new PopupMenu(settings, new FrameLayout(settings)).getMenu();
        fragment(settings).onCreateOptionsMenu(menu, settings.getMenuInflater());
        // Items whose value was passed in show it in their title. The crosspromo and parents-url
        // items, given no value, stay hidden.
        assertEquals("Version code: 1", menu.findItem(R.id.settings_version_code).getTitle());
        assertEquals("Grow tool: 2.1", menu.findItem(R.id.settings_growtool).getTitle());
        assertEquals("SDK: 35", menu.findItem(R.id.settings_sdk).getTitle());
        assertFalse(menu.findItem(R.id.settings_crosspromo).isVisible());
        assertFalse(menu.findItem(R.id.settings_parentsurl).isVisible());
    }

    @Test
    public void withoutJsonTheScreenFinishes() {
        // With no JSON there is nothing to list, so the screen finishes during setup.
        assertTrue(show(null, 5.6f, "35").isFinishing());
    }
}
