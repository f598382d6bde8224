/*
 * Collects the sequence numbers of all tags attached to one novel code into a long array. The
 * repository cursor is walked row by row, reading the seq column of each row, and it is closed in
 * the finally block whether or not reading succeeds.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.TagRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.utils.SqlUtility;

import ralvevo.util.LongList;

/** 小説のタグリストを取得するユースケース */
public class GetTagsOfNovelUseCase extends Async<long[]> {

    public static Builder<long[]> with(String ncode) {
        return new Builder<>(new GetTagsOfNovelUseCase(ncode));
    }

    private final String mNcode;

    private GetTagsOfNovelUseCase(String ncode) {
        mNcode = ncode;
    }

    @Override
    protected long[] task() {
        // Rows are appended here as they are read, so a null or empty cursor yields an empty array
        // rather than null.
        LongList seqs = new LongList();
        TagRepository repos = RepositoryModule.provideTag();
        Cursor c = null;
        try {
            c = repos.provideCursor(mNcode);
            if (c != null && c.moveToFirst()) {
                // Looked up once before the loop, since every row shares the same columns.
                int column_index = c.getColumnIndex("seq");
                do seqs.add(c.getLong(column_index));
                while (c.moveToNext());
            }
            return seqs.toArray();

        } finally {
            // c may still be null here when provideCursor returned null or threw.
            SqlUtility.close(c);
        }

    }
}
