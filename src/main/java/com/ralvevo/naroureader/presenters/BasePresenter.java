/*
 * Provides shared presenter plumbing: empty resume and pause hooks, a destroyed flag set by
 * onDestroy, and string lookup through the context from RootModule. It also stores one
 * Serializable state object in a Bundle as a byte array under a fixed key. Subclasses call
 * saveState from onSaveInstanceState and restoreStateHolder with the same bundle to get that
 * object back.
 */
package com.ralvevo.naroureader.presenters;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;

import java.io.Serializable;

abstract class BasePresenter implements Presenter {
    private static final String KEY_STATE_HOLDER = "KEY_BASE_STATE_HOLDER";

    /**
     * Volatile, so a thread other than the one that ran onDestroy still sees the latest value.
     */
    private volatile boolean isDestroyed;

    @Override
    public void  onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        this.isDestroyed = true;
    }

    boolean isDestroyed() {
        return isDestroyed;
    }

    Context getContext() {
        return RootModule.getContext();
    }

    String getString(@StringRes int resId, @Nullable Object... args) {
        return getContext().getString(resId, args);
    }


    public interface BaseView extends LifecycleOwner {
        Lifecycle getLifecycle();
    }

    void saveState(@NonNull Bundle outState, @NonNull Serializable state) {
        outState.putByteArray(KEY_STATE_HOLDER, SerializeUtil.toBytes(state));
    }

    <T> T restoreStateHolder (@Nullable Bundle savedInstanceState) {
        // Returns null when there is no bundle. The cast is unchecked, so T must match the type
        // given to saveState.
        return savedInstanceState == null ? null : CommonUtil.uncheckedCast(SerializeUtil.fromBytes(savedInstanceState.getByteArray(KEY_STATE_HOLDER)));
    }

}
