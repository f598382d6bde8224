/*
 * Checks favorite writers for new posts and notifies the user about them. update() reads the
 * writers, asks the watch-list repository for posts since the stored checkpoint, drops posts by
 * unknown users and those that StringUtil.isAltB matches against the writer's registration time,
 * and stores the rest. It then saves the repository's new checkpoint, deletes entries older than
 * three months before that checkpoint, refreshes the repository cache over HTTP, and posts a
 * notification if the setting allows it and unconfirmed posts exist.
 */
package com.ralvevo.naroureader.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.util.Pair;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.activities.SuggestNovelActivity;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.domain.repositories.FavoriteWriterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.WatchListRepository;
import com.ralvevo.naroureader.fragments.ImportNovelFragment;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.nrspb.NewPost;
import com.ralvevo.naroureader.receivers.CommonReceiver;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.notification.ChannelEnum;
import com.ralvevo.naroureader.utils.notification.NotificationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class WatchListManager {
    private final HttpGet httpGet;
    private final Context context;
    private final FavoriteWriterRepository writerRepos;
    private final WatchListRepository watchRepos;

    public WatchListManager(Context context, HttpGet httpGet) {
        // Keeping the application context avoids holding on to a short-lived activity.
        this.context = context.getApplicationContext();
        this.httpGet = httpGet;
        writerRepos = RepositoryModule.provideFavoriteWriter();
        watchRepos = RepositoryModule.provideWatchList();
    }

    public void update() throws IOException, InterruptedException {
        // Migration runs before any read, so the old database's cache is included in the checks
        // below.
        watchRepos.migrateCacheFromOldDB();
        Map<String, FavoriteWriter> mapWriter = writerRepos.getUsers();
        // With no favorite writers, the checkpoint, pruning, cache refresh and notification are
        // all skipped.
        if (mapWriter.isEmpty()) {
            return;
        }
        String lastChecked = watchRepos.latestCheckedAt();
        Pair<String, List<NewPost>> pairNewPost =
            watchRepos.newPost(mapWriter.keySet(), lastChecked);
        final String sLastChecked = pairNewPost.first;
        List<NewPost> listNewPost = pairNewPost.second;
        if (null != listNewPost && !listNewPost.isEmpty()) {
            listNewPost = filterNewPost(mapWriter, listNewPost);
            watchRepos.newPost(listNewPost);
        }
        // The checkpoint saved is the one the repository returned, and it is saved even when no
        // new post was found.
        watchRepos.latestCheckedAt(sLastChecked);

        Calendar calendar = DateUtil.calendarFrom(sLastChecked);
        // If the checkpoint cannot be parsed into a calendar, the current time is used; a
        // checkpoint in June gives a deletion cutoff in March.
        if (null == calendar) {
            calendar = Calendar.getInstance();
        }
        calendar.add(Calendar.MONTH, -3);
        lastChecked = DateUtil.getDateString(calendar);
        watchRepos.delete(lastChecked);
        watchRepos.cleanup();
        // The supplier hands the shared HttpGet to the repository only when it calls for it.
        watchRepos.cache(() -> httpGet);

        notifyNewPosts();
    }

    private List<NewPost> filterNewPost(Map<String, FavoriteWriter> mapWriter,
        List<NewPost> posts) {
        List<NewPost> newPosts = new ArrayList<>(posts.size());
        for (NewPost post : posts) {
            FavoriteWriter writer = mapWriter.get(post.getUserID());
            if (null == writer) {
                continue;
            }
            if (StringUtil.isAltB(post.getFirstUpAt(), writer.registeredAt)) {
                continue;
            }
            newPosts.add(post);
        }
        return newPosts;
    }

    /**
     * Posts a single notification under the fixed id 105, so each run replaces the previous one,
     * with the unconfirmed count in the subtext. Tapping it opens SuggestNovelActivity on the
     * watch list, and dismissing it fires CommonReceiver's pending intent with code 202.
     */
    private void notifyNewPosts() {
        if (!GS.gs(context).needNotifyNewPosts()) {
            return;
        }
        int count = watchRepos.unconfirmedCount();
        if (count == 0) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The launcher action and category with NEW_TASK and RESET_TASK_IF_NEEDED let the activity
        // start as a task from outside any activity.
        Intent intent = SuggestNovelActivity.provideIntent(
            ImportNovelFragment.newArgumentsForWatchList())
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent onClick =
            CommonReceiver.activityPendingIntent(context, intent);
        PendingIntent onCancel =
            CommonReceiver.pendingIntent(context, 202);
        manager.notify(105,
            NotificationHelper.builder(context, ChannelEnum.Watch)
                .setSmallIcon(R.drawable.ic_stat_update)
                .setContentIntent(onClick)
                .setDeleteIntent(onCancel)
                .setContentTitle(context.getString(R.string.notification_channel_watch))
                .setContentText(context.getString(R.string.watch_list_new_post))
                .setSubText(
                    context.getString(R.string.watch_list_new_post_subtext, count))
                .setOngoing(false)
                .setAutoCancel(true)
                .build()
        );
    }
}
