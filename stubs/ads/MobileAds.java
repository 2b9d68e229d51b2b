/*
 * Calls the listener at once inside initialize, while the SDK calls back only after it has
 * initialized.
 */
package ads;

import android.content.Context;

import initialization.InitializationStatus;
import initialization.OnInitializationCompleteListener;

/**
 * Stand-in for the ad SDK's entry point. The ad service is not rebuilt here: initializing only
 * calls the listener back.
 */
public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        // no ad service to configure
    }
}
