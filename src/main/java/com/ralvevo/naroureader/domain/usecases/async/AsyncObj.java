/*
 * Binds one subscriber's callbacks to an Async and to an optional lifecycle, turning lifecycle
 * events and manual pause and resume calls into Async.resume and Async.pause. canStart follows
 * STARTED/STOPPED or RESUMED/PAUSED depending on resumeOnStarted, and isTemporaryPaused follows
 * the manual calls. updateObservingState activates only when both allow it, and isActive keeps a
 * repeated state from being forwarded twice. cancel, onDestroy and one-shot delivery all end in
 * remove, which detaches everything and nulls async.
 */
package com.ralvevo.naroureader.domain.usecases.async;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("TypeParameterHidesVisibleType")
public class AsyncObj<T> implements Subscription, DefaultLifecycleObserver {

    /**
     * Static strong references to every subscribed object until remove().
     */
    private static final List<AsyncObj<?>> sHolder = new CopyOnWriteArrayList<>();
    Lifecycle lifecycle;
    Then<T> then;
    Error error;
    Runnable finalize;
    boolean isOneShot;
    /**
     * Version of the result this subscriber last received, compared by Async.resume(obj).
     */
    int version;
    private Async<T> async;
    private boolean canStart;
    private boolean isActive;
    private boolean isTemporaryPaused;
    boolean resumeOnStarted;

    AsyncObj(Async<T> async, boolean resumeOnStarted) {
        this.async = async;
        this.resumeOnStarted = resumeOnStarted;
    }

    Subscription subscribe() {
        add();
        return this;
    }

    /**
     * Without a lifecycle it starts at once; with one, it starts only if the state already reaches
     * the threshold, otherwise the matching lifecycle callback starts it later.
     */
    private void add() {
        if (async == null)
            return;
        if (!sHolder.contains(this)) {
            sHolder.add(this);
            if (lifecycle != null)
                lifecycle.addObserver(this);
        }
        async.addObserver(this);
        Lifecycle.State state = resumeOnStarted
                ? Lifecycle.State.STARTED : Lifecycle.State.RESUMED;
        if (lifecycle == null || lifecycle.getCurrentState()
                .isAtLeast(state)) {
            canStart = true;
            updateObservingState();
        }
    }

    /**
     * Disposes the async's cached data and drops references; a second call finds async null and
     * skips that part.
     */
    void remove() {
        sHolder.remove(this);
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
            lifecycle = null;
        }
        if (async != null) {
            async.removeObserver(this);
            async.disposeResult();
            async = null;
        }
        then = null;
        error = null;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (resumeOnStarted) {
            canStart = true;
            updateObservingState();
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        onResume();
    }

    private void onResume() {
        if (!resumeOnStarted) {
            canStart = true;
            updateObservingState();
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        if (!resumeOnStarted) {
            canStart = false;
            updateObservingState();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (resumeOnStarted) {
            canStart = false;
            updateObservingState();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        this.cancel();
    }

    @Override
    public boolean isRunning() {
        return async != null && async.isRunning();
    }

    @Override
    public void resume() {
        isTemporaryPaused = false;
        updateObservingState();
    }

    @Override
    public void pause() {
        isTemporaryPaused = true;
        updateObservingState();
    }

    @Override
    public void cancel() {
        if (async != null) {
            async.onCancelled();
        }
        remove();
    }

    /**
     * Forwards only real transitions, so Async's active list gets each object once.
     */
    private void resumeObserving() {
        if (isActive)
            return;
        isActive = true;
        if (async != null)
            async.resume(this);
    }

    private void pauseObserving() {
        if (!isActive)
            return;
        isActive = false;
        if (async != null)
            async.pause(this);
    }

    /**
     * Both conditions must allow it: for example, a manual pause keeps the subscriber inactive
     * even after onResume sets canStart.
     */
    private void updateObservingState() {
        if (canStart && !isTemporaryPaused)
            resumeObserving();
        else pauseObserving();
    }
}
