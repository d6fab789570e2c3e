/*
 * Owns every video channel, keyed by id, and the single worker thread that drives them. Callers on
 * any thread create, restart, destroy or reconfigure channels through the id-based methods, which
 * change the concurrent map and signal a shared native semaphore. On each pass, the worker
 * processes every channel, releases and removes finished ones, and then waits on the semaphore
 * until the earliest due frame or the next signal. Each channel and its frame queue get the same
 * semaphore, so queued frames and GL message enqueues wake the loop too. An unknown id changes
 * nothing and gets OK or a neutral result.
 */
package com.jaltatia.render.video;

import android.content.Context;
import android.os.Build;

import com.jaltatia.render.AVSyncContext;
import com.jaltatia.render.TPRenderLog;
import com.jaltatia.render.common.DisplayMode;
import com.jaltatia.render.common.FlagPair;
import com.jaltatia.render.common.PlayParams;
import com.jaltatia.render.common.PlaybackState;
import com.jaltatia.render.common.ResultCode;
import com.jaltatia.render.common.ZoomState;
import com.jaltatia.render.frame.JNITPAVFrameQueue;
import com.jaltatia.render.util.SemaphoreJNI;
import com.jaltatia.render.util.TPByteArrayJNI;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class VideoOutManager {
    /**
     * The worker iterates this map while callers add and remove entries. ConcurrentHashMap
     * iterators tolerate that without ConcurrentModificationException.
     */
    private final ConcurrentHashMap<Long, VideoChannel> channels = new ConcurrentHashMap<>();
    private final SemaphoreJNI semaphore = new SemaphoreJNI();
    @Nullable
    private VideoOutThread outThread = null;

    private class VideoOutThread extends Thread {
        public VideoOutThread() {
            super("TPVideoOutThread");
        }

        @Override
        public void run() {
            // Video thread priority is set only on Android P and later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);
            }

            // Runs until interrupted. releaseAll interrupts the thread and signals the semaphore
            // so a blocked wait returns.
            while(!Thread.interrupted()) {
                Iterator<Map.Entry<Long, VideoChannel>> entryIterator;

                // process and remove completed ones
                for (entryIterator = channels.entrySet().iterator(); entryIterator.hasNext(); ) {
                    final Map.Entry<Long, VideoChannel> entry = entryIterator.next();
                    // A finished channel is released and removed before its listener hears
                    // renderFinished.
                    if (entry.getValue().processFrame()) {
                        TPRenderLog.d("VideoOut", "destroy: " + entry.getKey());
                        entry.getValue().release();
                        entryIterator.remove();
                        entry.getValue().notifyRenderFinished();
                    }
                }

                // check playTime and may play next
                boolean timeReady = true;
                // This stays at Long.MAX_VALUE when no channel reports a non-negative time, and
                // that value goes to timedAwait.
                long waiting = Long.MAX_VALUE;
                // If any channel is not ready, the loop skips the wait and polls again after the 1
                // ms sleep. Example: channels due in 40 ms and 15 ms make it wait 15 ms.
                for (entryIterator = channels.entrySet().iterator(); entryIterator.hasNext(); ) {
                    final Map.Entry<Long, VideoChannel> entryChannel = entryIterator.next();
                    if (!entryChannel.getValue().prepareNextFrame()) {
                        timeReady = false;
                        break;
                    }

                    final long playTimer = entryChannel.getValue().getNextPlayTime();
                    if (playTimer >= 0) {
                        waiting = Math.min(playTimer, waiting);
                    }
                }

                // wait for next play time or notify for control/playTime changes
                if (timeReady) {
                    semaphore.timedAwait(waiting);
                }

                // yield briefly so other threads are not starved
                try {
                    // The short sleep runs on every pass, so the loop never spins with zero delay.
                    // An interrupt during it restores the flag so the while test ends the loop.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * A handle of 0 removes the channel. A non-zero handle creates the channel or gives an
     * existing one a fresh queue over that handle.
     */
    private void updateChannel(long channelId, long handle, AVSyncContext syncContext,
                               VideoChannel.PlaybackListener listener) {
        VideoChannel channel = channels.get(channelId);
        if (handle != 0) {
            if (channel == null) {
                // without a context no view can be created, just quit
                final Context context = listener.onGetContext(channelId);
                if (context == null) {
                    return;
                }
                // The worker starts, or is woken, only after the new channel is in the map, so its
                // first pass sees it.
                channels.put(channelId, new VideoChannel(context, new JNITPAVFrameQueue(handle), channelId, semaphore, syncContext, listener));
                ensureWorkerThread();
            }else {
                // An existing channel keeps its renderers and listener; only its queue is replaced
                // and its stop state is reset.
                channel.setFrameQueue(new JNITPAVFrameQueue(handle));
            }
        }else {
            if (channel != null) {
                channel.release();
                channels.remove(channelId);
            }
        }
    }

    public void startChannel(long channelId, long handle, AVSyncContext syncContext,
                             VideoChannel.PlaybackListener listener) {
        updateChannel(channelId, handle, syncContext,listener);
        // notify processing loop for control changes
        semaphore.signal();
    }

    public void restartChannel(long channelId, long handle, AVSyncContext syncContext,
                               VideoChannel.PlaybackListener listener) {
        updateChannel(channelId, handle, syncContext,listener);
        // notify processing loop for control changes
        semaphore.signal();
    }

    public void destroyChannel(long channelId) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.release();
            channels.remove(channelId);
        }
        // notify processing loop for control changes
        semaphore.signal();
    }

    /**
     * The worker is created lazily. Later calls only wake it. Synchronized, as releaseAll is, so
     * channels started at once on two threads share one worker.
     */
    public synchronized void ensureWorkerThread() {
        if (outThread == null) {
            outThread = new VideoOutThread();
            outThread.start();
        }else {
            semaphore.signal();
        }
    }

    /**
     * Interrupting and then signalling lets a worker blocked in timedAwait see the flag. Channels
     * are released here as well, even if the worker is still in its current pass.
     */
    public synchronized void releaseAll() {
        if (outThread != null) {
            outThread.interrupt();
            semaphore.signal();
            outThread = null;
        }
        Iterator<Map.Entry<Long, VideoChannel>> entryIterator;
        for (entryIterator = channels.entrySet().iterator(); entryIterator.hasNext(); ) {
            final Map.Entry<Long, VideoChannel> entry = entryIterator.next();
            entry.getValue().release();
        }
        channels.clear();
    }

    @Nullable
    public TPRenderInterface getMainRender(long channelId) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            return channel.getMainRender();
        }
        return null;
    }
    @Nullable
    public TPRenderInterface getSubRender(long channelId){
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            return channel.getSubRender();
        }
        return null;
    }

    /**
     * The signal lets a Stop or Play change take effect on the next loop pass instead of after the
     * current wait.
     */
    public int setPlaybackState(long channelId, PlaybackState state) {
        final VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.setPlaybackState(state);
        }
        // notify processing loop for control changes
        semaphore.signal();
        return ResultCode.OK.getValue();
    }

    /**
     * No signal is sent; the new base pts applies at the next play-time report.
     */
    public int setBasePts(long channelId, long pts) {
        final VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.setBasePts(pts);
        }
        return ResultCode.OK.getValue();
    }

    public int setHazerm(long channelId, boolean isHazerm) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.setHazerm(isHazerm);
        }
        // notify processing loop for control changes
        semaphore.signal();
        return ResultCode.OK.getValue();
    }

    public void setMirroring(long channelId, boolean horizontalFlip, boolean verticalFlip) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.setMirroring(new FlagPair(horizontalFlip, verticalFlip));
        }
        // notify processing loop for control changes
        semaphore.signal();
    }

    public int setDewarping(long channelId, boolean isDewarping) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.setDewarping(isDewarping);
        }
        // notify processing loop for control changes
        semaphore.signal();
        return ResultCode.OK.getValue();
    }

    public int setDewarpParameterList(long channelId, JNIDewarpParameter[] parameterList) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.setDewarpParameterList(parameterList);
        }
        // notify processing loop for control changes
        semaphore.signal();
        return ResultCode.OK.getValue();
    }

    public int setFishEyeCruise(long channelId, boolean isFishEyeCruise) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.setFishEyeCruise(isFishEyeCruise? 1:0);
        }
        // notify processing loop for control changes
        semaphore.signal();
        return ResultCode.OK.getValue();
    }

    public int cancelZoom(long channelId) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.cancelZoom();
        }
        // notify processing loop for control changes
        semaphore.signal();
        return ResultCode.OK.getValue();
    }

    public int dispatchTouch(long channelId, PlayParams playParams) {
        // Stays Idle for an unknown channel or touch type.
        int zoomState = ZoomState.Idle.getValue();
        VideoChannel channel = channels.get(channelId);

        if (channel != null) {
            // Touch type 0 is a single touch, 1 a two-point touch and 2 a double click.
            switch (playParams.getTouchType()) {
                case 0:
                    zoomState = channel.dispatchSingleTouch(playParams.getAction(), playParams.getX(), playParams.getY(), playParams.getTime());
                    break;
                case 1:
                    zoomState = channel.dispatchDoubleTouch(playParams.getAction(), playParams.getX(), playParams.getY(), playParams.getX2(), playParams.getY2());
                    break;
                case 2:
                    zoomState = channel.dispatchDoubleClick(playParams.getX(), playParams.getY(), playParams.getZoomFinalType());
                    break;
                default:
                    break;
            }
        }
        // notify processing loop for control changes
        semaphore.signal();
        return zoomState;
    }

    public int setDisplayParams(long channelId, int displayMode, int paramsLength, TPByteArrayJNI typeBuffer) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            // The integer mode is mapped to DisplayMode through its companion valueOf.
            channel.setDisplayParams(DisplayMode.Companion.valueOf(displayMode), paramsLength, typeBuffer);
        }
        // notify processing loop for control changes
        semaphore.signal();
        return ResultCode.OK.getValue();
    }

    public int requestFlush(long channelId) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            channel.requestFlush();
        }
        // notify processing loop for control changes
        semaphore.signal();
        return ResultCode.OK.getValue();
    }

    public boolean isFlushPending(long channelId) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            return channel.isFlushPending();
        }
        return false;
    }

    public boolean isStopComplete(long channelId) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            return channel.isStopComplete();
        }
        // An unknown id counts as already stopped, so callers waiting for a stop do not block on a
        // removed channel.
        return true;
    }

    public int saveSnapshot(long channelId, String filePath, int waterMarkOp) {
        // notify processing loop for control changes
        semaphore.signal();
        return ResultCode.OK.getValue();
    }

    @Nullable
    public TPByteArrayJNI getDisplayParams(long channelId) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            return channel.getDisplayParams();
        }
        return null;
    }

    public DisplayMode getDisplayMode(long channelId) {
        VideoChannel channel = channels.get(channelId);
        if (channel != null) {
            return channel.getDisplayMode();
        }
        // Invalid is returned when no channel exists for the id.
        return DisplayMode.Invalid;
    }
}
