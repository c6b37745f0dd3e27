/*
 * candy-library: the pixel operations of com.cysavan.android.jni.ImageNativeLibrary on a stored
 * copy of a bitmap (store/get/free, rotate, flip, scale) and the GL texture upload.
 * loadCandyFilters and loadFilterStringKey give the key and offsets of hidden resources: they are
 * not written, so calling them throws UnsatisfiedLinkError.
 */
#include "bitmap_store.h"

#define JNI_FN(name) Java_com_cysavan_android_jni_ImageNativeLibrary_##name

/* Replaces the stored pixels with a new array of the given size. */
static void replace_pixels(StoredBitmap *stored, uint32_t *pixels, jint width, jint height) {
    free(stored->pixels);
    stored->pixels = pixels;
    stored->width = width;
    stored->height = height;
}

static uint32_t *new_pixels(jint width, jint height) {
    return malloc((size_t) width * height * sizeof(uint32_t) + 1);
}

JNIEXPORT jobject JNICALL JNI_FN(jniStoreBitmapData)(JNIEnv *env, jobject thiz, jobject bitmap) {
    return store_bitmap(env, bitmap);
}

JNIEXPORT jobject JNICALL JNI_FN(jniGetBitmapFromStoredBitmapData)(JNIEnv *env, jobject thiz, jobject buffer) {
    return get_stored_bitmap(env, buffer);
}

JNIEXPORT void JNICALL JNI_FN(jniFreeBitmapData)(JNIEnv *env, jobject thiz, jobject buffer) {
    free_stored_bitmap(env, buffer);
}

JNIEXPORT void JNICALL JNI_FN(jniRotateBitmapCw90)(JNIEnv *env, jobject thiz, jobject buffer) {
    StoredBitmap *s = stored_bitmap(env, buffer);
    uint32_t *out = new_pixels(s->height, s->width);
    if (out == NULL) return;
    for (jint y = 0; y < s->height; y++)
        for (jint x = 0; x < s->width; x++)
            out[x * s->height + (s->height - 1 - y)] = s->pixels[y * s->width + x];
    replace_pixels(s, out, s->height, s->width);
}

JNIEXPORT void JNICALL JNI_FN(jniRotateBitmapCcw90)(JNIEnv *env, jobject thiz, jobject buffer) {
    StoredBitmap *s = stored_bitmap(env, buffer);
    uint32_t *out = new_pixels(s->height, s->width);
    if (out == NULL) return;
    for (jint y = 0; y < s->height; y++)
        for (jint x = 0; x < s->width; x++)
            out[(s->width - 1 - x) * s->height + y] = s->pixels[y * s->width + x];
    replace_pixels(s, out, s->height, s->width);
}

JNIEXPORT void JNICALL JNI_FN(jniRotateBitmap180)(JNIEnv *env, jobject thiz, jobject buffer) {
    StoredBitmap *s = stored_bitmap(env, buffer);
    jint count = s->width * s->height;
    for (jint i = 0, j = count - 1; i < j; i++, j--) {
        uint32_t t = s->pixels[i];
        s->pixels[i] = s->pixels[j];
        s->pixels[j] = t;
    }
}

JNIEXPORT void JNICALL JNI_FN(jniFlipBitmapHorizontal)(JNIEnv *env, jobject thiz, jobject buffer) {
    StoredBitmap *s = stored_bitmap(env, buffer);
    for (jint y = 0; y < s->height; y++) {
        uint32_t *row = s->pixels + y * s->width;
        for (jint i = 0, j = s->width - 1; i < j; i++, j--) {
            uint32_t t = row[i];
            row[i] = row[j];
            row[j] = t;
        }
    }
}

JNIEXPORT void JNICALL JNI_FN(jniFlipBitmapVertical)(JNIEnv *env, jobject thiz, jobject buffer) {
    StoredBitmap *s = stored_bitmap(env, buffer);
    size_t rowBytes = (size_t) s->width * sizeof(uint32_t);
    uint32_t *tmp = malloc(rowBytes + 1);
    if (tmp == NULL) return;
    for (jint i = 0, j = s->height - 1; i < j; i++, j--) {
        memcpy(tmp, s->pixels + i * s->width, rowBytes);
        memcpy(s->pixels + i * s->width, s->pixels + j * s->width, rowBytes);
        memcpy(s->pixels + j * s->width, tmp, rowBytes);
    }
    free(tmp);
}

/* Nearest neighbour: each output pixel takes the source pixel under its centre. */
JNIEXPORT void JNICALL JNI_FN(jniScaleNNBitmap)(JNIEnv *env, jobject thiz, jobject buffer, jint newWidth, jint newHeight) {
    StoredBitmap *s = stored_bitmap(env, buffer);
    uint32_t *out = new_pixels(newWidth, newHeight);
    if (out == NULL) return;
    for (jint y = 0; y < newHeight; y++) {
        jint sy = (jint) (((int64_t) y * 2 + 1) * s->height / (2 * (int64_t) newHeight));
        for (jint x = 0; x < newWidth; x++) {
            jint sx = (jint) (((int64_t) x * 2 + 1) * s->width / (2 * (int64_t) newWidth));
            out[y * newWidth + x] = s->pixels[sy * s->width + sx];
        }
    }
    replace_pixels(s, out, newWidth, newHeight);
}

/* Bilinear: each output pixel centre is mapped into the source and the four nearest pixels are blended. */
JNIEXPORT void JNICALL JNI_FN(jniScaleBIBitmap)(JNIEnv *env, jobject thiz, jobject buffer, jint newWidth, jint newHeight) {
    StoredBitmap *s = stored_bitmap(env, buffer);
    uint32_t *out = new_pixels(newWidth, newHeight);
    if (out == NULL) return;
    float xRatio = (float) s->width / newWidth, yRatio = (float) s->height / newHeight;
    for (jint y = 0; y < newHeight; y++)
        for (jint x = 0; x < newWidth; x++)
            out[y * newWidth + x] = sample_bilinear(s->pixels, s->width, s->height,
                                                    (x + 0.5f) * xRatio - 0.5f, (y + 0.5f) * yRatio - 0.5f);
    replace_pixels(s, out, newWidth, newHeight);
}

/*
 * Creates a texture on the active unit, uploads the bitmap to it through GLUtils.texImage2D and
 * returns its name. Every caller passes -1 for textureWidth: the texture takes the bitmap's size.
 */
JNIEXPORT jint JNICALL JNI_FN(glTexImage2D)(JNIEnv *env, jclass clazz, jobject bitmap, jint textureWidth) {
    const jint GL_TEXTURE_2D = 0x0DE1, GL_TEXTURE_MAG_FILTER = 0x2800, GL_TEXTURE_MIN_FILTER = 0x2801;
    const jint GL_TEXTURE_WRAP_S = 0x2802, GL_TEXTURE_WRAP_T = 0x2803, GL_LINEAR = 0x2601, GL_CLAMP_TO_EDGE = 0x812F;
    jclass gl = (*env)->FindClass(env, "android/opengl/GLES20");
    jclass utils = (*env)->FindClass(env, "android/opengl/GLUtils");
    if (gl == NULL || utils == NULL) return 0;
    jintArray names = (*env)->NewIntArray(env, 1);
    (*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glGenTextures", "(I[II)V"), 1, names, 0);
    jint texture = 0;
    (*env)->GetIntArrayRegion(env, names, 0, 1, &texture);
    (*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glBindTexture", "(II)V"), GL_TEXTURE_2D, texture);
    jmethodID parameter = (*env)->GetStaticMethodID(env, gl, "glTexParameteri", "(III)V");
    (*env)->CallStaticVoidMethod(env, gl, parameter, GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    (*env)->CallStaticVoidMethod(env, gl, parameter, GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    (*env)->CallStaticVoidMethod(env, gl, parameter, GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    (*env)->CallStaticVoidMethod(env, gl, parameter, GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    (*env)->CallStaticVoidMethod(env, utils,
            (*env)->GetStaticMethodID(env, utils, "texImage2D", "(IILandroid/graphics/Bitmap;I)V"),
            GL_TEXTURE_2D, 0, bitmap, 0);
    return texture;
}
