package com.jaltatia.render.video;

import android.graphics.Bitmap;

import com.jaltatia.render.common.ScaleMode;
import com.jaltatia.render.frame.TPAVFrame;
import com.jaltatia.render.util.TPByteArray;

/**
 * Rendering program interface; frames arrive as TPAVFrame and raw data as TPByteArray through
 * renderFrame, uploadData and loadTexture.
 */
public interface GLProgram {
    int cancelZoom();

    void destroy();

    int getFrameCount();

    int getStatus();

    double getZoomScale(float x, float y);

    boolean isInVideoArea(float x, float y);

    boolean isReady();

    boolean isRunning();

    void loadTexture(TPByteArray data);

    void renderFrame(TPAVFrame frame);

    void requestRender();

    /**
     * The region is given by x, y, width and height; this variant fills the caller's Bitmap, the
     * next writes to path.
     */
    boolean saveSnapshot(int x, int y, int width, int height, Bitmap bitmap);

    boolean saveSnapshotToFile(int x, int y, int width, int height, String path, boolean overwrite);

    void setBuildOption(JNIShaderBuildOption option);

    void setBuildOptionAndData(JNIShaderBuildOption option, TPByteArray data);

    void setMode(int mode);

    void setRotation(int rotation);

    void setScaleMode(ScaleMode scaleMode, float scaleX, float scaleY);

    void setViewSize(int width, int height);

    int uploadData(TPByteArray data);

    int zoomAt(int index, float x, float y);

    int zoomAtWithTime(int index, float x, float y, long time);

    int zoomBy(float x, float y, int index);

    int zoomRegion(int index, float left, float top, float right, float bottom);
}
