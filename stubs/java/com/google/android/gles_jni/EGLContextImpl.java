/*
 * Stand-in for the framework's EGL context handle, beside the EGLImpl stand-in (see there) on the
 * plain class path: the framework's loads GLImpl, whose natives are not here. Nothing draws, so
 * it has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    final long handle;

    public EGLContextImpl(long handle) {
        this.handle = handle;
    }

    @Override
    public GL getGL() {
        throw new UnsupportedOperationException();
    }
}
