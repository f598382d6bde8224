/*
 * Adds sticky section headers to the import list, taking header text from a cursor column chosen
 * by name. swapCursor resolves that column's index and records the row count before delegating to
 * the base adapter. The header callbacks then read the column for each row and cut it to ten
 * characters. Rows whose cut text is equal share a header id, the text's hash.
 */
package com.ralvevo.naroureader.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.customviews.StickyHeaderRecyclerView;

public class ImportNovelAdapter extends ImportNovelBaseAdapter implements StickyHeaderRecyclerView.StickyHeaderAdapter {

    /**
     * A value of -1 means there is no header column, which turns headers off: getHeaderId returns
     * -1 and getHeaderValue returns null.
     */
    private int headerColumnIndex = -1;
    private String headerColumnName;
    /**
     * Row count of the current cursor, so getHeaderValue returns null for positions past the rows,
     * such as the load-more row the base adapter appends.
     */
    private int cursorRowCount;

    public ImportNovelAdapter(String ncode, String headerColumnName, Callback callback) {
        super(ncode, callback);
        setHeaderColumnName(headerColumnName);
    }

    @NonNull
    @Override
    ViewHolder createNormalViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_ranking, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public Cursor swapCursor(@Nullable Cursor newCursor, boolean hasMore) {
        // The header index is recomputed only when the new cursor has a first row, so an empty
        // cursor keeps the old index. The row count still drops to 0, which makes every header
        // value null. getColumnIndex yields -1 for an absent column.
        if (newCursor != null && newCursor.moveToFirst()) {
            if (headerColumnName != null) {
                headerColumnIndex = newCursor.getColumnIndex(headerColumnName);
            } else {
                headerColumnIndex = -1;
            }
        }
        cursorRowCount = (newCursor == null) ? 0 : newCursor.getCount();
        return super.swapCursor(newCursor, hasMore);
    }

    /**
     * A new name takes effect on the next swapCursor, where the index is resolved.
     */
    public void setHeaderColumnName(String headerColumnName) {
        this.headerColumnName = headerColumnName;
    }

    // region StickyHeaderAdapter

    @Override
    public long getHeaderId(int position) {
        // Returns -1 when there is no header column or no value; otherwise the hash of the cut
        // text.
        if (headerColumnIndex < 0) {
            return -1;
        }
        String value = getHeaderValue(position);
        return (value == null) ? -1 : value.hashCode();
    }

    @Override
    public View newHeaderView(ViewGroup parent) {
        Context context = parent.getContext();
        // The TextView is kept as the view's tag so bindHeaderView can reach it directly.
        View header = LayoutInflater.from(context).inflate(R.layout.list_item_chapter_section, parent, false);
        TextView text = header.findViewById(android.R.id.text1);
        header.setTag(text);
        return header;
    }

    @Override
    public void bindHeaderView(View header, int position, ViewGroup parent) {
        TextView text = (TextView) header.getTag();
        text.setText(getHeaderValue(position));
    }

    /**
     * Returns null for no column, a position past the rows, or empty text; otherwise at most the
     * first ten characters, e.g. "abcdefghijklm" gives "abcdefghij".
     */
    private String getHeaderValue(int position) {
        if (headerColumnIndex < 0) {
            return null;
        }
        if (cursorRowCount <= position) {
            return null;
        }
        String value = getItem(position).getString(headerColumnIndex);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        value = value.substring(0, Math.min(10, value.length()));
        return value;
    }

    // endregion
}
