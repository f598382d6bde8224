/*
 * Callback that takes a primitive long, so no Long boxing occurs.
 */
package com.ralvevo.naroureader.interfaces;

public interface LongConsumer {
    void accept(long value);
}
