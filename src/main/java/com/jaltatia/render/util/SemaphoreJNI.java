/*
 * Wraps a native semaphore created in the constructor: waits block on it, with or without a
 * timeout, signal releases it, and finalization frees the native object.
 */
package com.jaltatia.render.util;

public class SemaphoreJNI {
    /**
     * Exposed through getNativePointer so native code can share this semaphore; it stays valid
     * only until this wrapper is finalized.
     */
    private final long nativePointer;

    private native long nativeConstruct();

    private native void nativeFinalize(long pointer);

    private native void nativeSafeSignal(long pointer);

    private native void nativeTimedWait(long pointer, long timeout);

    private native void nativeWait(long pointer);

    public SemaphoreJNI() {
        this.nativePointer = nativeConstruct();
    }

    public long getNativePointer() {
        return this.nativePointer;
    }

    public void awaitSignal() {
        nativeWait(this.nativePointer);
    }

    public void timedAwait(long timeout) {
        nativeTimedWait(this.nativePointer, timeout);
    }

    public void signal() {
        nativeSafeSignal(this.nativePointer);
    }

    protected void finalize() throws Throwable {
        try {
            nativeFinalize(this.nativePointer);
        } finally {
            super.finalize();
        }
    }
}
