/*
 * Mutable holder for one audio frame's format, timing and silence flag, with public fields and a
 * constructor that sets defaults.
 */
package com.jaltatia.render.common;

public class AudioFrameInfo {
    public boolean bSilence;
    public int mDuration;
    public int mSamplingFrequency;
    public int mNumberOfBits;
    public int mNumberOfChannels;
    public int mNumberOfSamples;
    public int mPTSTimescale;
    public int mLineSize;
    public int mStartTimescale;
    public long mStartTime;
    public long mPTS;

    public AudioFrameInfo() {
        this.bSilence = false;
        this.mDuration = 0;
        this.mSamplingFrequency = 0;
        this.mNumberOfBits = 0;
        this.mNumberOfChannels = 0;
        this.mNumberOfSamples = 0;
        // Only the PTS timescale and the PTS start at -1; every other field starts at zero or
        // false.
        this.mPTSTimescale = -1;
        this.mLineSize = 0;
        this.mStartTimescale = 0;
        this.mStartTime = 0L;
        this.mPTS = -1L;
    }
}
