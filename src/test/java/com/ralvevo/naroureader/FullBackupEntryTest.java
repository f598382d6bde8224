/*
 * Robolectric tests of the places that request a full backup, a full restore or a data clear: the
 * offer shown on a first run and the entries of the settings page. Each flow runs until the app
 * has answered a document picker and its confirmation. kicked then reads the input of the newest
 * request under the unique work name FullBackupService and compares its mode and item with an
 * expected string. Picked serves the picked files from the cache dir, so a test registers it under
 * "picked" and creates the file before answering. settle waits for the enqueued work to finish
 * before the next request or the end of the test.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import androidx.fragment.app.FragmentActivity;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.ralvevo.naroureader.activities.NovelListActivity;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class FullBackupEntryTest {
    /** The documents provider behind the system picker: names and opens files of the app's cache dir. */
    public static class Picked extends ContentProvider {
        /**
         * The last path segment is the file name that both query and openFile look up in the cache
         * dir.
         */
        static Uri uri(String name) {
            return Uri.parse("content://picked/" + name);
        }

        @Override public boolean onCreate() { return true; }

        /**
         * Ignores projection, selection and order, and returns one row holding only the display
         * name taken from the uri.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }

        /**
         * The mode string is parsed, so the same uri works for the app's reads and writes of the
         * cache file; opening a missing file for reading throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Every uri reports the zip type, whatever file it names.
         */
        @Override public String getType(Uri uri) { return "application/zip"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Answers the picker that the activity started for a result. */
    static Intent pick(Activity activity, Uri uri) {
        // Takes the newest pending for-result request; a call with none pending fails on asked
        // being null.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // A null uri delivers RESULT_OK with no data intent. The request's intent is returned so
        // tests can check its type or title.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
        return asked.intent;
    }

    /**
     * Polls until DrawerTest.dialog finds a dialog fragment in the support fragment manager, then
     * looks it up again and casts its dialog to AlertDialog.
     */
    static AlertDialog dialog(Activity activity) throws Exception {
        AppHost.waitFor(() -> DrawerTest.dialog(((FragmentActivity) activity).getSupportFragmentManager()) != null);
        return (AlertDialog) DrawerTest.dialog(((FragmentActivity) activity).getSupportFragmentManager()).getDialog();
    }

    /** The FullBackupService request enqueued last, as "mode uri". */
    static String kicked() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("FullBackupService").get();
        // No request under the unique name yields null rather than a string.
        if (infos.isEmpty()) return null;
        // Only the last WorkInfo in the list is read, so earlier requests under the same name
        // never show in the result.
        String id = infos.get(infos.size() - 1).getId().toString();
        // The WorkSpec is read straight from WorkManager's database on a common pool thread, and
        // get blocks until its input Data is back.
        Data in = CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication())
                .getWorkDatabase().workSpecDao().getWorkSpec(id).input).get();
        // A missing KEY_MODE prints as 0, and a missing KEY_ITEM prints as null.
        return in.getInt("KEY_MODE", 0) + " " + in.getString("KEY_ITEM");
    }

    @Test
    public void firstPrivateRunOffersAFullRestore() throws Exception {
        IndexPageTest.reset();
        // The app's private data is gone while its settings came back (a restore of the settings on a new device).
        GS.gs().resetFirstRun();
        RuntimeEnvironment.getApplication().getSharedPreferences("private_preferences", 0).edit().clear().commit();
        // GS.init runs again with sInstance cleared, after private_preferences were emptied and
        // the first run reset.
        ReflectionHelpers.setStaticField(GS.class, "sInstance", null);
        GS.init(RuntimeEnvironment.getApplication());
        AppHost host = new AppHost();
        // The authority "picked" matches Picked.uri, and backup.zip is created empty before the
        // picker is answered with it.
        Robolectric.setupContentProvider(Picked.class, "picked");
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.zip").createNewFile();

        Activity library = host.launch();
        assertTrue(library instanceof NovelListActivity);
        // The positive button of the dialog offered at launch leads to the document picker
        // answered below.
        dialog(library).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        assertEquals("application/zip", pick(library, Picked.uri("backup.zip")).getType());
        AlertDialog confirm = dialog(library);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        // The restore request carries the expected mode and the picked uri as its item.
        assertEquals("10400 content://picked/backup.zip", kicked());
    }

    static void settle() throws Exception {
        // Done when no request exists or the newest one has reached a finished state; exceptions
        // from the future are rethrown wrapped in RuntimeException.
        AppHost.waitFor(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("FullBackupService").get();
                return infos.isEmpty() || infos.get(infos.size() - 1).getState().isFinished();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Thread.sleep(510);
    }

    @Test
    public void settingsEntriesRequestFullBackupRestoreAndClear() throws Exception {
        AppHost host = new AppHost();
        Activity settings = SettingsTest.settings(host, R.string.pref_category_novel_data);
        Robolectric.setupContentProvider(Picked.class, "picked");
        new File(settings.getCacheDir(), "backup.zip").createNewFile();

        // Each entry is pressed on the settings page opened at the novel data category, and the
        // backup picker is answered with out.zip.
        SettingsTest.press(settings, R.string.pref_key_button_novel_data_full_backup, DialogInterface.BUTTON_POSITIVE);
        Intent create = pick(settings, Picked.uri("out.zip"));
        // The suggested file name is base_name followed by exactly 14 digits and .zip.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches(settings.getString(R.string.base_name) + "\\d{14}\\.zip"));
        assertEquals("10300 content://picked/out.zip", kicked());
        settle();

        // Cancelling the confirmation requests nothing.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            SettingsTest.press(settings, R.string.pref_key_button_novel_data_full_restore, DialogInterface.BUTTON_POSITIVE);
            pick(settings, Picked.uri("backup.zip"));
            dialog(settings).getButton(button).performClick();
            AppHost.waitFor(() -> true);
        }
        assertEquals("10400 content://picked/backup.zip", kicked());
        settle();

        SettingsTest.pref(settings, R.string.pref_key_button_novel_data_clear).performClick();
        // The clear entry opens a list: its first item is clicked, then a second dialog's positive
        // button.
        shadowOf(dialog(settings).getListView()).performItemClick(0);
        AppHost.waitFor(() -> true);
        dialog(settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        // The clear request's item is the file uri of the first of GS.gs().getAvailableDirs().
        assertEquals("10500 " + Uri.fromFile(GS.gs().getAvailableDirs()[0]), kicked());
        // WorkManager's data outlives the test: the work ends here.
        settle();
    }
}
