package com.ralvevo.naroureader.domain.executer;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task on a pooled background thread. The pool grows on demand, so a task that blocks
 * never holds up the others; idle threads end after 60 seconds.
 */
public class ThreadExecutor implements Executor {
  private final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
      0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());

  @Override
  public void run(Interactor interactor) {
    threadPoolExecutor.execute(interactor);
  }

  @Override
  public <T> Future<T> submit(Callable<T> task) {
    return threadPoolExecutor.submit(task);
  }
}
