/*
 * Callback that takes two values of independent types and returns nothing.
 */
package com.ralvevo.naroureader.utils;

public interface PairConsumer<F, S> {
    void accept(F first, S second);
}
