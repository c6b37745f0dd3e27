/*
 * Stand-in for libnative-gl behind com.elvaren.android.engine.video.jni.NativeGL (an outside
 * GL helper; no GL context exists here). glReadPixels reads nothing: it is only reached while
 * the FFmpeg muxer is alive, which the FFmpeg stand-in never is.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_jni_NativeGL_glReadPixels(
        JNIEnv *env, jclass c, jint x, jint y, jint width, jint height, jint format, jint type, jlong offset) {}
