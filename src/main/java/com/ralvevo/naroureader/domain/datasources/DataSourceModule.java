/*
 * Creates and caches one instance per data source implementation class and hands it out through
 * typed provide methods. The first request for a class builds the instance, using the no-argument
 * constructor or a supplier when constructor arguments are needed. Every later request returns
 * that same object.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.Context;

import androidx.core.util.Supplier;

import com.ralvevo.naroureader.domain.repositories.Proto;

import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unchecked", "rawtypes"})
public class DataSourceModule {
    // Keyed by implementation class rather than interface; nothing shown here removes entries.
    private static final ConcurrentHashMap<Class<? extends DataSource>,DataSource> sDataSources = new ConcurrentHashMap<>();

    // synchronized so that two threads cannot both miss the cache and build two instances of one
    // class.
    private static synchronized DataSource getInstance(Class<? extends DataSource> clazz,Supplier provider) {
        DataSource ret = sDataSources.get(clazz);
        if (null == ret) {
            if (null == provider) {
                try {
                    // Needs an accessible no-argument constructor, and any failure is rethrown as
                    // an unchecked exception.
                    ret = clazz.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else
                ret = (DataSource) provider.get();

            sDataSources.put(clazz,ret);
        }

        return ret;
    }

    private static synchronized DataSource getInstance(Class<? extends DataSource> clazz) {
        return getInstance(clazz,null);
    }

    public static FilterDataSource provideFilter() {
        return (FilterDataSource) getInstance(FilterDataSourceImpl.class);
    }

    public static NovelDataSource provideNovel() {
        return (NovelDataSource) getInstance(NovelDataSourceImpl.class);
    }

    public static TagMstDataSource provideTagMst() {
        return (TagMstDataSource) getInstance(TagMstDataSourceImpl.class);
    }

    public static TagDataSource provideTag() {
        return (TagDataSource) getInstance(TagDataSourceImpl.class);
    }

    public static EpisodeDataSource provideEpisode() {
        return (EpisodeDataSource) getInstance(EpisodeDataSourceImpl.class);
    }

    public static NovelDetailDataSource provideNovelDetail() {
        return (NovelDetailDataSource) getInstance(NovelDetailDataSourceImpl.class);
    }

    public static BookmarkDataSource provideBookmark() {
        return (BookmarkDataSource) getInstance(BookmarkDataSourceImpl.class);
    }

    public static SuggestDataSource provideSuggest() {
        return (SuggestDataSource) getInstance(SuggestDataSourceImpl.class);
    }

    public static RankingCacheLocalDataSource provideRankingCacheLocal() {
        return (RankingCacheLocalDataSource) getInstance(RankingCacheLocalDataSourceImpl.class);
    }

    public static ImportCacheLocalDataSource provideImportCacheLocal() {
        return (ImportCacheLocalDataSource) getInstance(ImportCacheLocalDataSourceImpl.class);
    }

    public static SearchCacheLocalDataSource provideSearchCacheLocal() {
        return (SearchCacheLocalDataSource) getInstance(SearchCacheLocalDataSourceImpl.class);
    }

    public static FavoriteWriterDataSource provideFavoriteWriter() {
        return (FavoriteWriterDataSource) getInstance(FavoriteWriterDataSourceImpl.class);
    }

    public static ExcludedDataSource provideFavoriteExcluded() {
        return (ExcludedDataSource) getInstance(ExcludedDataSourceImpl.class);
    }

    public static WatchLocalDataSource provideWatchLocal() {
        return (WatchLocalDataSource) getInstance(WatchLocalDataSourceImpl.class);
    }

    public static WatchCacheLocalDataSource provideWatchCacheLocal() {
        return (WatchCacheLocalDataSource) getInstance(WatchCacheLocalDataSourceImpl.class);
    }

    // Only the first call's proto is used; later calls get the cached instance whatever proto they
    // pass.
    public static NarouReaderServiceDataSource provideReaderRemoteService(Proto proto) {
        return (NarouReaderServiceDataSource) getInstance(
                NarouReaderServiceDataSourceImpl.class,() -> new NarouReaderServiceDataSourceImpl(proto));
    }

    public static NarouApiDataSource provideNarouApi() {
        return (NarouApiDataSource) getInstance(NarouApiDataSourceImpl.class);
    }

    public static KeyValueDataSource provideKeyValue() {
        return (KeyValueDataSource) getInstance(KeyValueDataSourceImpl.class);
    }

    public static CacheFileDataSource provideCacheFile() {
        return (CacheFileDataSource) getInstance(CacheFileDataSourceImpl.class);
    }

    // Likewise, the context from the first call is the one held by the cached instance.
    public static WebCacheDataSource provideNovelCache(Context context) {
        return (WebCacheDataSource) getInstance(WebCacheDataSourceImpl.class,() -> new WebCacheDataSourceImpl(context));
    }

}
