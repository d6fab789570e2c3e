/*
 * Drives TPRenderManager through the native player stub's call entry point and checks what it
 * records: program setup and teardown, listener lookup per handle, render modes, flush, queue
 * swaps, clock-based sync and play statistics. Each test takes fresh handles and queues, feeds
 * frames with putVideoFrame or putAudioFrame, and waits for a record with await or awaitTrue,
 * because frames are handled asynchronously. Pts are in 90 kHz ticks, so 3600 is 40 ms and 90000
 * is one second; an audio frame of 160 samples at 8000 Hz lasts 20 ms.
 */
package com.jaltatia.render;

import static com.jaltatia.render.stubs.NativePlayer.await;
import static com.jaltatia.render.stubs.NativePlayer.awaitTrue;
import static com.jaltatia.render.stubs.NativePlayer.call;
import static com.jaltatia.render.stubs.NativePlayer.manager;
import static com.jaltatia.render.stubs.NativePlayer.newQueue;
import static com.jaltatia.render.stubs.NativePlayer.putAudioFrame;
import static com.jaltatia.render.stubs.NativePlayer.putVideoFrame;
import static com.jaltatia.render.stubs.NativePlayer.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.view.View;

import com.jaltatia.render.common.RenderPlayInfo;
import com.jaltatia.render.frame.JNITPAVFrameQueue;
import com.jaltatia.render.video.TPTextureGLRenderView;

import org.junit.Test;

// The jobs that the native layer drives, with no surface and no audio device needed.
public class TPRenderManagerTest extends ProgramTest {
    /**
     * Measures the time from the call until the record turns up on the monotonic nanoTime clock,
     * truncated to whole milliseconds; tests compare it with a bound well above the wait they
     * expect.
     */
    private static long millisUntil(String record) {
        long start = System.nanoTime();
        await(record);
        return (System.nanoTime() - start) / 1_000_000;
    }

    /**
     * Counts only records equal to the whole line, so a record that carries more fields than the
     * pattern is not counted; tests use it to show that something happened exactly once or never.
     */
    private static int count(String record) {
        int n = 0;
        for (String line : records()) {
            if (line.equals(record)) n++;
        }
        return n;
    }

    /**
     * The manager is built once for the whole run, so the stub's first record is its construction
     * and that record never appears again. After release, a view added before it is gone, the
     * default listener no longer hears of new programs, and a new handle gets no view.
     */
    @Test
    public void startBuildsTheNativeSideOnceAndReleaseDropsListenersAndOutputs() {
        assertSame(manager(), TPRenderManager.getInstance());
        assertEquals("construct", records().get(0));
        assertEquals(1, count("construct"));

        long before = ProgramListener.nextHandle();
        call("addProgram", before, newQueue().getNativePointer(), 0L);
        assertNotNull(manager().getVideoView(before, false));
        manager().release();
        assertNull(manager().getVideoView(before, false));
        long after = ProgramListener.nextHandle();
        call("addProgram", after, newQueue().getNativePointer(), 0L);
        assertNull(listener.views.get(after));
        assertNull(manager().getVideoView(after, false));
    }

    /**
     * A listener registered for one handle is asked instead of the default, and only for that
     * handle: its context and its subView answer shape the view of own, while other gets the
     * default listener's context and no sub view.
     */
    @Test
    public void perHandleListenerAnswersForItsHandleUntilRemoved() {
        long own = ProgramListener.nextHandle();
        long other = ProgramListener.nextHandle();
        ProgramListener ownListener = new ProgramListener();
        ownListener.subView = true;
        ownListener.context = new ContextWrapper(listener.context);
        manager().registerProgramChangeListener(own, ownListener);
        call("addProgram", own, newQueue().getNativePointer(), 0L);
        call("addProgram", other, newQueue().getNativePointer(), 0L);

        assertNull(listener.views.get(own));
        assertSame(ownListener.context, ((View) ownListener.views.get(own)).getContext());
        assertNotNull(manager().getVideoView(own, true));
        assertSame(listener.context, ((View) listener.views.get(other)).getContext());
        assertNull(manager().getVideoView(other, true));

        // Only the listener registered for the handle is removed by handle.
        manager().removeProgramChangeListener(own, listener);
        // Removing ownListener by object also drops its registration for stillOwn, and with the
        // default removed too, the add reaches no listener and builds no view; each listener still
        // holds only its first view.
        long stillOwn = ProgramListener.nextHandle();
        manager().registerProgramChangeListener(stillOwn, ownListener);
        manager().removeProgramChangeListener(ownListener);
        manager().removeProgramChangeListener(listener);
        call("addProgram", stillOwn, newQueue().getNativePointer(), 0L);
        assertNull(manager().getVideoView(stillOwn, false));
        assertTrue(ownListener.views.size() == 1 && listener.views.size() == 1);
    }

    /**
     * With subView set the manager makes a sub view as well, and the main view it hands the
     * listener is the same object that getVideoView returns.
     */
    @Test
    public void addProgramHandsItsViewsToTheListenerAndPlaysBothQueues() {
        long handle = ProgramListener.nextHandle();
        listener.subView = true;
        JNITPAVFrameQueue video = newQueue();
        JNITPAVFrameQueue audio = newQueue();
        call("addProgram", handle, video.getNativePointer(), audio.getNativePointer());
        assertTrue(listener.views.get(handle) instanceof TPTextureGLRenderView);
        assertSame(listener.views.get(handle), manager().getVideoView(handle, false));
        assertNotNull(manager().getVideoView(handle, true));

        // Starts play as addPlayingProgram does; each queue then delivers its pts-0 frame to its
        // own output, and both records are awaited.
        call("setRenderMode", handle, 1);
        putVideoFrame(video, 0, 64, 48, 100);
        putAudioFrame(audio, 0, 8000, 1, 160);
        await("updateVideoPTS " + handle + " 0");
        await("playAudioFrame " + handle + " 0");
    }

    @Test
    public void pauseHoldsFramesAndStopAnswersWaitThenTearsTheProgramDown() {
        JNITPAVFrameQueue video = newQueue();
        long handle = addPlayingProgram(ProgramListener.nextHandle(), video, newQueue());
        // Mode 2 holds a queued frame, so nothing is shown for 200 ms; mode 3 then lets the same
        // frame through.
        assertEquals(0, call("setRenderMode", handle, 2));
        putVideoFrame(video, 0, 64, 48, 100);
        sleep(200);
        assertEquals(0, count("updateVideoPTS " + handle + " 0"));
        assertEquals(0, call("setRenderMode", handle, 3));
        await("updateVideoPTS " + handle + " 0");

        // Stop answers -2 while the program is still running and records renderFinish once it is
        // torn down; a second stop on the gone handle answers 0.
        assertEquals(-2, call("setRenderMode", handle, 4));
        await("renderFinish " + handle);
        assertNull(manager().getVideoView(handle, false));
        assertEquals(0, call("setRenderMode", handle, 4));

        // A video-only program whose view never got a surface finishes too.
        long videoOnly = addPlayingProgram(ProgramListener.nextHandle(), newQueue(), null);
        assertEquals(-2, call("setRenderMode", videoOnly, 4));
        await("renderFinish " + videoOnly);
    }

    @Test
    public void stopUntilFinishPlaysWhatIsQueuedFirst() {
        JNITPAVFrameQueue audio = newQueue();
        long handle = addPlayingProgram(ProgramListener.nextHandle(), null, audio);
        assertEquals(0, call("setRenderMode", handle, 2));
        putAudioFrame(audio, 1800, 8000, 1, 160);
        assertEquals(-2, call("setRenderMode", handle, 5));
        await("playAudioFrame " + handle + " 1800");
        await("renderFinish " + handle);
    }

    @Test
    public void flushAnswersWaitThenReportsOnceBothOutputsFlushed() {
        JNITPAVFrameQueue video = newQueue();
        JNITPAVFrameQueue audio = newQueue();
        long handle = addPlayingProgram(ProgramListener.nextHandle(), video, audio);
        putAudioFrame(audio, 0, 8000, 1, 160);
        await("playAudioFrame " + handle + " 0");
        assertEquals(-2, call("flush", handle));
        await("renderFlushed " + handle);
        assertEquals(1, count("renderFlushed " + handle));
    }

    @Test
    public void changeProgramSwapsQueuesAndRemoveProgramStopsIt() {
        JNITPAVFrameQueue firstAudio = newQueue();
        long handle = addPlayingProgram(ProgramListener.nextHandle(), newQueue(), firstAudio);
        // A playing audio output swaps its queue once it has a track and is done with its frame,
        // which the audio clock tells.
        putAudioFrame(firstAudio, 0, 8000, 1, 160);
        awaitTrue("audio clock", () -> ((RenderPlayInfo) call("getRenderPlayInfo", handle)).getAudioPlayPTS() >= 0);
        JNITPAVFrameQueue video = newQueue();
        JNITPAVFrameQueue audio = newQueue();
        call("changeProgram", handle, video.getNativePointer(), audio.getNativePointer());
        // 7200 ticks is 80 ms; frames that arrive only on the new queues show that both outputs
        // read from them after changeProgram.
        putVideoFrame(video, 7200, 64, 48, 100);
        putAudioFrame(audio, 7200, 8000, 1, 160);
        await("updateVideoPTS " + handle + " 7200");
        await("playAudioFrame " + handle + " 7200");

        // An audio queue changed before Play is played.
        long changedBeforePlay = ProgramListener.nextHandle();
        call("addProgram", changedBeforePlay, newQueue().getNativePointer(), newQueue().getNativePointer());
        JNITPAVFrameQueue laterAudio = newQueue();
        call("changeProgram", changedBeforePlay, newQueue().getNativePointer(), laterAudio.getNativePointer());
        assertEquals(0, call("setRenderMode", changedBeforePlay, 1));
        // The worker is already waiting when the frame comes.
        sleep(200);
        putAudioFrame(laterAudio, 0, 8000, 1, 160);
        await("playAudioFrame " + changedBeforePlay + " 0");

        // Changing an unknown program makes its outputs, and its audio plays at once.
        long changed = ProgramListener.nextHandle();
        JNITPAVFrameQueue changedVideo = newQueue();
        JNITPAVFrameQueue changedAudio = newQueue();
        call("changeProgram", changed, changedVideo.getNativePointer(), changedAudio.getNativePointer());
        assertNotNull(manager().getVideoView(changed, false));
        putAudioFrame(changedAudio, 3600, 8000, 1, 160);
        await("playAudioFrame " + changed + " 3600");
        // Its play rate reaches the native layer as an added program's does.
        call("configPlayRateRule", changed, 500, -1, -1, 50);
        call("enablePlayRateStatistics", changed, true);
        call("setRenderMode", changed, 1);
        putVideoFrame(changedVideo, 3600, 64, 48, 100);
        await("reportPlayRate " + changed);

        // After removeProgram, a frame put on the program's last audio queue is not played within
        // 200 ms, and play info falls back to the -1 pts that an unknown handle gets.
        call("removeProgram", handle);
        putAudioFrame(audio, 9000, 8000, 1, 160);
        sleep(200);
        assertEquals(0, count("playAudioFrame " + handle + " 9000 320"));
        assertEquals(-1L, ((RenderPlayInfo) call("getRenderPlayInfo", handle)).getVideoPlayPTS());
    }

    @Test
    public void wallClockModeFollowsSpeedFirstPtsAndPendingReset() {
        JNITPAVFrameQueue video = newQueue();
        JNITPAVFrameQueue audio = newQueue();
        long handle = addPlayingProgram(ProgramListener.nextHandle(), video, audio);
        call("setAVSyncMode", handle, 2, -1L);
        call("setFirstPlayPTS", handle, 0L);
        putAudioFrame(audio, 0, 8000, 1, 160);
        putVideoFrame(video, 90000, 64, 48, 100);
        await("playAudioFrame " + handle + " 0");
        assertTrue(await("updatePlayTime " + handle).endsWith(" 1000"));
        // Five seconds ahead, but its pts was announced as pending: sync restarts on it.
        call("resetAVSync4PendingPTS", handle, true, 540000L);
        putVideoFrame(video, 540000, 64, 48, 100);
        // 540000 ticks is six seconds, five past the last frame; the 2500 ms bound shows those
        // five seconds were not waited out.
        assertTrue(millisUntil("updateVideoPTS " + handle + " 540000") < 2500);
        // Two seconds of pts at speed 20 take 100 ms.
        call("setSpeed", handle, 20.0F);
        putVideoFrame(video, 720000, 64, 48, 100);
        assertTrue(millisUntil("updateVideoPTS " + handle + " 720000") < 1000);
    }

    @Test
    public void followerProgramWaitsForItsMastersVideo() {
        JNITPAVFrameQueue masterVideo = newQueue();
        long master = addPlayingProgram(ProgramListener.nextHandle(), masterVideo, null);
        call("setAVSyncMode", master, 4, -1L);
        JNITPAVFrameQueue video = newQueue();
        JNITPAVFrameQueue audio = newQueue();
        long follower = addPlayingProgram(ProgramListener.nextHandle(), video, audio);
        call("setAVSyncMode", follower, 3, master);
        putVideoFrame(masterVideo, 90000, 64, 48, 100);
        await("updateVideoPTS " + master + " 90000");
        putVideoFrame(video, 90000, 64, 48, 100);
        putVideoFrame(video, 900000, 64, 48, 100);
        putAudioFrame(audio, 90000, 8000, 1, 160);
        await("updateVideoPTS " + follower + " 90000");
        await("playAudioFrame " + follower + " 90000");
        // The follower's 900000 frame is held for 200 ms while the master is still at 90000.
        sleep(200);
        assertEquals(0, count("updateVideoPTS " + follower + " 900000"));
        // Nine seconds on: the follower shows its frame as soon as the master does.
        putVideoFrame(masterVideo, 900000, 64, 48, 100);
        // 900000 - 90000 = 810000 ticks, nine seconds; the 2500 ms bound shows the follower did
        // not wait them out on its own clock.
        assertTrue(millisUntil("updateVideoPTS " + follower + " 900000") < 2500);
    }

    @Test
    public void playInfoReadsTheSyncContextAndTheAudioBuffer() {
        // An unknown handle gets pts -1, a time scale of 1 and a buffer duration of -1.
        long unknown = ProgramListener.nextHandle();
        RenderPlayInfo none = (RenderPlayInfo) call("getRenderPlayInfo", unknown);
        assertEquals(-1L, none.getVideoPlayPTS());
        assertEquals(1, none.getVideoTimeScale());
        assertEquals(-1, call("getAudioBufferDuration", unknown));

        JNITPAVFrameQueue video = newQueue();
        JNITPAVFrameQueue audio = newQueue();
        long handle = addPlayingProgram(ProgramListener.nextHandle(), video, audio);
        putVideoFrame(video, 3600, 64, 48, 100);
        putAudioFrame(audio, 0, 8000, 1, 840);
        await("updateVideoPTS " + handle + " 3600");
        // The track tells every 80 samples: 800 of the 840 played, pts 9000, 5 ms left.
        awaitTrue("audio clock", () -> ((RenderPlayInfo) call("getRenderPlayInfo", handle)).getAudioPlayPTS() == 9000);
        // 800 samples at 8000 Hz are 100 ms, which is 9000 ticks; the 40 samples left are 5 ms.
        RenderPlayInfo info = (RenderPlayInfo) call("getRenderPlayInfo", handle);
        assertEquals(3600L, info.getVideoPlayPTS());
        assertEquals(90000, info.getVideoTimeScale());
        assertEquals(90000, info.getAudioTimeScale());
        assertEquals(5L, info.getAudioBufferDuration());
        assertEquals(5, call("getAudioBufferDuration", handle));
        // The start time is in microseconds: divided by 1000, it must lie within five seconds of
        // the wall clock.
        long startTime = (Long) call("getAudioPlayStartTime", handle);
        assertTrue(Math.abs(startTime / 1000 - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void playRateStatisticsReachTheNativeLayer() {
        JNITPAVFrameQueue video = newQueue();
        long handle = addPlayingProgram(ProgramListener.nextHandle(), video, null);
        call("setAVSyncMode", handle, 4, -1L);
        call("configPlayRateRule", handle, 500, -1, -1, 50);
        call("enablePlayRateStatistics", handle, true);
        for (int i = 0; i < 5; i++) {
            putVideoFrame(video, i * 3600L, 64, 48, 100);
        }
        await("reportPlayRate " + handle);
        // One window of 5 fps, then none: after 8 windows play is stuck, after 10 abnormal.
        sleep(9500);
        await("reportPlayStuck " + handle);
        await("reportAbnormalFPS " + handle);
        // Resetting the statistics after the stall brings the low frame-rate report.
        call("resetPlayRateStatistics", handle);
        await("reportLowFPSRate " + handle);
    }
}
