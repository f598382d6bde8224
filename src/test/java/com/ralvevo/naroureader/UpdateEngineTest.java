package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.ralvevo.naroureader.activities.NovelListActivity;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UpdateEngineTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** The update run with its notifications: an import run, then "update all" from the library's menu. */
    @Test
    public void updateRunsShowProgressThenTheUpdatedTitles() throws Exception {
        // Each episode text is a title line, then the body: Alpha gets two episodes and Beta one.
        standIns.novel("n0001a", "title=Alpha", "1\none", "2\ntwo");
        standIns.novel("n0002b", "title=Beta", "1\none");
        Activity library = Jobs.library(new AppHost());
        AtomicInteger runs = Jobs.updateRuns();

        // Alpha picked twice is queued and checked once.
        UpdateNovelService.importNovels(Arrays.asList(Jobs.novel("n0001a", "Alpha"), Jobs.novel("n0002b", "Beta"),
                Jobs.novel("n0001a", "Alpha")), "0");
        Jobs.await(() -> runs.get() == 1 && Jobs.state("UpdateNovelService").isFinished());
        List<Notification> progress = Jobs.foreground();
        assertEquals(app(R.string.update_started), Jobs.text(progress.get(0), Notification.EXTRA_TITLE));
        assertTrue(progress.stream().anyMatch(n -> Jobs.text(n, Notification.EXTRA_TEXT).matches("\\d+% (Alpha|Beta)")));
        Notification result = Jobs.posted(101);
        assertEquals(app(R.string.notification_channel_updated), Jobs.text(result, Notification.EXTRA_TITLE));
        // The result text gives the count of updated novels (two for the import) and the big text
        // lists their titles.
        assertEquals("2件更新", Jobs.text(result, Notification.EXTRA_TEXT));
        assertEquals("Alpha, Beta", Jobs.text(result, Notification.EXTRA_BIG_TEXT));
        assertNull(Jobs.posted(102));
        // The import leaves the last-update time at zero; the update-all from the menu is what
        // sets it, as checked after the second run.
        assertEquals(0, GS.gs().getLastUpdateTime());

        // Dismissing the result clears the "updated" marks.
        result.deleteIntent.send();
        AppHost.waitFor(() -> RepositoryModule.provideNovel().getNotificationList(false).isEmpty());

        // The new third episode is for Alpha alone, so the next run must report only Alpha.
        standIns.episode("n0001a", "3\nthree");
        shadowOf(library).clickMenuItem(R.id.action_update);
        Jobs.await(() -> runs.get() == 2 && Jobs.state("UpdateNovelService").isFinished());
        result = Jobs.posted(101);
        assertEquals("1件更新", Jobs.text(result, Notification.EXTRA_TEXT));
        assertEquals("Alpha", Jobs.text(result, Notification.EXTRA_BIG_TEXT));
        assertTrue(GS.gs().getLastUpdateTime() > 0);

        // Its tap opens the library.
        result.contentIntent.send();
        Intent opened = shadowOf(Jobs.app()).getNextStartedActivity();
        assertEquals(NovelListActivity.class.getName(), opened.getComponent().getClassName());

        // Both stories alone revised: their checks take more units than the queue counted for them, and the progress stops at 100 %.
        standIns.novel("n0001a", "title=Alpha\nnovelupdated_at=2030-01-01 00:00:00");
        standIns.novel("n0002b", "title=Beta\nnovelupdated_at=2030-01-01 00:00:00");
        // The returned list is dropped here, so that the list read after the third run holds that
        // run's progress.
        Jobs.foreground();
        shadowOf(library).clickMenuItem(R.id.action_update);
        Jobs.await(() -> runs.get() == 3 && Jobs.state("UpdateNovelService").isFinished());
        progress = Jobs.foreground();
        // The last progress text must begin at exactly 100%, not above it.
        assertTrue(Jobs.text(progress.get(progress.size() - 1), Notification.EXTRA_TEXT).startsWith("100% "));
    }

    /**
     * Resolves a string resource through the application, so the expected titles match what the
     * notifications were built from.
     */
    private static String app(int res) {
        return Jobs.app().getString(res);
    }
}
