/*
 * A periodic WorkManager job whose only work on each run is calling
 * UpdateNovelService.enqueue(false). kick either cancels the schedule or replaces it, depending on
 * the update check mode. When scheduling, it clamps the interval to between one hour and the
 * largest configured choice. It delays the first run so that it falls one interval after the last
 * update time, and it requires Wi-Fi or any connection depending on the Wi-Fi-only option.
 */
package com.ralvevo.naroureader.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.enums.CheckMode;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.WorkerUtil;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class AlarmWorker extends Worker {

    private static final String TAG = "AlarmWorker";

    public AlarmWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        RootModule.init(context);
    }

    @Override
    public void onStopped() {

    }

    @NonNull
    @Override
    public Result doWork() {
        UpdateNovelService.enqueue(false);
        Data data = WorkerUtil.buildData(null);
        Result result = Result.success(data);
        return result;
    }

    public static void kick(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);

        GS gs = GS.gs(context);
        CheckMode checkMode = gs.getHowToCheckUpdate();
        if (CheckMode.Timer != checkMode) {
            // WorkRequest builders tag each request with the worker's class name, so this removes
            // the periodic work enqueued below.
            workManager.cancelAllWorkByTag(AlarmWorker.class.getName());
            return;
        }

        // Each value is read as hours and the largest becomes the upper bound, never less than one
        // day. For example, values 1, 12 and 48 give 48 h = 172,800,000 ms. A non-numeric entry
        // makes parseInt throw.
        String[] intervals = context.getResources().getStringArray(R.array.pref_general_check_interval_values);
        long max = TimeUnit.DAYS.toMillis(1);
        for (String i : intervals) {
            max = Math.max(Integer.parseInt(i) * 60 * 60 * 1000L, max);
        }
        long prev = gs.getLastUpdateTime();
        long interval = gs.getCheckUpdateInterval();
        if (interval < 1) {
            interval = 1;
        }
        // Example: a setting of 100 hours with a 48-hour maximum becomes 48.
        interval = Math.min(interval, TimeUnit.MILLISECONDS.toHours(max));
        interval = Math.max(interval, 1);
        long next = prev + TimeUnit.HOURS.toMillis(interval);
        long now = Calendar.getInstance().getTimeInMillis();
        // This is the initial delay until prev + interval, floored at 0. For a last update 2 h ago
        // and a 6 h interval, the delay is 4 h. A last update older than one interval runs at
        // once.
        next = Math.max(Math.max(next, now) - now, 0);

        NetworkType type = GS.gs(context).isCheckUpdateOnlyWifi() ? NetworkType.UNMETERED : NetworkType.CONNECTED;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(type)
                .build();

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AlarmWorker.class, interval, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInitialDelay(next, TimeUnit.MILLISECONDS)
                .build();
        // UPDATE rewrites the existing unique work's spec rather than cancelling it, so repeated
        // kicks never stack schedules.
        workManager.enqueueUniquePeriodicWork("AlarmWorker", ExistingPeriodicWorkPolicy.UPDATE, request);
    }
}
