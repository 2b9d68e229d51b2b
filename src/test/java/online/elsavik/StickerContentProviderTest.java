/*
 * Exercises the sticker provider through the real ContentResolver, using packs laid down by
 * StoredPacks. It covers the metadata and sticker cursors, the asset streams and their MIME type,
 * the installed-pack record and StickerPackQuery.fetchPacks. Each test expects to start with no
 * stored or installed packs.
 */
package online.elsavik;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.prefs.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * The path is metadata/, stickers/ or stickers_asset/ followed by the pack identifier, such as
     * ws-pack-7.
     */
    private static Uri uri(String path) {
        return Uri.parse("content://online.elsavik.stickercontentprovider/" + path);
    }

    /**
     * Reads an asset stream in full as UTF-8, so it can be compared with the text that StoredPacks
     * wrote into the file.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void servesStoredPackToWhatsAppAndRecordsItAsInstalled() throws Exception {
        StoredPacks.store(context, "7", 2);

        try (Cursor pack = resolver.query(uri("metadata/ws-pack-7"), null, null, null, null)) {
            assertTrue(pack.moveToFirst());
            assertEquals("ws-pack-7", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("Pack 7", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("tray.png", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_icon")));
            // The stored JSON has animated_sticker_pack true and avoid_cache false, which the
            // cursor gives back as 1 and 0.
            assertEquals(1, pack.getInt(pack.getColumnIndexOrThrow("animated_sticker_pack")));
            assertEquals(0, pack.getInt(pack.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")));
        }
        // After the metadata query, the installed set holds the bare id "7", without the ws-pack-
        // prefix.
        assertEquals(Collections.singleton("7"), PreferenceUtil.getStringSet(context, "installedPack"));
        try (Cursor all = resolver.query(StickerContentProvider.metadataUri, null, null, null, null)) {
            assertEquals(1, all.getCount());
        }

        try (Cursor stickers = resolver.query(uri("stickers/ws-pack-7"), null, null, null, null)) {
            assertEquals(2, stickers.getCount());
            stickers.moveToFirst();
            assertEquals("0.webp", stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
            // The emojis ["a","b"] come back as one string joined by a comma.
            assertEquals("a,b", stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji")));
        }
        assertEquals("sticker 1 of 7", read(uri("stickers_asset/ws-pack-7/1.webp")));
        // The .nocache suffix serves the same 1.webp file, and its type is still image/webp.
        assertEquals("sticker 1 of 7", read(uri("stickers_asset/ws-pack-7/1.webp.nocache")));
        assertEquals("image/webp", resolver.getType(uri("stickers_asset/ws-pack-7/1.webp.nocache")));
    }

    @Test
    public void unknownPackIsNotServedNorInstalled() {
        // ws-pack-9 was never stored, so the provider has no JSON for it and records nothing.
        try (Cursor pack = resolver.query(uri("metadata/ws-pack-9"), null, null, null, null)) {
            assertEquals(0, pack.getCount());
        }
        assertNull(PreferenceUtil.getStringSet(context, "installedPack"));
    }

    // the app's provider, keeping each cursor that it hands out
    public static class RecordingProvider extends StickerContentProvider {
        /**
         * Static, so the test can see the cursors of the instance that Robolectric creates.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Kept before returning, so the test can later check whether the caller closed it.
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void fetchPacksReadsInstalledPacksWithStickerSizes() throws Exception {
        // Registers the recording subclass under the app's authority, so every query that
        // fetchPacks makes goes through it.
        Robolectric.setupContentProvider(RecordingProvider.class, StickerContentProvider.AUTHORITY);
        StoredPacks.store(context, "1", 3);
        StoredPacks.install(context, "1");

        List<StickerPack> packs = StickerPackQuery.fetchPacks(context, null);

        assertEquals(1, packs.size());
        assertEquals("Publisher 1", packs.get(0).publisher);
        assertEquals(3, packs.get(0).getStickers().size());
        // size is the asset's byte length: "sticker 2 of 1" is 14 bytes, as StoredPacks writes it.
        assertEquals("sticker 2 of 1".length(), packs.get(0).getStickers().get(2).size);
        // For one installed pack, fetchPacks made exactly two provider queries and closed every
        // cursor.
        assertEquals(2, RecordingProvider.cursors.size());
        for (Cursor cursor : RecordingProvider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void fetchPacksThrowsOnNoPacksAndOnMissingOrEmptyAssets() throws Exception {
        // With nothing stored or installed, fetchPacks throws instead of returning an empty list.
        assertThrows(IllegalStateException.class, () -> StickerPackQuery.fetchPacks(context, null));

        StoredPacks.store(context, "1", 2);
        StoredPacks.install(context, "1");
        File asset = new File(context.getExternalFilesDir(null), "stickers_asset/ws-pack-1/1.webp");
        // A 0-byte 1.webp is rejected, and once deleted the missing file is rejected too.
        StoredPacks.write(asset, "");
        assertThrows(IllegalStateException.class, () -> StickerPackQuery.fetchPacks(context, null));
        asset.delete();
        assertThrows(IllegalStateException.class, () -> StickerPackQuery.fetchPacks(context, null));
    }
}
