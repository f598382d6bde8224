/*
 * Deletes tag masters by sequence, then removes the deleted tags' names from Tag and NotTag filter
 * subscriptions. The order matters because the names come from the delete call.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.domain.repositories.FilterSubRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.TagMstRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.filters.FilterType;

public class DeleteTagMasterUseCase extends Async<Boolean> {
    private final long[] sequences;
    private final TagMstRepository tagMstRepos;
    private final FilterSubRepository filterSubRepos;

    public static Async.Builder<Boolean> with(long[] sequences) {
        return new Async.Builder<>(new DeleteTagMasterUseCase(sequences));
    }

    /**
     * Repositories are looked up when the instance is constructed, not when the task runs.
     */
    public DeleteTagMasterUseCase(long[] sequences) {
        this.sequences = sequences;
        tagMstRepos = RepositoryModule.provideTagMst();
        filterSubRepos = RepositoryModule.provideFilterSub();
    }

    @Override
    protected Boolean task() {
        String[] names = tagMstRepos.delete(sequences);
        filterSubRepos.delete(names, FilterType.Tag, FilterType.NotTag);
        // Always reports true; the task itself never returns false.
        return true;
    }
}
