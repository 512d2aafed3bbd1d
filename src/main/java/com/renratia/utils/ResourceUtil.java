/*
 * Resolves Android resources of the app's own package by entry name at runtime instead of through
 * compiled R fields. The string constants are the entry names callers pass in. DefType supplies
 * the resource type, and its constant name is what getIdentifier receives. A static map pairs many
 * of those names with a DefType and is filled once when the class loads. The string and boolean
 * helpers cover the two common cases and differ in how a missing resource is handled.
 */
package com.renratia.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

public class ResourceUtil {

    /**
     * Each value is a resource entry name to pass as the id to the lookup methods below; several
     * contain dots, which are kept as written.
     */
    public static final String error_neutral = "error.neutral";
    public static final String video_playback_close = "video_playback_close";
    public static final String error_title = "error.title";
    public static final String none = "none";
    public static final String fade_in = "fade_in";
    public static final String fade_out = "fade_out";
    public static final String settings = "settings";
    public static final String backbutton = "backbutton";
    public static final String homebutton = "homebutton";
    public static final String tb_homebutton = "tb_homebutton";
    public static final String video = "video";
    public static final String activity_video_callback = "activity_video_callback";
    public static final String promo_tile = "promo_tile";

    public static final String activity_video_playback = "activity_video_playback";
    public static final String video_playback = "video_playback";
    public static final String video_playback_rootlayout = "video_playback_rootlayout";
    public static final String native_player_container = "native_player_container";
    /**
     * Holds the same value as video_playback_close, so both constants select one resource.
     */
    public static final String video_playback_closebutton = "video_playback_close";
    public static final String video_playback_closebutton_two = "video_playback_close_two";

    public static final String activity_texture_video = "activity_texture_video";
    public static final String video_texture_container = "video_texture_container";
    public static final String video_texture_touchreceiver = "video_texture_touchreceiver";
    public static final String video_texture_surface = "video_texture_surface";
    public static final String video_texture_close = "video_texture_close";

    public static final String video_rootlayout = "video_rootlayout";
    public static final String TocaGrowToolWebViewFullScreenTheme = "TocaGrowToolWebViewFullScreenTheme";
    public static final String unity_54 = "unity_54";
    public static final String toca_promotile = "toca_promotile";

    public static final String toca_webview = "toca_webview";
    public static final String tb_webview = "tb_webview";
    public static final String defaultswitch_checkbox = "defaultswitch_checkbox";
    public static final String defaultswitch = "defaultswitch";
    public static final String webview = "webview";

    public static final String activity_renratia_native = "activity_renratia_native";
    public static final String activity_renratia_webview = "activity_renratia_webview";
    public static final String video_input_receiver = "video_input_receiver";
    public static final String forparents = "forparents";

    public static final String downloadingTextView = "downloadingTextView";
    public static final String downloadingProgress = "downloadingProgress";

    public static final String downloader = "downloader";
    public static final String loader_back = "loader_back";
    public static final String loader_middle = "loader_middle";
    public static final String loader_front = "loader_front";

    public static final String mixpanel_app_name = "mixpanel_app_name";
    public static final String mixpanel_token = "mixpanel_token";
    public static final String google_play_license_key = "google_play_license_key";
    public static final String intro_video = "intro_video";
    public static final String adjust_app_token = "adjust_app_token";
    public static final String adjust_production_environment = "adjust_production_environment";

    public static final String build_for_amazon = "build_for_amazon";
    /**
     * screenorientation, minsdk and needs_sensitive_landscape_orientation, like build_for_thales
     * and build_for_ziosk, have no entry in resourceTypeMap, so a lookup there returns null for
     * them.
     */
    public static final String screenorientation = "screenorientation";
    public static final String minsdk = "minsdk";
    public static final String unlicensed_title = "unlicensed.title";
    public static final String unlicensed_message = "unlicensed.message";
    public static final String unlicensed_positive = "unlicensed.positive";
    public static final String unlicensed_negative = "unlicensed.negative";
    public static final String uses_apk_expansion = "uses_apk_expansion";
    public static final String needs_sensitive_landscape_orientation = "needs_sensitive_landscape_orientation";
    public static final String is_system_app = "is_system_app";
    public static final String is_landscape_app = "is_landscape_app";
    public static final String disable_crashlytics = "disable_crashlytics";
    public static final String kindle_free_time_unlimited = "kindle_free_time_unlimited";
    public static final String more_apps_enabled = "more_apps_enabled";
    public static final String build_for_thales = "build_for_thales";
    public static final String build_for_ziosk = "build_for_ziosk";

    /**
     * Name-to-type table; with HashMap, a later put for the same name replaces the earlier type.
     */
    private static Map<String, DefType> resourceTypeMap = new HashMap<>();

    static {

        // Config entries typed as string or bool; the bool ones suit getResourceBoolean and the
        // string ones getResourceString.
        resourceTypeMap.put(google_play_license_key,        DefType.string);
        resourceTypeMap.put(intro_video,        DefType.string);
        resourceTypeMap.put(adjust_app_token, DefType.string);
        resourceTypeMap.put(adjust_production_environment, DefType.bool);
        resourceTypeMap.put(mixpanel_app_name, DefType.string);
        resourceTypeMap.put(mixpanel_token, DefType.string);
        resourceTypeMap.put(build_for_amazon, DefType.bool);
        resourceTypeMap.put(is_system_app, DefType.bool);
        resourceTypeMap.put(uses_apk_expansion, DefType.bool);
        resourceTypeMap.put(is_landscape_app, DefType.bool);
        resourceTypeMap.put(disable_crashlytics, DefType.bool);
        resourceTypeMap.put(kindle_free_time_unlimited, DefType.bool);
        resourceTypeMap.put(more_apps_enabled, DefType.bool);

        // none is registered as an animation too, alongside fade_in and fade_out.
        resourceTypeMap.put(fade_in, DefType.anim);
        resourceTypeMap.put(fade_out, DefType.anim);
        resourceTypeMap.put(none, DefType.anim);

        // Layout entries, followed by view ids.
        resourceTypeMap.put(downloader, DefType.layout);
        resourceTypeMap.put(activity_renratia_webview, DefType.layout);
        resourceTypeMap.put(defaultswitch, DefType.layout);
        resourceTypeMap.put(activity_video_callback, DefType.layout);
        resourceTypeMap.put(webview, DefType.layout);
        resourceTypeMap.put(promo_tile, DefType.layout);
        resourceTypeMap.put(activity_renratia_native, DefType.layout);

        resourceTypeMap.put(downloadingTextView, DefType.id);
        resourceTypeMap.put(downloadingProgress, DefType.id);

        resourceTypeMap.put(tb_webview, DefType.id);
        resourceTypeMap.put(tb_homebutton, DefType.id);
        // This second put replaces the layout entry above, so the map holds id for defaultswitch.
        resourceTypeMap.put(defaultswitch, DefType.id);
        resourceTypeMap.put(defaultswitch_checkbox, DefType.id);
        resourceTypeMap.put(video, DefType.id);
        resourceTypeMap.put(toca_webview, DefType.id);
        resourceTypeMap.put(toca_promotile, DefType.id);
        resourceTypeMap.put(video_input_receiver, DefType.id);

        resourceTypeMap.put(native_player_container, DefType.id);

        resourceTypeMap.put(unlicensed_title, DefType.string);
        resourceTypeMap.put(unlicensed_message, DefType.string);
        resourceTypeMap.put(unlicensed_positive, DefType.string);
        resourceTypeMap.put(unlicensed_negative, DefType.string);

        resourceTypeMap.put(error_title, DefType.string);
        resourceTypeMap.put(error_neutral, DefType.string);

        // Drawable entries; settings is the same name SettingsTile loads through
        // R.drawable.settings.
        resourceTypeMap.put(loader_back, DefType.drawable);
        resourceTypeMap.put(loader_middle, DefType.drawable);
        resourceTypeMap.put(loader_front, DefType.drawable);

        resourceTypeMap.put(forparents, DefType.drawable);
        resourceTypeMap.put(settings, DefType.drawable);
        resourceTypeMap.put(backbutton, DefType.drawable);
        resourceTypeMap.put(homebutton, DefType.drawable);

        // The only style entry in the map.
        resourceTypeMap.put(TocaGrowToolWebViewFullScreenTheme, DefType.style);
    }

    public final static void LogResourceUtil(Context ctx) {
    }


    /**
     * Get the resource identifier.
     *
     * @param ctx      Resource context
     * @param id       Resource String
     * @param resource The type of resource
     * @return The resource id
     */
    static public Integer getResourceIdentifier(Context ctx, String id, DefType resource) {

        // getIdentifier receives the DefType name as the type and searches the context's own
        // package. It returns 0 when nothing matches; for example, (settings, DefType.drawable)
        // looks up drawable/settings.
        return ctx.getResources().getIdentifier(id, resource.toString(), ctx.getPackageName());
    }

    /**
     * For a missing name, getIdentifier returns 0 and getString(0) throws NotFoundException, which
     * is caught, so the result is then an empty string; callers cannot tell a missing entry from
     * an empty string resource.
     */
    static public String getResourceString(Context ctx, String id) {
        String theString;
        try {
            int stringID = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
            theString = ctx.getResources().getString(stringID);
        } catch (Resources.NotFoundException e) {
            theString = "";
        }
        return theString;

    }

    /**
     * Unlike getResourceString, a missing bool is not caught: getBoolean throws NotFoundException
     * to the caller. The primitive result is boxed.
     */
    static public Boolean getResourceBoolean(Context ctx, String id) {

        int boolID = ctx.getResources().getIdentifier(id, "bool", ctx.getPackageName());
        return ctx.getResources().getBoolean(boolID);
    }


    /**
     * toString() of each constant is its name, which is passed straight to getIdentifier as the
     * type, so these lowercase names must match Android's resource type names; renaming a constant
     * changes the lookup.
     */
    public enum DefType {
        integer,
        layout,
        anim,
        id,
        drawable,
        style,
        string,
        bool,
        assets,
        raw;
    }

    /**
     * Uppercase names; getResourceIdentifier takes DefType, not this enum.
     */
    public enum ResourceType {
        STRING,
        BOOL,
        LAYOUT,
        INTEGER,
        ANIM,
        ID,
        DRAWABLE,
        STYLE
    }


}
