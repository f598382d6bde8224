/*
 * Gives a child lifecycle that follows its parent owner but reaches STARTED only while both the
 * parent is started and `setActive(true)` has been called. The parent's CREATE and DESTROY events
 * pass straight through. START and STOP are held back or replayed according to the `isActive` and
 * `canStart` flags. The child never receives resume or pause events.
 */
package com.ralvevo.naroureader.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class ActiveLifecycleOwner implements LifecycleOwner, LifecycleEventObserver {
    private final LifecycleRegistry registry;
    private boolean isActive;
    private boolean canStart;

    public ActiveLifecycleOwner(LifecycleOwner owner) {
        this.registry = new LifecycleRegistry(owner);
        owner.getLifecycle().addObserver(this);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return this.registry;
    }

    /**
     * Returns 1 when this call starts the child, -1 when it stops it, and 0 when the flag is
     * unchanged or the parent is not started.
     */
    public int setActive(boolean active) {
        // activeの時のonStart/onStopのみ実行する。
        if (this.isActive == active) {
            return 0;
        }
        this.isActive = active;
        // While the parent is stopped, the new flag is only stored; the next parent ON_START
        // forwards it.
        if (!this.canStart) {
            return 0;
        }
        if (active) {
            this.registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            return 1;
        } else {
            this.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            return -1;
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_DESTROY:
                // 即時適用
                this.registry.handleLifecycleEvent(event);
                return;
            case ON_START:
                // `canStart` is true between the parent's ON_START and ON_STOP; STOP is forwarded
                // only when active, matching a START that was forwarded.
                this.canStart = true;
                break;
            case ON_STOP:
                this.canStart = false;
                break;
            default:
                return;
        }
        if (!this.isActive) {
            return;
        }
        this.registry.handleLifecycleEvent(event);
    }
}
