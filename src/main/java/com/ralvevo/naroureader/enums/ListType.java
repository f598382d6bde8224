/*
 * List kinds with public numeric ids; fromInt maps any unknown id back to Novel.
 */
package com.ralvevo.naroureader.enums;

public enum ListType {
    Novel(0),
    Writer(1),
    ByWriter(2);

    public final int id;

    ListType(int id) {
        this.id = id;
    }

    public static ListType fromInt(int v) {
        for (ListType e : values()) {
            if (e.id == v) return e;
        }
        return ListType.Novel;
    }
}
