/*
 * Global mutable settings read across the recording and collage code, with API-level checks.
 * Nothing here is synchronized, so a value written on one thread is only guaranteed visible on
 * another through some other synchronization.
 */
package com.elvaren.android.engine.video.model;

import android.os.Build;

/**
 * Static settings and counters of video recording and collage export. Paths are set by
 * CollageExporter.initOutputPaths and the collage plan; the fps by VideoRenderer.setupFps.
 */
public class EncodeSettings {
    /** Full-screen quad, as triangle-strip x,y pairs matching TextureCoords' order. */
    public static final float[] vertexCoords = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    // ---- recording
    public static int fps = 20;
    /** The camera's own frame rate; 9999 means not reported. */
    public static int hwCamFps = 9999;
    /** MediaCodec recording enabled: its frame rates and sizes apply. */
    public static boolean mediaEncoderEnabled = true;
    /** Audio sample rate that a new EncoderOptions starts from. */
    public static int encoderPreset = 44100;
    public static boolean debugLog;
    /** Recording time limit in ms: recording stops itself after it. */
    public static int recTimeLimit = 10 * 60 * 1000;
    /**
     * Copied from recTimeLimit once, when the class loads; later changes to recTimeLimit don't
     * reach it.
     */
    public static long totalRecTime = recTimeLimit;
    /** Milliseconds to wait after the start request before the first frame is recorded. */
    public static int recordMode = 0;
    public static boolean useAudioThread = true;
    /** Frame buffers of the FFmpeg readback path; also how often its end-of-stream is queued. */
    public static int bufferCount = 1;
    /**
     * These counters are static, so one set of counts is shared by all recordings.
     */
    public static int nullFrameCount;
    public static int droppedFrameCount;
    public static int delayedFrameCount;

    // ---- encoders
    /** Audio goes to the MediaCodec AAC encoder instead of FFmpeg; set for each recording. */
    public static boolean useHwAac;
    /** FFmpeg codec ids handed to the muxer: H.264 video, AAC audio. */
    public static int videoCodec = 27;
    public static int audioCodec = 86018;
    public static int sampleRate = 44100;
    public static int logoWidth = 160;
    public static int logoHeight = 64;

    // ---- collage export
    public static boolean INIT_OUTPUT_PATHS = true;
    public static String WORK_DIR;
    public static String OUTPUT_VIDEO_PATH;
    public static String OUTPUT_AUDIO_PATH;
    public static String PNG_DIR;
    public static String TEMP_AUDIO_PATH;
    public static String BGM_DIR;
    /** The clip being recorded into the gallery's movie folder. */
    public static String SAVED_VIDEO_PATH;
    /**
     * CURRENT_SETTING starts at DEFAULT_SETTING, which is 0.
     */
    public static final int DEFAULT_SETTING = 0;
    public static int CURRENT_SETTING = DEFAULT_SETTING;
    public static int MIN_FREE_SPACE_MB = 100;
    /** Largest clip in MB (a FAT32 file stays below 4 GB). */
    public static int MAX_TARGET_SIZE_MB = 4000;
    public static float OUTPUT_SCALE = 1f;
    public static boolean GL_THREAD;
    public static boolean USE_MEDIA_CODEC = true;
    public static int FRAME_LOSS;
    public static int ENCODE_TX;
    public static int ENCODE_TS;
    public static boolean COLLAGE_FORCE_MIN_SIZE_MODE = false;
    public static boolean RESTRICT_LARGE_COLLAGE_SIZE = true;

    /** MediaCodec with an input Surface and MediaMuxer need API 18. */
    public static boolean isMediaEncoderSupported() {
        // JELLY_BEAN_MR2 is API level 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isHwAacAvailable() {
        // The same API 18 test as isMediaEncoderSupported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Clips are recorded straight into the gallery's movie folder. */
    public static boolean isSaveToGallery() {
        return true;
    }

    /**
     * Audio is muxed into the clip when the clip is the saved video; collage tiles keep their
     * audio in PCM files that the export mixes.
     */
    public static boolean hasAudio() {
        // isSaveToGallery always returns true, so this always returns true as well.
        return isSaveToGallery();
    }

    /** The video being recorded into the gallery, whose size the camera screen watches. */
    public static String getVideoDir() {
        return SAVED_VIDEO_PATH;
    }
}
