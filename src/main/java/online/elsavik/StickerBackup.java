/*
 * Moves installed sticker packs between devices through a single zip file, and asks the external
 * sticker app to enable restored packs. exportBackup copies each installed pack's cached JSON into
 * temp_backup/json and its images into temp_backup/stickers_asset. It then zips that folder with
 * createBackupZip, deletes the staging copy and shares the zip. importBackup unzips a backup
 * straight into the external files folder, so stickers_asset lands where exportBackup read it
 * from; it then writes every json file back into preferences and schedules enableStickerPack for
 * each pack.
 */
package online.elsavik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.prefs.DialogHelper;
import app.prefs.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerBackup {

    private final Activity activity;

    StickerBackup(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sends the enable-pack intent with the pack's id, the sticker content provider authority and
     * the display name. The result returns to the activity with request code 200. When no app
     * handles the action, a long toast is shown instead.
     */
    void enableStickerPack(String packTitle, String packIdentifier) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", packIdentifier);
        intent.putExtra("sticker_pack_authority", "online.elsavik.stickercontentprovider");
        intent.putExtra("sticker_pack_name", packTitle);
        try {
            activity.startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException unused) {
            Toast.makeText(activity, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs the pack being restored, then requests that it be enabled. importBackup calls this
     * after a delay.
     */
    private void restorePack(String packTitle, String pkgId) {
        DialogHelper.log("WSticker: Restoring" + packTitle + " " + pkgId);
        enableStickerPack(packTitle, pkgId);
    }
    /**
     * Joins the file's lines with their line breaks dropped, which leaves JSON text valid. For
     * example, the lines {"a": and 1} give {"a":1}.
     */
    private String readText(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        boolean end = false;
        while (!end) {
            String line = br.readLine();
            end = line == null;
            if (line != null) {
                builder.append(line);
            }
        }
        br.close();
        is.close();
        return builder.toString();
    }
    /**
     * Extracts each entry into destDirectory, keeping the paths stored in the zip. On the first
     * IOException it returns false, and files written before that stay in place.
     */
    private boolean unzipBackup(File backupFile, File destDirectory) {
        try (FileInputStream is = new FileInputStream(backupFile);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            // The trailing separator stops a sibling folder such as /data/files2 from passing the
            // prefix test for /data/files.
            String destPrefix = destDirectory.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();
                // skip entries that would land outside the destination directory
                if (!new File(destDirectory, filename).getCanonicalPath().startsWith(destPrefix)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    File fmd = new File(destDirectory, filename);
                    fmd.mkdirs();
                    continue;
                }
                File newFile = new File(destDirectory, filename);
                // A file entry can come before its directory entry, or have none, so parent
                // folders are created here as well.
                newFile.getParentFile().mkdirs();
                try (FileOutputStream fout = new FileOutputStream(newFile)) {
                    // read returns -1 at the end of the current entry, not of the whole zip, so
                    // this loop copies exactly one file.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }
            zis.close();
            return true;
        }
        catch(IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Always writes "backup.elsavik" inside destZipHost, replacing any earlier file. Returns
     * null on any failure.
     */
    public static File createBackupZip(File sourceDirectory, File destZipHost) {
        File destZip = new File(destZipHost, "backup.elsavik");
        try (ZipOutputStream writer = new ZipOutputStream(new FileOutputStream(destZip))) {
            // Passing the root path length makes each entry name relative to sourceDirectory.
            addFilesToZip(writer, sourceDirectory, sourceDirectory.getPath().length());
            writer.close();
            return destZip;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Walks the tree depth-first and writes one entry per regular file. Directories get no entry
     * of their own, so empty folders are not stored.
     */
    private static void addFilesToZip(ZipOutputStream writer, File sourceDirectory, int prefixPathLength) throws IOException {
        File[] files = sourceDirectory.listFiles();
        for (File file : files) {
            if (!file.isDirectory()) {
                // Strips the root path and its separator. With root /x/temp_backup (14
                // characters), /x/temp_backup/json/a.json becomes json/a.json.
                String entryPath = file.getPath().substring(prefixPathLength + 1);
                int BUFFER = 2048;
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(file.getPath());
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(entryPath);
                entry.setTime(file.lastModified()); // to keep modification time after unzipping
                writer.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    writer.write(data, 0, count);
                }
                origin.close();
                writer.closeEntry();
            } else {//Otherwise, file is a directory, add its entries as well
                addFilesToZip(writer, file, prefixPathLength);
            }
        }
    }

    /**
     * Stages the JSON and assets under temp_backup, zips them into backup/, removes the staging
     * folder, then opens a share chooser. The first write failure returns false and leaves the
     * staging files in place; a failed zip returns false after the staging folder is removed.
     */
    boolean exportBackup() {
        File host = this.activity.getExternalFilesDir(null);
        Set<String> pkgs = PreferenceUtil.getStringSet(this.activity, "installedPack");
        File backupRootFolder = new File(host, "temp_backup");
        File jsonBackupDir = new File(backupRootFolder, "json");
        File stickersAssetBackupDir = new File(backupRootFolder, "stickers_asset");
        File backupDir = new File(host, "backup");
        File stickersAssetDir = new File(host, "stickers_asset");
        // All four folders are created up front, so the copies and the zip have a place to go even
        // when no pack is installed.
        jsonBackupDir.mkdirs();
        stickersAssetBackupDir.mkdirs();
        backupDir.mkdirs();
        stickersAssetDir.mkdirs();
        DialogHelper.log("WSticker: " + pkgs.toString());
        // Stages one JSON file and one asset folder for each identifier in the installedPack set.
        for (String pkg: pkgs) {
            String cacheKey = StickerContentProvider.baseUrl + "/cache/pack/" + "ws-pack-" + pkg;
            // Pack JSON is cached under its cache URL, whose last part is the pack's identifier.
            // importBackup writes it back under the same key.
            String json = PreferenceUtil.getString(this.activity, cacheKey);
            File jsonFile = new File(jsonBackupDir, pkg + ".json");
            try {
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(jsonFile), Charset.forName("UTF-8"))) {
                    writer.write(json);

                    // A pack with no asset folder falls into the file branch of copyRecursively.
                    // There FileInputStream throws FileNotFoundException, so the export stops with
                    // false.
                    File packAssetDir = new File(stickersAssetDir, "ws-pack-" + pkg);
                    File packAssetBackupDir = new File(stickersAssetBackupDir, "ws-pack-" + pkg);
                    copyRecursively(packAssetDir, packAssetBackupDir);
                }
            } catch(FileNotFoundException e) {
                DialogHelper.log("WSticker: " + e.toString());
                return false;
            } catch(IOException e) {
                DialogHelper.log("WSticker: " + e.toString());
                return false;
            }
        }
        // Staging is deleted whether or not zipping worked, before the result is checked.
        File zipBackup = createBackupZip(backupRootFolder, backupDir);
        deleteRecursively(backupRootFolder);
        if (zipBackup == null) {
            return false;
        }

        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this.activity, "online.elsavik.fileprovider", zipBackup);
        this.activity.grantUriPermission(this.activity.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The user picks where the zip goes. True is returned as soon as the chooser is started,
        // not once the file is saved.
        this.activity.startActivity(Intent.createChooser(shareIntent, "Save 'backup.elsavik' file to ..."));
        return true;
    }

    /**
     * Makes dest mirror source, for a single file or a whole tree. Existing files are overwritten.
     * Missing folders are created, and an IOException is thrown if that fails.
     */
    public void copyRecursively(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            if (!dest.exists() && !dest.mkdirs()) {
                throw new IOException("Cannot create dir " + dest.getAbsolutePath());
            }

            String[] children = source.list();
            for (int i = 0; i < children.length; i++) {
                copyRecursively(new File(source, children[i]), new File(dest, children[i]));
            }
        } else {
            // make sure the directory we plan to store the file in exists
            File directory = dest.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Deletes children before their directory, because File.delete removes only empty directories.
     */
    void deleteRecursively(File file) {
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursively(child);

        file.delete();
    }

    /**
     * Restores a zip made by exportBackup. Its json and stickers_asset folders are unpacked into
     * the external files folder, overwriting files of the same name there.
     */
    public void importBackup(File backup) {
        File backupHost = activity.getExternalFilesDir(null);
        File backupJsonDir = new File(backupHost, "json");
        backupJsonDir.mkdirs();
        new File(backupHost, "stickers_asset").mkdirs();
        // The json files that were extracted are processed below whether or not unzipping
        // finished.
        unzipBackup(backup, backupHost);

        File[] jsonFiles = backupJsonDir.listFiles();
        for (File jsonFile: jsonFiles) {
            try {
                // The file name gives the identifier, so abc.json yields ws-pack-abc. That is the
                // same key exportBackup read from.
                String pkgId = "ws-pack-" + jsonFile.getName().replace(".json", "");
                String cacheKey = StickerContentProvider.baseUrl + "/cache/pack/" + pkgId;
                String json = readText(jsonFile);
                PreferenceUtil.putString(this.activity, cacheKey, json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This second pass runs only after every cache entry has been written, so all entries are
        // stored before any enable request is scheduled.
        for (File jsonFile: jsonFiles) {
            try {
                String pkgId = "ws-pack-" + jsonFile.getName().replace(".json", "");
                String json = readText(jsonFile);
                JSONObject jsonObject = new JSONObject(json);
                JSONArray sticker_packs = jsonObject.getJSONArray("sticker_packs");
                // Only the first element of sticker_packs supplies the title. A file whose JSON
                // lacks it throws and is skipped by the catch.
                jsonObject = sticker_packs.getJSONObject(0);
                String title = jsonObject.getString("name");
                // Each restore is posted on the calling thread's Looper two seconds later. Because
                // all restores share the same delay, they run one after another once that pause
                // ends.
                new Handler().postDelayed(() -> {
                    restorePack(title, pkgId);
                }, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the extracted json folder is removed, and the asset folders stay as the live pack
        // images. The posted restores already hold their title and id, so deleting the files does
        // not affect them.
        deleteRecursively(backupJsonDir);
    }
}
