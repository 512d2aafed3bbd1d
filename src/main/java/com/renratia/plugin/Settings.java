/*
 * Opens the settings activity from Unity, passing all configuration as intent extras and using the
 * current Unity activity as the context.
 */
package com.renratia.plugin;

import android.app.Activity;
import android.content.Intent;

import com.renratia.activity.TocaSettingsActivity;
import com.unity3d.player.UnityPlayer;

public class Settings {

    public static void ShowSettings( String jsonSettings, float unityVersion, String growprojectWrappersVersion, String crossPromoType, String analyticsMode, String sdk, String parentsWebUrl ) {
    	Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent(activity, TocaSettingsActivity.class);
        // Extra keys differ from parameter names: growprojectWrappersVersion is stored as
        // "growtoolVersion" and parentsWebUrl as "parentsUrl", so the receiving activity must read
        // these exact keys.
        intent.putExtra( "com.renratia.settings.json", jsonSettings );
        intent.putExtra( "unityVersion", unityVersion );
        intent.putExtra( "growtoolVersion", growprojectWrappersVersion );
        intent.putExtra( "crosspromoMode", crossPromoType );
        intent.putExtra( "analyticsMode", analyticsMode );
        intent.putExtra( "sdk", sdk );
        intent.putExtra( "parentsUrl", parentsWebUrl );
        
        activity.startActivity(intent);
    }
}
