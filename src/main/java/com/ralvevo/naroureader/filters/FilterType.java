/*
 * Filter kinds, each pairing a stored numeric id with a string resource for its label. Writer and
 * UserID share one label resource, and so do NotWriter and NotUserID.
 */
package com.ralvevo.naroureader.filters;

import com.ralvevo.naroureader.R;

public enum FilterType {
    Writer(0, R.string.filter_type_writer),
    NotWriter(1, R.string.filter_type_not_writer),
    Tag(2, R.string.filter_type_tag),
    NotTag(3, R.string.filter_type_not_tag),
    Site(4, R.string.filter_type_site),
    Sort(5, R.string.filter_type_sort),
    ReadState(6, R.string.filter_type_read_state),
    LockState(7, R.string.filter_type_lock_state),
    NotReadState(8, R.string.filter_type_not_read_state),
    DateRange(9, R.string.filter_type_date_range),
    ReadStateIndex(10, R.string.filter_type_read_state_for_index),
    Genre(11, R.string.filter_type_genre),
    NotGenre(12, R.string.filter_type_not_genre),
    Keyword(13, R.string.filter_type_keyword),
    NotKeyword(14, R.string.filter_type_not_keyword),
    ImportType(15, R.string.filter_type_import_type),
    UserID(16, R.string.filter_type_writer),
    NotUserID(17, R.string.filter_type_not_writer);

    private final int id;
    private final int text;

    FilterType(int id, int resId) {
        this.id = id;
        text = resId;
    }

    public int value() {
        return id;
    }

    public int text() {
        return text;
    }

    /**
     * Overloads the enum's valueOf(String) and looks up by ordinal, so ids must stay equal to
     * declaration order; an id outside 0..17 throws ArrayIndexOutOfBoundsException.
     */
    public static FilterType valueOf(int id) {
        return values()[id];
    }

    /**
     * An overload, not an override of equals(Object): it compares the stored id with an int.
     */
    public boolean equals(int value) {
        return id == value;
    }
}
