package com.jaltatia.render.frame;

import java.nio.ByteBuffer;

/**
 * Java view of a native frame. The fields are copied from the native frame when this object is
 * made or refilled; syncToNative writes them back. audioStream reads the native frame's data.
 */
public class TPAVFrame {
    // Set when the frame belongs to a native queue; finalize then leaves it alone.
    private final boolean borrowed;
    private final long nativePointer;

    public int format;
    public int width;
    public int height;
    public int linesize;
    public int numberOfBits;
    public int numberOfChannels;
    public int numberSamples;
    public int samplingFrequency;
    public int ptsTimeScale;
    public int timeScale;
    public long pts;
    public long time;
    public long utc;
    public ByteBuffer audioStream;

    private native long nativeConstruct();

    private native void nativeFinalize(long pointer);

    private native void nativeSyncToNative(long pointer);

    private native void nativeRefFrom(long pointer, long otherPointer);

    /**
     * Owns an empty native frame, which this object frees when finalized.
     */
    public TPAVFrame() {
        this.nativePointer = nativeConstruct();
        this.borrowed = false;
    }

    /**
     * Used by native layer: wraps a frame that a native queue holds.
     */
    private TPAVFrame(long nativePointer) {
        this.nativePointer = nativePointer;
        this.borrowed = true;
    }

    public long getNativeAVFramePointer() {
        return this.nativePointer;
    }

    public void syncToNative() {
        nativeSyncToNative(this.nativePointer);
    }

    /**
     * Makes this frame hold a copy of the other's fields and data, so it stays valid after the
     * other frame leaves its queue.
     */
    public void RefFrom(TPAVFrame other) {
        nativeRefFrom(this.nativePointer, other.nativePointer);
    }

    protected void finalize() throws Throwable {
        try {
            if (!this.borrowed) {
                nativeFinalize(this.nativePointer);
            }
        } finally {
            super.finalize();
        }
    }
}
