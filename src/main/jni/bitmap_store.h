/*
 * Native copy of a Bitmap's pixels, shared by candy-library (ImageNativeLibrary) and JPBeauty.
 * The NDK's AndroidBitmap API is not on the JVM, so pixels are read and written through the
 * Bitmap's own Java methods (getPixels, createBitmap, setPixels) called back over JNI.
 * The Java side holds the copy as a direct ByteBuffer over a StoredBitmap.
 */
#ifndef BITMAP_STORE_H
#define BITMAP_STORE_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jint width;
    jint height;
    uint32_t *pixels; /* ARGB ints, row by row, as Bitmap.getPixels gives them */
} StoredBitmap;

static StoredBitmap *stored_bitmap(JNIEnv *env, jobject buffer) {
    return buffer == NULL ? NULL : (StoredBitmap *) (*env)->GetDirectBufferAddress(env, buffer);
}

/* Reads all pixels of a Bitmap into a malloc'd array; NULL with a Java exception pending on failure. */
static uint32_t *read_bitmap_pixels(JNIEnv *env, jobject bitmap, jint *width, jint *height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    *width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jint count = *width * *height;
    jintArray array = (*env)->NewIntArray(env, count);
    if (array == NULL) {
        return NULL;
    }
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           array, 0, *width, 0, 0, *width, *height);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    uint32_t *pixels = malloc((size_t) count * sizeof(uint32_t) + 1);
    if (pixels == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "bitmap pixels");
        return NULL;
    }
    (*env)->GetIntArrayRegion(env, array, 0, count, (jint *) pixels);
    (*env)->DeleteLocalRef(env, array);
    return pixels;
}

/* A new mutable ARGB_8888 Bitmap holding the given pixels. */
static jobject new_bitmap(JNIEnv *env, const uint32_t *pixels, jint width, jint height) {
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject config = (*env)->GetStaticObjectField(env, configClass,
            (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass,
            (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
                                      "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            width, height, config);
    if (bitmap == NULL || (*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jint count = width * height;
    jintArray array = (*env)->NewIntArray(env, count);
    if (array == NULL) {
        return NULL;
    }
    (*env)->SetIntArrayRegion(env, array, 0, count, (const jint *) pixels);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
                           array, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, array);
    return bitmap;
}

static jobject store_bitmap(JNIEnv *env, jobject bitmap) {
    StoredBitmap *stored = malloc(sizeof(StoredBitmap));
    if (stored == NULL) {
        return NULL;
    }
    stored->pixels = read_bitmap_pixels(env, bitmap, &stored->width, &stored->height);
    if (stored->pixels == NULL) {
        free(stored);
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, stored, sizeof(StoredBitmap));
}

static jobject get_stored_bitmap(JNIEnv *env, jobject buffer) {
    StoredBitmap *stored = stored_bitmap(env, buffer);
    return stored == NULL ? NULL : new_bitmap(env, stored->pixels, stored->width, stored->height);
}

static void free_stored_bitmap(JNIEnv *env, jobject buffer) {
    StoredBitmap *stored = stored_bitmap(env, buffer);
    if (stored != NULL) {
        free(stored->pixels);
        free(stored);
    }
}

static uint32_t clamp_channel(int value) {
    return value < 0 ? 0 : (value > 255 ? 255 : (uint32_t) value);
}

/* Bilinear sample of an ARGB image at (fx, fy), clamped to its edges. */
static uint32_t sample_bilinear(const uint32_t *pixels, jint width, jint height, float fx, float fy) {
    if (fx < 0) fx = 0;
    if (fy < 0) fy = 0;
    if (fx > width - 1) fx = (float) (width - 1);
    if (fy > height - 1) fy = (float) (height - 1);
    int x0 = (int) fx, y0 = (int) fy;
    int x1 = x0 + 1 < width ? x0 + 1 : x0;
    int y1 = y0 + 1 < height ? y0 + 1 : y0;
    float tx = fx - x0, ty = fy - y0;
    uint32_t p00 = pixels[y0 * width + x0], p10 = pixels[y0 * width + x1];
    uint32_t p01 = pixels[y1 * width + x0], p11 = pixels[y1 * width + x1];
    uint32_t result = 0;
    for (int shift = 0; shift < 32; shift += 8) {
        float top = ((p00 >> shift) & 0xff) * (1 - tx) + ((p10 >> shift) & 0xff) * tx;
        float bottom = ((p01 >> shift) & 0xff) * (1 - tx) + ((p11 >> shift) & 0xff) * tx;
        result |= clamp_channel((int) (top * (1 - ty) + bottom * ty + 0.5f)) << shift;
    }
    return result;
}

#endif
