/*
 * Abstract class whose only member, a static prepare method, does no work.
 */
package com.ralvevo.naroureader.compat;

public abstract class CompatHelper4 {
    public static void prepare() {
    }
}
