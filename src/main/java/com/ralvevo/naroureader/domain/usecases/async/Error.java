/*
 * Receives a task's failure; the throwable may be null.
 */
package com.ralvevo.naroureader.domain.usecases.async;

import androidx.annotation.Nullable;

public interface Error {
    void error(@Nullable Throwable th);
}
