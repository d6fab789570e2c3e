/*
 * Plays decoded PCM frames from a native frame queue through an Android AudioTrack and reports the
 * presented position to an A/V sync context. Callers on other threads only record requests (state,
 * gain, ratio, flush, silence) and signal a native semaphore; the worker's step() applies them,
 * builds or rebuilds the track when the frame format changes, writes each frame and records it as
 * a pending chunk. Periodic position callbacks on the main looper consume those chunks to compute
 * the playing PTS. Between steps the worker blocks on the semaphore, for one frame duration when
 * the queue is empty or until signalled in other states, and it may write silence frames when the
 * queue runs dry.
 */
package com.jaltatia.render.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.jaltatia.render.AVSyncContext;
import com.jaltatia.render.TPRenderLog;
import com.jaltatia.render.common.AudioFrameInfo;
import com.jaltatia.render.common.FrameTimeline;
import com.jaltatia.render.common.PlaybackState;
import com.jaltatia.render.common.ResultCode;
import com.jaltatia.render.common.TimeStretcher;
import com.jaltatia.render.frame.JNITPAVFrameQueue;
import com.jaltatia.render.frame.TPAVFrame;
import com.jaltatia.render.frame.TPAVFrameQueue;
import com.jaltatia.render.util.SemaphoreJNI;

import java.util.LinkedList;
import java.util.Queue;

import org.jetbrains.annotations.Nullable;

/**
 * One output per stream. The constructor starts a worker thread that loops on step(). Position
 * callbacks arrive on the main looper through handler. Changes to pendingSamples,
 * pendingSampleCount and playedSamples are made under lock, because both threads modify them.
 */
public class AudioOut implements AudioTrack.OnPlaybackPositionUpdateListener {
    private static final String TAG = AudioOut.class.getSimpleName();
    private final AVSyncContext syncContext;
    private final FrameTimeline stats;
    private final Queue<PendingSample> pendingSamples;
    private final Handler handler;
    private final SemaphoreJNI semaphore;
    private final long streamId;
    private final Object lock;
    /**
     * When set, step() writes a silent frame modelled on frameInfo each time the queue is empty.
     */
    private boolean insertSilence = false;
    /**
     * Describes the last frame written, real or silent; it is the template and PTS source for
     * silence frames and for dropping frames that fall behind them.
     */
    private final AudioFrameInfo frameInfo = new AudioFrameInfo();
    private int sampleRate;
    private int channelCount;
    private int bitDepth;
    private TPAVFrameQueue frameQueue;
    private @Nullable AudioTrack audioTrack;
    private volatile @Nullable AudioOutThread thread;
    private Callback callback;
    /**
     * Only the worker changes playState; callers write requestedState, and step() copies it
     * across.
     */
    private PlaybackState playState;
    private PlaybackState requestedState;
    /**
     * Sample frames already played inside the head chunk of pendingSamples, after fully played
     * chunks are retired.
     */
    private int playedSamples;
    /**
     * Total sample frames written to the track and not yet retired; getStats uses it with
     * playedSamples to estimate buffered time.
     */
    private int pendingSampleCount;
    private boolean muted = false;
    /**
     * Wall-clock microseconds when the first frame was handled; -1 until then.
     */
    private long startTime = -1;
    /**
     * Milliseconds for the next timed wait; -1 means wait until signalled.
     */
    private long pendingWait = -1;
    /**
     * Wall-clock microseconds set on the first position callback; 0 means not yet set.
     */
    private long baseTime;
    private long elapsedTime;
    /**
     * PTS ticks per second, taken from each frame; 90000 until the first frame arrives.
     */
    private long timescale;
    /**
     * Last PTS reported to the sync context; -1 after a reset.
     */
    private long playPosition;
    private float balance;
    private float targetBalance;
    private float volume;
    private float targetVolume;
    /**
     * Sample frames between position callbacks, a hundredth of the sample rate, so 480 at 48000 Hz
     * is one callback every 10 ms.
     */
    private int notifyPeriod;
    /**
     * Speed requested by setRatio and not yet applied; 0 means nothing pending.
     */
    private float ratio;
    private volatile float speed;
    /**
     * True when speed is changed by the software time stretcher instead of the track itself.
     */
    private boolean stretching = false;
    private byte[] stretchBuffer = null;
    private TimeStretcher timeStretcher;
    private boolean flushPending;

    public AudioOut(long streamId, TPAVFrameQueue frameQueue, AVSyncContext syncContext, Callback playNotify) {
        this.streamId = streamId;
        this.frameQueue = frameQueue;
        targetBalance = balance = 1.0F;
        targetVolume = volume = AudioTrack.getMaxVolume();
        playState = PlaybackState.Idle;
        requestedState = PlaybackState.Idle;
        pendingSamples = new LinkedList<>();
        playPosition = -1;
        playedSamples = 0;
        baseTime = 0;
        elapsedTime = 0;
        pendingSampleCount = 0;
        timescale = 90000;
        ratio = 1.0F;
        speed = 1.0F;
        lock = new Object();
        stats = new FrameTimeline(-1, -1, -1, -1);
        handler = new Handler(Looper.getMainLooper());
        this.syncContext = syncContext;
        semaphore = new SemaphoreJNI();
        // Hands the semaphore's native handle to the queue; setNativeQueue repeats this for each
        // replacement queue.
        frameQueue.setCondMutex(semaphore.getNativePointer());
        thread = new AudioOutThread();
        thread.start();
        callback = playNotify;
    }

    /**
     * Called once by the worker as it exits.
     */
    private void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
            audioTrack.setPlaybackPositionUpdateListener(null);
            audioTrack = null;
        }
    }

    /**
     * Sets muted so that a track created later starts at minimum volume; applyVolume clears it.
     */
    private void mute() {
        muted = true;
        if (audioTrack != null) {
            audioTrack.setVolume(0.0F);
        }
    }

    private void setSpeed(float value) {
        applySpeed(value, false);
    }

    /**
     * bIgnoreCurrentValue forces the speed onto a new track and rebuilds the stretcher for the new
     * format. From API level N up, the track's own PlaybackParams are tried first and stretching
     * is used only if they are rejected; below that software stretching is always used. With no
     * track on newer levels, only the speed value is recorded.
     */
    private void applySpeed(float value, boolean bIgnoreCurrentValue) {
        if (TimeStretcher.floatEquals(value, speed) && !bIgnoreCurrentValue) {
            return;
        }
        stretching = false;
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (audioTrack != null) {
                final PlaybackParams playbackParams = audioTrack.getPlaybackParams().setSpeed(value);
                try {
                    audioTrack.setPlaybackParams(playbackParams);
                } catch (IllegalArgumentException e) {
                    stretching = true;
                }
            }
        } else {
            stretching = true;
        }
        
        // Fall back to software time stretching when the track cannot change its speed itself.
        if (stretching) {
            if (timeStretcher == null || bIgnoreCurrentValue) {
                timeStretcher = new TimeStretcher(sampleRate, channelCount);
            }
            timeStretcher.setSpeed(value);
        }
        speed = value;
    }

    /**
     * The track gets volume times balance, so volume 1.0 with balance 0.5 plays at 0.5.
     */
    private void applyVolume(float nextVolume) {
        volume = nextVolume;
        muted = false;
        if (audioTrack != null) {
            audioTrack.setVolume(volume * balance);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void fillFrameInfo(TPAVFrame nextFrame) {
        frameInfo.mLineSize = nextFrame.linesize;
        frameInfo.mNumberOfBits = nextFrame.numberOfBits;
        frameInfo.mNumberOfChannels = nextFrame.numberOfChannels;
        frameInfo.mNumberOfSamples = nextFrame.numberSamples;
        frameInfo.mSamplingFrequency = nextFrame.samplingFrequency;
        frameInfo.mPTS = nextFrame.pts;
        frameInfo.mPTSTimescale =nextFrame.ptsTimeScale;
        frameInfo.mStartTime = nextFrame.time;
        frameInfo.mStartTimescale = nextFrame.timeScale;
        // Duration in whole milliseconds; 1024 samples at 44100 Hz give 1024000 / 44100 = 23.
        if(nextFrame.samplingFrequency > 0)
            frameInfo.mDuration = (nextFrame.numberSamples * 1000 / nextFrame.samplingFrequency);
        frameInfo.bSilence = false;
    }

    /**
     * Signals only when the request differs from the current state, which lets a worker waiting
     * for a signal run step() and apply it.
     */
    public void setRequestedState(PlaybackState requestedState) {
        this.requestedState = requestedState;
        if (requestedState != this.playState)
            semaphore.signal();
    }

    /**
     * The worker checks the interrupt flag at the top of each loop, then exits and releases its
     * track.
     */
    public void interruptThread() {
        Thread outThread;
        if ((outThread = this.thread) != null) {
            outThread.interrupt();
        }
    }

    /**
     * AudioTrack.stop lets data already written finish playing, unlike the pause and flush of the
     * Stop path, and the track is not released here.
     */
    public void stopTrack() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.setPlaybackPositionUpdateListener(null);
            audioTrack = null;
        }
    }

    /**
     * A zero handle or the current one is ignored. In Play or Skip the track is paused around the
     * swap; in those states with no track, the queue is kept and only given the semaphore again.
     */
    public void setNativeQueue(long nativeQueue) {
        if ((nativeQueue != 0L) && (nativeQueue != frameQueue.getNativePointer())) {
            if (playState != PlaybackState.Play && playState != PlaybackState.Skip) {
                frameQueue = new JNITPAVFrameQueue(nativeQueue);
            } else if (audioTrack != null) {
                audioTrack.pause();
                frameQueue = new JNITPAVFrameQueue(nativeQueue);
                audioTrack.play();
            }
            frameQueue.setCondMutex(semaphore.getNativePointer());
        }
    }

    /**
     * The target is applied by the worker in step(), except while in Skip.
     */
    public void setTargetGain(float gain, boolean gainIsBalance) {
        if (gainIsBalance) {
            targetBalance = gain;
        } else {
            targetVolume = gain;
        }
    }

    /**
     * Ratio numerator / denominator above 4 is rejected. Example: 3 / 2 stores 1.5. A positive
     * numerator with a denominator of 0 gives infinity and fails. The stored value is applied by
     * the worker on its next step.
     */
    public int setRatio(int numerator, int denominator) {
        float newSpeed = (float) numerator / denominator;
        if (newSpeed > 4) {
            return ResultCode.Fail.getValue();
        } else {
            ratio = newSpeed;
        }
        return ResultCode.OK.getValue();
    }

    public void setInsertSilence(boolean insertSilence) {
        this.insertSilence = insertSilence;
    }

    /**
     * A stopped output no longer runs step(), so the flush is reported at once; otherwise it is
     * marked and the worker does the reset and the report.
     */
    public void flush() {
        if (isStopped()) {
            Callback listener;
            if ((listener = callback) != null) {
                listener.flushed(streamId);
            }
            flushPending = false;
            return;
        } else if (!flushPending) {
            flushPending = true;
        }
        if (semaphore != null)
            semaphore.signal();
    }
    public boolean isFlushPending() {
        return this.flushPending;
    }

    public boolean isStopped() {
        return playState == PlaybackState.Stop;
    }

    // The depth is compared as createAudioTrack stores it: 8, or 16 for every other depth.
    private boolean formatChanged(int newSampleRate, int newBitDepth, int newChannelCount) {
        return (newSampleRate != sampleRate) || (newChannelCount != channelCount) || ((newBitDepth == 8 ? 8 : 16) != bitDepth);
    }

    /**
     * Channel counts other than 1 and 2 use the default mask, and depths other than 8 become 16.
     * The buffer is four times the platform minimum. If building fails the track is null and false
     * is returned without storing the format; callers in step() set the format fields beforehand.
     * After a successful build the pending chunks are cleared, the track is started, and the
     * current volume and any non-unit speed are applied again.
     */
    private boolean createAudioTrack(int newSampleRate, int newBitDepth, int newChannelCount) {
        final int audioChannelConfig;
        switch (newChannelCount) {
            case 1:
                audioChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                audioChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            default:
                audioChannelConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
        }
        final int audioBitsConfig;
        switch (newBitDepth) {
            case 8:
                audioBitsConfig = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case 16:
            default:
                newBitDepth = 16;
                audioBitsConfig = AudioFormat.ENCODING_PCM_16BIT;
        }
        final int minimumBufferSize = AudioTrack.getMinBufferSize(sampleRate, audioChannelConfig, audioBitsConfig);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final AudioAttributes audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
                final AudioFormat audioFormat = new AudioFormat.Builder().setSampleRate(this.sampleRate).setChannelMask(audioChannelConfig).setEncoding(audioBitsConfig).build();
                audioTrack = new AudioTrack.Builder().setAudioAttributes(audioAttributes).setAudioFormat(audioFormat).setBufferSizeInBytes(minimumBufferSize * 4).setTransferMode(AudioTrack.MODE_STREAM).build();
            } else {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, audioChannelConfig, audioBitsConfig, minimumBufferSize * 4, AudioTrack.MODE_STREAM);
            }
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            e.printStackTrace();
            audioTrack = null;
            return false;
        }

        sampleRate = newSampleRate;
        bitDepth = newBitDepth;
        channelCount = newChannelCount;
        audioTrack.setPlaybackPositionUpdateListener(this, handler);

        notifyPeriod = sampleRate / 100;
        audioTrack.setPositionNotificationPeriod(notifyPeriod);

        resetQueue();
        try {
            // If the track cannot start, its reference is dropped and false is returned.
            audioTrack.play();
        } catch (IllegalStateException e) {
            audioTrack = null;
            System.runFinalization();
            System.gc();

            return false;
        }

        if (muted) {
            applyVolume(AudioTrack.getMinVolume());
        } else {
            applyVolume(volume);
        }

        if (!TimeStretcher.floatEquals(speed, 1.0F)) {
            applySpeed(speed, true);
        }

        return true;
    }

    /**
     * Held under lock because the position callback walks and changes the same fields on the main
     * looper.
     */
    private void resetQueue() {
        synchronized (lock) {
            pendingSamples.clear();
            playPosition = -1;
            playedSamples = 0;
            pendingSampleCount = 0;
        }
    }

    /**
     * With the track's own speed change, frames are consumed at sampleRate times speed, for
     * example 44100 at 1.5 gives 66150; stretched data is already resampled, so the track runs at
     * sampleRate.
     */
    private int getEffectiveSampleRate() {
        if (stretching || TimeStretcher.floatEquals(speed, 1.0F)) {
            return sampleRate;
        } else {
            return (int) (sampleRate * speed);
        }
    }

    /**
     * Any change still to be applied makes needsData false, so the worker loops into step() again
     * instead of waiting.
     */
    private boolean hasPendingChanges() {
        return playState != requestedState || !TimeStretcher.floatEquals(targetVolume, volume) || !TimeStretcher.floatEquals(targetBalance, balance) || (!TimeStretcher.floatEquals(ratio, 0.0F) && !TimeStretcher.floatEquals(ratio, speed)) || flushPending;
    }

    public PlaybackState step() {
        if (playState != requestedState) {
            switch (requestedState) {
                case Play:
                    if (audioTrack != null) {
                        audioTrack.play();
                        // Volume is re-applied on resuming, which undoes the mute of Skip.
                        applyVolume(volume);
                    }
                    break;
                case Pause:
                    if (audioTrack != null) {
                        audioTrack.pause();
                    }
                    break;
                // StopUntilFinish keeps playing until the queue is empty. It then stops the track,
                // reports the final position and becomes Stop. Stop drops the track at once and
                // resets the sync context.
                case StopUntilFinish:
                case Stop:
                    if (audioTrack != null) {
                        if (requestedState != PlaybackState.StopUntilFinish) {
                            audioTrack.pause();
                            audioTrack.flush();
                            audioTrack.release();
                            syncContext.reset();
                            audioTrack = null;
                        } else if (frameQueue.numberFrames() == 0) {
                            stopTrack();
                            syncContext.onAudioRendered(playPosition, 0);
                            requestedState = PlaybackState.Stop;
                        }
                    } else if ((requestedState == PlaybackState.StopUntilFinish) && (frameQueue.numberFrames() == 0)) {
                        requestedState = PlaybackState.Stop;
                    }
                    break;
                case Skip:
                    if (audioTrack != null) {
                        mute();
                    }
                    break;
            }

            // For StopUntilFinish with frames left, playback goes on in that state until the check
            // at the end of step().
            playState = requestedState;
        }

        // Skip keeps the track muted; gain changes wait until the state leaves Skip.
        if (!TimeStretcher.floatEquals(volume, targetVolume) && playState != PlaybackState.Skip) {
            volume = targetVolume;
            applyVolume(volume);
        }

        if (!TimeStretcher.floatEquals(balance, targetBalance) && playState != PlaybackState.Skip) {
            balance = targetBalance;
            applyVolume(volume);
        }

        // Empties the native queue, the track buffer and the pending chunks. A sampling frequency
        // of -1 blocks silence insertion until a real frame fills frameInfo again.
        if (flushPending) {
            frameQueue.reset();
            TPRenderLog.d("audio out", "flush audio track");
            if (audioTrack != null) {
                audioTrack.flush();
                audioTrack.setPositionNotificationPeriod(notifyPeriod);
            }
            resetQueue();
            frameInfo.bSilence = false;
            frameInfo.mSamplingFrequency = -1;
            flushPending = false;
            Callback listener;
            if ((listener = callback) != null) {
                listener.flushed(streamId);
            }
        }

        // A ratio is applied only once a track exists, then cleared to 0.
        if (audioTrack != null && !TimeStretcher.floatEquals(ratio, 0.0F)) {
            setSpeed(ratio);
            ratio = 0.0F;
        }

        // Idle, Pause and Stop write nothing.
        if (playState != PlaybackState.Play && playState != PlaybackState.Skip && playState != PlaybackState.StopUntilFinish) {
            return playState;
        }

        TPAVFrame nextFrame;
        if ((nextFrame = frameQueue.firstFrame()) != null) {
            long delayAudio;
            // A nonzero sync delay lets the sync context pick a new speed from that delay, the
            // stats interval and the current speed.
            if ((delayAudio = syncContext.getAudioSyncDelay(nextFrame.pts)) != 0L) {
                setSpeed(syncContext.computeSpeedRatio(delayAudio, stats.getInterval(), speed ));
            }
            if (timescale != nextFrame.ptsTimeScale) {
                timescale = nextFrame.ptsTimeScale;
            }

            syncContext.setAudioClockRate((int) timescale);

            // formatChanged releases the track here and the next block builds one in the new
            // format.
            if ((audioTrack != null) && formatChanged(nextFrame.samplingFrequency,nextFrame.numberOfBits,nextFrame.numberOfChannels)) {
                audioTrack.release();
                audioTrack = null;
            }

            if (audioTrack == null) {
                sampleRate = nextFrame.samplingFrequency;
                bitDepth = nextFrame.numberOfBits;
                channelCount = nextFrame.numberOfChannels;
                // On failure audioTrack stays null, so this frame is not written but is still
                // advanced past below.
                if (!createAudioTrack(sampleRate, bitDepth, channelCount)) {
                    TPRenderLog.d(TAG, "configure audio track failed, width = " + sampleRate + ", ChannelCount = " + channelCount + ", BitRate = " + bitDepth);
                } else {
                    TPRenderLog.d(TAG, "configure audio track successfully, width = " + sampleRate + ", ChannelCount = " + channelCount + ", BitRate = " + bitDepth);
                }
            }

            if (audioTrack != null) {
                pendingWait = -1;
                // After silence has been written, a real frame whose PTS is not past the silence
                // PTS is dropped instead of played.
                if (frameInfo.bSilence && (nextFrame.pts <= frameInfo.mPTS)) {
                    TPRenderLog.v("AudioOut", "drop audio frame left behind " + frameInfo.mPTS);
                    frameQueue.advance();
                    return playState;
                }

                // Frame time is now in microseconds plus baseTime minus startTime, with a
                // timescale of 1000000.
                nextFrame.time = System.currentTimeMillis() * 1000L + baseTime - startTime;
                nextFrame.timeScale = 1000000;
                if (nextFrame.samplingFrequency > 0) {
                    elapsedTime += (nextFrame.numberSamples * 1000000L) / nextFrame.samplingFrequency;
                }
                nextFrame.syncToNative();
                fillFrameInfo(nextFrame);
                Callback listener;
                if ((listener = callback) != null) {
                    listener.playNotify(streamId, nextFrame);
                }

                // Despite its name this counts bytes left in the buffer, which is what the writes
                // below take.
                int sampleCount = nextFrame.audioStream.remaining();

                if (stretching && !TimeStretcher.floatEquals(speed, 1.0F)) {
                    byte[] tempBuffer = new byte[sampleCount];
                    nextFrame.audioStream.get(tempBuffer);
                    timeStretcher.putSamples(tempBuffer, sampleCount);

                    timeStretcher.process();
                    if (stretchBuffer == null || stretchBuffer.length != timeStretcher.availableBytes()) {
                        stretchBuffer = new byte[timeStretcher.availableBytes()];
                    }
                    timeStretcher.receiveSamples(stretchBuffer, stretchBuffer.length);
                    audioTrack.write(stretchBuffer, 0, stretchBuffer.length);

                    final PendingSample pendingSample = new PendingSample();
                    pendingSample.pts = nextFrame.pts;
                    // Bytes become sample frames: 4096 stretched bytes in 16-bit stereo are 4096 /
                    // (2 * 2) = 1024.
                    pendingSample.sampleCount = stretchBuffer.length / (channelCount * (bitDepth / 8));
                    synchronized (lock) {
                        pendingSamples.offer(pendingSample);
                        pendingSampleCount += pendingSample.sampleCount;
                    }
                } else {
                    // Blocks until the track has accepted every byte; the chunk is counted as the
                    // frame's numberSamples.
                    audioTrack.write(nextFrame.audioStream, sampleCount, AudioTrack.WRITE_BLOCKING);

                    final PendingSample pendingSample = new PendingSample();
                    pendingSample.pts = nextFrame.pts;
                    pendingSample.sampleCount = nextFrame.numberSamples;
                    synchronized (lock) {
                        pendingSamples.offer(pendingSample);
                        pendingSampleCount += pendingSample.sampleCount;
                    }
                }
            }
            if (startTime < 0) {
                startTime = System.currentTimeMillis() * 1000L;
            }
            frameQueue.advance();
        } else {
            // Feed one frame of silence while the queue runs dry so the clock keeps advancing. It
            // needs a track, which a frame that no track could be made for leaves null.
            if (insertSilence && audioTrack != null && stats.getInterval() < 30 && frameInfo.mSamplingFrequency > 0) {
                TPRenderLog.d(TAG, "audio data shortage insert silence audio");
                if (frameInfo.mSamplingFrequency > 0) {
                    elapsedTime += frameInfo.mDuration * 1000L;
                    frameInfo.mPTS += ((long) frameInfo.mDuration * frameInfo.mPTSTimescale / 1000L);
                }

                frameInfo.mStartTime = System.currentTimeMillis() * 1000L + baseTime - startTime;
                byte[] byteData = new byte[frameInfo.mLineSize];
                callback.playSilenceNotify(streamId, frameInfo);
                audioTrack.write(byteData, 0, frameInfo.mLineSize);
                frameInfo.bSilence = true;

                final PendingSample pendingSample = new PendingSample();
                pendingSample.pts = frameInfo.mPTS;
                pendingSample.sampleCount = frameInfo.mNumberOfSamples;

                synchronized (lock) {
                    pendingSamples.offer(pendingSample);
                    pendingSampleCount += pendingSample.sampleCount;

                }
            }
        }

        // With the queue empty the worker waits one frame duration in milliseconds instead of
        // until a signal; writing a frame resets this to -1.
        if (frameQueue.numberFrames() <= 0) {
            if (frameInfo.mDuration > 0)
                pendingWait = frameInfo.mDuration;
        }

        if (playState == PlaybackState.StopUntilFinish) {
            if (frameQueue.numberFrames() == 0) {
                stopTrack();
                syncContext.onAudioRendered(playPosition, 0);
                playState = PlaybackState.Stop;
            }
        }

        return playState;
    }

    @Override
    public void onMarkerReached(AudioTrack discarded) {
    }

    /**
     * Each call means notifyPeriod more frames have played. Example at 44100 Hz, 441 per call and
     * 1024-frame chunks: first playedSamples is 441, 441 - 1024 is negative, so it stays 441 and
     * the position is pts + 1.0 * 90000 * 441 / 44100 = pts + 900. At 1323 the head is retired and
     * 299 carry into the next chunk.
     */
    @Override
    public void onPeriodicNotification(AudioTrack discarded) {
        if (audioTrack != null && !pendingSamples.isEmpty()) {
            if (baseTime == 0) {
                baseTime = (System.currentTimeMillis() - notifyPeriod / getEffectiveSampleRate()) * 1000;
            }
            // The lock is held from here, so a flush or a new track on the worker cannot clear the
            // chunks and counters under this walk.
            synchronized (lock) {
                playedSamples += notifyPeriod;
                // Retire chunks the track has fully played, then report the position inside the current one.
                PendingSample pendingSample;
                while ((pendingSample = pendingSamples.peek()) != null) {
                    final int remaining = (int) (playedSamples - pendingSample.sampleCount);
                    playedSamples = remaining;
                    if (remaining >= 0) {
                        pendingSamples.poll();
                        pendingSampleCount -= pendingSample.sampleCount;
                    } else {
                        playedSamples += pendingSample.sampleCount;
                        playPosition = (long) (pendingSample.pts + (speed * timescale * playedSamples / getEffectiveSampleRate()));
                        syncContext.onAudioRendered(playPosition, frameQueue.numberFrames());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Outside Play, Skip and StopUntilFinish the worker waits for a signal. In Play and Skip it
     * waits only when the queue is empty. In StopUntilFinish it never waits, so it keeps stepping
     * until the queue drains.
     */
    public boolean needsData() {
        if (hasPendingChanges()) {
            return false;
        }
        if (playState != PlaybackState.Play && playState != PlaybackState.Skip && playState != PlaybackState.StopUntilFinish) {
            return true;
        }

        TPAVFrameQueue queue = frameQueue;
        return (queue == null || queue.numberFrames() <= 0) && playState != PlaybackState.StopUntilFinish;
    }

    /**
     * Buffered time is unplayed frames over the effective rate: 4096 pending and 1000 played at
     * 48000 Hz give 3096 * 1000 / 48000 = 64 ms. The zero check skips this before any format is
     * known.
     */
    public FrameTimeline getStats() {
        stats.recordTimestamp(baseTime, 1);
        if (sampleRate != 0) {
            stats.setInterval(playPosition, (pendingSampleCount - playedSamples) * 1000 / getEffectiveSampleRate());
        }
        return stats;
    }

    /**
     * The worker calls playNotify before each frame write, playSilenceNotify per silence frame,
     * flushed after a flush and renderFinished on reaching Stop; flush() also calls flushed on the
     * caller's thread when already stopped.
     */
    public interface Callback {
        void renderFinished(long streamId);

        void playNotify(long streamId, TPAVFrame frame);

        void flushed(long streamId);

        void playSilenceNotify(long streamId, AudioFrameInfo frameInfo);
    }

    private class AudioOutThread extends Thread {
        public AudioOutThread(){
            super("AudioOutInternalThread");
        }

        @Override
        public void run() {
            // Each pass runs step(), waits on the semaphore if needsData allows, then sleeps 1 ms;
            // an interrupt during the sleep sets the flag again so the loop ends.
            while (!Thread.currentThread().isInterrupted()) {
                step();
                if (playState != PlaybackState.Stop) {
                    if (needsData()) {
                        if (pendingWait > 0)
                            semaphore.timedAwait(pendingWait);
                        else
                            semaphore.awaitSignal();
                    }
                    try {
                        AudioOutThread.sleep(1);
                    } catch (InterruptedException e) {
                        interrupt();
                    }
                } else {
                    if (callback != null) {
                        callback.renderFinished(streamId);
                    }
                    break;
                }
            }
            releaseAudioTrack();
            thread = null;
        }
    }
    /**
     * One chunk written to the track: the PTS of its first sample and its length in sample frames.
     */
    private static class PendingSample {
        public long pts;
        public long sampleCount;
    }
}
