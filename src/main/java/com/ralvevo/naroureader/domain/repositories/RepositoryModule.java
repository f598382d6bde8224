/*
 * Creates each repository once and hands out the same instance after that. getInstance keys a
 * static map by implementation class and builds a missing entry either reflectively through its
 * no-argument constructor or through a supplier that wires in its data sources. One lazily made
 * Proto is shared by the novel, watch-list and user repositories; it is given the stored token's
 * getter and setter and the API key from remote config.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.content.Context;

import androidx.core.util.Supplier;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.RemoteConfigUtil;

import java.util.concurrent.ConcurrentHashMap;

public class RepositoryModule {
    /**
     * The map is concurrent, but getInstance is also synchronized, so a lookup and its following
     * put cannot interleave and each class is built only once.
     */
    private static final ConcurrentHashMap<Class<? extends Repository>, Repository> sRepositories = new ConcurrentHashMap<>();

    /**
     * A null supplier means reflective construction; otherwise the supplier's result is cached
     * even if it is null, and a later call then rebuilds it.
     */
    private static synchronized Repository getInstance(Class<? extends Repository> clazz, Supplier<Repository> supplier) {
        Repository repository = sRepositories.get(clazz);
        if (repository == null) {
            if (supplier == null) {
                try {
                    repository = clazz.newInstance();
                } catch (Exception e) {
                    // Any reflection failure, such as a missing or inaccessible no-argument
                    // constructor, is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            } else
                repository = supplier.get();
            sRepositories.put(clazz, repository);
        }
        return repository;
    }

    private static synchronized Repository getInstance(Class<? extends Repository> clazz) {
        return getInstance(clazz, null);
    }

    /**
     * Package-visible and not final; proto() creates it on first use and returns the same object
     * after that.
     */
    static Proto sProto;

    private static synchronized Proto proto() {
        if (sProto == null) {
            // Passes method references, not values, so each call reads the token and key as they
            // are at that moment.
            sProto = new Proto(RepositoryModule::getToken,
                    RepositoryModule::setToken,
                    RepositoryModule::getAPIKey);
        }
        return sProto;
    }

    private static String getToken() {
        return GS.gs().getApiNotFoundID();
    }

    private static void setToken(String token) {
        GS.gs().setApiNotFoundID(token);
    }

    private static String getAPIKey() {
        return RemoteConfigUtil.getString(R.string.config_api_key);
    }

    public static NovelRepository provideNovel() {
        return (NovelRepository) getInstance(
                NovelRepositoryImpl.class,
                () -> {
                    return new NovelRepositoryImpl(
                            DataSourceModule.provideNovel(),
                            DataSourceModule.provideReaderRemoteService(proto()));
                });
    }

    public static FilterRepository provideFilter() {
        return (FilterRepository) getInstance(FilterRepositoryImpl.class);
    }

    public static FilterSubRepository provideFilterSub() {
        return (FilterSubRepository) getInstance(FilterSubRepositoryImpl.class);
    }

    public static TagMstRepository provideTagMst() {
        return (TagMstRepository) getInstance(TagMstRepositoryImpl.class);
    }

    public static TagRepository provideTag() {
        return (TagRepository) getInstance(TagRepositoryImpl.class);
    }

    public static EpisodeRepository provideEpisode() {
        return (EpisodeRepository) getInstance(EpisodeRepositoryImpl.class);
    }

    public static NovelDetailRepository provideNovelDetail() {
        return (NovelDetailRepository) getInstance(NovelDetailRepositoryImpl.class);
    }

    public static BookmarkRepository provideBookmark() {
        return (BookmarkRepository) getInstance(BookmarkRepositoryImpl.class);
    }

    public static SuggestRepository provideSuggest() {
        return (SuggestRepository) getInstance(SuggestRepositoryImpl.class);
    }

    public static RankingCacheRepository provideRankingCache() {
        return (RankingCacheRepository) getInstance(RankingCacheRepositoryImpl.class, () -> {
            return new RankingCacheRepositoryImpl(DataSourceModule.provideRankingCacheLocal(), DataSourceModule.provideNarouApi());
        });
    }

    public static SearchCacheRepository provideSearchCache() {
        // The cast is to the implementation class, which the declared interface return type still
        // accepts.
        return (SearchCacheRepositoryImpl) getInstance(SearchCacheRepositoryImpl.class);
    }

    public static ImportCacheRepository provideImportCache() {
        return (ImportCacheRepository) getInstance(ImportCacheRepositoryImpl.class);
    }

    public static FavoriteWriterRepository provideFavoriteWriter() {
        return (FavoriteWriterRepository) getInstance(FavoriteWriterRepositoryImpl.class);
    }

    public static ExcludedRepository provideExcluded() {
        return (ExcludedRepository) getInstance(ExcludedRepositoryImpl.class);
    }

    public static WatchListRepository provideWatchList() {
        return (WatchListRepository) getInstance(WatchListRepositoryImpl.class, () -> {
            return new WatchListRepositoryImpl(
                    DataSourceModule.provideWatchLocal(),
                    DataSourceModule.provideReaderRemoteService(proto()),
                    DataSourceModule.provideWatchCacheLocal(),
                    DataSourceModule.provideNarouApi(),
                    DataSourceModule.provideKeyValue());
        });
    }

    public static UserRepository provideUser() {
        return (UserRepository) getInstance(UserRepositoryImpl.class, () -> {
            return new UserRepositoryImpl(DataSourceModule.provideReaderRemoteService(proto()));
        });
    }

    public static KeyValueRepository provideKeyValue() {
        return (KeyValueRepository) getInstance(KeyValueRepositoryImpl.class);
    }

    /**
     * The context is used only when the instance is first built; later calls return the cached
     * repository whatever context they pass.
     */
    public static WebCacheRepository provideWebCache(Context context) {
        return (WebCacheRepository) getInstance(WebCacheRepositoryImpl.class, () -> {
            return new WebCacheRepositoryImpl(DataSourceModule.provideNovelCache(context));
        });
    }
}
