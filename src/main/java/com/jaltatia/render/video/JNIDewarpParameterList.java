/*
 * Releases its native dewarp parameter list when the garbage collector finalizes the wrapper.
 */
package com.jaltatia.render.video;

public class JNIDewarpParameterList {
    private long nativePointer;

    private native void nativeFinalize(long pointer);

    protected void finalize() throws Throwable {
        nativeFinalize(this.nativePointer);
        super.finalize();
    }
}
