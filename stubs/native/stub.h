/*
 * Stand-in for the native player's library (the render side of its JNI layer), used by the tests
 * and the example on a machine without the player. Shared declarations of stubs/native.
 */
#ifndef RENDER_STUB_H
#define RENDER_STUB_H

#include <jni.h>
#include <stdint.h>

/* One decoded frame: the fields of TPAVFrame and its own copy of the data. */
typedef struct {
    jint format, width, height, linesize, numberOfBits, numberOfChannels, numberSamples;
    jint samplingFrequency, ptsTimeScale, timeScale;
    jlong pts, time, utc;
    unsigned char *data;
    jint size;
} Frame;

/* What JNIShaderBuildOption carries: horizontal and vertical flip, hazerm, dewarping and privacy,
 * the dewarp parameter's address, display mode and sensor rotation. */
typedef struct {
    jboolean flags[5];
    jlong dewarpParamsAddress;
    jint displayMode, sensorRotateType;
} BuildOption;

/* What TPDisplayInfoFishEye carries; an info buffer wraps this record. */
typedef struct {
    jint type;
    jboolean isCircle, isCenterCalibration;
    jfloat invalidPixelRatio, centerX, centerY, radius;
} FishEyeInfo;

/* Appends one line to the record that the host side reads back (printf style). */
void record(const char *format, ...);

#define PTR(p) ((void *) (intptr_t) (p))
#define HANDLE(p) ((jlong) (intptr_t) (p))

#endif
