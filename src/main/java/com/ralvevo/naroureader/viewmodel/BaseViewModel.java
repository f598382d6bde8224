/*
 * A ViewModel base that keeps its data in a SavedStateHandle and also serves as its own
 * LifecycleOwner. The getState helpers read a key and, when the value is null or missing, store a
 * default and return it, so subclasses get lazily created state. ensureStates applies this to one
 * fixed key that holds a single state object. When registered as an observer of another owner, it
 * copies start, resume, pause and stop into its LifecycleRegistry, and it reaches ON_DESTROY when
 * the ViewModel is cleared. Factory pairs a ViewModel class with a function that builds it from
 * the app and a handle.
 */
package com.ralvevo.naroureader.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Supplier;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.RootModule;

import kotlin.jvm.functions.Function2;

public class BaseViewModel extends ViewModel
        implements LifecycleOwner, DefaultLifecycleObserver {

    /**
     * Keeps the target class alongside create; newInstance builds one from a two-argument
     * function, so no subclass has to be written.
     */
    public static abstract class Factory<T extends ViewModel> {
        final Class<T> modelClass;

        Factory(Class<T> modelClass) {
            this.modelClass = modelClass;
        }
        abstract T create(NarouReaderApp app, SavedStateHandle handle);
        public static <T extends ViewModel> Factory<T> newInstance(Class<T> clazz, Function2<NarouReaderApp, SavedStateHandle, T> init) {
            return new Factory<T>(clazz) {
                @Override
                T create(NarouReaderApp app, SavedStateHandle handle) {
                    return init.invoke(app, handle);
                }
            };
        }
    }

    public BaseViewModel(@NonNull SavedStateHandle handle) {
        stateHandle = handle;
    }

    /**
     * Field initializers run before the constructor body, so the registry already exists when
     * subclass constructors run.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    protected SavedStateHandle stateHandle;
    private static final String KEY_STATE_HOLDER = "KEY_STATE_HOLDER";

    protected <T> T getState(String key) {
        return stateHandle.get(key);
    }

    /**
     * The default is computed before the call, even when a stored value is returned; the Supplier
     * overload below computes it only when the key is missing or null.
     */
    protected <T> T getState(String key, T value) {
        T v = stateHandle.get(key);
        if (null == v) {
            stateHandle.set(key, value);
            v = value;
        }
        return v;
    }

    protected <T> T getState(String key, Supplier<T> initializer) {
        return getState(stateHandle, key, initializer);
    }

    /**
     * Static so it can be used with a handle when no instance is available; the supplier's result
     * is stored and then returned.
     */
    protected static <T> T getState(SavedStateHandle handle, String key, Supplier<T> initializer) {
        T v = handle.get(key);
        if (null == v) {
            v = initializer.get();
            handle.set(key, v);
        }
        return v;
    }

    /**
     * Every caller shares KEY_STATE_HOLDER, so a ViewModel can keep only one state object this
     * way.
     */
    protected <T> T ensureStates(Supplier<T> initializer) {
        return getState(KEY_STATE_HOLDER, initializer);
    }

    protected static <T> T ensureStates(SavedStateHandle handle, Supplier<T> initializer) {
        return getState(handle, KEY_STATE_HOLDER, initializer);
    }

    protected <T> void setState(String key, T value) {
        stateHandle.set(key, value);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Sends ON_DESTROY after the base cleanup, so observers tied to this lifecycle stop once
        // the ViewModel is cleared.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    protected Context getContext() {
        return RootModule.getContext();
    }
}
