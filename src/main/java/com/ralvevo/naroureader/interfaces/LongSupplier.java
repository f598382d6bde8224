/*
 * Supplies a primitive long on each call, without boxing to Long.
 */
package com.ralvevo.naroureader.interfaces;

public interface LongSupplier {
    long get();
}
