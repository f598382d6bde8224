package com.ralvevo.naroureader;

import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * An action mode started through the host activity, which allows one reader action mode at a
 * time. Subclasses call super in onCreateActionMode and onDestroyActionMode.
 */
public abstract class ReaderActionMode implements ActionMode.Callback {

    /**
     * Implemented by activities that host reader action modes.
     */
    public interface Callback {
        /**
         * @return null when another reader action mode is running
         */
        ActionMode startReaderActionMode(ActionMode.Callback callback);

        void onCreateReaderActionMode();

        void onDestroyReaderActionMode();
    }

    protected final FragmentActivity activity;
    private ActionMode mode;
    /**
     * Set when the lifecycle owner given to the constructor is destroyed. The running mode is
     * finished then, and onDestroyActionMode can tell that from a user's close.
     */
    protected boolean viewDestroyed;

    public ReaderActionMode(FragmentActivity activity) {
        this.activity = activity;
    }

    public ReaderActionMode(FragmentActivity activity, LifecycleOwner owner) {
        this(activity);
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                viewDestroyed = true;
                finishActionMode();
            }
        });
    }

    /**
     * @return false when the mode is already running or the activity refused to start it
     */
    public boolean startActionMode() {
        if (isStarted()) return false;
        return null != ((Callback) activity).startReaderActionMode(this);
    }

    public void finishActionMode() {
        if (null != mode) mode.finish();
    }

    public boolean isStarted() {
        return null != mode;
    }

    public void setTitle(int count) {
        setTitle(String.valueOf(count));
    }

    public void setTitle(String title) {
        if (null != mode) mode.setTitle(title);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        this.mode = mode;
        ((Callback) activity).onCreateReaderActionMode();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        this.mode = null;
        ((Callback) activity).onDestroyReaderActionMode();
    }
}
