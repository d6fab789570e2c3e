/*
 * Declares what the video pipeline needs from a GL render target: display mode and parameter
 * buffers, frame submission, view effects such as mirroring, dewarping and fisheye cruise, touch
 * and zoom gestures, and snapshot requests that complete later. In TPTextureGLRenderView, the
 * implementer shown, many of these calls take a lock, forward to a VideoGLPlayer and request a
 * redraw.
 */
package com.jaltatia.render.video;

import com.jaltatia.render.common.DisplayMode;
import com.jaltatia.render.common.FlagPair;
import com.jaltatia.render.common.Settings;
import com.jaltatia.render.frame.TPAVFrame;
import com.jaltatia.render.util.TPByteArrayJNI;

/**
 * 渲染接口
 **/
public interface TPRenderInterface {
    abstract void initDisplayParams(DisplayMode displayMode, TPByteArrayJNI byteArray4DisplayParams);

    abstract TPByteArrayJNI getDisplayParams();

    abstract DisplayMode getDisplayMode();

    abstract void updateDisplayParams(DisplayMode displayMode, int paramsLength, TPByteArrayJNI byteArray4DisplayParams);

    abstract void setRenderListener(VideoGLPlayer.RenderListener renderListener);

    abstract void setUseGLThreadInternal(boolean useGLThreadInternal);

    void setGetSnapshotListener(VideoTextureView.SnapshotListener listener);

    void setOnVideoAreaListener(VideoTextureView.VideoAreaListener listener);

    abstract void setCurFrameInUse(boolean curFrameInUse);

    abstract void setDisplayInfo(TPByteArrayJNI byteArray4DisplayInfo);

    abstract void setMirroring(FlagPair val);

    abstract void setSwap(boolean val);

    abstract void setDewarping(boolean val);

    abstract void setDewarpParameterList(JNIDewarpParameter[] list);

    abstract void setHazerm(boolean val);

    abstract void setFishEyeCruise(int cruise);

    abstract boolean isIdle();

    abstract boolean isCurFrameInUse();

    abstract boolean isSurfaceCreated();

    abstract boolean isInVideoArea(float displayXPos, float displayYPos);

    /**
     * TPTextureGLRenderView copies the frame into the one it holds and marks it in use until the
     * next draw consumes it.
     */
    abstract void renderFrame(TPAVFrame frame);

    abstract int handleGLMessage();

    /**
     * For TPTextureGLRenderView, stop, handleGLMessage, isIdle and the listener setters come from
     * its VideoTextureView superclass.
     */
    abstract boolean stop();

    abstract void release();

    abstract int doubleTouch(int touchAction, int x1, int y1, int x2, int y2);

    abstract int doubleClick(int x, int y, int zoomFinalType);

    abstract int singleTouch(int action, int x, int y, long timeStamp);

    abstract int cancelZoom();

    /**
     * In TPTextureGLRenderView, both snapshot requests return true only when work was queued. The
     * capture itself runs later as a queued render event.
     */
    abstract boolean reqGetBitmapOfSnapshot();

    abstract boolean reqGetFileOfSnapshot(Settings setting);

    abstract void onGetDisplayParams(float xPos, float yPos, float xDisplayScale, float yDisplayScale);
}
