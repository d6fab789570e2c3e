/*
 * Stands in for the app in render tests: it answers the manager's per-handle questions from public
 * fields that a test sets before adding a program, and it keeps by handle each view it is handed.
 * Handles come from one static counter, so they stay distinct across every test that shares the
 * one manager.
 */
package com.jaltatia.render;

import android.content.Context;

import androidx.annotation.NonNull;

import com.jaltatia.render.video.TPRenderInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's part in the tests: gives the application as context and keeps the views it is handed.
 */
public class ProgramListener implements TPRenderManager.OnProgramChangeListener {
    /**
     * Starts at 100, so the first handle handed out is 101.
     */
    private static final AtomicLong handles = new AtomicLong(100);
    public final Map<Long, TPRenderInterface> views = new ConcurrentHashMap<>();
    public Context context = RuntimeEnvironment.getApplication();
    public boolean subView = false;
    public boolean vertexListener = false;

    public static long nextHandle() {
        return handles.incrementAndGet();
    }

    @Override
    public void onProgramAdd(TPRenderInterface videoView, long handle, @NonNull TPRenderManager manager) {
        // A second add under the same handle replaces the earlier view.
        views.put(handle, videoView);
    }

    @Override
    public Context onGetContext(long handle) {
        return context;
    }

    @Override
    public int getVideoFrameType(long handle) {
        return TPRenderManager.VIDEO_FRAME_TYPE_VIDEO;
    }

    @Override
    public boolean createSubVideoView(long handle) {
        return subView;
    }

    @Override
    public boolean isNeedToSetVertexCoordinatesUpdateListener(long handle) {
        return vertexListener;
    }
}
