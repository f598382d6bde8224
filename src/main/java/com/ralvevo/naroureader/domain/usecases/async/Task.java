/*
 * Contract whose subscribe call returns a Subscription that controls the work.
 */
package com.ralvevo.naroureader.domain.usecases.async;

public interface Task {
    Subscription subscribe();
}
