package com.jaltatia.render.video;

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
    private int redSize = 8;
    private int greenSize = 8;
    private int blueSize = 8;
    private int alphaSize = 8;
    private int depthSize = 16;
    private int renderableType = 4;

    public EglHelper() {
    }

    // type 2 creates a pixmap surface, 3 a window surface, anything else a pbuffer surface
    private boolean createSurface(int type, Object object, int width, int height) {
        // Throws unless initialize has run. Returns true only when the surface is created and made
        // current with the context.
        if (this.egl == null) {
            throw new RuntimeException("egl not initialized");
        } else if (this.eglDisplay == null) {
            throw new RuntimeException("eglDisplay not initialized");
        } else if (this.eglConfig == null) {
            throw new RuntimeException("mEglConfig not initialized");
        } else {
            // The old surface is released before a new one is made, so this helper owns at most
            // one surface.
            this.destroySurface();
            EGL10 eglApi = this.egl;
            EGLDisplay display = this.eglDisplay;
            EGLConfig config = this.eglConfig;
            // EGL_WIDTH, EGL_HEIGHT, EGL_NONE
            int[] attributeList = new int[]{12375, width, 12374, height, 12344};
            switch (type) {
                case 2:
                    this.eglSurface = eglApi.eglCreatePixmapSurface(display, config, object, attributeList);
                    break;
                case 3:
                    // Window surfaces take their size from the native window, so the width and
                    // height attributes are not passed.
                    this.eglSurface = eglApi.eglCreateWindowSurface(display, config, object, (int[]) null);
                    break;
                default:
                    this.eglSurface = eglApi.eglCreatePbufferSurface(display, config, attributeList);
            }

            if (this.eglSurface != null && this.eglSurface != EGL10.EGL_NO_SURFACE) {
                return this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
            } else {
                // 12299 is EGL_BAD_NATIVE_WINDOW
                if (this.egl.eglGetError() == 12299) {
                    TPRenderLog.e("EglHelper", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                }

                return false;
            }
        }
    }

    private void destroySurface() {
        if (this.eglSurface != null && this.eglSurface != EGL10.EGL_NO_SURFACE) {
            // The surface is unbound from the context before it is destroyed.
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
        // RGBA, depth and renderable type (OpenGL ES 2) attributes, terminated by EGL_NONE
        int[] configSpec = new int[]{12324, this.redSize, 12323, this.greenSize, 12322, this.blueSize, 12321, this.alphaSize, 12325, this.depthSize, 12352, this.renderableType, 12344};
        int[] numConfig = new int[1];
        // The first call passes no array and only counts the matching configs. The second call
        // fills an array of that size. Returns -1 when none match.
        this.egl.eglChooseConfig(this.eglDisplay, configSpec, (EGLConfig[]) null, 0, numConfig);
        if (numConfig[0] == 0) {
            return -1;
        }
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        this.egl.eglChooseConfig(this.eglDisplay, configSpec, configs, numConfig[0], numConfig);
        // Only the first matching config is used.
        this.eglConfig = configs[0];
        // EGL_CONTEXT_CLIENT_VERSION 2, EGL_NONE
        int[] contextAttribs = new int[]{12440, 2, 12344};
        this.eglContext = this.egl.eglCreateContext(this.eglDisplay, this.eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        // makeCurrent and swapBuffers use eglSurface, which stays null until createWindowSurface
        // succeeds.
        this.eglSurface = null;
        return 0;
    }

    /**
     * Releases in order: surface first, then context, then the display connection.
     */
    public void terminate() {
        this.destroySurface();
        this.egl.eglDestroyContext(this.eglDisplay, this.eglContext);
        this.egl.eglTerminate(this.eglDisplay);
    }

    public boolean createWindowSurface(Object surfaceHolder) {
        // The -1 sizes have no effect, because window surfaces are created without size
        // attributes.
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
