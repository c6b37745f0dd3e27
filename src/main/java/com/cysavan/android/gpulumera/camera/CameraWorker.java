/*
 * CameraWorker turns camera-screen actions into RxJava Singles and Completables: it cycles
 * settings and persists them to SharedPreferences, checks whether a capture may start, decodes
 * capture bytes into CaptureData, lays out and merges collage cells, crops and filters captured
 * bitmaps, writes the result to disk or a document tree, loads JSON assets and deletes saved
 * files. CaptureData carries the main bitmap, an optional debug-mode copy and an overlay from
 * decoding, through cropping and filtering, to the bitmaps handed to saving. The methods share the
 * CameraPreviewView given to the constructor and many static fields in CameraAppState and
 * EngineSettings. The most important shared values are the capture rotation, the mirroring flags
 * and isDebugMode. Most Singles work on the computation or io scheduler and deliver on the main
 * thread. captureMuted, captureProcessNew, decodeCapture and saveCapturedImage set no scheduler,
 * so they run on whatever thread subscribes.
 */
package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.e.DetectResult;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.directory.SAFFileWriter;
import com.cysavan.android.gpulumera.util.AppUtil;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.ad.AdItem;
import com.elvaren.android.ad.AdManager;
import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.android.engine.settings.EngineSettings;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.view.CameraPreviewView;
import com.elvaren.base.ui.StampBuilder;
import com.elvaren.base.util.AssetReader;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraWorker {
    /**
     * checkVideoSupport matches this as a substring of the primary ABI, so both "armeabi-v7a" and
     * "arm64-v8a" pass. The same text is also the message of the error it emits.
     */
    private static final String VIDEO_SUPPORTED_CPU_ARM = "arm";
    /**
     * The keys below name the SharedPreferences entries that the toggle and cycle methods write
     * after computing each new value.
     */
    private static final String SHARED_PREFERENCE_IS_START_AT_CAMERA = "isStartAtCamera";
    private static final String SHARED_PREFERENCE_KEY_IS_PREVIEW_PICTURE = "isPreviewPicture2";
    private static final String SHARED_PREFERENCE_IS_BRIGHTNESS_VISIBLE = "isBrightnessVisible";
    private static final String SHARED_PREFERENCE_KEY_MGRID_TYPE = "mGridType";
    /**
     * This is a boolean switch read with a default of true, so flash modes are remembered unless
     * it has been stored as false.
     */
    private static final String PREFERENCE_FLASH_PRESAVE = "flash_save";
    /**
     * The camera facing id is appended to this prefix, giving one stored flash mode per camera:
     * "flash_0" for the back camera and "flash_1" for the front, using the Camera.CameraInfo
     * facing constants.
     */
    private static final String PREFERENCE_FLASH_PRESAVE_KEY = "flash_";
    private static final String PREFERENCE_TIMER = "timer";

    /**
     * This is the source of the CameraHelper that gives facing, flash support, orientation and the
     * camera itself. Some methods null-check it. Others, such as computeCollageLayout,
     * drawPreviewBitmap, mergeCollageImages, buildCapturedImage and saveImageToStorage,
     * dereference it directly, so they need a non-null preview view whose helper is set.
     */
    private CameraPreviewView cameraManager;

    public CameraWorker(CameraPreviewView cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * This pairs the ratio and the detected collage result into one EffectBinding without changing
     * either. The work runs on the computation scheduler and the result arrives on the main
     * thread.
     */
    public Single<CameraData.EffectBinding> prepareCollage(final PictureRatio pictureRatio, final DetectResult detectedResult) {
        return Single.<CameraData.EffectBinding>create(emitter -> {
            emitter.onSuccess(new CameraData.EffectBinding(pictureRatio, detectedResult));
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Non-video modes are returned unchanged. Video is allowed only when the device's primary ABI
     * contains "arm"; otherwise the Single fails.
     */
    public Single<CaptureMode> checkVideoSupport(final CaptureMode captureMode) {
        return Single.<CaptureMode>create(emitter -> {
            if (captureMode != CaptureMode.VIDEO) {
                emitter.onSuccess(captureMode);
            } else {
                String supportedABIS = "";
                try {
                    // Build.SUPPORTED_ABIS exists only from Lollipop (API 21) on, so older devices
                    // read Build.CPU_ABI; index 0 is the preferred ABI. If the lookup throws,
                    // supportedABIS stays empty, contains no "arm", and video is refused.
                    supportedABIS = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!supportedABIS.contains(VIDEO_SUPPORTED_CPU_ARM)) {
                    // The failure is a bare Throwable whose message is "arm", so subscribers can
                    // only tell it apart by that message or by reaching onError at all.
                    emitter.onError(new Throwable(VIDEO_SUPPORTED_CPU_ARM));
                } else {
                    emitter.onSuccess(captureMode);
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The stored and emitted value is the inverse of the argument, so passing true writes and
     * emits false. With null preferences the new value is still emitted but not kept.
     */
    public Single<Boolean> setPreviewPicture(final boolean isPreviewPicture, SharedPreferences sharedPref) {
        return Single.<Boolean>create(emitter -> {
            boolean result = !isPreviewPicture;

            if (sharedPref != null)
                sharedPref.edit().putBoolean(SHARED_PREFERENCE_KEY_IS_PREVIEW_PICTURE, result).apply();
            emitter.onSuccess(result);
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The front camera alternates OFF and TORCH, skipping AUTO. The back camera goes OFF, then
     * AUTO, then TORCH, then back to OFF. Any other current mode is kept as it is.
     */
    public Single<FlashMode> cycleFlashMode(final FlashMode currentFlashMode, SharedPreferences sharedPref) {
        return Single.<FlashMode>create(emitter -> {
            FlashMode newFlashMode = currentFlashMode;

            if (cameraManager != null) {
                if (cameraManager.getCameraHelper().getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (currentFlashMode == FlashMode.OFF) {
                        newFlashMode = FlashMode.TORCH;
                    } else if (currentFlashMode == FlashMode.TORCH) {
                        newFlashMode = FlashMode.OFF;
                    }
                } else {
                    if (currentFlashMode == FlashMode.OFF) {
                        newFlashMode = FlashMode.AUTO;
                    } else if (currentFlashMode == FlashMode.AUTO) {
                        newFlashMode = FlashMode.TORCH;
                    } else if (currentFlashMode == FlashMode.TORCH) {
                        newFlashMode = FlashMode.OFF;
                    }
                }

                // The chosen mode is saved by its enum ordinal under a key that includes the
                // current facing. Reordering the FlashMode constants would therefore change what
                // previously stored numbers mean.
                if (sharedPref != null && sharedPref.getBoolean(PREFERENCE_FLASH_PRESAVE, true)) {
                    sharedPref.edit().putInt(PREFERENCE_FLASH_PRESAVE_KEY + cameraManager.getCameraHelper().getCameraFacing(), newFlashMode.ordinal()).apply();
                }

                // The boolean from setFlashMode is not checked, so the cycled mode is emitted even
                // when the camera does not list it as supported and nothing was applied.
                setFlashMode(newFlashMode);
                emitter.onSuccess(newFlashMode);
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The mode is applied only when the helper reports a supported-modes list that contains the
     * mode's name. A null manager, a null helper or a null list all return false without touching
     * the camera.
     */
    public boolean setFlashMode(FlashMode flashMode) {
        if (cameraManager != null && cameraManager.getCameraHelper() != null && cameraManager.getCameraHelper().getSupportedFlashModes() != null && cameraManager.getCameraHelper().getSupportedFlashModes().contains(flashMode.getModeName())) {
            cameraManager.getCameraHelper().setFlashMode(flashMode.getModeName());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Timer seconds cycle 0, 3, 5, 10, 15 and then back to 0. With beautyOption set, 10 goes
     * straight to 0 and 15 is skipped. A value outside the cycle, such as 7, is kept unchanged but
     * still written to preferences.
     */
    public Single<Integer> cycleTimer(int timer, boolean beautyOption, SharedPreferences sharedPref) {
        return Single.<Integer>create(emitter -> {
            int nextTimer = timer;
            switch (timer) {
                case 0:
                    nextTimer = 3;
                    break;
                case 3:
                    nextTimer = 5;
                    break;
                case 5:
                    nextTimer = 10;
                    break;
                case 10:
                    if (!beautyOption) {
                        nextTimer = 15;
                    } else {
                        nextTimer = 0;
                    }
                    break;
                case 15:
                    nextTimer = 0;
                    break;
            }

            if (sharedPref != null) {
                sharedPref.edit().putInt(PREFERENCE_TIMER, nextTimer).apply();
            }

            emitter.onSuccess(nextTimer);
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * This works like setPreviewPicture: the argument is inverted, stored under the brightness key
     * when preferences exist, and the inverted value is emitted.
     */
    public Single<Boolean> toggleBrightnessVisible(final boolean currentVisible, SharedPreferences sharedPref) {
        return Single.<Boolean>create(emitter -> {
            boolean result = !currentVisible;

            if (sharedPref != null)
                sharedPref.edit().putBoolean(SHARED_PREFERENCE_IS_BRIGHTNESS_VISIBLE, result).apply();
            emitter.onSuccess(result);
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Grid types cycle 0, then 1, then -1, then back to 0. Any other value is stored and emitted
     * unchanged.
     */
    public Single<Integer> cycleGridType(int gridType, SharedPreferences sharedPref) {
        return Single.<Integer>create(emitter -> {
            int nextGridType = gridType;
            switch (gridType) {
                case 0:
                    nextGridType = 1;
                    break;
                case 1:
                    nextGridType = -1;
                    break;
                case -1:
                    nextGridType = 0;
                    break;
            }

            if (sharedPref != null)
                sharedPref.edit().putInt(SHARED_PREFERENCE_KEY_MGRID_TYPE, nextGridType).apply();
            emitter.onSuccess(nextGridType);
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void resetState() {
    }

    /**
     * This emits whether a capture may go ahead. When part of the camera chain is null, it fails
     * with an error that names the first missing link.
     */
    public Single<Boolean> verifyCaptureReady(Context context, final CaptureMode captureMode, final int timerSeconds) {
        return Single.<Boolean>create(emitter -> {
            boolean result = false;
            if (cameraManager != null && cameraManager.getCameraHelper() != null && cameraManager.getCameraHelper().getCamera() != null) {
                if (!captureMode.isVideo()) {
                    resetState();
                }

                // The readiness decision and the rotation snapshot below are taken only when no
                // self-timer delay is requested.
                if (timerSeconds == 0) {
                    // With no timer running and sampleMax not above sampleSize, the answer depends
                    // on the preview quality being NORMAL. If a timer is running, or sampleMax
                    // exceeds sampleSize, the result is true. For example, sampleMax 5 with
                    // sampleSize 3 takes the else branch and yields true.
                    if (!CameraAppState.isTimerRunning && CameraAppState.sampleMax <= CameraAppState.sampleSize) {
                        if (CameraAppState.previewQuality == CameraAppState.QualityLevel.NORMAL) {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                    try {
                        // Front-camera captures on devices matched by isSolPrimeDevice are allowed
                        // regardless of the checks above. If that check throws, the result
                        // computed so far stands.
                        if (cameraManager.getCameraHelper().isFrontCamera() && AppUtil.isSolPrimeDevice()) {
                            result = true;
                        }
                    } catch (Exception ignore) {
                    }

                    // captureCount is copied into captureRotation here. mergeCollageImages,
                    // adjustCapturedBitmaps and the overlay step of buildCapturedImage later read
                    // CameraAppState.captureRotation.
                    CameraAppState.captureRotation = CameraAppState.captureCount;
                    emitter.onSuccess(result);
                }
            } else {
                // The messages tell the links apart: a present helper means the camera inside it
                // is null; a missing helper means the helper itself is null.
                if (cameraManager != null) {
                    if (cameraManager.getCameraHelper() != null) {
                        emitter.onError(new Exception("camera is null"));
                    } else {
                        emitter.onError(new Exception("camera helper is null"));
                    }
                } else {
                    emitter.onError(new Exception("cameraManager is null"));
                }
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 무음촬영
     */
    public Single<CaptureData> captureMuted(final CameraPreviewView.CaptureFilter captureFilter, final int isMirrored) {
        return Single.create(emitter -> {
            // isFrontCam is true only when the front camera is active and
            // CameraAppState.isMirrored is set. If the facing check throws, it stays false.
            boolean isFrontCam = false;
            try {
                if (cameraManager.getCameraHelper().isFrontCamera()) {
                    isFrontCam = CameraAppState.isMirrored;
                }

            } catch (Exception ignore) {
            }
            // The capture call receives the debug flag, the caller's mirror argument, whether the
            // front camera is active, and the mirrored-front flag computed above.
            cameraManager.captureMuteMode(captureFilter, CameraAppState.isDebugMode, isMirrored, cameraManager.getCameraHelper().isFrontCamera(), isFrontCam);
        });
    }

    /**
     * This only starts a still capture. The JPEG bytes arrive through pictureCallback, not through
     * the emitter.
     */
    private void runCapture(final CameraPreviewView.CaptureFilter captureFilter, final Camera.PictureCallback pictureCallback, ObservableEmitter emitter) throws Exception {
        cameraManager.capture(captureFilter, pictureCallback);
    }

    public Observable captureProcessNew(final CameraPreviewView.CaptureFilter captureFilter, final Camera.PictureCallback pictureCallback) {
        // Each subscription starts one capture. Because this uses Observable.create, an exception
        // thrown by cameraManager.capture reaches the subscriber as onError.
        return Observable.create((ObservableOnSubscribe<Object>) emitter -> runCapture(captureFilter, pictureCallback, emitter));
    }

    public Single<CaptureData> decodeCapture(final byte[] data, final PictureRatio pictureRatio, final Bitmap previewBitmap) {
        // No scheduler is set, so decoding, resizing and cropping run on the subscribing thread.
        return Single.create(emitter -> {
            decodeCaptureData(data, previewBitmap, pictureRatio, emitter);
        });
    }

    /**
     * The steps are: decode the JPEG bytes, keep a debug copy if needed, check memory, wrap both
     * bitmaps in CaptureData marked not pre-rotated, and then resize and square-crop through
     * applyCollageRatio.
     */
    private void decodeCaptureData(byte[] data, Bitmap previewBitmap, PictureRatio pictureRatio, SingleEmitter emitter) throws Exception {
        Logger2.log("pelor 유음 create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
        Bitmap copyBitmap = null;
        Bitmap mainBitmap;
        CaptureData captureData = null;
        if (data != null && data.length != 0) {
            Logger2.log("pelor 유음 change bytes -> bitmap " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
            try {
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bitmap is decoded as mutable because later steps, such as buildCapturedImage
                // drawing the overlay onto the main bitmap, build a Canvas on it, and Canvas needs
                // a mutable bitmap.
                options.inMutable = true;
                mainBitmap = BitmapFactory.decodeStream(is, null, options);

                if (CameraAppState.isDebugMode) {
                    // The debug copy is taken before any resizing or cropping, so that
                    // applyCollageRatio puts both bitmaps through the same size limit and the same
                    // square crop.
                    copyBitmap = mainBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                // The check uses 4 bytes per pixel, matching the ARGB_8888 layout used for the
                // copy and the cropped bitmaps.
                AppUtil.checkBitmapFitsInMemory(mainBitmap.getWidth(), mainBitmap.getHeight(), 4);
                // checkBitmapPair frees the debug copy when the main bitmap is missing. The
                // NullPointerException thrown here is caught just below and passed to the emitter
                // as an error.
                if (!checkBitmapPair(copyBitmap, mainBitmap)){
                    Crashlytics.logException(new Throwable("checkPreConditionBitmap false"));
                    throw new NullPointerException();
                }

                captureData = new CaptureData(copyBitmap, mainBitmap, previewBitmap);
                // Marking the capture as not pre-rotated makes buildCapturedImage rotate and
                // filter it, and makes adjustCapturedBitmaps use the screen-ratio crop rather than
                // screen-size targets.
                captureData.preRotated = false;

                captureData = applyCollageRatio(pictureRatio, captureData, previewBitmap);
            } catch (Exception e) {
                emitter.onError(e);
            }
            emitter.onSuccess((Object) captureData);
        } else {
            emitter.onSuccess((Object) null);
        }
    }

    /**
     * This returns false only when the main bitmap is null, and in that case it also recycles a
     * live copy so its memory is released. A non-null main bitmap returns true whatever the copy
     * holds.
     */
    public boolean checkBitmapPair(Bitmap copyBitmap, Bitmap mainBitmap) {
        if (mainBitmap == null) {
            if (copyBitmap != null && !copyBitmap.isRecycled()) {
                copyBitmap.recycle();
            }
            return false;
        }
        return true;
    }

    /**
     * Both bitmaps first pass through resizeBitmapToLimit, which may recycle them and return new
     * ones. For PIC_1X1 they are then centre-cropped to a square whose side is the shorter
     * dimension. Other ratios keep the resized bitmaps as they are.
     */
    public CaptureData applyCollageRatio(PictureRatio pictureRatio, CaptureData captureData, Bitmap previewBitmap) {
        Bitmap resizedCopyBitmap = resizeBitmapToLimit(captureData.copyBitmap);
        Bitmap resizedMainBitmap = resizeBitmapToLimit(captureData.mainBitmap);
        // If the resized main bitmap is missing or already recycled, no crop happens and the
        // incoming CaptureData is returned as it is.
        if (resizedMainBitmap != null && !resizedMainBitmap.isRecycled()) {
            if (pictureRatio == PictureRatio.PIC_1X1) {
                int newLength;
                // For a landscape bitmap, half the excess width is trimmed from each side. For
                // example, 4000x3000 gives newLength 500, the source columns 500 to 3500, and a
                // 3000x3000 result.
                if (resizedMainBitmap.getWidth() > resizedMainBitmap.getHeight()) {
                    newLength = (int) ((resizedMainBitmap.getWidth() - resizedMainBitmap.getHeight()) / 2f);

                    // The copy is cut with the main bitmap's newLength. The copy is a duplicate of
                    // the main bitmap and went through the same resize, so both have the same
                    // dimensions.
                    if (resizedCopyBitmap != null && !resizedCopyBitmap.isRecycled()) {
                        Bitmap croppedCopyBitmap = Bitmap.createBitmap(resizedCopyBitmap.getHeight(), resizedCopyBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(croppedCopyBitmap);
                        Rect srcRect = new Rect(newLength, 0, resizedCopyBitmap.getWidth() - newLength, resizedCopyBitmap.getHeight());
                        Rect dstRect = new Rect(0, 0, croppedCopyBitmap.getWidth(), croppedCopyBitmap.getHeight());
                        canvas.drawBitmap(resizedCopyBitmap, srcRect, dstRect, null);
                        // The resized bitmap is recycled as soon as its square version exists, so
                        // two full-size bitmaps per image are not kept at once.
                        resizedCopyBitmap.recycle();
                        resizedCopyBitmap = croppedCopyBitmap;
                    }

                    Bitmap croppedMainBitmap = Bitmap.createBitmap(resizedMainBitmap.getHeight(), resizedMainBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(croppedMainBitmap);
                    Rect srcRect = new Rect(newLength, 0, resizedMainBitmap.getWidth() - newLength, resizedMainBitmap.getHeight());
                    Rect dstRect = new Rect(0, 0, croppedMainBitmap.getWidth(), croppedMainBitmap.getHeight());
                    canvas.drawBitmap(resizedMainBitmap, srcRect, dstRect, null);
                    resizedMainBitmap.recycle();
                    resizedMainBitmap = croppedMainBitmap;
                } else {
                    // For a portrait or square bitmap, half the excess height is trimmed from the
                    // top and the bottom. For example, 3000x4000 keeps rows 500 to 3500. A square
                    // bitmap gives newLength 0 and is redrawn at the same size.
                    newLength = (int) ((resizedMainBitmap.getHeight() - resizedMainBitmap.getWidth()) / 2f);

                    if (resizedCopyBitmap != null && !resizedCopyBitmap.isRecycled()) {
                        Bitmap croppedCopyBitmap = Bitmap.createBitmap(resizedCopyBitmap.getWidth(), resizedCopyBitmap.getWidth(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(croppedCopyBitmap);
                        Rect srcRect = new Rect(0, newLength, resizedCopyBitmap.getWidth(), resizedCopyBitmap.getHeight() - newLength);
                        Rect dstRect = new Rect(0, 0, croppedCopyBitmap.getWidth(), croppedCopyBitmap.getHeight());
                        canvas.drawBitmap(resizedCopyBitmap, srcRect, dstRect, null);
                        resizedCopyBitmap.recycle();
                        resizedCopyBitmap = croppedCopyBitmap;
                    }

                    Bitmap croppedMainBitmap = Bitmap.createBitmap(resizedMainBitmap.getWidth(), resizedMainBitmap.getWidth(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(croppedMainBitmap);
                    Rect srcRect = new Rect(0, newLength, resizedMainBitmap.getWidth(), resizedMainBitmap.getHeight() - newLength);
                    Rect dstRect = new Rect(0, 0, croppedMainBitmap.getWidth(), croppedMainBitmap.getHeight());
                    canvas.drawBitmap(resizedMainBitmap, srcRect, dstRect, null);
                    resizedMainBitmap.recycle();
                    resizedMainBitmap = croppedMainBitmap;
                }
            }

            // A fresh CaptureData is built because the old one still refers to bitmaps that may
            // have been recycled above. The preRotated flag is carried over, and the preview
            // bitmap is passed through unchanged.
            CaptureData newCaptureData = new CaptureData(resizedCopyBitmap, resizedMainBitmap, previewBitmap);
            newCaptureData.preRotated = captureData.preRotated;
            return newCaptureData;
        }
        return captureData;
    }

    /**
     * CameraAppState.cameraWidth is used as the index of the current cell in detectResult.rects.
     * The method returns null when there is no result, no rect list, the index is out of range, or
     * any exception is caught.
     */
    public CollageLayout computeCollageLayout(DetectResult detectResult, PictureSize pictureSize, Point cameraSize, int previewWidth, int previewHeight) {
        try {
            if (detectResult != null && detectResult.rects != null && CameraAppState.cameraWidth < detectResult.rects.size()) {
                float pWidth = 1.0f * pictureSize.getWidth();
                float pHeight = 1.0f * pictureSize.getHeight();

                float layoutRatio = pWidth / pHeight;

                RectF rect = detectResult.rects.get(CameraAppState.cameraWidth);

                // The cell's aspect ratio is rect.width times scale divided by rect.height; the
                // two factors of 100 cancel. For a 0.5 by 0.5 cell with scale 1, viewRatio is 1.
                float width = rect.width() * (detectResult.scale * 100.0f);
                float height = rect.height() * 100.0f;
                float viewRatio = width / height;

                int findX = 0;
                int findY = 0;
                int findWidth = pictureSize.getWidth();
                int findHeight = pictureSize.getHeight();

                // The 0.001 tolerance treats nearly equal ratios as equal and keeps the full
                // picture. For a 3000x4000 picture (ratio 0.75) and viewRatio 1, the cell is
                // wider, so findY = 4000 - 3000/1 = 1000 and findHeight is 3000.
                if (viewRatio > (layoutRatio + 0.001f)) {
                    findY = (int) (pictureSize.getHeight() - (pictureSize.getWidth() / viewRatio));
                    findWidth = pictureSize.getWidth();
                    findHeight = pictureSize.getHeight() - findY;
                } else if (viewRatio < (layoutRatio - 0.001f)) {
                    findX = (int) (pictureSize.getWidth() - (pictureSize.getHeight() * viewRatio));
                    findWidth = pictureSize.getWidth() - findX;
                    findHeight = pictureSize.getHeight();
                }

                // Without a given camera size, one is derived so that the cell covers exactly the
                // trimmed area. For example, findWidth 3000 with rect.width 0.5 gives x 6000. The
                // derived size is then passed to ImageUtils.clampPictureSize.
                if (cameraSize == null) {
                    cameraSize = new Point((int) (findWidth / rect.width()), (int) (findHeight / rect.height()));
                    ImageUtils.clampPictureSize(cameraSize);
                }

                // Half of each trimmed amount becomes the offset, so the kept region is centred.
                // This is also why the source rect is inset by the offset on both sides.
                int offsetX = findX / 2;
                int offsetY = findY / 2;

                Rect sourceRect = new Rect();
                Rect targetRect = new Rect();

                if (cameraManager.getCameraHelper().isFrontCamera()) {
                    sourceRect.set(offsetX, offsetY, previewWidth - offsetX, previewHeight - offsetY);

                    // front camera: mirror the horizontal coordinates
                    targetRect.set(
                            (int) (cameraSize.x * (1 - rect.right)),
                            (int) (cameraSize.y * rect.top),
                            (int) (cameraSize.x * (1 - rect.left)),
                            (int) (cameraSize.y * rect.bottom));
                } else {
                    sourceRect.set(offsetX, offsetY, previewWidth - offsetX, previewHeight - offsetY);
                    // The cell's fractional edges are scaled to camera pixels. With left 0, right
                    // 0.5 and cameraSize.x 6000, the back camera targets columns 0 to 3000. The
                    // front branch above mirrors this to 3000 to 6000.
                    targetRect.set(
                            (int) (cameraSize.x * rect.left),
                            (int) (cameraSize.y * rect.top),
                            (int) (cameraSize.x * rect.right),
                            (int) (cameraSize.y * rect.bottom));
                }
                Logger2.debug("marnie targetX : " + (int) (cameraSize.x * rect.left) + " / " + rect.left + " / " + cameraSize.x);
                // The layout keeps the cell rect, both rects, the camera size and the offsets, so
                // drawCollage and drawPreviewBitmap use one consistent placement.
                return new CollageLayout(rect, sourceRect, targetRect, cameraSize, offsetX, offsetY);
            }

        } catch (Exception e) {
            Logger2.log("collague error : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * This draws the main bitmap's source region into the cell on the collage canvas. In debug
     * mode it also draws the copy onto its own canvas, using the same rects, so the two collages
     * line up.
     */
    public void drawCollage(CaptureData captureData, CollageLayout collageLayout, Canvas canvas, Canvas copyCanvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // Bitmap filtering smooths the scaling from source rect to target rect; dithering is
        // turned off.
        paint.setFilterBitmap(true);
        paint.setDither(false);

        canvas.drawBitmap(captureData.mainBitmap, collageLayout.getSourceRect(), collageLayout.getTargetRect(), paint);

        if (CameraAppState.isDebugMode && captureData.copyBitmap != null && !captureData.copyBitmap.isRecycled()) {
            copyCanvas.drawBitmap(captureData.copyBitmap, collageLayout.getSourceRect(), collageLayout.getTargetRect(), paint);
        }
    }

    /**
     * The source bitmap is recycled at the end in both branches, so the caller hands over
     * ownership and must not use it afterwards.
     */
    public void drawPreviewBitmap(Canvas previewCanvas, Bitmap sourceBitmap, CollageLayout collageLayout) {
        if (cameraManager.getCameraHelper().isFrontCamera()) {
            Matrix matrix = new Matrix();
            // A rotation of 0 is the identity, so rotatedBitmap has the source's pixels in the
            // same orientation before the mirror step.
            matrix.setRotate(0.0f);
            Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            Logger2.log("marnie 0");

            // flip horizontally
            Matrix newMatrix = new Matrix();
            Bitmap workingBitmap;
            Bitmap mutableBitmap;
            workingBitmap = Bitmap.createBitmap(rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            mutableBitmap = workingBitmap;
            Canvas cv = new Canvas(mutableBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Scaling by -1 on x about the horizontal centre maps each column x to width - x,
            // which mirrors the image left to right to match the front-camera target rect
            // mirroring in computeCollageLayout.
            newMatrix.setScale(-1, 1, mutableBitmap.getWidth() / 2, mutableBitmap.getHeight() / 2);
            cv.drawBitmap(rotatedBitmap, newMatrix, paint);
            previewCanvas.drawBitmap(mutableBitmap, collageLayout.getSourceRect(), collageLayout.getTargetRect(), null);
            // Both temporary bitmaps are recycled right after the single draw that uses them.
            if (rotatedBitmap != null && !rotatedBitmap.isRecycled())
                rotatedBitmap.recycle();

            if (mutableBitmap != null && !mutableBitmap.isRecycled()) {
                mutableBitmap.recycle();
            }
        } else {
            previewCanvas.drawBitmap(sourceBitmap, collageLayout.getSourceRect(), collageLayout.getTargetRect(), null);
        }

        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
    }

    /**
     * Each bitmap is handed to an ImageNativeLibrary and then recycled, and the results are read
     * back later with takeBitmap. The picked bitmap is stretched over the rotated main bitmap. On
     * any exception, the error is logged and null is returned.
     */
    public CaptureData mergeCollageImages(Bitmap copyBitmap, Bitmap mainBitmap, Bitmap pickedBitmap) {
        try {
            ImageNativeLibrary mainImageNativeLibrary = new ImageNativeLibrary(mainBitmap);
            Logger2.log("COLLAGUE drawBitmap 1111");
            if (mainBitmap != null && !mainBitmap.isRecycled())
                mainBitmap.recycle();

            ImageNativeLibrary pickedImageNativeLibrary = null;
            if (pickedBitmap != null && !pickedBitmap.isRecycled()) {
                pickedImageNativeLibrary = new ImageNativeLibrary(pickedBitmap);
                pickedBitmap.recycle();
            }

            Logger2.log("collagueorigin post " + (copyBitmap != null) + " " + (copyBitmap != null && !copyBitmap.isRecycled()));
            ImageNativeLibrary mirroredLibrary = null;
            // A library object for the copy is made only in debug mode with a live copy. Otherwise
            // the returned CaptureData carries the copyBitmap argument as it was passed in.
            if (CameraAppState.isDebugMode && copyBitmap != null && !copyBitmap.isRecycled()) {
                mirroredLibrary = new ImageNativeLibrary(copyBitmap);
                copyBitmap.recycle();
            }


            Logger2.log("COLLAGUE drawBitmap 2222");
            BaseUtil.freeMemory();

            Logger2.log("COLLAGUE drawBitmap 3333");
            // The front and back cameras use opposite turn directions for the same
            // captureRotation. Front uses counter-clockwise for 90 and clockwise for 270; back
            // does the reverse. 180 is the same for both. A value outside 0, 90, 180 and 270
            // leaves the images unrotated.
            if (cameraManager.getCameraHelper().isFrontCamera()) {
                if (CameraAppState.captureRotation != 0) {
                    if (CameraAppState.captureRotation == 90) {
                        mainImageNativeLibrary.rotateCcw90();
                        if (mirroredLibrary != null)
                            mirroredLibrary.rotateCcw90();
                        if (pickedImageNativeLibrary != null) {
                            pickedImageNativeLibrary.rotateCcw90();
                        }
                    } else if (CameraAppState.captureRotation == 180) {
                        mainImageNativeLibrary.rotate180();
                        if (mirroredLibrary != null)
                            mirroredLibrary.rotate180();

                        if (pickedImageNativeLibrary != null) {
                            pickedImageNativeLibrary.rotate180();
                        }
                    } else if (CameraAppState.captureRotation == 270) {
                        mainImageNativeLibrary.rotateCw90();
                        if (mirroredLibrary != null)
                            mirroredLibrary.rotateCw90();
                        if (pickedImageNativeLibrary != null) {
                            pickedImageNativeLibrary.rotateCw90();
                        }
                    }
                }

                // Horizontal flipping applies only to the front camera with
                // CameraAppState.isMirrored set. It is done after rotation, to all three images
                // alike.
                if (CameraAppState.isMirrored) {
                    mainImageNativeLibrary.flipHorizontal();
                    if (mirroredLibrary != null)
                        mirroredLibrary.flipHorizontal();
                    if (pickedImageNativeLibrary != null) {
                        pickedImageNativeLibrary.flipHorizontal();
                    }
                }
            } else {
                if (CameraAppState.captureRotation != 0) {
                    if (CameraAppState.captureRotation == 90) {
                        mainImageNativeLibrary.rotateCw90();
                        if (mirroredLibrary != null)
                            mirroredLibrary.rotateCw90();
                        if (pickedImageNativeLibrary != null) {
                            pickedImageNativeLibrary.rotateCw90();
                        }
                    } else if (CameraAppState.captureRotation == 180) {
                        mainImageNativeLibrary.rotate180();
                        if (mirroredLibrary != null)
                            mirroredLibrary.rotate180();
                        if (pickedImageNativeLibrary != null) {
                            pickedImageNativeLibrary.rotate180();
                        }
                    } else if (CameraAppState.captureRotation == 270) {
                        mainImageNativeLibrary.rotateCcw90();
                        if (mirroredLibrary != null)
                            mirroredLibrary.rotateCcw90();
                        if (pickedImageNativeLibrary != null) {
                            pickedImageNativeLibrary.rotateCcw90();
                        }
                    }
                }
            }

            Logger2.log("COLLAGUE drawBitmap 4444");
            // The bitmaps are taken back only after every rotation, so a 90 or 270 turn has
            // already swapped width and height before the picked image is drawn onto the result.
            mainBitmap = mainImageNativeLibrary.takeBitmap();
            if (mirroredLibrary != null)
                copyBitmap = mirroredLibrary.takeBitmap();


            if (pickedImageNativeLibrary != null) {
                Bitmap tmp = pickedImageNativeLibrary.takeBitmap();
                if (tmp != null) {
                    Canvas canvas = new Canvas(mainBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // A null source rect draws the whole picked image, stretched to the main
                    // bitmap's full bounds.
                    canvas.drawBitmap(tmp, null, new Rect(0, 0, mainBitmap.getWidth(), mainBitmap.getHeight()), paint);

                    if (tmp != null && !tmp.isRecycled()) {
                        tmp.recycle();
                    }
                }
            }

            // The preview slot is null because merging works only on the captured and picked
            // images.
            return new CaptureData(copyBitmap, mainBitmap, null);
        } catch (Exception e) {
            Logger2.log("pelor collague post error : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A bitmap within EngineBase.lowerBound on both sides is returned as the same object. A larger
     * one is recycled and replaced by a scaled bitmap, so callers must drop their old reference.
     */
    private Bitmap resizeBitmapToLimit(Bitmap sourceBitmap) {
        if (sourceBitmap == null) return null;

        Logger2.log("GGGG checkNResizeBitmap resized bitmap before " + sourceBitmap.getWidth() + " " + sourceBitmap.getHeight() + " MAX PIC SIZE " + EngineBase.deviceLevel + " MAX_RESIZE_SIZE " + EngineBase.lowerBound);
        int maxSize = EngineBase.lowerBound;
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();

        if (width <= maxSize && height <= maxSize) {
            return sourceBitmap;
        }

        // The scaled side aims at 0.703125 of the limit rather than at the limit itself. For a
        // lowerBound of 4096, that target is 2880.
        int expectSize = (int) (maxSize * 0.703125f);

        float ratio = 1.0f;
        // The ratio comes from the width when the width is over the limit, and otherwise from the
        // height. With a limit of 4096, 5000x3750 becomes 2880x2160, and 3000x5000 becomes
        // 1728x2880.
        if (width > maxSize) {
            ratio = expectSize / (float) width;
        } else {
            ratio = expectSize / (float) height;
        }

        float newWidth = width * ratio;
        float newHeight = height * ratio;
        Logger2.log("GGGG checkNResizeBitmap resized bitmap before " + width + " " + height + " after : " + newWidth + " " + newHeight);

        // The source is recycled right after being passed to the native library, before scaling.
        // The scaled result is read back with takeBitmap.
        ImageNativeLibrary imageNativeLibrary = new ImageNativeLibrary(sourceBitmap);
        sourceBitmap.recycle();

        BaseUtil.freeMemory();
        imageNativeLibrary.scaleBitmap((int) newWidth, (int) newHeight, ImageNativeLibrary.ScaleType.BilinearInterpolation);

        sourceBitmap = imageNativeLibrary.takeBitmap();
        Logger2.log("GGGG checkNResizeBitmap resized bitmap result " + (sourceBitmap != null));

        return sourceBitmap;
    }

    /**
     * A source smaller than the target in both dimensions is returned as the same object. Callers
     * such as adjustCapturedBitmaps compare references to decide whether to recycle.
     */
    private Bitmap cropBitmapCenter(Bitmap source, int targetWidth, int targetHeight) {
        if (source == null) return null;
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        if (sourceWidth < targetWidth && sourceHeight < targetHeight) {
            return source;
        }

        int x = 0;
        int y = 0;
        int width = targetWidth;
        int height = targetHeight;
        // Each dimension that exceeds the target is offset by half the excess. For example, a
        // 4000x3000 source with a 3000x3000 target starts at x 500 and y 0.
        if (sourceWidth > targetWidth) {
            x = (sourceWidth - targetWidth) / 2;
        }

        if (sourceHeight > targetHeight) {
            y = (sourceHeight - targetHeight) / 2;
        }

        if (targetWidth > sourceWidth) {
            width = sourceWidth;
        }

        if (targetHeight > sourceHeight) {
            width = (int) (sourceWidth / ((float) targetHeight / sourceHeight));
            height = sourceHeight;
        }

        return Bitmap.createBitmap(source, x, y, width, height);
    }

    /**
     * 중앙 기준으로 잘라낼 영역의 좌표를 계산한다.
     */
    private Rect computeCropRect(Bitmap bitmap, int targetWidth, int targetHeight) {
        if (bitmap == null) return null;

        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        // A bitmap smaller than the target in both dimensions gets its full bounds as the rect.
        if (sourceWidth < targetWidth && sourceHeight < targetHeight) {
            return new Rect(0, 0, sourceWidth, sourceHeight);
        }

        int x = 0;
        int y = 0;
        int width = targetWidth;
        int height = targetHeight;
        if (sourceWidth > targetWidth) {
            x = (sourceWidth - targetWidth) / 2;
        }

        if (sourceHeight > targetHeight) {
            y = (sourceHeight - targetHeight) / 2;
        }

        if (targetWidth > sourceWidth) {
            width = sourceWidth;
        }

        if (targetHeight > sourceHeight) {
            width = (int) (sourceWidth * ((float) targetHeight / sourceHeight));
            height = sourceHeight;
        }

        Logger2.log("Osric : " + x + " / " + y + " / " + width + " / " + height + " / " + sourceWidth + " / " + sourceHeight);
        return new Rect(x, y, width, height);
    }

    /**
     * 비트맵을 회전한다.
     */
    private Bitmap rotateBitmap(Bitmap source, int rotation, boolean isFrontCamera) {
        if (source == null || source.isRecycled()) return null;

        // A front capture without EngineSettings.isMirrored is rotated and then mirrored left to
        // right. Any other capture is only rotated. The source itself is not recycled here.
        if (isFrontCamera && !EngineSettings.isMirrored) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

            Matrix newMatrix = new Matrix();
            Bitmap workingBitmap = Bitmap.createBitmap(rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap mutableBitmap = workingBitmap;
            Canvas cv = new Canvas(mutableBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            newMatrix.setScale(-1, 1, mutableBitmap.getWidth() / 2, mutableBitmap.getHeight() / 2);
            cv.drawBitmap(rotatedBitmap, newMatrix, paint);

            // Only the intermediate rotated bitmap is recycled; the mirrored one is returned.
            if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
                rotatedBitmap.recycle();
            }
            return workingBitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
    }

    /**
     * Only PIC_FULL is cropped. Every other ratio returns true with the bitmaps untouched, and
     * null data returns false.
     */
    public boolean adjustCapturedBitmaps(PictureRatio pictureRatio, CaptureData captureData) {
        if (captureData == null) return false;

        if (pictureRatio == PictureRatio.PIC_FULL) {
            double screenWidth = CameraAppState.screenSize.x;
            // The ratio compares the screen height plus beautyLevel with (int)(screen width times
            // 1.7777...). For a 1080x2280 screen and beautyLevel 0, this gives 2280 / 1920 =
            // 1.1875.
            float ratio = (float) (CameraAppState.screenSize.y + CameraAppState.beautyLevel) / (int) (screenWidth * 1.77777777777778);

            if (captureData.mainBitmap != null && !captureData.mainBitmap.isRecycled()) {
                int newWidth = 0;
                int newHeight = 0;
                // A pre-rotated bitmap is cropped to the screen size in its own orientation. A raw
                // one is widened by the ratio and shortened by it: with ratio 1.1875, 4000x3000
                // gives a 4750x2526 target, and cropBitmapCenter keeps 4000x2526 starting at y
                // 237.
                if (captureData.preRotated) {
                    if (captureData.mainBitmap.getHeight() > captureData.mainBitmap.getWidth()) {
                        newWidth = CameraAppState.screenSize.x;
                        newHeight = CameraAppState.screenSize.y;
                    } else {
                        newWidth = CameraAppState.screenSize.y;
                        newHeight = CameraAppState.screenSize.x;
                    }
                } else {
                    newWidth = (int) (captureData.mainBitmap.getWidth() * ratio);
                    newHeight = (int) (captureData.mainBitmap.getHeight() / ratio);
                }

                Bitmap croppedMainBitmap = cropBitmapCenter(captureData.mainBitmap, newWidth, newHeight);

                // For a pre-rotated capture, the overlay is turned by
                // CameraAppState.captureRotation, drawn into the cropped bitmap, then recycled and
                // set to null. buildCapturedImage checks overlayBitmap for null, so this stops the
                // overlay from being drawn a second time.
                if (captureData.preRotated) {
                    if (captureData.overlayBitmap != null && !captureData.overlayBitmap.isRecycled()) {
                        if (croppedMainBitmap != null && !croppedMainBitmap.isRecycled()) {
                            Canvas canvas = new Canvas(croppedMainBitmap);
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            captureData.overlayBitmap = rotateBitmap(captureData.overlayBitmap, CameraAppState.captureRotation, cameraManager.getCameraHelper().isFrontCamera());
                            Rect target = computeCropRect(croppedMainBitmap, newWidth, newHeight);
                            canvas.drawBitmap(captureData.overlayBitmap, null, target, paint);
                            captureData.overlayBitmap.recycle();
                            captureData.overlayBitmap = null;
                        }
                    }
                }

                // cropBitmapCenter returns the same object when no crop is needed. This reference
                // check avoids recycling the bitmap that is still in use.
                if (croppedMainBitmap != captureData.mainBitmap) {
                    captureData.mainBitmap.recycle();
                    captureData.mainBitmap = croppedMainBitmap;
                }
            }

            // The debug copy gets the same target arithmetic from its own dimensions but no
            // overlay, so it stays a crop of the unmarked capture.
            if (captureData.copyBitmap != null && !captureData.copyBitmap.isRecycled()) {
                int newWidth = 0;
                int newHeight = 0;
                if (captureData.preRotated) {
                    if (captureData.copyBitmap.getHeight() > captureData.copyBitmap.getWidth()) {
                        newWidth = CameraAppState.screenSize.x;
                        newHeight = CameraAppState.screenSize.y;
                    } else {
                        newWidth = CameraAppState.screenSize.y;
                        newHeight = CameraAppState.screenSize.x;
                    }
                } else {
                    newWidth = (int) (captureData.copyBitmap.getWidth() * ratio);
                    newHeight = (int) (captureData.copyBitmap.getHeight() / ratio);
                }

                Bitmap croppedCopyBitmap = cropBitmapCenter(captureData.copyBitmap, newWidth, newHeight);
                if (croppedCopyBitmap != captureData.copyBitmap) {
                    captureData.copyBitmap.recycle();
                    captureData.copyBitmap = croppedCopyBitmap;
                }
            }
        }

        return true;
    }

    /**
     * This runs buildCapturedImage on the computation scheduler and emits the finished bitmap on
     * the main thread.
     */
    public Single<Bitmap> createCapturedImage(final boolean isOneShotOrCollage, final CaptureData captureData, final AdjustShader adjustShader) {
        return Single.<Bitmap>create(emitter -> {
            buildCapturedImage(captureData, isOneShotOrCollage, adjustShader, emitter);
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void buildCapturedImage(CaptureData captureData, boolean isOneShotOrCollage, AdjustShader adjustShader, SingleEmitter emitter) throws Exception {
        int captureRotation = EngineSettings.captureRotation;
        boolean isMirrored = CameraAppState.isMirrored;
        Bitmap result = null;
        Logger2.trace("trace crash createCapturedImage0");
        boolean isFrontCamera = cameraManager.getCameraHelper().isFrontCamera();

        // Rotation and filtering are skipped for captures marked pre-rotated and, regardless of
        // that flag, for front captures on devices matched by isSolPrimeDevice.
        boolean needRotated = captureData.preRotated;
        try {
            if (isFrontCamera && AppUtil.isSolPrimeDevice()) {
                needRotated = true;
            }
        } catch (Exception ignore) {

        }
        if (!isOneShotOrCollage && !needRotated) {
            // This switch turns the engine rotation into the bitmap rotation: back cameras add 90
            // and front cameras add 270, modulo 360. For example, a front camera at 90 gives 0,
            // and a back camera at 270 gives 0. Values other than 0, 90, 180 and 270 are kept as
            // they are.
            switch (captureRotation) {
                case 0: {
                    captureRotation = isFrontCamera ? 270 : 90;
                }
                break;
                case 90: {
                    captureRotation = isFrontCamera ? 0 : 180;
                }
                break;
                case 180: {
                    captureRotation = isFrontCamera ? 90 : 270;
                }
                break;
                case 270: {
                    captureRotation = isFrontCamera ? 180 : 0;
                }
                break;
            }

            // Mirroring starts from CameraAppState.isMirrored and is also switched on for the
            // front camera when the engine is mirrored. It is never switched off here.
            if (isFrontCamera && EngineSettings.isMirrored) {
                isMirrored = true;
            }

            // Models whose sensor the code flags as flipped get an extra half turn. For example, a
            // front camera at engine rotation 0 goes from 270 to 90.
            if (isFrontCamera && AppUtil.isFrontCameraFlipModel()) {
                captureRotation += 180;
                captureRotation %= 360;
            }

            if (!isFrontCamera && AppUtil.isBackCameraFlipModel()) {
                captureRotation += 180;
                captureRotation %= 360;
            }
        }

        Logger2.trace("trace crash createCapturedImage1 : " + needRotated + " / " + isOneShotOrCollage);
        if (!needRotated && !isOneShotOrCollage) {
            // The filtered, rotated result replaces mainBitmap in the CaptureData, so later
            // readers see the processed image.
            result = ImageUtils.applyFilterToBitmap(captureData.mainBitmap, captureRotation, isFrontCamera, isMirrored, adjustShader);
            captureData.mainBitmap = result;
        } else {
            Logger2.log("SaveTaskConshot isOneShotMute or collague ");
            result = captureData.mainBitmap;
        }

        Logger2.trace("trace crash createCapturedImage2 : " + (captureData.overlayBitmap == null));
        if (captureData.overlayBitmap != null) {
            Bitmap tmpBitmap = null;
            // For one-shot or collage captures, the overlay is drawn as it is. Otherwise it is
            // rotated with CameraAppState.captureRotation, not the local rotation computed above.
            if (isOneShotOrCollage) {
                tmpBitmap = captureData.overlayBitmap;
            } else {
                tmpBitmap = ImageUtils.rotateBitmap(captureData.overlayBitmap, CameraAppState.captureRotation, isFrontCamera);
            }
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(tmpBitmap, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);

            // In the one-shot or collage case, tmpBitmap and the overlay are the same object. The
            // isRecycled checks keep the second recycle from running on an already recycled
            // bitmap.
            if (!tmpBitmap.isRecycled()) {
                tmpBitmap.recycle();
            }

            if (!captureData.overlayBitmap.isRecycled()) {
                captureData.overlayBitmap.recycle();
            }
        }

        Logger2.trace("trace crash createCapturedImage3");
        emitter.onSuccess(result);
    }

    /**
     * No scheduler is applied, so all file, document and MediaStore I/O runs on the subscribing
     * thread.
     */
    public Single<CameraData.UriPair> saveCapturedImage(final Context context, final MessageHandler messageHandler,
                                                            final long imageNum, final Bitmap originBitmap, final Bitmap copyBitmap, final boolean isLastTakenMedia,
                                                            final Location location, final PictureSize pictureSize,
                                                            final boolean isOneShotOrCollage, final boolean isExternalIntent
                                                            ) {
        return Single.create(emitter -> saveImageToStorage(context, messageHandler, imageNum, isExternalIntent,
                isOneShotOrCollage, isLastTakenMedia, originBitmap, location, copyBitmap, pictureSize, emitter));
    }

    /**
     * 이미지 최종 저장
     */
    private void saveImageToStorage(Context context, MessageHandler messageHandler,
                                    long imageNum, boolean isExternalIntent,
                                    boolean isOneShotOrCollage, boolean isLastTakenMedia,
                                    Bitmap originBitmap, Location location, Bitmap copyBitmap,
                                    PictureSize pictureSize, SingleEmitter emitter) throws Exception {
        // Saving has four stages: work out the date stamp, optionally save a debug original,
        // insert the stamp into copyBitmap, then write copyBitmap as JPEG to the first destination
        // that opens.
        ImageSaver imageSaver = ImageSaver.init(context, messageHandler);

        Uri originUri = null;

        LogoDateStamp.LogoSaveInfo logoSaveInfo = null;
        StampBuilder.StampDrawable logoData = null;
        try {
            LogoDateStamp logoDateStamp = LogoDateStamp.getInstance(context);
            logoSaveInfo = logoDateStamp.getSaveInfo();
            logoData = null;
            // With auto-save on and a non-negative result code, the stamp item at that index is
            // applied and marked as tagged. Otherwise the save info is cleared. Exceptions here
            // are only logged, so saving continues without a stamp.
            if (CameraAppState.lastResultCode > -1 && CameraAppState.isAutoSave) {
                if (logoDateStamp != null && logoDateStamp.getStampItems() != null && logoDateStamp.getStampItems().size() > CameraAppState.lastResultCode) {
                    logoData = (StampBuilder.StampDrawable) logoDateStamp.getStampItems().get(CameraAppState.lastResultCode);
                }

                if (logoData != null) {
                    logoSaveInfo.setDate(logoData);
                    logoSaveInfo.setTagged(true);
                }
            } else {
                logoSaveInfo.setDate(null);
                logoSaveInfo.setTagged(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        if (logoSaveInfo != null) {
            // logoData is taken again from the save info. If the index was out of range and
            // setDate was not called, the save info's previous date is used. After the else
            // branch, the date is null and no stamp is inserted.
            logoData = logoSaveInfo.getDate();
        }

        boolean isFrontCamera = cameraManager.getCameraHelper().isFrontCamera();
        // The helper's orientation is used only for the rotated debug original below.
        int captureRotation = cameraManager.getCameraHelper().getOrientation();
        String mFileName = ImageSaver.formatImageName(imageNum);
        String mUriFileName = mFileName + ".jpg";

        String mFilePath = CameraAppState.videoSavePath;

        // For an external request, the destination is the caller's URI string and the file name is
        // empty. Otherwise it is the app's save directory, held in videoSavePath.
        if (isExternalIntent) {
            mFilePath = CameraAppState.lastImageUri.toString();
            mUriFileName = "";
        } else {
            mFilePath = CameraAppState.videoSavePath;
        }

        // The permission state is read once here and used only in the error messages below.
        boolean storagePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!isExternalIntent) {
            try {
                // Save full size original image
                if (CameraAppState.isDebugMode) {
                    Logger2.log("SaveTaskConshot saveOrigImage start " + isFrontCamera + " " + ((isOneShotOrCollage || isLastTakenMedia) && originBitmap != null));
                    if ((isOneShotOrCollage || isLastTakenMedia) && originBitmap != null) {
                        originUri = imageSaver.saveOriginalImage(imageNum, originBitmap, context.getContentResolver(), mFilePath, location);
                    } else {
                        Bitmap rotateSource = originBitmap != null ? originBitmap : copyBitmap;
                        originUri = imageSaver.saveRotatedImage(imageNum, rotateSource, context.getContentResolver(), isFrontCamera, isOneShotOrCollage, isLastTakenMedia, captureRotation, mFilePath, location);
                    }

                    Logger2.log("SaveTaskConshot saveOrigImage end - origin - " + (originBitmap != null && !originBitmap.isRecycled()));
                }
            } catch (Exception e) {
                Logger2.trace("SaveTaskConshot saveOrigImage error : " + e.getLocalizedMessage());
            }
        }

        float preScaleFactor = 1.0f;
        // preScaleFactor is the adjusted real width divided by the requested picture width. For
        // example, realResolution.x 2000 against a 4000-wide picture gives 0.5, which scales the
        // stamp to match the bitmap actually being saved.
        if (pictureSize != null && copyBitmap != null && !copyBitmap.isRecycled()) {
            Point realResolution = AppUtil.adjustImageScaling(pictureSize.getWidth(), pictureSize.getHeight(), copyBitmap.getWidth(), copyBitmap.getHeight());
            if (realResolution != null) {
                preScaleFactor = realResolution.x / (float) (pictureSize.getWidth());
            }
        }

        boolean isContainLogo = false;

        if (logoData != null) {
            // The stamp is drawn into copyBitmap, the bitmap that becomes the saved image. Whether
            // it was drawn is recorded in the user comment later.
            isContainLogo = imageSaver.insertLogo(copyBitmap, logoData, preScaleFactor, true);
        }

        // copyBitmap is the output image. If it is missing or recycled, the save fails with
        // SaveResultFailedException.
        if (copyBitmap != null && !copyBitmap.isRecycled()) {
            Logger2.log("SaveTaskConshot Uri On mFileName : " + mUriFileName);
            OutputStream outputStream = null;
            // The destinations are tried in order. A plain directory path is used directly. A
            // document-tree URI is written through SAF, falling back to treating the string as a
            // plain path. Any failure in either case moves to the default photo directory.
            if (!isExternalIntent) {
                String fileFullPath = mFilePath + "/" + mUriFileName;
                File file = null;
                Uri customUri = null;
                boolean customFlag = false;
                try {
                    Logger2.log("SaveTaskConshot kk " + mFilePath + " / " + DocumentFile.isDocumentUri(context, Uri.parse(mFilePath)));
                    if (!DocumentFile.isDocumentUri(context, Uri.parse(mFilePath))) {
                        // 일반적인 stroage 권한을 이용한 경로 입니다.
                        File pathF = new File(mFilePath);
                        // exists() or mkdirs() must succeed before a FileOutputStream can be
                        // opened in the directory. Failure throws into the default-directory
                        // fallback below.
                        if (!(pathF.exists() || pathF.mkdirs())) {
                            Logger2.trace("saveImage custom mkdir failed : " + pathF.getPath());
                            throw new SaveMkdirFailedException("mkdir failed");
                        }

                        file = new File(mFilePath, mUriFileName);
                        Logger2.log("SaveTaskConshot Uri On normal path : " + file.getAbsolutePath());
                        outputStream = new FileOutputStream(file);
                    } else {
                        // SAF를 이용하는 경로 입니다.
                        try {
                            DocumentFile documentDirectory = SAFFileWriter.getInstance(context).getAppDirectory(mFilePath);
                            Logger2.log("SaveTaskConshot Uri On custom path1 : ");
                            DocumentFile documentFile = SAFFileWriter.getInstance(context).createFile(documentDirectory, mUriFileName, "image/jpeg");
                            Logger2.log("SaveTaskConshot Uri On custom path : " + documentFile.getUri());
                            outputStream = context.getContentResolver().openOutputStream(documentFile.getUri());
                            // customFlag and customUri mark a SAF write. The EXIF and MediaStore
                            // steps below are skipped for these, and the converted file URI is
                            // emitted as the content URI instead.
                            customFlag = true;
                            customUri = ImageSaver.getFileUriFromDocument(context, documentFile.getUri());
                        } catch (Exception e1) {
                            // SAF 저장이 실패하면 일반 경로로 저장
                            File pathF = new File(mFilePath);
                            if (!(pathF.exists() || pathF.mkdirs())) {
                                Logger2.trace("saveImage custom mkdir failed : " + pathF.getPath());
                                throw new SaveMkdirFailedException("mkdir failed");
                            }

                            file = new File(mFilePath, mUriFileName);
                            Logger2.trace("SaveTaskConshot Uri custom path error On normal path : " + file.getAbsolutePath() + " " + e1.getLocalizedMessage());
                            outputStream = new FileOutputStream(file);
                        }
                    }
                } catch (Exception e2) {
                    try {
                        // This is the last resort, used when the chosen directory or the SAF write
                        // fails.
                        file = new File(CameraAppState.photoSavePath);
                        if (file.exists() || file.mkdirs()) {
                            Logger2.log("SaveTaskConshot Uri error On all, try default : " + e2.getLocalizedMessage());
                            // default 저장 경로
                            file = new File(CameraAppState.photoSavePath, mUriFileName);
                            outputStream = new FileOutputStream(file);
                            // fileFullPath is repointed at the default directory, so that EXIF
                            // writing and MediaStore insertion find the file actually written.
                            fileFullPath = CameraAppState.photoSavePath + "/" + mUriFileName;

                            Logger2.trace("SaveTaskConshot Uri On default path : " + fileFullPath + " / errorMsg :  " + e2.getLocalizedMessage());
                        } else {
                            Logger2.trace("saveImage default mkdir finally failed : " + file.getPath() + ". isPermission ? " + storagePermission);
                            emitter.onError(e2);
                            if (outputStream != null) {
                                outputStream.close();
                            }

                            if (copyBitmap != null && !copyBitmap.isRecycled()) {
                                copyBitmap.recycle();
                                copyBitmap = null;
                            }
                            return;
                        }
                    } catch (Exception e3) {
                        // Permission is read again so the error reports both the state at the
                        // start and the state when the fallback failed. The cause's stack trace is
                        // copied onto the new exception.
                        final boolean perMission = ContextCompat.checkSelfPermission(context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        Throwable throwable = new SaveOutputstreamFailedException("saveImage default mkdir finally failed. permission ? " + storagePermission + " / " + perMission);
                        throwable.setStackTrace(e3.getStackTrace());
                        emitter.onError(throwable);

                        if (copyBitmap != null && !copyBitmap.isRecycled()) {
                            copyBitmap.recycle();
                            copyBitmap = null;
                        }
                        return;
                    }
                }

                if (outputStream != null) {
                    try {
                        // The stream is closed and cleared before EXIF is written, so the JPEG is
                        // complete on disk when writeExif and insertImage read it.
                        imageSaver.compressBitmap(copyBitmap, outputStream);
                        outputStream.close();
                        outputStream = null;

                        Uri contentUri = customUri;
                        // EXIF, the user comment and MediaStore insertion apply to files written
                        // by plain path, meaning not through SAF and with no percent-encoded ':',
                        // '/' or '?' in the path. The else-if covers writes to the default photo
                        // directory.
                        if (!customFlag && !mFilePath.contains("%3A") && !mFilePath.contains("%2F") && !mFilePath.contains("%3F")) {
                            File file_temp = new File(fileFullPath);
                            long fileSize = file_temp.length();

                            // set EXIF
                            imageSaver.writeExif(file_temp, ImageSaver.formatDateTime(imageNum), 0, location);
                            imageSaver.writeUserComment(fileFullPath, logoSaveInfo, isContainLogo);

                            contentUri = imageSaver.insertImage(context.getContentResolver(), mFileName, mUriFileName, imageNum, 0, fileFullPath, fileSize, location);
                        } else if (fileFullPath.contains(CameraAppState.photoSavePath)) {
                            File file_temp = new File(fileFullPath);
                            long fileSize = file_temp.length();

                            // set EXIF
                            imageSaver.writeExif(file_temp, ImageSaver.formatDateTime(imageNum), 0, location);
                            imageSaver.writeUserComment(fileFullPath, logoSaveInfo, isContainLogo);

                            contentUri = imageSaver.insertImage(context.getContentResolver(), mFileName, mUriFileName, imageNum, 0, fileFullPath, fileSize, location);
                        }

                        // The pair holds the debug original's URI, which may be null, and the
                        // saved image's URI.
                        emitter.onSuccess(new CameraData.UriPair(originUri, contentUri));

                    } catch (Exception e1) {
                        // A failure while compressing, writing EXIF or inserting becomes
                        // SavingFailedException carrying the original stack trace. The bitmap and
                        // the stream are released before returning.
                        Throwable throwable = new SavingFailedException("saving failed. isPermission? " + storagePermission);
                        throwable.setStackTrace(e1.getStackTrace());
                        emitter.onError(throwable);
                        if (copyBitmap != null && !copyBitmap.isRecycled()) {
                            copyBitmap.recycle();
                            copyBitmap = null;
                        }

                        if (outputStream != null) {
                            outputStream.close();
                            outputStream = null;
                        }
                        return;
                    }

                } else {
                    // The output stream is still null at this point, for example when
                    // openOutputStream returned null for the SAF file.
                    Logger2.trace("!!saveImage outputStream is null!!");
                    emitter.onError(new SaveOutputstreamFailedException("outputStream is null"));

                    if (copyBitmap != null && !copyBitmap.isRecycled()) {
                        copyBitmap.recycle();
                        copyBitmap = null;
                    }
                    return;
                }
            } else {
                boolean hasTargetPath = false;
                String fileFullPath = "";
                // An empty target gives a file named from the image number at the root path. Any
                // other target string is used as the full file path, and hasTargetPath is set to
                // true.
                if (mFilePath.equals("")) {
                    fileFullPath = mFilePath + "/" + mFileName + ".jpg";
                } else {
                    fileFullPath = mFilePath;
                    hasTargetPath = true;
                }
                Logger2.log("SaveTaskConshot Uri On filePath : " + mFilePath + " " + fileFullPath);
                File tempFile = new File(fileFullPath);

                try {
                    outputStream = new FileOutputStream(tempFile);
                    imageSaver.compressBitmap(copyBitmap, outputStream);
                    outputStream.close();
                    imageSaver.writeUserComment(fileFullPath, logoSaveInfo, isContainLogo);
                } catch (Exception e1) {
                    Logger2.trace("SaveTaskConshot other app save image error : " + e1.getLocalizedMessage());
                    Logger2.trace("Save failed. Use content resolver");
                    // If the target cannot be opened as a file, it is parsed as a URI and written
                    // through the ContentResolver. If that also fails, the first error is emitted.
                    try {
                        Uri externCameraSavedUri = Uri.parse(mFilePath);
                        outputStream = context.getContentResolver().openOutputStream(externCameraSavedUri);
                        imageSaver.compressBitmap(copyBitmap, outputStream);
                        outputStream.close();
                    } catch (Exception e2) {
                        Logger2.trace("Save externCamera failed : " + e2.getLocalizedMessage());

                        emitter.onError(e1);
                        return;
                    }
                }
                // The emitted URI is always built from tempFile, even when the bytes were written
                // through the ContentResolver.
                emitter.onSuccess(new CameraData.UriPair(Uri.fromFile(tempFile), hasTargetPath));
            }

            if (outputStream != null) {
                outputStream.close();
            }

            // The output bitmap is recycled once it has been written, so callers must not use
            // copyBitmap after a successful save.
            if (copyBitmap != null && !copyBitmap.isRecycled()) {
                copyBitmap.recycle();
                copyBitmap = null;
            }

            BaseUtil.freeMemory();
        } else {
            Logger2.trace("bitmap result is null");
            emitter.onError(new SaveResultFailedException("bitmap result is null"));
        }
    }

    /**
     * collages.json is parsed into CameraAppState.galleryItems only while that list is null. Later
     * calls complete without reading the asset.
     */
    public Completable loadCollageConfig(Context context) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                if (CameraAppState.galleryItems == null) {
                    CameraAppState.galleryItems = new ArrayList<>();
                    String jsonData = AssetReader.readAsset(context, "collages.json");
                    JSONArray array = new JSONArray(jsonData);
                    JSONObject item = null;
                    for (int i = 0; i < array.length(); i++) {
                        item = (JSONObject) array.get(i);

                        DetectResult result = new DetectResult();
                        // Each entry's "type", "subtype" and "tratio" are stored in width, height
                        // and scale. computeCollageLayout multiplies a cell's width by scale when
                        // comparing aspect ratios.
                        result.index = i;
                        result.width = item.getInt("type");
                        result.height = item.getInt("subtype");
                        result.scale = (float) item.getDouble("tratio");
                        result.rects = new ArrayList<>();

                        JSONArray rects = item.getJSONArray("rects");
                        for (int k = 0; k < rects.length(); k++) {
                            JSONObject rect = (JSONObject) rects.get(k);
                            // Each rect is a comma-separated left, top, right, bottom list of
                            // fractions. For example, "0,0,0.5,1" is the left half, and
                            // computeCollageLayout scales these fractions by the camera size.
                            String[] token = rect.getString("rect").split(",");

                            result.rects.add(new RectF(Float.parseFloat(token[0]), Float.parseFloat(token[1]), Float.parseFloat(token[2]), Float.parseFloat(token[3])));
                        }

                        CameraAppState.galleryItems.add(result);
                    }
                }

                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Completable clearLogoData(Context context) {
        // This resets the shared LogoDateStamp to its defaults on the io scheduler and completes
        // on the main thread.
        return Completable.create(emitter -> {
            clearLogoCache(context, emitter);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private static void clearLogoCache(Context context, CompletableEmitter emitter) throws Exception {
        LogoDateStamp.getInstance(context).applyDefault();
        emitter.onComplete();
    }

    public Completable loadAdGifConfig(Context context) {
        // The asset read, the AdManager load and the icon work for each item all run on the io
        // scheduler.
        return Completable.create(emitter -> {
            loadAdGifData(context, emitter);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private static void loadAdGifData(Context context, CompletableEmitter emitter) throws Exception {
        String jsonData = AssetReader.readAsset(context, "ad_gif.json");
        JSONObject json = new JSONObject(jsonData);
        AdManager adManager = AdManager.getInstance();

        adManager.load(context, json);
        // Each loaded item's icon is replaced with the result of checkNDownloadADIcon before
        // completion is signalled.
        if (adManager.getItems() != null) {
            for (AdItem item : adManager.getItems()) {
                item.setIcon(AppUtil.checkNDownloadADIcon(context, item));
            }
        }
        emitter.onComplete();
    }


    /**
     * This deletes the saved image and then the in-camera original, and completes in every case
     * where no exception is thrown.
     */
    public Completable deleteSavedFiles(Context context, String absPath, String inCameraPath) {
        return Completable.create(emitter -> {
            deleteFilesAndMedia(absPath, context, inCameraPath, emitter);
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
    }

    private static void deleteFilesAndMedia(String absPath, Context context, String inCameraPath, CompletableEmitter emitter) throws Exception {
        File f = new File(absPath);
        // A MediaStore row is removed only after its file was actually deleted. The row is matched
        // on the DATA column equal to the same path. A missing file is skipped without error.
        if (f.exists()) {
            if (f.delete()) {
                if (context != null && context.getContentResolver() != null) {
                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] {absPath});
                }
            }
        }
        //원본 삭제
        File originalFile = new File(inCameraPath);
        if (originalFile.exists()) {
            if (originalFile.delete()) {
                if (context != null && context.getContentResolver() != null) {
                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] {inCameraPath});
                }
            }
        }
        emitter.onComplete();
    }

    /**
     * Unlike the other toggles, this stores the argument as given instead of inverting it.
     */
    public Single<Boolean> setStartAtCamera(final boolean isStartAtCamera, SharedPreferences sharedPref) {
        return Single.<Boolean>create(emitter -> {
            boolean result = isStartAtCamera;

            if (sharedPref != null)
                sharedPref.edit().putBoolean(SHARED_PREFERENCE_IS_START_AT_CAMERA, result).apply();
            emitter.onSuccess(result);
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Each failure stage has its own exception type: directory creation, opening the output
     * stream, a missing output bitmap, and compressing or writing metadata. Subscribers can tell
     * the stages apart by type.
     */
    public static class SaveMkdirFailedException extends Exception {
        public SaveMkdirFailedException(String msg) {
            super(msg);
        }
    }
    public static class SaveOutputstreamFailedException extends Exception {
        public SaveOutputstreamFailedException(String msg) {
            super(msg);
        }
    }
    public static class SaveResultFailedException extends Exception {
        public SaveResultFailedException(String msg) {
            super(msg);
        }
    }
    public static class SavingFailedException extends Exception {
        public SavingFailedException(String msg) { super(msg); }
    }
}
