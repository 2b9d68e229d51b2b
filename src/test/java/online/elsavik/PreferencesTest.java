/*
 * Checks under Robolectric that both preference stores give empty defaults before any write and
 * give back what was written, also through fresh instances and the raw preferences file.
 */
package online.elsavik;

import static org.junit.Assert.*;

import android.app.Application;

import java.util.HashMap;
import java.util.Set;

import app.prefs.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void jsonPreferenceStoreKeepsAFlatMapOfStrings() {
        JsonPreferenceStore store = new JsonPreferenceStore(app, "store");
        // A name that was never written reads as an empty map, not null.
        assertTrue(store.readMap("missing").isEmpty());

        HashMap<String, String> map = new HashMap<>();
        map.put("a", "1");
        map.put("b", "two");
        store.writeMap("key", map);

        // A fresh instance with the same name returns the map, so the data lives in the named
        // store and not in the object, and the name "other" sees none of it.
        assertEquals(map, new JsonPreferenceStore(app, "store").readMap("key"));
        assertTrue(new JsonPreferenceStore(app, "other").readMap("key").isEmpty());
    }

    @Test
    public void preferenceUtilKeepsTypedValuesInPreferenceFile() {
        // Defaults before any write: false for booleans, -1 for longs, null for strings and for
        // sets.
        assertFalse(PreferenceUtil.getBoolean(app, "flag"));
        assertEquals(-1L, PreferenceUtil.getLong(app, "count"));
        assertNull(PreferenceUtil.getString(app, "name"));
        assertNull(PreferenceUtil.getStringSet(app, "set"));

        PreferenceUtil.putBoolean(app, "flag", true);
        PreferenceUtil.putLong(app, "count", 3L);
        PreferenceUtil.putString(app, "name", "elsa");
        PreferenceUtil.putStringSet(app, "set", Set.of("1", "2"));

        assertTrue(PreferenceUtil.getBoolean(app, "flag"));
        assertEquals(3L, PreferenceUtil.getLong(app, "count"));
        // Reads the file named "Preference" directly, which proves that PreferenceUtil writes its
        // values into it.
        assertEquals("elsa", app.getSharedPreferences("Preference", 0).getString("name", null));
        assertEquals(Set.of("1", "2"), PreferenceUtil.getStringSet(app, "set"));
    }
}
