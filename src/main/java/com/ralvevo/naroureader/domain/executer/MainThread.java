package com.ralvevo.naroureader.domain.executer;

/**
 * MainThread abstraction created to change the execution context from any thread to the main
 * thread. Useful when a asynchronous operation needs to update the UI.
 */
public interface MainThread {

  /**
   * Called from background threads so that the runnable runs in the main thread context.
   */
  void post(final Runnable runnable);

}
