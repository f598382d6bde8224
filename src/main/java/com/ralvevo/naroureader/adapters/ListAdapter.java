package com.ralvevo.naroureader.adapters;

import android.provider.BaseColumns;

/**
 * Holds the row-id column name and a position-based click listener type; it has no adapter
 * behaviour of its own.
 */
public class ListAdapter {

    /**
     * Column name of the row ID.
     */
    static final String ROW_ID_COLUMN = BaseColumns._ID;

    /**
     * ListAdapter item click listener.
     */
    public interface OnItemClickListener {

        /**
         * Called when a click event has occurred on an item in the list.
         * @param position the position of the clicked item
         */
        void onItemClick(int position);
    }
}
