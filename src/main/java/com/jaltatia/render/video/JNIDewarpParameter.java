/*
 * Owns a native dewarp parameter object created in the constructor, exposes its pointer, and reads
 * width and height back from native memory; finalization frees it.
 */
package com.jaltatia.render.video;

public class JNIDewarpParameter {
    private final boolean borrowed;
    private final long nativePointer;

    private native long nativeConstruct();

    private native void nativeFinalize(long pointer);

    private native int nativeGetHeightPre(long pointer);

    private native int nativeGetWidthPre(long pointer);

    public long getNativePointer() {
        return this.nativePointer;
    }

    protected void finalize() throws Throwable {
        // A borrowed pointer is left for its owner to free; the constructor shown always sets
        // borrowed to false.
        if (!this.borrowed) {
            nativeFinalize(this.nativePointer);
        }
        super.finalize();
    }

    public JNIDewarpParameter() {
        this.nativePointer = nativeConstruct();
        this.borrowed = false;
    }

    public int getWidthPre() {
        return nativeGetWidthPre(this.nativePointer);
    }

    public int getHeightPre() {
        return nativeGetHeightPre(this.nativePointer);
    }
}
