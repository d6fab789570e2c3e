package com.jaltatia.render.common;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Changes the play speed of 16-bit interleaved PCM and keeps its pitch, by overlap-add: windows of
 * 20 ms are read from the input every hop * speed frames and added to the output every hop
 * frames, so the output is about input / speed long. At speed 1 the input passes unchanged.
 */
public class TimeStretcher {
    private final int channels;
    private final int hopFrames;
    private final float[] window;
    private final float[] overlap;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private float speed = 1.0F;
    // Read position in input, in frames. It may hold a fraction of a frame.
    private double inputPosition = 0;

    public TimeStretcher(int sampleRate, int channels) {
        this.channels = Math.max(channels, 1);
        this.hopFrames = Math.max(sampleRate / 100, 1);
        // A periodic Hann window over two hops: windows one hop apart add up to 1.
        int windowFrames = 2 * hopFrames;
        this.window = new float[windowFrames];
        for (int i = 0; i < windowFrames; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / windowFrames));
        }
        this.overlap = new float[windowFrames * this.channels];
    }

    public static boolean floatEquals(float a, float b) {
        return Math.abs(a - b) < 1.0E-5F;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void putSamples(byte[] data, int length) {
        input.write(data, 0, length);
    }

    public void process() {
        byte[] in = input.toByteArray();
        int frameBytes = 2 * channels;
        if (floatEquals(speed, 1.0F)) {
            output.write(in, 0, in.length);
            input.reset();
            return;
        }
        int inputFrames = in.length / frameBytes;
        while ((int) inputPosition + window.length <= inputFrames) {
            int start = (int) inputPosition;
            for (int i = 0; i < window.length; i++) {
                for (int c = 0; c < channels; c++) {
                    int at = ((start + i) * channels + c) * 2;
                    short sample = (short) ((in[at] & 0xFF) | (in[at + 1] << 8));
                    overlap[i * channels + c] += sample * window[i];
                }
            }
            // The first hop is complete: no later window reaches it.
            for (int i = 0; i < hopFrames * channels; i++) {
                int sample = Math.round(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, overlap[i])));
                output.write(sample & 0xFF);
                output.write((sample >> 8) & 0xFF);
            }
            System.arraycopy(overlap, hopFrames * channels, overlap, 0, overlap.length - hopFrames * channels);
            Arrays.fill(overlap, overlap.length - hopFrames * channels, overlap.length, 0F);
            inputPosition += hopFrames * speed;
        }
        // Keep the frames that later windows still read.
        int consumed = Math.min((int) inputPosition, inputFrames);
        inputPosition -= consumed;
        input.reset();
        input.write(in, consumed * frameBytes, in.length - consumed * frameBytes);
    }

    public int availableBytes() {
        return output.size();
    }

    /**
     * Moves up to length processed bytes into data and returns how many were moved.
     */
    public int receiveSamples(byte[] data, int length) {
        byte[] out = output.toByteArray();
        int count = Math.min(length, out.length);
        System.arraycopy(out, 0, data, 0, count);
        output.reset();
        output.write(out, count, out.length - count);
        return count;
    }
}
