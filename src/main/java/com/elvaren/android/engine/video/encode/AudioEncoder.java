/*
 * Turns 16-bit mono PCM chunks into AAC and hands the encoded output to the shared
 * VideoEncoderCore through its drain method. The constructor announces the audio track to the core
 * once the codec has started. offer feeds input buffers and drains output, and stop2 sends end of
 * stream, drains the rest and tells the core the track has ended. A null codec makes every call a
 * no-op.
 */
package com.elvaren.android.engine.video.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.elvaren.android.engine.video.model.EncodeSettings;
import com.elvaren.base.util.MessageHandler;

import java.nio.ByteBuffer;

/**
 * AAC encoder of the recorded mono PCM, writing into the video's muxer. Timestamps start at the
 * first chunk offered. Without a video encoder, or when no AAC encoder can be set up, the
 * video is recorded without sound.
 */
public class AudioEncoder {
    private static final String TAG = "AudioEncoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";

    private final VideoEncoderCore core;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int track = -1;
    private long firstPtsNs = -1;

    public AudioEncoder(VideoEncoderCore core, MessageHandler handler) {
        this.core = core;
        // With no core, the codec is never created, so offer and stop2 return at once.
        if (core == null) {
            return;
        }
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, EncodeSettings.sampleRate, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Runs only after the codec has started, so the core is told to wait for audio only
            // when audio can actually come.
            core.expectAudio();
        } catch (Exception e) {
            Log.e(TAG, "audio encoder init failed: recording without sound", e);
            codec = null;
        }
    }

    /** Encodes a chunk of 16-bit PCM captured at ptsNs (System.nanoTime, pauses taken out). */
    public void offer(byte[] pcm, long ptsNs) {
        if (codec == null) {
            return;
        }
        // The first chunk fixes time zero, so audio timestamps count from the first sound offered
        // rather than from the recording start.
        if (firstPtsNs < 0) {
            firstPtsNs = ptsNs;
        }
        long ptsUs = (ptsNs - firstPtsNs) / 1000;
        int offset = 0;
        while (offset < pcm.length) {
            // Waits up to 10 ms for a free input buffer. On timeout, draining output lets the
            // codec free input space before retrying the same offset.
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                drain(false);
                continue;
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            int size = Math.min(buffer.remaining(), pcm.length - offset);
            buffer.put(pcm, offset, size);
            // each sample is 2 bytes, so a later part of the chunk starts that much later
            long chunkPtsUs = ptsUs + (offset / 2) * 1000000L / EncodeSettings.sampleRate;
            // Worked example: at a sample rate of 48000, an offset of 4096 bytes is 2048 samples,
            // which adds 2048 × 1000000 / 48000 = 42666 µs.
            codec.queueInputBuffer(index, 0, size, chunkPtsUs, 0);
            offset += size;
        }
        drain(false);
    }

    /** Ends the audio track and writes what is left of it. */
    public void stop2() {
        if (codec == null) {
            return;
        }
        try {
            // End of stream is sent, and the drain waits for it, only when an input buffer frees
            // within 10 ms.
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            codec.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "audio encoder stop failed", e);
        }
        // Release and trackEnded run even when stop threw, so the core learns that the audio track
        // is over either way.
        codec.release();
        codec = null;
        core.trackEnded();
    }

    private void drain(boolean endOfStream) {
        // The stored track index goes in and the returned one is kept, so the value carries across
        // drains.
        track = core.drain(codec, track, bufferInfo, endOfStream);
    }
}
