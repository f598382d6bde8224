/*
 * Toggles the favorite tag: choosing the tag that is already the favorite stores 0, and any other
 * tag replaces the favorite. It returns the stored value and runs on SERIAL_EXECUTOR.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.domain.executer.Executor;
import com.ralvevo.naroureader.domain.executer.ExecutorModule;
import com.ralvevo.naroureader.domain.repositories.KeyValueRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

/** お気に入りタグを更新するユースケース */
public class PutFavoriteTagUseCase extends Async<Long> {

    public static Builder<Long> with(long tagSeq) {
        return new Builder<>(new PutFavoriteTagUseCase(tagSeq));
    }

    private final KeyValueRepository repos = RepositoryModule.provideKeyValue();
    private final long tagSeq;

    private PutFavoriteTagUseCase(long tagSeq) {
        this.tagSeq = tagSeq;
    }

    @Override
    protected Long task() {
        // トグル
        final long d1 = repos.getFavoriteTag();
        // Example: favorite 5 with tagSeq 5 stores 0; favorite 5 with tagSeq 7 stores 7.
        final long d2 = tagSeq == d1 ? 0 : tagSeq;
        repos.putFavoriteTag(d2);
        return d2;
    }

    @Override
    protected Executor executor() {
        // Replaces the base class executor with SERIAL_EXECUTOR for this read-then-write.
        return ExecutorModule.SERIAL_EXECUTOR;
    }
}
