/*
 * Back-press callback whose enabled state is the AND of a caller-set active flag and whether its
 * lifecycle owner is resumed, so it intercepts back presses only while both hold. attach registers
 * it both as a lifecycle observer and with the dispatcher. handleOnBackPressed is empty, so while
 * enabled a back press is consumed with no action.
 */
package com.ralvevo.naroureader;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class LifecycleManagedBackPressedCallback extends OnBackPressedCallback implements DefaultLifecycleObserver {
    /**
     * Starts false even though the constructor enables the callback when isActive is true. The
     * first setResumed or setActive call recomputes enabled from both flags.
     */
    private boolean isResumed;
    private boolean isActive;

    public LifecycleManagedBackPressedCallback(boolean isActive) {
        super(isActive);
        this.isActive = isActive;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        setResumed(true);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        setResumed(false);
    }

    public void setResumed(boolean isResumed) {
        this.isResumed = isResumed;
        super.setEnabled(isActive && isResumed);
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
        super.setEnabled(isResumed && isActive);
    }

    public void attach(@NonNull OnBackPressedDispatcher onBackPressedDispatcher, @NonNull LifecycleOwner owner) {
        // Adding the observer replays lifecycle events up to the current state, so onResume runs
        // at once if the owner is already resumed.
        owner.getLifecycle().addObserver(this);
        onBackPressedDispatcher.addCallback(owner, this);
    }

    @Override
    public void handleOnBackPressed() {

    }
}
