/*
 * Moves the given filters under a new parent and places them after its existing children.
 * nextPriority supplies the first priority, and each filter read from the cursor takes the next
 * value in cursor order. All are saved in one repository update. A null cursor ends the task
 * through setThrowable, while an empty one saves an empty list and returns TRUE.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.domain.repositories.FilterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.ArrayList;
import java.util.List;

public class UpdateFilterParentUseCase extends Async<Boolean> {

    private final long[] sequences;
    private final long parentSeq;

    public static Builder<Boolean> with(long to, long[] sequences) {
        return new Builder<>(new UpdateFilterParentUseCase(to, sequences));
    }

    public UpdateFilterParentUseCase(long to, long[] sequences) {
        parentSeq = to;
        this.sequences = sequences;
    }

    @Override
    protected Boolean task() {

        FilterRepository repository = RepositoryModule.provideFilter();
        int priority = repository.nextPriority(parentSeq);
        Cursor cursor = repository.provideCursor(sequences);

        try {
            if (cursor == null)
                return setThrowable(new RuntimeException("bookmark query error"));

            List<FilterBean> filters = new ArrayList<>(cursor.getCount());

            // moveToNext from the cursor's starting position visits every row from the first; an
            // empty cursor skips the loop.
            while (cursor.moveToNext())
            {
                FilterBean filter = FilterBean.newInstance(cursor);
                if (filter != null)
                {
                    filter.parentSeq = parentSeq;
                    // Example: nextPriority 3 with two built filters assigns 3 and 4; rows
                    // newInstance can't build use no priority.
                    filter.setPriority(priority);
                    filters.add(filter);
                    ++priority;
                }
            }

            repository.update(filters);

        } finally {
            if (cursor != null) cursor.close();
        }

        return Boolean.TRUE;
    }
}
