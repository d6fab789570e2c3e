/*
 * Sets up an OpenGL ES 2 rendering target through the javax EGL10 API and keeps at most one
 * surface bound to a single context. initialize gets the default display, picks a config with RGBA
 * 8-8-8-8 and 16-bit depth, and creates an ES2 context for it. Surfaces are then created against
 * that config and made current with the context. The expected order of calls is initialize,
 * createWindowSurface, then makeCurrent and swapBuffers for each frame, releaseSurface, and
 * finally terminate.
 */
package com.jaltatia.render.video;

import android.opengl.EGL14;

import com.jaltatia.render.TPRenderLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.jetbrains.annotations.Nullable;

public class EglHelper {
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLConfig eglConfig;
    @Nullable
    private EGLSurface eglSurface;
    private EGLContext eglContext;
    /**
     * These sizes form the config request that initialize builds; no shown code changes them after
     * construction.
     */
    private int redSize = 8;
    private int greenSize = 8;
    private int blueSize = 8;
    private int alphaSize = 8;
    private int depthSize = 16;
    /**
     * EGL10 declares no ES2 renderable bit, so the EGL14 constant is used here, and initialize
     * pairs it with client version 2.
     */
    private int renderableType = EGL14.EGL_OPENGL_ES2_BIT;

    public EglHelper() {
    }

    // type 2 creates a pixmap surface, 3 a window surface, anything else a pbuffer surface
    private boolean createSurface(int type, Object object, int width, int height) {
        if (this.egl == null) {
            throw new RuntimeException("egl not initialized");
        } else if (this.eglDisplay == null) {
            throw new RuntimeException("eglDisplay not initialized");
        } else if (this.eglConfig == null) {
            throw new RuntimeException("mEglConfig not initialized");
        } else {
            // Any previous surface is unbound and destroyed first, so only one surface is ever
            // held and an old one is never left current.
            this.destroySurface();
            // Width and height reach only the pixmap and pbuffer cases. The window case passes
            // null attributes, so the -1, -1 from createWindowSurface have no effect.
            int[] attributeList = new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE};
            switch (type) {
                case 2:
                    this.eglSurface = this.egl.eglCreatePixmapSurface(this.eglDisplay, this.eglConfig, object, attributeList);
                    break;
                case 3:
                    this.eglSurface = this.egl.eglCreateWindowSurface(this.eglDisplay, this.eglConfig, object, null);
                    break;
                default:
                    this.eglSurface = this.egl.eglCreatePbufferSurface(this.eglDisplay, this.eglConfig, attributeList);
            }

            if (this.eglSurface != null && this.eglSurface != EGL10.EGL_NO_SURFACE) {
                // On success the new surface is bound to the context for both drawing and reading,
                // and that result is what the method returns.
                return this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
            } else {
                // eglGetError also clears the pending error. Only a bad native window is logged;
                // any other failure just returns false.
                if (this.egl.eglGetError() == EGL10.EGL_BAD_NATIVE_WINDOW) {
                    TPRenderLog.e("EglHelper", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                }

                return false;
            }
        }
    }

    private void destroySurface() {
        if (this.eglSurface != null && this.eglSurface != EGL10.EGL_NO_SURFACE) {
            // The surface is unbound from the context before it is destroyed, and the field is
            // nulled so that repeated calls do nothing.
            this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
            this.eglSurface = null;
        }

    }

    public int initialize() {
        this.egl = (EGL10) EGLContext.getEGL();
        this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        this.egl.eglInitialize(this.eglDisplay, version);
        int[] configSpec = new int[]{EGL10.EGL_RED_SIZE, this.redSize, EGL10.EGL_GREEN_SIZE, this.greenSize, EGL10.EGL_BLUE_SIZE, this.blueSize, EGL10.EGL_ALPHA_SIZE, this.alphaSize, EGL10.EGL_DEPTH_SIZE, this.depthSize, EGL10.EGL_RENDERABLE_TYPE, this.renderableType, EGL10.EGL_NONE};
        int[] numConfig = new int[1];
        // The first call only counts matching configs. The second fills an array of that size, and
        // the first entry is used.
        this.egl.eglChooseConfig(this.eglDisplay, configSpec, null, 0, numConfig);
        if (numConfig[0] == 0) {
            // Returns -1 when no config matches and 0 otherwise.
            return -1;
        }
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        this.egl.eglChooseConfig(this.eglDisplay, configSpec, configs, numConfig[0], numConfig);
        this.eglConfig = configs[0];
        int[] contextAttribs = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
        this.eglContext = this.egl.eglCreateContext(this.eglDisplay, this.eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        this.eglSurface = null;
        return 0;
    }

    public void terminate() {
        // The surface is unbound and destroyed before the context, and only then is the display
        // connection terminated.
        this.destroySurface();
        this.egl.eglDestroyContext(this.eglDisplay, this.eglContext);
        this.egl.eglTerminate(this.eglDisplay);
    }

    public boolean createWindowSurface(Object surfaceHolder) {
        return this.createSurface(3, surfaceHolder, -1, -1);
    }

    public void releaseSurface() {
        this.destroySurface();
    }

    public boolean makeCurrent() {
        return this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
    }

    public void swapBuffers() {
        this.egl.eglSwapBuffers(this.eglDisplay, this.eglSurface);
    }
}
