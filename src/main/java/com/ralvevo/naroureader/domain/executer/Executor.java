package com.ralvevo.naroureader.domain.executer;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Not every implementation supports submit: SerialExecutor throws on it, so use run() there.
 */
public interface Executor {

  /**
   * Run the interactor
   *
   * @param interactor the interactor to be run
   */
  void run(Interactor interactor);

  <T> Future<T> submit(Callable<T> task);

}
