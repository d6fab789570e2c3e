package com.jaltatia.render.util;

/**
 * Native byte buffer. getInt and getDouble read on from where the last read ended.
 */
public class TPByteArrayJNI implements TPByteArray {
    // Set when the buffer wraps an existing native pointer; finalize then leaves it alone.
    private final boolean borrowed;
    private final long nativePointer;
    private final int size;
    private int readOffset = 0;

    private native long nativeConstruct(int size);

    private native void nativeFinalize(long pointer);

    private native void nativePutObject(long pointer, long srcPointer, int length);

    private native int nativeGetInt(long pointer, int offset);

    private native double nativeGetDouble(long pointer, int offset);

    /**
     * Allocates a zeroed native buffer, which this object frees when finalized.
     */
    public TPByteArrayJNI(int size) {
        this.nativePointer = nativeConstruct(size);
        this.size = size;
        this.borrowed = false;
    }

    /**
     * Wraps a buffer created elsewhere; its owner keeps it alive and frees it.
     */
    public TPByteArrayJNI(long nativePointer, int size) {
        this.nativePointer = nativePointer;
        this.size = size;
        this.borrowed = true;
    }

    @Override
    public int size() {
        return this.size;
    }

    public long getBufferPointer() {
        return this.nativePointer;
    }

    /**
     * Copies length bytes from srcPointer to the start of this buffer, at most its size.
     */
    public void putObject(long srcPointer, int length) {
        nativePutObject(this.nativePointer, srcPointer, Math.min(length, this.size));
    }

    public int getInt() {
        int value = nativeGetInt(this.nativePointer, readOffset);
        readOffset += 4;
        return value;
    }

    public double getDouble() {
        double value = nativeGetDouble(this.nativePointer, readOffset);
        readOffset += 8;
        return value;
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
