/*
 * Restores sticker backups handed to this activity by an intent, and exports backups when the
 * button is pressed. onCreate shows how many packs the "installedPack" preference set holds. It
 * then takes the uri from the intent data, or from the first ClipData item. resolveBackupFile
 * checks that the provider's display name ends in ".elsavik" and copies the content into the cache
 * dir through copyUriToCache and copyStreamToCache. A confirmation dialog then passes that cached
 * file to StickerBackup.importBackup. Any exception while resolving is shown as an alert instead.
 */
package online.elsavik;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import app.prefs.DialogHelper;
import app.prefs.PreferenceUtil;

public class BackupActivity extends AppCompatActivity {

    /**
     * Returns null when there is no stream. Otherwise it overwrites the same-named cache file and
     * copies in 8192-byte chunks until read returns -1. The caller owns the input stream and must
     * close it.
     */
    private static File copyStreamToCache(Context context, InputStream fromStream, String filename) throws IOException {
        if (fromStream != null) {
            final int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            // only the last segment of the name, so the copy stays in the cache dir
            File outFile = new File(context.getCacheDir().getPath(), new File(filename).getName());
            if (outFile.exists()) outFile.delete();
            try (OutputStream toStream = new FileOutputStream(outFile)) {
                int length;
                while ((length = fromStream.read(buffer)) != -1) {
                    toStream.write(buffer, 0, length);
                }
                toStream.flush();
            }
            return outFile;
        } else {
            return null;
        }
    }

    /**
     * Returns null for a null uri or a null cursor, and throws when the display name lacks the
     * ".elsavik" suffix. onCreate turns that exception into an alert.
     */
    private static File resolveBackupFile(Uri uri, Context context) throws Exception {
        if (uri == null) {
            return null;
        }
        final String[] projection = {
                OpenableColumns.DISPLAY_NAME
        };
        File file = null;
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            String filename;
            try {
                filename = cursor.getString(cursor.getColumnIndex(projection[0]));
            } finally {
                // The cursor is closed even if reading the column throws, so a failed lookup does
                // not leak it.
                cursor.close();
            }
            // Only the name reported by the provider is checked, never the content:
            // "packs.elsavik" passes and "packs.zip" throws.
            if (!filename.endsWith(".elsavik")) {
                throw new Exception("Not a valid backup file. (Filename must ends with .elsavik)");
            }

            String path = null;
            File uriFile = !TextUtils.isEmpty(path) ? new File(path) : null;
            String newPath;

            if (uriFile == null || !uriFile.exists() || uriFile.length() <= 0 || TextUtils.isEmpty(path)) {
                newPath = copyUriToCache(context, uri, filename);
            } else {
                newPath = path;
            }
            // If the copy failed, newPath is null and the method returns null, so onCreate shows
            // no restore dialog.
            file = !TextUtils.isEmpty(newPath) ? new File(newPath) : uriFile;
        }
        return file;
    }

    /**
     * Copies the content behind the given uri to the app's cache dir.
     *
     * @param context  context used to open the uri
     * @param uri      content to copy
     * @param filename name of the copy
     * @return path of the copied file, or null
     */
    public static String copyUriToCache(Context context, Uri uri, String filename) {
        String newPath = null;
        // A uri with no authority is never opened, and null is returned at once.
        String authority = uri.getAuthority();
        if (authority == null)
            return newPath;

        InputStream fromStream = null;
        try {
            fromStream = context.getContentResolver().openInputStream(uri);
            // If openInputStream gives null, copyStreamToCache returns null and getPath throws.
            // The catch below logs that, and the method returns null.
            newPath = copyStreamToCache(context, fromStream, filename).getPath();
        } catch (Exception e) {
            Log.e("WSticker", e.toString());
        } finally {
            // copyStreamToCache does not close its input, so the stream is closed here after
            // success or failure.
            if (fromStream != null) {
                try {
                    fromStream.close();
                } catch (Exception e) {
                    Log.e("WSticker", e.toString());
                }
            }
        }
        return newPath;
    }

    /**
     * The dialog and which arguments only match the click-listener shape and are not used.
     */
    private void restoreBackup(File file, DialogInterface dialog, int which) {
        new StickerBackup(this).importBackup(file);
    }

    private void onBackupClick(View v) {
        new StickerBackup(this).exportBackup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        TextView totalPackView = findViewById(R.id.totalPack);
        Set<String> installedPacks = PreferenceUtil.getStringSet(this, "installedPack");
        // When the preference set is missing, the text stays as the layout defines it.
        if (installedPacks != null) totalPackView.setText(installedPacks.size() + "");

        Intent intent = getIntent();
        Uri intentData = intent.getData();
        if (intentData == null) {
            ClipData clipData = intent.getClipData();
            if (clipData != null && clipData.getItemCount() > 0) {
                // Files shared to the activity usually arrive as ClipData rather than intent data,
                // and only the first item is used.
                intentData = clipData.getItemAt(0).getUri();
            }
        }

        // Restore a backup file opened with or shared to this activity
        try {
            File backupFile = resolveBackupFile(intentData, this);
            if (backupFile != null) {
                // The restore runs only from the dialog's confirm action. The lambda captures the
                // cached file, which stays in the cache dir until overwritten.
                DialogHelper.showConfirmDialog(this, String.format("Are you sure want to restore sticker packs? (%s)", backupFile.getName()),
                        (dialog, which) -> restoreBackup(backupFile, dialog, which));
            }
        } catch (Exception e) {
            DialogHelper.showAlertDialog(this, e.toString());
        }

        Button backupButton = findViewById(R.id.backupButton);
        backupButton.setOnClickListener((v) -> {
            onBackupClick(v);
        });
    }
}
