/*
 * Forwards a native GL program's drawing, zoom, snapshot and shader options to native calls. The
 * pointer from nativeConstruct is passed to every instance native method, while setViewport and
 * warmUp are static and take none. TPByteArray arguments cross as the pointer and size of their
 * TPByteArrayJNI buffer. The native side calls the two private callback methods, which pass
 * zoom-related values on to listeners when they are set.
 */
package com.jaltatia.render.video;

import android.graphics.Bitmap;

import com.jaltatia.render.common.ScaleMode;
import com.jaltatia.render.frame.TPAVFrame;
import com.jaltatia.render.util.TPByteArray;
import com.jaltatia.render.util.TPByteArrayJNI;

/**
 * Java handle for the native GL program; every method forwards to a native call with the stored
 * pointer. Byte arrays cross as TPByteArrayJNI pointers. The native side reports zoom changes
 * through the two listeners.
 */
public class JNIGLProgram implements GLProgram {
    /**
     * Set once in the constructor and never changed, so every call made through this object
     * reaches the same native program.
     */
    private final long nativePointer;
    /**
     * Both listeners start null; the callbacks check for null, so they are dropped until a
     * listener is set.
     */
    private VertexCoordinatesListener vertexCoordinatesListener;
    private DisplayParamsListener displayParamsListener;

    public interface VertexCoordinatesListener {
        void onVertexCoordinatesUpdate(float dx, float dy, float scaleX, float scaleY);
    }

    public interface DisplayParamsListener {
        void onGetDisplayParams(float startX, float startY, float scale, float screenWidth);
    }

    /**
     * type 0 builds an I420 program, 1 an NV12 program.
     */
    public JNIGLProgram(int type) {
        this.nativePointer = nativeConstruct(type);
    }

    private native long nativeConstruct(int type);

    private native void nativeRelease(long pointer, boolean keepData);

    /**
     * Static: no program pointer is passed, so these act without any particular program.
     */
    private static native void nativeSetViewport(int x, int y, int width, int height);

    private static native void nativeWarmUp(int backgroundColor);

    private native int nativeCancelZoom(long pointer);

    private native void nativeDestroy(long pointer);

    private native int nativeGetDisplayParamsLength(long pointer);

    private native int nativeGetStatus(long pointer);

    private native double nativeGetZoomScale(long pointer, float x, float y);

    private native boolean nativeIsInVideoArea(long pointer, float x, float y);

    private native boolean nativeIsReady(long pointer);

    private native boolean nativeIsRunning(long pointer);

    private native void nativeSetDisplayInfo(long pointer, long dataPointer, int length);

    private native void nativeRenderFrame(long pointer, long framePointer);

    private native void nativeRequestRender(long pointer);

    private native boolean nativeSaveSnapshot(long pointer, int x, int y, int width, int height, Bitmap bitmap);

    private native boolean nativeSaveSnapshotToFile(long pointer, int x, int y, int width, int height, String path, boolean overwrite);

    private native void nativeSetBuildOption(long pointer, long optionPointer, long dataPointer, int length);

    private native void nativeSetFishEyeCruise(long pointer, int cruise);

    private native void nativeSetBackgroundColor(long pointer, int color);

    private native void nativeSetScaleMode(long pointer, int scaleMode, float displayRatio, float verticalOffset);

    private native void nativeSetViewSize(long pointer, int width, int height);

    private native int nativeCopyDisplayParams(long pointer, long dataPointer, int length);

    private native int nativeZoomAt(long pointer, int action, float x, float y, long time);

    private native int nativeZoomBy(long pointer, float x, float y, int zoomFinalType);

    private native int nativeZoomRegion(long pointer, int action, float left, float top, float right, float bottom);

    public static void setViewport(int x, int y, int width, int height) {
        nativeSetViewport(x, y, width, height);
    }

    public static void warmUp(int backgroundColor) {
        nativeWarmUp(backgroundColor);
    }

    /**
     * Frees the native program; keepData tells it that its data was taken over by a new program.
     */
    public void release(boolean keepData) {
        nativeRelease(this.nativePointer, keepData);
    }

    /**
     * Replaces any earlier listener; passing null silences the callback again.
     */
    public void setVertexCoordinatesUpdateListener(VertexCoordinatesListener listener) {
        this.vertexCoordinatesListener = listener;
    }

    public void setDisplayParamsListener(DisplayParamsListener listener) {
        this.displayParamsListener = listener;
    }

    // used by native layer
    private void onVertexCoordinatesUpdate(float dx, float dy, float scaleX, float scaleY) {
        if (vertexCoordinatesListener != null) {
            vertexCoordinatesListener.onVertexCoordinatesUpdate(dx, dy, scaleX, scaleY);
        }
    }

    // used by native layer
    private void onGetDisplayParams(float startX, float startY, float scale, float screenWidth) {
        if (displayParamsListener != null) {
            displayParamsListener.onGetDisplayParams(startX, startY, scale, screenWidth);
        }
    }

    /**
     * Any TPByteArray not backed by TPByteArrayJNI fails here with a ClassCastException before a
     * native call is made.
     */
    private static long pointerOf(TPByteArray data) {
        return ((TPByteArrayJNI) data).getBufferPointer();
    }

    @Override
    public int cancelZoom() {
        return nativeCancelZoom(this.nativePointer);
    }

    @Override
    public void destroy() {
        nativeDestroy(this.nativePointer);
    }

    @Override
    public int getDisplayParamsLength() {
        return nativeGetDisplayParamsLength(this.nativePointer);
    }

    @Override
    public int getStatus() {
        return nativeGetStatus(this.nativePointer);
    }

    @Override
    public double getZoomScale(float x, float y) {
        return nativeGetZoomScale(this.nativePointer, x, y);
    }

    @Override
    public boolean isInVideoArea(float x, float y) {
        return nativeIsInVideoArea(this.nativePointer, x, y);
    }

    @Override
    public boolean isReady() {
        return nativeIsReady(this.nativePointer);
    }

    @Override
    public boolean isRunning() {
        return nativeIsRunning(this.nativePointer);
    }

    @Override
    public void setDisplayInfo(TPByteArray data) {
        // The buffer's full size goes with its pointer, so the native side gets a length for the
        // data.
        nativeSetDisplayInfo(this.nativePointer, pointerOf(data), data.size());
    }

    @Override
    public void renderFrame(TPAVFrame frame) {
        nativeRenderFrame(this.nativePointer, frame.getNativeAVFramePointer());
    }

    @Override
    public void requestRender() {
        nativeRequestRender(this.nativePointer);
    }

    @Override
    public boolean saveSnapshot(int x, int y, int width, int height, Bitmap bitmap) {
        return nativeSaveSnapshot(this.nativePointer, x, y, width, height, bitmap);
    }

    @Override
    public boolean saveSnapshotToFile(int x, int y, int width, int height, String path, boolean overwrite) {
        return nativeSaveSnapshotToFile(this.nativePointer, x, y, width, height, path, overwrite);
    }

    @Override
    public void setBuildOption(JNIShaderBuildOption option) {
        // Shares the native entry with setBuildOptionAndData; a zero data pointer and length stand
        // for no data.
        nativeSetBuildOption(this.nativePointer, option.getNativePointer(), 0, 0);
    }

    @Override
    public void setBuildOptionAndData(JNIShaderBuildOption option, TPByteArray data) {
        nativeSetBuildOption(this.nativePointer, option.getNativePointer(), pointerOf(data), data.size());
    }

    @Override
    public void setFishEyeCruise(int cruise) {
        nativeSetFishEyeCruise(this.nativePointer, cruise);
    }

    @Override
    public void setBackgroundColor(int color) {
        nativeSetBackgroundColor(this.nativePointer, color);
    }

    @Override
    public void setScaleMode(ScaleMode scaleMode, float displayRatio, float verticalOffset) {
        // The enum crosses as its int value.
        nativeSetScaleMode(this.nativePointer, scaleMode.getValue(), displayRatio, verticalOffset);
    }

    @Override
    public void setViewSize(int width, int height) {
        nativeSetViewSize(this.nativePointer, width, height);
    }

    @Override
    public int copyDisplayParams(TPByteArray data) {
        // Passes the buffer and its whole size; the native int result is returned unchanged.
        return nativeCopyDisplayParams(this.nativePointer, pointerOf(data), data.size());
    }

    @Override
    public int zoomAt(int action, float x, float y) {
        // Same native zoom as zoomAtWithTime, with the time fixed at 0.
        return nativeZoomAt(this.nativePointer, action, x, y, 0);
    }

    @Override
    public int zoomAtWithTime(int action, float x, float y, long time) {
        return nativeZoomAt(this.nativePointer, action, x, y, time);
    }

    @Override
    public int zoomBy(float x, float y, int zoomFinalType) {
        // The final-type argument passes through unchanged.
        return nativeZoomBy(this.nativePointer, x, y, zoomFinalType);
    }

    @Override
    public int zoomRegion(int action, float left, float top, float right, float bottom) {
        return nativeZoomRegion(this.nativePointer, action, left, top, right, bottom);
    }
}
