/*
 * Three check modes, mapped to the strings "0", "1" and "2" for storage and back.
 */
package com.ralvevo.naroureader.enums;

public enum CheckMode {
    Auto("0"), Timer("1"), Never("2");

    private final String id;

    CheckMode(String id) {
        this.id = id;
    }

    public static CheckMode fromString(String type) {
        if (Auto.toPrefString().equals(type)) return Auto;
        if (Timer.toPrefString().equals(type)) return Timer;
        // Any unmatched string, including null, falls back to Never.
        return Never;
    }

    public String toPrefString() {
        return id;
    }
}
