/*
 * Downloads one image into the cache for a URL at a requested size. task() parses the URL into a
 * CacheFile and returns FALSE when parsing fails or the target is not an image. Otherwise it
 * builds the image URL from code, icode and size and downloads through HttpGet. The HttpGet is
 * kept in a field so that onCancelled can cancel a request in progress.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.net.Uri;

import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.utils.CacheManager;
import com.ralvevo.naroureader.utils.cache.CacheFile;

import okhttp3.OkHttpClient;

public class UpdateImageCacheUseCase extends Async<Boolean> {

    private final String url;
    private final int size;
    private HttpGet mHttpGet;

    public static Builder<Boolean> with(final String url, final int size, final OkHttpClient client) {
        return new Builder<>(new UpdateImageCacheUseCase(url, size));
    }

    private UpdateImageCacheUseCase(String url, int size) {
        this.url = url;
        this.size = size;
    }

    @Override
    protected Boolean task() {

        mHttpGet = new HttpGet(true);

        // try-with-resources closes the CacheFile on every return path, including the early FALSE
        // ones.
        try (CacheFile cacheFile = CacheFile.obtain()) {
            if (!CacheFile.tryParse(Uri.parse(url), cacheFile))
                return Boolean.FALSE;
            if (!cacheFile.isImage)
                return Boolean.FALSE;
            return CacheManager.downloadImage(cacheFile, CacheManager.imageUrl(cacheFile.code, cacheFile.icode, size), mHttpGet, true, false);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Null when cancellation comes before task() has created the HttpGet.
        if (mHttpGet != null)
            mHttpGet.cancel();
    }
}
