/*
 * Creates one Handler on the main Looper the first time it is asked for, then reuses it to post
 * work onto the main thread.
 */
package com.ralvevo.verticaltextview;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {
    private static Handler sHandler;

    public static Handler get() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }
}
