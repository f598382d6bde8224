package com.ralvevo.naroureader;

import android.content.Context;

import androidx.annotation.StringRes;

import com.ralvevo.naroureader.ads.AnalyticsModule;
import com.ralvevo.naroureader.domain.executer.ExecutorModule;
import com.ralvevo.naroureader.services.AlarmWorker;
import com.ralvevo.naroureader.services.AutoBackupWorker;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.RemoteConfigUtil;

/**
 * Process-wide application context and start-up. Every entry point (application, activities,
 * workers) calls init first; only the first call for an application does anything.
 */
public final class RootModule {
    private static Context sContext;

    private RootModule() {}

    public static synchronized void init(Context context) {
        final Context appContext = context.getApplicationContext();
        if (appContext == sContext) return;
        // Set before anything else, because settings and the database read it.
        sContext = appContext;

        GS.init(appContext);
        // Read now: the first screen clears the flag, possibly before scheduleWork runs.
        final boolean firstRun = GS.gs().isPublicFirstRun();
        // The weekly batch sets analytics user properties through this instance.
        AnalyticsModule.initialize(appContext);
        // Starts the fetch now, so that the update jobs read fetched values (service token,
        // feature switches).
        RemoteConfigUtil.ensureRemoteConfig();
        // Scheduling waits until the application has been created, when WorkManager is surely
        // initialised.
        ExecutorModule.provideMainThread().post(() -> scheduleWork(appContext, firstRun));
    }

    private static void scheduleWork(Context context, boolean firstRun) {
        final GS gs = GS.gs(context);
        // The backup switch kicks the worker only when it changes, so a switch that is on by
        // default needs this kick on the first run. A kick on every start would restart the
        // one-day period.
        if (firstRun && gs.isAutoBackupEnabled()) AutoBackupWorker.kick(context);
        // Schedules or cancels the periodic check for the stored mode, which may have been set
        // without the settings screen. The UPDATE policy keeps a request that is already due.
        AlarmWorker.kick(context);
    }

    public static Context getContext() {
        return sContext;
    }

    public static String k(@StringRes int resId) {
        return sContext.getString(resId);
    }

    public static String s(@StringRes int resId, Object... formatArgs) {
        return sContext.getString(resId, formatArgs);
    }

    /**
     * Multi-pane layouts: a tablet-sized screen (is_tablet, true from sw600dp) and the user's
     * "use tablet layout" setting.
     */
    public static boolean isTablet() {
        return sContext.getResources().getBoolean(R.bool.is_tablet) && GS.gs().isUseTabletLayout();
    }
}
