/*
 * Puts a fixed capacity on a LinkedBlockingDeque so a fast producer blocks in offerLastBlocking
 * instead of growing the queue. putLast throws InterruptedException if the waiting thread is
 * interrupted.
 */
package com.elvaren.android.engine.base.ogles.util;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A bounded blocking queue of work items between a producer and a GL worker.
 */
public class WorkQueue<T> extends LinkedBlockingDeque<T> {
    public WorkQueue(int capacity) {
        super(capacity);
    }

    /** Adds at the end, waiting while the queue is full. */
    public void offerLastBlocking(T item) throws InterruptedException {
        putLast(item);
    }
}
