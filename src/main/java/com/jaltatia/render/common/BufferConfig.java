package com.jaltatia.render.common;

public class BufferConfig {
    public int interval;
    public int startTime;
    public int endTime;
    public int lowFpsPercent;

    public BufferConfig() {
        this.interval = 2000;
        // Times of -1 leave the reporting zone open at that end.
        this.startTime = -1;
        this.endTime = -1;
        this.lowFpsPercent = 50;
    }
}
