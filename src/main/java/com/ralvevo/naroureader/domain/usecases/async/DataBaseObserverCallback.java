/*
 * Callbacks a database observer forwards: content change, and disposal.
 */
package com.ralvevo.naroureader.domain.usecases.async;

public interface DataBaseObserverCallback {
    void onChange();

    void onDispose();
}
