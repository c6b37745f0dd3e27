/*
 * Runs FFmpeg.doMux on its own thread until it returns zero or less, after the constructor has
 * opened the output through FFmpeg.startMux. When closeOnEnd is set, the thread ends the mux
 * itself; otherwise the caller calls FFmpeg.endMuxSync after joining.
 */
package com.elvaren.android.engine.video;

import android.util.Log;

import com.elvaren.android.engine.video.model.EncodeSettings;
import com.elvaren.android.engine.video.model.FrameSize;

import java.io.FileNotFoundException;

public class FFmpegMuxThread extends Thread {
    private final String TAG = FFmpegMuxThread.class.getSimpleName();
    private boolean stopRequested;
    private boolean closeOnEnd;

    public enum MuxMode {
        VIDEO_ONLY(0),
        AUDIO_VIDEO(1),
        AUDIO_ONLY(2),
        STREAM_COPY(3);
        /**
         * The int handed to native startMux; VideoEncodeThread treats values above 0 as modes with
         * audio.
         */
        private final int value;
        MuxMode(final int newValue) {
            value = newValue;
        }
        public int getValue() { return value; }
    }

    public FFmpegMuxThread(final String file,
                           final FrameSize frameSize,
                           final long durationMs,
                           final int fps,
                           final MuxMode muxMode,
                           boolean closeOnEnd) throws Exception {
        this.closeOnEnd = closeOnEnd;
        // Result 0 is success, 1 means the file could not be opened, and anything else means a
        // failed encoder setup; on failure the constructor throws and the thread is not started.
        int resultCode = FFmpeg.startMux(
                file,
                durationMs,
                fps,
                frameSize.getWidth(),
                frameSize.getHeight(),
                EncodeSettings.videoCodec,
                EncodeSettings.audioCodec,
                muxMode.getValue());

        if (resultCode != 0) {
            if (resultCode == 1) {
                throw new FileNotFoundException("fail to open file");
            } else {
                throw new Exception("fail init c encoder");
            }
        }

        setName("FFmpegMuxThread");
        stopRequested = false;
    }

    @Override
    public void run() {
        int ret;
        do {
            // Each call does one unit of muxing; a positive result means more remains.
            ret = FFmpeg.doMux();
        } while (ret > 0 && !stopRequested);
        Log.d(TAG, "run() deMux loop end:status:" + ret
                + " mSignalStop:" + stopRequested);
        if (closeOnEnd) {
            FFmpeg.endMuxSync();
        }
    }

    public void awaitFinish() {
        try {
            join();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

}
