/*
 * Saves and loads string-to-string maps as JSON text under a key in a private SharedPreferences
 * file named by prefsName.
 */
package online.elsavik;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class JsonPreferenceStore {

    public String prefsName;
    public Context context;

    public JsonPreferenceStore(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    public HashMap<String, String> readMap(String key) {
        HashMap<String, String> target = new HashMap<>();
        SharedPreferences preferences = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        try {
            // A missing key reads as "{}", which gives an empty map.
            String json = preferences.getString(key, new JSONObject().toString());
            JSONObject obj = new JSONObject(json);
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String k = iter.next();
                // A value that is not a string makes the cast throw. The error is logged, and
                // entries read before it stay in the returned map.
                String v = (String) obj.get(k);
                target.put(k, v);
            }
        } catch (Exception e) {
            Log.e("WSticker", e.getMessage());
        }
        return target;
    }

    public void writeMap(String key, HashMap<String, String> sourceMap) {
        SharedPreferences sp = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        // Map entries become JSON members, so {a=1} is stored as {"a":"1"}.
        String json = new JSONObject(sourceMap).toString();
        SharedPreferences.Editor editor = sp.edit().putString(key, json);
        // commit writes synchronously before returning, unlike apply.
        editor.commit();
    }
}
