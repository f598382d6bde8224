/*
 * Moves a set of tags under a new parent. task asks the repository for the next priority value
 * under parentSeq and loads the TagMaster rows for the given sequences. It sets each row's
 * parentSeq and a rising priority, then writes all rows back in one update.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.TagMstRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.ArrayList;
import java.util.List;

public class UpdateTagParentUseCase extends Async<Boolean> {

    public static Async.Builder<Boolean> with(long parentSeq, long[] sequences) {
        return new Async.Builder<>(new UpdateTagParentUseCase(parentSeq, sequences));
    }

    private final long parentSeq;
    private final long[] sequences;

    public UpdateTagParentUseCase(long parentSeq, long[] sequences) {
        this.parentSeq = parentSeq;
        this.sequences = sequences;
    }

    @Override
    protected Boolean task() {
        TagMstRepository repository = RepositoryModule.provideTagMst();

        // Priorities are handed out in cursor order from this value. For example, three rows with
        // a start of 5 get 5, 6 and 7.
        int priority = repository.nextPriority(parentSeq);

        try (Cursor cursor = repository.provideCursor(sequences)) {
            // A null or empty cursor ends the task through setThrowable, and nothing is updated.
            // The try-with-resources closes the cursor on every path.
            if (null == cursor || !cursor.moveToFirst()) {
                return setThrowable(new RuntimeException("bookmark query error"));
            }

            List<TagMaster> entities = new ArrayList<>(cursor.getCount());
            do {
                TagMaster entity = TagMaster.newInstance(cursor);
                // Rows that TagMaster.newInstance cannot build are skipped and use no priority
                // number. continue inside a do-while still goes on to moveToNext.
                if (null == entity) {
                    continue;
                }
                entity.parentSeq = parentSeq;
                entity.priority = priority++;
                entities.add(entity);
            } while (cursor.moveToNext());

            repository.update(entities);
        }

        return Boolean.TRUE;
    }
}
