/*
 * Supplies shared executors: two fixed static instances, plus an IO executor and a main-thread
 * handle that are created on first request and reused afterwards.
 */
package com.ralvevo.naroureader.domain.executer;

public final class ExecutorModule {
  private static Executor ioThreadExecutor;
  private static MainThread mainThread;

  public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
  public static final Executor THREAD_EXECUTOR = new ThreadExecutor();

  public static Executor provideIOExecutor() {
    if (ioThreadExecutor == null) {
      // A distinct ThreadExecutor object, not the THREAD_EXECUTOR instance above.
      ioThreadExecutor = new ThreadExecutor();
    }
    return ioThreadExecutor;
  }

  public static MainThread provideMainThread() {
    if (mainThread == null) {
      mainThread = new MainThreadImpl();
    }
    return mainThread;
  }
}
