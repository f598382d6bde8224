/*
 * Runs in the background and loads the tag masters under a parent sequence into an
 * insertion-ordered map keyed by seq. A single loader is reused, and loadInternal writes the
 * parent into its first argument before each load. Non-recursive mode returns the direct children.
 * Recursive mode descends into entries marked isParent and collects only the others into one
 * shared result map.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GetTagMastersUseCase extends Async<Map<Long, TagMaster>> {
    private final CursorDataLoader loader;
    private final long parentSeq;
    private final boolean recursive;

    public static Builder<Map<Long, TagMaster>> with(long parentSeq, boolean recursive) {
        GetTagMastersUseCase useCase = new GetTagMastersUseCase(parentSeq, recursive);
        return new Builder<>(useCase);
    }

    private GetTagMastersUseCase(long parent, boolean recursive) {
        this.loader = RepositoryModule.provideTagMst().provideLoaderByParent(parent);
        this.recursive = recursive;
        this.parentSeq = parent;
        notificationUriPairs = Collections.singletonList(Pair.create(loader.notificationUri, Boolean.TRUE));
    }

    @Override
    protected Map<Long, TagMaster> task() {
        final Map<Long, TagMaster> ret = new LinkedHashMap<>();
        // ret is shared by all recursive calls and gathers leaves in the order they are visited.
        return load(ret, parentSeq);
    }

    private Map<Long, TagMaster> load(Map<Long, TagMaster> ret, long parentSeq) {
        final Map<Long, TagMaster> map = loadInternal(parentSeq);
        // A failed load at the top level makes task return null. In a nested call the null is
        // ignored and the loop over siblings goes on.
        if (map == null) {
            return null;
        }
        // A non-recursive run returns the fresh map and never touches ret.
        if (!recursive) {
            return map;
        }
        for (TagMaster item : map.values()) {
            // Parent entries are not added themselves; only their descendants reach ret. For
            // example, a root holding A (a parent of x and y) and then B gives x, y, B.
            if (item.isParent) {
                load(ret, item.seq);
            } else {
                ret.put(item.seq, item);
            }
        }
        return ret;
    }

    private Map<Long, TagMaster> loadInternal(long parentSeq) {
        // This changes the shared loader's arguments in place, so each load must finish before the
        // next parent is written.
        loader.args[0] = String.valueOf(parentSeq);
        try (Cursor cursor = loader.load()) {
            if (cursor == null) {
                // Reports the loader's error with a fallback message, and that call's return value
                // becomes this method's result.
                return setThrowable(loader.error, "no parentSeq found");
            }
            // Sized from the row count. Rows for which newInstance returns null are left out.
            final Map<Long, TagMaster> map = new LinkedHashMap<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    TagMaster master = TagMaster.newInstance(cursor);
                    if (master != null) {
                        map.put(master.seq, master);
                    }
                } while(cursor.moveToNext());
            }
            return map;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Stops the shared loader, which also halts a recursive walk that is partway through its
        // loads.
        loader.cancel();
    }
}
