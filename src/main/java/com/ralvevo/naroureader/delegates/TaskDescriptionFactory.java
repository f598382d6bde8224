/*
 * Builds an ActivityManager.TaskDescription from a label, an icon resource id and a title color,
 * using the constructor marked as needing API level P.
 */
package com.ralvevo.naroureader.delegates;

import android.app.ActivityManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

public abstract class TaskDescriptionFactory {

    @RequiresApi(api = Build.VERSION_CODES.P)
    public static ActivityManager.TaskDescription create(String label, int iconRes, int titleColor) {
        //アプリ切り替え画面用のアプリ概要
        return new ActivityManager.TaskDescription(
            label,
            iconRes,
            titleColor);
    }
}
