/*
 * Java side of a native frame queue: each operation passes the stored native pointer to a matching
 * native method and returns its result unchanged. The wrapper either creates its own native queue
 * or wraps a pointer obtained elsewhere, and only a self-created queue is freed when the garbage
 * collector finalizes the wrapper. Append, advance, size and ready- or consumed-frame lookups run
 * natively, as do producer and consumer notifications over a mutex pointer supplied through
 * setCondMutex.
 */
package com.jaltatia.render.frame;

public class JNITPAVFrameQueue implements TPAVFrameQueue {
    // Set when the queue wraps an existing native pointer; finalize then leaves it alone.
    private final boolean borrowed;
    /**
     * Fixed at construction and read by every call, so a borrowed pointer has to stay valid for as
     * long as this wrapper is used.
     */
    private final long nativePointer;

    public JNITPAVFrameQueue() {
        // Native construction with capacity 20 and limit -1; this wrapper owns the result.
        this.nativePointer = nativeConstruct(20, -1);
        this.borrowed = false;
    }

    /**
     * Wraps an existing native queue without taking ownership, so finalize leaves it for its owner
     * to release.
     */
    public JNITPAVFrameQueue(long nativePointer) {
        this.nativePointer = nativePointer;
        this.borrowed = true;
    }

    private native long nativeConstruct(int capacity, int limit);

    private native void nativeFinalize(long pointer);

    private native boolean nativeReset(long pointer);

    private native int nativeGetSize(long pointer);

    private native TPAVFrame nativeAppendPos(long pointer, int position);

    private native boolean nativeAppend(long pointer);

    private native boolean nativeAdvance(long pointer);

    private native boolean nativeAdvanceAfter(long pointer, long framePointer);

    private native int nativeNumberFrames(long pointer);

    private native TPAVFrame nativeLastReadyFrame(long pointer);

    private native TPAVFrame nativeFirstReadyFrame(long pointer);

    private native TPAVFrame nativeLatestConsumedFrame(long pointer);

    private native TPAVFrame nativeFirstFrame(long pointer);

    private native void nativeSetCondMutex(long pointer, long mutexPointer);

    private native void nativeNotifyConsumer(long pointer);

    private native void nativeNotifyProducer(long pointer);

    public long getNativePointer() {
        return this.nativePointer;
    }

    public void setCondMutex(long mutexPointer) {
        nativeSetCondMutex(this.nativePointer, mutexPointer);
    }

    public void notifyConsumer() {
        nativeNotifyConsumer(this.nativePointer);
    }

    public void notifyProducer() {
        nativeNotifyProducer(this.nativePointer);
    }

    public boolean advance() {
        return nativeAdvance(this.nativePointer);
    }

    public boolean advanceAfter(TPAVFrame tpavFrame) {
        // Passes the frame's native AVFrame pointer rather than the wrapper, so a null frame
        // throws NullPointerException before any native call is made.
        return nativeAdvanceAfter(this.nativePointer, tpavFrame.getNativeAVFramePointer());
    }

    public TPAVFrame firstFrame() {
        return nativeFirstFrame(this.nativePointer);
    }

    public TPAVFrame firstReadyFrame() {
        return nativeFirstReadyFrame(this.nativePointer);
    }

    public TPAVFrame lastReadyFrame() {
        return nativeLastReadyFrame(this.nativePointer);
    }

    public boolean reset() {
        return nativeReset(this.nativePointer);
    }

    public int getSize() {
        return nativeGetSize(this.nativePointer);
    }

    public TPAVFrame appendPos(int position) {
        return nativeAppendPos(this.nativePointer, position);
    }

    public TPAVFrame latestConsumedFrame() {
        return nativeLatestConsumedFrame(this.nativePointer);
    }

    public boolean append() {
        return nativeAppend(this.nativePointer);
    }

    public int numberFrames() {
        return nativeNumberFrames(this.nativePointer);
    }

    protected void finalize() throws Throwable {
        try {
            // Skipping borrowed pointers keeps a queue owned elsewhere from being freed while its
            // owner still uses it.
            if (!this.borrowed) {
                nativeFinalize(this.nativePointer);
            }
        } finally {
            // In finally, so the superclass finalizer runs even if the native release throws.
            super.finalize();
        }
    }
}
