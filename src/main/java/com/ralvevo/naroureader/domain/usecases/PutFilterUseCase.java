/*
 * Saves a filter bean and returns false only when no manager is found for its sequence. A sequence
 * of -1 has the bean saved directly. Any other sequence fetches the stored FilterManager, swaps in
 * the new bean and saves the manager back.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.domain.repositories.FilterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.utils.FilterManager;

/** フィルタを更新するユースケース */
public class PutFilterUseCase extends Async<Boolean> {
    private static final String TAG = "PutFilterUseCase";

    public static Builder<Boolean> with(FilterBean filterBean) {
        return new Builder<>(new PutFilterUseCase(filterBean));
    }

    private final FilterBean filter;

    private PutFilterUseCase(FilterBean filterBean) {
        filter = filterBean;
    }

    @Override
    protected Boolean task() {
        final FilterRepository repos = RepositoryModule.provideFilter();
        final long sequence = filter.getSeq();
        // Any sequence other than -1 must already have a manager in the repository, or nothing is
        // saved.
        if (-1L != sequence) {
            FilterManager manager = repos.getFilterManager(sequence);
            if (manager == null) return false;
            // Only the manager's bean is replaced; the rest of the manager is saved as loaded.
            manager.filterBean = filter;
            repos.put(manager);
        } else {
            repos.put(filter);
        }
        return true;
    }

}
