package online.elsavik;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import ads.AdRequest;
import ads.AdSize;
import ads.AdView;
import ads.MobileAds;
import ads.RequestConfiguration;

import browserhelper.ChromeUpdatePrompt;
import browserhelper.TwaLauncher;
import browserhelper.TwaSharedPreferencesManager;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsIntent;

import initialization.InitializationStatus;

import app.prefs.PreferenceUtil;

import splashscreens.PwaWrapperSplashScreenStrategy;

import startup.StartupTasks;

import androidx.browser.trusted.TrustedWebActivityDisplayMode;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class EntryActivity extends BaseStickerActivity {

    /**
     * Static, so it is shared by every instance in the process. The update prompt therefore runs
     * at most once per process, not once per launch.
     */
    private static boolean initialized;
    private TwaLauncher twaLauncher;
    private WebView webView;
    private PwaWrapperSplashScreenStrategy splashScreenStrategy;
    private AdView adView;
    private View progressView;
    /**
     * Set only by the TwaLauncher launch callback. It is read in onRestart and saved in
     * onSaveInstanceState.
     */
    private boolean browserWasLaunched;
    /**
     * Used only in log output, and increases each time openCustomTab runs.
     */
    protected int fallbackCount = 1;

    public static URI buildUriWithQuery(String uriStr, String query) throws URISyntaxException {
        URI uri = new URI(uriStr);
        return appendQueryParam(uri, query);
    }

    /**
     * Appends the query without checking for duplicates. For example, "/p/1?page=2" with
     * "app=android" becomes "/p/1?page=2&app=android", and "/p/1" becomes "/p/1?app=android".
     * Applying it twice yields "app=android&app=android". The five-argument URI constructor quotes
     * any characters that are illegal in each component.
     */
    public static URI appendQueryParam(URI uri, String query) throws URISyntaxException {
        String oldQuery = uri.getQuery();

        if (oldQuery == null) {
            oldQuery = query;
        } else {
            oldQuery += "&" + query;
        }

        return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), oldQuery, uri.getFragment());
    }

    private AdSize getAdSize() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width to dp for the adaptive banner. For example, 1080 px at density
        // 2.75 gives 392.7, which the cast truncates to 392.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private int getColorCompat(int res) {
        return ContextCompat.getColor(this, res);
    }

    private void onBrowserLaunched() {
        browserWasLaunched = true;
    }

    /**
     * Tries to open the start uri as a plain custom tab, limited to packageName when one is given.
     * It throws on purpose when no other app would handle the intent, so the catch loads the page
     * in the WebView instead. The fallback runnable is run after either outcome.
     */
    private void openCustomTab(Context context, TrustedWebActivityIntentBuilder builder, String packageName, Runnable fallback) {
        try {
            Log.d("WSticker Custom Tab", "Fallback " + fallbackCount++);
            CustomTabsIntent customTabsIntent = builder.buildCustomTabsIntent();

            if (packageName != null) {
                customTabsIntent.intent.setPackage(packageName);
            }

            // running on ChromeOS (ARC)
            if (context.getPackageManager().hasSystemFeature("org.chromium.arc")) {
                customTabsIntent.intent.putExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", true);
            }
            customTabsIntent.intent.setData(builder.getUri());
            Log.d("WSticker Custom Tab", customTabsIntent.intent.toString());
            // only this activity handles the intent: no browser is installed
            List<ResolveInfo> resolvedActivityList = getPackageManager().queryIntentActivities(customTabsIntent.intent, 0);
            if (resolvedActivityList.size() == 1 && resolvedActivityList.get(0).activityInfo.name.equals("online.elsavik.EntryActivity")) {
                throw new Exception("No Browser");
            }
            ComponentName resolveActivity = customTabsIntent.intent.resolveActivity(getPackageManager());
            if (resolveActivity != null) {
                // If this activity is the default handler, launching would just reopen it, so the
                // WebView path is used instead.
                if (resolveActivity.getClassName().equals("online.elsavik.EntryActivity")) {
                    throw new Exception("First Activity choose this");
                }
            }
            customTabsIntent.launchUrl(context, builder.getUri());

        } catch (Exception e) {
            Log.d("WSticker Custom Tab", "Not working: " + e.getMessage());
            loadWebPage(builder.getUri());
        }
        if (fallback != null) {
            fallback.run();
        }
    }

    private static void onAdsInitialized(InitializationStatus status) {
        // nothing to do once the ads SDK has initialized
    }

    /**
     * Returns false when the intent already has NEW_TASK without NEW_DOCUMENT. In every other case
     * it relaunches a copy with NEW_TASK set and NEW_DOCUMENT cleared, and returns true so
     * onCreate finishes this instance. For example, an intent with only NEW_DOCUMENT gets
     * restarted with only NEW_TASK.
     */
    private boolean restartInNewTask() {
        boolean hasFlagNewTask = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
        boolean hasFlagNewDocument = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0;

        if (hasFlagNewTask && !hasFlagNewDocument) {
            return false;
        }
        Intent intent = new Intent(getIntent());
        intent.setFlags((getIntent().getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK) & ~Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(intent);
        return true;
    }

    /**
     * Creates an empty ".nomedia" file in the app's external files dir so that media scanners skip
     * that folder. An IOException leaves no file and is not reported.
     */
    public void createNoMediaFile() {
        try {
            File noMedia = new File(getExternalFilesDir(null), ".nomedia");

            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (IOException ex) {

        }
    }

    /**
     * A uri in the launching intent takes priority over the R.string.url default.
     */
    protected Uri resolveStartUrl() {
        Uri startUrl = getIntent().getData();
        if (startUrl != null) {
            Log.d("WSticker", "Using URL from Intent (" + startUrl + ").");
        } else {
            startUrl = Uri.parse(getString(R.string.url));
        }
        return startUrl;
    }

    /**
     * Builds a TWA intent with the main color for both bars, a light scheme and default display
     * mode. The splash strategy is kept in a field so onDestroy and onEnterAnimationComplete can
     * reach it. On success the launcher calls onBrowserLaunched; otherwise it calls the fallback
     * lambda, which routes to openCustomTab.
     */
    public void startCustomTabSession() {
        TrustedWebActivityIntentBuilder builder = (new TrustedWebActivityIntentBuilder(resolveStartUrl())).setToolbarColor(getColorCompat(R.color.main)).setNavigationBarColor(getColorCompat(R.color.main)).setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT).setDisplayMode(new TrustedWebActivityDisplayMode.DefaultMode());

        this.splashScreenStrategy = new PwaWrapperSplashScreenStrategy(this, R.drawable.logo, ContextCompat.getColor(this, R.color.main), ImageView.ScaleType.CENTER_INSIDE, null, 1000, "online.elsavik.fileprovider");
        this.twaLauncher = new TwaLauncher(this);
        CustomTabsCallback customTabsCallback = new CustomTabsCallback();
        twaLauncher.launch(builder, customTabsCallback, this.splashScreenStrategy, () -> {
                    onBrowserLaunched();
                },
                (context, twaBuilder, packageName, fallback) -> {
                    openCustomTab(context, twaBuilder, packageName, fallback);
                });
        if (!initialized) {
            ChromeUpdatePrompt.promptIfNeeded(this, twaLauncher.getProviderPackage());
            initialized = true;
        }

        TwaSharedPreferencesManager preferencesManager = new TwaSharedPreferencesManager(this);
        // Records which browser package provided the session, through the helper's own storage.
        preferencesManager.writeLastLaunchedProviderPackageName(twaLauncher.getProviderPackage());
    }

    /**
     * Replaces the current layout with the WebView layout, so it works both from onCreate and as
     * the custom-tab fallback. It enables JavaScript and DOM storage, sets up a banner ad sized by
     * getAdSize, and loads the url.
     */
    public void loadWebPage(Uri url) {
        setContentView(R.layout.activity_entry);
        this.progressView = this.findViewById(R.id.entry_activity_progress);
        this.webView = this.findViewById(R.id.web_view);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSupportActionBar().hide();
        MobileAds.initialize(this, EntryActivity::onAdsInitialized);
        final LinearLayout adContainerView = findViewById(R.id.container);
        // Create a new ad view.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.unit_id));
        adContainerView.addView(adView);

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("YOUR_TEST_DEVICE_ID");
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // Initiate a generic request to load it with an ad.
        AdRequest adRequest = new AdRequest.Builder().build();

        final AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
        // Adds app=android only when no "app" parameter exists. A url that already has "?app=ios"
        // is loaded unchanged.
        final String urlWith = url.getQueryParameter("app") != null ? url.toString() : url.buildUpon().appendQueryParameter("app", "android").toString();
        webView.loadUrl(urlWith);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String base_url = getString(R.string.url);
                if (url.startsWith("intent://")) {
                    try {
                        Context context = view.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            // a web page may only open what a browser could: no named component
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();

                            PackageManager packageManager = context.getPackageManager();
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            // When an app can handle the intent it is started. Otherwise the
                            // page's browser_fallback_url extra is loaded in this WebView.
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                view.loadUrl(fallbackUrl);
                            }
                            return true;
                        }

                    } catch (URISyntaxException e) {
                        //not an intent uri
                    }
                }
                // Grid pages are under the configured base url plus "/p/". Category pages are any
                // url ending in "/chrome-tab".
                boolean isGridPage = url.startsWith(base_url + "/p/");
                boolean isCategoryPage = url.endsWith("/chrome-tab");
                // Used only when caching is off. If the custom tab cannot launch, the exception is
                // ignored and the url goes on through the later checks.
                if (!StickerContentProvider.allowCaching && (isGridPage || isCategoryPage)) {
                    try {
                        Log.i("WSticker Chrome Tab", "Create CustomTabsIntent");
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(ContextCompat.getColor(EntryActivity.this, R.color.main));
                        CustomTabsIntent intent = builder.build();
                        intent.launchUrl(EntryActivity.this, Uri.parse(url));
                        return true;
                    } catch (Exception ex) {
                    }
                }
                // These two endpoints are handed to whatever app handles ACTION_VIEW, outside the
                // WebView.
                if (url.endsWith("/create-pack") || url.endsWith("/ext-browser")) {
                    Context context = view.getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                    return true;
                }
                try {
                    // Returning true means the WebView does not load the original url itself.
                    // appendQueryParam does not check for an existing app=android, so a url that
                    // already has one gains a second.
                    String appUrl = EntryActivity.buildUriWithQuery(url, "app=android").toString();
                    Log.i("WSticker", "Webview load URL: " + appUrl);
                    view.loadUrl(appUrl);
                    return true;
                } catch (URISyntaxException e) {
                    // Returning false lets the WebView load the url unchanged when it cannot be
                    // parsed as a URI.
                    return false;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (StickerContentProvider.allowCaching) {
            Uri startUrl = resolveStartUrl();
            try {
                // If the url cannot be parsed, the exception is ignored and the unmodified start
                // url is loaded.
                startUrl = Uri.parse(buildUriWithQuery(startUrl.toString(), "app=android").toString());
                Log.d("WSticker", "add app=android to url (" + startUrl + ").");
            } catch (Exception e) {

            }
            loadWebPage(startUrl);
            return;
        }
        // The splash layout is shown while the TWA launch is in progress.
        setContentView(R.layout.splash);

        if (restartInNewTask()) {
            finish();
            return;
        }
        // When the activity is recreated after the browser had already been launched, it finishes
        // instead of launching a second session.
        if (savedInstanceState != null && savedInstanceState.getBoolean("android.support.customtabs.trusted.BROWSER_WAS_LAUNCHED_KEY")) {
            finish();
            return;
        }

        startCustomTabSession();

        // Suppresses the transition animation, so the splash appears without a slide-in.
        overridePendingTransition(0, 0);
        if (null != this.getSupportActionBar()) {
            this.getSupportActionBar().hide();
        }

        this.progressView = this.findViewById(R.id.entry_activity_progress);
        Window window = this.getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.main));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, hence the version check.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        StartupTasks.run(this);
        // The flag is set after the first attempt even if creating the file failed, so no later
        // launch retries it.
        if (!PreferenceUtil.getBoolean(this, "createdNoMediaFile")) {
            createNoMediaFile();
            PreferenceUtil.putBoolean(this, "createdNoMediaFile", true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are null on the WebView path, because only startCustomTabSession creates them.
        if (this.twaLauncher != null) {
            this.twaLauncher.destroy();
        }

        if (this.splashScreenStrategy != null) {
            this.splashScreenStrategy.destroy();
        }
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        if (this.splashScreenStrategy != null) {
            // The splash strategy is told when the enter animation has finished.
            this.splashScreenStrategy.onActivityEnterAnimationComplete();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and finishes only when there is none. On the
        // TWA path webView is null, so back always finishes.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning from a launched browser, the activity finishes instead of showing its
        // splash layout again.
        if (browserWasLaunched) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key that onCreate checks, so a recreated activity finishes instead
        // of relaunching.
        outState.putBoolean("android.support.customtabs.trusted.BROWSER_WAS_LAUNCHED_KEY", browserWasLaunched);
    }
}
