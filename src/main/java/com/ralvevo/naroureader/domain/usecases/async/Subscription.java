/*
 * Handle that lets a caller cancel, pause, resume or check whether work is running.
 */
package com.ralvevo.naroureader.domain.usecases.async;

public interface Subscription {
    void cancel();

    void pause();

    void resume();

    boolean isRunning();
}
