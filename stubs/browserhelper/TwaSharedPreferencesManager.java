/*
 * Saves the browser package with apply, which finishes the disk write after returning.
 */
package browserhelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small working replacement for the browser helper library's store of the last browser that
 * launched the Trusted Web Activity.
 */
public class TwaSharedPreferencesManager {
    static final String PREFS_NAME = "twa_launcher";
    static final String KEY_PROVIDER_PACKAGE = "last_provider_package";

    private final SharedPreferences preferences;

    public TwaSharedPreferencesManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void writeLastLaunchedProviderPackageName(String packageName) {
        preferences.edit().putString(KEY_PROVIDER_PACKAGE, packageName).apply();
    }
}
