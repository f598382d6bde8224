/*
 * Lets long-running work poll for a stop by throwing InterruptedException.
 */
package com.ralvevo.naroureader.interfaces;

public interface Interrupter {
    void checkInterrupted() throws InterruptedException;
}
