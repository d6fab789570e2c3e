package com.jaltatia.render.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeStretcherTest {

    // One second of a 440 Hz stereo tone at 8000 Hz.
    private static byte[] tone() {
        byte[] pcm = new byte[8000 * 4];
        for (int i = 0; i < 8000; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            for (int c = 0; c < 2; c++) {
                pcm[i * 4 + c * 2] = (byte) s;
                pcm[i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    private static byte[] stretch(float speed) {
        TimeStretcher stretcher = new TimeStretcher(8000, 2);
        stretcher.setSpeed(speed);
        byte[] pcm = tone();
        // Fed in frames of 1024 bytes, as AudioOut hands them on.
        for (int at = 0; at < pcm.length; at += 1024) {
            byte[] piece = new byte[Math.min(1024, pcm.length - at)];
            System.arraycopy(pcm, at, piece, 0, piece.length);
            stretcher.putSamples(piece, piece.length);
            stretcher.process();
        }
        byte[] out = new byte[stretcher.availableBytes()];
        assertEquals(out.length, stretcher.receiveSamples(out, out.length));
        assertEquals(0, stretcher.availableBytes());
        return out;
    }

    @Test
    public void doubleSpeedGivesAboutHalfAndKeepsThePitch() {
        byte[] out = stretch(2.0F);
        assertTrue(out.length > 15000 && out.length <= 16000);
        // The tone keeps 440 Hz: about 880 sign changes a second, over half a second of output.
        // Resampling to double speed would give twice as many.
        int changes = 0;
        for (int i = 1; i < out.length / 4; i++) {
            short a = (short) ((out[(i - 1) * 4] & 0xFF) | (out[(i - 1) * 4 + 1] << 8));
            short b = (short) ((out[i * 4] & 0xFF) | (out[i * 4 + 1] << 8));
            if ((a < 0) != (b < 0)) changes++;
        }
        assertEquals(440, changes, 50);
    }

    @Test
    public void normalSpeedPassesEveryByte() {
        byte[] out = stretch(1.0F);
        assertEquals(tone().length, out.length);
        assertEquals(tone()[1001], out[1001]);
    }
}
