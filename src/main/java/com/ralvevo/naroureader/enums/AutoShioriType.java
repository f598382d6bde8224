/*
 * Three shiori modes, stored as their numeric id strings and parsed back from them.
 */
package com.ralvevo.naroureader.enums;

public enum AutoShioriType {
    Manual(0),
    WhenMoveNextPage(1),

    LastPosition(2);

    private final int id;

    AutoShioriType(int id) {
        this.id = id;
    }

    public static AutoShioriType fromString(String type) {
        if (Manual.toString().equals(type)) return Manual;
        if (LastPosition.toString().equals(type)) return LastPosition;
        // Any other string, null included, becomes WhenMoveNextPage ("1").
        return WhenMoveNextPage;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
