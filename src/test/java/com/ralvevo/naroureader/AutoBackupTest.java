/*
 * Checks the daily automatic backup. Seven dated backup files and one extra file are placed in the
 * backup folder, and the scheduled worker is run once. Afterwards the oldest dated file is gone, a
 * new non-empty backup has joined the rest, and the extra file is untouched.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvevo.naroureader.services.AutoBackupWorker;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
    /** The first start schedules the daily backup; run when idle, it keeps the newest files. */
    @Test
    public void autoBackupWritesABackupAndPrunesTheOldest() throws Exception {
        Jobs.library(new AppHost());
        File dir = GS.gs().getAutoBackupDir();
        // Each name is reader, then fourteen digits, then .bak; days 1 to 7 give names from
        // reader20200101120000.bak to reader20200107120000.bak.
        for (int day = 1; day <= 7; day++) new File(dir, "reader2020010" + day + "120000.bak").createNewFile();
        // Not backups by name: left alone.
        File note = new File(dir, "reader20201399120000.bak");
        note.createNewFile();

        AppHost.waitFor(() -> Jobs.runScheduledJobs(AutoBackupWorker.class) == 1);
        AppHost.waitFor(() -> !new File(dir, "reader20200101120000.bak").exists());
        String[] names = dir.list();
        Arrays.sort(names);
        // Seven dated files, minus the oldest, plus the new backup, plus the note: 7 − 1 + 1 + 1 =
        // 8.
        assertEquals(8, names.length);
        assertEquals("reader20200102120000.bak", names[0]);
        // After sorting, the new backup is last, so its timestamp is later than every planted one.
        assertTrue(names[7].matches("reader\\d{14}\\.bak") && new File(dir, names[7]).length() > 0);
        assertTrue(note.exists());
        assertTrue(GS.gs().getLastBackupSucceededAt() > 0);
    }
}
