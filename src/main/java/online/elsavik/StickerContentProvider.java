/*
 * Answers WhatsApp's content queries for sticker packs: UriMatcher maps each URI to the metadata
 * of all installed packs, the metadata of one pack, the sticker list of a pack, or one sticker
 * file. Rows are built on every query from the pack JSON stored in preferences, and every
 * preference key depends on the static baseUrl set in onCreate. Installed packs are kept as a
 * string set of identifiers with the pack prefix cut off. A single-pack query adds its pack to
 * that set, and the all-packs query then lists it. Files open read-only, and writes are refused.
 */
package online.elsavik;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.prefs.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the packs that the app has stored to WhatsApp: each pack's JSON is cached in the
 * "Preference" file under baseUrl + "/cache/pack/" + identifier, and its files are in
 * stickers_asset/identifier/ under the external files folder.
 */
public class StickerContentProvider extends ContentProvider {

    static final String AUTHORITY = "online.elsavik.stickercontentprovider";
    /**
     * Every identifier the provider serves starts with this prefix, and the installed set stores
     * identifiers without it, so "ws-pack-1" is kept as "1".
     */
    private static final String PACK_PREFIX = "ws-pack-";
    private static final String NO_CACHE = ".nocache";

    // the site's address, read from R.string.url when the provider starts
    public static String baseUrl;
    // false: the app opens the site as a Trusted Web Activity; true: in its own WebView
    public static boolean allowCaching = false;
    /**
     * A content URI with AUTHORITY and the single path segment metadata; appending an identifier
     * segment gives the single-pack form that METADATA_SINGLE matches.
     */
    public static final Uri metadataUri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath("metadata")
            .build();

    /**
     * Column order here must follow the order of values in addPackRow, so adding or moving a
     * column means changing both in step.
     */
    private static final String[] PACK_COLUMNS = {
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
            "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version",
            "whatsapp_will_not_cache_stickers", "animated_sticker_pack"};

    private static final int METADATA = 1;
    private static final int METADATA_SINGLE = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each "*" matches exactly one path segment, so a stickers_asset URI needs both an
        // identifier and a file name; shorter or deeper paths get NO_MATCH.
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    @Override
    public boolean onCreate() {
        // readPackJson builds its preference keys from this value, so it must equal the address
        // used when the packs were stored. Because the field is static, other classes read the
        // same value.
        baseUrl = getContext().getString(R.string.url);
        return true;
    }

    /**
     * The stored JSON of a pack, or null when none is stored under its identifier.
     */
    private JSONObject readPackJson(String identifier) throws JSONException {
        String json = PreferenceUtil.getString(getContext(), baseUrl + "/cache/pack/" + identifier);
        return json == null ? null : new JSONObject(json);
    }

    /**
     * Adds the pack's row and returns true, or returns false when the pack is not stored.
     */
    private boolean addPackRow(MatrixCursor cursor, String identifier) throws JSONException {
        JSONObject json = readPackJson(identifier);
        if (json == null) {
            return false;
        }
        // Only the first entry of sticker_packs is read. A stored JSON without that array throws
        // JSONException, and query turns that into IllegalStateException.
        JSONObject pack = json.getJSONArray("sticker_packs").getJSONObject(0);
        // The two store links come from the top level of the JSON and everything else from the
        // pack object. optString gives "" for a missing key, and the two flags go out as 1 or 0.
        // The ios_app_store_link key fills the ios_app_download_link column.
        cursor.addRow(new Object[]{
                identifier,
                pack.optString("name"),
                pack.optString("publisher"),
                pack.optString("tray_image_file"),
                json.optString("android_play_store_link"),
                json.optString("ios_app_store_link"),
                pack.optString("publisher_email"),
                pack.optString("publisher_website"),
                pack.optString("privacy_policy_website"),
                pack.optString("license_agreement_website"),
                pack.optString("image_data_version"),
                pack.optBoolean("avoid_cache") ? 1 : 0,
                pack.optBoolean("animated_sticker_pack") ? 1 : 0});
        return true;
    }

    private void markInstalled(String identifier) {
        // The set is copied before adding, so the set read from preferences is never changed in
        // place; adding an identifier that is already there leaves the set as it was.
        Set<String> stored = PreferenceUtil.getStringSet(getContext(), "installedPack");
        Set<String> installed = stored == null ? new HashSet<>() : new HashSet<>(stored);
        // This cuts exactly PACK_PREFIX.length() characters, so the identifier must begin with the
        // prefix for the stored id to come back whole in the METADATA case.
        installed.add(identifier.substring(PACK_PREFIX.length()));
        PreferenceUtil.putStringSet(getContext(), "installedPack", installed);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            switch (MATCHER.match(uri)) {
                case METADATA: {
                    MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
                    Set<String> installed = PreferenceUtil.getStringSet(getContext(), "installedPack");
                    if (installed != null) {
                        for (String id : installed) {
                            // The prefix is put back before the lookup. An id whose JSON is gone
                            // yields no row, because the false result of addPackRow is ignored
                            // here.
                            addPackRow(cursor, PACK_PREFIX + id);
                        }
                    }
                    return cursor;
                }
                case METADATA_SINGLE: {
                    MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
                    String identifier = uri.getLastPathSegment();
                    if (addPackRow(cursor, identifier)) {
                        // WhatsApp asks for a pack by identifier when it adds it
                        markInstalled(identifier);
                    }
                    return cursor;
                }
                case STICKERS: {
                    MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
                    JSONObject json = readPackJson(uri.getLastPathSegment());
                    if (json != null) {
                        // Each sticker becomes one row holding its image_file name and its emojis
                        // joined by commas, so emojis ["a","b"] give "a,b". A pack that is not
                        // stored gives an empty cursor.
                        JSONArray stickers = json.getJSONArray("sticker_packs").getJSONObject(0).getJSONArray("stickers");
                        for (int i = 0; i < stickers.length(); i++) {
                            JSONObject sticker = stickers.getJSONObject(i);
                            JSONArray emojis = sticker.getJSONArray("emojis");
                            List<String> emojiList = new ArrayList<>();
                            for (int j = 0; j < emojis.length(); j++) {
                                emojiList.add(emojis.getString(j));
                            }
                            cursor.addRow(new Object[]{sticker.getString("image_file"), TextUtils.join(",", emojiList)});
                        }
                    }
                    return cursor;
                }
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Stored pack is not valid JSON: " + uri, e);
        }
    }

    /**
     * Opens stickers_asset/identifier/file. The same name with ".nocache" appended opens the same file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != STICKERS_ASSET) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        // For stickers_asset/ws-pack-1/0.webp.nocache the segments are stickers_asset, ws-pack-1
        // and 0.webp.nocache. Index 1 is therefore the pack folder, and index 2 is the file name,
        // trimmed to 0.webp.
        List<String> segments = uri.getPathSegments();
        String fileName = segments.get(2);
        if (fileName.endsWith(NO_CACHE)) {
            fileName = fileName.substring(0, fileName.length() - NO_CACHE.length());
        }
        File packDir = new File(new File(getContext().getExternalFilesDir(null), "stickers_asset"), segments.get(1));
        // The mode argument is ignored and the file always opens read-only; a missing file ends in
        // FileNotFoundException from ParcelFileDescriptor.open.
        return ParcelFileDescriptor.open(new File(packDir, fileName), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_SINGLE:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                // replace removes every ".nocache" in the name before the check, so
                // "tray.png.nocache" gives image/png. Any name not ending in .png, such as
                // "0.webp", is reported as image/webp.
                return uri.getLastPathSegment().replace(NO_CACHE, "").endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * The provider is read-only: insert, delete and update always throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
