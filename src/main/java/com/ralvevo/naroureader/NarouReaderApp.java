/*
 * Application subclass that stores the application context in a static field at startup,
 * initialises RootModule with it, and builds shared objects lazily. The network-state LiveData is
 * held weakly and the OkHttp client softly, so either one is rebuilt after the collector reclaims
 * it. The disk Cache is held strongly and reused by each rebuilt client.
 */
package com.ralvevo.naroureader;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;

import com.ralvevo.naroureader.utils.NetworkUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class NarouReaderApp extends Application {
    private static Context sContext;

    private WeakReference<LiveData> networkState;
    private SoftReference<OkHttpClient> okHttpClientWithCache;
    private Cache httpCache;

    @Override
    public void onCreate() {
        super.onCreate();
        // context() returns null until this line runs, so static callers must not use it before
        // Application.onCreate.
        sContext = getApplicationContext();

        RootModule.init(sContext);
    }

    public static Context context() {
        return sContext;
    }

    public static NarouReaderApp getInstance(Context context) {
        if (null == context) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        // Compares exact classes, so a subclass of this application or any other Application type
        // yields null.
        if (appContext.getClass() != NarouReaderApp.class) {
            return null;
        }
        return (NarouReaderApp) appContext;
    }

    public LiveData networkState() {
        LiveData networkState = null;
        if (null != this.networkState) {
            networkState = this.networkState.get();
        }
        // Rebuilt when it was never created or the weak reference was cleared. A fresh LiveData
        // has no observers from earlier calls attached.
        if (null == networkState) {
            networkState = NetworkUtil.networkState(this);
            this.networkState = new WeakReference<>(networkState);
        }
        return networkState;
    }

    /**
     * Synchronized so that concurrent first calls build one client and one Cache rather than two.
     */
    public synchronized OkHttpClient okHttpClientWithCache() {
        OkHttpClient httpClient = null;
        if (null != okHttpClientWithCache) {
            httpClient = okHttpClientWithCache.get();
        }
        if (null == httpClient) {
            // Created at most once per application instance, so clients rebuilt after a soft
            // reference is cleared share the same http_cache directory object.
            if (null == httpCache) {
                // The size limit is 1024 * 1024 * 300 = 314,572,800 bytes.
                httpCache = new Cache(new File(getCacheDir(), "http_cache"), 1024 * 1024 * 300);
            }
            httpClient = new OkHttpClient.Builder()
                    .cache(httpCache)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            okHttpClientWithCache = new SoftReference<>(httpClient);
        }
        return httpClient;
    }
}
