/*
 * Adapts the androidx Loader framework to the same then/error callback style. A subclass supplies
 * onCreateLoader, and LoaderAsync, acting as the LoaderCallbacks, forwards finished data or a
 * GracefulCursorLoader error to the callbacks held by its LoaderAsyncObj. Builder sets the
 * lifecycle, LoaderManager, loader id and callbacks, and subscribe() observes the lifecycle and
 * starts the loader. LoaderAsyncObj stops and restarts loading on pause and resume, and drops its
 * references on destroy.
 */
package com.ralvevo.naroureader.domain.usecases.async;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralvevo.naroureader.content.GracefulCursorLoader;

public abstract class LoaderAsync<T>
        implements LoaderManager.LoaderCallbacks<T> {

    /**
     * Created lazily and reused across reloads, so prepare edits the same bundle each time.
     */
    private Bundle args;
    private LoaderAsyncObj<T> asyncObj;

    @NonNull
    @Override
    public abstract Loader<T> onCreateLoader(int id, @Nullable Bundle args);

    /**
     * An error held by a GracefulCursorLoader takes precedence, and the data is not delivered.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<T> loader, T data) {
        if (loader instanceof GracefulCursorLoader) {
            final Throwable error = ((GracefulCursorLoader) loader).error;
            if (error != null) {
                deliverError(error);
                return;
            }
        }
        deliverThen(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<T> loader) {
        // Delivers null so subscribers stop using data from the reset loader.
        deliverThen(null);
    }

    public Bundle getArguments() {
        if (args == null)
            args = new Bundle();
        return args;
    }

    /**
     * Does nothing before a LoaderAsyncObj is bound or when no then callback is set.
     */
    private void deliverThen(T data) {
        if (asyncObj != null) {
            Then<T> then = asyncObj.then;
            if (then != null)
                then.then(data);
        }
    }

    private void deliverError(Throwable th) {
        if (asyncObj != null) {
            Error error = asyncObj.error;
            if (error != null)
                error.error(th);
        }
    }

    protected String taskIdentifyKey() {
        return Integer.toHexString(hashCode());
    }

    public static class LoaderAsyncObj<T>
            implements ReloadableTask, DefaultLifecycleObserver {

        LoaderAsync<T> async;
        Lifecycle lifecycle;
        Then<T> then;
        Error error;
        Prepare prepare;
        LoaderManager lm;
        int loaderId;

        /**
         * Links both ways so the loader callbacks can reach then and error.
         */
        LoaderAsyncObj(LoaderAsync<T> async) {
            this.async = async;
            async.asyncObj = this;
        }

        @Override
        public void reload() {
            startLoader();
        }

        /**
         * Destroys the loader only if one exists for this id.
         */
        @Override
        public void cancel() {
            if (lm.getLoader(loaderId) != null)
                lm.destroyLoader(loaderId);
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            resume();
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            pause();
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            if (lifecycle != null) {
                lifecycle.removeObserver(this);
            }
            async = null;
            lifecycle = null;
            lm = null;
        }

        /**
         * A missing or reset loader is skipped; stopLoading keeps the loader for a later resume.
         */
        public void pause() {
            Loader<?> loader = lm.getLoader(loaderId);
            if (loader == null || loader.isReset())
                return;
            loader.stopLoading();
        }

        /**
         * Restarts only a stopped loader; a started one is left alone so no duplicate load begins.
         */
        public void resume() {
            Loader<?> loader = lm.getLoader(loaderId);
            if (loader == null || loader.isReset() || loader.isStarted())
                return;
            loader.startLoading();
        }

        ReloadableTask subscribe() {
            if (lifecycle != null) {
                lifecycle.addObserver(this);
            }
            startLoader();
            return this;
        }

        // stop\destroy->create->start->resume
        void startLoader() {
            // prepare can fill the arguments before each load. A missing or reset loader is
            // created with initLoader; an existing one goes through restartLoader so the new
            // arguments take effect.
            if (async == null)
                return;
            Bundle args = async.getArguments();
            if (prepare != null)
                prepare.prepare(args);
            Loader<?> loader = lm.getLoader(loaderId);
            if (loader == null || loader.isReset())
                lm.initLoader(loaderId, args, this.async);
            else
                lm.restartLoader(loaderId, args, this.async);
        }
    }

    /**
     * on() must be called before subscribe(), because startLoader uses the LoaderManager and
     * loader id it sets.
     */
    public static class Builder<Data> {

        LoaderAsyncObj<Data> asyncObj;

        public Builder(LoaderAsync<Data> async) {
            asyncObj = new LoaderAsyncObj<>(async);
        }

        public Builder<Data> on(LifecycleOwner owner, LoaderManager lm, int loaderId) {
            this.asyncObj.lifecycle = owner.getLifecycle();
            this.asyncObj.lm = lm;
            this.asyncObj.loaderId = loaderId;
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

        public Builder<Data> prepare(Prepare prepare) {
            asyncObj.prepare = prepare;
            return this;
        }

        public ReloadableTask subscribe() {
            return asyncObj.subscribe();
        }
    }
}
