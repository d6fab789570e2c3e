/*
 * Draws decoded video frames through a single GL program and keeps the view-side settings (scale,
 * background color, mirroring, dewarp, display mode, rotation, privacy) so that every program
 * createProgram builds starts with them. Shader-affecting setters only mark the player dirty.
 * renderFrame then applies them through applyShaderOption before drawing, and that call also hands
 * over any pending display params once. A frame whose color format differs from the current one
 * makes updateFrameFormat rebuild the program and carry the display params across. Touch, zoom and
 * hit-test calls turn view pixels into -1..1 coordinates from the size given to setViewSize and
 * forward them to the program.
 */
package com.jaltatia.render.video;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.jaltatia.render.TPRenderLog;
import com.jaltatia.render.common.DisplayMode;
import com.jaltatia.render.common.FlagPair;
import com.jaltatia.render.common.ScaleMode;
import com.jaltatia.render.common.SensorRotateType;
import com.jaltatia.render.common.ZoomState;
import com.jaltatia.render.frame.TPAVFrame;
import com.jaltatia.render.util.TPByteArray;
import com.jaltatia.render.util.TPByteArrayJNI;

import org.jetbrains.annotations.Nullable;

public class VideoGLPlayer {
    private static final String TAG = VideoGLPlayer.class.getSimpleName();

    private int viewWidth;
    private int viewHeight;
    private int colorFormat;
    private int frameWidth;
    private int frameHeight;
    /**
     * hazerm false or true
     */
    private boolean hazerm;
    /**
     * background color
     */
    protected  int backgroundColor;
    /**
     * when set, the background color is applied again on the next redraw without a new frame
     */
    protected boolean backgroundColorChanged;
    /**
     * scale mode
     */
    protected ScaleMode scaleMode;

    /**
     * Passed to the program unchanged alongside the scale mode. It is stored here so a rebuilt
     * program receives it again.
     */
    protected float displayRatio;
    /**
     * Kept in view pixels and only divided by viewHeight when handed to the program.
     */
    protected int verticalOffset;

    private DisplayMode displayMode = DisplayMode.Origin;
    /**
     * Null until the first frame with render requested, after detachProgram, or when construction
     * threw inside createProgram.
     */
    @Nullable
    private GLProgram program;
    @Nullable
    private TPByteArrayJNI infoBuffer;
    /**
     * Display params waiting to be uploaded. applyShaderOption passes them with the next build
     * option and then clears this field.
     */
    @Nullable
    private TPByteArrayJNI pendingDisplayParams;
    private SensorRotateType sensorRotation = SensorRotateType.Type0;
    private ZoomState zoomState = ZoomState.Idle;
    private RenderListener listener;
    /**
     * Counts warm-up calls since the last setViewSize and stops at warmupFrameCount.
     */
    private int warmupCount;
    private boolean fishEyeCruise;
    private boolean privacy;

    private final FlagPair mirroring = new FlagPair();
    /**
     * Candidates searched by findDewarpParameter for one whose size ratio matches the frame.
     */
    @Nullable
    private JNIDewarpParameter[] dewarpParams = null;
    /**
     * Set by shader-affecting setters and cleared only by applyShaderOption, which runs on the
     * next renderFrame or program creation.
     */
    private boolean dirty;
    private boolean dewarpEnabled;

    /**
     * When set, rendered frames are no longer reported as ready to show.
     */
    private boolean skipFrame = false;

    /**
     * Callbacks from the render path. onRenderResult gets the program status, or -1 when no
     * program could be created for a frame.
     */
    public interface RenderListener {
        void onGLMessageEnqueue();

        boolean onViewAvailable();

        void onProgramCreated(GLProgram glProgram);

        void onRenderStart();

        void onRenderResult(int i);
    }

    public VideoGLPlayer() {
        scaleMode = ScaleMode.Fill;
        backgroundColor = 0;
        displayRatio = 0;
        verticalOffset = 0;
        backgroundColorChanged = true;
        dewarpParams = null;
        dirty = false;
        dewarpEnabled = false;
        hazerm = false;
        fishEyeCruise = false;
        privacy = false;
    }

    /**
     * With a program in place, a change of width or height alone only updates the stored size and
     * does not rebuild. Only a format change rebuilds.
     */
    private void updateFrameFormat(int format, int newFrameWidth, int newFrameHeight) {
        if (program != null && format == colorFormat && newFrameWidth == frameWidth && newFrameHeight == frameHeight) {
            return;
        }
        frameWidth = newFrameWidth;
        frameHeight = newFrameHeight;
        boolean wasAttached = false;
        if (program == null) {
            colorFormat = format;
            program = createProgram();
            if (program != null) {
                program.setFishEyeCruise(fishEyeCruise ? 1 : 0);
            }
            return;
        }
        // The current display params are copied into pendingDisplayParams before the old program is
        // released. createProgram hands them to the new program through applyShaderOption, so they
        // survive the switch.
        if (format != colorFormat) {
            colorFormat = format;
            pendingDisplayParams = new TPByteArrayJNI(program.getDisplayParamsLength());
            program.copyDisplayParams(pendingDisplayParams);
            // Read before release so a program that was not running can be asked to render once
            // after the switch.
            wasAttached = program.isRunning();
            if (program instanceof JNIGLProgram) {
                ((JNIGLProgram) program).release(true);
                program = null;
            }

            program = createProgram();
            if (program != null) {
                program.setFishEyeCruise(fishEyeCruise ? 1 : 0);
                if (!wasAttached) {
                    program.requestRender();
                }
            }
        }
    }

    /**
     * Format 11 builds JNIGLProgram(1), and format 10 or any other value builds JNIGLProgram(0).
     * An exception from the constructor is logged and null is returned, so callers must handle a
     * missing program.
     */
    @Nullable
    private GLProgram createProgram() {
        GLProgram glProgram = null;
        switch (colorFormat) {
            case 11:
                TPRenderLog.d(TAG, "do create a GLProgramNV12.");
                try {
                    glProgram = new JNIGLProgram(1);
                } catch (Exception e) {
                    TPRenderLog.d(TAG, "create GLProgram failed." + e);
                }
                break;
            case 10:
                TPRenderLog.d(TAG, "do create a GLProgramI420.");
                try {
                    glProgram = new JNIGLProgram(0);
                } catch (Exception e) {
                    TPRenderLog.d(TAG, "create GLprogram failed." + e);
                }
                break;
            default:
                TPRenderLog.d(TAG, "VideoGLPlayer unknown color format: " + colorFormat + ", create GLProgramI420 as also.");
                try {
                    glProgram = new JNIGLProgram(0);
                } catch (Exception e) {
                    TPRenderLog.d(TAG, "create GLprogram failed." + e);
                }
                break;
        }
        if (glProgram != null) {
            if (infoBuffer != null) {
                glProgram.setDisplayInfo(infoBuffer);
            }
            // Runs before the listener is told, so the new program already has the current build
            // option and any pending params. This also clears dirty.
            applyShaderOption(glProgram);
            glProgram.setBackgroundColor(getBackgroundColor());
            // The vertical offset is passed relative to the view height. For example, 120 / 480 gives
            // 0.25. With viewHeight 0 the float division yields Infinity or NaN rather than
            // throwing.
            glProgram.setScaleMode(getScaleMode(), getDisplayRatio(), (float) getVerticalOffset() / viewHeight);
            glProgram.setViewSize(viewWidth, viewHeight);
        }
        if (glProgram != null && listener != null) {
            listener.onProgramCreated(glProgram);
        }
        return glProgram;
    }

    /**
     * Destroys the current program object in place without dropping the reference.
     */
    private void releaseFrame() {
        if (program != null) {
            program.destroy();
        }
    }

    /**
     * The dewarp pointer stays 0 when dewarp is off or no parameter matches the frame size. The
     * option always carries the current mirroring, display mode, rotation and privacy values.
     */
    private void applyShaderOption(GLProgram glProgram) {
        long dewarpParamsAddress = 0;
        if (dewarpEnabled) {
            JNIDewarpParameter param = findDewarpParameter(frameWidth, frameHeight);
            if (param != null) {
                dewarpParamsAddress = param.getNativePointer();
            }
        }
        final JNIShaderBuildOption option = new JNIShaderBuildOption(mirroring.primary, mirroring.secondary, hazerm, dewarpEnabled, dewarpParamsAddress, displayMode, sensorRotation, privacy);
        // pendingDisplayParams is handed over once and then cleared, so the same data is never
        // uploaded twice.
        if (pendingDisplayParams == null) {
            glProgram.setBuildOption(option);
        } else {
            glProgram.setBuildOptionAndData(option, pendingDisplayParams);
            pendingDisplayParams = null;
        }
        dirty = false;
    }

    /**
     * Integer ratios are compared and the first match wins. For example, a 1920x1080 frame against
     * 960x540 gives 2 and 2, which matches. Against 1920x1920 it gives 1 and 0, which does not.
     */
    @Nullable
    private JNIDewarpParameter findDewarpParameter(int width, int height) {
        if (dewarpParams != null) {
            for (int i = 0; i < dewarpParams.length; i++) {
                int ratioWidth = width / dewarpParams[i].getWidthPre();
                int ratioHeight = height / dewarpParams[i].getHeightPre();
                if (ratioWidth == ratioHeight) {
                    return dewarpParams[i];
                }
            }
        }
        return null;
    }

    /**
     * Maps 0..viewWidth to -1..1. With viewWidth 1080, x 0 gives -1, 540 gives 0 and 1080 gives 1.
     */
    private float toNormalizedX(int p) {
        return (p * 2F - viewWidth) / viewWidth;
    }

    /**
     * Y is inverted. With viewHeight 1920, y 0 gives 1, 480 gives 0.5 and 1920 gives -1.
     */
    private float toNormalizedY(int p) {
        return (viewHeight - p * 2F) / viewHeight;
    }

    /**
     * After this, the next rendered frame sees no program and builds a fresh one through
     * updateFrameFormat.
     */
    public void detachProgram() {
        if (program != null) {
            if (program instanceof JNIGLProgram) {
                ((JNIGLProgram) program).release(false);
            }

            program = null;
        }
    }

    @Nullable
    public GLProgram getProgram() {
        return program;
    }

    // region Touching
    public boolean isInVideoArea(float touchX, float touchY) {
        boolean ret = false;
        if (program != null) {
            // Touch coordinates are truncated to whole pixels before normalizing.
            ret = program.isInVideoArea(toNormalizedX((int) touchX), toNormalizedY((int) touchY));
        }
        return ret;
    }

    /**
     * Does not set dirty, so the buffer is only uploaded at the next shader rebuild or program
     * creation.
     */
    public void setDisplayModeWithBuffer(DisplayMode mode, TPByteArrayJNI buffer) {
        displayMode = mode;
        pendingDisplayParams = buffer;
    }

    public void setDisplayModeWithData(DisplayMode mode, int paramsLength, TPByteArrayJNI data) {
        displayMode = mode;
        // The first paramsLength bytes of data are copied. With paramsLength <= 0, any earlier
        // pendingDisplayParams is kept, but a shader rebuild is still forced.
        if (paramsLength > 0) {
            final TPByteArrayJNI buffer = new TPByteArrayJNI(paramsLength);
            pendingDisplayParams = buffer;
            buffer.putObject(data.getBufferPointer(), paramsLength);
        }
        dirty = true;
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public RenderListener getListener() {
        return listener;
    }

    /**
     * A null argument keeps the previous infoBuffer. The buffer only reaches programs created
     * afterwards.
     */
    public void setDisplayInfo(AbstractDisplayInfo displayInfo) {
        if (displayInfo != null) {
            infoBuffer = new TPByteArrayJNI(displayInfo.getNativePointer(), displayInfo.getNativeLength());
        }
    }

    public void setInfoBuffer(TPByteArrayJNI infoBuffer) {
        this.infoBuffer = infoBuffer;
    }

    /**
     * Returns false and leaves dirty untouched when the mode is unchanged.
     */
    public boolean changeDisplayMode(DisplayMode newMode) {
        if (displayMode == newMode) return false;
        displayMode = newMode;
        dirty = true;
        return true;
    }

    /**
     * set scale mode
     *
     * @param scaleMode scale mode, type of enum class {@link ScaleMode}
     */
    public void setScaleMode(ScaleMode scaleMode) {
        // The new scale mode is stored only. It reaches the program through setScaleMode, setViewSize
        // or a program rebuild.
        this.scaleMode = scaleMode;
    }

    /**
     * change display ratio and vertical offset
     */
    public void setScaleMode(ScaleMode scaleMode, float displayRatio, int verticalOffset) {
        this.scaleMode = scaleMode;
        this.displayRatio = displayRatio;
        this.verticalOffset = verticalOffset;
        // Without a program the values are only stored, and createProgram applies them later.
        if (program != null) {
            program.setScaleMode(getScaleMode(), getDisplayRatio(), (float) getVerticalOffset() / viewHeight);
        }
    }

    public void setSensorRotation(SensorRotateType rotateType) {
        // An unchanged rotation does not trigger a rebuild.
        if (sensorRotation == rotateType) return;
        sensorRotation = rotateType;
        dirty = true;
    }

    /**
     * set background color
     *
     * @param backgroundColor background color
     */
    public void setBackgroundColor(int backgroundColor) {
        // The color reaches the program when one is created, or on a redraw without a new frame
        // while backgroundColorChanged is set.
        this.backgroundColor = backgroundColor;
    }

    public boolean isBackgroundColorChanged() {
        return backgroundColorChanged;
    }

    public void setIsBackgroundColorChanged(boolean backgroundColorChanged) {
        this.backgroundColorChanged = backgroundColorChanged;
    }

    /**
     * Affects only the return value of the next renderFrame. Drawing still happens.
     */
    public void skipNextFrame() {
        skipFrame = true;
    }

    // region Zoom

    public int singleTouch(int action, int x, int y, long timeStamp) {
        // Without a program this returns the Idle value and leaves zoomState untouched. The same
        // holds for the other zoom dispatchers.
        int state = ZoomState.Idle.getValue();
        if (program != null) {
            state = program.zoomAtWithTime(action, toNormalizedX(x), toNormalizedY(y), timeStamp);
            // The cached zoomState follows whatever state value the program returns.
            zoomState = ZoomState.Companion.fromValue(state);
        }
        return state;
    }

    public int singleTouch(int action, int x, int y) {
        int state = ZoomState.Idle.getValue();
        if (program != null) {
            state = program.zoomAt(action, toNormalizedX(x), toNormalizedY(y));
            zoomState = ZoomState.Companion.fromValue(state);
        }
        return state;
    }

    public int doubleTouch(int action, int x0, int y0, int x1, int y1) {
        int state = ZoomState.Idle.getValue();
        if (program != null) {
            int ret = program.zoomRegion(action, toNormalizedX(x0), toNormalizedY(y0), toNormalizedX(x1), toNormalizedY(y1));
            state = ret;
            zoomState = ZoomState.Companion.fromValue(ret);
        }
        return state;
    }

    public int cancelZoom() {
        int state = ZoomState.Idle.getValue();
        if (program != null) {
            state = program.cancelZoom();
            zoomState = ZoomState.Companion.fromValue(state);
        }
        return state;
    }

    public int doubleClick(int x, int y, int zoomFinalType) {
        int state = ZoomState.Idle.getValue();
        if (program != null) {
            int ret = program.zoomBy(toNormalizedX(x), toNormalizedY(y), zoomFinalType);
            state = ret;
            zoomState = ZoomState.Companion.fromValue(ret);
        }
        return state;
    }
    // endregion

    public void setMirroring(FlagPair mirroring) {
        // Marks dirty only when updateFrom reports a change.
        if (this.mirroring.updateFrom(mirroring)) {
            dirty = true;
        }
    }

    public void setDewarpEnabled(boolean enable) {
        if (dewarpEnabled == enable) return;
        dewarpEnabled = enable;
        dirty = true;
    }

    /**
     * Not marked dirty, so new params are used at the next shader rebuild.
     */
    public void setDewarpParams(JNIDewarpParameter[] params) {
        dewarpParams = params;
    }

    public void setHazerm(boolean newValue) {
        if (hazerm != newValue) {
            hazerm = newValue;
            dirty = true;
        }
    }

    /**
     * The program gets the raw value, but only its zero or nonzero meaning is stored. For example,
     * 5 is sent as 5 now, and a later rebuilt program receives 1.
     */
    public void setFishEyeCruise(int cruise) {
        boolean bool = cruise != 0;
        if (fishEyeCruise == bool) return;
        fishEyeCruise = bool;
        if (program != null) {
            program.setFishEyeCruise(cruise);
        }
    }

    public void setPrivacy(boolean privacy) {
        if (this.privacy == privacy) return;
        this.privacy = privacy;
        dirty = true;
    }

    // region Capture
    @Nullable
    public Bitmap captureBitmap() {
        // The bitmap has the view size and is recycled on both paths, so only the transformed copy
        // escapes.
        Bitmap bitmap = null;
        if (program != null) {
            bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            if (program.saveSnapshot(0, 0, viewWidth, viewHeight, bitmap)) {
                TPRenderLog.d(TAG, "readPixelsRGBA8888 success");

                // Flip the pixels read back from GL into the expected orientation.
                Matrix matrix = new Matrix();
                // A horizontal mirror followed by a 180 degree rotation amounts to a vertical
                // flip.
                matrix.postScale(-1, 1);   //镜像水平翻转
                matrix.postRotate(180);  //旋转180度
                Bitmap out = Bitmap.createBitmap(bitmap, 0, 0, viewWidth, viewHeight, matrix, true);
                bitmap.recycle();
                return out;
            }
            bitmap.recycle();
        }
        return null;
    }

    public boolean saveSnapshot(String path) {
        if (program != null) {
            // Covers the whole view from its origin.
            return program.saveSnapshotToFile(0, 0, viewWidth, viewHeight, path, true);
        }
        return false;
    }
    // endregion

    public void buildTexture(TPAVFrame frame) {
        if (program == null) {
            return;
        }
        // Runs before the null check, so a null frame still destroys the program's current state
        // and draws nothing.
        releaseFrame();
        if (frame != null) {
            TPRenderLog.d(TAG, "buildTexture by latestConsumedFrame");
            program.renderFrame(frame);
        }
    }

    /**
     * Number of renders after each view size change that call warmUp first.
     */
    private int warmupFrameCount = 2;

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // The viewport is set even without a program, so it is already in place when one is
        // created.
        JNIGLProgram.setViewport(0, 0, viewWidth, viewHeight);
        warmupCount = 0;

        if (program != null) {
            // The vertical offset argument depends on viewHeight, so it is recomputed here.
            program.setScaleMode(getScaleMode(), getDisplayRatio(), (float) getVerticalOffset() / viewHeight);
            program.setViewSize(viewWidth, viewHeight);
        }
    }

    public boolean renderFrame(TPAVFrame frame, boolean needRender) {
        // A skip asked for by skipNextFrame applies to this render only.
        boolean skip = skipFrame;
        skipFrame = false;
        if (listener != null) {
            listener.onRenderStart();
        }
        // The first renders after a view size change go through an extra warm-up call.
        if (warmupCount < warmupFrameCount) {
            warmupCount++;
            // Runs before any program exists, so a view size change is handled even ahead of the
            // first frame.
            JNIGLProgram.warmUp(getBackgroundColor());
        }
        if (frame != null && needRender) {
            // This may create, rebuild or fail to build the program.
            updateFrameFormat(frame.format, frame.width, frame.height);
            if (program == null) {
                if (listener != null) listener.onRenderResult(-1);
                return false;
            }
            if (dirty) {
                TPRenderLog.d(TAG, "update shader program, fishEyeMode = " + displayMode);
                applyShaderOption(program);
            }
            program.renderFrame(frame);

            int status = program.getStatus();
            if (listener != null) listener.onRenderResult(status);
            // True only for status 1, 2 or 3 and when no skip was requested. Any other status is
            // reported to the listener but returns false.
            return (status == 2 || status == 1 || status == 3) && !skip;
        } else {
            // No new frame to upload
            if (program != null) {
                if (dirty) {
                    TPRenderLog.d(TAG, "update shader program with no new frame, fishEyeMode = " + displayMode);
                    applyShaderOption(program);
                }
                // With no program, or one that is not ready, false is returned without calling
                // onRenderResult.
                if (program.isReady()) {
                    // The flag is consumed here, so the background color is pushed to the program
                    // once per setIsBackgroundColorChanged(true).
                    if (isBackgroundColorChanged()) {
                        setIsBackgroundColorChanged(false);
                        program.setBackgroundColor(getBackgroundColor());
                    }
                    int status = program.getStatus();
                    if (listener != null) listener.onRenderResult(status);
                    return (status == 2 || status == 1 || status == 3) && !skip;
                }
            }
            return false;
        }
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public int getDisplayParamsLength() {
        // Returns 0 when no program exists.
        return program != null ? program.getDisplayParamsLength() : 0;
    }

    public double getZoomMultiple(int touchX, int touchY) {
        // Returns 1.0 when no program exists.
        return (program != null
                ? program.getZoomScale(toNormalizedX(touchX), toNormalizedY(touchY))
                : 1.0);
    }

    public void copyDisplayParamsTo(TPByteArray displayParams) {
        // Leaves displayParams untouched when no program exists.
        if (program != null) {
            program.copyDisplayParams(displayParams);
        }
    }

    public ZoomState getZoomState() {
        return zoomState;
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getDisplayRatio() {
        return displayRatio;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

}
