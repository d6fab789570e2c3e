/*
 * Plays one program through the render library inside a Robolectric test, with an Activity as the
 * app and NativePlayer calls as the native player. The listener on the manager places each
 * program's view in the activity's layout and answers the manager's per-handle questions. It is
 * registered before addProgram, whose callbacks it answers. The player then adds the program,
 * shows its surface, feeds frames, zooms, snapshots, flushes and finishes. Each step waits on a
 * record string through await before the next, and the records are printed at the end.
 */
package com.jaltatia.render.example;

import static com.jaltatia.render.stubs.NativePlayer.await;
import static com.jaltatia.render.stubs.NativePlayer.call;
import static com.jaltatia.render.stubs.NativePlayer.newQueue;
import static com.jaltatia.render.stubs.NativePlayer.putAudioFrame;
import static com.jaltatia.render.stubs.NativePlayer.putVideoFrame;
import static com.jaltatia.render.stubs.NativePlayer.records;
import static com.jaltatia.render.stubs.NativePlayer.showSurface;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.jaltatia.render.TPRenderManager;
import com.jaltatia.render.common.ZoomState;
import com.jaltatia.render.frame.JNITPAVFrameQueue;
import com.jaltatia.render.stubs.NativePlayer;
import com.jaltatia.render.video.TPRenderInterface;
import com.jaltatia.render.video.TPTextureGLRenderView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One program played through the library: an Activity plays the app, NativePlayer (stubs/) the
 * native player. Run with: mvn -q test -Dtest=RenderExample
 */
@RunWith(RobolectricTestRunner.class)
public class RenderExample {
    /**
     * Identifies the single program in every call and in the awaited record strings, e.g.
     * "snapshotFinished 1".
     */
    private static final long HANDLE = 1;

    @Test
    public void run() throws Exception {
        // The app: an Activity that shows each program's view.
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final FrameLayout layout = new FrameLayout(activity);
        // The layout becomes the content view so the program views added to it in onProgramAdd are
        // attached to the activity.
        activity.setContentView(layout);

        // The player loads its native side, and with it the render manager.
        TPRenderManager manager = NativePlayer.manager();
        // Every answer here ignores the handle, so each program gets the same context, frame type
        // and options.
        manager.registerProgramChangeListener(new TPRenderManager.OnProgramChangeListener() {
            @Override
            public void onProgramAdd(TPRenderInterface videoView, long handle, @NonNull TPRenderManager tpRenderManager) {
                // The render interface is added as a child, which needs it to be a View.
                layout.addView((View) videoView);
            }

            @Override
            public Context onGetContext(long handle) {
                return activity;
            }

            @Override
            public int getVideoFrameType(long handle) {
                return TPRenderManager.VIDEO_FRAME_TYPE_VIDEO;
            }

            @Override
            public boolean createSubVideoView(long handle) {
                // Returning false here and in the next method declines a sub video view and the
                // vertex-coordinates listener.
                return false;
            }

            @Override
            public boolean isNeedToSetVertexCoordinatesUpdateListener(long handle) {
                return false;
            }
        });

        // The player adds a program with a video and an audio queue and plays it.
        JNITPAVFrameQueue video = newQueue();
        JNITPAVFrameQueue audio = newQueue();
        // The queues' native pointers go to the native side, which reads the frames pushed below
        // from them.
        call("addProgram", HANDLE, video.getNativePointer(), audio.getNativePointer());
        call("setRenderMode", HANDLE, 1);
        // The cast assumes the manager built a TPTextureGLRenderView for this handle.
        TPTextureGLRenderView view = (TPTextureGLRenderView) manager.getVideoView(HANDLE, false);
        // A 640x360 surface puts the view's centre at (320, 180), the point used by the double
        // click and getZoomMultiple.
        showSurface(view, 640, 360);
        // Audio frames are 4800 samples at 48000 Hz, 100 ms, and 9000 ticks apart, so 90000 ticks
        // a second. Video frames are 3600 ticks apart, 40 ms, and span pts 0 to 14400.
        for (int i = 0; i < 5; i++) {
            putAudioFrame(audio, i * 9000L, 48000, 2, 4800);
            putVideoFrame(video, i * 3600L, 320, 180, 60 + 30 * i);
        }
        // Waits for the fifth video frame, i = 4 so pts 4 * 3600 = 14400, to be drawn.
        await("gl.renderFrame 5 14400");

        // A double click in the middle of the view zooms in.
        ZoomState zoom = ZoomState.Companion.fromValue((Integer) call("touchEvent", HANDLE, 2, 0, 320, 180, 0, 0, 0, 0L));
        double zoomMultiple = view.getZoomMultiple(320, 180);

        // A snapshot is taken with the next frame drawn.
        File snapshot = File.createTempFile("render-example", ".pgm");
        // The snapshot is written when the next frame is drawn, so a frame follows at 18000, one
        // 3600-tick step after the last.
        call("snapshot", HANDLE, snapshot.getPath(), 1);
        putVideoFrame(video, 18000, 320, 180, 200);
        await("snapshotFinished " + HANDLE);

        call("flush", HANDLE);
        await("renderFlushed " + HANDLE);
        // Follows the flush, once it is confirmed, and ends rendering; the finish record confirms
        // it.
        call("setRenderMode", HANDLE, 4);
        await("renderFinish " + HANDLE);

        System.out.println("Frames the GL program drew:");
        // The records are scanned twice: first for the GL draws, then for every record not from
        // the GL program.
        for (String line : records()) {
            if (line.startsWith("gl.renderFrame")) {
                System.out.println("  " + line);
            }
        }
        System.out.println("Native callbacks, in order:");
        for (String line : records()) {
            if (!line.startsWith("gl.")) {
                System.out.println("  " + line);
            }
        }
        System.out.println("Zoom after a double click: " + zoom + ", " + zoomMultiple + "x");
        System.out.println("Snapshot " + snapshot.getPath() + ": " + snapshot.length() + " bytes");
        // The temporary file is removed only after its size is printed.
        snapshot.delete();
    }
}
