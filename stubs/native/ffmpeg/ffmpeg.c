/*
 * Stand-in for libffmpeg, the FFmpeg-based muxer/demuxer behind
 * com.elvaren.android.engine.video.FFmpeg (an outside engine that is not rebuilt here).
 * It loads, and every call reports failure in the form the Java side checks for: no demuxer
 * (0), no encoder (startMux != 0, 1), nothing demuxed or muxed (0), no mux alive (0), no frame
 * or pool (0), resampling failed (-1). malloc/free are the plain C ones.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define JNI_FN(name) Java_com_elvaren_android_engine_video_FFmpeg_##name

JNIEXPORT void JNICALL JNI_FN(initFFmpeg)(JNIEnv *env, jclass c) {}

JNIEXPORT jlong JNICALL JNI_FN(initDemux)(JNIEnv *env, jclass c, jstring videoUrl, jlong semiFrame, jint maxFrameSize) { return 0; }

JNIEXPORT jint JNICALL JNI_FN(demux)(JNIEnv *env, jclass c, jlong demuxer, jlong audioSample, jint maxBuffSize, jint sampleRate, jint sampleFormat, jint channels) { return 0; }

JNIEXPORT void JNICALL JNI_FN(freeDemuxer)(JNIEnv *env, jclass c, jlong demuxer) {}

JNIEXPORT jint JNICALL JNI_FN(resample)(JNIEnv *env, jclass c, jlong demuxer, jint sampleRate, jlong audioSamples, jint nbSamples, jint sampleFormat) { return -1; }

/* 1 would mean "could not open the file"; 2 is an encoder that could not be set up. */
JNIEXPORT jint JNICALL JNI_FN(startMux)(JNIEnv *env, jclass c, jstring outVideoPath, jlong videoElemBuff, jint videoElemSize, jint fps, jint videoBitrate, jint audioSampleRate, jint audioSampleFormat, jint nChannels) { return 2; }

JNIEXPORT jint JNICALL JNI_FN(doMux)(JNIEnv *env, jclass c) { return 0; }

JNIEXPORT void JNICALL JNI_FN(endMux)(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL JNI_FN(updateSampleProdIdxByWrittenShort)(JNIEnv *env, jclass c, jint nWrittenSamples) {}

JNIEXPORT void JNICALL JNI_FN(recordSample)(JNIEnv *env, jclass c, jobject sampleReader) {}

JNIEXPORT jint JNICALL JNI_FN(isMuxAlive)(JNIEnv *env, jclass c) { return 0; }

JNIEXPORT jint JNICALL JNI_FN(getAudioPoolSize)(JNIEnv *env, jclass c) { return 0; }

JNIEXPORT jlong JNICALL JNI_FN(VideoPoolGetBuffAddr)(JNIEnv *env, jclass c, jlong index) { return 0; }

JNIEXPORT void JNICALL JNI_FN(setVideoPoolPts)(JNIEnv *env, jclass c, jlong pts) {}

JNIEXPORT void JNICALL JNI_FN(signalVideoProduced)(JNIEnv *env, jclass c) {}

JNIEXPORT jlong JNICALL JNI_FN(getVideoSemiFrame)(JNIEnv *env, jclass c) { return 0; }

JNIEXPORT jint JNICALL JNI_FN(getPtsFromSemiFrame)(JNIEnv *env, jclass c, jlong semiFrame) { return 0; }

JNIEXPORT jlong JNICALL JNI_FN(getAudioPoolAddr)(JNIEnv *env, jclass c) { return 0; }

JNIEXPORT void JNICALL JNI_FN(waitMuxEnd)(JNIEnv *env, jclass c) {}

JNIEXPORT jint JNICALL JNI_FN(writeVideoOutput)(JNIEnv *env, jclass c, jlong videoElem, jlong bitmapPixels, jint width, jint height, jint bitmapLineSize, jint nBitmapLineSize) { return -1; }

JNIEXPORT void JNICALL JNI_FN(applyLogo)(JNIEnv *env, jclass c, jlong videoElem, jint videoElemSize, jint logoWidth, jobject logoBitmap, jint alignPos, jint paddingPx, jboolean isHorizontalAlign, jintArray numBuff) {}

JNIEXPORT jlong JNICALL JNI_FN(malloc)(JNIEnv *env, jclass c, jint size) { return (jlong) (intptr_t) malloc((size_t) size); }

JNIEXPORT void JNICALL JNI_FN(free)(JNIEnv *env, jclass c, jlong nativePtr) { free((void *) (intptr_t) nativePtr); }
