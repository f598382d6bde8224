/*
 * Ways to open a novel, parsed by exact constant name, with None as the fallback.
 */
package com.ralvevo.naroureader.enums;

public enum NovelOpenMode {

    None,
    Index,
    Bookmark,
    Position;

    public static NovelOpenMode fromString(String name) {
        for (NovelOpenMode e : values()) {
            if (e.name().equals(name)) return e;
        }
        return None;
    }
}
