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

    public static boolean getBoolean2(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        boolean value = pref.getBoolean(key, false);
        return value;
    }

    public static long getLong2(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        long value = pref.getLong(key, -1L);
        return value;
    }

    public static String getString2(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        String value = pref.getString(key, null);
        return value;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Set<String> getStringSet2(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        Set<String> value = pref.getStringSet(key, null);
        return value;
    }

    public static void putLong2(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        pref.edit().putLong(key, value).commit();
    }

    public static void putString2(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        pref.edit().putString(key, value).commit();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void putStringSet2(Context context, String key, Set<String> value) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        pref.edit().putStringSet(key, value).commit();
    }

    public static void putBoolean2(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        pref.edit().putBoolean(key, value).commit();
    }
}
