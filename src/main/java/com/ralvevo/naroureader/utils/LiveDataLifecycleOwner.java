/*
 * Derives a lifecycle from another owner, so LiveData bound to it is active only while the source
 * has reached a chosen state and the caller has marked it active. onStateChanged records in
 * canStart whether the source is at or above state, and setActive flips the caller's flag. The
 * registry is STARTED only when both hold; otherwise it sits at CREATED or below.
 */
package com.ralvevo.naroureader.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * 代理原始 LifecycleOwner 的状态：只有原始状态达到指定状态且处于可用状态时才进入 STARTED
 */
public class LiveDataLifecycleOwner implements LifecycleOwner, LifecycleEventObserver {

    private final LifecycleRegistry registry;
    private final Lifecycle.State state;

    private boolean isActive, canStart;

    public LiveDataLifecycleOwner(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.State state, boolean isActive) {
        registry = new LifecycleRegistry(lifecycleOwner);
        this.state = state;
        this.isActive = isActive;
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        Lifecycle.State targetState = event.getTargetState();
        // Reaching state starts the registry only if it is active; if it is inactive, the registry
        // keeps its current state. Falling below state caps the registry at CREATED, or follows
        // the source down to DESTROYED. For example, with state RESUMED, ON_PAUSE targets STARTED,
        // so the registry drops to CREATED.
        if (targetState.compareTo(state) >= 0) {
            canStart = true;
            if (isActive) registry.setCurrentState(Lifecycle.State.STARTED);
        } else {
            canStart = false;
            Lifecycle.State targetState1 = (targetState.compareTo(Lifecycle.State.CREATED) > 0)
                    ? Lifecycle.State.CREATED : targetState;
            registry.setCurrentState(targetState1);
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    /**
     * 确定 LifecycleOwner 是不是可用的
     * @param value 是否可用
     * @return {@code 1} : 状态发生改变，启动
     *         {@code -1} : 状态发生改变；停止
     *         {@code 0} : 状态没有发生改变
     */
    public int setActive(boolean value) {
        // A repeated value, or any change while the source is below state, returns 0 without
        // touching the registry. The flag is still stored, so the next rise to state honours it.
        if (isActive == value) return 0;
        isActive = value;
        if (!canStart) return 0;
        if (value) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            return 1;
        } else {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            return -1;
        }
    }
}
