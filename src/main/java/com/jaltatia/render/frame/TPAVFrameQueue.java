/*
 * Contract for a frame queue with append and advance steps, ready- and consumed-frame lookups,
 * size queries, its native pointer, and producer and consumer notification tied to a condition
 * mutex.
 */
package com.jaltatia.render.frame;

public interface TPAVFrameQueue {
    void notifyConsumer();

    void notifyProducer();

    boolean advance();

    boolean advanceAfter(TPAVFrame frame);

    boolean append();

    TPAVFrame appendPos(int position);

    TPAVFrame firstFrame();

    TPAVFrame firstReadyFrame();

    int getSize();

    long getNativePointer();

    TPAVFrame lastReadyFrame();

    TPAVFrame latestConsumedFrame();

    int numberFrames();

    boolean reset();

    void setCondMutex(long mutexPointer);
}
