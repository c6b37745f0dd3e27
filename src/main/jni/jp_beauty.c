/*
 * JPBeauty: the native side of com.cysavan.android.jni.JPBeauty (loaded through ReLinker):
 * store/get/free of a bitmap copy, the bulge-eye warp, dark-circle and blemish state, blemish
 * removal and the skin-colour test.
 */
#include "bitmap_store.h"

#define JNI_FN(name) Java_com_cysavan_android_jni_JPBeauty_##name

/* Bulge eye: the stored bitmap it warps, and its pixels as they were when it was armed. */
static StoredBitmap *bulgeTarget;
static uint32_t *bulgeSource;
/* Dark circle: the stored bitmap it was armed with (the strokes are drawn on the Java side). */
static StoredBitmap *darkCircleTarget;
/* Blemish: working pixels, kept between strokes until jniUninitBlemish. */
static uint32_t *blemishPixels;
static size_t blemishCapacity;

JNIEXPORT jobject JNICALL JNI_FN(jniStoreBitmapData)(JNIEnv *env, jobject thiz, jobject bitmap) {
    return store_bitmap(env, bitmap);
}

JNIEXPORT jobject JNICALL JNI_FN(jniGetBitmapFromStoredBitmapData)(JNIEnv *env, jobject thiz, jobject buffer) {
    return get_stored_bitmap(env, buffer);
}

JNIEXPORT void JNICALL JNI_FN(jniUninitBulgeEye)(JNIEnv *env, jobject thiz) {
    free(bulgeSource);
    bulgeSource = NULL;
    bulgeTarget = NULL;
}

JNIEXPORT void JNICALL JNI_FN(jniUninitDarkCircle)(JNIEnv *env, jobject thiz) {
    darkCircleTarget = NULL;
}

JNIEXPORT void JNICALL JNI_FN(jniFreeBitmapData)(JNIEnv *env, jobject thiz, jobject buffer) {
    StoredBitmap *stored = stored_bitmap(env, buffer);
    if (stored == bulgeTarget) JNI_FN(jniUninitBulgeEye)(env, thiz);
    if (stored == darkCircleTarget) darkCircleTarget = NULL;
    free_stored_bitmap(env, buffer);
}

JNIEXPORT void JNICALL JNI_FN(jniInitBulgeEye)(JNIEnv *env, jobject thiz, jobject buffer) {
    JNI_FN(jniUninitBulgeEye)(env, thiz);
    StoredBitmap *stored = stored_bitmap(env, buffer);
    size_t bytes = (size_t) stored->width * stored->height * sizeof(uint32_t);
    bulgeSource = malloc(bytes + 1);
    if (bulgeSource == NULL) return;
    memcpy(bulgeSource, stored->pixels, bytes);
    bulgeTarget = stored;
}

/*
 * Magnifies the disc of radius rv around (lx, ly): a pixel at distance d takes the source pixel
 * at distance d * (1 - scale * (1 - d²/rv²)), so the centre is enlarged by 1 / (1 - scale) and
 * the rim and everything outside the disc stay as they are.
 */
JNIEXPORT void JNICALL JNI_FN(jniComputeBulgeEye)(JNIEnv *env, jobject thiz, jint lx, jint ly, jdouble scale, jint rv) {
    if (bulgeTarget == NULL || rv <= 0) return;
    jint w = bulgeTarget->width, h = bulgeTarget->height;
    double r2 = (double) rv * rv;
    for (jint y = ly - rv < 0 ? 0 : ly - rv; y <= ly + rv && y < h; y++) {
        for (jint x = lx - rv < 0 ? 0 : lx - rv; x <= lx + rv && x < w; x++) {
            double dx = x - lx, dy = y - ly, d2 = dx * dx + dy * dy;
            if (d2 >= r2) continue;
            double factor = 1 - scale * (1 - d2 / r2);
            bulgeTarget->pixels[y * w + x] = sample_bilinear(bulgeSource, w, h,
                                                             (float) (lx + dx * factor), (float) (ly + dy * factor));
        }
    }
}

JNIEXPORT void JNICALL JNI_FN(jniInitDarkCircle)(JNIEnv *env, jobject thiz, jobject buffer) {
    darkCircleTarget = stored_bitmap(env, buffer);
}

/*
 * Covers the spot of radius eyeradius around (ex, ey) with the average colour of the ring just
 * outside it (out to 1.5 radii): fully over the inner half of the disc, fading out to its rim.
 * iColor is the cover colour when no ring pixel lies inside the bitmap. Returns a new bitmap.
 */
JNIEXPORT jobject JNICALL JNI_FN(jniRemoveBlemish)(JNIEnv *env, jobject thiz, jobject bitmap, jint ex, jint ey, jint eyeradius, jint iColor) {
    jint w, h;
    uint32_t *pixels = read_bitmap_pixels(env, bitmap, &w, &h);
    if (pixels == NULL) return NULL;
    size_t bytes = (size_t) w * h * sizeof(uint32_t);
    if (blemishCapacity < bytes) {
        free(blemishPixels);
        blemishPixels = malloc(bytes);
        blemishCapacity = blemishPixels == NULL ? 0 : bytes;
    }
    if (blemishPixels == NULL) {
        free(pixels);
        return bitmap;
    }
    memcpy(blemishPixels, pixels, bytes);
    free(pixels);

    jint outer = eyeradius + eyeradius / 2;
    double r2 = (double) eyeradius * eyeradius, outer2 = (double) outer * outer;
    int64_t sum[3] = {0, 0, 0}, ringCount = 0;
    for (jint y = ey - outer < 0 ? 0 : ey - outer; y <= ey + outer && y < h; y++) {
        for (jint x = ex - outer < 0 ? 0 : ex - outer; x <= ex + outer && x < w; x++) {
            double d2 = (double) (x - ex) * (x - ex) + (double) (y - ey) * (y - ey);
            if (d2 < r2 || d2 >= outer2) continue;
            uint32_t p = blemishPixels[y * w + x];
            sum[0] += (p >> 16) & 0xff;
            sum[1] += (p >> 8) & 0xff;
            sum[2] += p & 0xff;
            ringCount++;
        }
    }
    uint32_t cover = (uint32_t) iColor;
    if (ringCount > 0) {
        cover = (uint32_t) ((sum[0] / ringCount) << 16 | (sum[1] / ringCount) << 8 | (sum[2] / ringCount));
    }
    for (jint y = ey - eyeradius < 0 ? 0 : ey - eyeradius; y <= ey + eyeradius && y < h; y++) {
        for (jint x = ex - eyeradius < 0 ? 0 : ex - eyeradius; x <= ex + eyeradius && x < w; x++) {
            double d2 = (double) (x - ex) * (x - ex) + (double) (y - ey) * (y - ey);
            if (d2 >= r2) continue;
            double weight = 2 * (1 - d2 / r2);
            if (weight > 1) weight = 1;
            uint32_t p = blemishPixels[y * w + x], blended = p & 0xff000000u;
            for (int shift = 0; shift < 24; shift += 8) {
                double value = ((p >> shift) & 0xff) * (1 - weight) + ((cover >> shift) & 0xff) * weight;
                blended |= clamp_channel((int) (value + 0.5)) << shift;
            }
            blemishPixels[y * w + x] = blended;
        }
    }
    return new_bitmap(env, blemishPixels, w, h);
}

JNIEXPORT void JNICALL JNI_FN(jniUninitBlemish)(JNIEnv *env, jobject thiz) {
    free(blemishPixels);
    blemishPixels = NULL;
    blemishCapacity = 0;
}

/* The RGB rule for skin under daylight (Peer et al.). */
JNIEXPORT jboolean JNICALL JNI_FN(jniIsSkin)(JNIEnv *env, jobject thiz, jint r, jint g, jint b) {
    jint max = r > g ? (r > b ? r : b) : (g > b ? g : b);
    jint min = r < g ? (r < b ? r : b) : (g < b ? g : b);
    return r > 95 && g > 40 && b > 20 && max - min > 15 && abs(r - g) > 15 && r > g && r > b;
}

/* Skin smoothing runs as GL filters (SkinSmoothWidthFilter/HeightFilter): JPBeauty never arms it, so there is no state to free. */
JNIEXPORT void JNICALL JNI_FN(jniUninitSkinSmooth)(JNIEnv *env, jobject thiz) {
}
