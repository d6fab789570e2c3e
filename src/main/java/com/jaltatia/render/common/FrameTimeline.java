/*
 * Tracks a frame interval and two write-once timestamps, one for slot 0 and one used by every
 * other index, alongside a pending-frame list that clear() empties.
 */
package com.jaltatia.render.common;

import java.util.ArrayList;

public class FrameTimeline {
    private int interval;
    private long firstTimestamp = 0;
    private long secondTimestamp = 0;
    private ArrayList<Object> pendingFrames;

    public FrameTimeline(long baseTimestamp, int itemCount, long reference, int delta) {
        this.interval = delta;
        this.pendingFrames = new ArrayList<>();
    }

    public int getInterval() {
        return this.interval;
    }

    public void configure(long minValue, long maxValue, int targetCount) {
    }

    public void setInterval(long value, int step) {
        this.interval = step;
    }

    public void recordTimestamp(long timestamp, int slotIndex) {
        if (slotIndex == 0) {
            // A slot holding 0 counts as empty, so it keeps the first nonzero timestamp it gets,
            // and recording 0 leaves it open.
            if (this.firstTimestamp == 0) {
                this.firstTimestamp = timestamp;
            }
        } else if (this.secondTimestamp == 0) {
            this.secondTimestamp = timestamp;
        }
    }

    public long getTimestamp(int slotIndex) {
        if (slotIndex == 0) {
            return this.firstTimestamp;
        }
        // Any index other than 0, including negatives, reads the second slot.
        return this.secondTimestamp;
    }

    public void clear() {
        this.pendingFrames.clear();
    }
}
