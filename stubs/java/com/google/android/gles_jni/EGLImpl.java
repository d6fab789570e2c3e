/*
 * Stand-in for the GPU driver behind EGL10, used by the tests and the example. Robolectric's sandbox
 * never loads javax.* classes itself, so EGLContext.getEGL() comes from the plain class path and
 * builds this class, which stands there before the framework's EGLImpl; no Robolectric shadow
 * reaches it. EGLContextImpl beside it stands in for the framework's, which loads GL natives. It hands out plain handles for the display, config, context and surfaces that
 * EglHelper asks for, and draws nothing.
 */
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Unlike real EGL, every call EglHelper makes succeeds without a driver: one shared display
 * whatever the native display, version 1.4, one config whatever the attributes, and new handle
 * numbers for contexts and surfaces.
 */
public class EGLImpl implements EGL10 {
    private static final AtomicLong handles = new AtomicLong(1);
    private final EGLDisplay display = new EGLDisplayImpl(1);

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return display;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    // One config matches every request.
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
        // A real driver counts only the configs that match the attributes; here the count is
        // always one.
        count[0] = 1;
        if (configs != null && size > 0) {
            configs[0] = new EGLConfigImpl(1);
        }
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
        return new EGLContextImpl(handles.incrementAndGet());
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public int eglGetError() {
        // Real EGL reports the last call's error; this always reports success.
        return EGL_SUCCESS;
    }

    // EGL10 calls that EglHelper does not make.

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object target) {
        // These calls throw UnsupportedOperationException here, where real EGL answers them.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglReleaseThread() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglWaitGL() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw new UnsupportedOperationException();
    }
}
