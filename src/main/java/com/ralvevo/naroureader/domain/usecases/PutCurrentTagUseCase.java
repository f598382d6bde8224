/*
 * Stores the given tag sequence as the current tag filter in the key-value repository and returns
 * true, with the write run on SERIAL_EXECUTOR.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.domain.executer.Executor;
import com.ralvevo.naroureader.domain.executer.ExecutorModule;
import com.ralvevo.naroureader.domain.repositories.KeyValueRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

/** 前回のタグフィルタを更新するユースケース */
public class PutCurrentTagUseCase extends Async<Boolean> {

    public static Builder<Boolean> with(long tagSeq) {
        return new Builder<>(new PutCurrentTagUseCase(tagSeq));
    }

    private final KeyValueRepository repos = RepositoryModule.provideKeyValue();
    private final long tagSeq;

    private PutCurrentTagUseCase(long tagSeq) {
        this.tagSeq = tagSeq;
    }

    @Override
    protected Boolean task() {
        // Nothing from putCurrentTag is checked; true is returned whenever it does not throw.
        repos.putCurrentTag(tagSeq);
        return true;
    }

    @Override
    protected Executor executor() {
        // Replaces the base class executor with SERIAL_EXECUTOR for this write.
        return ExecutorModule.SERIAL_EXECUTOR;
    }
}
