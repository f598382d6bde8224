/*
 * Wraps a LiveData value so it is handled at most once, even when LiveData delivers it again, for
 * example after an observer subscribes again. set and post wrap non-null results and publish them.
 * The observe helpers register observers that consume the event, optionally waiting until the
 * owner reaches a given lifecycle state, and return the observer so removeObserver can detach it
 * later. observeOnlyResumedLifecycleOwner gives a derived owner that is active only while the
 * original owner is resumed.
 */
package com.ralvevo.naroureader.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

@SuppressWarnings("unused")
public class Event<T> {
    /**
     * Null results are dropped and never published. set uses setValue, which LiveData requires on
     * the main thread, while post uses postValue from any thread.
     */
    public static <T> void set(@NonNull MutableLiveData<Event<T>> userResult, @Nullable T result) {
        if (result == null) return;
        userResult.setValue(new Event<>(result));
    }

    public static <T> void post(@NonNull MutableLiveData<Event<T>> userResult, @Nullable T result) {
        if (result == null) return;
        userResult.postValue(new Event<>(result));
    }

    private T data;

    public Event(T data) {
        this.data = data;
    }

    /**
     * Takes and clears the value under the lock, so only the first caller receives a non-null
     * value. Later calls, or an event built with null, do nothing.
     */
    public void consume(@NonNull Consumer<T> consumer) {
        T data;
        synchronized (this) {
            data = this.data;
            this.data = null;
        }
        if (data == null) return;
        consumer.accept(data);
    }

    public static <T> Observer<Event<T>> observe(@NonNull LiveData<Event<T>> result,
                                                 @NonNull LifecycleOwner lifecycleOwner,
                                                 @NonNull Consumer<T> consumer) {
        return internalObserve(result, lifecycleOwner,
                event -> event.consume(consumer));
    }

    public static <F, S> Observer<Event<Pair<F, S>>> observe(@NonNull LiveData<Event<Pair<F, S>>> result,
                                                             @NonNull LifecycleOwner lifecycleOwner,
                                                             @NonNull PairConsumer<F, S> consumer) {
        return internalObserve(result, lifecycleOwner,
                event -> event.consume(pair -> consumer.accept(pair.first, pair.second)));
    }

    /**
     * 事件将滞后直到进入 {@code state}状态评估。
     */
    public static <F, S> Observer<Event<Pair<F, S>>> observe(@NonNull LiveData<Event<Pair<F, S>>> result,
                                                             @NonNull LifecycleOwner lifecycleOwner,
                                                             @NonNull Lifecycle.State state,
                                                             @NonNull PairConsumer<F, S> consumer) {
        return internalObserve(result, lifecycleOwner,
                event -> {
                    // When the owner is below state, the event is left unconsumed instead of being
                    // used up, and is handled once the owner reaches state.
                    Lifecycle lifecycle = lifecycleOwner.getLifecycle();
                    if (!lifecycle.getCurrentState().isAtLeast(state)) {
                        // If the owner is destroyed before reaching state, this observer removes
                        // itself and the event is never consumed.
                        lifecycle.addObserver(new LifecycleEventObserver() {
                            @Override
                            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event e) {
                                if (source.getLifecycle().getCurrentState().isAtLeast(state)) {
                                    source.getLifecycle().removeObserver(this);
                                    event.consume(pair -> consumer.accept(pair.first, pair.second));
                                } else if (e == Lifecycle.Event.ON_DESTROY) {
                                    source.getLifecycle().removeObserver(this);
                                }
                            }
                        });
                        return;
                    }
                    event.consume(pair -> consumer.accept(pair.first, pair.second));
                });
    }

    /**
     * Binds the observer to lifecycleOwner and returns the same instance, so callers can pass it
     * to removeObserver.
     */
    private static <T> Observer<Event<T>> internalObserve(@NonNull LiveData<Event<T>> result,
                                                          @NonNull LifecycleOwner lifecycleOwner,
                                                          @NonNull Observer<Event<T>> observer) {
        result.observe(lifecycleOwner, observer);
        return observer;
    }

    public static <T> void removeObserver(@NonNull LiveData<Event<T>> result,
                                          @Nullable Observer<Event<T>> observer) {
        if (observer == null) return;
        result.removeObserver(observer);
    }

    /**
     * @param lifecycleOwner 将代理观察的原始 lifecycle owner。
     * @return 一个只在原始 lifecycle owner 处于 RESUMED 期间才处于活动状态的新的 lifecycle owner
     */
    public static LifecycleOwner observeOnlyResumedLifecycleOwner(@NonNull LifecycleOwner lifecycleOwner) {
        return new ObserveOnlyResumedLifecycleOwner(lifecycleOwner);
    }

    /**
     * Mirrors the original owner's events into its own registry, but ignores ON_START and ON_STOP
     * and turns ON_PAUSE into ON_STOP. The registry therefore reaches STARTED and RESUMED only on
     * ON_RESUME and drops to CREATED on ON_PAUSE. LiveData observers bound to it are active only
     * while the original owner is resumed.
     */
    private static class ObserveOnlyResumedLifecycleOwner implements LifecycleOwner, LifecycleEventObserver {

        private final LifecycleRegistry registry;

        ObserveOnlyResumedLifecycleOwner(@NonNull LifecycleOwner lifecycleOwner) {
            registry = new LifecycleRegistry(lifecycleOwner);
            // Registering with the original owner replays its current state as catch-up events,
            // and these feed onStateChanged.
            lifecycleOwner.getLifecycle().addObserver(this);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            //noinspection SwitchIntDef
            switch (event) {
                case ON_START:
                    // fall through
                case ON_STOP:
                    break;
                case ON_PAUSE:
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    break;
                default:
                    registry.handleLifecycleEvent(event);
                    break;
            }
        }
    }
}
