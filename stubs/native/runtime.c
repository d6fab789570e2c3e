/*
 * Stand-in for the native player's library, used by the tests and the example on a machine
 * without the player: the natives of SemaphoreJNI, JNITPAVFrameQueue, TPAVFrame, TPByteArrayJNI,
 * JNIDewarpParameter, JNIShaderBuildOption and TPDisplayInfoFishEye, TPRenderManager's callbacks
 * (recorded for the host side to read back) and the host side's own natives (NativePlayer).
 * The GL renderer's stand-in is in renderer.c.
 */
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "stub.h"

#define JNI(cls, name) JNICALL Java_com_jaltatia_render_##cls##_##name

/* ---- the record of callbacks ---- */

static pthread_mutex_t recordLock = PTHREAD_MUTEX_INITIALIZER;
static char **records = NULL;
static int recordCount = 0, recordCapacity = 0;

void record(const char *format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    pthread_mutex_lock(&recordLock);
    if (recordCount == recordCapacity) {
        recordCapacity = recordCapacity ? recordCapacity * 2 : 64;
        records = realloc(records, recordCapacity * sizeof(char *));
    }
    records[recordCount++] = strdup(line);
    pthread_mutex_unlock(&recordLock);
}

/* ---- SemaphoreJNI: a counting event on a mutex and a condition ---- */

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    long count;
} Semaphore;

JNIEXPORT jlong JNI(util_SemaphoreJNI, nativeConstruct)(JNIEnv *env, jobject self) {
    Semaphore *s = calloc(1, sizeof(Semaphore));
    pthread_mutex_init(&s->lock, NULL);
    pthread_cond_init(&s->cond, NULL);
    return HANDLE(s);
}

JNIEXPORT void JNI(util_SemaphoreJNI, nativeFinalize)(JNIEnv *env, jobject self, jlong p) {
    Semaphore *s = PTR(p);
    pthread_cond_destroy(&s->cond);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

static void semaphoreSignal(Semaphore *s) {
    pthread_mutex_lock(&s->lock);
    s->count++;
    pthread_cond_broadcast(&s->cond);
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNI(util_SemaphoreJNI, nativeSafeSignal)(JNIEnv *env, jobject self, jlong p) {
    semaphoreSignal(PTR(p));
}

JNIEXPORT void JNI(util_SemaphoreJNI, nativeWait)(JNIEnv *env, jobject self, jlong p) {
    Semaphore *s = PTR(p);
    pthread_mutex_lock(&s->lock);
    while (s->count == 0) {
        pthread_cond_wait(&s->cond, &s->lock);
    }
    s->count--;
    pthread_mutex_unlock(&s->lock);
}

/* Waits at most timeout ms; a timeout of a year or more (Long.MAX_VALUE) waits until signalled. */
JNIEXPORT void JNI(util_SemaphoreJNI, nativeTimedWait)(JNIEnv *env, jobject self, jlong p, jlong timeout) {
    Semaphore *s = PTR(p);
    if (timeout >= 365LL * 24 * 3600 * 1000) {
        JNI(util_SemaphoreJNI, nativeWait)(env, self, p);
        return;
    }
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    if (timeout > 0) {
        until.tv_sec += timeout / 1000;
        until.tv_nsec += (timeout % 1000) * 1000000L;
        if (until.tv_nsec >= 1000000000L) {
            until.tv_sec++;
            until.tv_nsec -= 1000000000L;
        }
    }
    pthread_mutex_lock(&s->lock);
    int result = 0;
    while (s->count == 0 && result != ETIMEDOUT) {
        result = pthread_cond_timedwait(&s->cond, &s->lock, &until);
    }
    if (s->count > 0) {
        s->count--;
    }
    pthread_mutex_unlock(&s->lock);
}

/* ---- TPAVFrame ---- */

static void freeFrame(Frame *f) {
    free(f->data);
    free(f);
}

static jfieldID field(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, cls, name, sig);
}

/* Copies the native frame's fields into its Java object; audioStream reads the native data. */
static void frameToJava(JNIEnv *env, jobject obj, Frame *f) {
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, field(env, c, "format", "I"), f->format);
    (*env)->SetIntField(env, obj, field(env, c, "width", "I"), f->width);
    (*env)->SetIntField(env, obj, field(env, c, "height", "I"), f->height);
    (*env)->SetIntField(env, obj, field(env, c, "linesize", "I"), f->linesize);
    (*env)->SetIntField(env, obj, field(env, c, "numberOfBits", "I"), f->numberOfBits);
    (*env)->SetIntField(env, obj, field(env, c, "numberOfChannels", "I"), f->numberOfChannels);
    (*env)->SetIntField(env, obj, field(env, c, "numberSamples", "I"), f->numberSamples);
    (*env)->SetIntField(env, obj, field(env, c, "samplingFrequency", "I"), f->samplingFrequency);
    (*env)->SetIntField(env, obj, field(env, c, "ptsTimeScale", "I"), f->ptsTimeScale);
    (*env)->SetIntField(env, obj, field(env, c, "timeScale", "I"), f->timeScale);
    (*env)->SetLongField(env, obj, field(env, c, "pts", "J"), f->pts);
    (*env)->SetLongField(env, obj, field(env, c, "time", "J"), f->time);
    (*env)->SetLongField(env, obj, field(env, c, "utc", "J"), f->utc);
    jobject stream = f->size > 0 ? (*env)->NewDirectByteBuffer(env, f->data, f->size) : NULL;
    (*env)->SetObjectField(env, obj, field(env, c, "audioStream", "Ljava/nio/ByteBuffer;"), stream);
}

JNIEXPORT jlong JNI(frame_TPAVFrame, nativeConstruct)(JNIEnv *env, jobject self) {
    return HANDLE(calloc(1, sizeof(Frame)));
}

JNIEXPORT void JNI(frame_TPAVFrame, nativeFinalize)(JNIEnv *env, jobject self, jlong p) {
    freeFrame(PTR(p));
}

JNIEXPORT void JNI(frame_TPAVFrame, nativeSyncToNative)(JNIEnv *env, jobject obj, jlong p) {
    Frame *f = PTR(p);
    jclass c = (*env)->GetObjectClass(env, obj);
    f->format = (*env)->GetIntField(env, obj, field(env, c, "format", "I"));
    f->width = (*env)->GetIntField(env, obj, field(env, c, "width", "I"));
    f->height = (*env)->GetIntField(env, obj, field(env, c, "height", "I"));
    f->linesize = (*env)->GetIntField(env, obj, field(env, c, "linesize", "I"));
    f->numberOfBits = (*env)->GetIntField(env, obj, field(env, c, "numberOfBits", "I"));
    f->numberOfChannels = (*env)->GetIntField(env, obj, field(env, c, "numberOfChannels", "I"));
    f->numberSamples = (*env)->GetIntField(env, obj, field(env, c, "numberSamples", "I"));
    f->samplingFrequency = (*env)->GetIntField(env, obj, field(env, c, "samplingFrequency", "I"));
    f->ptsTimeScale = (*env)->GetIntField(env, obj, field(env, c, "ptsTimeScale", "I"));
    f->timeScale = (*env)->GetIntField(env, obj, field(env, c, "timeScale", "I"));
    f->pts = (*env)->GetLongField(env, obj, field(env, c, "pts", "J"));
    f->time = (*env)->GetLongField(env, obj, field(env, c, "time", "J"));
    f->utc = (*env)->GetLongField(env, obj, field(env, c, "utc", "J"));
}

JNIEXPORT void JNI(frame_TPAVFrame, nativeRefFrom)(JNIEnv *env, jobject obj, jlong p, jlong otherPointer) {
    Frame *f = PTR(p), *other = PTR(otherPointer);
    if (f == other) {
        return;
    }
    free(f->data);
    *f = *other;
    f->data = malloc(other->size > 0 ? other->size : 1);
    memcpy(f->data, other->data, other->size);
    frameToJava(env, obj, f);
}

/* ---- JNITPAVFrameQueue: a FIFO of frames that signals its consumer's semaphore ---- */

typedef struct {
    pthread_mutex_t lock;
    Frame **frames;
    int capacity, head, count;
    Semaphore *consumer;
} Queue;

JNIEXPORT jlong JNI(frame_JNITPAVFrameQueue, nativeConstruct)(JNIEnv *env, jobject self, jint capacity, jint limit) {
    Queue *q = calloc(1, sizeof(Queue));
    pthread_mutex_init(&q->lock, NULL);
    q->capacity = capacity > 0 ? capacity : 1;
    q->frames = calloc(q->capacity, sizeof(Frame *));
    return HANDLE(q);
}

static void dropHead(Queue *q) {
    freeFrame(q->frames[q->head]);
    q->head = (q->head + 1) % q->capacity;
    q->count--;
}

JNIEXPORT void JNI(frame_JNITPAVFrameQueue, nativeFinalize)(JNIEnv *env, jobject self, jlong p) {
    Queue *q = PTR(p);
    while (q->count > 0) {
        dropHead(q);
    }
    pthread_mutex_destroy(&q->lock);
    free(q->frames);
    free(q);
}

JNIEXPORT jboolean JNI(frame_JNITPAVFrameQueue, nativeReset)(JNIEnv *env, jobject self, jlong p) {
    Queue *q = PTR(p);
    pthread_mutex_lock(&q->lock);
    while (q->count > 0) {
        dropHead(q);
    }
    pthread_mutex_unlock(&q->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNI(frame_JNITPAVFrameQueue, nativeAdvance)(JNIEnv *env, jobject self, jlong p) {
    Queue *q = PTR(p);
    pthread_mutex_lock(&q->lock);
    jboolean advanced = q->count > 0;
    if (advanced) {
        dropHead(q);
    }
    pthread_mutex_unlock(&q->lock);
    return advanced;
}

JNIEXPORT jint JNI(frame_JNITPAVFrameQueue, nativeNumberFrames)(JNIEnv *env, jobject self, jlong p) {
    Queue *q = PTR(p);
    pthread_mutex_lock(&q->lock);
    jint count = q->count;
    pthread_mutex_unlock(&q->lock);
    return count;
}

JNIEXPORT jobject JNI(frame_JNITPAVFrameQueue, nativeFirstFrame)(JNIEnv *env, jobject self, jlong p) {
    Queue *q = PTR(p);
    pthread_mutex_lock(&q->lock);
    Frame *head = q->count > 0 ? q->frames[q->head] : NULL;
    pthread_mutex_unlock(&q->lock);
    if (head == NULL) {
        return NULL;
    }
    jclass c = (*env)->FindClass(env, "com/jaltatia/render/frame/TPAVFrame");
    jobject obj = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), HANDLE(head));
    frameToJava(env, obj, head);
    return obj;
}

JNIEXPORT void JNI(frame_JNITPAVFrameQueue, nativeSetCondMutex)(JNIEnv *env, jobject self, jlong p, jlong semaphore) {
    Queue *q = PTR(p);
    pthread_mutex_lock(&q->lock);
    q->consumer = PTR(semaphore);
    pthread_mutex_unlock(&q->lock);
}

/* ---- TPByteArrayJNI ---- */

JNIEXPORT jlong JNI(util_TPByteArrayJNI, nativeConstruct)(JNIEnv *env, jobject self, jint size) {
    return HANDLE(calloc(size > 0 ? size : 1, 1));
}

JNIEXPORT void JNI(util_TPByteArrayJNI, nativeFinalize)(JNIEnv *env, jobject self, jlong p) {
    free(PTR(p));
}

JNIEXPORT void JNI(util_TPByteArrayJNI, nativePutObject)(JNIEnv *env, jobject self, jlong p, jlong src, jint length) {
    if (src != 0 && length > 0) {
        memcpy(PTR(p), PTR(src), length);
    }
}

JNIEXPORT jint JNI(util_TPByteArrayJNI, nativeGetInt)(JNIEnv *env, jobject self, jlong p, jint offset) {
    jint value;
    memcpy(&value, (char *) PTR(p) + offset, sizeof value);
    return value;
}

JNIEXPORT jdouble JNI(util_TPByteArrayJNI, nativeGetDouble)(JNIEnv *env, jobject self, jlong p, jint offset) {
    jdouble value;
    memcpy(&value, (char *) PTR(p) + offset, sizeof value);
    return value;
}

/* ---- JNIDewarpParameter, JNIShaderBuildOption, TPDisplayInfoFishEye: plain records ---- */

typedef struct {
    jint widthPre, heightPre;
} DewarpParameter;

JNIEXPORT jlong JNI(video_JNIDewarpParameter, nativeConstruct)(JNIEnv *env, jobject self) {
    DewarpParameter *d = malloc(sizeof(DewarpParameter));
    d->widthPre = d->heightPre = 1;
    return HANDLE(d);
}

JNIEXPORT void JNI(video_JNIDewarpParameter, nativeFinalize)(JNIEnv *env, jobject self, jlong p) {
    free(PTR(p));
}

JNIEXPORT jint JNI(video_JNIDewarpParameter, nativeGetWidthPre)(JNIEnv *env, jobject self, jlong p) {
    return ((DewarpParameter *) PTR(p))->widthPre;
}

JNIEXPORT jint JNI(video_JNIDewarpParameter, nativeGetHeightPre)(JNIEnv *env, jobject self, jlong p) {
    return ((DewarpParameter *) PTR(p))->heightPre;
}

JNIEXPORT jlong JNI(video_JNIShaderBuildOption, nativeConstruct)(JNIEnv *env, jobject self) {
    return HANDLE(calloc(1, sizeof(BuildOption)));
}

JNIEXPORT void JNI(video_JNIShaderBuildOption, nativeFinalize)(JNIEnv *env, jobject self, jlong p) {
    free(PTR(p));
}

JNIEXPORT void JNI(video_JNIShaderBuildOption, nativeSetOption)(JNIEnv *env, jobject self, jlong p,
        jboolean horizontalFlip, jboolean verticalFlip, jboolean hazerm, jboolean dewarping,
        jlong dewarpParamsAddress, jint displayMode, jint sensorRotateType, jboolean privacy) {
    BuildOption *o = PTR(p);
    o->flags[0] = horizontalFlip;
    o->flags[1] = verticalFlip;
    o->flags[2] = hazerm;
    o->flags[3] = dewarping;
    o->flags[4] = privacy;
    o->dewarpParamsAddress = dewarpParamsAddress;
    o->displayMode = displayMode;
    o->sensorRotateType = sensorRotateType;
}

JNIEXPORT jlong JNI(video_TPDisplayInfoFishEye, nativeConstruct)(JNIEnv *env, jobject self, jint type,
        jboolean isCircle, jboolean isCenterCalibration, jfloat invalidPixelRatio,
        jfloat circleCenterX, jfloat circleCenterY, jfloat radius) {
    FishEyeInfo *info = malloc(sizeof(FishEyeInfo));
    *info = (FishEyeInfo) {type, isCircle, isCenterCalibration, invalidPixelRatio, circleCenterX, circleCenterY, radius};
    return HANDLE(info);
}

/* The GL program may still read an info buffer that wraps this record, so it is kept. */
JNIEXPORT void JNI(video_TPDisplayInfoFishEye, nativeFinalize)(JNIEnv *env, jobject self, jlong p) {
}

JNIEXPORT jint JNI(video_TPDisplayInfoFishEye, nativeLength)(JNIEnv *env, jclass cls) {
    return sizeof(FishEyeInfo);
}

/* ---- TPRenderManager: the native player's callbacks, recorded ---- */

JNIEXPORT jlong JNI(TPRenderManager, constructNative)(JNIEnv *env, jobject self) {
    record("construct");
    return 1;
}

JNIEXPORT void JNI(TPRenderManager, renderFinishNative)(JNIEnv *env, jobject self, jlong handle) {
    record("renderFinish %lld", (long long) handle);
}

JNIEXPORT void JNI(TPRenderManager, updatePlayTimeNative)(JNIEnv *env, jobject self, jlong handle, jlong systemTime, jlong playTime) {
    record("updatePlayTime %lld %lld %lld", (long long) handle, (long long) systemTime, (long long) playTime);
}

JNIEXPORT void JNI(TPRenderManager, updateVideoPTSNative)(JNIEnv *env, jobject self, jlong handle, jlong pts) {
    record("updateVideoPTS %lld %lld", (long long) handle, (long long) pts);
}

JNIEXPORT void JNI(TPRenderManager, snapshotFinishedNative)(JNIEnv *env, jobject self, jlong handle,
        jboolean success, jstring url, jint renderID) {
    const char *path = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    record("snapshotFinished %lld %s %s %d", (long long) handle, success ? "true" : "false", path ? path : "null", renderID);
    if (path) {
        (*env)->ReleaseStringUTFChars(env, url, path);
    }
}

JNIEXPORT void JNI(TPRenderManager, renderFlushedNative)(JNIEnv *env, jobject self, jlong handle) {
    record("renderFlushed %lld", (long long) handle);
}

JNIEXPORT void JNI(TPRenderManager, playAudioFrameNative)(JNIEnv *env, jobject self, jlong handle, jlong framePointer) {
    Frame *f = PTR(framePointer);
    record("playAudioFrame %lld %lld %d", (long long) handle, (long long) f->pts, f->size);
}

JNIEXPORT void JNI(TPRenderManager, playSilenceDataNative)(JNIEnv *env, jobject self, jlong handle, jobject info) {
    jclass c = (*env)->GetObjectClass(env, info);
    record("playSilenceData %lld %lld %d", (long long) handle,
           (long long) (*env)->GetLongField(env, info, field(env, c, "mPTS", "J")),
           (*env)->GetIntField(env, info, field(env, c, "mNumberOfSamples", "I")));
}

JNIEXPORT void JNI(TPRenderManager, reportPlayRateNative)(JNIEnv *env, jobject self, jlong handle, jint rate) {
    record("reportPlayRate %lld %d", (long long) handle, rate);
}

JNIEXPORT void JNI(TPRenderManager, reportLowPFSRateNative)(JNIEnv *env, jobject self, jlong handle, jdouble ratio) {
    record("reportLowFPSRate %lld %.3f", (long long) handle, ratio);
}

JNIEXPORT void JNI(TPRenderManager, reportAbnormalFPSNative)(JNIEnv *env, jobject self, jlong handle) {
    record("reportAbnormalFPS %lld", (long long) handle);
}

JNIEXPORT void JNI(TPRenderManager, reportPlayStuckNative)(JNIEnv *env, jobject self, jlong handle) {
    record("reportPlayStuck %lld", (long long) handle);
}

/* ---- the host side (stubs/java NativePlayer): what the player does with queues and buffers ---- */

#define HOST(name) JNICALL Java_com_jaltatia_render_stubs_NativePlayer_##name

/* Puts a frame with a copy of data into the queue and signals its consumer; false when full. */
JNIEXPORT jboolean HOST(nativePutFrame)(JNIEnv *env, jclass cls, jlong queue, jintArray ints, jlongArray longs, jbyteArray data) {
    Queue *q = PTR(queue);
    Frame *f = calloc(1, sizeof(Frame));
    jint i[9];
    jlong l[2];
    (*env)->GetIntArrayRegion(env, ints, 0, 9, i);
    (*env)->GetLongArrayRegion(env, longs, 0, 2, l);
    f->format = i[0];
    f->width = i[1];
    f->height = i[2];
    f->linesize = i[3];
    f->numberOfBits = i[4];
    f->numberOfChannels = i[5];
    f->numberSamples = i[6];
    f->samplingFrequency = i[7];
    f->ptsTimeScale = i[8];
    f->pts = l[0];
    f->utc = l[1];
    f->size = (*env)->GetArrayLength(env, data);
    f->data = malloc(f->size > 0 ? f->size : 1);
    (*env)->GetByteArrayRegion(env, data, 0, f->size, (jbyte *) f->data);

    pthread_mutex_lock(&q->lock);
    jboolean put = q->count < q->capacity;
    if (put) {
        q->frames[(q->head + q->count) % q->capacity] = f;
        q->count++;
    }
    Semaphore *consumer = q->consumer;
    pthread_mutex_unlock(&q->lock);
    if (!put) {
        freeFrame(f);
    } else if (consumer) {
        semaphoreSignal(consumer);
    }
    return put;
}

JNIEXPORT jobjectArray HOST(nativeRecords)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&recordLock);
    jobjectArray out = (*env)->NewObjectArray(env, recordCount, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < recordCount; i++) {
        (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, records[i]));
    }
    pthread_mutex_unlock(&recordLock);
    return out;
}

JNIEXPORT void HOST(nativeClearRecords)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&recordLock);
    for (int i = 0; i < recordCount; i++) {
        free(records[i]);
    }
    recordCount = 0;
    pthread_mutex_unlock(&recordLock);
}

/* A native copy of bytes, as the player passes display params; the host frees it. */
JNIEXPORT jlong HOST(nativeNewBuffer)(JNIEnv *env, jclass cls, jbyteArray bytes) {
    jint n = (*env)->GetArrayLength(env, bytes);
    void *buffer = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, buffer);
    return HANDLE(buffer);
}

JNIEXPORT void HOST(nativeFreeBuffer)(JNIEnv *env, jclass cls, jlong p) {
    free(PTR(p));
}

JNIEXPORT jbyteArray HOST(nativeReadBuffer)(JNIEnv *env, jclass cls, jlong p, jint n) {
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, PTR(p));
    return out;
}

JNIEXPORT void HOST(nativeSetDewarpSize)(JNIEnv *env, jclass cls, jlong p, jint widthPre, jint heightPre) {
    DewarpParameter *d = PTR(p);
    d->widthPre = widthPre;
    d->heightPre = heightPre;
}
