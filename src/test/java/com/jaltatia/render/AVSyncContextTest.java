/*
 * Checks AVSyncContext's sync delays, speed ratio and fps monitor. In these assertions
 * getVideoSyncDelay returns milliseconds to wait, 0 to render at once, or -1 to drop. Timestamps
 * use 90000 ticks a second: 45000 ticks is 500 ms. Wall-clock cases sleep and allow 20 ms of
 * tolerance, and endWindow ends fps windows through reflection instead of waiting a second.
 */
package com.jaltatia.render;

import static com.jaltatia.render.ProgramTest.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.render.common.BufferConfig;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AVSyncContextTest {

    // Moves the start of the current fps window one second back, as if a second had passed.
    private static void endWindow(AVSyncContext context) {
        // Reads and rewinds the private windowStartTime field; if that field is renamed, the test
        // fails with an AssertionError.
        try {
            Field start = AVSyncContext.class.getDeclaredField("windowStartTime");
            start.setAccessible(true);
            start.setLong(context, start.getLong(context) - 1000);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void audioMasterWaitsRendersOrDropsByTheAudioClock() {
        AVSyncContext context = new AVSyncContext(1);
        // Audio has played up to 90000, which every following delay is measured against.
        context.onAudioRendered(90000, 0);
        assertEquals(0L, context.getVideoSyncDelay(86400));
        // 3600 ticks after the previous frame: the frame rate is 25 fps, and two frames late drops.
        assertEquals(0L, context.getVideoSyncDelay(90000));
        assertEquals(-1L, context.getVideoSyncDelay(81000));
        // 45000 ticks ahead of audio plus its 10 ms slack: 490 ms to wait.
        assertEquals(490L, context.getVideoSyncDelay(135000));
    }

    @Test
    public void wallClockPacesBySpeedAndVideoMasterRendersAtOnce() {
        AVSyncContext context = new AVSyncContext(2);
        // Per the test name, mode 2 paces by wall clock: the first frame at 0 starts the clock and
        // renders at once.
        context.setSyncMode(2);
        assertEquals(0L, context.getVideoSyncDelay(0));
        // 45000 ticks after the clock's start is 500 ms ahead.
        assertEquals(500L, context.getVideoSyncDelay(45000), 20);
        context.setSpeedRatio(2.0F);
        // At speed 2 the same 45000 ticks take 250 ms.
        assertEquals(250L, context.getVideoSyncDelay(45000), 20);
        sleep(260);
        // After 260 ms the 250 ms wait has passed, so it renders now.
        assertEquals(0L, context.getVideoSyncDelay(45000));

        context.setSyncMode(4);
        // Under mode 4 even a frame ten seconds on renders at once.
        assertEquals(0L, context.getVideoSyncDelay(900000));
        context.setSyncMode(0);
        assertEquals(-1L, context.getVideoSyncDelay(0));
    }

    @Test
    public void followerWaitsForItsMasterVideo() {
        AVSyncContext master = new AVSyncContext(3);
        master.onVideoRendered(180000, 0);
        AVSyncContext follower = new AVSyncContext(4);
        follower.setSyncMode(3);
        follower.setMasterContext(master);
        assertEquals(0L, follower.getVideoSyncDelay(180000));
        // The master showed 180000; adding 10 ms of slack gives 180900, so 8100 ticks beyond that
        // is 90 ms to wait.
        assertEquals(90L, follower.getVideoSyncDelay(180000 + 900 + 8100));
    }

    @Test
    public void pendingVideoPtsRestartsTheWallClock() {
        AVSyncContext context = new AVSyncContext(5);
        context.setSyncMode(2);
        context.getVideoSyncDelay(0);
        // Restarts the clock at 45000, so that frame renders now and 90000 is 500 ms later.
        context.setPendingPts(45000, true);
        assertEquals(0L, context.getVideoSyncDelay(45000));
        assertEquals(500L, context.getVideoSyncDelay(90000), 20);
    }

    @Test
    public void pausedContextRendersAtOnceAndDropsOneFrameEveryHalfSecond() {
        AVSyncContext context = new AVSyncContext(6);
        context.setSyncMode(2);
        context.setPaused(true);
        assertEquals(0L, context.getVideoSyncDelay(900000));
        // After more than half a second of pause, one frame is dropped and the next renders.
        sleep(501);
        assertEquals(-1L, context.getVideoSyncDelay(903600));
        assertEquals(0L, context.getVideoSyncDelay(907200));
    }

    @Test
    public void audioDelayFollowsTheSyncMode() {
        AVSyncContext context = new AVSyncContext(7);
        assertEquals(0L, context.getAudioSyncDelay(1000));
        context.setSyncMode(2);
        assertEquals(-1L, context.getAudioSyncDelay(1000));
        context.setSyncMode(4);
        assertEquals(0L, context.getAudioSyncDelay(1000));
        context.onVideoRendered(90000, 0);
        // Expected audio position: 90000 plus 10 ms of slack, 90900 ticks; 9000 ahead is 100 ms.
        assertEquals(100L, context.getAudioSyncDelay(99900));
        // A pending audio pts of 99000 restarts the expectation, so 99900 is no longer held back.
        context.setPendingPts(99000, false);
        assertEquals(0L, context.getAudioSyncDelay(99900));
    }

    @Test
    public void speedRatioMovesInStepsAndIsClamped() {
        AVSyncContext context = new AVSyncContext(8);
        // A third argument of 0 leaves the ratio at 1.0. The other cases show a 0.5 floor and a
        // 1.5 cap, and a first argument of 10000 returns 1.0.
        assertEquals(1.0F, context.computeSpeedRatio(1000, 0, 0), 0);
        assertEquals(0.8F, context.computeSpeedRatio(200, 0, 1), 1e-6);
        assertEquals(0.5F, context.computeSpeedRatio(1000, 400, 1), 0);
        assertEquals(1.4F, context.computeSpeedRatio(-400, 0, 1), 1e-6);
        assertEquals(1.5F, context.computeSpeedRatio(-2000, 0, 1), 0);
        assertEquals(1.0F, context.computeSpeedRatio(10000, 0, 1), 0);
    }

    @Test
    public void fpsMonitorReportsRateStuckOnceAndAbnormal() {
        final List<String> reports = new ArrayList<>();
        AVSyncContext context = new AVSyncContext(9);
        context.setListener(new AVSyncContext.AVSyncListener() {
            public void reportPlayRate(long id, int rate) { reports.add("rate " + rate); }
            public void reportLowFPS(long id, double ratio) { reports.add("low"); }
            public void reportAbnormalFPS(long id) { reports.add("abnormal"); }
            public void reportPlayStuck(long id) { reports.add("stuck"); }
        });
        context.setSyncMode(4);
        BufferConfig config = new BufferConfig();
        // An interval of 0 lets a play rate be reported for every window.
        config.interval = 0;
        context.setPlayRateConfig(config);
        context.setFpsMonitorEnabled(true);
        // The first update opens a window; then 25 frames 3600 ticks apart fill one second at 25
        // fps.
        context.updateFps();
        for (int i = 0; i < 25; i++) {
            context.getVideoSyncDelay(i * 3600L);
        }
        // Ten one-second windows: 25 frames, then none.
        for (int window = 1; window <= 10; window++) {
            endWindow(context);
            context.updateFps();
        }
        // The rate is the second report; another report comes before it.
        assertEquals("rate 25", reports.get(1));
        // Across nine empty windows, stuck is reported once and abnormal once, and stuck comes
        // first.
        assertEquals(1, count(reports, "stuck"));
        assertEquals(1, count(reports, "abnormal"));
        assertTrue(reports.indexOf("stuck") < reports.indexOf("abnormal"));
    }

    private static int count(List<String> list, String item) {
        // Counts exact string matches only.
        int n = 0;
        for (String s : list) {
            if (s.equals(item)) n++;
        }
        return n;
    }
}
