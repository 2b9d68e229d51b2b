/*
 * The browser is chosen once, at construction. launch hands straight to the fallback when there is
 * no browser, the bind fails or no session comes back. Otherwise it shows the splash, binds, and
 * launches in the new session before running the completion callback. destroy unbinds only a
 * connection that did bind.
 */
package browserhelper;

import android.content.ComponentName;
import android.content.Context;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import splashscreens.PwaWrapperSplashScreenStrategy;

/**
 * Small working replacement for the browser helper library's launcher. It finds the browser that
 * provides Custom Tabs and launches the Trusted Web Activity through a session with its Custom Tabs
 * service. Without such a browser, it hands the launch to the fallback strategy.
 */
public class TwaLauncher {

    public interface FallbackStrategy {
        void launch(Context context, TrustedWebActivityIntentBuilder builder, String providerPackage, Runnable completionCallback);
    }

    private final Context context;
    private final String providerPackage;
    private CustomTabsServiceConnection connection;

    public TwaLauncher(Context context) {
        this.context = context;
        this.providerPackage = CustomTabsClient.getPackageName(context, null);
    }

    public String getProviderPackage() {
        return providerPackage;
    }

    public void launch(TrustedWebActivityIntentBuilder builder, CustomTabsCallback customTabsCallback,
                       PwaWrapperSplashScreenStrategy splashScreenStrategy, Runnable completionCallback,
                       FallbackStrategy fallbackStrategy) {
        if (providerPackage == null) {
            fallbackStrategy.launch(context, builder, null, completionCallback);
            return;
        }
        splashScreenStrategy.onTwaLaunchInitiated();
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                CustomTabsSession session = client.newSession(customTabsCallback);
                if (session == null) {
                    fallbackStrategy.launch(context, builder, providerPackage, completionCallback);
                    return;
                }
                builder.build(session).launchTrustedWebActivity(context);
                completionCallback.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(context, providerPackage, connection)) {
            connection = null;
            fallbackStrategy.launch(context, builder, providerPackage, completionCallback);
        }
    }

    public void destroy() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }
}
