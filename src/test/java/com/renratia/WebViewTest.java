/*
 * Drives the game's web views under Robolectric: the TocaWebView overlay (opened through
 * NativeBridge or directly), the SDKWebView dialog fragment and the com.renratia.xwalk.WebView
 * dialog. Each test starts the game activity with Game.start and opens a page. It then plays the
 * WebView's part by calling the registered WebViewClient or the JavaScript interface named
 * TocaGrowTool. Finally it checks which view remains, the last loaded URL, the toast text and the
 * messages Unity received through Game.unity. The helpers idle the main looper before looking, so
 * anything posted to the main thread has run before the view tree or toast is read.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.renratia.activity.RenraTiaUnityPlayerActivity;
import com.renratia.sdkwebview.SDKWebView;
import com.renratia.sdkwebview.SDKWebViewJavascriptInterface;
import com.renratia.sdkwebview.TocaWebView;
import com.renratia.sdkwebview.TocaWebViewProperties;
import com.renratia.xwalk.WebViewJavascriptInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * When the first flag passed to the open calls is true, the loaded URL is expected to be this
     * plus ?showHomeButton=true; otherwise it is loaded unchanged.
     */
    private static final String URL = "http://127.0.0.1/news";

    /**
     * Finds the overlay's WebView by id in the game's view tree; null means the overlay has been
     * removed.
     */
    private static WebView overlay(Activity game) {
        ShadowLooper.idleMainLooper();
        return game.findViewById(R.id.tocawebview_webview);
    }

    /**
     * Reads the text of the message view in the custom toast layout, or null when no toast has
     * been shown; ShadowToast keeps only the latest toast, so a test with no new toast would see
     * an older text.
     */
    private static String toastText() {
        ShadowLooper.idleMainLooper();
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toca_toast_message)).getText().toString();
    }

    /**
     * The dialog variants live in a fragment tagged WebViewDialogFragment whose root ViewGroup
     * holds the WebView as its first child; null means the fragment is gone.
     */
    private static WebView dialogWebView(Activity game) {
        ShadowLooper.idleMainLooper();
        Fragment fragment = game.getFragmentManager().findFragmentByTag("WebViewDialogFragment");
        return fragment == null ? null : (WebView) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    /** A failed request for a picture on the page, not for the page itself. */
    private static WebResourceRequest subresource(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Returning false marks this as a subresource request, which the tests expect the
            // client to ignore instead of closing the page.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Builds the error for the newer onReceivedError overload, with a host-lookup failure as its
     * code.
     */
    private static WebResourceError hostLookupError() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        };
    }

    @Test
    public void openWebViewLoadsThePageOverTheGameAndBackClosesIt() {
        RenraTiaUnityPlayerActivity game = Game.start();
        NativeBridge.getInstance().OpenWebView(URL, "OnWebAppear", "OnWebDisappear", true, false, false);
        // A second call within two seconds is dropped.
        NativeBridge.getInstance().OpenWebView("http://127.0.0.1/other", "OnWebAppear", "OnWebDisappear", true, false, false);
        WebView web = overlay(game);
        // Only the first URL was loaded, proving the repeated call was dropped; the first true
        // flag added the showHomeButton query.
        assertEquals(URL + "?showHomeButton=true", shadowOf(web).getLastLoadedUrl());
        // The appear callback is the first message Unity gets, sent to the TocaGrowTool object
        // with ok as payload, and the game is paused while the page shows.
        assertEquals(Game.message("TocaGrowTool", "OnWebAppear", "ok"), Game.unity().get(0));
        assertTrue(Game.unity().contains("pause()"));
        // No native close button was asked for, so the close view stays GONE.
        assertEquals(View.GONE, game.findViewById(R.id.tocawebview_close).getVisibility());

        // Back closes only the overlay: the activity keeps running, Unity is resumed and the
        // disappear callback fires.
        game.onBackPressed();
        assertNull(overlay(game));
        assertFalse(game.isFinishing());
        assertTrue(Game.unity().contains("resume()"));
        assertTrue(Game.unity().contains(Game.message("TocaGrowTool", "OnWebDisappear", "ok")));
    }

    @Test
    public void pageCloseAndCustomLinksRemoveTheOverlay() {
        RenraTiaUnityPlayerActivity game = Game.start();
        NativeBridge.getInstance().OpenWebView(URL, "OnWebAppear", "OnWebDisappear", false, true, false);
        WebView web = overlay(game);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        ((SDKWebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("TocaGrowTool")).handleAction("{\"action\":\"closeAction\"}");
        assertNull(overlay(game));

        // Setting the static lastWebOpen time to 0 puts the last open far more than two seconds
        // back, so this second call right after the first is not dropped.
        Game.resetStatic(NativeBridge.class, "lastWebOpen", 0L);
        NativeBridge.getInstance().OpenWebView(URL, "OnWebAppear", "OnWebDisappear", false, true, false);
        web = overlay(game);
        // A custom-scheme URL is not loaded: the overlay closes and the URL is passed to Unity as
        // the OnWebViewCustomLink payload.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tocacars://garage");
        assertNull(overlay(game));
        assertTrue(Game.unity().contains(Game.message("TocaGrowTool", "OnWebViewCustomLink", "tocacars://garage")));
    }

    @Test
    public void nativeCloseButtonClosesTheOverlay() {
        RenraTiaUnityPlayerActivity game = Game.start();
        // Opened directly, with precheckServer(false) so nothing is tried before the overlay is
        // added.
        new TocaWebView().show(game, new TocaWebViewProperties.Builder(URL).nativeCloseButton(true).precheckServer(false).build(), null);
        // Called only to idle the looper, so the close view exists before the click.
        overlay(game);
        game.findViewById(R.id.tocawebview_close).performClick();
        assertNull(overlay(game));
        assertTrue(Game.unity().contains("resume()"));
    }

    @Test
    public void overlayRefusesInsecureContentAndClosesOnlyWhenThePageFails() {
        RenraTiaUnityPlayerActivity game = Game.start();
        new TocaWebView().show(game, new TocaWebViewProperties.Builder(URL).precheckServer(false).build(), null);
        WebView web = overlay(game);
        // The overlay is expected to refuse HTTP content inside an HTTPS page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();

        final List<String> answers = new ArrayList<String>();
        // Records which of the two answers the client gives to the SSL error.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        SslCertificate certificate = new SslCertificate("CN=cars.example", "CN=unknown", (Date) null, null);
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://cars.example/cloudfront.net/app.js"));
        // An untrusted certificate must be cancelled, never proceeded with.
        assertEquals("[cancel]", answers.toString());

        // A failed subresource leaves the overlay open.
        client.onReceivedError(web, subresource(URL + "/logo.png"), hostLookupError());
        assertNotNull(overlay(game));
        // The page failing closes the overlay; a second error after that changes nothing.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", URL);
        assertNull(overlay(game));
        // One failure toast is expected, with this exact English text.
        assertEquals("The page could not be loaded", toastText());
    }

    @Test
    public void precheckWithoutConnectionOrServerShowsToastAndNoView() {
        RenraTiaUnityPlayerActivity game = Game.start();
        // Nothing listens on this machine's port 80.
        NativeBridge.getInstance().OpenWebView("http://localhost/news", "OnWebAppear", "OnWebDisappear", false, false, true);
        // When the precheck fails, no overlay is added; only the toast shows.
        assertNull(overlay(game));
        assertEquals("The page could not be loaded", toastText());

        // With no active network the builder's default precheck fails before any server is tried,
        // so the toast names the missing connection instead of the page.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new TocaWebView().show(game, new TocaWebViewProperties.Builder(URL).build(), null);
        assertNull(overlay(game));
        assertEquals("No internet connection", toastText());
    }

    @Test
    public void sdkWebDialogLoadsAndClosesWithCallbacks() {
        RenraTiaUnityPlayerActivity game = Game.start();
        SDKWebView sdk = new SDKWebView("news", "OnSdkAppear", "OnSdkDisappear", true, false, false);
        sdk.display(URL);
        WebView web = dialogWebView(game);
        // As with the overlay, the first true flag adds the showHomeButton query.
        assertEquals(URL + "?showHomeButton=true", shadowOf(web).getLastLoadedUrl());
        sdk.display(URL);
        // Displaying again while the dialog shows sends no second appear message, and unlike the
        // overlay no pause() is sent: Unity's log holds exactly one entry.
        assertEquals("[" + Game.message("TocaGrowTool", "OnSdkAppear", "appear") + "]", Game.unity().toString());

        // close() removes the fragment and sends the disappear callback with an empty payload.
        sdk.close();
        assertNull(dialogWebView(game));
        assertTrue(Game.unity().contains(Game.message("TocaGrowTool", "OnSdkDisappear", "")));

        // The same SDKWebView can be shown again after closing, and the page's closeAction closes
        // it as well.
        sdk.display(URL);
        web = dialogWebView(game);
        ((SDKWebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("TocaGrowTool")).handleAction("{\"action\":\"closeAction\"}");
        assertNull(dialogWebView(game));
    }

    @Test
    public void sdkWebDialogClosesWithToastOnlyWhenThePageFails() {
        RenraTiaUnityPlayerActivity game = Game.start();
        new SDKWebView("news", "OnSdkAppear", "OnSdkDisappear", false, false, false).display(URL);
        WebView web = dialogWebView(game);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        shadowOf(web).getWebViewClient().onReceivedError(web, subresource(URL + "/logo.png"), hostLookupError());
        // A failed subresource keeps the same WebView in the dialog.
        assertEquals(web, dialogWebView(game));
        // Through the older overload, a failure of the page URL itself removes the dialog and
        // shows the failure toast.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        assertNull(dialogWebView(game));
        assertEquals("The page could not be loaded", toastText());
    }

    @Test
    public void javascriptActionsOpenLinksStoresAndKeepPreferences() {
        RenraTiaUnityPlayerActivity game = Game.start();
        // Built with a null argument, yet the activities it starts are expected on the game
        // activity.
        SDKWebViewJavascriptInterface js = new SDKWebViewJavascriptInterface(null);

        // A web_url with a scheme becomes an ACTION_VIEW intent on that URI.
        js.handleAction("{\"action\":\"linkAction\",\"web_url\":\"http://127.0.0.1/page\"}");
        Intent link = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/page"), link.getData());

        // Registers a launcher activity for the package, so a web_url that is a bare package name
        // resolves to launching that app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.cars");
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo("com.example.cars", "Main"));
        js.handleAction("{\"action\":\"linkAction\",\"web_url\":\"com.example.cars\"}");
        assertEquals("com.example.cars", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());

        // Marks com.android.vending as the game's installer and registers two stores for the
        // market URL; the one matching the installer is expected, even though the other was
        // registered first.
        game.getPackageManager().setInstallerPackageName(game.getPackageName(), "com.android.vending");
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.cars")).addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(store, resolveInfo("com.other.store", "Store"));
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(store, resolveInfo("com.android.vending", "Store"));
        js.handleAction("{\"action\":\"storeAction\",\"store_url\":\"market://details?id=com.example.cars\"}");
        assertEquals("com.android.vending", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());

        // save_to_preferences merges key by key across action types: level 1 is overwritten by 2
        // and car is kept, giving {"car":"red","level":2}.
        js.handleAction("{\"action\":\"eventAction\",\"save_to_preferences\":{\"car\":\"red\",\"level\":1}}");
        js.handleAction("{\"action\":\"videoAction\",\"save_to_preferences\":{\"level\":2}}");
        assertEquals("{\"car\":\"red\",\"level\":2}", js.getPreferences());
        // The eventAction and videoAction merges are not expected in the
        // growToolWebClientPreferences entry of the app's shared preferences.
        assertFalse(game.getSharedPreferences(game.getPackageName(), Context.MODE_PRIVATE)
                .getString("growToolWebClientPreferences", "").contains("red"));
        // prefsAction replaces only car, so the earlier level 2 is kept.
        js.handleAction("{\"action\":\"prefsAction\",\"save_to_preferences\":{\"car\":\"blue\"}}");
        assertEquals("{\"car\":\"blue\",\"level\":2}", js.getPreferences());

        // A link that no app can open is dropped; the page's later actions still work.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // This second interface is expected to share the stored preferences: after its own
        // prefsAction it reports the level 2 set through js.
        WebViewJavascriptInterface crosswalk = new WebViewJavascriptInterface(null);
        js.handleAction("{\"action\":\"linkAction\",\"web_url\":\"tocacars://garage\"}");
        // A linkAction with no web_url is expected to be ignored without an exception.
        crosswalk.handleAction("{\"action\":\"linkAction\"}");
        crosswalk.handleAction("{\"action\":\"prefsAction\",\"save_to_preferences\":{\"car\":\"green\"}}");
        // None of the three actions started an activity.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("{\"car\":\"green\",\"level\":2}", crosswalk.getPreferences());
    }

    /**
     * Fills in just what the package manager shadow needs to resolve an intent to a component: the
     * package on both the activity and its application, and a class name of the form
     * package.activity.
     */
    private static ResolveInfo resolveInfo(String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + "." + activity;
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void crosswalkDialogReportsTheCallerNamedCallbacks() {
        RenraTiaUnityPlayerActivity game = Game.start();
        // Takes the callback names for appear, disappear and custom link, then two flags passed as
        // strings.
        com.renratia.xwalk.WebView xwalk = new com.renratia.xwalk.WebView("OnXAppear", "OnXDisappear", "OnXLink", "true", "true");
        xwalk.display(URL);
        WebView web = dialogWebView(game);
        assertEquals(URL + "?showHomeButton=true", shadowOf(web).getLastLoadedUrl());
        // As with SDKWebView, only the appear message is sent, under the caller's name.
        assertEquals("[" + Game.message("TocaGrowTool", "OnXAppear", "appear") + "]", Game.unity().toString());

        ((WebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("TocaGrowTool")).handleAction("{\"action\":\"closeAction\"}");
        assertNull(dialogWebView(game));
        assertTrue(Game.unity().contains(Game.message("TocaGrowTool", "OnXDisappear", "")));

        xwalk.display(URL);
        web = dialogWebView(game);
        // A custom-scheme link closes the dialog and reaches Unity under the caller's link name,
        // not OnWebViewCustomLink.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tocacars://garage");
        assertNull(dialogWebView(game));
        assertTrue(Game.unity().contains(Game.message("TocaGrowTool", "OnXLink", "tocacars://garage")));

        xwalk.display(URL);
        // Idles the looper, so the dialog is in place before close().
        dialogWebView(game);
        xwalk.close();
        assertNull(dialogWebView(game));
    }
}
