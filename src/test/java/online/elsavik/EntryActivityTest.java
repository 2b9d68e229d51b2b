/*
 * Checks under Robolectric how EntryActivity shows the site. It uses its own WebView when nothing
 * handles web links or when StickerContentProvider.allowCaching is set, a plain Custom Tab when a
 * browser has no Custom Tabs service, and a Trusted Web Activity when that service connects. Other
 * tests cover how the WebViewClient routes intent links and page links, the back key, and the
 * relaunch into a new task. installBrowser changes the package manager for the rest of a test, so
 * where it is called decides which launch path runs.
 */
package online.elsavik;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsService;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;

import ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    /**
     * This is the site address the activity is expected to open; loads in the WebView add an
     * app=android query parameter to it.
     */
    private static final String URL = "https://elsavik.online";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This builds the intent the launcher sends. Without NEW_TASK the activity relaunches itself
     * and finishes, as launchOutsideNewTaskRelaunchesInNewTask checks.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static ShadowWebView webViewOf(EntryActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    /**
     * allowCaching is a static field shared by every test in the process, so it is put back to its
     * default after each test.
     */
    @After
    public void resetMode() {
        StickerContentProvider.allowCaching = false;
    }

    @Test
    public void launchWithoutBrowserLoadsSiteInWebViewWithBanner() {
        // Shutting Fresco down first lets the last assertion show that the launch itself
        // initializes it.
        if (Fresco.hasBeenInitialized()) {
            Fresco.shutDown();
        }
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, launcherIntent()).setup().get();

        // With no browser installed, the site stays in the WebView with app=android added, the
        // action bar is hidden, and an AdView is the container's first child.
        assertEquals(URL + "?app=android", webViewOf(activity).getLastLoadedUrl());
        assertFalse(activity.getSupportActionBar().isShowing());
        LinearLayout container = activity.findViewById(R.id.container);
        assertTrue(container.getChildAt(0) instanceof AdView);
        // A finished page load hides the progress view; the launch also leaves a .nomedia file in
        // the external files folder.
        webViewOf(activity).getWebViewClient().onPageFinished(null, URL);
        assertEquals(View.GONE, activity.findViewById(R.id.entry_activity_progress).getVisibility());
        assertTrue(new File(app.getExternalFilesDir(null), ".nomedia").exists());
        assertTrue(Fresco.hasBeenInitialized());
    }

    // a default browser for http and https links
    private ShadowPackageManager installBrowser() throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        // The priority and the DEFAULT and BROWSABLE categories let this activity resolve web VIEW
        // intents, and that moves launches away from the WebView.
        view.setPriority(1);
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, view);
        return packages;
    }

    @Test
    public void launchWithBrowserWithoutCustomTabsServiceOpensCustomTab() throws Exception {
        installBrowser();
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, launcherIntent()).setup().get();

        // With a browser but no Custom Tabs service to bind, launch falls back to a Custom Tab
        // intent carrying the session extra, and the WebView layout is never set.
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(URL, tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertNull(activity.findViewById(R.id.web_view));
    }

    @Test
    public void launchWithBrowserGoesThroughItsCustomTabsServiceThenFinishesOnReturn() throws Exception {
        ShadowPackageManager packages = installBrowser();
        ComponentName tabsService = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        packages.addServiceIfNotPresent(tabsService);
        packages.addIntentFilterForService(tabsService, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // queryLocalInterface on the mocked binder returns the mocked service, so binding the tabs
        // service gives a connection whose newSession succeeds.
        ICustomTabsService service = mock(ICustomTabsService.class);
        when(service.newSession(any())).thenReturn(true);
        IBinder binder = mock(IBinder.class);
        when(binder.queryLocalInterface(anyString())).thenReturn(service);
        shadowOf(app).setComponentNameAndServiceForBindService(tabsService, binder);

        ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class, launcherIntent()).setup();
        // Idling delivers the service connection. After that, the browser package is saved in the
        // twa_launcher preferences and the TWA intent starts with the session binder.
        shadowMainLooper().idle();

        assertEquals("org.example.browser", app.getSharedPreferences("twa_launcher", 0).getString("last_provider_package", null));
        Intent twa = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.browser", twa.getPackage());
        assertEquals(URL, twa.getDataString());
        assertTrue(twa.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));
        assertNotNull(twa.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));

        // Saving state after the browser launch records the launched flag. Returning through
        // restart, or recreating from that state, then makes the activity finish instead of
        // opening the site again.
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        assertTrue(state.getBoolean("android.support.customtabs.trusted.BROWSER_WAS_LAUNCHED_KEY"));
        controller.restart();
        assertTrue(controller.get().isFinishing());
        assertTrue(Robolectric.buildActivity(EntryActivity.class, launcherIntent()).create(state).get().isFinishing());
    }

    @Test
    public void launchOutsideNewTaskRelaunchesInNewTask() {
        // Only create runs here. An intent without NEW_TASK makes the activity finish and start
        // itself again with that flag set, which the test checks by masking the flags.
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, new Intent(Intent.ACTION_MAIN)).create().get();

        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), relaunch.getComponent().getClassName());
        assertNotEquals(0, relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void allowCachingOpensWebViewAtIntentUrl() {
        StickerContentProvider.allowCaching = true;
        // In this mode the WebView loads the intent's own data address with app=android appended,
        // and no browser activity starts.
        Intent intent = launcherIntent().setData(android.net.Uri.parse(URL + "/p/42"));
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();

        assertEquals(URL + "/p/42?app=android", webViewOf(activity).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void intentLinksStartTheirActivityOrLoadTheFallback() throws Exception {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, launcherIntent()).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = webViewOf(activity).getWebViewClient();
        // The browser is installed after setup, so launch stays in the WebView while intent links
        // can still resolve to the browser.
        installBrowser();

        // The intent link becomes an https address built from its host, path and scheme. S.pack
        // becomes a string extra, the BROWSABLE category is added, and no explicit component is
        // set.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://elsavik.online/help#Intent;scheme=https;package=org.example.browser;S.pack=ws-pack-1;end"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(URL + "/help", started.getDataString());
        assertEquals("ws-pack-1", started.getStringExtra("pack"));
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());

        // Nothing handles the unknown scheme, so the WebView loads the URL-decoded
        // browser_fallback_url and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://pack#Intent;scheme=unknown;package=org.example.none;S.browser_fallback_url=https%3A%2F%2Felsavik.online%2Fhelp;end"));
        assertEquals(URL + "/help", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageLinksOpenInCustomTabExternalViewerOrWebView() {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, launcherIntent()).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = webViewOf(activity).getWebViewClient();

        // Addresses of both these forms open as Custom Tabs with a session extra.
        for (String tabUrl : new String[]{URL + "/p/42", URL + "/category/cats/chrome-tab"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, tabUrl));
            Intent tab = shadowOf(activity).getNextStartedActivity();
            assertEquals(tabUrl, tab.getDataString());
            assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }

        // /create-pack goes to an external viewer as a plain ACTION_VIEW without a session extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, URL + "/create-pack"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(URL + "/create-pack", external.getDataString());
        assertFalse(external.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // Other site addresses stay in the WebView. An existing query string gets &app=android, so
        // ?q=cats becomes ?q=cats&app=android.
        assertTrue(client.shouldOverrideUrlLoading(webView, URL + "/search?q=cats"));
        assertEquals(URL + "/search?q=cats&app=android", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInWebViewElseFinishes() {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, launcherIntent()).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Back first walks the WebView history, counted by goBack invocations, and finishes the
        // activity only when no history is left.
        webViewOf(activity).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, webViewOf(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webViewOf(activity).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
