/*
 * Captures 16-bit mono microphone PCM on its own thread. Depending on the on-the-fly flag, it
 * either streams the PCM to the hardware AAC encoder or FFmpeg.recordSample, or writes it to
 * config.audioOutputPath. Callers construct it, start it, and block in waitForHwReady until the
 * AudioRecord is running or has failed; they then steer it with the pause and resume methods and
 * signalStop2, and the recording begins paused. State passes between threads through status,
 * pauseFlag, paused and pauseStartMs. When the loop ends by stop or by reaching durationSec, a
 * file recording is read back, faded around its pause points and at both ends, and saved again;
 * the static mixCollages separately merges several PCM files into one.
 */
package com.elvaren.android.engine.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.elvaren.android.engine.base.common.FileUtils;
import com.elvaren.android.engine.video.encode.AudioEncoder;
import com.elvaren.android.engine.video.model.EncodeSettings;
import com.elvaren.android.engine.video.model.EncoderOptions;
import com.elvaren.android.engine.video.model.RecStatus;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRecorderThread extends Thread {
    private static final String TAG = "a";

    private final AudioRecord audioRecord;
    /**
     * Shared with the caller: run() writes currentPtsMs into it, and isDurationReached compares
     * that against durationSec.
     */
    private EncoderOptions config;
    private RecStatus status;
    /**
     * Direct buffer that AudioRecord.read fills; its position and limit are reset before every
     * use, since the write and frame-slicing steps below move them.
     */
    private ByteBuffer buffer;
    /**
     * Byte count or negative error code from the latest read; only values above zero are
     * forwarded.
     */
    private int lastReadSize;

    private int bufferSizeBytes;
    /**
     * Sample indexes (bytesRead / 2) at which each pause began, used after the loop to place fades
     * in the saved file.
     */
    private List<Integer> pausePositions;
    private boolean onTheFly;
    /**
     * Bytes forwarded while not paused; reads taken during a pause are dropped and not counted, so
     * pauses leave no gap in the output.
     */
    private long bytesRead;
    private AudioEncoder hwEncoder;
    /**
     * The loop's own view of the pause state, changed only in run(); the wait methods poll it to
     * learn that the loop has caught up with pauseFlag.
     */
    private boolean paused;
    /**
     * Wall-clock time a pause began, set by the constructor for the initial pause and by
     * pauseAndWait, and read in run() on resume.
     */
    private long pauseStartMs;
    private long resumeTimeMs;
    /**
     * Sum of all pause lengths, subtracted from hardware encoder timestamps so they continue
     * without the paused time.
     */
    private long pausedTotalMs;
    /**
     * Requested pause state, written by caller threads and read once per loop pass.
     */
    private AtomicBoolean pauseFlag;

    public AudioRecorderThread(final EncoderOptions encOpt,
                               final boolean onTheFly, AudioEncoder hwEncoder) {
        super();
        setName(TAG);
        Log.i(TAG, "AudioRecorderThread():" + "onTheFlyRecording:" + onTheFly);
        this.config = encOpt;
        // Buffer size is the device minimum rounded up to a multiple of 2048 bytes, so a full read
        // splits into whole 1024-sample frames for the FFmpeg path.
        bufferSizeBytes = getBufferSizeInBytes(encOpt.sampleRate);
        Log.i(TAG, "mBufferSizeInBytes:" + bufferSizeBytes);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                encOpt.sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSizeBytes);
        status = RecStatus.RECORDING_OFF;
        buffer = ByteBuffer.allocateDirect(bufferSizeBytes).order(
                ByteOrder.nativeOrder());
        pausedTotalMs = 0;
        // for merging paused content;
        pausePositions = new ArrayList<Integer>();
        paused = false;
        this.onTheFly = onTheFly;
        this.hwEncoder = hwEncoder;
        // start recording with pause, resume
        pauseFlag = new AtomicBoolean(true);
        // Recording starts paused, so this is the start of the first pause; the time until the
        // first resume counts toward pausedTotalMs.
        pauseStartMs = System.currentTimeMillis();
        // Fails early when hardware AAC is selected but no encoder was given, since run() calls
        // offer on it.
        if (EncodeSettings.useHwAac && EncodeSettings.isHwAacAvailable() && this.hwEncoder == null) {
            throw new RuntimeException("mHWAACEncoder is null");
        }
    }

    @Override
    public void run() {
        Log.v(TAG, "run() - 0:" + "threadId:" + android.os.Process.myTid());
        if (audioRecord == null) {
            Log.e(TAG, "mAudioRecord is null");
            return;
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // INIT_CALLED is below INIT_CALLED_HW_READY, so waitForHwReady keeps blocking until the
        // state check below settles.
        status = RecStatus.INIT_CALLED;
        Log.v(TAG, "run() - 1 : mAudioRecord != null");
        // An AudioRecord that failed to initialize (no permission, microphone busy) never becomes
        // initialized, so the thread ends and releases callers blocked in waitForHwReady.
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Log.e(TAG, "mAudioRecord is not initialized");
            status = RecStatus.SIGNAL_END;
            audioRecord.release();
            return;
        }
        audioRecord.startRecording();
        Log.v(TAG, "run() - 2 : this.mAudioRecord.getState() != 0");
        // From here waitForHwReady returns.
        status = RecStatus.INIT_CALLED_HW_READY;
        bytesRead = 0;
        // Resets the shared timestamp so updateTimestamp2 starts from zero for this recording.
        config.currentPtsMs = 0;
        WritableByteChannel wChannel = null;
        OutputStream outputStream = null;
        // Only a file recording opens an output; on-the-fly data goes straight to an encoder and
        // wChannel stays null.
        if (!onTheFly) {
            try {
                outputStream = new BufferedOutputStream(
                        new FileOutputStream(config.audioOutputPath));
                wChannel = Channels.newChannel(outputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The thread exits without starting the loop, after stopping and releasing the
                // AudioRecord it has started.
                status = RecStatus.SIGNAL_END;
                audioRecord.stop();
                audioRecord.release();
                return;
            }
        }
        status = RecStatus.RECORDING_IN_LOOP;
        int audioFailCnt = 0;
        // ***** record into file
        while ((status != RecStatus.SIGNAL_END) && !isDurationReached()) {
            // The timestamp is computed before the read, so it reflects the bytes forwarded up to
            // the previous pass.
            updateTimestamp2();
            Log.d(TAG, "00:mAudioRecord.read:" + "mBufferSizeInBytes:" + bufferSizeBytes + " ++++ ");
            // The read continues while paused so the device buffer keeps draining; the data is
            // then dropped.
            lastReadSize = audioRecord.read(buffer, bufferSizeBytes);
            Log.d(TAG, "01:mAudioRecord.read:" + "mBufferSizeInBytes: ---- ");
            final long stampStartUs = this.config.baseTimeMs;
            if (pauseFlag.get()) {// paused
                // Only the first paused pass records a position; later paused passes do nothing
                // but read.
                if (paused == false) {
                    paused = true;// paused
                    // Two bytes per 16-bit mono sample, so 8192 bytes forwarded gives sample index
                    // 4096.
                    int posSample = (int) (bytesRead / 2);
                    pausePositions.add(posSample);
                    long stopDelay = (System.currentTimeMillis() - pauseStartMs);
                    Log.d(TAG, "audioPause:mPausedPositionIndexs.add:"
                            + bytesRead + " stopDelay:" + stopDelay);
                }
            } else { // being resumed!
                if (paused == true) {
                    paused = false;
                    // Adds this pause's length, measured from the pauseStartMs set when it began;
                    // a pause of 2500 ms adds 2500.
                    resumeTimeMs = System.currentTimeMillis();
                    pausedTotalMs += resumeTimeMs - pauseStartMs;
                }
                if (lastReadSize > 0) {
                    try {
                        if (onTheFly) {
                            if (EncodeSettings.useHwAac && EncodeSettings.isHwAacAvailable()) {
                                final byte[] bytes = new byte[lastReadSize];
                                buffer.position(0).limit(lastReadSize);
                                buffer.get(bytes);
                                long currentTs = System.nanoTime();
                                // Converts pausedTotalMs to nanoseconds and shifts the timestamp
                                // back by it; a total pause of 2500 ms moves it 2 500 000 000 ns
                                // earlier.
                                currentTs = currentTs - pausedTotalMs * 1000 * 1000;
                                hwEncoder.offer(bytes, currentTs);
                            } else {
                                // Sends 1024-sample (2048-byte) frames; a read of 4096 bytes gives
                                // two frames, and any tail shorter than a frame is not sent.
                                final int frameSize = 1024 * 2;
                                for (int i = 0; i < (lastReadSize / frameSize); i++) {
                                    final int startOffset = i * frameSize;
                                    final int endOffset = (i + 1) * frameSize;
                                    buffer.position(startOffset);
                                    buffer.limit(endOffset);
                                    // The view covers only the byte buffer's position to limit,
                                    // which is one frame.
                                    final ShortBuffer sBuf = buffer.asShortBuffer();
                                    FFmpeg.recordSample(sBuf);
                                }
                            }
                        } else {
                            // Writes bytes 0 to lastReadSize of the buffer.
                            wChannel.write((ByteBuffer) buffer.position(0).limit(lastReadSize));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.v(TAG, "03:mmReadBytesAcc:" + bytesRead);
                    // Counted after the write, so an IOException still advances bytesRead and the
                    // timestamp.
                    bytesRead += lastReadSize;
                } else {
                    // Failed or empty reads back off: 33 ms for each of the first 99, then one
                    // second per retry; the count is not reset by a later good read.
                    audioFailCnt++;
                    if (audioFailCnt % 1000 == 0) {
                        Log.e(TAG, "read size 0" + " state:"
                                + audioRecord.getState());
                    }
                    if (audioFailCnt >= 100) {
                        Log.e(TAG, "audioFailCnt: " + audioFailCnt
                                + " seems audio is broken... giving up... (sleep 1sec)");
                        sleep(1000);
                    } else {
                        sleep(33);
                    }
                }
            }
        }
        // ***** record into file
        Log.i(TAG, "run() 4 - thread exit : " + "\ncond1:"
                + (status != RecStatus.RECORDING_OFF) + " mRecStatus"
                + status + " \ncond3:"
                + (config.currentPtsMs < (config.durationSec * 1000L)) + " "
                + config.currentPtsMs + "<"
                + (config.durationSec * 1000L) + "\ncond4:"
                + (audioFailCnt > 100) + " audioFailCnt:"
                + audioFailCnt + "\n");
        // The FFmpeg path gets a one-sample buffer holding -1, the same end marker the encode
        // thread sends after its audio.
        if (!EncodeSettings.useHwAac || !EncodeSettings.isHwAacAvailable()) {
            final ShortBuffer sBuf = ShortBuffer.allocate(1);
            sBuf.put((short) -1);
            FFmpeg.recordSample(sBuf);
        }
        // Set here too when the loop ended by duration, so pauseAndWait and resumeAndWait stop
        // waiting.
        status = RecStatus.SIGNAL_END;
        if (!onTheFly) {
            try {
                // Closing flushes the buffered stream before the file is read back.
                outputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Reads back exactly bytesRead bytes as little-endian 16-bit samples.
            final ByteBuffer bBufPcm = readFile(config.audioOutputPath, (int) bytesRead);
            bBufPcm.position(0);
            final ShortBuffer sBufPcm = bBufPcm.asShortBuffer();
            // Fades each recorded pause point except the last; the first is sample 0 when the loop
            // saw the initial pause.
            for (int i = 0; i < pausePositions.size() - 1; i++) {
                final Integer pausePosi = pausePositions.get(i);

                int posNext;
                if (i == pausePositions.size() - 1) {
                    posNext = sBufPcm.limit();
                } else {
                    posNext = pausePositions.get(i + 1);
                }
                int length = posNext - pausePosi;
                int lengthFade;
                final int hardLimit = 6144;
                // The fade length is the gap to the next pause point, capped at 6144 samples, or a
                // quarter of the gap when the gap is not above the cap: a 4000-sample gap gives
                // 1000, a 10000-sample gap gives 6144.
                if (length > hardLimit) {
                    lengthFade = hardLimit;
                } else {
                    lengthFade = length / 4;
                }
                applyFade(pausePosi, lengthFade, sBufPcm, true);
            }
            final int lengthFade = 6144;
            // A peak of -1 fades in the start: samples 0 to 3071 are muted and the next 3072 ramp
            // up.
            applyFade(-1, lengthFade, sBufPcm, true);
            // Using the last sample as the peak fades out the end; nothing lies to its right, so
            // only the left side changes.
            applyFade(sBufPcm.limit() - 1, lengthFade, sBufPcm, true);
            bBufPcm.position(0);
            saveToPath(bBufPcm, config.audioOutputPath);
        }
        if (EncodeSettings.useHwAac && hwEncoder != null) {
            hwEncoder.stop2();
        }
        Log.i(TAG, "mAudioRecord.stop() & release() ++++ ");
        audioRecord.stop();
        audioRecord.release();
        Log.i(TAG, "mAudioRecord.stop() & release() ---- ");
    }

    /**
     * Derives the timestamp from the sample count, bytesRead / 2 scaled by config.nsPerSample, and
     * stores it in currentPtsMs; a repeat of a non-zero stored value is only logged.
     */
    private void updateTimestamp2() {
        final long currentFrameIdx = bytesRead / 2;
        final long ptsLong = (long) ((double) currentFrameIdx * config.nsPerSample);
        boolean coldStart = config.currentPtsMs == 0;
        boolean skipCond = (config.currentPtsMs == ptsLong);
        if (coldStart || !skipCond) {
            config.currentPtsMs = ptsLong;
        } else {
            Log.w(TAG, "updateTimestamp() **duplicate(skip cond):"
                    + skipCond + " coldStart(run cond):" + coldStart);
        }
    }

    private boolean isDurationReached() {
        // True once the timestamp reaches the requested length; durationSec is widened to long
        // before the multiply.
        return ((config.currentPtsMs) >= (config.durationSec * 1000L));
    }

    private static int getBufferSizeInBytes(int sampleRate) {
        int audioBufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "getDeviceAudioSampleSizeInBytes:" + "bytes:"
                + audioBufferSizeInBytes);
        // round up to a multiple of 2048 bytes
        final int rem = audioBufferSizeInBytes % 2048;
        if (rem != 0) {
            audioBufferSizeInBytes += 2048 - rem;
        }
        return audioBufferSizeInBytes;
    }

    /**
     * Blocks the caller until run() has started the AudioRecord, or ended. This relies on the RecStatus
     * values being ordered.
     */
    public void waitForHwReady() {
        while (status.getValue() < RecStatus.INIT_CALLED_HW_READY.getValue()) {
            sleep(10);
        }
    }

    /**
     * Clears the pause request without waiting for the loop to see it.
     */
    public void resumeRecording() {
        pauseFlag.set(false);
    }

    public void pauseAndWait() {
        Log.d(TAG, "recordPause()");
        // Set before the flag so that the resume in run() reads this pause's start.
        pauseStartMs = System.currentTimeMillis();
        pauseFlag.set(true);
        // Waits until the loop has recorded the pause position, or the thread has ended.
        while (!paused && status != RecStatus.SIGNAL_END) {
            Log.d(TAG, "recordPause():wait audio thread mIsStop");
            sleep(25);
        }
    }

    public void resumeAndWait() {
        Log.d(TAG, "recordResume()");
        pauseFlag.set(false);
        // Waits until the loop has seen the resume and added the pause length, or the thread has
        // ended.
        while (paused && status != RecStatus.SIGNAL_END) {
            Log.d(TAG, "recordPause():wait audio thread alive");
            sleep(25);
        }
    }

    public void signalStop2() {
        Log.i(TAG, "audioThread:signalStop()");
        // The loop tests status before each read, so it stops after the pass in progress.
        status = RecStatus.SIGNAL_END;
        pauseFlag.set(true);
    }

    /**
     * Mixes the PCM files sample by sample over the shortest file's length, writes the result to
     * outputWriteAudioPath, and returns that length in samples. Pairs are mixed into the left
     * buffer and the right one dropped, pass after pass, so index 0 collects the mix; an odd last
     * file is set aside first and mixed in at the end. With five files, file 4 is set aside, pass
     * one mixes 0+1 and 2+3, pass two mixes 0+2, then file 4 joins. The mix is written through the
     * first file's byte buffer, which the first ShortBuffer views.
     */
    static public int mixCollages(String[] templatePcmPath,
                                  String outputWriteAudioPath) {
        int capacity;
        if (templatePcmPath.length > 1) {
            List<ShortBuffer> workList = new LinkedList<>();
            ShortBuffer sBufOdd = null;
            ByteBuffer bGrab0Buf = null;
            for (int i = 0; i < templatePcmPath.length; i++) {
                ByteBuffer bufPcmRead = FileUtils
                        .readFileToBuffer(templatePcmPath[i]);
                if (i == 0) {
                    bGrab0Buf = bufPcmRead;
                }
                ShortBuffer sBuf = bufPcmRead.asShortBuffer();
                workList.add(sBuf);
            }
            capacity = minCapacity(workList);
            if (workList.size() % 2 == 1) {
                sBufOdd = workList.get(workList.size() - 1);
                workList.remove(workList.size() - 1);
            }
            // Buffers are told apart by identity: a mix can leave two with equal samples, and
            // ShortBuffer.equals compares samples.
            Set<ShortBuffer> removeList = Collections.newSetFromMap(new IdentityHashMap<ShortBuffer, Boolean>());
            do {
                // A pass with an odd count leaves its last buffer for the next pass.
                for (int i = 0; i + 1 < workList.size(); i += 2) {
                    final int leftIdx = i + 0;
                    final int rightIdx = i + 1;
                    ShortBuffer left = workList.get(leftIdx);
                    ShortBuffer right = workList.get(rightIdx);
                    Log.d(TAG, "mixCollagesSafeClip:merge " + leftIdx + " + "
                            + rightIdx);
                    for (int j = 0; j < capacity; j++) {
                        final short lSamp = left.get(j);
                        final short rSamp = right.get(j);
                        final short resultSamp = mixSample(lSamp, rSamp);
                        left.put(j, resultSamp);
                    }
                    removeList.add(right);
                }
                // removeAll drops each right-hand buffer; the set also keeps buffers from earlier
                // passes, which are no longer in the list.
                workList.removeAll(removeList);
                Log.d(TAG, "mixCollagesSafeClip:workList.size():"
                        + workList.size());
            } while (workList.size() > 1);
            if (sBufOdd != null) {
                Log.d(TAG, "mixCollagesSafeClip:oddWork");
                ShortBuffer bufDes = workList.get(0);
                for (int i = 0; i < capacity; i++) {
                    final short lSamp = bufDes.get(i);
                    final short rSamp = sBufOdd.get(i);
                    final short resultSamp = mixSample(lSamp, rSamp);
                    bufDes.put(i, resultSamp);
                }
            }
            FileUtils.writeBufferToFile(bGrab0Buf, outputWriteAudioPath);
        } else {
            // A single file is copied as read, with no mixing; its length in samples is still
            // returned.
            List<ShortBuffer> workList = new LinkedList<ShortBuffer>();
            workList.add(FileUtils.readFileToBuffer(templatePcmPath[0])
                    .asShortBuffer());
            capacity = minCapacity(workList);
            FileUtils.writeBufferToFile(
                    FileUtils.readFileToBuffer(templatePcmPath[0]),
                    outputWriteAudioPath);
        }
        return capacity;
    }

    /**
     * Mixes two samples without wrapping. When both are negative the shifted values multiply;
     * otherwise the sum is doubled less the product, so the result tends toward full scale instead
     * of adding. For example, -16384 and -16384 give -24576, and 8192 and 8192 give 14336.
     */
    private static short mixSample(final int l, final int r) {
        // shift samples to the unsigned range
        int nX = l + 32768;
        int nY = r + 32768;
        int nV;
        if ((nX < 32768) && (nY < 32768)) {
            // neg * neg
            nV = (nX * nY) / 32768;
        } else {
            // at least one positive
            nV = (nX + nY) * 2 - (nX * nY) / 32768 - 65536;
        }
        if (nV == 65536) {
            nV = 65535;// make it fit in a short
        }
        // back to signed range
        nV -= 32768;
        return (short) nV;
    }

    /**
     * Smallest capacity in shorts across the list; an empty list yields 999999999.
     */
    private static int minCapacity(List<ShortBuffer> workList) {
        int capacity = 999999999;
        for (int i = 0; i < workList.size(); i++) {
            ShortBuffer sBuf = workList.get(i);
            if (sBuf.capacity() < capacity) {
                capacity = sBuf.capacity();
            }
        }
        return capacity;
    }

    /**
     * Mutes the samples around peakPosition and ramps the volume back up
     * on both sides of it.
     */
    private void applyFade(int peakPosition, int totalFrames,
                           ShortBuffer sBufPcm, boolean easingIn) {
        final int limit = sBufPcm.limit();
        final int leftMax = peakPosition;
        final int rightMax = peakPosition;
        final int right = peakPosition + 1;
        int leftFade = 0;
        int rightFade = 0;
        if (easingIn) {
            // With easing, the first half of totalFrames on each side is muted and the second half
            // ramps linearly from zero. For 6144, samples peak-3071..peak and peak+1..peak+3072
            // become 0, and the next 3072 on each side are scaled by (j-3072)/3072.
            int easingTotal = totalFrames / 2;
            for (int j = 0; j < easingTotal; j++) {
                int nR = right + j;
                // Indexes outside the buffer are skipped, so fades near either end are cut short.
                if (nR < limit) {
                    sBufPcm.put(nR, (short) 0);
                    rightFade++;
                }
                int nL = leftMax - j;
                if (nL >= 0) {
                    sBufPcm.put(nL, (short) 0);
                    leftFade++;
                }
            }
            for (int j = easingTotal; j < totalFrames; j++) {
                int nR = right + j;
                if (nR < limit) {
                    short sRight = sBufPcm.get(nR);
                    short sRight2 = (short) ((sRight * (j - easingTotal)) / easingTotal);
                    sBufPcm.put(nR, sRight2);
                    rightFade++;
                }
                int nL = leftMax - j;
                if (nL >= 0) {
                    final short sLeft = sBufPcm.get(nL);
                    final short sLeft2 = (short) ((sLeft * (j - easingTotal)) / easingTotal);
                    sBufPcm.put(nL, sLeft2);
                    leftFade++;
                }
            }
        } else {
            // Without easing, the whole length ramps from zero next to the peak; the peak itself
            // is scaled by 0 on the left pass.
            for (int j = 0; j < totalFrames; j++) {
                int n = right + j;
                if (n < limit) {
                    short sRight = sBufPcm.get(n);
                    short sRight2 = (short) ((sRight * j) / totalFrames);
                    sBufPcm.put(n, sRight2);
                    rightFade++;
                }
                // left
                int p = rightMax - j;
                if (p >= 0) {
                    final short sLeft = sBufPcm.get(p);
                    final short sLeft2 = (short) ((sLeft * j) / totalFrames);
                    sBufPcm.put(p, sLeft2);
                    leftFade++;
                }
            }
        }
        Log.d(TAG, "audioFade:" + "peakLeft:" + peakPosition + " fadeLeft:"
                + leftFade + " fadeRight:" + rightFade);
    }

    private void saveToPath(ByteBuffer buffer, String path) {
        Log.i(TAG, "saveByteBufferToPath:" + path);
        try {
            // Writes the buffer from its position to its limit, replacing the file; a write error
            // is only logged.
            FileChannel channel = new FileOutputStream(path).getChannel();
            int written = channel.write(buffer);
            channel.close();
            Log.i(TAG, "saveByteBufferToPath:written" + written);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private ByteBuffer readFile(final String stampAudio, final int remaining) {
        // Capacity is the expected byte count, so a longer file is read only up to it; flip sets
        // the limit to the bytes actually read.
        final ByteBuffer buf = ByteBuffer.allocate(remaining);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        FileChannel fc;
        try {
            fc = new FileInputStream(stampAudio)
                    .getChannel();
            fc.read(buf);
            buf.flip();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buf;
    }

    private void sleep(int milli) {
        try {
            // Interrupts are swallowed, so a sleep can end early without stopping the caller's
            // polling loop.
            Thread.sleep(milli);
        } catch (InterruptedException e) {
        }
    }

}
