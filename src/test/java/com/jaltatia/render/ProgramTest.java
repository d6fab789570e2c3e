package com.jaltatia.render;

import static com.jaltatia.render.stubs.NativePlayer.call;
import static com.jaltatia.render.stubs.NativePlayer.manager;
import static org.junit.Assert.assertEquals;

import com.jaltatia.render.frame.JNITPAVFrameQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that drive TPRenderManager as the native player does, with a ProgramListener
 * registered as the app's default. The manager is one for the whole run, so each test takes
 * handles of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProgramTest {
    protected final ProgramListener listener = new ProgramListener();

    @Before
    public void registerListener() {
        manager().registerProgramChangeListener(listener);
    }

    @After
    public void removeListener() {
        manager().removeProgramChangeListener(listener);
    }

    // Adds a program as the native player does, with no queue for a null one, and plays it.
    protected static long addPlayingProgram(long handle, JNITPAVFrameQueue video, JNITPAVFrameQueue audio) {
        call("addProgram", handle, video == null ? 0L : video.getNativePointer(), audio == null ? 0L : audio.getNativePointer());
        assertEquals(0, call("setRenderMode", handle, 1));
        return handle;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
