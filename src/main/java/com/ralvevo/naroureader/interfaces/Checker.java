/*
 * One-method predicate that decides whether a given target is allowed.
 */
package com.ralvevo.naroureader.interfaces;

public interface Checker<T> {
    boolean isAllowed(T target);
}
