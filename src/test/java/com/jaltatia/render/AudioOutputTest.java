package com.jaltatia.render;

import static com.jaltatia.render.stubs.NativePlayer.await;
import static com.jaltatia.render.stubs.NativePlayer.awaitTrue;
import static com.jaltatia.render.stubs.NativePlayer.call;
import static com.jaltatia.render.stubs.NativePlayer.newQueue;
import static com.jaltatia.render.stubs.NativePlayer.putAudioFrame;
import static com.jaltatia.render.stubs.NativePlayer.putVideoFrame;
import static com.jaltatia.render.stubs.NativePlayer.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.media.AudioTrack;

import com.jaltatia.render.common.RenderPlayInfo;
import com.jaltatia.render.frame.JNITPAVFrameQueue;
import com.jaltatia.render.stubs.ShadowPlayingAudioTrack;

import org.junit.Before;
import org.junit.Test;

// Programs that play audio on the audio device stand-in. Each test plays at a sample rate of its
// own, which finds its track.
public class AudioOutputTest extends ProgramTest {
    private final JNITPAVFrameQueue video = newQueue();
    private final JNITPAVFrameQueue audio = newQueue();
    private final long handle = ProgramListener.nextHandle();

    @Before
    public void playProgram() {
        addPlayingProgram(handle, video, audio);
    }

    private long audioPts() {
        return ((RenderPlayInfo) call("getRenderPlayInfo", handle)).getAudioPlayPTS();
    }

    private boolean shown(long pts) {
        return records().contains("updateVideoPTS " + handle + " " + pts);
    }

    // Frames of 100 ms at sampleRate from pts on, 9000 ticks apart; waits until the first is written.
    private ShadowPlayingAudioTrack play(long pts, int frames, int sampleRate) {
        for (int i = 0; i < frames; i++) {
            putAudioFrame(audio, pts + i * 9000L, sampleRate, 2, sampleRate / 10);
        }
        awaitTrue("audio track", () -> ShadowPlayingAudioTrack.track(sampleRate) != null);
        return ShadowPlayingAudioTrack.of(ShadowPlayingAudioTrack.track(sampleRate));
    }

    @Test
    public void pcmReachesTheTrackAndItsPositionLeadsTheVideo() {
        ShadowPlayingAudioTrack track = play(0, 1, 12000);
        // Told every 120 frames: 1080 of the 1200 frames played is pts 8100.
        awaitTrue("audio clock", () -> audioPts() == 8100);
        assertEquals(1200, track.getFramesWritten());

        putVideoFrame(video, 90000, 64, 48, 100);
        sleep(200);
        assertFalse(shown(90000));
        play(9000, 9, 12000);
        awaitTrue("video at the audio clock", () -> shown(90000));
        assertEquals(12000, track.getFramesWritten());

        // 32-bit samples go to a 16-bit track, which the next frame of that format keeps.
        putAudioFrame(audio, 99000, 24000, 2, 2400, 32);
        awaitTrue("audio track", () -> ShadowPlayingAudioTrack.track(24000) != null);
        AudioTrack wide = ShadowPlayingAudioTrack.track(24000);
        putAudioFrame(audio, 108000, 24000, 2, 2400, 32);
        await("playAudioFrame " + handle + " 108000");
        assertSame(wide, ShadowPlayingAudioTrack.track(24000));
    }

    @Test
    public void bufferTroubleChangesSpeedInsertsSilenceOrPausesSync() {
        ShadowPlayingAudioTrack track = play(0, 1, 16000);
        call("avBufferAbnormal", handle, 1, 2);
        awaitTrue("speed 1.2", () -> track.getPlaybackParams().getSpeed() == 1.2F);
        call("flush", handle);
        await("renderFlushed " + handle);
        awaitTrue("speed 1", () -> track.getPlaybackParams().getSpeed() == 1.0F);

        // Short of audio: silence follows the last frame, 100 ms at a time.
        call("avBufferAbnormal", handle, 1, 0);
        play(90000, 1, 16000);
        await("playSilenceData " + handle + " 99000 1600");

        // Too much video: sync pauses, and a frame ten seconds on is shown at once.
        call("avBufferAbnormal", handle, 2, 1);
        putVideoFrame(video, 900000, 64, 48, 100);
        awaitTrue("paused video", () -> shown(900000));

        // A frame that no track can play leaves none, and silence waits for one that can.
        putAudioFrame(audio, 1800000, 5000000, 1, 100);
        sleep(300);
        putAudioFrame(audio, 2700000, 16000, 1, 1600);
        await("playAudioFrame " + handle + " 2700000");
    }

    @Test
    public void volumeAndBalanceReachTheTrack() {
        ShadowPlayingAudioTrack track = play(0, 1, 22050);
        call("setVolume", handle, 0.5F, false);
        awaitTrue("volume", () -> track.getVolume() == 0.5F);
        call("setVolume", handle, 0.5F, true);
        awaitTrue("balance", () -> track.getVolume() == 0.25F);
    }
}
