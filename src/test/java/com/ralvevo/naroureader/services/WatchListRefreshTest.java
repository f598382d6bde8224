/*
 * Checks the daily watch-list refresh. A favourite writer's work posted after the writer became a
 * favourite appears in the suggestion screen opened from the update notification, while an older
 * work does not. Order matters: Alpha's first chapter is back-dated before import, the favourite
 * is stored after start, Beta is added, and the watch list's last-update time is reset so the next
 * run checks again.
 */
package com.ralvevo.naroureader.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.AppHost;
import com.ralvevo.naroureader.activities.SuggestNovelActivity;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchListRefreshTest extends ServiceRun {
    @Test
    public void theDailyRefreshListsAFavouriteWritersNewWorkInTheWatchList() throws Exception {
        File old = standIns.novel("n1000aa", "title=Alpha\nuserid=100\nwriter=Fav", "1\nbody");
        // 86400000 ms is 24 hours, so Alpha's first chapter dates from a day before the writer
        // becomes a favourite.
        new File(old, "1.txt").setLastModified(System.currentTimeMillis() - 86400000L);
        startWith("n1000aa");
        FavoriteWriter fav = new FavoriteWriter();
        fav.userID = "100";
        fav.writer = "Fav";
        fav.div = "0";
        RepositoryModule.provideFavoriteWriter().put(fav);
        standIns.novel("n3000cc", "title=Beta\nuserid=100\nwriter=Fav", "1\nbody");
        // The import run checked the watch list today already; a day later the next run checks it again.
        RepositoryModule.provideWatchList().lastUpdatedAt(0);

        updateAll();
        // Reads the notification posted under id 105 and starts the intent saved in its
        // PendingIntent, as a tap would.
        Notification notice = shadowOf((NotificationManager) library.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(105);
        Activity watch = host.start(shadowOf(notice.contentIntent).getSavedIntent());
        assertTrue(watch instanceof SuggestNovelActivity);
        RecyclerView list = watch.findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // texts first lays the list out at 800 by 20000 pixels so the rows are bound before their
        // text views are collected.
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Beta"));
        // Alpha was first posted before its writer became a favourite.
        assertFalse(shown.contains("Alpha"));
    }
}
