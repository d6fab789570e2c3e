package com.jaltatia.render.common;

public class BufferConfig {
    public int timeoutMs;
    public int firstIndex;
    public int secondIndex;
    public int threshold;

    public BufferConfig() {
        this.timeoutMs = 2000;
        // Indices start at -1, outside any valid zero-based position.
        this.firstIndex = -1;
        this.secondIndex = -1;
        this.threshold = 50;
    }
}
