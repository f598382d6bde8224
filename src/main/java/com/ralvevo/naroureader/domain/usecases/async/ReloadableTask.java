/*
 * Contract for a task whose work can be reloaded, cancelled, paused and resumed.
 */
package com.ralvevo.naroureader.domain.usecases.async;

public interface ReloadableTask {

    void reload();

    void cancel();

    void pause();

    void resume();
}
