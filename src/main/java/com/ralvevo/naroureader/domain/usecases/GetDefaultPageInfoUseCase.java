/*
 * Builds the basic PageInfo for one episode: the title and chapter title from the episode and
 * novel detail repositories, plus whether a cache file exists. ncode and number are set in the
 * constructor. task() adds the rest and returns the same PageInfo object. The use case watches the
 * novel table's notification URI.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.entities.PageInfo;
import com.ralvevo.naroureader.domain.repositories.EpisodeRepository;
import com.ralvevo.naroureader.domain.repositories.NovelDetailRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.utils.cache.CacheFile;

import java.util.Collections;

public class GetDefaultPageInfoUseCase extends Async<PageInfo> {
    private final String ncode;
    private final int number;
    private final EpisodeRepository episodeRepo;
    private final NovelDetailRepository detailRepo;
    private final PageInfo pageInfo;

    public static Builder<PageInfo> with(String ncode, int number) {
        return new Builder<>(new GetDefaultPageInfoUseCase(ncode, number));
    }

    private GetDefaultPageInfoUseCase(String ncode, int number) {
        this.ncode = ncode;
        this.number = number;
        episodeRepo = RepositoryModule.provideEpisode();
        detailRepo = RepositoryModule.provideNovelDetail();
        // The PageInfo is created once and filled in by task(), so every run of this instance
        // returns the same object.
        pageInfo = new PageInfo();

        pageInfo.ncode = ncode;
        pageInfo.number = number;

        notificationUriPairs = Collections.singletonList(Pair.create(SqlProvider.Contract.Novel.toNotificationUri(), true));
    }

    @Override
    protected PageInfo task() {
        NovelBean novel = episodeRepo.get(ncode, number);

        // With no episode row, title and chapterTitle keep whatever PageInfo gives them by
        // default.
        if (novel != null) {
            pageInfo.title = novel.getSubtitle();
            pageInfo.chapterTitle = detailRepo.getChapterTitle(ncode, novel.getChapter());
        }

        try (CacheFile cacheFile = CacheFile.obtain()) {
            // init() returns the cache file, whose exists() result becomes cacheExists. The try
            // block closes the file afterward.
            pageInfo.cacheExists = cacheFile.init(ncode, number).exists();
        }

        return pageInfo;
    }
}
