/*
 * The library's version can ask the user to update an old browser.
 */
package browserhelper;

import android.content.Context;

/**
 * Stand-in for the browser helper library's update prompt. The browser is a host program that
 * this app does not update, so nothing is prompted.
 */
public class ChromeUpdatePrompt {

    public static void promptIfNeeded(Context context, String providerPackage) {
    }
}
