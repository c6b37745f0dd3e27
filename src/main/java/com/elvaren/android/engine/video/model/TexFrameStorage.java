/*
 * A process-wide singleton whose methods all lock the instance, so the GL thread that fills slots
 * and the code that encodes them can share it. allocate replaces the whole pool. acquireInput
 * takes from the head of the free deque, and returnInput puts a slot back at the head or the tail,
 * which decides which slot is used next.
 */
package com.elvaren.android.engine.video.model;

import com.elvaren.android.engine.base.ogles.util.FrameBufferSet;
import com.elvaren.android.engine.video.gl.render.RenderInput;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The pool of frame slots that camera frames are copied into while recording. A slot is taken
 * with acquireInput and comes back with returnInput once the encoder has read it (or the frame
 * was not written).
 */
public class TexFrameStorage {
    private static final TexFrameStorage instance = new TexFrameStorage();

    public static TexFrameStorage getInstance() {
        return instance;
    }

    /**
     * Null while no pool is allocated.
     */
    private FrameBufferSet buffers;
    /**
     * Every slot of the current allocation, free or in use; returnInput checks membership against
     * it.
     */
    private final List<RenderInput> inputs = new ArrayList<>();
    private final Deque<RenderInput> free = new ArrayDeque<>();

    public synchronized boolean isAllocated() {
        return buffers != null;
    }

    /** Needs a current GL context. */
    public synchronized void allocate(int width, int height, boolean withDepth, int count) {
        // The old pool is freed first, which needs the same current GL context.
        release();
        buffers = new FrameBufferSet();
        buffers.create(width, height, withDepth, count);
        for (int i = 0; i < count; i++) {
            RenderInput input = new RenderInput(buffers, i);
            inputs.add(input);
            free.addLast(input);
        }
    }

    public synchronized void release() {
        if (buffers != null) {
            buffers.release();
            buffers = null;
        }
        inputs.clear();
        free.clear();
    }

    public synchronized int getFrameCount() {
        return inputs.size();
    }

    public synchronized int getWidth() {
        return buffers == null ? 0 : buffers.getWidth();
    }

    public synchronized int getHeight() {
        return buffers == null ? 0 : buffers.getHeight();
    }

    /** The next free slot, or null while every slot is in use. */
    public synchronized RenderInput acquireInput() {
        return free.pollFirst();
    }

    /**
     * Gives a slot back: first in line when reuseFirst is set (a frame that was never written),
     * else last. Slots of an earlier allocation and slots already free are ignored.
     */
    public synchronized void returnInput(RenderInput input, boolean reuseFirst) {
        // RenderInput keeps Object's identity equality, so a slot from a replaced pool or a second
        // return of the same slot is ignored; without this a slot could sit in the deque twice and
        // be handed to two frames.
        if (!inputs.contains(input) || free.contains(input)) {
            return;
        }
        // With three slots A, B, C, acquiring A leaves [B, C]; returning A with reuseFirst gives
        // [A, B, C], so A is taken again next, and without it the deque becomes [B, C, A].
        if (reuseFirst) {
            free.addFirst(input);
        } else {
            free.addLast(input);
        }
    }
}
