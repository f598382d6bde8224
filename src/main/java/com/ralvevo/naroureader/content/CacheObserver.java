/*
 * ContentObserver that parses change URIs under the CacheFile contract path and passes them to one
 * of two abstract callbacks, chosen by the number of path parts.
 */
package com.ralvevo.naroureader.content;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public abstract class CacheObserver extends ContentObserver {
    protected CacheObserver() {
        // Uses the main looper, so both callbacks run on the UI thread.
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // For example, CacheFile.toUri("ranking", 3) gives the path "/ranking/3", which splits
        // into three parts, so onChange("ranking", 3) is called. A three-part path whose last part
        // is not all digits is ignored, and a run of digits beyond the int range makes parseInt
        // throw.
        String path = Content.Contract.CacheFile.getPath(uri);
        if (path == null) return;
        String[] arg = path.split("/");
        if (2 != arg.length && 3 != arg.length) return;
        String action = arg[1];
        if (3 == arg.length && TextUtils.isDigitsOnly(arg[2])) {
            onChange(action, Integer.parseInt(arg[2]));
        } else if (2 == arg.length) {
            onChange(action);
        }
    }

    protected abstract void onChange(@NonNull String action);

    protected abstract void onChange(@NonNull String action, int data);
}
