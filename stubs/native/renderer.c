/*
 * Stand-in for the native player's GL renderer (JNIGLProgram's natives), used by the tests and the
 * example on a machine without the player. It draws nothing: it keeps what it is given, records
 * the calls that change what would be shown, keeps the last frame's luma plane for snapshots and
 * keeps a zoom scale and centre for the touch calls. Coordinates are GL's, -1 to 1, y up.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "stub.h"

#define JNI(name) JNICALL Java_com_jaltatia_render_video_JNIGLProgram_##name

enum { ZOOM_IDLE = 0, ZOOM_GENERAL = 1, ZOOM_LEFT_MOST = 2, ZOOM_RIGHT_MOST = 3 };
enum { TOUCH_DOWN = 0, TOUCH_MOVE = 2 };
#define MAX_ZOOM 4.0F

typedef struct {
    jint type, fishEyeCruise, backgroundColor, scaleMode, viewWidth, viewHeight;
    jfloat displayRatio, verticalOffset;
    BuildOption option;
    unsigned char *params;
    jint paramsLength;
    jint frames, frameWidth, frameHeight;
    unsigned char *luma;
    jfloat zoom, centerX, centerY;
    /* the last touch point, and a pinch's start distance, zoom and anchor in picture coordinates */
    jfloat touchX, touchY, pinchDistance, pinchZoom, anchorX, anchorY;
} Program;

static Program *program(jlong p) {
    return PTR(p);
}

JNIEXPORT jlong JNI(nativeConstruct)(JNIEnv *env, jobject self, jint type) {
    Program *g = calloc(1, sizeof(Program));
    g->type = type;
    g->zoom = 1.0F;
    record("gl.construct %d", type);
    return HANDLE(g);
}

JNIEXPORT void JNI(nativeRelease)(JNIEnv *env, jobject self, jlong p, jboolean keepData) {
    Program *g = program(p);
    free(g->params);
    free(g->luma);
    free(g);
}

JNIEXPORT void JNI(nativeSetViewport)(JNIEnv *env, jclass cls, jint x, jint y, jint width, jint height) {
    record("gl.viewport %d %d %d %d", x, y, width, height);
}

JNIEXPORT void JNI(nativeWarmUp)(JNIEnv *env, jclass cls, jint backgroundColor) {
}

JNIEXPORT void JNI(nativeRequestRender)(JNIEnv *env, jobject self, jlong p) {
}

/* Drops the uploaded picture; the next renderFrame uploads one again. */
JNIEXPORT void JNI(nativeDestroy)(JNIEnv *env, jobject self, jlong p) {
    Program *g = program(p);
    free(g->luma);
    g->luma = NULL;
}

JNIEXPORT void JNI(nativeRenderFrame)(JNIEnv *env, jobject self, jlong p, jlong framePointer) {
    Program *g = program(p);
    Frame *f = PTR(framePointer);
    g->frames++;
    record("gl.renderFrame %d %lld %dx%d %d", g->frames, (long long) f->pts, f->width, f->height, f->format);
    if (f->width > 0 && f->height > 0 && f->width * f->height <= f->size) {
        free(g->luma);
        g->luma = malloc(f->width * f->height);
        memcpy(g->luma, f->data, f->width * f->height);
        g->frameWidth = f->width;
        g->frameHeight = f->height;
    }
}

/* Nothing animates here. */
JNIEXPORT jint JNI(nativeGetStatus)(JNIEnv *env, jobject self, jlong p) {
    return 0;
}

JNIEXPORT jboolean JNI(nativeIsReady)(JNIEnv *env, jobject self, jlong p) {
    return program(p)->frames > 0;
}

JNIEXPORT jboolean JNI(nativeIsRunning)(JNIEnv *env, jobject self, jlong p) {
    return program(p)->frames > 0;
}

JNIEXPORT void JNI(nativeSetBuildOption)(JNIEnv *env, jobject self, jlong p, jlong optionPointer, jlong data, jint length) {
    Program *g = program(p);
    BuildOption *o = PTR(optionPointer);
    g->option = *o;
    if (data != 0) {
        free(g->params);
        g->params = malloc(length > 0 ? length : 1);
        memcpy(g->params, PTR(data), length);
        g->paramsLength = length;
    }
    record("gl.buildOption flags=%d%d%d%d%d dewarpParam=%d mode=%d rotate=%d params=%d",
           o->flags[0], o->flags[1], o->flags[2], o->flags[3], o->flags[4], o->dewarpParamsAddress != 0,
           o->displayMode, o->sensorRotateType, g->paramsLength);
}

JNIEXPORT jint JNI(nativeGetDisplayParamsLength)(JNIEnv *env, jobject self, jlong p) {
    return program(p)->paramsLength;
}

/* Copies the display params into data and returns how many bytes were copied. */
JNIEXPORT jint JNI(nativeCopyDisplayParams)(JNIEnv *env, jobject self, jlong p, jlong data, jint length) {
    Program *g = program(p);
    jint n = length < g->paramsLength ? length : g->paramsLength;
    if (n > 0) {
        memcpy(PTR(data), g->params, n);
    }
    return n;
}

JNIEXPORT void JNI(nativeSetDisplayInfo)(JNIEnv *env, jobject self, jlong p, jlong data, jint length) {
    if (length == sizeof(FishEyeInfo)) {
        FishEyeInfo *info = PTR(data);
        record("gl.displayInfo fishEye circle=%d calibration=%d ratio=%.2f center=%.2f,%.2f radius=%.2f",
               info->isCircle, info->isCenterCalibration, info->invalidPixelRatio,
               info->centerX, info->centerY, info->radius);
    } else {
        record("gl.displayInfo %d", length);
    }
}

JNIEXPORT void JNI(nativeSetFishEyeCruise)(JNIEnv *env, jobject self, jlong p, jint cruise) {
    program(p)->fishEyeCruise = cruise;
    record("gl.fishEyeCruise %d", cruise);
}

JNIEXPORT void JNI(nativeSetBackgroundColor)(JNIEnv *env, jobject self, jlong p, jint color) {
    program(p)->backgroundColor = color;
    record("gl.backgroundColor %d", color);
}

JNIEXPORT void JNI(nativeSetScaleMode)(JNIEnv *env, jobject self, jlong p, jint scaleMode, jfloat displayRatio, jfloat verticalOffset) {
    Program *g = program(p);
    g->scaleMode = scaleMode;
    g->displayRatio = displayRatio;
    g->verticalOffset = verticalOffset;
    record("gl.scaleMode %d %.2f", scaleMode, displayRatio);
}

JNIEXPORT void JNI(nativeSetViewSize)(JNIEnv *env, jobject self, jlong p, jint width, jint height) {
    Program *g = program(p);
    g->viewWidth = width;
    g->viewHeight = height;
}

/* ---- zoom ---- */

static jfloat clampCenter(jfloat c, jfloat zoom) {
    jfloat limit = 1.0F - 1.0F / zoom;
    return c < -limit ? -limit : (c > limit ? limit : c);
}

/* Keeps the centre inside the picture, tells both listeners and returns the ZoomState value. */
static jint zoomChanged(JNIEnv *env, jobject self, Program *g) {
    g->centerX = clampCenter(g->centerX, g->zoom);
    g->centerY = clampCenter(g->centerY, g->zoom);
    jclass c = (*env)->GetObjectClass(env, self);
    jvalue vertex[4] = {{.f = -g->centerX * g->zoom}, {.f = -g->centerY * g->zoom}, {.f = g->zoom}, {.f = g->zoom}};
    (*env)->CallVoidMethodA(env, self, (*env)->GetMethodID(env, c, "onVertexCoordinatesUpdate", "(FFFF)V"), vertex);
    jvalue params[4] = {{.f = g->centerX - 1.0F / g->zoom}, {.f = g->centerY + 1.0F / g->zoom}, {.f = g->zoom},
                        {.f = (jfloat) g->viewWidth}};
    (*env)->CallVoidMethodA(env, self, (*env)->GetMethodID(env, c, "onGetDisplayParams", "(FFFF)V"), params);
    if (g->zoom <= 1.0001F) {
        return ZOOM_IDLE;
    }
    jfloat limit = 1.0F - 1.0F / g->zoom;
    if (g->centerX <= -limit + 1e-4F) {
        return ZOOM_LEFT_MOST;
    }
    return g->centerX >= limit - 1e-4F ? ZOOM_RIGHT_MOST : ZOOM_GENERAL;
}

JNIEXPORT jint JNI(nativeCancelZoom)(JNIEnv *env, jobject self, jlong p) {
    Program *g = program(p);
    g->zoom = 1.0F;
    g->centerX = g->centerY = 0;
    return zoomChanged(env, self, g);
}

/* A single touch drags the zoomed picture. */
JNIEXPORT jint JNI(nativeZoomAt)(JNIEnv *env, jobject self, jlong p, jint action, jfloat x, jfloat y, jlong time) {
    Program *g = program(p);
    if (action == TOUCH_MOVE) {
        g->centerX -= (x - g->touchX) / g->zoom;
        g->centerY -= (y - g->touchY) / g->zoom;
    }
    g->touchX = x;
    g->touchY = y;
    return zoomChanged(env, self, g);
}

/* A double click zooms in on the point, twice or, for ZoomFinalType 1, to the most; or back out. */
JNIEXPORT jint JNI(nativeZoomBy)(JNIEnv *env, jobject self, jlong p, jfloat x, jfloat y, jint finalType) {
    Program *g = program(p);
    if (g->zoom > 1.0001F) {
        g->zoom = 1.0F;
        g->centerX = g->centerY = 0;
    } else {
        g->zoom = finalType == 1 ? MAX_ZOOM : 2.0F;
        g->centerX = x;
        g->centerY = y;
    }
    return zoomChanged(env, self, g);
}

/* A pinch scales by the change of the fingers' distance and keeps its midpoint in place. */
JNIEXPORT jint JNI(nativeZoomRegion)(JNIEnv *env, jobject self, jlong p, jint action,
        jfloat x0, jfloat y0, jfloat x1, jfloat y1) {
    Program *g = program(p);
    jfloat distance = hypotf(x1 - x0, y1 - y0), midX = (x0 + x1) / 2, midY = (y0 + y1) / 2;
    if (action == TOUCH_DOWN) {
        g->pinchDistance = distance;
        g->pinchZoom = g->zoom;
        g->anchorX = g->centerX + midX / g->zoom;
        g->anchorY = g->centerY + midY / g->zoom;
    } else if (action == TOUCH_MOVE && g->pinchDistance > 0) {
        jfloat zoom = g->pinchZoom * distance / g->pinchDistance;
        g->zoom = zoom < 1.0F ? 1.0F : (zoom > MAX_ZOOM ? MAX_ZOOM : zoom);
        g->centerX = g->anchorX - midX / g->zoom;
        g->centerY = g->anchorY - midY / g->zoom;
    }
    return zoomChanged(env, self, g);
}

JNIEXPORT jdouble JNI(nativeGetZoomScale)(JNIEnv *env, jobject self, jlong p, jfloat x, jfloat y) {
    return program(p)->zoom;
}

/* The shown picture fills the view, or with AspectFit (1) keeps the frame's shape; zoom enlarges it. */
JNIEXPORT jboolean JNI(nativeIsInVideoArea)(JNIEnv *env, jobject self, jlong p, jfloat x, jfloat y) {
    Program *g = program(p);
    jfloat halfWidth = 1.0F, halfHeight = 1.0F;
    if (g->scaleMode == 1 && g->frameWidth > 0 && g->viewWidth > 0 && g->viewHeight > 0) {
        jfloat frameAspect = (jfloat) g->frameWidth / g->frameHeight;
        jfloat viewAspect = (jfloat) g->viewWidth / g->viewHeight;
        if (frameAspect > viewAspect) {
            halfHeight = viewAspect / frameAspect;
        } else {
            halfWidth = frameAspect / viewAspect;
        }
    }
    jfloat u = g->centerX + x / g->zoom, v = g->centerY + y / g->zoom;
    return fabsf(u) <= halfWidth && fabsf(v) <= halfHeight;
}

/* ---- snapshots: the last frame's luma plane scaled to width x height ---- */

static unsigned char *grey(Program *g, jint width, jint height) {
    if (g->luma == NULL || width <= 0 || height <= 0) {
        return NULL;
    }
    unsigned char *out = malloc(width * height);
    for (jint row = 0; row < height; row++) {
        for (jint col = 0; col < width; col++) {
            out[row * width + col] = g->luma[(row * g->frameHeight / height) * g->frameWidth + col * g->frameWidth / width];
        }
    }
    return out;
}

JNIEXPORT jboolean JNI(nativeSaveSnapshot)(JNIEnv *env, jobject self, jlong p, jint x, jint y,
        jint width, jint height, jobject bitmap) {
    unsigned char *pixels = grey(program(p), width, height);
    if (pixels == NULL) {
        return JNI_FALSE;
    }
    jintArray argb = (*env)->NewIntArray(env, width * height);
    jint *values = (*env)->GetIntArrayElements(env, argb, NULL);
    for (jint i = 0; i < width * height; i++) {
        values[i] = (jint) (0xFF000000u | pixels[i] << 16 | pixels[i] << 8 | pixels[i]);
    }
    (*env)->ReleaseIntArrayElements(env, argb, values, 0);
    free(pixels);
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jvalue args[7] = {{.l = argb}, {.i = 0}, {.i = width}, {.i = x}, {.i = y}, {.i = width}, {.i = height}};
    (*env)->CallVoidMethodA(env, bitmap, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"), args);
    return !(*env)->ExceptionCheck(env);
}

/* Writes a binary PGM image. */
JNIEXPORT jboolean JNI(nativeSaveSnapshotToFile)(JNIEnv *env, jobject self, jlong p, jint x, jint y,
        jint width, jint height, jstring path, jboolean overwrite) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    unsigned char *pixels = (overwrite || access(file, F_OK) != 0) ? grey(program(p), width, height) : NULL;
    FILE *out = pixels ? fopen(file, "wb") : NULL;
    jboolean written = JNI_FALSE;
    if (out) {
        fprintf(out, "P5\n%d %d\n255\n", width, height);
        written = fwrite(pixels, 1, width * height, out) == (size_t) (width * height);
        written = fclose(out) == 0 && written;
    }
    record("gl.snapshot %s %dx%d %s", file, width, height, written ? "written" : "failed");
    free(pixels);
    (*env)->ReleaseStringUTFChars(env, path, file);
    return written;
}
