/*
 * Stand-in for the audio device behind AudioTrack, a Robolectric shadow used by the tests and the
 * example. Every write is taken at once and played in real time at the playback speed after what
 * was written before: as the play head passes each notification period, onPeriodicNotification
 * is posted to the listener's handler. A flush drops what has not played. Playback params and
 * volume are kept for the tests to read.
 */
package com.jaltatia.render.stubs;

import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Unlike a real AudioTrack, whose device reports the play position, this shadow times periodic
 * notifications itself from the frames written, the sample rate and the playback speed.
 */
@Implements(AudioTrack.class)
public class ShadowPlayingAudioTrack extends ShadowAudioTrack {
    private static final List<AudioTrack> tracks = new ArrayList<>();
    private static final ScheduledExecutorService device = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AudioDeviceStandIn");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject
    private AudioTrack track;
    private PlaybackParams params = new PlaybackParams().setSpeed(1.0F);
    private AudioTrack.OnPlaybackPositionUpdateListener listener;
    private Handler handler;
    private int period;
    private long framesWritten;
    private long framesNotified;
    // When what was written so far has played, and how many flushes there were.
    private long playedUntilNanos;
    private volatile int flushes;
    private float volume = 1.0F;

    /**
     * The newest track that plays at sampleRate, or null.
     */
    public static synchronized AudioTrack track(int sampleRate) {
        for (int i = tracks.size() - 1; i >= 0; i--) {
            if (tracks.get(i).getSampleRate() == sampleRate) {
                return tracks.get(i);
            }
        }
        return null;
    }

    public static ShadowPlayingAudioTrack of(AudioTrack track) {
        return Shadow.extract(track);
    }

    public float getVolume() {
        return volume;
    }

    public long getFramesWritten() {
        return framesWritten;
    }

    @Implementation
    @Override
    public PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    @Override
    public void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }

    @Implementation
    protected int setVolume(float gain) {
        volume = gain;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected void setPlaybackPositionUpdateListener(AudioTrack.OnPlaybackPositionUpdateListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        synchronized (ShadowPlayingAudioTrack.class) {
            if (!tracks.contains(track)) {
                tracks.add(track);
            }
        }
    }

    @Implementation
    protected int setPositionNotificationPeriod(int periodInFrames) {
        period = periodInFrames;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return played(super.native_write_byte(data, offset, size, format, blocking));
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return played(super.native_write_native_bytes(data, position, size, format, blocking));
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        synchronized (this) {
            flushes++;
            framesNotified = framesWritten;
            playedUntilNanos = 0;
        }
    }

    private synchronized int played(int bytes) {
        final AudioTrack.OnPlaybackPositionUpdateListener notified = listener;
        if (bytes > 0 && notified != null && period > 0) {
            // Counts two bytes per sample whatever the track's encoding: 4096 bytes in stereo give
            // 1024 frames, which at 44100 Hz and speed 1 play in about 23.2 ms; with a period of
            // 512, notifications fall about 11.6 ms and 23.2 ms after start.
            long frames = bytes / (track.getChannelCount() * 2);
            long now = System.nanoTime();
            long start = Math.max(now, playedUntilNanos);
            double nanosPerFrame = 1e9 / (track.getSampleRate() * params.getSpeed());
            long firstFrame = framesWritten;
            framesWritten += frames;
            playedUntilNanos = start + (long) (frames * nanosPerFrame);
            final int flush = flushes;
            final Handler target = handler;
            while (framesWritten - framesNotified >= period) {
                framesNotified += period;
                long due = start + (long) ((framesNotified - firstFrame) * nanosPerFrame);
                device.schedule(() -> target.post(() -> {
                    if (flush == flushes) {
                        notified.onPeriodicNotification(track);
                    }
                }), due - now, TimeUnit.NANOSECONDS);
            }
        } else if (bytes > 0) {
            framesWritten += bytes / (track.getChannelCount() * 2);
        }
        return bytes;
    }
}
