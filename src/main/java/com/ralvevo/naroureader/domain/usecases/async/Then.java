/*
 * Generic callback that receives a result of type T through then.
 */
package com.ralvevo.naroureader.domain.usecases.async;

public interface Then<T> {
    void then(T result);
}
