/*
 * Each state's code equals its position, 0 to 7, so a test such as a code at or above
 * INIT_DONE_AND_TIMER_SET means at or past that state.
 */
package com.elvaren.android.engine.video.model;

/**
 * Recording states in the order a recording passes through them; the recorder and the audio
 * thread compare codes, so the order of the codes matters.
 */
public enum RecStatus {
    RECORDING_OFF(0),
    SIGNAL_START(1),
    INIT_CALLED(2),
    INIT_CALLED_HW_READY(3),
    INIT_DONE_AND_TIMER_NOT_SET(4),
    INIT_DONE_AND_TIMER_SET(5),
    RECORDING_IN_LOOP(6),
    SIGNAL_END(7);

    private final int code;

    RecStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the same value as getCode.
     */
    public int getValue() {
        return code;
    }
}
