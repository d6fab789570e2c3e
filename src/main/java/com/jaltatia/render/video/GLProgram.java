/*
 * Contract for a GL renderer: callers set the view size, scale mode, background colour and shader
 * build options, feed frames and request redraws, drive zoom, snapshot and fish-eye cruise
 * controls, and poll readiness, running state and status.
 */
package com.jaltatia.render.video;

import android.graphics.Bitmap;

import com.jaltatia.render.common.ScaleMode;
import com.jaltatia.render.frame.TPAVFrame;
import com.jaltatia.render.util.TPByteArray;

/**
 * Rendering program interface; frames arrive as TPAVFrame through renderFrame, and display params
 * and display info cross as TPByteArray.
 */
public interface GLProgram {
    int cancelZoom();

    void destroy();

    int getDisplayParamsLength();

    int getStatus();

    double getZoomScale(float x, float y);

    boolean isInVideoArea(float x, float y);

    boolean isReady();

    boolean isRunning();

    void setDisplayInfo(TPByteArray data);

    void renderFrame(TPAVFrame frame);

    void requestRender();

    boolean saveSnapshot(int x, int y, int width, int height, Bitmap bitmap);

    /**
     * Unlike saveSnapshot, which fills a caller's Bitmap, this writes the region to a file path,
     * with an overwrite flag.
     */
    boolean saveSnapshotToFile(int x, int y, int width, int height, String path, boolean overwrite);

    void setBuildOption(JNIShaderBuildOption option);

    /**
     * Takes build options together with a byte array, where setBuildOption takes options alone.
     */
    void setBuildOptionAndData(JNIShaderBuildOption option, TPByteArray data);

    void setFishEyeCruise(int cruise);

    void setBackgroundColor(int color);

    void setScaleMode(ScaleMode scaleMode, float displayRatio, float verticalOffset);

    void setViewSize(int width, int height);

    int copyDisplayParams(TPByteArray data);

    int zoomAt(int action, float x, float y);

    /**
     * Same inputs as zoomAt plus a time value.
     */
    int zoomAtWithTime(int action, float x, float y, long time);

    int zoomBy(float x, float y, int zoomFinalType);

    int zoomRegion(int action, float left, float top, float right, float bottom);
}
