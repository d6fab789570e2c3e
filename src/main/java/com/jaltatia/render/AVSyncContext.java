/*
 * Paces the audio and video frames of one player and tracks the video's rendered frame rate.
 * getVideoSyncDelay and getAudioSyncDelay return a wait in milliseconds, 0 to render at once, or
 * -1 in the drop cases. Their references are the positions fed in by onVideoRendered and
 * onAudioRendered, or, in mode 3, another context's video position. Video frames that get scored
 * also feed onVideoFrame, which estimates the stream's frame rate from pts gaps. updateFps is
 * meant to be called repeatedly: it closes one-second windows, keeps recent window rates, and
 * reports rate, stuck and abnormal-fps events through the listener.
 */
package com.jaltatia.render;

import com.jaltatia.render.common.BufferConfig;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

// AVSync context for a special player
public class AVSyncContext {
    private final long playerId;
    /**
     * Modes as handled here: 1 paces video against audio, 3 against the master's video (falling
     * back to audio), 4 lets video play freely while audio follows it, and 2 and 5 pace video by
     * wall clock; any other value gets -1 for both audio and video.
     */
    private int syncMode = 1;
    /**
     * Clock rates are pts ticks per second; every pts comparison first converts values to one
     * clock.
     */
    private int audioClockRate = 90*1000;
    private int videoClockRate = 90*1000;
    /**
     * Each pts and time field below uses -1 for "not known yet".
     */
    private long lastAudioPts = -1L;
    private long pendingAudioPts = -1L;
    private long lastVideoPts = -1L;
    private long lastVideoRecvTime = -1L;
    private long pendingVideoPts = -1L;
    private long lastFramePts = -1L;
    /**
     * Wall-clock anchor: the frame with pts syncBasePts was due at syncStartTime, and later frames
     * are scheduled from that pair.
     */
    private long syncStartTime = -1L;
    private long syncBasePts = -1L;
    private float speedRatio = 1.0f;
    private boolean paused = false;
    private long lastPauseChangeTime = -1L;
    /**
     * Set once video runs more than ten seconds past audio; while set, the wall-clock anchor is
     * kept between calls instead of being cleared.
     */
    private boolean videoAhead = false;
    private boolean audioWaitingFirstFrame = false;
    private boolean videoWaitingFirstFrame = false;
    private boolean audioRenderFinished = false;
    private boolean videoKeyFrameReady = false;
    private AVSyncContext masterContext = null;

    //fps
    private int evaluateFrameRate = 0;
    private boolean fpsMonitorEnabled = false;
    private BufferConfig config = null;
    private int frameCount = 0;
    private int currentFps = 0;
    private long fpsStartTime = -1L;
    private long windowStartTime = -1L;
    private long lastRateReportTime = -1L;
    private long lowFpsDuration = 0L;
    private boolean abnormalFpsReported = false;
    /**
     * Per-window fps values, oldest first, capped at ten entries by updateFps.
     */
    public final ConcurrentLinkedDeque<Integer> fpsHistory = new ConcurrentLinkedDeque<>();

    private AVSyncListener listener = null;

    public AVSyncContext(long id) {
        playerId = id;
    }

    /**
     * Example: at 90000 ticks/s, a 3600-tick gap gives 25 fps. Gaps of zero or less, or above one
     * second, leave the estimate unchanged, but lastFramePts still moves to this pts.
     */
    private void onVideoFrame(long pts) {
        if (fpsMonitorEnabled) {
            frameCount++;
        }
        if (pts - lastFramePts <= videoClockRate && pts - lastFramePts > 0) {
            evaluateFrameRate = (int) (videoClockRate / (pts - lastFramePts));
        }
        lastFramePts = pts;
    }

    private void notifyAbnormalFps() {
        if (null == listener) {
            return;
        }
        listener.reportAbnormalFPS(playerId);
    }

    private void notifyPlayStuck() {
        if (null == listener) {
            return;
        }
        listener.reportPlayStuck(playerId);
    }

    /**
     * Averages with rounding and compares to the expected rate scaled by speed and lowFpsPercent;
     * e.g. 25 fps, speed 1, 50 percent gives 12.5, so an average of 12 is abnormal. config must be
     * set.
     */
    private boolean isPlayAbnormal(int fpsSum, int duration) {
        int averageFps = (int) ((float) fpsSum / duration + 0.5);
        if (averageFps < evaluateFrameRate * speedRatio * config.lowFpsPercent / 100) {
            TPRenderLog.i("AVSyncContext", "Play status is abnormal: FPSSum " + fpsSum +
                    ", Duration " + duration + ", mEvaluateFrameRate " + evaluateFrameRate);
            return true;
        }
        return false;
    }

    /**
     * Clears only sync anchors, pause state and fps history; pending pts, videoAhead, first-frame
     * flags and fps counters survive.
     */
    public void reset() {
        syncStartTime = -1L;
        syncBasePts = -1L;
        lastAudioPts = -1L;
        lastVideoPts = -1L;
        lastVideoRecvTime = -1L;
        lastFramePts = -1L;
        paused = false;
        lastPauseChangeTime = -1L;
        fpsHistory.clear();
    }

    /**
     * A real change of pause state restarts sync; the timestamp is refreshed even when the state
     * is unchanged.
     */
    public void setPaused(boolean p) {
        if (paused != p) {
            reset();
        }
        paused = p;
        lastPauseChangeTime = System.currentTimeMillis();
    }

    public void setSpeedRatio(float r) {
        speedRatio = r;
    }

    public void setPendingPts(long pts, boolean isVideo) {
        if (isVideo) {
            pendingVideoPts = pts;
        } else {
            pendingAudioPts = pts;
        }
    }

    public void setWaitingFirstFrame(boolean video) {
        if (video) {
            videoWaitingFirstFrame = true;
        } else {
            audioWaitingFirstFrame = true;
        }
    }

    public void setAudioClockRate(int clockRate) {
        if (clockRate <= 0) {
            return;
        }
        audioClockRate = clockRate;
    }

    public int getAudioClockRate() {
        return audioClockRate;
    }

    public void setVideoClockRate(int clockRate) {
        if (clockRate <= 0) {
            return;
        }
        videoClockRate = clockRate;
    }

    public int getVideoClockRate() {
        return videoClockRate;
    }

    public void setSyncMode(int mode) {
        syncMode = mode;
        reset();
    }

    /**
     * retCode 0 while waiting for the first frame unblocks audio pacing in getAudioSyncDelay;
     * reset does not clear this flag.
     */
    public void onVideoRendered(long pts, int retCode) {
        lastVideoPts = pts;
        lastVideoRecvTime = System.currentTimeMillis();
        if (videoWaitingFirstFrame && 0 == retCode) { // first key frame is rendered
            videoKeyFrameReady = true;
        }
    }

    public void onAudioRendered(long pts, int retCode) {
        lastAudioPts = pts;
        if (audioWaitingFirstFrame && 0 == retCode) { // first key frame is rendered
            audioRenderFinished = true;
        }
    }

    public void setMasterContext(AVSyncContext master) {
        masterContext = master;
    }

    public void setListener(AVSyncListener l) {
        listener = l;
    }

    public void setFpsMonitorEnabled(boolean enabled) {
        fpsMonitorEnabled = enabled;
    }

    public void resetFpsStats() {
        evaluateFrameRate = 0;
        frameCount = 0;
        currentFps = 0;
        fpsStartTime = -1L;
        windowStartTime = -1L;
        lastRateReportTime = -1L;
        lowFpsDuration = 0L;
    }

    /**
     * Example: a window opened 300 ms ago leaves 700; once 1000 ms or more have passed it reports
     * a full 1000.
     */
    public long getRemainingWindowMillis() {
        if (!fpsMonitorEnabled || config == null) {
            return -1L;
        }
        long rest = 1000L - (System.currentTimeMillis() - windowStartTime);
        return rest <= 0 ? 1000L : rest;
    }

    public void setPlayRateConfig(BufferConfig bufferConfig) {
        config = bufferConfig;
    }

    public long getAudioPts() {
        return lastAudioPts;
    }

    public long getVideoPts() {
        return lastVideoPts;
    }

    public long getVideoSyncDelay(long pts) {
        // The exact pending pts restarts sync; pendingVideoPts stays set after the reset.
        if (pendingVideoPts != -1L && pts == pendingVideoPts) {
            TPRenderLog.i("AVSyncContext", "Reset avsync recv video pending pts(cause singal from esbuffer) " + pendingVideoPts);
            reset();
        }

        // While paused, frames get 0 for up to 500 ms after the last pause change, then one frame
        // gets -1 and the 500 ms span restarts.
        if (paused) {
            onVideoFrame(pts);
            if (System.currentTimeMillis() - lastPauseChangeTime > 500) {
                lastPauseChangeTime = System.currentTimeMillis();
                return -1L; // drop video frame avoid buffer full
            } else {
                return 0L;
            }
        }

        switch(syncMode) {
            case 3: // sync to the master context's video
                if (null != masterContext && masterContext.getVideoPts() >= 0) {
                    if (syncStartTime != -1L) {
                        syncStartTime = -1L;
                    }
                    // thr2 is 10 ms in video ticks (900 at 90000), a tolerance added to the master
                    // position converted to this clock.
                    long thr2 = videoClockRate * 10L / 1000L;
                    long masterVideoPtsNormalized = masterContext.getVideoPts() * videoClockRate / masterContext.getVideoClockRate() + thr2;

                    if (pts <= masterVideoPtsNormalized) {
                        onVideoFrame(pts);
                        // Drops a frame that is late by more than two frame intervals: 7200 ticks,
                        // 80 ms, at 25 fps and 90000.
                        if (evaluateFrameRate > 0 && masterVideoPtsNormalized - pts > videoClockRate * 2L / evaluateFrameRate) {
                            return -1L;
                        }
                        return 0L;
                    } else {
                        // Waits the lead in milliseconds; 9900 ticks ahead at 90000 waits 110 ms.
                        return (pts - masterVideoPtsNormalized) * 1000L / videoClockRate;
                    }
                }
                // without master video, fall back to audio sync
            case 1: // sync to audio
                // With no audio position yet, video falls through to wall-clock pacing.
                if (lastAudioPts < 0) {
                    break;
                }
                // When not ahead of audio, the wall-clock anchor is dropped so a later fallback
                // starts fresh.
                if (!videoAhead && syncStartTime != -1L) {
                    syncStartTime = -1L;
                }

                long thr = videoClockRate * 10L / 1000L;
                long lastAudioPtsNormalized = lastAudioPts * videoClockRate / audioClockRate + thr;
                if (pts <= lastAudioPtsNormalized) {
                    videoAhead = false;
                    onVideoFrame(pts);
                    if (evaluateFrameRate > 0 && lastAudioPtsNormalized - pts > videoClockRate * 2L / evaluateFrameRate) {
                        return -1L;
                    }
                    return 0L;
                }

                // Up to ten seconds ahead of audio, video waits for it, unless audio has finished,
                // in which case sync restarts on the wall clock. Beyond ten seconds, video is
                // paced by the wall clock and the log line is written once.
                if (pts <= lastAudioPtsNormalized + videoClockRate * 10L) {
                    videoAhead = false;
                    if (!audioRenderFinished) {
                        return (pts - lastAudioPtsNormalized) * 1000L / videoClockRate;
                    }
                    TPRenderLog.d("AVSyncContext", "Audio render finish, just reset av sync");
                    reset();
                } else if (!videoAhead) {
                    TPRenderLog.d("AVSyncContext", "video pts large too much " + pts / videoClockRate + " " + lastAudioPts / audioClockRate);
                    videoAhead = true;
                }
                break;
            case 2:
            case 5:
                break;
            case 4: // video is the master
                onVideoFrame(pts);
                return 0L;
            default:
                return -1L;
        }

        // A jump of more than ten seconds between frames restarts the anchor at this frame.
        if (lastFramePts != -1L && Math.abs(pts - lastFramePts) > videoClockRate * 10L) {
            TPRenderLog.i("AVSyncContext", "Reset av sync cause 10 second gap between two video frame " + lastFramePts + " : " + pts);
            reset();
        }

        if (syncStartTime == -1L) {
            syncStartTime = System.currentTimeMillis();
            syncBasePts = pts;
        }

        long curDuration = (System.currentTimeMillis() - syncStartTime);
        // Example: 45000 ticks past the base at 90000 is 500 ms, 250 ms at speed 2.0; if 300 ms
        // have elapsed the frame renders, and being 50 ms late is under the 80 ms drop limit at 25
        // fps.
        long syncDuration = (long) (((pts - syncBasePts) * 1000 / videoClockRate) / speedRatio);

        if (curDuration >= syncDuration) {
            onVideoFrame(pts);
            if (evaluateFrameRate > 0 && curDuration - syncDuration > (2 * 1000 / evaluateFrameRate)) {
                return -1L;
            }
            return 0L;
        }

        return syncDuration - curDuration;
    }

    public long getAudioSyncDelay(long pts) {
        // The first audio pts within one second after the pending pts restarts sync, once.
        if (pendingAudioPts != -1L && pts >= pendingAudioPts && pts <= pendingAudioPts + audioClockRate) {
            TPRenderLog.i("AVSyncContext", "Reset avsync recv audio pending pts(cause singal from esbuffer) " + pendingAudioPts);
            reset();
            pendingAudioPts = -1L;
        }
        // Mode 1 plays audio at once; modes 4 and 5 align audio to video; the rest return -1.
        switch(syncMode) {
            case 1:
                return 0L;
            case 4:
            case 5:
                break;
            default:
                return -1L;
        }

        if (lastVideoPts < 0) {
            return 0L;
        }
        // Extrapolates the current video position in audio ticks from the last rendered video pts
        // plus the wall time since it arrived plus 10 ms; at 48000, 40 ms adds 2400 ticks.
        long curDuration = System.currentTimeMillis() - lastVideoRecvTime;
        long lastVideoPtsNormalized = lastVideoPts * audioClockRate / videoClockRate;
        long normalizedCurrentDur = lastVideoPtsNormalized + audioClockRate * (curDuration + 10) / 1000;
        // Until the first video frame is ready, audio waits its lead over that position, negative
        // when behind; afterwards it plays at once.
        if (!videoKeyFrameReady) {
            return (pts - normalizedCurrentDur) * 1000 / audioClockRate;
        }
        return 0L;
    }

    /**
     * Integer division gives 200 ms steps of 0.2: a buffer excess of 400 ms gives 0.6, a shortfall
     * of 400 ms gives 1.4, and 1000 ms gives 0, clamped to 0.5. Excesses of ten seconds or more in
     * either direction, or a non-positive timeout, give 1.0.
     */
    public float computeSpeedRatio(long maxBufferTime, long transDuration, float playTimeout) {
        if (playTimeout <= 0) {
            return 1.0f;
        }

        long normalBufferTime = (long) (maxBufferTime / playTimeout);
        if (transDuration > 0) {
            normalBufferTime = normalBufferTime - transDuration;
        }
        if (Math.abs(normalBufferTime) >= 10000L) {
            return 1.0f;
        }

        float buffRatio = 1.0f -  normalBufferTime / 200L * 0.2f;
        if (buffRatio > 1.5f) {
            return 1.5f;
        } else if (buffRatio < 0.5f) {
            return 0.5f;
        } else {
            return buffRatio;
        }
    }

    public void updateFps() {
        if (!fpsMonitorEnabled) {
            return;
        }

        long curTime = System.currentTimeMillis();
        if (fpsStartTime == -1L) {
            fpsStartTime = curTime;
        }

        if (windowStartTime == -1L) {
            windowStartTime = curTime;
        }

        if (curTime - windowStartTime >= 1000L) {
            float timeDur = (curTime - windowStartTime);
            // Example: 24 frames over 1040 ms is 23.08, rounded to 23.
            currentFps = (int) (frameCount * 1000f / timeDur + 0.5);

            if (currentFps < evaluateFrameRate * speedRatio * config.lowFpsPercent / 100f) {
                lowFpsDuration += (curTime - windowStartTime);
            }

            // Leading zero-fps windows are skipped until a non-zero rate has been recorded.
            if (currentFps != 0 || fpsHistory.size() != 0) {
                if (fpsHistory.size() == 10) {
                    fpsHistory.poll();
                }
                fpsHistory.offer(currentFps);
            }

            if (fpsHistory.size() >= 8) {
                int cnt = 0;
                int tenWindowFpsSum = 0;
                int eightWindowFpsSum = 0;
                // Walks newest first, so the first eight values form the eight-window sum and all
                // of them the full sum.
                Iterator<Integer> iterator = fpsHistory.descendingIterator();
                while (iterator.hasNext()) {
                    tenWindowFpsSum += iterator.next();
                    if (++cnt == 8) {
                        eightWindowFpsSum = tenWindowFpsSum;
                    }
                }

                // The stuck report fires at most once per context; neither reset method clears
                // abnormalFpsReported.
                if (!abnormalFpsReported) {
                    if (isPlayAbnormal(eightWindowFpsSum, 8)) {
                        notifyPlayStuck();
                        abnormalFpsReported = true;
                    }
                }

                // The abnormal-fps report repeats on every window while the ten-window average
                // stays low.
                if (fpsHistory.size() == 10 && isPlayAbnormal(tenWindowFpsSum, 10)) {
                    notifyAbnormalFps();
                }
            }
            frameCount = 0;
            windowStartTime = curTime;
        }

        // Seeding here makes the first rate report wait one full interval.
        if (lastRateReportTime == -1L) {
            lastRateReportTime = curTime;
        }

        // first time left zone
        if (config.startTime != -1 && (curTime - fpsStartTime) / 1000L < config.startTime) {
            return;
        }

        // second time enter zone
        if (config.endTime != -1 && (curTime - fpsStartTime) / 1000L > config.endTime) {
            return;
        }

        if (curTime - lastRateReportTime >= config.interval) {
            lastRateReportTime = curTime;
            if (listener != null) {
                listener.reportPlayRate(playerId, currentFps);
            }
        }
    }

    /**
     * Reports the share of monitored time spent in low-fps windows; 3000 ms out of 60000 gives
     * 0.05.
     */
    public void notifyLowFps() {
        if (fpsStartTime == -1L) {
            return;
        }

        if (listener != null) {
            listener.reportLowFPS(playerId, (double) lowFpsDuration / (System.currentTimeMillis() - fpsStartTime));
        }
    }

    /**
     * Every callback carries the playerId given to the constructor.
     */
    public interface AVSyncListener {
        void reportPlayRate(long id, int rate);
        void reportLowFPS(long id, double lowFpsRatio);
        void reportAbnormalFPS(long id);
        void reportPlayStuck(long id);
    }
}
