/*
 * Plain mutable holder with no locking. The constructor derives the per-sample duration and the
 * audio time limit from the sample rate and EncodeSettings.recTimeLimit.
 */
package com.elvaren.android.engine.video.model;

/**
 * The state of one recording, shared by the recorder and its audio thread: output files and
 * size, time limits, frame counts and the pause bookkeeping.
 */
public class EncoderOptions {
    public String outVideoPath;
    public String audioOutputPath;
    public int width;
    public int height;
    public long totalRecTime;
    public int encodeCount;
    public long firstFrameTime;
    public long pausedTime;
    public int sampleRate;
    /** Audio position in ms, advanced by the audio thread. */
    public long currentPtsMs;
    public long baseTimeMs;
    /** Audio stops itself after this many seconds. */
    public long durationSec;
    /** Milliseconds per audio sample: the audio thread's sample count times this is currentPtsMs. */
    public double nsPerSample;

    public EncoderOptions(int sampleRate) {
        this.sampleRate = sampleRate;
        // At 44100 Hz this is 1000/44100, about 0.0227.
        this.nsPerSample = 1000.0 / sampleRate;
        // Integer division: the default 600,000 ms gives 600; the limit is read once, here.
        this.durationSec = EncodeSettings.recTimeLimit / 1000;
    }
}
