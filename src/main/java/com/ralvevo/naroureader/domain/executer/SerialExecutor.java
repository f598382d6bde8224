/*
 * Runs interactors one at a time in submission order. Each one is wrapped so that finishing it
 * starts the next queued task, and the actual running is handed to ExecutorModule.THREAD_EXECUTOR.
 */
package com.ralvevo.naroureader.domain.executer;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * 逐次実行エグゼキューター
 * Executerを利用して逐次実行になる
 */
class SerialExecutor implements com.ralvevo.naroureader.domain.executer.Executor {
    final ArrayDeque<Interactor> mTasks = new ArrayDeque<>();
    Interactor mActive;

    @Override
    public synchronized void run(Interactor interactor) {
        mTasks.offer(() -> {
            try {
                interactor.run();
            } finally {
                // This sits in finally so that an interactor that throws still releases the queue;
                // without it, later tasks would never be dispatched.
                scheduleNext();
            }
        });
        if (mActive == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        // An empty queue sets mActive back to null, so the next run call starts its task at once.
        if ((mActive = mTasks.poll()) != null) {
            ExecutorModule.THREAD_EXECUTOR.run(mActive);
        }
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        throw new RuntimeException("do not use this method");
    }
}
