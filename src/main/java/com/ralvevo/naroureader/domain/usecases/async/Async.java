/*
 * Runs a background task for a set of subscribers, keeps its result, and hands that result to them
 * on the main thread. It reruns the task when a watched content URI changes or the database is
 * disposed. AsyncObj subscribers join through addObserver, and the first one registers the content
 * observer and starts execute(). resume and pause move subscribers in and out of the active list,
 * and only active subscribers get then, error and finalize callbacks. run() calls task() on the
 * executor and posts the outcome through one shared main-looper handler to onDone, which stores
 * it, delivers it when resumed and disposes the data it replaced. Atomic flags link the worker and
 * the main thread: isRunning allows one run at a time, isNeedRestart records execute() calls made
 * during a run, and isDirty records changes seen while paused.
 */
package com.ralvevo.naroureader.domain.usecases.async;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.util.Pair;
import androidx.core.util.Supplier;
import androidx.lifecycle.LifecycleOwner;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.content.DataLoader;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.domain.executer.Executor;
import com.ralvevo.naroureader.domain.executer.ExecutorModule;
import com.ralvevo.naroureader.domain.executer.Interactor;
import com.ralvevo.naroureader.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"TypeParameterHidesVisibleType", "RedundantSuppression"})
public abstract class Async<T>
        implements Interactor, DataBaseObserverCallback {

    // Message code for a finished run; its payload is an AsyncResult that carries its Async, so
    // one shared handler can route completions for every instance.
    private static final int MESSAGE_POST_RESULT = 0x1;
    // Message code that sends a database-dispose notice to every observer recorded in
    // allObservers.
    private static final int MESSAGE_DB_DISPOSED = 0x9;
    // Weak keys let observers of unreferenced tasks drop out, and the values are unused, so the
    // map serves as a set for the dispose broadcast.
    private static final WeakHashMap<DataBaseObserver, Object> allObservers = new WeakHashMap<>();
    // Created lazily on the main looper by getHandler and shared by all instances.
    private static Handler handler;
    // Every subscriber, paused or not; when it is empty, isCanceled() is true.
    private final List<AsyncObj<T>> allObj = new CopyOnWriteArrayList<>();
    // Subscribers currently resumed; only these receive deliveries.
    private final List<AsyncObj<T>> activeObj = new CopyOnWriteArrayList<>();
    private final AtomicBoolean isRunning = new AtomicBoolean();
    private final AtomicBoolean isResumed = new AtomicBoolean();
    // Set when a change arrives while paused, so the next resume reruns the task instead of
    // replaying the old result.
    private final AtomicBoolean isDirty = new AtomicBoolean();
    // Set by onDispose so the next run calls onDisposed before task().
    private final AtomicBoolean isDisposed = new AtomicBoolean();
    // Set when execute() is called during a run; the run loop or onDone consumes it and runs
    // again.
    private final AtomicBoolean isNeedRestart = new AtomicBoolean();
    // No-op subscription that reports not running, for callers that must hold a Subscription when
    // no task exists.
    public static final Subscription SubscriptionMock = new Subscription() {

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void resume() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void cancel() {
        }

    };
    // Built lazily by notificationUriPairs() from getNotificationUri, unless a subclass fills it
    // first.
    protected List<Pair<Uri, Boolean>> notificationUriPairs;
    private Throwable throwable;
    private AsyncResult<T> result;
    private DataBaseObserver observer;
    // Identity hash of the result last delivered to all active subscribers; 0 means nothing has
    // been delivered since the last inactivation.
    private int version;
    private String asyncID;

    static {
        // Registered once, when the class loads, so any database dispose posts
        // MESSAGE_DB_DISPOSED.
        DbOpenHelper.addDisposeListener(Async::notifyAllObserver);
    }

    // Posts instead of calling directly, so observers are walked on the main thread whatever
    // thread disposes the database.
    public static void notifyAllObserver() {
        getHandler().obtainMessage(MESSAGE_DB_DISPOSED, null)
                .sendToTarget();
    }

    // Only the change from zero to one subscriber activates the task; adding the same object twice
    // changes nothing.
    void addObserver(AsyncObj<T> obj) {
        boolean isEmptyObservers = allObj.isEmpty();
        if (!allObj.contains(obj)) {
            allObj.add(obj);
            if (isEmptyObservers)
                activate();
        }
    }

    // Pauses first so the active list never holds an object missing from allObj; the removal that
    // empties allObj tears down the observer and the cached result.
    void removeObserver(AsyncObj<T> obj) {
        pause(obj);
        boolean isNotEmptyObservers = !allObj.isEmpty();
        allObj.remove(obj);
        if (isNotEmptyObservers && allObj.isEmpty())
            inactivate();
    }

    // The first active subscriber resumes the whole task, and that may deliver to everyone and
    // stamp obj.version. A later subscriber gets the cached result only when its version differs,
    // for example 0 after subscribing against the result's hash, so nobody receives the same
    // result twice.
    void resume(AsyncObj<T> obj) {
        boolean isEmptyObservers = activeObj.isEmpty();
        if (!activeObj.contains(obj))
            activeObj.add(obj);
        if (isEmptyObservers)
            resume();
        //中身を処理しているときはBG処理に時間がかかるのでスレッドの完了を待つ
        if (result != null && !isRunning.get() && obj.version != version)
            deliverResult(obj);
    }

    void pause(AsyncObj<T> obj) {
        boolean isNotEmptyObservers = !activeObj.isEmpty();
        activeObj.remove(obj);
        if (isNotEmptyObservers && activeObj.isEmpty())
            pause();
    }

    // Starts watching URIs and runs the task unless a run is already in progress.
    private void activate() {
        registerContentObserver();
        if (!isRunning())
            execute();
    }

    // The result is cleared before the old data is disposed, so no delivery can see disposed
    // data. Setting version to 0 lets the next activation deliver again.
    private void inactivate() {
        isResumed.set(false);
        unregisterContentObserver();
        AsyncResult<T> clearBefore = result;
        T clearBeforeData = clearBefore != null ? clearBefore.data : null; // snapshot
        result = null;
        if (clearBeforeData != null)
            disposeResult(clearBeforeData);
        version = 0;
        onNoReference();
    }

    // A change seen while paused reruns the task; otherwise a cached result whose hash differs
    // from version, meaning it is not yet delivered, goes to all active subscribers.
    private void resume() {
        isResumed.set(true);
        if (isDirty.getAndSet(false)) {
            execute();
        } else if (result != null && result.hashCode() != version) {
            deliverResult();
        }
    }

    private void pause() {
        isResumed.set(false);
    }

    // Should be override if need
    protected void disposeResult(T data) {
    }

    // Called from AsyncObj.remove; hands the cached data to the subclass hook but leaves the
    // result field set.
    void disposeResult() {
        if (result != null && result.data != null)
            disposeResult(result.data);
    }

    // Loops while execute() was called during a run, disposing the superseded data each time.
    // When no subscriber remains it posts nothing and only clears the running flag on the main
    // thread, running again if a subscriber has arrived by then.
    @WorkerThread
    @Override
    public void run() {
        T data = null;
        try {
            do {
                if (data != null) {
                    disposeResult(data);
                    data = null;
                }
                // Checked before each pass so a task whose subscribers all left stops without
                // calling task() again.
                if (isCanceled()) {
                    getHandler().post(() -> {
                        isRunning.set(false);
                        if (!isCanceled())
                            execute();
                    });
                    return;
                }
                if (isDisposed.getAndSet(false)) onDisposed();
                data = task();
                isDirty.set(false);
            } while (isNeedRestart.getAndSet(false));
        } catch (Exception e) {
            // The exception is posted with null data.
            setThrowable(e);
        }
        // Read and reset so a throwable from this run does not carry over into the next one.
        final Throwable throwable = this.throwable;
        this.throwable = null;
        // Flushes this worker thread's pending Binder commands before the result leaves the
        // thread.
        Binder.flushPendingCommands();
        postResult(data, throwable);
    }

    // Runs on the executor thread and runs again for each restart requested during the run.
    @WorkerThread
    @NonNull
    protected abstract T task();

    @NonNull
    protected T processLoader(DataLoader<T> dataLoader) {
        T result = dataLoader.load();
        setThrowable(dataLoader.error());
        return result;
    }

    @NonNull
    protected T setThrowable(Throwable th) {
        this.throwable = th;
        return null;
    }

    @NonNull
    protected T setThrowable(Throwable th, String message) {
        this.throwable = th == null ? new RuntimeException(message) : th;
        return null;
    }

    // 処理単位の識別キー
    String taskID() {
        // Built once and cached; with the default key, a hashCode of 255 gives "[ff]".
        if (asyncID == null)
            asyncID = "[" + taskIdentifyKey() + "]";
        return asyncID;
    }

    // Override if need it
    protected String taskIdentifyKey() {
        return Integer.toHexString(hashCode());
    }

    // Runs on the main thread through the handler. When no subscriber remains, the new data is
    // disposed and never stored.
    private void onDone(T data, Throwable throwable) {
        isRunning.set(false);
        if (isCanceled()) {
            if (data != null)
                disposeResult(data);
            onTaskComplete();
            return;
        }
        // The old data is disposed only after the new result has been delivered, so subscribers
        // switch to the new data before the old data is released.
        T before = result != null ? result.data : null; // snapshot
        setResult(data, throwable);
        if (isResumed.get())
            deliverResult();
        if (before != null)
            disposeResult(before);
        // A delivery may have removed the last subscriber; then nothing is watched or run again.
        if (!isCanceled()) {
            // Returns at once when the observer is already active.
            registerContentObserver();
            // An execute() call made after the worker's loop ended, while isRunning was still set,
            // only set this flag; it is honoured here.
            if (isNeedRestart.getAndSet(false))
                execute();
        }
        onTaskComplete();
    }

    private void setResult(T data, Throwable throwable) {
        result = new AsyncResult<>(data, throwable);
    }

    // Allows one run at a time; a call during a run only flags a restart.
    private void execute() {
        if (!isRunning.getAndSet(true)) {
            isNeedRestart.set(false);
            executor().run(this);
        } else {
            isNeedRestart.set(true);
        }
    }

    // The thread executor by default; serial() overrides it with the serial executor.
    protected Executor executor() {
        return ExecutorModule.THREAD_EXECUTOR;
    }

    protected void onCancelled() {
    }

    protected void onDisposed() {
    }

    // Hook called after the last subscriber has left and the cached result has been cleared.
    protected void onNoReference() {
    }

    protected void onTaskComplete() {
    }

    protected boolean getNotifyForDescendants() {
        return false;
    }

    @Nullable
    protected Uri getNotificationUri() {
        return null;
    }

    protected boolean notificationStrictMode() {
        return false;
    }

    // With no URI to watch, nothing can trigger a rerun, so each subscriber is cancelled after its
    // first delivery.
    protected boolean needRemoveOnDeliver() {
        return notificationUriPairs().isEmpty();
    }

    // A missing result becomes an error delivery. AsyncResult does not override hashCode, so
    // version records which instance was delivered.
    private void deliverResult() {
        if (result == null) {
            result = new AsyncResult<>(null, null,
                    new Exception("Result is null."));
        }
        version = result.hashCode();
        if (result.throwable == null) {
            deliverThen(result.data);
        } else {
            deliverError(result.throwable);
        }
        deliverFinalize();
    }

    // Delivers the cached result to one late subscriber without changing version.
    private void deliverResult(AsyncObj<T> obj) {
        if (result.throwable == null) {
            deliverThen(obj, result.data);
        } else {
            deliverError(obj, result.throwable);
        }
        deliverFinalize(obj);
    }

    private void deliverThen(T data) {
        for (AsyncObj<T> obj : activeObj)
            deliverThen(obj, data);
    }

    private void deliverThen(AsyncObj<T> obj, T data) {
        Then<T> then = obj.then;
        if (then != null)
            try {
                then.then(data);
            } catch (RuntimeException ignore) {
            }
    }

    private void deliverError(Throwable th) {
        for (AsyncObj<T> obj : activeObj)
            deliverError(obj, th);
    }

    private void deliverError(AsyncObj<T> obj, Throwable th) {
        Error error = obj.error;
        if (error != null)
            error.error(th);
    }

    private void deliverFinalize() {
        for (AsyncObj<T> obj : activeObj)
            deliverFinalize(obj);
    }

    // Stamps the subscriber with the delivered version so resume(obj) skips it; cancelling here
    // can empty allObj, and onDone checks for that.
    private void deliverFinalize(AsyncObj<T> obj) {
        Runnable finalize = obj.finalize;
        if (finalize != null)
            finalize.run();
        obj.version = version;
        if (needRemoveOnDeliver() || obj.isOneShot)
            obj.cancel();
    }

    // Reruns now while resumed; otherwise marks the task dirty so the next resume reruns it.
    @Override
    public void onChange() {
        if (isResumed.get())
            execute();
        else
            isDirty.set(true);
    }

    @Override
    public final void onDispose() {
        // Sets the flag before onChange so the rerun calls onDisposed first.
        isDisposed.set(true);
        onChange();
    }

    // Creates the observer once and re-arms it on later activations. In strict mode it reacts only
    // to URIs exactly equal to the registered ones, so a child of a watched URI is ignored.
    private void registerContentObserver() {
        List<Pair<Uri, Boolean>> uriPairs = notificationUriPairs();
        if (uriPairs.isEmpty())
            return;
        if (observer == null) {
            Set<String> strictModeUris = null;
            if (notificationStrictMode()) {
                strictModeUris = new HashSet<>(uriPairs.size());
                for (Pair pair : uriPairs) strictModeUris.add(
                        ((Uri) pair.first).toString());
            }
            observer = new DataBaseObserver(this, strictModeUris);
        } else if (observer.isActive()) {
            return;
        } else {
            observer.activate(this);
        }
        for (Pair pair : uriPairs) {
            // Pairs with a null URI or flag are skipped rather than registered.
            if (pair.first == null || pair.second == null)
                continue;
            Uri uri = (Uri) pair.first;
            Boolean notifyForDescendants = (Boolean) pair.second;
            RootModule.getContext().getContentResolver()
                    .registerContentObserver(uri, notifyForDescendants, observer);
        }
        // Recorded so a database dispose reaches this task.
        allObservers.put(observer, null);
    }

    // One call unregisters from every URI; the observer object is kept and reactivated on the next
    // registration.
    private void unregisterContentObserver() {
        if (observer == null)
            return;
        RootModule.getContext().getContentResolver()
                .unregisterContentObserver(observer);
        allObservers.remove(observer);
        observer.inactivate();
    }

    // Synchronized so concurrent first calls from worker and main threads create a single handler.
    private static Handler getHandler() {
        synchronized (Async.class) {
            if (handler == null)
                handler = new InternalHandler(Looper.getMainLooper());
            return handler;
        }
    }

    @SuppressWarnings("unchecked")
    private void postResult(T data, Throwable throwable) {
        getHandler().obtainMessage(MESSAGE_POST_RESULT, new AsyncResult(this, data, throwable))
                .sendToTarget();
    }

    // Empty when there is no notification URI, otherwise one pair of the URI and the descendants
    // flag.
    private List<Pair<Uri, Boolean>> notificationUriPairs() {
        if (notificationUriPairs == null) {
            Uri notificationUri = getNotificationUri();
            if (notificationUri == null) {
                notificationUriPairs = Collections.emptyList();
            } else {
                notificationUriPairs = new ArrayList<>(1);
                notificationUriPairs.add(new Pair(
                        notificationUri, getNotifyForDescendants()));
            }
        }
        return notificationUriPairs;
    }

    boolean isRunning() {
        return isRunning.get();
    }

    protected boolean isCanceled() {
        return allObj.isEmpty();
    }

    // Wraps a supplier in an anonymous Async on the thread executor; its subscribers start at
    // RESUMED.
    public static <Return> Builder<Return> launch(Supplier<Return> method) {
        return new Builder<Return>(new Async<Return>() {
            @WorkerThread
            @NonNull
            @Override
            protected Return task() {
                return method.get();
            }
        });
    }

    // Same as launch, but resumeOnStarted true lets subscribers start at STARTED instead of
    // RESUMED.
    public static <Return> Builder<Return> launch(Supplier<Return> method, boolean resumeOnStarted) {
        return new Builder<>(new Async<Return>() {
            @WorkerThread
            @NonNull
            @Override
            protected Return task() {
                return method.get();
            }
        }, resumeOnStarted);
    }

    // Like launch, but runs on the serial executor.
    public static <Return> Builder<Return> serial(Supplier<Return> method) {
        return new Builder<Return>(new Async<Return>() {
            @WorkerThread
            @NonNull
            @Override
            protected Return task() {
                return method.get();
            }

            @Override
            protected Executor executor() {
                return ExecutorModule.SERIAL_EXECUTOR;
            }
        });
    }

    // Dispatches changes on the main looper. A null callback marks it inactive, so it ignores
    // changes until activate sets a callback again.
    static final class DataBaseObserver extends ContentObserver {
        private final Set<String> uris;
        private DataBaseObserverCallback callback;

        private DataBaseObserver(DataBaseObserverCallback callback, Set<String> uris) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
            this.uris = uris;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (callback == null)
                return;
            // With no strict set, or when no URI is reported, any change counts.
            if (uris == null || uri == null || uris.contains(uri.toString()))
                callback.onChange();
        }

        private void activate(DataBaseObserverCallback callback) {
            this.callback = callback;
        }

        private void inactivate() {
            callback = null;
        }

        boolean isActive() {
            return callback != null;
        }
    }

    // Main-looper handler shared by all instances; it routes finished runs to onDone and dispose
    // notices to observers.
    private static class InternalHandler extends Handler {
        private InternalHandler(@Nullable Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            internalHandleMessage(msg);
        }

        @SuppressWarnings("unchecked")
        private <T> void internalHandleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    final AsyncResult<T> result = CommonUtil.uncheckedCast(msg.obj);
                    result.async.onDone(result.data, result.throwable);
                    break;
                case MESSAGE_DB_DISPOSED:
                    for (final DataBaseObserver observer : allObservers.keySet())
                        observer.callback.onDispose();
            }
        }
    }

    // Used both as the message payload, with async set, and as the cached result, with async null.
    private static class AsyncResult<Data> {
        final Async<Data> async;
        final Data data;
        final Throwable throwable;

        private AsyncResult(Data data, Throwable throwable) {
            this(null, data, throwable);
        }

        AsyncResult(Async<Data> async, Data data, Throwable throwable) {
            this.async = async;
            this.data = data;
            this.throwable = throwable;
        }
    }

    // Each Builder owns one AsyncObj; callbacks and the lifecycle must be set before subscribe(),
    // which reads them.
    public static class Builder<Data> implements Task {

        private final AsyncObj<Data> asyncObj;

        public Builder(Async<Data> executer) {
            this(executer, false);
        }

        public Builder(Async<Data> executer, boolean resumeOnStarted) {
            asyncObj = new AsyncObj<Data>(executer, resumeOnStarted);
        }

        public Builder<Data> activateOnStart(boolean resumeOnStarted) {
            asyncObj.resumeOnStarted = resumeOnStarted;
            return this;
        }

        public Builder<Data> on(LifecycleOwner owner) {
            this.asyncObj.lifecycle = owner.getLifecycle();
            return this;
        }

        public Builder<Data> then(Then<Data> then) {
            asyncObj.then = then;
            return this;
        }

        public Builder<Data> error(Error error) {
            asyncObj.error = error;
            return this;
        }

        public Builder<Data> finalize(Runnable finalize) {
            asyncObj.finalize = finalize;
            return this;
        }

        /**
         * Marks the subscription one-shot without subscribing; the returned Task is this builder.
         */
        public Task toOneShotTask() {
            asyncObj.isOneShot = true;
            return this;
        }

        /**
         * Subscribes so the subscriber is cancelled after its first delivery.
         */
        public Subscription once() {
            asyncObj.isOneShot = true;
            return subscribe();
        }

        public Subscription subscribe() {
            return asyncObj.subscribe();
        }
    }
}
