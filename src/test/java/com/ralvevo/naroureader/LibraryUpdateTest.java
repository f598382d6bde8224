/*
 * Robolectric tests of what resuming the library does: queuing the update check by the time since
 * the last update, and handling novels whose status flag is set. Flags and preferences are written
 * directly before the library opens, because the checks run when the list resumes. Queued work is
 * read from WorkManager's unique work named UpdateNovelService through updateQueued, which
 * LibraryTest also uses.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.ralvevo.naroureader.dialogs.AlertDialogFragment;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.fragments.NovelListFragment;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {
    private final AppHost host;
    private Activity library;
    private NovelListFragment list;

    public LibraryUpdateTest() throws Exception {
        host = Library.host();
    }

    private void open(int rows) throws Exception {
        library = Library.open(host);
        AppHost.waitFor(() -> (list = Library.find(library, NovelListFragment.class)) != null && list.getView() != null);
        AppHost.waitFor(() -> Library.texts(list, R.id.title).size() == rows);
    }

    /**
     * Writes status_flg without notifying observers; tests call it before open so the first resume
     * reads the value.
     */
    private static void status(String ncode, String flag) {
        ContentValues cv = new ContentValues();
        cv.put("status_flg", flag);
        RepositoryModule.provideNovel().updateWithoutNotify(ncode, cv);
    }

    /**
     * True when any work, in any state, exists under the unique name. get() blocks on the future,
     * and any failure is rethrown as an AssertionError so that a test fails rather than treating
     * it as not queued.
     */
    static boolean updateQueued() {
        try {
            return !WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("UpdateNovelService").get().isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void resumeChecksForUpdatesOnlyOnceTheIntervalHasPassed() throws Exception {
        Library.novel("n1000aa", "一の話", "作者A", "100", "1", 1, 1, "2020-01-01 10:00:00");
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_general_check_update_interval), "1").commit();
        // With the interval preference at "1", a last update 30 minutes ago is too recent and
        // nothing may be queued.
        GS.gs().setLastUpdateTime(System.currentTimeMillis() - 30 * 60 * 1000L);
        open(1);
        // The sleep and the looper idle let any check started by the resume run first, so the
        // assertFalse below does not pass just by checking too early. Its message lists the work
        // infos if it fails.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(String.valueOf(WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateNovelService").get()), updateQueued());

        // Two hours back is past the interval, so a relaunch after a pause must queue the work.
        GS.gs().setLastUpdateTime(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        Library.pause();
        host.launch();
        AppHost.waitFor(LibraryUpdateTest::updateQueued);
    }

    @Test
    public void problemNovelsAreShownOnceAndTheUpdatedMarksCleared() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_general_re_notify_problematic), true).commit();
        Library.novel("n1000aa", "消えた話", "作者A", "100", "1", 3, 0, "2026-01-02 10:00:00");
        Library.novel("n2000aa", "更新された話", "作者B", "200", "1", 3, 0, "2026-01-01 10:00:00");
        status("n1000aa", "6");
        status("n2000aa", "1");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 101 is posted up front so the test can see the resume cancel it.
        nm.notify(101, new Notification.Builder(app, "x").build());
        open(2);

        // Resuming the list marks the updated novel seen and the problem as notified.
        AppHost.waitFor(() -> "0".equals(RepositoryModule.provideNovel().get("n2000aa").getStatusFlg()));
        // The flag of n1000aa goes from 6 to 3 on resume, and notification 101 is gone.
        assertEquals("3", RepositoryModule.provideNovel().get("n1000aa").getStatusFlg());
        assertEquals(null, shadowOf(nm).getNotification(101));

        // The snackbar's action opens the AlertDialogFragment that lists the problem novels.
        assertEquals(library.getString(R.string.novel_list_alert), Library.snackbar(library));
        Library.find(library.getWindow().getDecorView(), com.google.android.material.snackbar.SnackbarContentLayout.class)
                .getActionView().performClick();
        Dialog alert = Library.dialog(list, AlertDialogFragment.class);
        RecyclerView names = Library.view(alert, RecyclerView.class);
        // The dialog's RecyclerView is measured and laid out by hand so that its first child
        // exists to be read.
        names.measure(0, 0);
        names.layout(0, 0, 800, 2000);
        assertEquals("消えた話", ((TextView) names.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        Library.button(alert, DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog sets n1000aa's flag from 3 to 0.
        AppHost.waitFor(() -> "0".equals(RepositoryModule.provideNovel().get("n1000aa").getStatusFlg()));
    }
}
