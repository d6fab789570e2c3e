/*
 * Bridges a native playback engine to the Java audio and video outputs, one program per native
 * handle. Native code calls the private methods (addProgram, setRenderMode, flush, snapshot and
 * the setters), which are routed to the VideoOutManager, the AudioOutManager or the program's
 * AVSyncContext in programs. Flush and stop run asynchronously. The handle is marked in
 * flushingHandles or finishingHandles and Wait is returned. Completion reaches native through a
 * callback once the audio and video sides both report nothing pending. OnProgramChangeListener
 * instances are registered per handle, with a fallback under UNDEFINE_RENDER_HANDLE, and supply
 * the Context and view choices the video side asks for.
 */
package com.jaltatia.render;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.jaltatia.render.audio.AudioOut;
import com.jaltatia.render.audio.AudioOutManager;
import com.jaltatia.render.common.AudioFrameInfo;
import com.jaltatia.render.common.BufferConfig;
import com.jaltatia.render.common.BufferState;
import com.jaltatia.render.common.PlayParams;
import com.jaltatia.render.common.PlaybackState;
import com.jaltatia.render.common.RenderPlayInfo;
import com.jaltatia.render.common.ResultCode;
import com.jaltatia.render.common.ScaleMode;
import com.jaltatia.render.frame.JNITPAVFrameQueue;
import com.jaltatia.render.frame.TPAVFrame;
import com.jaltatia.render.util.SemaphoreJNI;
import com.jaltatia.render.util.TPByteArrayJNI;
import com.jaltatia.render.video.JNIDewarpParameter;
import com.jaltatia.render.video.TPDisplayInfoFishEye;
import com.jaltatia.render.video.TPRenderInterface;
import com.jaltatia.render.video.TPTextureGLRenderView;
import com.jaltatia.render.video.VideoChannel;
import com.jaltatia.render.video.VideoOutManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.Nullable;

public class TPRenderManager {

    private static final String TAG = TPRenderManager.class.getSimpleName();

    /**
     * Key for the fallback listener in programChangeListeners. getProgramListener uses it for any
     * handle that has no listener of its own.
     */
    public static final long UNDEFINE_RENDER_HANDLE = -1;

    static {
        // Runs when the class is first used, before any native method below can be called.
        System.loadLibrary("c++_shared");
    }

    /**
     * Default answer of getVideoFrameType when no listener is registered for a handle or as
     * fallback.
     */
    public static final int VIDEO_FRAME_TYPE_VIDEO = 0;
    public static final int VIDEO_FRAME_TYPE_MAP = 1;
    public static final int VIDEO_FRAME_TYPE_ROUTE = 2;

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * makes that construction happen once.
     */
    private static final class InstanceHolder {
        static final TPRenderManager INSTANCE = new TPRenderManager();
    }

    public static TPRenderManager getInstance() {
        return InstanceHolder.INSTANCE;
    }


    private final Map<Long, OnProgramChangeListener> programChangeListeners = new ConcurrentHashMap<>();

    /**
     * One AVSyncContext per live program, filled by addProgram or changeProgram and emptied by
     * removeProgram or renderFinished. Most setters do nothing for a handle that is not in this
     * map.
     */
    private final ConcurrentHashMap<Long, AVSyncContext> programs
            = new ConcurrentHashMap<>();

    private final AudioOutManager audioRenderer = new AudioOutManager();

    private final VideoOutManager videoViewRegistry = new VideoOutManager();

    /**
     * Handles whose flush has been requested but not yet reported to native. Copy-on-write sets
     * let the audio and video callbacks read them from other threads.
     */
    private final Set<Long> flushingHandles = new CopyOnWriteArraySet<>();

    /**
     * Handles waiting for a stop to finish before teardown and renderFinishNative.
     */
    private final Set<Long> finishingHandles = new CopyOnWriteArraySet<>();

    private native long constructNative();

    private final SemaphoreJNI videoSemaphore;
    private final SemaphoreJNI audioSemaphore;

    public TPRenderManager() {
        new Handler(Looper.getMainLooper());
        constructNative();
        videoSemaphore = new SemaphoreJNI();
        audioSemaphore = new SemaphoreJNI();
    }

    // region render callback
    private final VideoChannel.PlaybackListener videoRenderCallback = new VideoChannel.PlaybackListener() {
        @Override
        public void updatePlayTime(long handle, long systemTime, long playTime) {
            updatePlayTimeNative(handle, systemTime, playTime);
        }

        @Override
        public void updatePlayPTS(long handle, long videoPts) {
            updateVideoPTSNative(handle, videoPts);
        }

        @Override
        public void flushed(long handle) {
            LogD(handle,"video render flushed");
            // Video and audio both call flushed. Only the call that finds neither side pending
            // completes the flush.
            TPRenderManager.this.flushed(handle);
        }

        @Override
        public void renderFinished(long handle) {
            LogD(handle, "video render finish");
            TPRenderManager.this.renderFinished(handle);
        }

        @Override
        public boolean isVideoOutStopped(long handle) {
            return videoViewRegistry.isStopComplete(handle);
        }

        @Nullable
        @Override
        public Context onGetContext(long handle) {
            OnProgramChangeListener listener = getProgramListener(handle);
            if (listener != null) {
                return listener.onGetContext(handle);
            }
            return null;
        }

        // Falls back to VIDEO_FRAME_TYPE_VIDEO when no listener is found, just as the other
        // queries fall back to null or false.
        public int getVideoFrameType(long handle) {
            OnProgramChangeListener listener = getProgramListener(handle);
            if (listener != null) {
                return listener.getVideoFrameType(handle);
            }
            return VIDEO_FRAME_TYPE_VIDEO;
        }

        @Override
        public boolean createSubVideoView(long handle) {
            OnProgramChangeListener listener = getProgramListener(handle);
            if (listener != null) {
                return listener.createSubVideoView(handle);
            }
            return false;
        }


        @Override
        public boolean isNeedToSetVertexCoordinatesUpdateListener(long handle) {
            OnProgramChangeListener listener = getProgramListener(handle);
            if (listener != null) {
                return listener.isNeedToSetVertexCoordinatesUpdateListener(handle);
            }
            return false;
        }
    };

    /**
     * Callbacks from the audio stream. Played frames and silence are handed to native by pointer
     * or frame info, and flush and finish share the checks used by video.
     */
    private final AudioOut.Callback audioRenderCallback = new AudioOut.Callback() {
        @Override
        public void flushed(long handle) {
            LogD(handle,"audio render flushed");
            TPRenderManager.this.flushed(handle);
        }

        @Override
        public void renderFinished(long handle) {
            LogD(handle,"audio render finish");
            TPRenderManager.this.renderFinished(handle);
        }

        @Override
        public void playNotify(long handle, TPAVFrame tpavFrame) {
            playAudioFrameNative(handle, tpavFrame.getNativeAVFramePointer());
        }

        @Override
        public void playSilenceNotify(long handle, AudioFrameInfo audioFrameInfo) {
            playSilenceDataNative(handle, audioFrameInfo);
        }
    };

    // play speed statistics callback
    private final AVSyncContext.AVSyncListener playStatsCallback = new AVSyncContext.AVSyncListener() {

        @Override
        public void reportPlayRate(long handle, int playRate) {
            reportPlayRateNative(handle, playRate);
        }

        @Override
        public void reportLowFPS(long handle, double correctPlayRate) {
            reportLowPFSRateNative(handle, correctPlayRate);
        }

        @Override
        public void reportAbnormalFPS(long handle) {
            reportAbnormalFPSNative(handle);
        }

        @Override
        public void reportPlayStuck(long handle) {
            reportPlayStuckNative(handle);
        }

    };

    // endregion

    public static void LogD(long handle,String msg){
        TPRenderLog.d(TAG,"handle: " + handle + ", " + msg);
    }

    // region program callback
    public void registerProgramChangeListener(@NonNull OnProgramChangeListener programChangeListener) {
        // Registers the fallback listener, replacing any earlier fallback.
        programChangeListeners.put(UNDEFINE_RENDER_HANDLE, programChangeListener);
    }

    public void registerProgramChangeListener(long renderHandle, @NonNull OnProgramChangeListener programChangeListener) {
        programChangeListeners.put(renderHandle, programChangeListener);
    }

    /**
     * Compares by identity. It removes every entry holding this listener, including the fallback
     * entry if it is the same object.
     */
    public void removeProgramChangeListener(@NonNull OnProgramChangeListener programChangeListener) {
        for (Iterator<Map.Entry<Long, OnProgramChangeListener>> iterator = programChangeListeners.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, OnProgramChangeListener> programManagerEntry = iterator.next();
            if (programManagerEntry.getValue() == programChangeListener) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes the entry only when this exact listener is the one stored for the handle, so a
     * listener registered later for the same handle stays in place.
     */
    public void removeProgramChangeListener(long renderHandle, @NonNull OnProgramChangeListener programChangeListener) {
        if (programChangeListener == programChangeListeners.get(renderHandle)) {
            programChangeListeners.remove(renderHandle);
        }
    }

    // falls back to the listener registered for UNDEFINE_RENDER_HANDLE
    @Nullable
    private OnProgramChangeListener getProgramListener(long handle) {
        if (programChangeListeners.containsKey(handle)) {
            return programChangeListeners.get(handle);
        } else if (programChangeListeners.containsKey(UNDEFINE_RENDER_HANDLE)) {
            return programChangeListeners.get(UNDEFINE_RENDER_HANDLE);
        }
        return null;
    }
    // endregion

    // used by native layer
    private void addProgram(long handle, long videoFrameQueuePtr, long audioFrameQueuePtr) {
        LogD(handle, "addProgram, vframeQueue: " + videoFrameQueuePtr + ", aFrameQueue: " + audioFrameQueuePtr);
        AVSyncContext context = new AVSyncContext(handle);
        context.setListener(playStatsCallback);
        if (videoFrameQueuePtr != 0) {
            videoViewRegistry.startChannel(handle, videoFrameQueuePtr, context, videoRenderCallback);

            // Runs after startChannel so getMainRender returns the new view. The context is stored
            // in programs only at the end. During onProgramAdd, calls that look up programs, such
            // as setSpeed, still find nothing for this handle.
            OnProgramChangeListener listener = getProgramListener(handle);
            if (listener != null) {
                listener.onProgramAdd(videoViewRegistry.getMainRender(handle), handle, this);
            }
        }
        if (audioFrameQueuePtr != 0) {
            audioRenderer.addStream(handle, new JNITPAVFrameQueue(audioFrameQueuePtr), context, audioRenderCallback);
        }

        programs.put(handle, context);
    }

    // used by native layer
    private void changeProgram(long handle, long videoFrameQueuePtr, long audioFrameQueuePtr) {
        LogD(handle, "changeProgram");
        // A program may be changed without a prior addProgram. A fresh context is created and
        // stored in that case, reporting its statistics as an added program's does.
        AVSyncContext context = programs.get(handle);
        if (context == null) {
            context = new AVSyncContext(handle);
            context.setListener(playStatsCallback);
            programs.put(handle, context);
        }
        videoViewRegistry.restartChannel(handle, videoFrameQueuePtr, context, videoRenderCallback);
        audioRenderer.updateStream(handle, audioFrameQueuePtr, context, audioRenderCallback);
    }

    // used by native layer
    private void removeProgram(long handle) {
        LogD(handle, "removeProgram");
        // Video is only moved to Stop here, while audio is removed and the context dropped
        // straight away.
        videoViewRegistry.setPlaybackState(handle, PlaybackState.Stop);
        audioRenderer.removeStream(handle);
        programs.remove(handle);
    }

    // used by native layer
    private int setRenderMode(long handle, int mode) {
        LogD(handle, "setRenderMode " + handle + " " + mode);
        if (mode == PlaybackState.Stop.getValue() || mode == PlaybackState.StopUntilFinish.getValue()) {
            if (videoViewRegistry.isStopComplete(handle) && audioRenderer.isStopped(handle)) {
                return ResultCode.OK.getValue();
            }
            // Marked before the outputs are told, so a stop they report at once is not missed.
            finishingHandles.add(handle);
            videoViewRegistry.setPlaybackState(handle, PlaybackState.Companion.fromValue(mode));
            audioRenderer.setState(handle, PlaybackState.Companion.fromValue(mode));

            return ResultCode.Wait.getValue();
        }
        videoViewRegistry.setPlaybackState(handle, PlaybackState.Companion.fromValue(mode));
        audioRenderer.setState(handle, PlaybackState.Companion.fromValue(mode));

        return ResultCode.OK.getValue();
    }

    // used by native layer
    private void setAVSyncMode(long handle, int mode, long masterRenderHandle) {
        LogD(handle, "setAVSyncMode: " + mode);
        AVSyncContext context = programs.get(handle);
        if (context != null) {
            context.setSyncMode(mode);
            if (mode == 3) {
                context.setMasterContext(programs.get(masterRenderHandle));
            } else {
                context.setMasterContext(null);
            }
        }
    }

    // used by native layer
    private void setFirstPlayPTS(long handle, long firstPlayPTS) {
        LogD(handle, "setFirstPlayPTS: " + firstPlayPTS);
        // Only the video side receives the first PTS. The audio side and the sync context are not
        // told here.
        videoViewRegistry.setBasePts(handle, firstPlayPTS);
    }

    // used by native layer
    private void setSpeed(long handle, float speed) {
        LogD(handle, "setSpeed: " + speed);
        AVSyncContext context = programs.get(handle);
        if (context != null) {
            context.setSpeedRatio(speed);
        }
    }

    // used by native layer
    private void setHazerm(long handle, boolean hazerm) {
        LogD(handle, "setHazerm");
        videoViewRegistry.setHazerm(handle, hazerm);
    }

    // used by native layer
    private void setMirroring(long handle, boolean vertical, boolean horizontal) {
        LogD(handle, "setMirroring");
        videoViewRegistry.setMirroring(handle, horizontal, vertical);
    }

    // used by native layer
    private void setDewarping(long handle, boolean enableDewarping) {
        LogD(handle, "setDewarping");
        videoViewRegistry.setDewarping(handle, enableDewarping);
    }

    // used by native layer
    private void setDewarpParamList(long handle, JNIDewarpParameter[] params) {
        LogD(handle, "setDewarpParamList");
        videoViewRegistry.setDewarpParameterList(handle, params);
    }

    // used by native layer
    private void setCruise(long handle, boolean cruise) {
        LogD(handle, "setCruise");
        videoViewRegistry.setFishEyeCruise(handle, cruise);
    }

    // used by native layer
    private void cancelZoom(long handle) {
        LogD(handle, "cancelZoom");
        videoViewRegistry.cancelZoom(handle);
    }

    // used by native layer
    private int touchEvent(long handle, int touchType, int action, int p1x,
                           int p1y, int p2x,int p2y, int zoomFinalType, long singleTouchTime) {
        LogD(handle, "touchEvent");
        // Packs the raw touch values into a PlayParams and returns the video side's result to
        // native unchanged.
        return videoViewRegistry.dispatchTouch(handle, new PlayParams(touchType,
                action, p1x, p1y, p2x, p2y, zoomFinalType, singleTouchTime));
    }

    // used by native layer
    private void setScaleMode(long handle, int scaleMode, double aspectRatio) {
        LogD(handle, "setScaleMode");
        TPRenderInterface renderInterface = videoViewRegistry.getMainRender(handle);
        if (renderInterface instanceof TPTextureGLRenderView) {
            TPTextureGLRenderView view = (TPTextureGLRenderView) renderInterface;
            for (ScaleMode mode : ScaleMode.values()) {
                if (mode.getValue() == scaleMode) {
                    view.setScaleMode(mode, (float) aspectRatio, view.getVerticalOffset());
                }
            }
        }
    }

    // used by native layer
    private void configPlayRateRule(long handle, int interval, int startTime, int endTime, int lowFPSPercent) {
        LogD(handle, "configPlayRateRule");
        AVSyncContext context = programs.get(handle);
        if (context != null) {
            BufferConfig playRateConfig = new BufferConfig();
            playRateConfig.interval = interval;
            playRateConfig.startTime = startTime;
            playRateConfig.endTime = endTime;
            playRateConfig.lowFpsPercent = lowFPSPercent;
            context.setPlayRateConfig(playRateConfig);
        }

    }

    // used by native layer
    private void enablePlayRateStatistics(long handle, boolean enable) {
        LogD(handle, "enablePlayRateStatistics " + enable);
        AVSyncContext context = programs.get(handle);
        if (context != null) {
            context.setFpsMonitorEnabled(enable);
        }
    }

    // used by native layer
    private void resetPlayRateStatistics(long handle) {
        LogD(handle, "resetPlayRateStatistics");
        AVSyncContext context = programs.get(handle);
        // notifyLowFps is called before resetFpsStats, so it runs against the statistics gathered
        // so far rather than fresh ones.
        if (context != null) {
            context.notifyLowFps();
            context.resetFpsStats();
        }

    }

    // used by native layer
    private void changeDisplayParam(long handle, int displayMode, int paramsLen, long paramsPtr) {
        LogD(handle, "changeDisplayParam");
        // Wraps the native buffer pointer and its length without copying here. Whether the bytes
        // are copied is left to the video side.
        videoViewRegistry.setDisplayParams(handle, displayMode, paramsLen, new TPByteArrayJNI(paramsPtr, paramsLen));
    }

    // used by native layer
    private void setDisplayInfo(long handle, boolean isCircle, boolean isCenterCalibration,
                                float invalidPixelRatio, float circleCenterX, float circleCenterY, float circleRadius) {
        // No log line is written here. The info is applied only when the main render is a
        // TPTextureGLRenderView, and it is otherwise dropped.
        TPDisplayInfoFishEye displayInfo = new TPDisplayInfoFishEye(isCircle, isCenterCalibration, invalidPixelRatio, circleCenterX, circleCenterY, circleRadius);
        TPRenderInterface renderInterface = videoViewRegistry.getMainRender(handle);
        if (renderInterface instanceof TPTextureGLRenderView) {
            ((TPTextureGLRenderView) renderInterface).setDisplayInfo(displayInfo);
        }

    }

    // used by native layer
    private void setVolume(long handle, float vol, boolean isCoefficient) {
        LogD(handle, "setVolume: " + vol + ", isCoefficient" + isCoefficient);
        audioRenderer.setGain(handle, vol, isCoefficient);
    }

    // used by native layer
    private int flush(long handle) {
        LogD(handle, "flush");
        // Marked before the outputs are told, so a flush they report at once is not missed.
        flushingHandles.add(handle);
        videoViewRegistry.requestFlush(handle);
        audioRenderer.flushStream(handle);
        // Always Wait. Native learns the flush is done through renderFlushedNative, sent from
        // flushed.
        return ResultCode.Wait.getValue();
    }

    // used by native layer
    private void snapshot(final long handle, final String imgURL, final int renderID) {
        LogD(handle, "snapshot");
        // The file is written on the worker with the next drawn frame, and the result reaches
        // native from there. Without a view or a GL program native hears false at once.
        TPRenderInterface renderInterface = videoViewRegistry.getMainRender(handle);
        boolean queued = renderInterface instanceof TPTextureGLRenderView
                && ((TPTextureGLRenderView) renderInterface).reqGetFileOfSnapshot(imgURL, new TPTextureGLRenderView.SnapshotCallback() {
            @Override
            public void onSnapshotFinish(int error) {
                snapshotFinishedNative(handle, error == ResultCode.OK.getValue(), imgURL, renderID);
            }
        });
        if (!queued) {
            snapshotFinishedNative(handle, false, imgURL, renderID);
        }
        // Runs whether or not the GL snapshot above was queued.
        videoViewRegistry.saveSnapshot(handle, imgURL, renderID);
    }

    /**
     * Run when a flush completes. It resets the sync context and undoes avBufferAbnormal's audio
     * changes by setting the ratio back to 1 to 1 and turning silence insertion off.
     */
    private void resetAVSync(long handle) {
        AVSyncContext context = programs.get(handle);
        if (context != null) {
            context.reset();
        }
        audioRenderer.setRatio(handle, 1,1);
        audioRenderer.setInsertSilence(handle,false);
    }

    // used by native layer
    private void resetAVSync4PendingPTS(long handle, boolean isVideo, long timestampStream) {
        LogD(handle, "resetAVSync4PendingPTS" + " " + handle);
        AVSyncContext context = programs.get(handle);

        if (context != null) {
            // Passes the stream timestamp and whether it is video to the context, which holds it
            // as the pending PTS for that stream.
            context.setPendingPts(timestampStream, isVideo);
        }
    }

    // used by native layer
    private void streamFinish(long handle, boolean isVideo) {
        LogD(handle, "streamFinish" + " " + handle);
        AVSyncContext context = programs.get(handle);

        if (context != null) {
            // Despite the name, this only marks the context as waiting for the first frame of the
            // stream named by isVideo. Nothing is torn down.
            context.setWaitingFirstFrame(isVideo);
        }
    }

    // used by native layer
    private void avBufferAbnormal(long handle, int videoAbnormal, int audioAbnormal) {
        LogD(handle, "avBufferAbnormal v:" + videoAbnormal + " a:" + audioAbnormal);
        AVSyncContext context = programs.get(handle);
        if (audioAbnormal == BufferState.Overflow.getValue()) {
            audioRenderer.setRatio(handle,12,10);
        } else if (audioAbnormal == BufferState.Shortage.getValue()) {
            audioRenderer.setInsertSilence(handle,true);
        }

        if (videoAbnormal == BufferState.Overflow.getValue()) {
            if (context != null) {
                context.setPaused(true);
            }
        }
    }

    // used by native layer
    @Nullable
    private TPByteArrayJNI getDisplayParam(long handle) {
        LogD(handle, "getDisplayParam");
        return videoViewRegistry.getDisplayParams(handle);
    }

    // used by native layer
    private int getDisplayMode(long handle) {
        LogD(handle, "getDisplayMode");
        return videoViewRegistry.getDisplayMode(handle).getValue();
    }

    // used by native layer
    private int getAudioBufferDuration(long handle) {
        LogD(handle, "getAudioBufferDuration");
        return audioRenderer.getStats(handle).getInterval();
    }

    // used by native layer
    private long getAudioPlayStartTime(long handle) {
        LogD(handle, "getAudioPlayStartTime");
        // Reads timestamp index 1 from the audio stats for the handle.
        return audioRenderer.getStats(handle).getTimestamp(1);
    }

    /**
     * Without a context, both PTS values stay -1 and both clock rates 1. The cached audio duration
     * is still read from the audio stats.
     */
    private RenderPlayInfo getRenderPlayInfo(long handle) {
        LogD(handle, "getRenderPlayInfo");
        long videoPts = -1L;
        long audioPts = -1L;

        int videoClockRate = 1;
        int audioClockRate = 1;

        AVSyncContext context = programs.get(handle);
        if (context != null) {
            videoPts = context.getVideoPts();
            audioPts = context.getAudioPts();

            videoClockRate = context.getVideoClockRate();
            audioClockRate = context.getAudioClockRate();
        }

        long cachedAudio = audioRenderer.getStats(handle).getInterval();
        return new RenderPlayInfo(videoPts, audioPts, videoClockRate, audioClockRate, cachedAudio);
    }



    /**
     * Completes a flush only for a handle marked by flush and only when neither output still has a
     * flush pending. If video reports first while audio is pending, nothing happens. When audio
     * then reports, the handle is unmarked, sync is reset and native is told. Any later call for
     * that handle finds it unmarked and returns.
     */
    public void flushed(long handle) {
        if (flushingHandles.contains(handle) && !audioRenderer.isFlushPending(handle) && !videoViewRegistry.isFlushPending(handle)) {
            flushingHandles.remove(handle);
            this.resetAVSync(handle);
            renderFlushedNative(handle);
        }
    }

    /**
     * Mirror of flushed for stops started by setRenderMode. Once both outputs are stopped, it
     * destroys the video channel, removes the audio stream, resets and drops the context, and then
     * tells native.
     */
    public void renderFinished(long handle) {
        if (finishingHandles.contains(handle) && audioRenderer.isStopped(handle) && videoViewRegistry.isStopComplete(handle)) {
            finishingHandles.remove(handle);
            videoViewRegistry.destroyChannel(handle);
            audioRenderer.removeStream(handle);
            AVSyncContext context = programs.get(handle);
            if (context != null) {
                context.reset();
                programs.remove(handle);
            }
            renderFinishNative(handle);
        }
    }

    /**
     * Callbacks into native for this handle's program. They are reached from the render and
     * statistics listeners above and from the flush, stop and snapshot paths.
     */
    public native void renderFinishNative(long handle);

    public native void updatePlayTimeNative(long handle, long systemTime, long playTime);

    public native void updateVideoPTSNative(long handle, long videoPts);

    public native void snapshotFinishedNative(long handle, boolean success, String imgURL, int renderID);

    public native void renderFlushedNative(long handle);

    public native void playAudioFrameNative(long handle, long avFramePointer);

    public native void playSilenceDataNative(long handle, AudioFrameInfo audioFrameInfo);

    public native void reportPlayRateNative(long handle, int playRate);

    public native void reportLowPFSRateNative(long handle, double correctPlayRate);

    public native void reportAbnormalFPSNative(long handle);

    public native void reportPlayStuckNative(long handle);

    /**
     * Clears all listeners and stops every audio stream and video channel. The programs map and
     * the flush and finish marks are left as they are.
     */
    public void release() {
        programChangeListeners.clear();
        audioRenderer.stopAll();
        videoViewRegistry.releaseAll();
    }


    /**
     * Returns the sub render when isSubView is true, otherwise the main render, as the video
     * registry holds them for the handle.
     */
    public TPRenderInterface getVideoView(long handle, boolean isSubView) {
        if (isSubView) {
           return videoViewRegistry.getSubRender(handle);
        }
        return videoViewRegistry.getMainRender(handle);
    }

    /**
     * Supplied per handle or as the fallback. onProgramAdd is called only for programs that have a
     * video queue, and the other methods answer questions from the video channel callbacks.
     */
    public interface OnProgramChangeListener {

        void onProgramAdd(TPRenderInterface videoView, long handle, @NonNull TPRenderManager tpRenderManager);

        Context onGetContext(long handle);

        int getVideoFrameType(long handle);

        boolean createSubVideoView(long handle);

        boolean isNeedToSetVertexCoordinatesUpdateListener(long handle);
    }

}
