/*
 * Mutable queue entry, so one object can be filled again with set. getType tells a frame from the
 * end-of-stream mark, and getRenderInput gives the slot to encode and then hand back to
 * TexFrameStorage.
 */
package com.elvaren.android.engine.video.model;

import com.elvaren.android.engine.video.gl.render.RenderInput;

/**
 * One entry of the encode queue: a stored frame with its time, or the end-of-stream mark.
 */
public class FrameInfo {
    public enum FrameType {
        NORMAL,
        EOF
    }

    private FrameType type = FrameType.NORMAL;
    private long timestamp;
    private RenderInput renderInput;

    /**
     * @param timestamp frame time in ms from the start of the recording
     * @param eof       marks the end of the stream instead of a frame
     * @param keyFrame  every frame of this path is encoded alike, so it is not kept
     */
    public void set(long timestamp, boolean eof, boolean keyFrame, RenderInput renderInput) {
        this.timestamp = timestamp;
        // An eof entry made here keeps the renderInput passed in, unlike markEof.
        this.type = eof ? FrameType.EOF : FrameType.NORMAL;
        this.renderInput = renderInput;
    }

    public void markEof() {
        // Drops the slot reference without handing the slot back to TexFrameStorage; timestamp
        // keeps its last value.
        type = FrameType.EOF;
        renderInput = null;
    }

    public FrameType getType() {
        return type;
    }

    public RenderInput getRenderInput() {
        return renderInput;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
