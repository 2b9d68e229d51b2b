/*
 * Drives BackupActivity under Robolectric through a full backup and restore. StoredPacks stores
 * packs and marks them installed, and the backup button writes a zip and offers it through a
 * chooser. Opening that zip with ACTION_VIEW restores files and preferences and then asks WhatsApp
 * to enable each pack. A file with the wrong name must produce the error dialog instead.
 */
package online.elsavik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.prefs.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its roots statically, and every test has its own external files folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Stores packs "1" and "2", marks both installed and checks the pack count on screen before
     * pressing backup; the zip test expects two sticker files for the first pack and one for the
     * second.
     */
    private File backupOfTwoPacks() throws Exception {
        StoredPacks.store(app, "1", 2);
        StoredPacks.store(app, "2", 1);
        StoredPacks.install(app, "1");
        StoredPacks.install(app, "2");
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        assertEquals("2", ((TextView) activity.findViewById(R.id.totalPack)).getText().toString());

        activity.findViewById(R.id.backupButton).performClick();

        // The backup is shared through a chooser that wraps a send intent. Its stream is the
        // FileProvider URI of backup/backup.elsavik in the external files folder, and the
        // temp_backup folder must be gone by then.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://online.elsavik.fileprovider/backup/backup.elsavik"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(new File(app.getExternalFilesDir(null), "temp_backup").exists());
        return new File(app.getExternalFilesDir(null), "backup/backup.elsavik");
    }

    @Test
    public void backupZipsEveryInstalledPackAndOffersTheZip() throws Exception {
        Set<String> entries = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(backupOfTwoPacks()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        // JSON entries use the bare id, while asset folders keep the ws-pack- prefix. The entries
        // are compared as sets, so their order in the zip does not matter.
        assertEquals(Set.of("json/1.json", "json/2.json",
                "stickers_asset/ws-pack-1/0.webp", "stickers_asset/ws-pack-1/1.webp", "stickers_asset/ws-pack-1/tray.png",
                "stickers_asset/ws-pack-2/0.webp", "stickers_asset/ws-pack-2/tray.png"), entries);
    }

    @Test
    public void restoreBringsPacksBackAndAsksWhatsAppToEnableEach() throws Exception {
        File backup = backupOfTwoPacks();
        // Wiping the preferences and the asset folder makes everything checked below come from the
        // restore, not from the earlier backup step.
        app.getSharedPreferences("Preference", 0).edit().clear().commit();
        new StickerBackup(null).deleteRecursively(new File(app.getExternalFilesDir(null), "stickers_asset"));
        Uri uri = FileProvider.getUriForFile(app, "online.elsavik.fileprovider", backup);

        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("backup.elsavik"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the queued main-looper work performs the restore after OK. The enable requests
        // have not started at that point, as the null check shows.
        shadowMainLooper().idle();

        assertNotNull(PreferenceUtil.getString(app, StickerContentProvider.baseUrl + "/cache/pack/ws-pack-2"));
        assertTrue(new File(app.getExternalFilesDir(null), "stickers_asset/ws-pack-1/1.webp").exists());
        ShadowActivity shadow = shadowOf(activity);
        assertNull(shadow.getNextStartedActivityForResult());
        // Two seconds of looper time let the delayed enable requests run. Each request carries
        // code 200, the provider authority, and one pack's id and name.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        Set<String> enabled = new HashSet<>();
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", started.intent.getAction());
            assertEquals(200, started.requestCode);
            assertEquals("online.elsavik.stickercontentprovider", started.intent.getStringExtra("sticker_pack_authority"));
            enabled.add(started.intent.getStringExtra("sticker_pack_id") + "=" + started.intent.getStringExtra("sticker_pack_name"));
        }
        assertEquals(Set.of("ws-pack-1=Pack 1", "ws-pack-2=Pack 2"), enabled);

        // The restored JSON can be read through the provider: the single-pack query yields exactly
        // one row.
        try (Cursor pack = app.getContentResolver().query(
                Uri.withAppendedPath(StickerContentProvider.metadataUri, "ws-pack-1"), null, null, null, null)) {
            assertEquals(1, pack.getCount());
        }
    }

    /**
     * A file whose name does not end in .elsavik is rejected with an alert dialog, and no restore
     * prompt appears.
     */
    @Test
    public void fileNotNamedElsavikShowsTheError() throws Exception {
        File notes = new File(app.getExternalFilesDir(null), "backup/notes.txt");
        notes.getParentFile().mkdirs();
        StoredPacks.write(notes, "not a backup");
        Uri uri = FileProvider.getUriForFile(app, "online.elsavik.fileprovider", notes);

        Robolectric.buildActivity(BackupActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("Filename must ends with .elsavik"));
    }
}
