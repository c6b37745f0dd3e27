/*
 * Stand-in for the FFmpeg libraries that com.elvaren.android.engine.video.FFmpeg loads before
 * libffmpeg: avutil, swresample, swscale, avcodec, avformat, avdevice, avfilter and ffmpeg_prog.
 * The build makes one empty library under each name so that the loads succeed; the JNI entry
 * points are in ffmpeg.c.
 */
typedef int ffmpeg_library_stand_in;
