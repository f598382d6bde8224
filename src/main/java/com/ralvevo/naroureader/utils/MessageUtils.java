/*
 * Shows short toasts from a plain string or a formatted string resource.
 */
package com.ralvevo.naroureader.utils;

import android.content.Context;
import android.widget.Toast;

@SuppressWarnings("unused")
public class MessageUtils {

    public static void showToast(Context context, int messageId, Object... objects) {
        showToast(context, context.getString(messageId, objects));
    }

    /**
     * Wraps a resource toast in a Runnable so it can be run later through any API that takes one.
     */
    public static class DisplayToast implements Runnable {
        private final Context mContext;
        int mResId;

        public DisplayToast(Context context, int resId) {
            mContext = context;
            mResId = resId;
        }

        /**
         * No format arguments are passed, so objects is an empty array.
         */
        public void run() {
            MessageUtils.showToast(mContext, mResId);
        }
    }

    /**
     * The toast uses the application context, not the one passed in.
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
