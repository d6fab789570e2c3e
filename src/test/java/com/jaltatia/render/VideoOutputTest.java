/*
 * Covers the drawing side of the manager: programs whose TPTextureGLRenderView gets a surface from
 * showSurface, so that the GL program records each frame drawn, each rebuilt option set and each
 * display setting. Tests wait on those records and check the view's own state, such as zoom, scale
 * mode and colour, and they exercise snapshots, display params, touch zoom and a view that runs
 * its own GL thread. The frame widths 40 to 46, one per test, keep each test's records apart in
 * the shared record list.
 */
package com.jaltatia.render;

import static com.jaltatia.render.stubs.NativePlayer.await;
import static com.jaltatia.render.stubs.NativePlayer.awaitTrue;
import static com.jaltatia.render.stubs.NativePlayer.call;
import static com.jaltatia.render.stubs.NativePlayer.freeBuffer;
import static com.jaltatia.render.stubs.NativePlayer.manager;
import static com.jaltatia.render.stubs.NativePlayer.newBuffer;
import static com.jaltatia.render.stubs.NativePlayer.newQueue;
import static com.jaltatia.render.stubs.NativePlayer.putVideoFrame;
import static com.jaltatia.render.stubs.NativePlayer.read;
import static com.jaltatia.render.stubs.NativePlayer.records;
import static com.jaltatia.render.stubs.NativePlayer.setDewarpSize;
import static com.jaltatia.render.stubs.NativePlayer.showSurface;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.jaltatia.render.common.DisplayMode;
import com.jaltatia.render.common.ScaleMode;
import com.jaltatia.render.common.SensorRotateType;
import com.jaltatia.render.common.ZoomState;
import com.jaltatia.render.frame.JNITPAVFrameQueue;
import com.jaltatia.render.util.TPByteArrayJNI;
import com.jaltatia.render.video.JNIDewarpParameter;
import com.jaltatia.render.video.TPTextureGLRenderView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Programs whose view has a surface, so the GL program (the renderer stand-in) draws. Each test
// draws frames of a width of its own, which tells its records from the others'.
public class VideoOutputTest extends ProgramTest {
    /**
     * Matches a substring, unlike an exact count, so a part such as a frame size picks out every
     * record that mentions it.
     */
    private static List<String> recordsWith(String part) {
        List<String> found = new ArrayList<>();
        for (String line : records()) {
            if (line.contains(part)) {
                found.add(line);
            }
        }
        return found;
    }

    // A playing program with its surface shown and one frame of width x 48 drawn at pts 0.
    private TPTextureGLRenderView shownProgram(long handle, JNITPAVFrameQueue video, int width) {
        addPlayingProgram(handle, video, null);
        TPTextureGLRenderView view = (TPTextureGLRenderView) listener.views.get(handle);
        showSurface(view, 320, 240);
        putVideoFrame(video, 0, width, 48, 100);
        // Waiting for this draw makes sure the GL program exists before the caller goes on,
        // because a view that has drawn nothing has none.
        await("gl.renderFrame 1 0 " + width + "x48");
        return view;
    }

    @Test
    public void framesAreDrawnInPtsOrderAndLateOnesDropped() {
        JNITPAVFrameQueue video = newQueue();
        long handle = ProgramListener.nextHandle();
        addPlayingProgram(handle, video, null);
        // Taken and paced before the surface exists, drawn once it does.
        putVideoFrame(video, 0, 40, 48, 100);
        await("updateVideoPTS " + handle + " 0");
        // The pts-0 frame was paced while the view had no surface, so the first GL draw is the
        // 3600 frame.
        showSurface(listener.views.get(handle), 320, 240);
        putVideoFrame(video, 3600, 40, 48, 100);
        await("gl.renderFrame 1 3600 40x48 10");
        await("updateVideoPTS " + handle + " 3600");

        // Half a second on, frames 40 ms apart are late; all but the newest are dropped.
        sleep(500);
        // Pausing lets all three late frames queue up before play resumes, so the output finds
        // them together.
        call("setRenderMode", handle, 2);
        for (long pts = 7200; pts <= 14400; pts += 3600) {
            putVideoFrame(video, pts, 40, 48, 100);
        }
        call("setRenderMode", handle, 1);
        await("gl.renderFrame 2 14400 40x48");
        // Only two 40x48 draws exist, 3600 and 14400, and 7200 never got its pts update, while the
        // play time is still reported.
        assertEquals(2, recordsWith(" 40x48 ").size());
        assertTrue(recordsWith("updateVideoPTS " + handle + " 7200").isEmpty());
        assertFalse(recordsWith("updatePlayTime " + handle).isEmpty());
    }

    @Test
    public void displayOptionsReachTheGLProgram() {
        JNITPAVFrameQueue video = newQueue();
        long handle = ProgramListener.nextHandle();
        call("addProgram", handle, video.getNativePointer(), 0L);
        // Fish-eye info reaches a GL program when it is built, with the first frame.
        call("setDisplayInfo", handle, true, false, 0.5F, 0.25F, 0.75F, 0.5F);
        TPTextureGLRenderView view = shownProgram(handle, video, 41);
        assertTrue(records().contains("gl.displayInfo fishEye circle=1 calibration=0 ratio=0.50 center=0.25,0.75 radius=0.50"));

        // Each setter turns on its own digit of the flags and keeps the earlier ones: mirroring,
        // then hazerm, then dewarping with its one parameter.
        call("setMirroring", handle, true, false);
        await("gl.buildOption flags=01000 ");
        call("setHazerm", handle, true);
        await("gl.buildOption flags=01100 ");
        JNIDewarpParameter parameter = new JNIDewarpParameter();
        // The dewarp size matches the 41x48 frames this test draws.
        setDewarpSize(parameter, 41, 48);
        call("setDewarpParamList", handle, (Object) new JNIDewarpParameter[]{parameter});
        call("setDewarping", handle, true);
        await("gl.buildOption flags=01110 dewarpParam=1 ");
        call("setCruise", handle, true);
        await("gl.fishEyeCruise 1");
        // Scale mode 1 with ratio 1.5 shows up both in the GL record and as AspectFit on the view.
        call("setScaleMode", handle, 1, 1.5);
        await("gl.scaleMode 1 1.50");
        assertEquals(ScaleMode.AspectFit, view.getScaleMode());
        assertEquals(1.5F, view.getDisplayRatio(), 0);
    }

    @Test
    public void displayParamsMakeARoundTrip() {
        JNITPAVFrameQueue video = newQueue();
        long handle = ProgramListener.nextHandle();
        shownProgram(handle, video, 42);
        byte[] params = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        long buffer = newBuffer(params);
        // Nine bytes passed through a native buffer in FisheyeCylinder mode come back byte for
        // byte from getDisplayParam, along with the mode; the buffer is freed right after the
        // call, before anything is read back.
        call("changeDisplayParam", handle, DisplayMode.FisheyeCylinder.getValue(), params.length, buffer);
        freeBuffer(buffer);
        awaitTrue("display params", () -> ((TPByteArrayJNI) call("getDisplayParam", handle)).size() == params.length);
        assertArrayEquals(params, read((TPByteArrayJNI) call("getDisplayParam", handle)));
        assertEquals(DisplayMode.FisheyeCylinder.getValue(), call("getDisplayMode", handle));
    }

    @Test
    public void touchesZoomAndTellTheListeners() {
        // Set before the program is added, since the manager asks the listener about it per
        // handle.
        listener.vertexListener = true;
        JNITPAVFrameQueue video = newQueue();
        long handle = ProgramListener.nextHandle();
        TPTextureGLRenderView view = shownProgram(handle, video, 43);
        final List<String> heard = new ArrayList<>();
        view.setDisplayAreaChangeListener((left, right, top, bottom) -> heard.add("area " + left + " " + right));
        view.setGetDisplayParamsListener((alpha, beta, size, viewPoint) -> heard.add("params " + size));

        // A double click in the middle zooms in twice; the whole view still shows picture.
        assertEquals(ZoomState.ZoomedGeneral.getValue(), call("touchEvent", handle, 2, 0, 160, 120, 0, 0, 0, 0L));
        assertEquals(ZoomState.ZoomedGeneral, view.getZoomStatus());
        assertEquals(2.0, view.getZoomMultiple(160, 120), 0);
        assertTrue(view.isInVideoArea(0, 0));
        // A zoom of 2 centred in the view shows the middle half, reported as the area from -0.5 to
        // 0.5, and the params listener hears a size of 2.0.
        assertTrue(heard.contains("area -0.5 0.5") && heard.contains("params 2.0"));
        // Dragging right shows the left edge.
        call("touchEvent", handle, 0, 0, 100, 120, 0, 0, 0, 1L);
        // A drag of 200 px, from x 100 to x 300, ends at the left edge, and the last move returns
        // that state.
        assertEquals(ZoomState.ZoomedLeftMost.getValue(), call("touchEvent", handle, 0, 2, 300, 120, 0, 0, 0, 2L));
        // Pinching the fingers apart to twice their distance zooms to the most, four times.
        call("touchEvent", handle, 1, 0, 140, 120, 180, 120, 0, 3L);
        call("touchEvent", handle, 1, 2, 120, 120, 200, 120, 0, 4L);
        assertEquals(4.0, view.getZoomMultiple(0, 0), 0);
        call("cancelZoom", handle);
        assertEquals(ZoomState.Idle, view.getZoomStatus());
        assertEquals(1.0, view.getZoomMultiple(0, 0), 0);

        // With AspectFit a 43x48 picture in a 320x240 view leaves bars left and right.
        view.setScaleMode(ScaleMode.AspectFit, 0, 0);
        // A height of 48 px scaled to 240 is five times, so the 43 px width becomes 215 and leaves
        // bars of 52.5 px: x 10 falls in a bar and x 160 in the picture.
        assertFalse(view.isInVideoArea(10, 120));
        assertTrue(view.isInVideoArea(160, 120));
    }

    @Test
    public void snapshotsWriteTheFileOrSayNoAtOnceAndHandTheBitmapOn() throws Exception {
        File file = File.createTempFile("snapshot", ".pgm");
        long unknown = ProgramListener.nextHandle();
        call("snapshot", unknown, file.getPath(), 3);
        // Both refusals are checked with no wait, so the manager records them before the call
        // returns.
        assertTrue(records().contains("snapshotFinished " + unknown + " false " + file.getPath() + " 3"));
        // A view that has drawn nothing has no GL program yet.
        long idle = ProgramListener.nextHandle();
        call("addProgram", idle, newQueue().getNativePointer(), 0L);
        call("snapshot", idle, file.getPath(), 4);
        assertTrue(records().contains("snapshotFinished " + idle + " false " + file.getPath() + " 4"));

        JNITPAVFrameQueue video = newQueue();
        long handle = ProgramListener.nextHandle();
        TPTextureGLRenderView view = shownProgram(handle, video, 44);
        call("snapshot", handle, file.getPath(), 5);
        final Bitmap[] bitmap = new Bitmap[1];
        // The file snapshot and the bitmap request are both pending here, and the listener is set
        // before the next frame comes.
        view.setSnapshotFinishListener(ready -> bitmap[0] = ready);
        assertTrue(view.reqGetBitmapOfSnapshot());
        // Both are taken with the next drawn frame.
        putVideoFrame(video, 3600, 44, 48, 200);
        await("snapshotFinished " + handle + " true " + file.getPath() + " 5");
        // The file is a binary PGM of the 320x240 surface, not of the 44x48 frame: a 15-byte
        // header plus one byte per pixel, 76815 bytes.
        assertEquals("P5\n320 240\n255\n".length() + 320 * 240, file.length());
        awaitTrue("bitmap", () -> bitmap[0] != null);
        assertEquals(320, bitmap[0].getWidth());
        assertEquals(240, bitmap[0].getHeight());
        file.delete();
    }

    @Test
    public void viewSettingsReachTheGLProgramAndTheBackgroundGoesAtTheFirstFrame() {
        JNITPAVFrameQueue video = newQueue();
        long handle = ProgramListener.nextHandle();
        addPlayingProgram(handle, video, null);
        TPTextureGLRenderView view = (TPTextureGLRenderView) listener.views.get(handle);
        // The view sits in a real layout above a background view, and the background goes to GONE
        // once the first frame is drawn.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout layout = new FrameLayout(activity);
        View background = new View(activity);
        layout.addView(background);
        layout.addView(view);
        activity.setContentView(layout);
        view.setBackgroundView(background);
        final int[] draws = new int[1];
        view.setOnDrawFrameListener(() -> draws[0]++);
        showSurface(view, 320, 240);
        putVideoFrame(video, 0, 45, 48, 100);
        await("gl.renderFrame 1 0 45x48");
        awaitTrue("background hidden", () -> background.getVisibility() == View.GONE);

        // Each view setting rebuilds the GL options: the mode goes to 2, then rotate goes to 1,
        // then the last digit of the flags turns on for privacy, each step keeping the earlier
        // ones.
        view.setDisplayMode(DisplayMode.Fisheye180D);
        await("gl.buildOption flags=00000 dewarpParam=0 mode=2 rotate=0 params=0");
        view.setRotateType(SensorRotateType.Type90);
        await("gl.buildOption flags=00000 dewarpParam=0 mode=2 rotate=1 params=0");
        view.setPrivacy(true);
        await("gl.buildOption flags=00001 dewarpParam=0 mode=2 rotate=1 params=0");
        view.setVideoBackgroundColor(0xFF102030);
        await("gl.backgroundColor " + 0xFF102030);
        // The colour reaches the GL program and reads back from the view unchanged.
        assertEquals(0xFF102030, view.getVideoBackgroundColor());
        view.setScaleMode(ScaleMode.FillCrop);
        assertEquals(ScaleMode.FillCrop, view.getScaleMode());
        view.stopAnimation();
        assertTrue(draws[0] >= 4);
    }

    @Test
    public void aViewOnItsOwnGLThreadDrawsWhatItIsGiven() {
        // A view built outside the manager runs its own GL thread: its viewport follows the 64x64
        // surface, and a frame handed straight to renderFrame is drawn.
        TPTextureGLRenderView view = new TPTextureGLRenderView(listener.context);
        view.setUseGLThreadInternal(true);
        showSurface(view, 64, 64);
        await("gl.viewport 0 0 64 64");
        JNITPAVFrameQueue queue = newQueue();
        putVideoFrame(queue, 900, 46, 48, 100);
        view.renderFrame(queue.firstFrame());
        await("gl.renderFrame 1 900 46x48");
        // The first stop answers false while the thread is still ending; awaitTrue calls stop
        // again until it answers true.
        assertFalse(view.stop());
        awaitTrue("GL thread ends", view::stop);
    }
}
