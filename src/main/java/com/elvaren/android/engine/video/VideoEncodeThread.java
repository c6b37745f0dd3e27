/*
 * Renders a collage video. Each clip in collageInfo gets a native demuxer in the constructor, and
 * run() prepares the audio, starts an FFmpegMuxThread and then produces every output frame itself.
 * For modes with audio, the whole track is decoded and resampled into FFmpeg's audio pool, or
 * recorded from the first clip's audioPath, before the muxer starts. Each frame is taken from the
 * native pool, filled with every clip's current frame at its rect, optionally stamped with a logo,
 * and handed over with signalVideoProduced; a pts of -1 ends the stream. The outcome goes to
 * callback.onFinished as 1000 or 2000, and the callback is then posted to the handler.
 */
package com.elvaren.android.engine.video;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.elvaren.android.engine.base.common.FileUtils;
import com.elvaren.android.engine.video.FFmpegMuxThread.MuxMode;
import com.elvaren.android.engine.video.model.ClipCommand;
import com.elvaren.android.engine.video.model.CollageInfo;
import com.elvaren.android.engine.video.model.EncodeSettings;
import com.elvaren.android.engine.video.model.FrameSize;
import com.elvaren.android.engine.video.model.LogoOffset;

import java.io.FileNotFoundException;
import java.nio.ShortBuffer;
import java.util.List;

public class VideoEncodeThread extends Thread {
    private static final String TAG = "c";
    private String outputPath;
    private List<ClipCommand> sources;
    private int durationMs;
    private int fps;
    private LogoOffset callback;
    private Handler handler;
    private FrameAnimationLookup frameRenderer;
    /**
     * Native demuxer handles, one per clip in list order; a handle of 0 is treated as failure.
     */
    private long[] demuxers;
    private String audioPath;
    private Point logoOffset;
    private FrameSize frameSize;
    /**
     * Divisor that turns a decoded pts into a frame index in normalizePts.
     */
    private int samplesPerFrame;
    private MuxMode muxMode;
    private boolean adjustPts;

    public VideoEncodeThread(CollageInfo collageInfo, String outputPath, int durationMs, int fps,
                             Handler handler, LogoOffset callback,
                             FrameAnimationLookup frameRenderer,
                             Point logoOffset,
                             String audioPath,
                             MuxMode muxMode,
                             boolean adjustPts) {
        super();
        setName(VideoEncodeThread.class.getSimpleName());
        this.outputPath = outputPath;
        this.sources = collageInfo.clips;
        this.durationMs = durationMs;
        this.fps = fps;
        this.callback = callback;
        this.handler = handler;
        this.frameRenderer = frameRenderer;
        this.audioPath = audioPath;
        this.logoOffset = logoOffset;
        this.frameSize = collageInfo.outSize;
        this.muxMode = muxMode;
        this.adjustPts = adjustPts;
        demuxers = new long[sources.size()];
        for (int i = 0; i < sources.size(); i++) {
            this.demuxers[i] = FFmpeg.initDemux(sources.get(i).path,
                    0, 0);
            if (this.demuxers[i] == 0) {
                throw new RuntimeException("failed to create demux for path:" + sources.get(i).path);
            }
            Log.d(TAG, "created dec" + i + " addr:" + this.demuxers[i]
                    + " from:" + sources.get(i).path);
        }

        if(adjustPts) {
            // With adjustPts this is 10240 / (fps / 10), so 30 fps gives 3413; otherwise it is 512
            // at 20 fps and above, else 1024.
            samplesPerFrame = (int)(10240f / (fps / 10f));
        } else {
            samplesPerFrame = fps >= 20 ? 512 : 1024;
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "threadId:" + android.os.Process.myTid());
        FFmpegMuxThread demuxThread = null;
        boolean muxEnded = false;
        try {
            // closeOnEnd is false because this thread calls endMuxSync itself after joining.
            demuxThread = new FFmpegMuxThread(outputPath,
                    frameSize,
                    durationMs,
                    fps,
                    muxMode,
                    false);
            long startMs = System.currentTimeMillis();
            // Mode values above 0 include audio, which is put fully into the pool before the muxer
            // starts.
            if (muxMode.getValue() > 0) {
                int decodedLen = 0;
                if (audioPath != null) {
                    long samplePoolAddr = FFmpeg.getAudioPoolAddr();
                    int samplePoolSize = FFmpeg.getAudioPoolSize();
                    // Four bytes per sample for the whole duration, widened to long first since 60
                    // 000 ms at 44 100 Hz exceeds int in the product; 10 000 ms at 44 100 Hz gives
                    // 1 764 000 bytes.
                    int bufSize = (int) ((long) durationMs * EncodeSettings.sampleRate / 1000 * 4);
                    long aAacBufAddr = FFmpeg.malloc(bufSize);
                    if (!FileUtils.fileExists(audioPath)) {
                        throw new RuntimeException("audio file: " + audioPath + " not exists");
                    }
                    Log.d(TAG, "decode audio path:" + audioPath);
                    long audioDemux = FFmpeg.initDemux(audioPath, aAacBufAddr, bufSize);
                    int demuxed;
                    // demux returns 1 while data remains, so this drains the whole audio file
                    // through the demuxer set up with aAacBufAddr.
                    do {
                        demuxed = FFmpeg.demux(audioDemux,
                                0, 0, 0, 0, 0);
                    } while (demuxed == 1);
                    FFmpeg.freeDemuxer(audioDemux);
                    // Converts into the shared audio pool; decodedLen / 2 is used below as a short
                    // count, so the length is in bytes, and -1 signals failure.
                    decodedLen = FFmpeg.resample(aAacBufAddr, bufSize,
                            samplePoolAddr, samplePoolSize, durationMs);
                    FFmpeg.free(aAacBufAddr);
                } else {
                    decodedLen = FFmpeg.recordAudioFile(sources.get(0).audioPath);
                }

                long endMs = System.currentTimeMillis();
                if (decodedLen == -1) {
                    Log.e(TAG, "resampling returned -1 => failed!");
                } else {
                    Log.i(TAG, "AAC => PCM convert length : " + (float) (decodedLen / 2) / EncodeSettings.sampleRate);
                    // Advances the pool's producer index by the shorts written: 882 000 bytes
                    // gives 441 000 samples, 10 s at 44 100 Hz.
                    FFmpeg.updateSampleProdIdxByWrittenShort(decodedLen / 2);
                }

                Log.i(TAG, "Send audio EOF");
                short[] shortBuffer = new short[1];
                //EOF
                shortBuffer[0] = -1;
                // Sent after a failed resample as well, so the audio side gets its end marker
                // either way.
                FFmpeg.recordSample(ShortBuffer.wrap(shortBuffer));
                Log.d(TAG, "Audio Convert[" + (endMs - startMs) + "]ms");
            }
            // Started only after the audio is in place.
            demuxThread.start();

            // Per clip, whether the next output frame should demux a new frame; all start true.
            final boolean[] demuxMask = new boolean[sources.size()];
            for (int i = 0; i < demuxMask.length; i++) {
                demuxMask[i] = true;
            }
            final int totalMs = durationMs;
            final float msPerFrame = 1000f / fps;
            // At 25 fps, 10 000 ms gives 40 ms per frame and 250 frames.
            final int totalFrames = (int) (totalMs / msPerFrame);
            for (int frameCntVideo = 0; frameCntVideo < totalFrames; frameCntVideo++) {
                Log.d(TAG, "demuxPipe:frame:" + frameCntVideo + "/" + totalFrames);
                long semiFrameAddr = FFmpeg.getVideoSemiFrame();
                // 0 means no frame can be taken from the pool; the loop stops and the stream is
                // ended below.
                if (semiFrameAddr == 0) {
                    Log.e(TAG, "semiFrameAddr==0 maybe muxer is ended due to audio ended first");
                    break;
                }
                {
                    for (int collageIdx = 0; collageIdx < sources.size();
                         collageIdx++) {
                        Log.d(TAG, "collMerge:frame:" + frameCntVideo +
                                " colIdx:" + collageIdx);
                        Rect rect = sources.get(collageIdx).rect;
                        // A rect that overruns the output aborts the encode; the exception reaches
                        // the catch below and reports 2000.
                        if (rect.left + rect.width() > frameSize.getWidth()) {
                            String msg = "collMerge: width exceed: L("
                                    + rect.left + ") + W(" + rect.width() + ")>= Out.W"
                                    + frameSize.getWidth();
                            Log.e(TAG, msg);
                            throw new RuntimeException(msg);
                        }
                        if (rect.top + rect.height() > frameSize.getHeight()) {
                            String msg = "collMerge: height exceed: T("
                                    + rect.top + ") + H(" + rect.height() + ") >= Out.H"
                                    + frameSize.getHeight();
                            Log.e(TAG, msg);
                            throw new RuntimeException(msg);
                        }
                        // The default of 1 means not ended, so a held clip is still written from
                        // its demuxer even though no new demux is made.
                        int status = 1;
                        if (demuxMask[collageIdx]) {
                            status = FFmpeg.demux(demuxers[collageIdx],
                                    0, 0, 0, 0, 0);
                        }
                        // A clip whose demux returns 0 is left out of this frame; its mask stays
                        // true, so the demux is tried again next frame.
                        boolean demuxEnded = status == 0;
                        if (demuxEnded) {
                            //ex) break, next frame
                            Log.w(TAG, "demux ended at frame(EOF):" + frameCntVideo + " colIdx:" + collageIdx);
                        } else {
                            FFmpeg.writeVideoOutput(demuxers[collageIdx],
                                    semiFrameAddr,
                                    rect.left,
                                    rect.top,
                                    rect.width(),
                                    rect.height());
                            int origPts = FFmpeg.getPtsFromSemiFrame(semiFrameAddr);
                            final int normalizedPts = normalizePts(origPts);
                            Log.v(TAG, "collMerge:pts:frame:" + frameCntVideo +
                                    " col:" + collageIdx +
                                    " pts:" + origPts
                                    + " normPts:" + normalizedPts);
                            // A clip ahead of the output (normalized pts above the frame index) is
                            // held: its next frame skips the demux until the output catches up.
                            boolean overLap = (frameCntVideo < (normalizedPts));
                            if (overLap) {
                                Log.d(TAG, "collMerge:preventNextFrameDecoding "
                                        + frameCntVideo + " < " + (normalizedPts)
                                        + " colIdx:" + collageIdx);
                                demuxMask[collageIdx] = false;
                            } else {
                                demuxMask[collageIdx] = true;
                            }
                        }
                    }
                    // The output frame index is used as pts, not the clips' own pts.
                    FFmpeg.setVideoPoolPts(frameCntVideo);
                    Log.d(TAG, "re-encode pts:normPts:frameIdx:" + frameCntVideo);

                    if (frameRenderer != null) {
                        // Integer milliseconds: frame 37 at 25 fps is 1480.
                        long currentTimeMs = frameCntVideo * 1000 / fps;
                        Bitmap bitmap = frameRenderer.getFrameBitmap(currentTimeMs);
                        if (bitmap != null) {
                            bitmap.setHasAlpha(true);
                            Bitmap renderImg = Bitmap.createScaledBitmap(bitmap, EncodeSettings.logoWidth, EncodeSettings.logoHeight, true);
                            Log.d(TAG, "rgba:scaledWH:" + renderImg.getWidth() + "/" + renderImg.getHeight());
                            // Placed at the bottom right, inset by logoOffset.
                            FFmpeg.applyLogo(semiFrameAddr,
                                    frameSize.getWidth(),
                                    frameSize.getHeight(),
                                    renderImg,
                                    frameSize.getWidth() - renderImg.getWidth() - logoOffset.x,
                                    frameSize.getHeight() - renderImg.getHeight() - logoOffset.y,
                                    true,
                                    null);
                            // createScaledBitmap can return the source bitmap when no scaling is
                            // needed, and that one is not recycled here.
                            if (bitmap != renderImg) {
                                renderImg.recycle();
                            }
                        }
                    }
                    FFmpeg.signalVideoProduced();
                }
            } // for videoOut frameCntVideo
            // A pts of -1 tells the muxer that no more video follows, so the join below can
            // return.
            final int TERM = -1;
            FFmpeg.setVideoPoolPts(TERM);
            FFmpeg.signalVideoProduced();
            demuxThread.join();
            FFmpeg.endMuxSync();
            muxEnded = true;

            callback.onFinished(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted join reports 1000, like a normal finish.
            callback.onFinished(1000);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onFinished(2000);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFinished(2000);
        } finally {
            // If the normal path did not end the mux, endMux does it; the demuxers are freed in
            // either case.
            if (!muxEnded && demuxThread != null) {
                endMux(demuxThread);
            }
            freeDemuxers();
        }
        // Posted after onFinished has already run on this thread.
        handler.post(callback);
    }

    private int normalizePts(int pts) {
        // Rounds pts to the nearest frame: pts 1800 with a divisor of 512 gives (1800 + 256) / 512
        // = 4. With adjustPts the index is then scaled by 20/17, so 17 becomes 20.
        int val = (pts + samplesPerFrame / 2) / samplesPerFrame;
        if (adjustPts) {
            val = (val * 20 / 17);
        }
        return val;
    }


    private void endMux(FFmpegMuxThread muxThread) {
        // A mux thread that is still running is sent the -1 terminator and joined first; an
        // interrupt is kept on this thread's flag.
        if (muxThread.isAlive()) {
            FFmpeg.setVideoPoolPts(-1);
            FFmpeg.signalVideoProduced();
            try {
                muxThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        FFmpeg.endMuxSync();
    }

    private void freeDemuxers() {
        // Frees every clip demuxer; it is called from finally, so it runs on errors too.
        for (int i = 0; i < demuxers.length; i++) {
            FFmpeg.freeDemuxer(demuxers[i]);
        }
    }

}
