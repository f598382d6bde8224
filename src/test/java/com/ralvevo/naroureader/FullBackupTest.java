/*
 * End-to-end Robolectric test of a full backup, a data clear and two full restores started from
 * the novel data settings page. Results are checked through toasts, posted notifications, the
 * written zip, the font dir and the novel repository. Documents serves the picker's files from its
 * static dir, which is set right after the provider is registered and before any picker is
 * answered. The steps depend on their order: Alpha is imported before the backup and Beta after
 * it, so the final restore must bring back Alpha and leave out Beta.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.ralvevo.naroureader.activities.GeneralPreferenceActivity;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FullBackupTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** From the settings: a full backup to a picked zip, a data clear, then restores (one from a zip without the database). */
    @Test
    public void fullBackupClearAndRestoreWithTheirNotifications() throws Exception {
        standIns.novel("n0001a", "title=Alpha", "1\none");
        standIns.novel("n0002b", "title=Beta", "1\none");
        AppHost host = new AppHost();
        Jobs.library(host);
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Documents.dir = standIns.folder.newFolder("documents");
        // The run counter is taken before the import, so the waits below can require exactly one
        // run and then exactly two.
        AtomicInteger runs = Jobs.updateRuns();
        UpdateNovelService.importNovels(Collections.singletonList(Jobs.novel("n0001a", "Alpha")), "0");
        // The backup has to start only after Alpha's import has finished, or the zip may miss it.
        Jobs.await(() -> runs.get() == 1 && Jobs.state("UpdateNovelService").isFinished());
        File font = new File(GS.gs().getFontDir(), "a.ttf");
        // A three-byte font file is written so that its size can be checked in the zip, its
        // removal by the clear and its return after the restore.
        Files.write(font.toPath(), new byte[]{1, 2, 3});

        AppCompatActivity settings = (AppCompatActivity) host.start(GeneralPreferenceActivity.newIntent(Jobs.app(), R.xml.general_pref_novel_data));
        // The start toast follows at once; success is then read from the title of the notification
        // with id 10301.
        pick(settings, R.string.pref_key_button_novel_data_full_backup, "backup.zip");
        assertEquals(Jobs.app().getString(R.string.full_backup_start_message), ShadowToast.getTextOfLatestToast());
        Notification done = waitForNotification(10301);
        assertEquals(Jobs.app().getString(R.string.full_backup_success), Jobs.text(done, Notification.EXTRA_TITLE));
        try (ZipFile zip = new ZipFile(new File(Documents.dir, "backup.zip"))) {
            // The zip must hold a non-empty reader_full.bak and the font under fonts/ with its
            // three bytes.
            assertTrue(zip.getEntry("reader_full.bak").getSize() > 0);
            assertEquals(3, zip.getEntry("fonts/a.ttf").getSize());
        }

        // Data added after the backup, then the data folder cleared.
        UpdateNovelService.importNovels(Collections.singletonList(Jobs.novel("n0002b", "Beta")), "0");
        Jobs.await(() -> runs.get() == 2 && Jobs.state("UpdateNovelService").isFinished());
        preference(settings, R.string.pref_key_button_novel_data_clear).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        confirm();
        assertEquals(Jobs.app().getString(R.string.data_clear_success), Jobs.text(waitForNotification(10501), Notification.EXTRA_TITLE));
        assertFalse(font.exists());

        // A zip without the database restores nothing into it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Documents.dir, "fonts.zip")))) {
            // The only entry is a one-byte font, so a restore from this zip reports the missing
            // database in the failure notification's text.
            zip.putNextEntry(new ZipEntry("fonts/b.ttf"));
            zip.write(1);
        }
        pick(settings, R.string.pref_key_button_novel_data_full_restore, "fonts.zip");
        confirm();
        Notification failed = waitForNotification(10402);
        assertEquals(Jobs.app().getString(R.string.full_restore_failed_db_file_not_found_message), Jobs.text(failed, Notification.EXTRA_TEXT));

        pick(settings, R.string.pref_key_button_novel_data_full_restore, "backup.zip");
        confirm();
        assertEquals(Jobs.app().getString(R.string.full_restore_success), Jobs.text(waitForNotification(10401), Notification.EXTRA_TITLE));
        // The font and Alpha are back, while Beta, imported after the backup, is gone.
        assertTrue(font.exists());
        assertTrue(exists("n0001a"));
        assertFalse(exists("n0002b"));
    }

    /** Clicks a confirming preference, its OK, and answers the document picker that it opens with the named document. */
    private static void pick(AppCompatActivity settings, int key, String document) throws Exception {
        preference(settings, key).performClick();
        confirm();
        // The picker is the next activity started for a result. Its answer is a test.documents uri
        // whose last segment Documents resolves inside dir.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.documents/" + document)));
        AppHost.waitFor(() -> true);
    }

    private static androidx.preference.Preference preference(AppCompatActivity settings, int key) throws Exception {
        // An empty wait runs first, so that the page fragment has been added to fragmentContainer
        // before the lookup. An unknown key gives null, and the caller's click then fails.
        AppHost.waitFor(() -> true);
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return page.findPreference(Jobs.app().getString(key));
    }

    private static void confirm() throws Exception {
        // Presses whichever dialog was shown last, so each call must follow the action that opens
        // that dialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
    }

    private static Notification waitForNotification(int id) throws Exception {
        // Jobs.posted is polled until the id appears, then called once more for the returned
        // notification.
        AppHost.waitFor(() -> Jobs.posted(id) != null);
        return Jobs.posted(id);
    }

    private static boolean exists(String ncode) {
        // A null cursor is allowed by try-with-resources and counts as absent; otherwise the novel
        // exists only when the cursor has a first row.
        try (Cursor c = RepositoryModule.provideNovel().getCursor(ncode)) {
            return c != null && c.moveToFirst();
        }
    }

    /** The system's document provider, as the pickers hand out its documents: names, sizes and contents. */
    public static class Documents extends ContentProvider {
        /**
         * Static, so the value set in the test is seen by whatever instance Robolectric creates
         * for the authority.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Reports the name and size of the file in dir, as a picker would; a missing file
            // shows a size of 0.
            File file = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "application/zip";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
