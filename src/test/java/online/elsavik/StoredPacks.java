/*
 * Test helpers in which every name, size and text derives from the pack id, so tests can predict
 * them. store lays down the JSON and the files, install adds the id to the installed set, and
 * write fills a file with UTF-8 text.
 */
package online.elsavik;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import app.prefs.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores packs the way the app does: JSON under the provider's key, files under stickers_asset/.
 */
class StoredPacks {

    static String identifier(String id) {
        return "ws-pack-" + id;
    }

    static void store(Context context, String id, int stickerCount) throws Exception {
        // Android creates the app's providers as its process starts, Robolectric on their first use
        context.getContentResolver().acquireContentProviderClient(StickerContentProvider.AUTHORITY).close();
        JSONArray stickers = new JSONArray();
        File dir = new File(context.getExternalFilesDir(null), "stickers_asset/" + identifier(id));
        dir.mkdirs();
        for (int i = 0; i < stickerCount; i++) {
            stickers.put(new JSONObject().put("image_file", i + ".webp").put("emojis", new JSONArray().put("a").put("b")));
            // Sticker i of pack id holds "sticker i of id"; for pack 7, 1.webp holds "sticker 1 of
            // 7", which is 14 bytes.
            write(new File(dir, i + ".webp"), "sticker " + i + " of " + id);
        }
        write(new File(dir, "tray.png"), "tray");
        JSONObject pack = new JSONObject()
                .put("identifier", identifier(id)).put("name", "Pack " + id).put("publisher", "Publisher " + id)
                .put("tray_image_file", "tray.png").put("image_data_version", "1").put("avoid_cache", false)
                .put("publisher_email", "").put("publisher_website", "").put("privacy_policy_website", "")
                .put("license_agreement_website", "").put("animated_sticker_pack", true).put("stickers", stickers);
        JSONObject json = new JSONObject().put("android_play_store_link", "").put("ios_app_store_link", "")
                .put("sticker_packs", new JSONArray().put(pack));
        // The key is the provider's baseUrl plus /cache/pack/ and the identifier, and the value is
        // the whole JSON document.
        PreferenceUtil.putString(context, StickerContentProvider.baseUrl + "/cache/pack/" + identifier(id), json.toString());
    }

    static void install(Context context, String id) {
        Set<String> installed = PreferenceUtil.getStringSet(context, "installedPack");
        // Adds to a copy rather than to the set that was returned, and starts empty when no set is
        // stored yet.
        installed = installed == null ? new HashSet<>() : new HashSet<>(installed);
        installed.add(id);
        PreferenceUtil.putStringSet(context, "installedPack", installed);
    }

    static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
