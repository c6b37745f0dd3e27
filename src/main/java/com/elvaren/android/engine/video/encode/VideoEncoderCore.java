/*
 * Owns one H.264 encoder fed through a Surface and an MP4 muxer that a second encoder can also
 * write to through the package-level methods. Every track registers its format with addTrack, and
 * the muxer starts only when the expected number of tracks has arrived, so samples written earlier
 * are dropped. drain polls a codec's output, turning a format change into a track and each buffer
 * into a sample. stop ends the video codec and calls trackEnded, and the last track to end stops
 * and releases the muxer. The track bookkeeping is synchronized because the video and audio sides
 * call it from different threads.
 */
package com.elvaren.android.engine.video.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The H.264 MediaCodec encoder fed through an input Surface, and the MP4 muxer that it shares
 * with an optional AudioEncoder. The muxer starts once every expected track has its format and
 * stops once every track has ended.
 */
public class VideoEncoderCore {
    private static final String TAG = "VideoEncoderCore";
    private static final String MIME_TYPE = "video/avc";

    /**
     * Static and shared by every instance, so it reflects whichever muxer last started or stopped.
     */
    private static volatile boolean muxerStarted;

    /** True from the muxer's start until it has written the file. */
    public static boolean isMuxerStarted() {
        return muxerStarted;
    }

    private final String path;
    private final MediaCodec encoder;
    private final Surface inputSurface;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * -1 until drain sees the codec's output format.
     */
    private int videoTrack = -1;
    /**
     * 1 for video alone; expectAudio raises it to 2, which holds back both the muxer start and the
     * muxer stop until the audio track has also arrived or ended.
     */
    private int expectedTracks = 1;
    private int addedTracks;
    private int endedTracks;
    private boolean started;
    private boolean cancelled;

    public VideoEncoderCore(String path, int width, int height, int fps) throws IOException {
        this.path = path;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The bit rate grows with pixels and frame rate: 1280x720 at 30 fps gives 1280*720*30/4 =
        // 6,912,000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // One key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec needs createInputSurface after configure and before start.
        inputSurface = encoder.createInputSurface();
        encoder.start();
        // Creating the muxer opens the output file at path.
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /** Called before any output when an audio track will join the video. */
    synchronized void expectAudio() {
        expectedTracks = 2;
    }

    synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        // With video alone the first format starts the muxer; with audio expected, the video
        // format is added but the start waits for the audio one.
        if (++addedTracks == expectedTracks) {
            muxer.start();
            started = true;
            muxerStarted = true;
        }
        return track;
    }

    /** Samples that come before the muxer has started are dropped. */
    synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Codec config buffers are skipped because the muxer gets that data through the track
        // format; empty buffers, such as a bare end-of-stream, have nothing to write.
        if (started && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
            // The buffer's window is narrowed to this sample's bytes before it is written.
            data.position(info.offset);
            data.limit(info.offset + info.size);
            muxer.writeSampleData(track, data, info);
        }
    }

    /** A track has ended; the last one stops the muxer, and a cancelled clip is deleted. */
    synchronized void trackEnded() {
        // With two tracks the first call only counts; the second one finishes the file.
        if (++endedTracks < expectedTracks) {
            return;
        }
        try {
            // A muxer that never started, because a track's format never came, is only released.
            if (started) {
                muxer.stop();
            }
            muxer.release();
        } catch (RuntimeException e) {
            Log.e(TAG, "muxer stop failed", e);
        }
        started = false;
        muxerStarted = false;
        // cancelled is set by stop before stop calls trackEnded.
        if (cancelled) {
            new File(path).delete();
        }
    }

    /** Writes the encoder's pending output; with endOfStream, waits for the last of it. */
    void drainVideo(boolean endOfStream) {
        videoTrack = drain(encoder, videoTrack, bufferInfo, endOfStream);
    }

    /**
     * Moves a codec's output into the muxer and returns its track. At the end of the stream it
     * waits for the codec's last buffer, but gives up after a second without output.
     */
    int drain(MediaCodec codec, int track, MediaCodec.BufferInfo info, boolean endOfStream) {
        int idle = 0;
        while (true) {
            // At end of stream each wait lasts 10,000 microseconds; otherwise the poll returns at
            // once.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without end of stream, one empty poll ends the drain; at the end, 100 empty
                // polls of 10 ms each, about one second, end the wait.
                if (!endOfStream || ++idle >= 100) {
                    return track;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The new track index replaces the one passed in and is returned, so the caller
                // keeps it for later drains.
                track = addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                // Any output resets the count, so the one-second limit counts only empty polls in
                // a row.
                idle = 0;
                writeSample(track, codec.getOutputBuffer(index), info);
                codec.releaseOutputBuffer(index, false);
                // The codec's last buffer ends the drain at once.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return track;
                }
            }
        }
    }

    /** Ends the video track: FINISH drains every frame, cancel drops what is left. */
    void stop(boolean cancel) {
        // Written under the lock because trackEnded reads it under the same lock, and trackEnded
        // may run on another thread.
        synchronized (this) {
            cancelled = cancel;
        }
        try {
            if (!cancel) {
                // For FINISH the end of input is signalled through the Surface, and the blocking
                // drain collects every frame still inside the codec.
                encoder.signalEndOfInputStream();
                drainVideo(true);
            }
            encoder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "encoder stop failed", e);
        }
        // Release runs even when stop threw, and trackEnded always runs so the muxer can still
        // finish.
        encoder.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
        trackEnded();
    }
}
