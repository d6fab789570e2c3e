/*
 * Draws decoded video frames through a VideoGLPlayer that holds all display, zoom and effect
 * state, while also acting as that player's renderer and surface callback. Caller threads pass
 * frames, settings and gestures to the player under a shared lock and then request a redraw.
 * onDrawFrame, under the same lock, draws the held frame, clears the new-frame flag and notifies
 * the draw listener. Surface callbacks track whether a surface exists and forward GL message
 * events to the player's RenderListener. Snapshots and display-area changes report back through
 * queued events and listener interfaces.
 */
package com.jaltatia.render.video;

import android.content.Context;
import android.util.SparseArray;

import com.jaltatia.render.TPRenderLog;
import com.jaltatia.render.common.DisplayMode;
import com.jaltatia.render.common.FlagPair;
import com.jaltatia.render.common.ResultCode;
import com.jaltatia.render.common.RgbColor;
import com.jaltatia.render.common.ScaleMode;
import com.jaltatia.render.common.SensorRotateType;
import com.jaltatia.render.common.Settings;
import com.jaltatia.render.common.ZoomState;
import com.jaltatia.render.frame.TPAVFrame;
import com.jaltatia.render.util.TPByteArrayJNI;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class TPTextureGLRenderView extends VideoTextureView implements
        VideoTextureView.Renderer, VideoTextureView.SurfaceCallback, TPRenderInterface, JNIGLProgram.VertexCoordinatesListener {
    private static final String TAG = TPTextureGLRenderView.class.getSimpleName();

    /**
     * Receives every display, gesture and effect change, and does the actual drawing.
     */
    private final VideoGLPlayer player;
    /**
     * The one reusable frame. renderFrame fills it from the caller's frame, and texture building
     * and every draw read it under the lock.
     */
    private final TPAVFrame frame;
    /**
     * Set when a new frame arrives and cleared after each draw and on surface destruction;
     * player.renderFrame receives it to tell new frames from redraws.
     */
    private boolean curFrameInUse;
    /**
     * Guards player and frame between the calling threads and the draw and surface callbacks.
     */
    private final Object lock;
    private boolean surfaceCreated;
    private Set<Integer> smartBoxTypes;
    /**
     * Colors keyed by box type; initColorMap fills keys 0, 1 and 6.
     */
    private SparseArray<RgbColor> boxColors;
    @Nullable
    private DisplayAreaChangeListener displayAreaListener;
    @Nullable
    private OnDrawFrameListener drawFrameListener;

    public interface SnapshotCallback {
        void onSnapshotFinish(int error);
    }

    /**
     * Channel values are red, green and blue as floats in the range 0 to 1.
     */
    private static final RgbColor colorBlue = new RgbColor(0.1176F, 0.749F, 0.9803F);
    private static final RgbColor colorOrange = new RgbColor(1.0F, 0.5333F, 0.0F);
    private static final RgbColor colorTeal = new RgbColor(0.3568F, 0.8901F, 0.7568F);


    public TPTextureGLRenderView(Context context) {
        super(context);
        // The view registers itself both as renderer and as surface callback, so the draw and
        // surface methods below are invoked by VideoTextureView.
        this.setRenderer(this);
        this.setSurfaceHolderCallback(this);
        this.frame = new TPAVFrame();
        this.curFrameInUse = false;
        this.lock = new Object();
        this.player = new VideoGLPlayer();
        this.swap = true;
        this.surfaceCreated = false;
        this.smartBoxTypes = new HashSet<>();
        this.boxColors = new SparseArray<>();

        initColorMap();
    }

    private void initColorMap() {
        this.boxColors.put(0, colorBlue);
        this.boxColors.put(1, colorOrange);
        this.boxColors.put(6, colorTeal);
    }

    @Override
    public void release() {
        // The superclass is released first. Detaching the program is then done under the lock so
        // that it cannot overlap a draw, and the listeners are dropped so no callback reaches them
        // afterwards.
        super.release();
        synchronized (this.lock) {
            this.player.detachProgram();
        }
        this.displayAreaListener = null;
        this.drawFrameListener = null;
    }

    @Override
    public boolean isInVideoArea(float displayXPos, float displayYPos) {
        return this.player.isInVideoArea(displayXPos, displayYPos);
    }

    @Override
    public void initDisplayParams(DisplayMode displayMode, TPByteArrayJNI byteArray4DisplayParams) {
        // Unlike updateDisplayParams, this takes no lock and does not request a redraw.
        this.player.setDisplayModeWithBuffer(displayMode, byteArray4DisplayParams);
    }

    @Override
    public void updateDisplayParams(DisplayMode displayMode, int paramsLength, TPByteArrayJNI byteArray4DisplayParams) {
        synchronized (this.lock) {
            this.player.setDisplayModeWithData(displayMode, paramsLength, byteArray4DisplayParams);
            this.requestRender();
        }
    }

    public void setSmartBoxTypesEnable(Set<Integer> types) {
        synchronized (this.lock) {
            // The set is cleared and refilled, so the caller's set is copied rather than kept, and
            // a null argument fails in addAll.
            this.smartBoxTypes.clear();
            this.smartBoxTypes.addAll(types);
        }
    }

    public void setRotateType(SensorRotateType rotateType) {
        synchronized (this.lock) {
            this.player.setSensorRotation(rotateType);
            this.requestRender();
        }
    }

    @Override
    public void setRenderListener(VideoGLPlayer.RenderListener renderListener) {
        this.player.setListener(renderListener);
    }

    @Override
    public boolean isCurFrameInUse() {
        return this.curFrameInUse;
    }

    @Override
    public void setCurFrameInUse(boolean curFrameInUse) {
        this.curFrameInUse = curFrameInUse;
    }

    @Override
    public void renderFrame(TPAVFrame frame) {
        synchronized (this.lock) {
            // The copy is made under the lock so that a draw never sees a half-updated frame;
            // requestRender then schedules the draw that consumes it.
            this.frame.RefFrom(frame);
            this.curFrameInUse = true;
            this.requestRender();
        }
    }

    @Override
    public boolean isSurfaceCreated() {
        return this.surfaceCreated;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        synchronized (this.lock) {
            // A redraw is requested only when the player reports that the mode actually changed.
            if (this.player.changeDisplayMode(displayMode)) {
                this.requestRender();
            }
        }
    }

    public void setDisplayInfo(AbstractDisplayInfo displayInfo) {
        this.player.setDisplayInfo(displayInfo);
    }

    @Override
    public void setDisplayInfo(TPByteArrayJNI byteArray4DisplayInfo) {
        this.player.setInfoBuffer(byteArray4DisplayInfo);
    }

    /**
     * Overload without a timestamp that is not part of TPRenderInterface; it forwards to the
     * player's matching three-argument singleTouch.
     */
    public int singleTouch(int touchAction, int x, int y) {
        int result;
        synchronized (this.lock) {
            result = this.player.singleTouch(touchAction, x, y);
            this.requestRender();
        }
        return result;
    }

    @Override
    public int singleTouch(int action, int x, int y, long timeStamp) {
        int result;
        synchronized (this.lock) {
            result = this.player.singleTouch(action, x, y, timeStamp);
            this.requestRender();
        }
        return result;
    }

    @Override
    public int doubleTouch(int action, int x1, int y1, int x2, int y2) {
        int result;
        synchronized (this.lock) {
            result = this.player.doubleTouch(action, x1, y1, x2, y2);
            this.requestRender();
        }
        return result;
    }

    @Override
    public int cancelZoom() {
        int result;
        synchronized (this.lock) {
            result = this.player.cancelZoom();
            this.requestRender();
        }
        return result;
    }

    @Override
    public int doubleClick(int x, int y, int zoomFinalType) {
        int result;
        synchronized (this.lock) {
            result = this.player.doubleClick(x, y, zoomFinalType);
            this.requestRender();
        }
        return result;
    }

    @Override
    public void setMirroring(FlagPair val) {
        synchronized (this.lock) {
            this.player.setMirroring(val);
            this.requestRender();
        }
    }

    @Override
    public void setDewarping(boolean val) {
        synchronized (this.lock) {
            this.player.setDewarpEnabled(val);
            this.requestRender();
        }
    }

    @Override
    public void setDewarpParameterList(JNIDewarpParameter[] list) {
        // Unlike the other effect setters, this takes no lock and requests no redraw.
        this.player.setDewarpParams(list);
    }

    @Override
    public void setHazerm(boolean val) {
        synchronized (this.lock) {
            this.player.setHazerm(val);
            this.requestRender();
        }
    }

    @Override
    public void setFishEyeCruise(int cruise) {
        synchronized (this.lock) {
            this.player.setFishEyeCruise(cruise);
            this.requestRender();
        }
    }

    public void setPrivacy(boolean privacy) {
        synchronized (this.lock) {
            this.player.setPrivacy(privacy);
            this.requestRender();
        }
    }

    @Override
    public boolean reqGetBitmapOfSnapshot() {
        synchronized (this.lock) {
            // Pixels can be read only on the render thread, where the GL context is current, so
            // the bitmap is captured inside the queued event, and null is handed on when that
            // fails. Returns false without queuing anything when there is no player program.
            if (player.getProgram() != null) {
                this.queueEvent(new Runnable() {
                    public void run() {
                        onGetBitmapOfSnapshot(player.captureBitmap());
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean reqGetFileOfSnapshot(final Settings setting) {
        synchronized (this.lock) {
            if (player.getProgram() != null) {
                this.queueEvent(new Runnable() {
                    public void run() {
                        int result;
                        // The Settings label is passed to saveSnapshot, and the outcome is written
                        // back into the same object: level holds the ResultCode value, then
                        // enabled is set true.
                        if (TPTextureGLRenderView.this.player.saveSnapshot(setting.getLabel())) {
                            result = ResultCode.OK.getValue();
                        } else {
                            result = ResultCode.Fail.getValue();
                        }
                        setting.setLevel(result);
                        setting.setEnabled(true);
                    }
                });
                return true;
            }
            return false;
        }
    }

    public boolean reqGetFileOfSnapshot(final String uri, final SnapshotCallback callback) {
        synchronized (this.lock) {
            if (player.getProgram() != null) {
                this.queueEvent(new Runnable() {
                    public void run() {
                        int result;
                        if (TPTextureGLRenderView.this.player.saveSnapshot(uri)) {
                            result = ResultCode.OK.getValue();
                        } else {
                            result = ResultCode.Fail.getValue();
                        }
                        // The callback is optional. When present it receives the OK or Fail code
                        // on the thread that runs the queued event.
                        if (callback != null) {
                            callback.onSnapshotFinish(result);
                        }
                    }
                });
                return true;
            }
            return false;
        }
    }

    @Override
    public void onVertexCoordinatesUpdate(float dx, float dy, float scaleX, float scaleY) {
        if (this.displayAreaListener != null) {
            // Maps the vertex offset and scale back to visible bounds; only top and bottom are
            // clamped to the range 0 to 1. Example: dx=0, dy=0, scaleX=2, scaleY=2 gives left
            // -0.5, right 0.5, s=2, top max(0.5, 0)=0.5 and bottom min(1.5, 1)=1.
            float left = (-1.0F - dx) / scaleX;
            float right = (1.0F - dx) / scaleX;
            float s = dy + scaleY;
            float top = Math.max((s - 1.0F) / scaleY, 0.0F);
            float bottom = Math.min((s + 1.0F) / scaleY, 1.0F);
            this.displayAreaListener.onDisplayAreaChange(left, right, top, bottom);
        }
    }

    @Override
    public void setScaleMode(ScaleMode scaleMode) {
        this.player.setScaleMode(scaleMode);
    }

    @Override
    public void setScaleMode(ScaleMode scaleMode, float displayRatio, int verticalOffset) {
        this.player.setScaleMode(scaleMode, displayRatio, verticalOffset);
    }

    @Override
    public ScaleMode getScaleMode() {
        return this.player.getScaleMode();
    }

    @Override
    public float getDisplayRatio() {
        return this.player.getDisplayRatio();
    }

    @Override
    public int getVerticalOffset() {
        return this.player.getVerticalOffset();
    }

    @Override
    public void setVideoBackgroundColor(int videoBackgroundColor) {
        // Only a different color reaches the player. The changed flag is set together with it so
        // the next draw applies it, and this runs without the lock.
        if (videoBackgroundColor != this.getVideoBackgroundColor()) {
            this.player.setBackgroundColor(videoBackgroundColor);
            this.player.setIsBackgroundColorChanged(true);
            this.requestRender();
        }
    }

    @Override
    public int getVideoBackgroundColor() {
        return this.player.getBackgroundColor();
    }

    @Override
    public DisplayMode getDisplayMode() {
        return this.player.getDisplayMode();
    }

    public int getDisplayParamsLength() {
        int length;
        synchronized (this.lock) {
            length = this.player.getDisplayParamsLength();
        }
        return length;
    }

    public double getZoomMultiple(int x, int y) {

        double zoom;
        synchronized (this.lock) {
            zoom = this.player.getZoomMultiple(x, y);
        }
        return zoom;
    }

    @Override
    public TPByteArrayJNI getDisplayParams() {
        TPByteArrayJNI displayParams;
        synchronized (this.lock) {
            // The buffer is sized and filled inside one locked block, so its length always matches
            // the parameters that are copied.
            displayParams = new TPByteArrayJNI(this.player.getDisplayParamsLength());
            this.player.copyDisplayParamsTo(displayParams);
        }
        return displayParams;
    }

    public ZoomState getZoomStatus() {
        return this.player.getZoomState();
    }

    public void stopAnimation() {
        // Skips the player's next frame.
        this.player.skipNextFrame();
    }

    public void setDisplayAreaChangeListener(DisplayAreaChangeListener listener) {
        this.displayAreaListener = listener;
    }

    public void setOnDrawFrameListener(OnDrawFrameListener listener) {
        this.drawFrameListener = listener;
    }

    @Override
    public boolean onViewAvailable() {
        VideoGLPlayer.RenderListener listener = this.player.getListener();
        if (listener != null) {
            // Returns false when no RenderListener has been set.
            return listener.onViewAvailable();
        } else {
            return false;
        }
    }

    @Override
    public void onSurfaceCreated() {
        synchronized (this.lock) {
            // The texture is built from the held frame, which may still be empty if no frame has
            // arrived yet.
            this.player.buildTexture(this.frame);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        synchronized (this.lock) {
            this.player.setViewSize(width, height);
        }
    }

    @Override
    public void onGLMessageEnqueue() {
        VideoGLPlayer.RenderListener listener = this.player.getListener();
        if (listener != null) {
            listener.onGLMessageEnqueue();
        }
    }


    @Override
    public boolean onDrawFrame() {
        boolean updated;
        synchronized (this.lock) {
            // The flag is passed in before being cleared, so the same frame counts as new for
            // exactly one draw; later redraws receive false.
            updated = this.player.renderFrame(this.frame, this.curFrameInUse);
            if (this.curFrameInUse) {
                this.curFrameInUse = false;
            }
            // startDisplay comes from the superclass and is called after every draw. The listener
            // is read once into a local and called while the lock is still held.
            this.startDisplay();
            OnDrawFrameListener listener;
            if ((listener = this.drawFrameListener) != null) {
                listener.onDrawFrame();
            }
        }

        return updated;
    }


    @Override
    public void surfaceCreated() {
        // Only the flag is set here; the GL work is left to the RenderListener notified through
        // onGLMessageEnqueue.
        this.surfaceCreated = true;
        this.onGLMessageEnqueue();
        TPRenderLog.d(TAG, "SurfaceHolderCallback: surfaceCreated");
    }

    @Override
    public void surfaceChanged() {
        this.onGLMessageEnqueue();
        TPRenderLog.d(TAG, "SurfaceHolderCallback: surfaceChanged");
    }

    @Override
    public void surfaceDestroyed() {
        this.surfaceCreated = false;
        // A frame still waiting when the surface goes away is no longer flagged as new.
        this.curFrameInUse = false;
        this.onGLMessageEnqueue();
        TPRenderLog.d(TAG, "SurfaceHolderCallback: surfaceDestroyed");
    }

    public interface DisplayAreaChangeListener {
        /**
         * Receives the bounds computed in onVertexCoordinatesUpdate, in the order left, right,
         * top, bottom.
         */
        void onDisplayAreaChange(float left, float right, float top, float bottom);
    }

    public interface OnDrawFrameListener {
        void onDrawFrame();
    }
}
