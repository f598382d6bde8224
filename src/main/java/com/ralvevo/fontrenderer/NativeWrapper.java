/*
 * Base for native-backed objects, whose finalizer calls destroy before the superclass finalizer
 * runs.
 */
package com.ralvevo.fontrenderer;

public abstract class NativeWrapper {
    private long mHandle = 0L;

    public abstract void destroy();

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }
}
