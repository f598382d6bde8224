/*
 * Starts an import run against a socket on port 443 that is bound but never answers, so the update
 * work stays RUNNING with its foreground notification up. A broadcast to CommonReceiver that lacks
 * the work's id leaves the work running. Sending the notification's content intent cancels it: the
 * run count reaches one, the work ends CANCELLED, and notification 102 is not posted.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Intent;

import androidx.work.WorkInfo;

import com.ralvevo.naroureader.receivers.CommonReceiver;
import com.ralvevo.naroureader.services.UpdateNovelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UpdateCancelTest {
    /** The running update's notification cancels it. */
    @Test
    public void tappingTheUpdatingNotificationCancelsTheRun() throws Exception {
        Jobs.library(new AppHost());
        AtomicInteger runs = Jobs.updateRuns();
        // A site that never answers keeps the run waiting on it.
        try (ServerSocket silent = new ServerSocket(443)) {
            UpdateNovelService.importNovels(Collections.singletonList(Jobs.novel("n0001a", "Alpha")), "0");
            List<Notification> progress = new ArrayList<>();
            // The non-short-circuit | makes every poll add the newly shown foreground
            // notifications to progress, even after it already holds some, so its last entry is
            // the latest notification once the work reports RUNNING.
            AppHost.waitFor(() -> progress.addAll(Jobs.foreground()) | !progress.isEmpty() && Jobs.state("UpdateNovelService") == WorkInfo.State.RUNNING);
            Notification updating = progress.get(progress.size() - 1);

            // A cancel without the work's id is ignored.
            Jobs.app().sendBroadcast(new Intent(Jobs.app(), CommonReceiver.class).putExtra("KEY_MODE", 101));
            AppHost.waitFor(() -> true);
            assertEquals(WorkInfo.State.RUNNING, Jobs.state("UpdateNovelService"));

            // The update's latest progress notification carries a content intent, and sending it
            // is the cancel that does take effect.
            updating.contentIntent.send();
            Jobs.await(() -> runs.get() == 1);
            assertEquals(WorkInfo.State.CANCELLED, Jobs.state("UpdateNovelService"));
            assertNull(Jobs.posted(102));
        }
    }

}
