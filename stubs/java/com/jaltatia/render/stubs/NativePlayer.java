/*
 * Stand-in for the native player, the host of this library, used by the tests and the example on a
 * machine without the player. It loads the native stand-in (stubs/native), calls TPRenderManager's
 * "used by native layer" methods as JNI does, fills native frame queues with video (I420) and
 * audio (16-bit PCM) frames and reads back the callbacks that reached the native side.
 */
package com.jaltatia.render.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.jaltatia.render.TPRenderManager;
import com.jaltatia.render.frame.JNITPAVFrameQueue;
import com.jaltatia.render.util.TPByteArrayJNI;
import com.jaltatia.render.video.JNIDewarpParameter;
import com.jaltatia.render.video.TPRenderInterface;
import com.jaltatia.render.video.VideoTextureView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class NativePlayer {
    public static final int FORMAT_I420 = 10;
    public static final int CLOCK_RATE = 90000;

    static {
        // Loaded by this class's loader, the one that loads the library's classes too.
        System.loadLibrary("renderstub");
    }

    // Queues live as long as the player: the library keeps their pointers.
    private static final List<JNITPAVFrameQueue> queues = new ArrayList<>();

    private NativePlayer() {
    }

    private static native boolean nativePutFrame(long queue, int[] ints, long[] longs, byte[] data);

    private static native String[] nativeRecords();

    private static native long nativeNewBuffer(byte[] bytes);

    private static native void nativeFreeBuffer(long buffer);

    private static native byte[] nativeReadBuffer(long buffer, int length);

    private static native void nativeSetDewarpSize(long parameter, int widthPre, int heightPre);

    public static TPRenderManager manager() {
        return TPRenderManager.getInstance();
    }

    /**
     * Calls a method of TPRenderManager that the native layer calls, by name, as JNI does.
     */
    public static Object call(String method, Object... args) {
        for (Method m : TPRenderManager.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(manager(), args);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    /**
     * A native queue that the player owns.
     */
    public static synchronized JNITPAVFrameQueue newQueue() {
        JNITPAVFrameQueue queue = new JNITPAVFrameQueue();
        queues.add(queue);
        return queue;
    }

    /**
     * An I420 frame whose luma plane holds luma; the timestamps are pts on a 90 kHz clock.
     */
    public static boolean putVideoFrame(JNITPAVFrameQueue queue, long pts, int width, int height, int luma) {
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, (byte) luma);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        int[] ints = {FORMAT_I420, width, height, width, 0, 0, 0, 0, CLOCK_RATE};
        return nativePutFrame(queue.getNativePointer(), ints, new long[]{pts, pts * 1000 / CLOCK_RATE}, data);
    }

    /**
     * A frame of samples 16-bit PCM samples of a 440 Hz tone for each channel.
     */
    public static boolean putAudioFrame(JNITPAVFrameQueue queue, long pts, int sampleRate, int channels, int samples) {
        return putAudioFrame(queue, pts, sampleRate, channels, samples, 16);
    }

    /**
     * The same tone in samples of bits bits, little-endian, the tone in the top two bytes.
     */
    public static boolean putAudioFrame(JNITPAVFrameQueue queue, long pts, int sampleRate, int channels, int samples, int bits) {
        int bytes = bits / 8;
        byte[] data = new byte[samples * channels * bytes];
        for (int i = 0; i < samples; i++) {
            short value = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / sampleRate));
            for (int c = 0; c < channels; c++) {
                data[(i * channels + c + 1) * bytes - 2] = (byte) value;
                data[(i * channels + c + 1) * bytes - 1] = (byte) (value >> 8);
            }
        }
        int[] ints = {0, 0, 0, data.length, bits, channels, samples, sampleRate, CLOCK_RATE};
        return nativePutFrame(queue.getNativePointer(), ints, new long[]{pts, 0}, data);
    }

    /**
     * Every callback and renderer call that reached the native side, in order, since the start.
     */
    public static List<String> records() {
        return Arrays.asList(nativeRecords());
    }

    /**
     * Waits up to five seconds for a record that starts with prefix and returns it.
     */
    public static String await(String prefix) {
        final String[] found = new String[1];
        awaitTrue(prefix, () -> {
            for (String line : records()) {
                if (line.startsWith(prefix)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Waits up to five seconds for condition, running what the main looper holds meanwhile (such
     * as the audio track's position notifications).
     */
    public static void awaitTrue(String what, BooleanSupplier condition) {
        long until = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > until) {
                throw new AssertionError("waited in vain for " + what + "; records: " + records());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The compositor's step: the view's surface becomes available at the given size.
     */
    public static void showSurface(TPRenderInterface view, int width, int height) {
        ((VideoTextureView) view).onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
    }

    public static void setDewarpSize(JNIDewarpParameter parameter, int widthPre, int heightPre) {
        nativeSetDewarpSize(parameter.getNativePointer(), widthPre, heightPre);
    }

    /**
     * A native copy of bytes, as the player hands display params; free it with freeBuffer.
     */
    public static long newBuffer(byte[] bytes) {
        return nativeNewBuffer(bytes);
    }

    public static void freeBuffer(long buffer) {
        nativeFreeBuffer(buffer);
    }

    public static byte[] read(TPByteArrayJNI array) {
        return nativeReadBuffer(array.getBufferPointer(), array.size());
    }
}
