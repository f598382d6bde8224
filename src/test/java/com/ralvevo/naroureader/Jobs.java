/*
 * Helpers for tests of background work. They reach the library with notifications granted, count
 * finished update runs through a content observer, read WorkManager's work states by tag or unique
 * name, and collect foreground-service and posted notifications from Robolectric's shadows.
 * runScheduledJobs matches the pending JobScheduler jobs to a worker's tagged work, cancels each
 * match and starts it through SystemJobService, as the system does when it fires a job.
 */
package com.ralvevo.naroureader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.ralvevo.naroureader.beans.ListBean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Test support for the background jobs: the library after the first run, WorkManager's work and the notifications. */
final class Jobs {
    private Jobs() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants notifications (the first run asks for them), launches, and closes the quick settings. */
    static Activity library(AppHost host) throws Exception {
        // The permission is granted before launch, so the first run's request finds it already
        // held.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.launch().findViewById(android.R.id.button1).performClick();
        return host.follow();
    }

    /** AppHost.waitFor with a minute's patience: an update run over the stand-ins takes longer on a busy machine. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to three calls of AppHost.waitFor: the AssertionErrors of the first two are swallowed
        // and the third (i == 2) is rethrown, so the wait lasts up to three times as long.
        for (int i = 0; ; i++) {
            try {
                AppHost.waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
    }

    static ListBean novel(String ncode, String title) {
        ListBean bean = new ListBean(ncode, "0");
        bean.setTitle(title);
        return bean;
    }

    /** Counts the ends of update runs (the engine's "finished" change notice). */
    static java.util.concurrent.atomic.AtomicInteger updateRuns() {
        // The observer has a null Handler, so onChange may run off the test thread; an
        // AtomicInteger keeps the count right across threads.
        java.util.concurrent.atomic.AtomicInteger runs = new java.util.concurrent.atomic.AtomicInteger();
        // notifyForDescendants is true, so a notice on any URI under UpdateServiceFinished counts
        // too.
        app().getContentResolver().registerContentObserver(
                com.ralvevo.naroureader.content.Content.Contract.UpdateServiceFinished.toUri(), true,
                new android.database.ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        runs.incrementAndGet();
                    }
                });
        return runs;
    }

    /** The notifications that WorkManager handed to its foreground service since the last call, in order. */
    static List<Notification> foreground() {
        List<Notification> list = new ArrayList<>();
        Intent intent;
        // Each read consumes a started-service intent, so a call sees only those since the
        // previous one; intents without KEY_NOTIFICATION are skipped.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Notification n = intent.getParcelableExtra("KEY_NOTIFICATION");
            if (n != null) list.add(n);
        }
        return list;
    }

    static Notification posted(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns the notification posted under this id, or null if there is none.
        return shadowOf(nm).getNotification(id);
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" in place of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static WorkInfo.State state(Class<?> worker) {
        try {
            // Work is looked up by the worker's class name as its tag; the last entry of the list
            // is used, and null means no work carries the tag.
            List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosByTag(worker.getName()).get();
            return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
        } catch (Exception e) {
            // Future.get throws checked exceptions; wrapping them in AssertionError fails the test
            // without a throws clause at the call site.
            throw new AssertionError(e);
        }
    }

    static WorkInfo.State state(String uniqueName) {
        WorkInfo info = work(uniqueName);
        return info == null ? null : info.getState();
    }

    static WorkInfo work(String uniqueName) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(uniqueName).get();
            // Same rule as the tagged lookup: the last entry under the unique name, or null if
            // there is none.
            return infos.isEmpty() ? null : infos.get(infos.size() - 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the jobs that WorkManager gave to the JobScheduler, as the system does once their constraints
     * (device idle, battery) hold: SystemJobService starts the work; returns how many jobs ran.
     */
    static int runScheduledJobs(Class<?> worker) {
        try {
            return runJobs(worker);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int runJobs(Class<?> worker) throws Exception {
        List<String> ids = new ArrayList<>();
        // The ids of all work tagged with the worker's name; only pending jobs whose
        // EXTRA_WORK_SPEC_ID names one of them are run.
        for (WorkInfo info : WorkManager.getInstance(app()).getWorkInfosByTag(worker.getName()).get()) ids.add(info.getId().toString());
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // One SystemJobService, created by Robolectric, serves every matching job.
        SystemJobService service = Robolectric.setupService(SystemJobService.class);
        int ran = 0;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!ids.contains(job.getExtras().getString("EXTRA_WORK_SPEC_ID"))) continue;
            ran++;
            // The job is cancelled before it starts, which takes it off the pending list, so a
            // later call does not run it again.
            scheduler.cancel(job.getId());
            // JobParameters has no public constructor, so this one is called by reflection with
            // the job's id and extras and every other argument null, 0 or false; its parameter
            // list has to match the framework the test runs on.
            JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                    ReflectionHelpers.ClassParameter.from(android.os.IBinder.class, null),
                    ReflectionHelpers.ClassParameter.from(String.class, null),
                    ReflectionHelpers.ClassParameter.from(int.class, job.getId()),
                    ReflectionHelpers.ClassParameter.from(PersistableBundle.class, job.getExtras()),
                    ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null),
                    ReflectionHelpers.ClassParameter.from(android.content.ClipData.class, null),
                    ReflectionHelpers.ClassParameter.from(int.class, 0),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    ReflectionHelpers.ClassParameter.from(android.net.Uri[].class, null),
                    ReflectionHelpers.ClassParameter.from(String[].class, null),
                    ReflectionHelpers.ClassParameter.from(android.net.Network.class, null));
            service.onStartJob(params);
        }
        return ran;
    }
}
