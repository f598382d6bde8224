/*
 * Records the last used filter sequence for one list type in the key-value repository and returns
 * true, with the write run on SERIAL_EXECUTOR.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.domain.executer.Executor;
import com.ralvevo.naroureader.domain.executer.ExecutorModule;
import com.ralvevo.naroureader.domain.repositories.KeyValueRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.enums.ListType;

/** 前回のフィルタを更新するユースケース */
public class PutLastFilterUseCase extends Async<Boolean> {

    public static Builder<Boolean> with(ListType listType, long seq) {
        return new Builder<>(new PutLastFilterUseCase(listType, seq));
    }

    private final KeyValueRepository repos = RepositoryModule.provideKeyValue();
    private final ListType listType;
    private final long seq;

    private PutLastFilterUseCase(ListType listType, long seq) {
        this.listType = listType;
        this.seq = seq;
    }

    @Override
    protected Boolean task() {
        // Nothing from putLastFilter is checked; true is returned whenever it does not throw.
        repos.putLastFilter(listType, seq);
        return true;
    }

    @Override
    protected Executor executor() {
        // Replaces the base class executor with SERIAL_EXECUTOR, as the other key-value writers
        // here do.
        return ExecutorModule.SERIAL_EXECUTOR;
    }
}
