/*
 * Runs work on the IO executor and delivers the outcome to overridable hooks on the main thread.
 * execute asks onPreExecute whether to proceed and then submits the task. call runs
 * doInBackground, keeps any exception in error, and posts done when it finishes. done calls
 * onPostExecute and then one of onError, onCanceled or onResult. If a LifecycleOwner is given, the
 * task cancels itself when that owner is destroyed.
 */
package com.ralvevo.naroureader.asynctasks;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ralvevo.naroureader.domain.executer.ExecutorModule;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * AsyncTask
 * @param <T> 结果类型
 */
public abstract class AsyncTask<T> implements Callable<T>, DefaultLifecycleObserver {
    private Future<T> future;
    private Throwable error;

    protected AsyncTask(LifecycleOwner owner) {
        if (owner != null) owner.getLifecycle().addObserver(this);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        cancel();
    }

    /**
     * 执行异步任务
     */
    public void execute() {
        if (!onPreExecute()) return;
        // Storing the future under the lock makes done, which reads it under the same lock, wait
        // until the assignment is complete.
        synchronized (this) {
            future = ExecutorModule.provideIOExecutor().submit(this);
        }
    }

    @Override
    public T call() {
        try {
            return doInBackground();
        } catch (Exception e) {
            error = e;
        } finally {
            // Because the post is in finally, done runs whether doInBackground returned or threw.
            ExecutorModule.provideMainThread().post(this::done);
        }
        return null;
    }

    private void done() {
        onPostExecute();
        Throwable throwable = error;
        if (throwable != null) {
            onError(throwable);
            return;
        }
        T result = null;
        try {
            synchronized (this) {
                // done is posted before call returns, so get may wait briefly for the result to be
                // set.
                result = future.get();
            }
        } catch (ExecutionException ignored) {
        } catch (CancellationException | InterruptedException e) {
            onCanceled();
            return;
        }
        // Subclasses may override isCanceled, so a task whose future completed normally can still
        // end up here as cancelled.
        if (isCanceled()) {
            onCanceled();
            return;
        }
        onResult(result);
    }

    protected boolean isCanceled() {
        return future.isCancelled();
    }

    protected void cancel() {
        Future<T> future = this.future;
        if (future != null) future.cancel(true);
    }

    protected boolean onPreExecute() {
        return true;
    }

    protected abstract T doInBackground();

    protected void onPostExecute() {
    }

    protected void onResult(T result) {
    }

    protected void onError(Throwable e) {
    }

    protected void onCanceled() {
    }
}
