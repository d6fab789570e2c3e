/*
 * Keeps one AudioOut per stream id in a concurrent map and forwards per-stream calls to it. Calls
 * for an unknown id do nothing, return Fail or false, or report the stream as stopped.
 * updateStream creates, retargets or removes an output according to the native queue handle it is
 * given.
 */
package com.jaltatia.render.audio;

import com.jaltatia.render.AVSyncContext;
import com.jaltatia.render.common.FrameTimeline;
import com.jaltatia.render.common.PlaybackState;
import com.jaltatia.render.common.ResultCode;
import com.jaltatia.render.frame.JNITPAVFrameQueue;
import com.jaltatia.render.frame.TPAVFrameQueue;

import java.util.concurrent.ConcurrentHashMap;

public class AudioOutManager {
    private final ConcurrentHashMap<Long, AudioOut> outputs;
    private final FrameTimeline emptyStats;

    public AudioOutManager() {
        outputs = new ConcurrentHashMap<>();
        emptyStats = new FrameTimeline(-1, -1, -1, -1);
    }

    /**
     * Interrupting ends each worker, which then releases its track; entries are dropped without
     * waiting for that.
     */
    public void stopAll() {
        for (AudioOut audioOut : outputs.values()) {
            audioOut.interruptThread();
        }
        outputs.clear();
    }

    /**
     * Unknown ids get a shared timeline holding -1 values.
     */
    public FrameTimeline getStats(long streamId) {
        AudioOut audioOut;
        if ((audioOut = outputs.get(streamId)) != null) {
            return audioOut.getStats();
        }
        return emptyStats;
    }

    public void setState(long streamId, PlaybackState playbackState) {
        AudioOut audioOut;
        if ((audioOut = outputs.get(streamId)) != null) {
            audioOut.setRequestedState(playbackState);
        }
    }

    public void setGain(long streamId, float gain, boolean isBalance) {
        AudioOut audioOut;
        if ((audioOut = outputs.get(streamId)) != null) {
            audioOut.setTargetGain(gain, isBalance);
        }
    }

    public int setRatio(long streamId, int numerator, int denominator) {
        AudioOut audioOut = outputs.get(streamId);
        int ret = ResultCode.Fail.getValue();
        if (audioOut != null) {
            ret = audioOut.setRatio(numerator, denominator);
        }
        return ret;
    }

    public int setInsertSilence(long streamId, boolean bSilence) {
        AudioOut audioOut;
        if ((audioOut = outputs.get(streamId)) != null) {
            audioOut.setInsertSilence(bSilence);
            return ResultCode.OK.getValue();
        } else {
            return ResultCode.Fail.getValue();
        }
    }

    /**
     * A zero handle removes a known stream. removeStream clears its callback first, so a pending
     * flush is reported here through the callback passed in. A nonzero handle moves a known stream
     * onto that queue, or creates a new output for an unknown id and starts it in Play.
     */
    public void updateStream(long streamId, long queue, AVSyncContext syncContext, AudioOut.Callback callback) {
        final AudioOut audioOut;
        if ((audioOut = outputs.get(streamId)) != null) {
            if (queue == 0) {
                if (audioOut.isFlushPending()) {
                    removeStream(streamId);
                    callback.flushed(streamId);
                } else {
                    removeStream(streamId);
                }
            } else {
                audioOut.setNativeQueue(queue);
            }
        } else {
            if (queue != 0){
                addStream(streamId, new JNITPAVFrameQueue(queue), syncContext, callback);
                setState(streamId, PlaybackState.Play);
            }
        }
    }

    /**
     * Constructing the output starts its worker thread.
     */
    public void addStream(long streamId, TPAVFrameQueue queue, AVSyncContext syncContext, AudioOut.Callback callback) {
        final AudioOut audioOut = new AudioOut(streamId, queue, syncContext, callback);
        outputs.put(streamId, audioOut);
    }

    /**
     * The callback is cleared first so the stopping worker reports neither renderFinished nor
     * flushed; the Stop request makes it release its track and exit.
     */
    public void removeStream(long streamId) {
        final AudioOut audioOut;
        if ((audioOut = outputs.get(streamId)) != null) {
            audioOut.setCallback(null);
            audioOut.setRequestedState(PlaybackState.Stop);
            outputs.remove(streamId);
        }
    }

    public void flushStream(long streamId) {
        final AudioOut audioOut;
        if ((audioOut = outputs.get(streamId)) != null)
            audioOut.flush();
    }

    public boolean isFlushPending(long streamId) {
        final AudioOut audioOut;
        if ((audioOut = outputs.get(streamId)) != null)
            return audioOut.isFlushPending();
        return false;
    }

    public boolean isStopped(long streamId) {
        AudioOut audioOut;
        if ((audioOut = outputs.get(streamId)) != null) {
            return audioOut.isStopped();
        } else {
            return true;
        }
    }
}
