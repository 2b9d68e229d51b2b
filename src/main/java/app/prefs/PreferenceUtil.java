/*
 * Reads and writes values in one private SharedPreferences file named "Preference", reopening it
 * through the given context on every call. Callers share state only through that file and the keys
 * they pass. Getters return a fixed default when a key is absent: false, -1, or null. Setters
 * write with commit(), which saves to disk before returning.
 */
package app.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Set;

/*
    This is for saving/loading preferences
 */
public class PreferenceUtil {

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }

    public static long getLong(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // A stored value of -1 cannot be told apart from a missing key, because -1 is also the
        // default.
        return pref.getLong(key, -1L);
    }

    public static String getString(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * String sets need API 11, and the annotation only marks that. A missing key returns null, not
     * an empty set, so callers must check for null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Set<String> getStringSet(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        return pref.getStringSet(key, null);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // The boolean returned by commit() is discarded, so a failed write goes unreported.
        pref.edit().putLong(key, value).commit();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        pref.edit().putString(key, value).commit();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void putStringSet(Context context, String key, Set<String> value) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        pref.edit().putStringSet(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        pref.edit().putBoolean(key, value).commit();
    }
}
