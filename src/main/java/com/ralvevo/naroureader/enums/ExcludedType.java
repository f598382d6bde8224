/*
 * Exclusion targets, each pairing a numeric id with a string resource for its label.
 */
package com.ralvevo.naroureader.enums;

import com.ralvevo.naroureader.R;

public enum ExcludedType {
    Novel(0, R.string.novel),
    UserID(1, R.string.filter_type_writer),
    All(2, R.string.all);

    private final int id;
    private final int text;

    ExcludedType(int id, int resId) {
        this.id = id;
        text = resId;
    }

    public int value() {
        return id;
    }

    public int text() {
        return text;
    }

    public static ExcludedType from(int id) {
        // Looks up by ordinal, so each id must match its declaration order; an id outside 0..2
        // throws ArrayIndexOutOfBoundsException.
        return values()[id];
    }

    public boolean equals(int value) {
        return id == value;
    }
}
