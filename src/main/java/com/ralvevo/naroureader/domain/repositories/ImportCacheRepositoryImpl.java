/*
 * Keeps an import cache in a local data source and in files under an import_cache folder of the
 * app cache dir. The cache method fetches from the remote API, writes the files, then updates the
 * local store; restore reads the files back into the local store; clear empties both.
 */
package com.ralvevo.naroureader.domain.repositories;

import androidx.core.util.Pair;
import androidx.core.util.Supplier;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.domain.datasources.CacheFileDataSource;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.ImportCacheLocalDataSource;
import com.ralvevo.naroureader.domain.datasources.NarouApiDataSource;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;

public class ImportCacheRepositoryImpl implements ImportCacheRepository {
    private final ImportCacheLocalDataSource local;
    private final NarouApiDataSource remote;
    private final CacheFileDataSource cacheFile;

    public ImportCacheRepositoryImpl() {
        local = DataSourceModule.provideImportCacheLocal();
        remote = DataSourceModule.provideNarouApi();
        cacheFile = DataSourceModule.provideCacheFile();
    }

    @Override
    public void clear() {
        local.clear();
        // Files are cleared after the local store, so if local.clear throws, the files stay in
        // place for restore.
        cacheFile.clear(cacheDir());
    }

    @Override
    public void cache(List<ListBean> result, boolean spoil, ListBean header, Supplier param) throws IOException, InterruptedException, JSONException {
        List<ListBean> cacheEntry = remote.get(result, spoil, header, param);
        // The file is written before the local store is updated. A remote.get failure ends the
        // method before either one is touched.
        cacheFile.save(cacheDir(), cacheEntry);
        put(cacheEntry);
    }

    @Override
    public void put(List<ListBean> result) {
        local.put(result);
    }

    @Override
    public CacheDataLoader provideLoader(boolean sort) {
        return local.provideLoader(sort);
    }

    @Override
    public Pair spoil(String url, ListBean header, Supplier param) throws IOException, InterruptedException, URISyntaxException {
        return remote.spoil(url, header, param);
    }

    @Override
    public void restore() {
        // The loaded value is cast to a raw List before put; a value that is not a List would
        // throw ClassCastException here.
        cacheFile.load(cacheDir(), loaded -> put((List) loaded));
    }

    private File cacheDir() {
        // Builds a new File on each call without creating anything on disk; it needs RootModule's
        // context to be available.
        return new File(RootModule.getContext().getCacheDir(), "import_cache");
    }

}
