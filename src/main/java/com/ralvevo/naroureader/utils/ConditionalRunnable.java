/*
 * Runs a Runnable whenever a state change leaves every registered key ready. Keys are fixed at
 * construction, and calls for any other key are ignored. Readiness is tracked per key, and the
 * check follows each accepted change, so the runnable can run more than once.
 */
package com.ralvevo.naroureader.utils;

import java.util.HashSet;

public class ConditionalRunnable {
    private final HashSet<Integer> keys;
    private final HashSet<Integer> ready;
    private final Runnable runnable;

    public ConditionalRunnable(Runnable runnable, int... keys) {
        this.runnable = runnable;
        this.keys = new HashSet<>(keys.length);
        for (int key : keys) {
            this.keys.add(key);
        }
        this.ready = new HashSet<>(keys.length);
    }

    public void setReady(int key) {
        setReady(key, false);
    }

    public void setReady(int key, boolean ignoreIfUnchanged) {
        setReady(key, true, ignoreIfUnchanged);
    }

    public void setNotReady(int key) {
        setNotReady(key, false);
    }

    public void setNotReady(int key, boolean ignoreIfUnchanged) {
        setReady(key, false, ignoreIfUnchanged);
    }

    /**
     * When ifDifferent is true, a call that would not change the key's state returns early and so
     * cannot rerun the runnable. When it is false, marking an already ready key ready again reruns
     * the runnable if all keys are ready.
     */
    public void setReady(int key, boolean ready, boolean ifDifferent) {
        if (!keys.contains(key)) {
            return;
        }

        if (ready) {
            if (this.ready.contains(key) && ifDifferent) {
                return;
            }

            this.ready.add(key);
        } else {
            if (!this.ready.contains(key) && ifDifferent) {
                return;
            }

            this.ready.remove(key);
        }

        if (isReady()) {
            runnable.run();
        }
    }

    public boolean isReady(int key) {
        return ready.contains(key);
    }

    public boolean isReady() {
        // Sizes can be compared because ready only ever holds keys from keys.
        return keys.size() == ready.size();
    }
}
