/*
 * Posts runnables to the main looper's queue, where they run later, in order.
 */
package com.ralvevo.naroureader.domain.executer;

import android.os.Handler;
import android.os.Looper;

public class MainThreadImpl implements MainThread {
  private final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public void post(Runnable runnable) {
    handler.post(runnable);
  }
}
