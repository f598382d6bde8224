/*
 * Fetches a user id from the user repository and stores it in GS and in Crashlytics. kick skips
 * the work when GS already holds both a user id and an API-not-found id; it then only sets the
 * Crashlytics user id. Otherwise it enqueues unique work that needs a connected network, using
 * KEEP so a pending request is not replaced.
 */
package com.ralvevo.naroureader.services;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.WorkerUtil;

public class UserIDWorker extends Worker {
    private static final String TAG = "UserIDWorker";

    public UserIDWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Any exception counts as failure, and failure is final: the worker never asks for a
        // retry.
        boolean success = false;
        try {
            success = ensureUser(getApplicationContext());
        } catch (Exception ignore) {
            // ignored
        }
        Data data = WorkerUtil.buildData(null);
        return success ? Result.success(data) : Result.failure(data);
    }

    public boolean ensureUser(Context context) {
        String userID = RepositoryModule.provideUser().user();
        // An empty id ends in failure and stores nothing.
        if (TextUtils.isEmpty(userID)) return false;
        GS.gs(context).setUserID(userID);
        FirebaseCrashlytics.getInstance().setUserId(userID);
        return true;
    }

    public static void kick(Context context, GS gs) {
        String userID = gs.getUserID(null);
        String apiNotFoundID = gs.getApiNotFoundID();
        // Both values must be present to skip the work. A stored user id with no API-not-found id
        // still enqueues the fetch.
        if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(apiNotFoundID)) {
            FirebaseCrashlytics.getInstance().setUserId(userID);
            return;
        }

        WorkManager manager = WorkManager.getInstance(context);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest signIn = new OneTimeWorkRequest.Builder(UserIDWorker.class).setConstraints(constraints).build();
        manager.enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, signIn);
    }
}
