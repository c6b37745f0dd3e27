/*
 * yuv2rgb: ImageNativeLibrary.nv21ToRgbaNeon, called on camera preview frames by CameraFragment.
 * It converts an NV21 frame (BT.601) into ARGB ints and marks its highlights, the points where
 * the camera's sparkle overlay is drawn.
 */
#include <jni.h>
#include <stdint.h>

static jint clamp_byte(jint value) {
    return value < 0 ? 0 : (value > 255 ? 255 : value);
}

static void nv21_to_argb(const uint8_t *nv21, jint width, jint height, jint *out) {
    const uint8_t *vu = nv21 + width * height;
    for (jint y = 0; y < height; y++) {
        for (jint x = 0; x < width; x++) {
            const uint8_t *chroma = vu + (y / 2) * width + (x & ~1);
            jint c = nv21[y * width + x] - 16, d = chroma[1] - 128, e = chroma[0] - 128;
            if (c < 0) c = 0;
            jint r = clamp_byte((298 * c + 409 * e + 128) >> 8);
            jint g = clamp_byte((298 * c - 100 * d - 208 * e + 128) >> 8);
            jint b = clamp_byte((298 * c + 516 * d + 128) >> 8);
            out[y * width + x] = (jint) (0xff000000u | (uint32_t) (r << 16) | (uint32_t) (g << 8) | (uint32_t) b);
        }
    }
}

/*
 * Writes up to count/2 highlight points as x,y pairs (frame coordinates) into points. The frame
 * is sampled on a grid whose longer side holds at most gridSize samples; the brightest samples
 * at or above HIGHLIGHT are taken, in scan order. Unused slots keep what the caller put there.
 */
#define HIGHLIGHT 200

static void find_highlights(const uint8_t *luma, jint width, jint height, jint *points, jint count, jint gridSize) {
    jint longer = width > height ? width : height;
    jint step = gridSize > 0 ? (longer + gridSize - 1) / gridSize : 1;
    if (step < 1) step = 1;
    jint wanted = count / 2, histogram[256] = {0};
    for (jint y = 0; y < height; y += step)
        for (jint x = 0; x < width; x += step)
            histogram[luma[y * width + x]]++;
    jint cutoff = 255, above = 0;
    while (cutoff > HIGHLIGHT && above + histogram[cutoff] < wanted) {
        above += histogram[cutoff--];
    }
    jint atCutoff = wanted - above, n = 0;
    for (jint y = 0; y < height && n < wanted; y += step) {
        for (jint x = 0; x < width && n < wanted; x += step) {
            jint level = luma[y * width + x];
            if (level > cutoff || (level == cutoff && atCutoff-- > 0)) {
                points[2 * n] = x;
                points[2 * n + 1] = y;
                n++;
            }
        }
    }
}

JNIEXPORT void JNICALL Java_com_cysavan_android_jni_ImageNativeLibrary_nv21ToRgbaNeon(
        JNIEnv *env, jclass clazz, jbyteArray nv21Data, jint width, jint height,
        jintArray outPixels, jintArray tmpPixels, jint frameStart, jint framePixels) {
    /* Lengths are read first: no other JNI call may run while an array is held critical. */
    jboolean convert = outPixels != NULL && (*env)->GetArrayLength(env, outPixels) >= width * height;
    jint length = tmpPixels != NULL && frameStart > 0 ? (*env)->GetArrayLength(env, tmpPixels) : 0;
    jbyte *nv21 = (*env)->GetPrimitiveArrayCritical(env, nv21Data, NULL);
    if (nv21 == NULL) return;
    if (convert) {
        jint *out = (*env)->GetPrimitiveArrayCritical(env, outPixels, NULL);
        if (out != NULL) {
            nv21_to_argb((const uint8_t *) nv21, width, height, out);
            (*env)->ReleasePrimitiveArrayCritical(env, outPixels, out, 0);
        }
    }
    if (length > 0) {
        jint *points = (*env)->GetPrimitiveArrayCritical(env, tmpPixels, NULL);
        if (points != NULL) {
            find_highlights((const uint8_t *) nv21, width, height, points,
                            frameStart < length ? frameStart : length, framePixels);
            (*env)->ReleasePrimitiveArrayCritical(env, tmpPixels, points, 0);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, nv21Data, nv21, JNI_ABORT);
}
