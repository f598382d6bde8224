/*
 * Checks the weekly batch that the first update run starts. After three novels are imported and
 * one update run ends, analytics user properties are set. The scheduled clean-up worker then
 * deletes an orphan cache folder and a long-expired trial. It keeps a regular novel and a trial
 * read this week. `values` builds the columns for an old trial, and `exists` probes the repository
 * for a record.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.work.WorkInfo;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.services.CleanupDataWorker;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CacheManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Robolectric runner provides the Android classes that the service, the worker and the
 * repository need.
 */
@RunWith(RobolectricTestRunner.class)
public class WeeklyBatchTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** Jobs 42 and 44: the first update run starts the weekly batch: analytics properties, then the idle clean-up. */
    @Test
    public void weeklyBatchSetsAnalyticsAndCleansUpExpiredData() throws Exception {
        // Each novel is served with one episode.
        standIns.novel("n0001a", "title=Alpha", "1\none");
        standIns.novel("n0002b", "title=Beta", "1\none");
        standIns.novel("n0003c", "title=Gamma", "1\none");
        Jobs.library(new AppHost());
        AtomicInteger runs = Jobs.updateRuns();
        // Importing the three novels starts an update run, which the counter from `updateRuns`
        // records.
        UpdateNovelService.importNovels(Arrays.asList(Jobs.novel("n0001a", "Alpha"), Jobs.novel("n0002b", "Beta"),
                Jobs.novel("n0003c", "Gamma")), "0");
        Jobs.await(() -> runs.get() == 1);
        // The analytics instance's user properties are read from its `userProperties` field by
        // reflection.
        Map<String, String> properties = ReflectionHelpers.getField(FirebaseAnalytics.getInstance(Jobs.app()), "userProperties");
        // The run announces its end before it starts the batch.
        AppHost.waitFor(() -> properties.containsKey("view_mode"));
        // The item count matches the three imported novels.
        assertEquals("3", properties.get("item_count"));
        assertEquals("0", properties.get("ad_type"));
        assertEquals(GS.gs().getViewerMode().name(), properties.get("view_mode"));

        // Beta and Gamma became trials long ago; Gamma was read this week, so it stays.
        NovelRepository novels = RepositoryModule.provideNovel();
        // Trials have del_flg "1"; both registration and bookmark dates are set far in the past.
        novels.updateWithoutNotify("n0002b", values("2020-01-01 00:00:00"));
        novels.updateWithoutNotify("n0003c", values("2020-01-01 00:00:00"));
        ContentValues read = new ContentValues();
        // Gamma's bookmark date is reset to now, so its trial counts as read this week.
        read.put("shiori_datetime", com.ralvevo.naroureader.utils.DateUtil.getDateString());
        novels.updateWithoutNotify("n0003c", read);
        // A cache folder named like an ncode that is not in the library, holding one episode file.
        File orphan = new File(CacheManager.getCacheDir(), "n0007x");
        orphan.mkdirs();
        new File(orphan, "1.txt").createNewFile();

        // The wait ends once exactly one scheduled clean-up job has been run.
        AppHost.waitFor(() -> Jobs.runScheduledJobs(CleanupDataWorker.class) == 1);
        AppHost.waitFor(() -> Jobs.state(CleanupDataWorker.class) == WorkInfo.State.SUCCEEDED);
        assertFalse(orphan.exists());
        assertFalse(exists(novels, "n0002b"));
        assertTrue(exists(novels, "n0001a"));
        assertTrue(exists(novels, "n0003c"));
        // Nothing named "unmanaged" remains in the root folder after the clean-up.
        assertFalse(new File(GS.gs().getRootDir(), "unmanaged").exists());
    }

    private static ContentValues values(String date) {
        ContentValues v = new ContentValues();
        v.put("del_flg", "1");
        v.put("regist_datetime", date);
        v.put("shiori_datetime", date);
        return v;
    }

    private static boolean exists(NovelRepository novels, String ncode) {
        // A null cursor or one with no first row counts as no record; try-with-resources closes
        // the cursor.
        try (Cursor c = novels.getCursor(ncode)) {
            return c != null && c.moveToFirst();
        }
    }
}
