/*
 * Static camera helpers that read shared statics such as CameraAppState.screenSize and
 * videoSavePath, the EngineBase bounds and EngineSettings.mirrorDisabled, so their results depend
 * on those values. Picture sizing runs through isFullRatioSupported, clampPictureSize and
 * getPreviewRatio. Captured bitmaps go through applyFilterToBitmap, which draws them with a shader
 * offscreen at the right rotation and flips, or through rotateBitmap for plain rotation and
 * mirroring. toShareUri builds FileProvider uris, copying SD-card files into the cache first, and
 * the path helpers build timestamped file names.
 */
package com.cysavan.android.gpulumera.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.offscreen.OffscreenRenderer;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.settings.EngineSettings;
import com.elvaren.android.engine.view.PreviewRenderer;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.Log2;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.imaging.StorageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ImageUtils {

    /**
     * Returns false at once when pref_support_full_ratio is off (it defaults to on). Otherwise it
     * divides screen height plus navigation bar height by width: on a 1080-wide screen, 1794 plus
     * a 126 bar gives 1920/1080, which meets 1.7777778, while 1793 falls short.
     */
    public static boolean isFullRatioSupported(Context activity) {
        SharedPreferences pref = activity.getSharedPreferences(CameraAppState.prefsName, Activity.MODE_PRIVATE);
        boolean tempRatio = pref.getBoolean("pref_support_full_ratio", true);

        if (!tempRatio) {
            return false;
        }

        DisplayHelper display = DisplayHelper.getInstance(activity);
        float navigatorBarHeight = display.getNavigationBarHeight();
        return (float) (CameraAppState.screenSize.y + navigatorBarHeight) / CameraAppState.screenSize.x >= 1.7777778f;
    }
    /**
     * Sizes with both sides below EngineBase.lowerBound are left alone; otherwise both sides are
     * scaled by one factor so the longer side becomes (int)(lowerBound * 0.803125). The compound
     * assignments truncate: with a lowerBound of 2000 the target is 1606, and 3000x2000 becomes
     * 1606x1070. The Point is changed in place.
     */
    public static void clampPictureSize(Point ret_targetSize) {
        int targetSize = (int) (EngineBase.lowerBound * 0.803125f);
        if (ret_targetSize.x < EngineBase.lowerBound && ret_targetSize.y < EngineBase.lowerBound) return;

        float ratio;
        if (ret_targetSize.x > ret_targetSize.y) {
            ratio = (float) targetSize / ret_targetSize.x;
        } else {
            ratio = (float) targetSize / ret_targetSize.y;
        }

        ret_targetSize.x *= ratio;
        ret_targetSize.y *= ratio;

        Log2.Logger2.e("C.MAX_PIC_SIZE : " + EngineBase.deviceLevel + " C.MAX_TEX_SIZE : " + EngineBase.upperBound + " " + ret_targetSize.x + ", " + ret_targetSize.y + " ratio : " + ratio);
    }

    /**
     * Returns the rendered bitmap, or null when the offscreen pipeline is not ready. A non-null
     * effect is prepared first and released before returning, so the caller gets it back released.
     */
    public static Bitmap applyFilterToBitmap(Bitmap inputBitmap, int rotate, boolean isFrontCamera, boolean isFilterBitmap, AdjustShader effect){
        Log2.Logger2.f("trace crash getBitmapWithFilterApplied1");

        if (effect != null) {
            effect.prepare();
        }

        PreviewRenderer renderer = new PreviewRenderer(effect);
        Rotation rotation = Rotation.NORMAL;
        boolean flipHorizontal = true;
        boolean flipVertical = isFilterBitmap;
        int orientation = rotate;
        int pWidth = inputBitmap.getWidth();
        int pHeight = inputBitmap.getHeight();

        Log2.Logger2.e("getBitmapWithFilterApplied orientate : " + orientation);

        Log2.Logger2.f("trace crash getBitmapWithFilterApplied2 : " + orientation);
        // rotate is read as degrees. At 90 or 270 the output size is swapped and horizontal
        // flipping is off: a 4000x3000 input at 90 renders into 3000x4000 with ROTATION_270,
        // flipped vertically for the back camera, and for the front camera only when
        // isFilterBitmap is false.
        switch (orientation) {
            // The back camera gets ROTATION_180 with only the horizontal flip; the front camera
            // flips vertically and rotates 180 only for a filter bitmap.
            case 0:
                if (isFrontCamera) {
                    rotation = isFilterBitmap ? Rotation.ROTATION_180 : Rotation.NORMAL;
                } else {
                    rotation = Rotation.ROTATION_180;
                    flipVertical = false;
                }
                break;
            case 90:
                if (isFrontCamera) {
                    flipVertical = !isFilterBitmap;
                } else {
                    flipVertical = true;
                }
                rotation = Rotation.ROTATION_270;
                pWidth = inputBitmap.getHeight();
                pHeight = inputBitmap.getWidth();
                flipHorizontal = false;
                break;
            // Mirrors case 0 with NORMAL and ROTATION_180 swapped.
            case 180:
                if (isFrontCamera) {
                    rotation = isFilterBitmap ? Rotation.NORMAL : Rotation.ROTATION_180;
                } else {
                    rotation = Rotation.NORMAL;
                    flipVertical = false;
                }
                break;
            case 270:
                if (isFrontCamera) {
                    flipVertical = !isFilterBitmap;
                } else {
                    flipVertical = true;
                }
                rotation = Rotation.ROTATION_90;
                pWidth = inputBitmap.getHeight();
                pHeight = inputBitmap.getWidth();
                flipHorizontal = false;
                break;
            // Any other value, such as 360 or a negative angle, renders at input size with NORMAL
            // and no flips.
            default:
                flipVertical = false;
                flipHorizontal = false;
                break;
        }
        Log2.Logger2.f("trace crash getBitmapWithFilterApplied3 : " + orientation);

        renderer.setRotationAndFlip(rotation, flipHorizontal, flipVertical);

        Log2.Logger2.f("trace crash getBitmapWithFilterApplied4");

        final OffscreenRenderer pipeline = new OffscreenRenderer(pWidth, pHeight);
        pipeline.setRenderer(renderer);
        Log2.Logger2.f("trace crash getBitmapWithFilterApplied5");

        renderer.setImageBitmap(inputBitmap, false);
        Log2.Logger2.f("trace crash getBitmapWithFilterApplied6");

        Bitmap takenTimeBitmap = null;
        // A mutable input on KitKat or later, or an already recycled one, goes to process. Any
        // other input is recycled here and the result is read with getResult, so the caller must
        // not use inputBitmap afterwards.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && inputBitmap.isMutable()) || inputBitmap.isRecycled()) {
            if (pipeline.isReady()) takenTimeBitmap = pipeline.process(inputBitmap);
        } else {
            inputBitmap.recycle();
            if (pipeline.isReady()) takenTimeBitmap = pipeline.getResult();
        }

        Log2.Logger2.e("getBitmapWithFilterApplied takenTimeBitmap");
        Log2.Logger2.f("trace crash getBitmapWithFilterApplied7");

        pipeline.release();
        renderer.release();
        if (effect != null) {
            effect.release();
        }

        Log2.Logger2.f("trace crash getBitmapWithFilterApplied8");

        return takenTimeBitmap;
    }

    /**
     * The input is never recycled here. With mirror on and mirroring not disabled, the rotated
     * copy is drawn through a scale of -1,1 about its centre onto a new ARGB_8888 bitmap for a
     * left-right flip, then recycled. A 90 or 270 rotation swaps width and height.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation, boolean mirror) {
        if (mirror && !EngineSettings.mirrorDisabled) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            Matrix matrixMirror = new Matrix();
            Bitmap mirrorBitmap = Bitmap.createBitmap(rotateBitmap.getWidth(), rotateBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mirrorCanvas = new Canvas(mirrorBitmap);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            matrixMirror.setScale(-1, 1, mirrorBitmap.getWidth() / 2, mirrorBitmap.getHeight() / 2);
            mirrorCanvas.drawBitmap(rotateBitmap, matrixMirror, paint);

            if (rotateBitmap != null && !rotateBitmap.isRecycled()) {
                rotateBitmap.recycle();
            }

            return mirrorBitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }

    /**
     * Divides screen height by width times the ratio's factor, with that product truncated to int.
     * Any other ratio, null included, takes the last branch. On a 1080x1920 screen PIC_FULL gives
     * 1.0, PIC_4X3 gives 1920/1439, about 1.334, because 1080 * 1.33333333333333 lands just under
     * 1440, and the last branch gives about 1.778.
     */
    public static float getPreviewRatio(PictureRatio currRatio) {
        float ratio = 1.0f;
        double conRatio = 1.0;
        if (currRatio == PictureRatio.PIC_FULL) {// full
            conRatio = 1.77777777777778;
            ratio = (float) CameraAppState.screenSize.y / (int) ((double) CameraAppState.screenSize.x * conRatio);
        } else if (currRatio == PictureRatio.PIC_4X3) {// PIC_4X3
            conRatio = 1.33333333333333;
            ratio = (float) CameraAppState.screenSize.y / (int) ((double) CameraAppState.screenSize.x * conRatio);
        } else {// PIC_1X1
            ratio = (float) CameraAppState.screenSize.y / (int) ((double) CameraAppState.screenSize.x);
        }
        return ratio;
    }

    /**
     * Shared 한 uri 객체가 만약 sd card 에 저장되어 있는 uri 라면 캐쉬에 복사한 uri를,
     * 아니면 FileProvider uri를 만들어 준다.
     */
    public static Uri toShareUri(Activity activity, Uri uri) {
        // Below Android N the uri is returned untouched. Uris containing the SD path are copied to
        // the cache as sharedPicture.jpg, or .png for a .png uri, so each call overwrites that
        // file. If the copy fails, the original uri is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String uriStr = uri.toString();
            String sdPath = StorageUtil.getStoragePath(activity);
            boolean isFromSD = uriStr.contains(sdPath);

            Log2.Logger2.e("mika Nougat file share, is from Sd ? " + isFromSD);

            String[] paths = null;
            if (isFromSD) {
                String extension = ".jpg";
                if (uri.toString().endsWith(".png")) {
                    extension = ".png";
                }
                boolean isCopied = copyToCache(activity, uri, extension);
                if (isCopied) {
                    uri = FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".provider",
                            new File(activity.getCacheDir(), "/sharedPicture" + extension));
                } else {
                    Log2.Logger2.e("mika fail to create file");
                }
            } else {
                // The uri string is split on the external storage path, and the last piece is used
                // as a path under that directory; if the path does not occur, that piece is the
                // whole string.
                paths = uri.toString().split(Environment.getExternalStorageDirectory().toString());
                if (paths != null && paths.length > 0) {
                    uri = FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".provider",
                            new File(Environment.getExternalStorageDirectory(), paths[paths.length - 1]));
                } else {
                    Log2.Logger2.e("mika fail to make content uri");
                }
            }
            Log2.Logger2.b("mika converted uri : " + uri);
        }
        return uri;
    }

    /**
     * Deletes any earlier copy, then copies the uri's file path in 1024-byte chunks. Returns true
     * only when the copy and both closes succeed.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static boolean copyToCache(Context context, @NonNull Uri uri, @NonNull String ext){
        String source = uri.getPath();
        String dest = context.getCacheDir() + "/sharedPicture" + ext;
        File file = new File(context.getCacheDir(), "sharedPicture" + ext);
        if (file.exists()) {
            Log2.Logger2.e("mika delete old shared file");
            file.delete();
        }

        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        boolean copied = false;
        try {
            try {
                input = new BufferedInputStream(new FileInputStream(source));
                output = new BufferedOutputStream(new FileOutputStream(dest, false));
                byte[] buf = new byte[1024];
                int read;
                while ((read = input.read(buf)) != -1) {
                    output.write(buf, 0, read);
                }
                copied = true;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException exception) {
                exception.printStackTrace();
                return false;
            }
            return copied;
        }
    }

    /**
     * Photo path 를 generate 해서 전달한다.
     */
    public static String getPhotoPath(long nameTime) {
        // Gives videoSavePath, a slash, then IMG_yyyyMMdd_HHmmssSSS.jpg built from nameTime.
        String path = "";
        String name = formatFileName(nameTime) + ".jpg";

        path = CameraAppState.videoSavePath;
        if (name.equals("")) {
            path = Uri.parse(path).getPath();
        }

        path += "/" + name;

        return path;
    }


    /**
     * Second Photo path 를 generate 해서 전달한다.
     */
    public static String getSecondPhotoPath(long nameTime) {
        String path = "";
        // The same name as getPhotoPath for the same nameTime, plus _2, so the two files sit side
        // by side.
        String name = formatFileName(nameTime) + "_2.jpg";

        path = CameraAppState.videoSavePath;
        if (name.equals("")) {
            path = Uri.parse(path).getPath();
        }

        path += "/" + name;

        return path;
    }

    /**
     * 주어진 시간을 활용해 파일 이름을 생성한다.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatFileName(long nameTime) {
        // Uses the default time zone at millisecond precision, so two times in the same
        // millisecond give the same name.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nameTime);
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String date = "IMG_" + simpleFormat.format(c.getTime());

        return date;
    }

    public static float interpolate(int i, float startValue, float stopValue) {
        // Step i of five from startValue to stopValue: i = 0 gives start, i = 5 gives stop, and i
        // = 2 from 0 to 10 gives 4.
        return ((stopValue - startValue) * i / 5.0f) + startValue;
    }
}
