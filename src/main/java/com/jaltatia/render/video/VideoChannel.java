/*
 * Drives one video channel by taking decoded frames from a native-backed frame queue, timing each
 * against the shared A/V sync context and handing it to a main texture renderer and an optional
 * second renderer. A worker loop first calls prepareNextFrame to learn how long to wait, then
 * processFrame to apply a pending flush, drop late frames, render, and pump GL messages. When
 * processFrame returns true, the channel has finished. A semaphore is shared with the frame queue
 * as its condition mutex and is signalled when a renderer enqueues a GL message, so the waiting
 * loop wakes. Touch, zoom, dewarp and display settings pass straight to the main renderer.
 */
package com.jaltatia.render.video;

import android.content.Context;

import com.jaltatia.render.AVSyncContext;
import com.jaltatia.render.TPRenderLog;
import com.jaltatia.render.common.DisplayMode;
import com.jaltatia.render.common.FlagPair;
import com.jaltatia.render.common.FrameTimeline;
import com.jaltatia.render.common.PlaybackState;
import com.jaltatia.render.frame.TPAVFrame;
import com.jaltatia.render.frame.TPAVFrameQueue;
import com.jaltatia.render.util.SemaphoreJNI;
import com.jaltatia.render.util.TPByteArrayJNI;

public class VideoChannel implements VideoTextureView.SnapshotListener, JNIGLProgram.DisplayParamsListener, VideoTextureView.VideoAreaListener, VideoGLPlayer.RenderListener {
    /**
     * Set when the main renderer's stop() succeeds or when release runs; setFrameQueue clears it
     * so a reused channel can run again.
     */
    private boolean renderStopped;
    /**
     * Set once the sub renderer has also stopped. It starts true when no sub view is created, so
     * in that case stopping depends only on the main renderer.
     */
    private boolean stopComplete;
    private final FrameTimeline frameTimeline;
    private TPAVFrameQueue frameQueue;
    private final SemaphoreJNI semaphore;
    private final TPRenderInterface mainRender;
    private TPRenderInterface subRender;
    private final PlaybackListener listener;
    private static final String TAG = VideoChannel.class.getSimpleName();
    private final AVSyncContext syncContext;
    /**
     * Milliseconds until the next frame is due, or -1 when not computed. The worker loop reads it
     * through getNextPlayTime right after prepareNextFrame.
     */
    private long nextPlayTime;
    private final long channelId;
    private PlaybackState playbackState;
    /**
     * The pts of the first reported frame, used as the zero point of reported play time; -1 means
     * not taken yet.
     */
    private long basePts = -1;
    private long lastReportUtc = -1;
    private long lastPlayTimeMs = 0;
    /**
     * Set by requestFlush from any thread and consumed at the start of the next processFrame, so
     * the queue is emptied on the worker thread.
     */
    private boolean flushPending = false;

    public VideoChannel(final Context context,
                        final TPAVFrameQueue queue,
                        final long channelId,
                        final SemaphoreJNI semaphore,
                        final AVSyncContext syncCtx,
                        final PlaybackListener listener) {
        this.channelId = channelId;
        frameQueue = queue;
        playbackState = PlaybackState.Idle;
        frameTimeline = new FrameTimeline(-1, -1, -1, -1);
        stopComplete = renderStopped = false;
        mainRender = new TPTextureGLRenderView(context);
        mainRender.setRenderListener(this);
        mainRender.setUseGLThreadInternal(false);
        mainRender.setGetSnapshotListener(this);
        mainRender.setOnVideoAreaListener(this);
        // A sub view is built only if the listener agrees; without one, stopComplete is already
        // true.
        if (listener.createSubVideoView(channelId)) {
            subRender = new TPTextureGLRenderView(context);
            subRender.setUseGLThreadInternal(false);
            subRender.setRenderListener(subRenderListener);
        }else{
            stopComplete = true;
        }

        this.semaphore = semaphore;
        if (this.semaphore != null) {
            // The queue signals the same native semaphore that the worker loop waits on, so new
            // frames wake it.
            frameQueue.setCondMutex(this.semaphore.getNativePointer());

        }
        syncContext = syncCtx;
        nextPlayTime = -1;
        this.listener = listener;
    }

    /**
     * True while either renderer still holds its current frame; processFrame takes no new frame
     * until both let go.
     */
    private boolean isAnyFrameInUse(){
        boolean res = mainRender.isCurFrameInUse();
        if (!res) {
            if (subRender != null) {
                res = subRender.isCurFrameInUse();
            }
        }
        return res;
    }

    private boolean isSubRenderIdle() {
        if (subRender != null) {
            return subRender.isIdle();
        }
        return true;
    }

    public interface PlaybackListener {
        void updatePlayTime(long channelId, long updateUTC, long ptsMS);
        void updatePlayPTS(long channelId, long videoPTS);
        void flushed(long channelId);
        void renderFinished(long channelId);
        boolean isVideoOutStopped(long channelId);
        Context onGetContext(long channelId);
        boolean createSubVideoView(long channelId);
        boolean isNeedToSetVertexCoordinatesUpdateListener(long channelId);
    }

    /**
     * Reset the frame queue accessed by the video channel. <br>
     * 重置视频通道绘制的AVFrame队列
     *
     * @param queue new frame queue
     */
    public void setFrameQueue(final TPAVFrameQueue queue) {
        // Clearing the in-use flag lets processFrame take the first frame of the new queue.
        // Resetting renderStopped makes isStopComplete false again.
        mainRender.setCurFrameInUse(false);
        frameQueue = queue;
        if (semaphore != null) {
            frameQueue.setCondMutex(semaphore.getNativePointer());
        }
        renderStopped = false;
        nextPlayTime = -1;
    }

    public boolean isStopComplete() {
        return renderStopped && stopComplete;
    }

    public long getNextPlayTime() {
        return nextPlayTime;
    }

    /**
     * Returns false when a renderer is busy, the channel has stopped, a StopUntilFinish drain is
     * running or a flush is pending. A false result makes the worker skip its timed wait. Example:
     * window 40 ms and sync delay 100 ms give nextPlayTime 40; a late frame (delay -1) gives 0, so
     * it plays at once.
     */
    public boolean prepareNextFrame() {
        if (mainRender.isIdle() && isSubRenderIdle()
            && !isStopComplete()
            && playbackState != PlaybackState.StopUntilFinish
            && !flushPending) {
            if (playbackState == PlaybackState.Play ||
                playbackState == PlaybackState.Skip) {
                long nextWindowTime = syncContext.getRemainingWindowMillis();
                // With no frame queued, the worker waits only for the sync window.
                if (frameQueue == null || frameQueue.firstFrame() == null) {
                    nextPlayTime = nextWindowTime;
                    return true;
                }
                nextPlayTime = syncContext.getVideoSyncDelay(frameQueue.firstFrame().pts);

                if (nextPlayTime == -1) {
                    nextPlayTime = 0;
                }

                if ((nextWindowTime > 0) && (nextPlayTime == -1 || (nextWindowTime < nextPlayTime))) {
                    nextPlayTime = nextWindowTime;
                }

                return nextPlayTime >= 0;
            }
            // In Pause and other idle states, both renderers are already idle here, so this
            // returns true and nextPlayTime keeps its last value.
            return mainRender.isIdle() && isSubRenderIdle();
        }
        return false;
    }

    public TPRenderInterface getMainRender() {
        return mainRender;
    }
    public TPRenderInterface getSubRender() {
        return subRender;
    }

    public void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Stop halts the renderers at once, while StopUntilFinish lets processFrame drain the
        // queue first and then switches to Stop.
        if (playbackState == PlaybackState.Stop) {
            stop();
        }
    }
    public void setBasePts(long pts) {
        basePts = pts;
    }

    @Override
    public void onProgramCreated(GLProgram program) {
        if (program != null) {
            JNIGLProgram p = (JNIGLProgram) program;
            // Display parameters reported by the program are forwarded to the main renderer
            // through onGetDisplayParams.
            p.setDisplayParamsListener(this);

            if (subRender != null && subRender instanceof TPTextureGLRenderView) {
                // The sub renderer follows the vertex coordinates of the main renderer's program.
                p.setVertexCoordinatesUpdateListener((TPTextureGLRenderView)subRender);
            }
            if (listener.isNeedToSetVertexCoordinatesUpdateListener(channelId)) {
                p.setVertexCoordinatesUpdateListener((TPTextureGLRenderView) mainRender);
            }
        }
    }

    @Override
    public void onRenderStart() {
        // Swap is turned off while the main renderer draws and turned back on when onRenderResult
        // reports.
        mainRender.setSwap(false);
    }

    @Override
    public void onGLMessageEnqueue() {
        // Wakes the worker loop so it runs the newly enqueued GL message in processFrame.
        semaphore.signal();
    }

    @Override
    public boolean onViewAvailable() {
        if (listener != null) {
            // The view counts as usable only while the listener says video output for this channel
            // has not stopped.
            return !listener.isVideoOutStopped(channelId);
        }
        return false;
    }

    @Override
    public void onRenderResult(int result) {
        mainRender.setSwap(true);
    }

    /**
     * Callbacks for the sub renderer. Only GL message wake-ups and view availability are used; it
     * neither toggles swap nor attaches program listeners.
     */
    private final VideoGLPlayer.RenderListener subRenderListener = new VideoGLPlayer.RenderListener() {
        @Override
        public void onProgramCreated(GLProgram program) {

        }

        @Override
        public void onRenderStart() {

        }

        @Override
        public void onRenderResult(int result) {

        }

        @Override
        public void onGLMessageEnqueue() {
            semaphore.signal();
        }

        @Override
        public boolean onViewAvailable() {
            if (listener != null) {
                return !listener.isVideoOutStopped(channelId);
            }
            return false;
        }
    };

    /**
     * Runs one step of the worker loop and returns true once the channel has finished and can be
     * released.
     */
    public boolean processFrame() {
        if (flushPending) {
            // The flush runs here on the worker thread, between renders, and also resets the
            // timeline and play-time reporting before the listener is told.
            frameQueue.reset();
            frameTimeline.configure(-1, -1, -1);
            frameTimeline.clear();
            flushPending = false;
            lastReportUtc = -1;
            lastPlayTimeMs = 0;
            if (listener != null) {
                listener.flushed(channelId);
            }
        }
        nextPlayTime = -1;

        if (playbackState == PlaybackState.Play
                || playbackState == PlaybackState.Skip
                || playbackState == PlaybackState.StopUntilFinish) {
            boolean anyFrameInUse = isAnyFrameInUse();

            if (!anyFrameInUse && frameQueue != null) {
                final TPAVFrame firstFrame = frameQueue.firstFrame();

                if (firstFrame == null) {
                    // Once the queue has drained, StopUntilFinish turns into Stop, which calls
                    // stop().
                    if (playbackState == PlaybackState.StopUntilFinish) {
                        setPlaybackState(PlaybackState.Stop);
                    }
                }else {
                    TPAVFrame nextFrame = firstFrame;
                    // The clock rate is set from the frame's timescale before its delay is
                    // computed.
                    syncContext.setVideoClockRate(firstFrame.ptsTimeScale);
                    nextPlayTime = syncContext.getVideoSyncDelay(firstFrame.pts);

                    // A delay of 0 means the frame is due and -1 means it is late. A positive
                    // delay leaves the frame queued for a later pass.
                    if (nextPlayTime <= 0) {
                        // drop frames that are too late while newer ones are queued
                        while (nextPlayTime == -1 && frameQueue.numberFrames() >= 2) {
                            frameQueue.advance();
                            final TPAVFrame frame = frameQueue.firstFrame();
                            if (frame == null) {
                                break;
                            }
                            nextPlayTime = syncContext.getVideoSyncDelay(frame.pts);
                            nextFrame = frame;
                        }

                        // Slot 0 of the timeline is stamped with wall time only at the first
                        // rendered frame after a start or flush.
                        if (frameTimeline.getTimestamp(0) == 0) {
                            frameTimeline.recordTimestamp(System.currentTimeMillis(), 0);
                        }
                        frameTimeline.configure(nextFrame.pts, nextFrame.utc, 0);
                        // The count passed is how many frames remain queued behind this one.
                        syncContext.onVideoRendered(nextFrame.pts, frameQueue.numberFrames() - 1);

                        if (listener != null) {
                            listener.updatePlayPTS(channelId, nextFrame.pts);
                        }

                        reportPlayTime(nextFrame.utc, nextFrame.pts, nextFrame.ptsTimeScale);

                        // Skip keeps timing, sync and reports moving but draws nothing; the frame
                        // is still advanced.
                        if (playbackState != PlaybackState.Skip) {
                            if (this.mainRender.isSurfaceCreated()) {
                                mainRender.renderFrame(nextFrame);
                            }
                            if (subRender != null && subRender.isSurfaceCreated()) {
                                subRender.renderFrame(nextFrame);
                            }
                        }
                        // The frame leaves the head of the queue after it is handed to the
                        // renderers; isAnyFrameInUse holds back the next one until they release
                        // it.
                        frameQueue.advance();
                    }
                }
            }
        }
        boolean finished = false;
        // The renderers do not run their own GL thread, so their GL messages are processed here on
        // the worker thread.
        if (mainRender instanceof TPTextureGLRenderView) {
            if (!isSubRenderIdle()) {
                subRender.handleGLMessage();
            }
            if (!mainRender.isIdle()) {
                int res = mainRender.handleGLMessage();
                // a processed quit marks the channel as finished
                finished = (res == VideoTextureView.GLMessage.EVENT_QUIT);
            }
            // A view with no GL thread stops at once and never gives that result.
            finished = finished || isStopComplete();

            if (! finished) {
                // The frame rate is updated only while the channel is still running.
                syncContext.updateFps();
            }
        }else {
            finished = isStopComplete();
        }

        return finished;
    }

    public void requestFlush() {
        flushPending = true;
    }
    public boolean isFlushPending() {
        return flushPending;
    }

    public void notifyRenderFinished() {
        if (listener != null) {
            listener.renderFinished(channelId);
        }
    }

    public void stop() {
        // Clearing the timeline happens before the stop attempt. If the main renderer cannot stop
        // yet, both flags stay false and a later Stop retries.
        frameTimeline.configure(-1, -1, -1);
        // the stop is complete once the main and the sub renderer have both stopped
        if (mainRender.stop()) {
            renderStopped = true;
            if (subRender == null || subRender.stop()) {
                stopComplete = true;
            }
        }
    }

    public int dispatchDoubleTouch(int action, int x1, int y1, int x2, int y2) {
        return this.mainRender.doubleTouch(action, x1, y1, x2, y2);
    }

    public int dispatchDoubleClick(int x, int y, int zoomFinalType) {
        return this.mainRender.doubleClick(x, y, zoomFinalType);
    }

    public int dispatchSingleTouch(int type, int x, int y, long time) {
        return this.mainRender.singleTouch(type, x, y, time);
    }

    public void cancelZoom() {
        this.mainRender.cancelZoom();
    }

    public void setMirroring(FlagPair mirroring) {
        mainRender.setMirroring(mirroring);
    }

    public void setDewarping(boolean isDewarping) {
        mainRender.setDewarping(isDewarping);
    }

    public void setDewarpParameterList(JNIDewarpParameter[] parameterList) {
        mainRender.setDewarpParameterList(parameterList);
    }

    public void setHazerm(boolean isHazerm) {
        mainRender.setHazerm(isHazerm);
    }

    public TPByteArrayJNI getDisplayParams() {
        return mainRender.getDisplayParams();
    }

    public void setDisplayParams(DisplayMode mode, int paramsLength, TPByteArrayJNI typeBuffer) {
        TPRenderLog.d(TAG, "setDisplayParams::paramsLength = " + paramsLength);
        mainRender.updateDisplayParams(mode, paramsLength, typeBuffer);
    }

    public DisplayMode getDisplayMode() {
        return mainRender.getDisplayMode();
    }

    public void setFishEyeCruise(int isFishEyeCruise) {
        mainRender.setFishEyeCruise(isFishEyeCruise);
    }

    /**
     * Throttles play-time reports to about one every 500 ms of wall clock or media time, except at
     * play time 0. Example: timescale 90000, basePts 0, pts 45000 give 500 ms, which is reported.
     */
    private void reportPlayTime(long utc, long pts, int ptsTimeScale) {
        // A non-positive timescale would break the division below, so no report is made.
        if (ptsTimeScale <= 0) {
            return;
        }

        if (basePts == -1) {
            basePts = pts;
        }

        if (lastReportUtc == -1) {
            lastReportUtc = utc;
        }

        long playTimeMs = (pts - basePts) * 1000 / ptsTimeScale;
        if ((utc - lastReportUtc) < 500
                && (playTimeMs - lastPlayTimeMs) < 500
                && playTimeMs != 0) {
            return;
        }

        lastReportUtc = utc;
        lastPlayTimeMs = playTimeMs;

        if (listener != null) {
            listener.updatePlayTime(channelId, utc, playTimeMs);
        }

    }

    @Override
    public void onGetDisplayParams(float startX, float startY, float scale, float screenWidth) {
        if (mainRender != null) {
            mainRender.onGetDisplayParams(startX, startY, scale, screenWidth);
        }
    }

    @Override
    public boolean reqGetBitmapOfSnapshot() {
        return mainRender.reqGetBitmapOfSnapshot();
    }
    @Override
    public boolean isInVideoArea(float x, float y) {
        return mainRender.isInVideoArea(x, y);
    }

    public void release(){
        // Marking both flags lets isStopComplete report true even if the renderers never stopped
        // normally.
        renderStopped = true;
        stopComplete = true;
        syncContext.notifyLowFps();
        mainRender.release();
        if (subRender != null) {
            subRender.release();
        }
    }
}
