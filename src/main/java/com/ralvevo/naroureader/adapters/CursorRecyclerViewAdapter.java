/*
 * Adapts a database Cursor to a RecyclerView: the adapter holds one cursor, moves it to the
 * requested position before each bind and hands it to the subclass's onBindViewHolder(VH, Cursor).
 * swapCursor or changeCursor installs a cursor, registers a DataSetObserver on it and refreshes
 * the whole list. That observer flips the validity flag and refreshes again when the cursor's data
 * changes or is invalidated. Item ids come from the cursor's _id column when present, which keeps
 * them stable.
 */
package com.ralvevo.naroureader.adapters;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerViewAdapterをCursor用に改造したクラス
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {
    /**
     * False while no cursor is set or after the cursor reports invalidation; counts then fall back
     * to 0, items to null and ids to the position.
     */
    private boolean mDataValid;
    private Cursor mCursor;
    /**
     * Index of the _id column, or -1 when the cursor lacks it or no cursor is set.
     */
    private int mRowIdColumn;
    private final DataSetObserver mDataSetObserver;

    public CursorRecyclerViewAdapter() {
        setHasStableIds(true);
        mDataSetObserver = new NotifyingDataSetObserver(this);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    public Cursor getCursor() {
        return mCursor;
    }

    public Cursor getItem(int position) {
        if (!mDataValid || null == mCursor) {
            return null;
        } else {
            return mCursor.moveToPosition(position) ? mCursor : null;
        }
    }

    @Override
    public int getItemCount() {
        if (mDataValid && null != mCursor && !mCursor.isClosed()) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Without an _id column, or if the move fails, the position itself is the id; for example,
        // a cursor with no _id gives ids 0, 1 and 2 for three rows.
        if (mDataValid && null != mCursor && mRowIdColumn >= 0) {
            return mCursor.moveToPosition(position) ? mCursor.getLong(mRowIdColumn) : position;
        } else {
            return position;
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Always passes true whatever the argument, because ids come from _id.
        super.setHasStableIds(true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        onBindViewHolder((VH) holder, mCursor);
    }

    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = swapCursor(cursor);
        if (null != oldCursor) {
            oldCursor.close();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public Cursor swapCursor(Cursor newCursor) {
        // Returning null here keeps changeCursor from closing a cursor that is still installed.
        if (newCursor == mCursor) {
            return null;
        }

        Cursor oldCursor = mCursor;
        if (null != oldCursor && null != mDataSetObserver) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (null != newCursor) {
            if (null != mDataSetObserver) {
                newCursor.registerDataSetObserver(mDataSetObserver);
            }
            mRowIdColumn = newCursor.getColumnIndex("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyItemsChanged();
        return oldCursor;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyItemsChanged() {
        notifyDataSetChanged();
    }

    private static class NotifyingDataSetObserver extends DataSetObserver {
        private final CursorRecyclerViewAdapter<?> mAdapter;

        public NotifyingDataSetObserver(CursorRecyclerViewAdapter<?> adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onChanged() {
            super.onChanged();
            mAdapter.mDataValid = true;
            mAdapter.notifyItemsChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mAdapter.mDataValid = false;
            mAdapter.notifyItemsChanged();
        }
    }
}
