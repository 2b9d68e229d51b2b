/*
 * Loads sticker packs and their stickers from this app's sticker content provider and checks them
 * before use. fetchPacks queries the metadata URI and turns each row into a StickerPack through
 * parsePacks. It rejects duplicate identifiers or an empty result, then fills each pack through
 * queryStickersWithSizes. That method lists the stickers from the pack's stickers URI and reads
 * each image through readAssetBytes only to record its size. A missing or empty asset ends the
 * whole fetch with IllegalStateException.
 */
package online.elsavik;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class StickerPackQuery {

    // Parse a sticker pack cursor and return a list of packs.
    private static ArrayList<StickerPack> parsePacks(Cursor cursor) {
        ArrayList<StickerPack> result = new ArrayList<>();
        // Reading starts at the first row before moveToNext is ever checked, so the cursor is
        // expected to hold at least one row.
        cursor.moveToFirst();
        do {
            String pkgId = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name"));
            String publisher = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher"));
            String trayImage = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_icon"));
            String playStoreLink = cursor.getString(cursor.getColumnIndexOrThrow("android_play_store_link"));
            String iosAppLink = cursor.getString(cursor.getColumnIndexOrThrow("ios_app_download_link"));
            String publisherEmail = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_email"));
            String publisherWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_website"));
            String privacyPolicyWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_privacy_policy_website"));
            String licenseAgreementWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_license_agreement_website"));
            String imageDataVersion = cursor.getString(cursor.getColumnIndexOrThrow("image_data_version"));
            // These flags are stored as numbers, and any value above zero counts as true: 1 gives
            // true and 0 gives false.
            boolean avoidCache = cursor.getShort(cursor.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")) > 0;
            boolean animatedStickerPack = cursor.getShort(cursor.getColumnIndexOrThrow("animated_sticker_pack")) > 0;

            StickerPack stickerPack = new StickerPack(
                    pkgId,
                    name,
                    publisher,
                    trayImage,
                    publisherEmail,
                    publisherWebsite,
                    privacyPolicyWebsite,
                    licenseAgreementWebsite,
                    imageDataVersion,
                    avoidCache,
                    animatedStickerPack);
            // The store links are not constructor arguments, so they are set afterwards.
            stickerPack.setAndroidPlayStoreLink(playStoreLink);
            stickerPack.setIosAppStoreLink(iosAppLink);
            result.add(stickerPack);
        } while (cursor.moveToNext());
        return result;
    }

    /**
     * The query is passed as the selection. A null cursor or one with no rows gives an empty list,
     * and the cursor is closed in both cases.
     */
    private static List<Sticker> queryStickers(String pkgId, ContentResolver resolver, String query) {
        Cursor cursor = resolver.query(stickersUri(pkgId), new String[]{"sticker_file_name", "sticker_emoji"}, query, null, null);
        List<Sticker> stickers = new ArrayList<>();
        if (cursor != null && cursor.getCount() >0) {
            cursor.moveToFirst();
            do {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("sticker_file_name"));
                String emojisConcatenated = cursor.getString(cursor.getColumnIndexOrThrow("sticker_emoji"));
                // Emojis arrive as one comma-joined string, so "a,b" becomes ["a", "b"].
                List<String> emojis = Arrays.asList(emojisConcatenated.split(","));
                stickers.add(new Sticker(name, emojis));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return stickers;
    }

    /**
     * Builds the content URI with path stickers_asset/identifier/fileName under the sticker
     * provider authority.
     */
    public static Uri assetUri(String identifier, String fileName) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("online.elsavik.stickercontentprovider")
                .appendPath("stickers_asset")
                .appendPath(identifier)
                .appendPath(fileName)
                .build();
    }

    /**
     * Uses the same path as assetUri with ".nocache" added to the file name, so a.webp becomes
     * a.webp.nocache. StickerAdapter loads its previews through this URI.
     */
    public static Uri assetNoCacheUri(String identifier, String fileName) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("online.elsavik.stickercontentprovider")
                .appendPath("stickers_asset")
                .appendPath(identifier)
                .appendPath(fileName + ".nocache")
                .build();
    }

    /**
     * Builds the path stickers/identifier, which queryStickers uses to list a pack's stickers.
     */
    private static Uri stickersUri(String identifier) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("online.elsavik.stickercontentprovider")
                .appendPath("stickers")
                .appendPath(identifier)
                .build();
    }

    /**
     * Reads the whole asset into memory in 16 KB chunks. A null stream from the resolver becomes
     * an IOException, and try-with-resources closes both streams.
     */
    public static byte[] readAssetBytes(String identifier, String fileName, ContentResolver contentResolver) throws IOException {
        try (InputStream inputStream = contentResolver.openInputStream(assetUri(identifier, fileName)); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            if (inputStream == null) {
                throw new IOException("cannot read sticker asset:" + identifier + "/" + fileName);
            }
            int read;
            byte[] data = new byte[16384];
            while ((read = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Reads each asset in full only to learn its byte length. An empty file throws
     * IllegalStateException directly, because the catch below takes only IOException and
     * IllegalArgumentException. Those two are rethrown as IllegalStateException with the pack and
     * file name.
     */
    private static List<Sticker> queryStickersWithSizes(Context context, StickerPack stickerPack, String query) {
        List<Sticker> stickers = queryStickers(stickerPack.identifier, context.getContentResolver(), query);
        for (Sticker sticker : stickers) {
            try {
                byte[] bytes = readAssetBytes(stickerPack.identifier, sticker.imageFileName, context.getContentResolver());
                if (bytes.length <= 0) {
                    throw new IllegalStateException("Asset file is empty, pack: " + stickerPack.name + ", sticker: " + sticker.imageFileName);
                }
                sticker.setSize(bytes.length);
            } catch (IOException | IllegalArgumentException e) {
                throw new IllegalStateException("Asset file doesn't exist. pack: " + stickerPack.name + ", sticker: " + sticker.imageFileName, e);
            }
        }
        return stickers;
    }

    public static ArrayList<StickerPack> fetchPacks(Context context, String query) {
        // Query the providers content resolver
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = StickerContentProvider.metadataUri;
        // The same query string filters both the metadata and, later, each pack's stickers.
        Cursor cursor = contentResolver.query(uri, null, query, null, null);

        if (cursor == null) {
            throw new IllegalStateException("could not fetch from content provider, online.elsavik.stickercontentprovider");
        }

        HashSet<String> identifierSet = new HashSet<>();
        ArrayList<StickerPack> packs = null;

        try {
            packs = parsePacks(cursor);
        } catch (CursorIndexOutOfBoundsException e) {
            throw new IllegalStateException(e.getMessage());
        } finally {
            // Closing in finally releases the cursor even when parsing throws.
            cursor.close();
        }

        // Pack identifiers must be unique.
        for (StickerPack pack : packs) {
            // Example: identifiers a, b, a add a and b to the set, then throw on the second a.
            if (identifierSet.contains(pack.identifier)) {
                throw new IllegalStateException("sticker pack identifiers should be unique, there are more than one pack with identifier:" + pack.identifier);
            } else identifierSet.add(pack.identifier);
        }

        // Sizes are read only after the uniqueness check, so a duplicate fails before any asset is
        // opened.
        if (packs.isEmpty()) {
            throw new IllegalStateException("There should be at least one sticker pack in the app. 3");
        } else {
            for (StickerPack stickerPack : packs) {
                // Query the content resolver for the set of stickers in the current pack.
                List<Sticker> stickers = queryStickersWithSizes(context, stickerPack, query);
                stickerPack.setStickers(stickers);
            }
            return packs;
        }
    }
}
