/*
 * Loads the FFmpeg native libraries once, when the class is first used. It exposes native
 * demuxing, resampling and muxing calls that pass buffers as raw addresses held in longs, and
 * memory taken with malloc is released with free. recordAudioFile feeds a whole PCM file to the
 * muxer as 16-bit samples. endMuxSync ends muxing while holding muxLock, which other code can also
 * lock around mux calls.
 */
package com.elvaren.android.engine.video;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FFmpeg {
    static final private String TAG = FFmpeg.class.getSimpleName();
    public static Lock muxLock = new ReentrantLock(); 
    static {
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avdevice");
        System.loadLibrary("avfilter");
        System.loadLibrary("ffmpeg_prog");
        System.loadLibrary("ffmpeg");
        // Runs after all the libraries above have loaded, and only once, since a static
        // initializer runs once per class.
        initFFmpeg();
    }

    static private native void initFFmpeg();

    /**
     * 
     * @param videoUrl source url(file path)
     * @return demuxer address
     */
    static public native long initDemux(String videoUrl, long nativeVideoSemiFrame, int maxFrameSize);
    static public native int demux(long nativeDemuxer, long nativeAudioSample, int maxBuffSize, int sampleRate, int sampleFormat, int channels);
    static public native void freeDemuxer(long nativeDemuxer);


   static public native int resample(long nativeDemuxer, int sampleRate, long nativeAudioSamples, int nbSamples, int sampleFormat);
 


    static public native int startMux(String outVideoPath, long videoElemBuff, int videoElemSize, int fps, int videoBitrate, int audioSampleRate, int audioSampleFormat, int nChannels);
    static public native int doMux();
    static private native void endMux();
    static public native void updateSampleProdIdxByWrittenShort(int nWrittenSamples);
    static public native void recordSample(ShortBuffer sampleReader);
    static public native int isMuxAlive(); // 0: dead, else alive
    static public native int getAudioPoolSize();


    /**
     * @return addr
     */
    static public native long VideoPoolGetBuffAddr(long index);

    static public native void setVideoPoolPts(long pts);
    static public native void signalVideoProduced();
    static public native long getVideoSemiFrame();
    static public native int getPtsFromSemiFrame(long NativeVideoSemiFramePtr);
    static public native long getAudioPoolAddr();
    
    static public native void waitMuxEnd();
    static public native int writeVideoOutput(long nativeVideoElem, long nativeBitmapPixels, int width, int height, int bitmapLineSize, int nBitmapLineSize);
    static public native void applyLogo(long nativeVideoElem, int videoElemSize, int logoWidth, Bitmap logoBitmap, int alignPos, int paddingPx, boolean isHorizontalAlign, int[] numBuff);

    public static native long malloc(int size);
    public static native void free(long nativePtr);

    public static int recordAudioFile(String audioPCMPath) {
        // Returns -1 without reading the file when the muxer is not alive.
        if (FFmpeg.isMuxAlive() == 0) {
            Log.e(TAG, "recordSample():isMuxAlive() return 0");
            return -1;
        }

        byte readData[];
        try {
            RandomAccessFile all_Audio = new RandomAccessFile(audioPCMPath, "r");
            // The whole file is read into one array, so its length must fit in an int.
            readData = new byte[(int)all_Audio.length()];
            all_Audio.read(readData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("faild to read audioPCMPath:" + audioPCMPath);
        }

        final ByteBuffer allAudioBuffer = ByteBuffer.allocateDirect(readData.length);
        allAudioBuffer.put(readData);
        // put leaves the position at the end, so it is reset to 0 before the bytes are viewed as
        // shorts; a 10-byte file gives 5 shorts, and an 11-byte file also gives 5 because the odd
        // byte is dropped.
        final ShortBuffer allAudioShorts = ((ByteBuffer)allAudioBuffer.position(0).limit(readData.length)).asShortBuffer();

        Log.i(TAG, "Record all_Audio:" + allAudioShorts.remaining());

        recordSample(allAudioShorts);

        // The return value counts bytes, not samples.
        return readData.length;
    }

    /**
     * Ends muxing while holding the mux lock.
     */
    static public void endMuxSync() {
    	Log.d(TAG, "endMuxSync ++++");
   		// endMux is private, so within this class it is reached only through this method and
   		// always under muxLock.
   		muxLock.lock();
   		endMux();
   		muxLock.unlock();
    	Log.d(TAG, "endMuxSync ----");
    }
}
