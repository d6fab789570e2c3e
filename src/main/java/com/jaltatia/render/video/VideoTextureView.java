/*
 * A TextureView that turns surface callbacks and render requests into messages on one shared
 * queue, which an inner GLThread drains to set up EGL through EglHelper, call the pluggable
 * Renderer and swap buffers. With the internal thread enabled, a dedicated thread loops over the
 * queue and waits on a lock when it is empty. Otherwise the GLThread object is only a message
 * handler: the Renderer is told of each enqueue and the owner drives it through handleGLMessage.
 * An attach message starts drawing, and each frame whose onDrawFrame returns true enqueues the
 * next render message. Detach or quit tears EGL down, and onDetachedFromWindow blocks until that
 * has happened.
 */
package com.jaltatia.render.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.render.TPRenderLog;
import com.jaltatia.render.common.ScaleMode;
import com.jaltatia.render.util.TPByteArrayJNI;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 基于TextureView的视频显示视图，可使用内部GL线程渲染，或由外部调用handleGLMessage驱动渲染
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = VideoTextureView.class.getSimpleName();

    /**
     * Owns the EGL state for one surface and handles GLMessages; run() is used only when the view
     * starts it as a thread, while processMessage is also reached directly through
     * handleGLMessage.
     */
    public class GLThread extends Thread {
        private final String tag = VideoTextureView.class.getSimpleName();
        private SurfaceTexture surfaceTexture;
        private EglHelper eglHelper;
        /**
         * Set when EGL is first initialised on attach; render messages are dropped while it is
         * false, and enqueueing a detach or quit clears it.
         */
        private boolean rendererReady = false;
        /**
         * Waited on by waitForExit; set by markExited or by run's finally block, and reset to
         * false by each successful attach.
         */
        private volatile boolean finished = false;
        /**
         * Guards finished and is the monitor the render thread waits on while the queue is empty.
         */
        private final Object lock = new Object();
        /**
         * Runnables from queueEvent; the list itself is the monitor for adding and removing
         * entries.
         */
        private ArrayList<Runnable> pendingEvents = new ArrayList<Runnable>();

        public GLThread(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
        }

        /**
         * Writes the outer view's size fields, which onSurfaceTextureSizeChanged also writes;
         * detach passes -1, the same "unknown" value the constructor uses.
         */
        private void updateSurface (SurfaceTexture surfaceTexture, int width, int height) {
            this.surfaceTexture = surfaceTexture;
            surfaceWidth = width;
            surfaceHeight = height;
        }

        /**
         * Enqueues a detach and blocks until finished is set, which happens only when some thread
         * processes that message or calls markExited. An interrupt restores the interrupt flag but
         * does not end the wait.
         */
        public void waitForExit(){
            sendMessageOfType(GLMessage.EVENT_DETACH_SURFACE);

            synchronized(lock) {
                while (!finished) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Lets release() unblock a waitForExit caller without any message being processed.
         */
        public void markExited() {
            synchronized(lock) {
                finished = true;
                lock.notifyAll();
            }
        }

        /**
         * A null is rejected here rather than queued, because the render loop calls run() on every
         * entry.
         */
        public void addEvent(Runnable r) {
            if (r != null) {
                synchronized (pendingEvents) {
                    pendingEvents.add(r);
                }
            } else {
                throw new IllegalArgumentException("Runnable must not be null");
            }
        }

        public void sendMessageOfType(int type) {
            GLMessage glMessage = new GLMessage(type);
            enqueueMessage(glMessage);
        }

        /**
         * Render messages are dropped until rendererReady is true; every other type is accepted. A
         * detach or quit while ready first empties the queue so teardown is not stuck behind stale
         * frames: with two RENDERs queued, a QUIT leaves the queue holding only the QUIT, and
         * later render requests are dropped.
         */
        public void enqueueMessage(GLMessage glMessage) {
            if (rendererReady || glMessage.type != GLMessage.EVENT_RENDER) {
                if ((glMessage.type == GLMessage.EVENT_DETACH_SURFACE || glMessage.type == GLMessage.EVENT_QUIT) && rendererReady) {
                    rendererReady = false;
                    glMessageQueue.clear();
                }

                // If adding fails, the queue is cleared and the add retried, so the new message is
                // kept and older ones are discarded.
                try {
                    glMessageQueue.add(glMessage);
                } catch (Exception e) {
                    TPRenderLog.e(tag, "GLMessageQueue full!");
                    glMessageQueue.clear();
                    glMessageQueue.add(glMessage);
                }

                // In internal mode the waiting thread is woken; otherwise nothing processes the
                // queue on its own, so the Renderer is told a message is waiting.
                if (useGLThread) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                } else {
                    renderer.onGLMessageEnqueue();
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        /**
         * processMessage's result picks the next step: -1 means empty and the thread waits, detach
         * or quit ends the loop, and anything else is followed by a 1 ms sleep.
         */
        @Override
        public void run() {
            try {
                while (!interrupted()) {
                    int ret = processMessage();

                    if (ret == -1) {
                        synchronized (lock) {
                            // Checked again under the lock that enqueueMessage takes to notify, so
                            // a message added after processMessage returned -1 is seen and the
                            // wait is skipped.
                            if (glMessageQueue.isEmpty()) {
                                lock.wait();
                            }
                        }
                    } else if (ret == GLMessage.EVENT_DETACH_SURFACE || ret == GLMessage.EVENT_QUIT) {
                        // Ends the loop through the same catch as a real interrupt, so both reach
                        // the finally block.
                        throw new InterruptedException();
                    } else {
                        sleep(1);
                    }
                }
            } catch (InterruptedException e) {
                TPRenderLog.e(tag, "Interrupted!");
            } finally {
                // Clearing the outer glThread makes requestRender and queueEvent no-ops and lets
                // startGLThread create a fresh thread; setting finished releases waitForExit.
                synchronized(lock) {
                    finished = true;
                    glThread = null;
                    lock.notifyAll();
                }
            }
        }

        /**
         * Returns the type of the message handled, or -1 when there was none. The empty check and
         * the removal are separate steps, so the catch covers another thread clearing the queue in
         * between.
         */
        public int processMessage() {
            if (glMessageQueue.isEmpty()) {
                return -1;
            }

            GLMessage glMessage;
            try {
                glMessage = glMessageQueue.remove();
            } catch (NoSuchElementException e) {
                return -1;
            }

            // Set by onDrawFrame's result or by a successful attach; when true another render
            // message is enqueued after the switch, which keeps frames coming.
            boolean draw = false;
            switch (glMessage.type) {
                case GLMessage.EVENT_RENDER:
                    if (eglHelper != null && rendererReady) {
                        // The context must be current before the resize callback, the pending
                        // events and the draw, all of which may issue GL calls.
                        eglHelper.makeCurrent();

                        // The flag is raised by onSurfaceTextureSizeChanged on the UI thread and
                        // consumed here with whatever size was stored last.
                        if (surfaceSizeChanged) {
                            if (renderer != null) {
                                renderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
                            }
                            surfaceSizeChanged = false;
                        }

                        // Queued events run here on the rendering thread, in the order they were
                        // added, and only when a render message is processed with the renderer
                        // ready.
                        // Each is taken under the lock that addEvent holds.
                        while (!pendingEvents.isEmpty()) {
                            Runnable r;
                            synchronized (pendingEvents) {
                                r = pendingEvents.remove(0);
                            }
                            r.run();
                        }

                        if (renderer != null) {
                            draw = renderer.onDrawFrame();
                        }

                        // Buffers are swapped only after setSwap(true); the flag starts false.
                        if (eglHelper != null && swap) {
                            eglHelper.swapBuffers();
                        }
                    }
                    break;
                case GLMessage.EVENT_ATTACH_SURFACE:
                    SurfaceTexture surfaceTexture = (SurfaceTexture) glMessage.surface;
                    updateSurface(surfaceTexture, glMessage.width, glMessage.height);
                    // A null surface releases only the EGL window surface and keeps the context;
                    // no renderer callbacks run and no frame is requested.
                    if (surfaceTexture == null) {
                        if (eglHelper != null) {
                            eglHelper.releaseSurface();
                        }
                        break;
                    }

                    // EGL is initialised once and reused by later attaches, which only create a
                    // new window surface, until a detach or quit terminates it.
                    if (eglHelper == null) {
                        eglHelper = new EglHelper();
                        eglHelper.initialize();
                        rendererReady = true;
                    }
                    eglHelper.createWindowSurface(this.surfaceTexture);

                    if (renderer != null) {
                        renderer.onSurfaceCreated();
                        renderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
                    }
                    draw = true;
                    // Re-arms finished so a later waitForExit waits for this surface's teardown.
                    finished = false;
                    break;
                case GLMessage.EVENT_DETACH_SURFACE:
                case GLMessage.EVENT_QUIT:
                    // EGL is terminated and dropped, so the next attach initialises it afresh and
                    // sets rendererReady again.
                    updateSurface(null, -1, -1);
                    if (eglHelper != null) {
                        eglHelper.terminate();
                        eglHelper = null;
                    }
                    // In external mode no run() finally block exists to set finished, so it is set
                    // here to release waitForExit.
                    if (!useGLThread) {
                        markExited();
                    }
                    break;
            }

            if (draw) {
                sendMessageOfType(GLMessage.EVENT_RENDER);
            }

            // The type is returned even when a render message did nothing because the renderer was
            // not ready.
            return glMessage.type;
        }
    }

    /**
     * Carries the message type and, for attach, the SurfaceTexture and its size.
     */
    public static class GLMessage {
        public static final int EVENT_RENDER = 0;
        public static final int EVENT_ATTACH_SURFACE = 1;
        public static final int EVENT_DETACH_SURFACE = 2;
        public static final int EVENT_QUIT = 3;
        public int type;
        public Object surface;
        public int width;
        public int height;

        /**
         * Shifts the four known types up by one and sends anything else to 0; for example
         * EVENT_QUIT (3) maps to 4 and 7 maps to 0.
         */
        public static int mapMessageType(int type) {
            switch (type) {
                case EVENT_RENDER:
                    return 1;
                case EVENT_ATTACH_SURFACE:
                    return 2;
                case EVENT_DETACH_SURFACE:
                    return 3;
                case EVENT_QUIT:
                    return 4;
            }
            return 0;
        }
        public GLMessage(int type) {
            this.type = type;
        }
    }

    /**
     * One queue owned by the view and shared by every GLThread it creates, so it is not reset when
     * a thread is replaced; isIdle and onSurfaceTextureSizeChanged read it too.
     */
    private LinkedBlockingQueue<GLMessage> glMessageQueue;

    /**
     * onViewAvailable and onGLMessageEnqueue are called only in external mode; the other methods
     * are called from processMessage on whichever thread runs it.
     */
    public interface Renderer {
        boolean onViewAvailable();
        void onGLMessageEnqueue();
        void onSurfaceCreated ();
        void onSurfaceChanged(int width, int height);
        boolean onDrawFrame ();
    }

    public interface SurfaceCallback {
        void surfaceCreated ();
        void surfaceChanged();
        void surfaceDestroyed();
    }

    public interface SnapshotListener {
        boolean reqGetBitmapOfSnapshot();
    }

    public interface SnapshotFinishListener {
        void onSnapshotReady(Bitmap bitmap);
    }

    public interface DisplayParamsListener {
        void onGetDisplayParams (float fWinPlaneAlpha, float fWinPlaneBeta, float fWinPlaneSizeOverPointZ, float fWinPlaneViewPointZ);
    }

    public interface VideoAreaListener {
        boolean isInVideoArea(float x, float y);
    }

    private Renderer renderer;
    private SurfaceCallback surfaceCallback;
    private SnapshotListener snapshotListener;
    private SnapshotFinishListener snapshotFinishListener;
    private DisplayParamsListener displayParamsListener;
    protected VideoAreaListener videoAreaListener;
    protected int backgroundColor;
    /**
     * Starts true and is raised again on each colour change; only setIsBackgroundColorChanged
     * clears it.
     */
    protected boolean backgroundColorChanged;
    private View backgroundView;
    protected ScaleMode scaleMode;
    protected float displayRatio;
    protected int verticalOffset;
    /**
     * These three fields are shared with GLThread; a size of -1 means unknown.
     */
    private boolean surfaceSizeChanged;
    private int surfaceWidth;
    private int surfaceHeight;
    protected boolean swap;

    /**
     * Read when the surface becomes available to choose the mode, and again on every enqueue and
     * in handleGLMessage.
     */
    private boolean useGLThread = true;
    /**
     * Cleared by the render thread when it finishes, so readers copy it into a local before use.
     */
    private GLThread glThread = null;

    public VideoTextureView(Context context) {
        this(context, null);
    }

    public VideoTextureView (Context context, AttributeSet attrs) {
        super(context, attrs);

        glMessageQueue = new LinkedBlockingQueue<>();

        setSurfaceTextureListener(this);
        surfaceCallback = null;
        backgroundColor = 0;
        backgroundColorChanged = true;
        backgroundView = null;
        scaleMode = ScaleMode.Fill;
        displayRatio = 0;
        verticalOffset = 0;
        surfaceSizeChanged = false;
        surfaceWidth = -1;
        surfaceHeight = -1;
        swap = false;

        setId(View.generateViewId());
    }

    /**
     * An existing thread is kept unless it is interrupted; the new thread's surface is replaced by
     * the attach message that follows.
     */
    private void startGLThread() {
        if ((glThread != null) && !glThread.isInterrupted()) {
            return;
        }
        glThread = new GLThread(getSurfaceTexture());
        glThread.start();
    }

    /**
     * Returns false after sending a quit, which is handled asynchronously, and true when there was
     * no thread to stop.
     */
    public boolean stop() {
        GLThread thread = glThread;
        if (thread != null) {
            thread.sendMessageOfType(GLMessage.EVENT_QUIT);
            return false;
        }
        return true;
    }

    /**
     * Only marks the thread finished to wake waiters; no message is sent and a running thread is
     * not stopped by this.
     */
    public void release() {
        GLThread thread = glThread;
        if (thread != null) {
            thread.markExited();
        }
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setUseGLThreadInternal(boolean enable) {
        this.useGLThread = enable;
    }

    public void setSurfaceHolderCallback(SurfaceCallback surfaceHolderCallback) {
        this.surfaceCallback = surfaceHolderCallback;
    }

    public void setGetSnapshotListener(SnapshotListener listener) {
        this.snapshotListener = listener;
    }

    public void setSnapshotFinishListener(SnapshotFinishListener listener) {
        this.snapshotFinishListener = listener;
    }

    public void setGetDisplayParamsListener(DisplayParamsListener listener) {
        displayParamsListener = listener;
    }

    public void setOnVideoAreaListener(VideoAreaListener onVideoAreaListener) {
        this.videoAreaListener = onVideoAreaListener;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setScaleMode(ScaleMode scaleMode, float displayRatio, int verticalOffset) {
        this.scaleMode = scaleMode;
        this.displayRatio = displayRatio;
        this.verticalOffset = verticalOffset;
    }

    public void setSwap(boolean swap) {
        this.swap = swap;
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public float getDisplayRatio() {
        return displayRatio;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

    /**
     * Only a real change raises the flag and asks for a frame so the GL side picks up the new
     * colour.
     */
    public void setVideoBackgroundColor (int backgroundColor) {
        if (backgroundColor != this.backgroundColor) {
            this.backgroundColor = backgroundColor;
            this.backgroundColorChanged = true;

            requestRender();
        }
    }

    public int getVideoBackgroundColor () {
        return backgroundColor;
    }

    public boolean isBackgroundColorChanged() {
        return backgroundColorChanged;
    }

    public void setIsBackgroundColorChanged(boolean enable) {
        this.backgroundColorChanged = enable;
    }

    public boolean isInVideoArea(float x, float y) {
        return (videoAreaListener != null) ? videoAreaListener.isInVideoArea(x, y) : false;
    }

    /**
     * Does nothing; rendering starts from surface callbacks instead.
     */
    public void start(){}

    /**
     * Shows the placeholder view again and removes this view only when the given group is its
     * current parent.
     */
    public void release(ViewGroup parentView) {
        if (backgroundView != null) {
            backgroundView.setVisibility(VISIBLE);
            backgroundView = null;
        }
        if (parentView != null && parentView == getParent()) {
            parentView.removeView(this);
        }
    }

    public void setBackgroundView(View backgroundView) {
        this.backgroundView = backgroundView;
    }

    /**
     * The hide is posted, so it runs on the UI thread; the field is checked again inside because
     * release may clear it before then.
     */
    public void startDisplay() {
        if (backgroundView != null) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (backgroundView != null) {
                        backgroundView.setVisibility(GONE);
                        backgroundView = null;
                    }
                }
            });
        }
    }

    public boolean reqGetBitmapOfSnapshot() {
        return (snapshotListener != null) ? snapshotListener.reqGetBitmapOfSnapshot() : false;
    }

    public void onGetBitmapOfSnapshot(Bitmap bitmap) {
        if (snapshotFinishListener != null) {
            snapshotFinishListener.onSnapshotReady(bitmap);
        }
    }

    /**
     * The buffer holds a leading int that is skipped, then four doubles read in order and narrowed
     * to float; nothing is read when no listener is set.
     */
    public void onGetDisplayParams (TPByteArrayJNI displayParams) {
        if ((displayParamsListener != null) && (displayParams != null)) {
            displayParams.getInt();
            double dAlpha = displayParams.getDouble();
            double dBeta = displayParams.getDouble();
            double dDss = displayParams.getDouble();
            double dDvp = displayParams.getDouble();

            displayParamsListener.onGetDisplayParams((float)dAlpha, (float)dBeta, (float)dDss, (float)dDvp);
        }
    }

    public void onGetDisplayParams (float fWinPlaneAlpha, float fWinPlaneBeta, float fWinPlaneSizeOverPointZ, float fWinPlaneViewPointZ) {
        if (displayParamsListener != null) {
            displayParamsListener.onGetDisplayParams(fWinPlaneAlpha, fWinPlaneBeta, fWinPlaneSizeOverPointZ, fWinPlaneViewPointZ);
        }
    }

    /**
     * Internal mode makes sure a thread exists. External mode asks the renderer and, when no
     * handler exists and the renderer is not ready, returns without an attach message or
     * surfaceCreated callback; an existing handler is reused.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (useGLThread) {
            startGLThread();
        } else {
            // The renderer must already be set in external mode, since it is called here without a
            // null check.
            boolean rendererReady = renderer.onViewAvailable();
            TPRenderLog.d(TAG, "onSurfaceTextureAvailable: " + rendererReady);
            if (glThread == null) {
                if (rendererReady) {
                    glThread = new GLThread(surface);
                } else {
                    return;
                }
            }
        }

        GLMessage glMessage = new GLMessage(GLMessage.EVENT_ATTACH_SURFACE);
        glMessage.width = width;
        glMessage.height = height;
        glMessage.surface = surface;

        glThread.enqueueMessage(glMessage);

        if (null != surfaceCallback) {
            surfaceCallback.surfaceCreated();
        }
    }

    /**
     * A render is requested only when the queue is empty; otherwise a queued render message
     * applies the new size when it runs.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        surfaceSizeChanged = true;

        if (glMessageQueue.isEmpty()) {
            requestRender();
        }

        if (null != surfaceCallback) {
            surfaceCallback.surfaceChanged();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (null != surfaceCallback) {
            surfaceCallback.surfaceDestroyed();
        }
        // True lets the TextureView release the SurfaceTexture; GL teardown is started from
        // onDetachedFromWindow instead.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Read once, here as elsewhere, since a finishing render thread clears the field.
        GLThread thread = glThread;
        if (null != thread) {
            // Blocks this thread until the detach has been processed.
            thread.waitForExit();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() {
        // Sends a quit if a thread still exists, then lets the superclass finalize; any throwable
        // is rethrown unchanged.
        try {
            try {
                stop();
            } finally {
                super.finalize();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * A no-op without a handler, and dropped by enqueueMessage until the renderer is ready.
     */
    public void requestRender() {
        GLThread thread = glThread;
        if (thread != null) {
            thread.sendMessageOfType(GLMessage.EVENT_RENDER);
        }
    }

    /**
     * Silently dropped without a handler; otherwise the event runs just before the next frame that
     * actually renders.
     */
    public void queueEvent(Runnable r) {
        GLThread thread = glThread;
        if (thread != null) {
            thread.addEvent(r);
        }
    }

    /**
     * Looks only at the queue, so it reports idle while the last removed message is still being
     * processed.
     */
    public boolean isIdle() {
        return (glMessageQueue.size() == 0);
    }

    /**
     * Handles at most one message per call; returns -1 in internal mode, without a handler, or
     * when the queue is empty.
     */
    public int handleGLMessage() {
        if (useGLThread) {
            return -1;
        }
        else {
            return (glThread != null) ? glThread.processMessage() : -1;
        }
    }
}
