/*
 * Declares an empty static load method, annotated as needing API level P.
 */
package com.ralvevo.naroureader.delegates;

import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.P)
public abstract class TaskDescriptionApiPreload {

    public static void load() {
    }
}
