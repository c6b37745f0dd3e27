/*
 * Turns edited or captured bitmaps into rendered copies and saved pictures. Rendering (save,
 * getFullCapturedBitmap) copies the picture, runs the shader on a worker thread and posts the
 * result to the main thread. Saving always goes through writeImage in a fixed order: make the
 * folder, compress the JPEG, add EXIF and the user comment, then insert the MediaStore row.
 * saveInBackground and saveAlbumImage run that on a new thread per call, on a private copy with
 * the date stamp drawn in, and report back on the main thread. The held bitmap serves only as the
 * fallback source for rendering.
 */
package com.cysavan.android.gpulumera.imaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.media.ExifInterface;

import com.cysavan.android.gpulumera.camera.ImageUtils;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.base.ui.StampBuilder;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.MessageHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes pictures as JPEG files: EXIF date, orientation, camera and location, a user comment that
 * tells whether the date stamp is drawn in ("L"), and a MediaStore row so the gallery shows them.
 * The save folder, when none is given, is the one StorageUtil picks.
 */
public class ImageSaver {
    /** Sent to the handler when saveAlbumImage has written the picture; obj is the time taken. */
    public static final int MSG_ALBUM_IMAGE_SAVED = 4000;

    /** The same callback as SaveCallback, under the name the screens implement. */
    public interface SaveCallback extends com.cysavan.android.gpulumera.imaging.SaveCallback {
    }

    /**
     * Same shape as BitmapCallback. save takes this one and getFullCapturedBitmap takes the other,
     * and both feed render.
     */
    public interface ResultCallback {
        void onResult(Bitmap bitmap);
    }

    public interface BitmapCallback {
        void onResult(Bitmap bitmap);
    }

    /**
     * The application context, so that a saver held by a background thread does not hold an
     * activity.
     */
    private final Context context;
    private final MessageHandler messageHandler;
    /**
     * Every callback is posted here, so listeners always run on the main thread even when the work
     * ran on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by render only when the caller passes no source; it may be null.
     */
    private Bitmap bitmap;

    public ImageSaver(Context context, MessageHandler messageHandler) {
        this.context = context.getApplicationContext();
        this.messageHandler = messageHandler;
    }

    public static ImageSaver init(Context context, MessageHandler messageHandler) {
        return new ImageSaver(context, messageHandler);
    }

    /** A file name without extension, e.g. IMG_20240131_235959123. */
    public static String formatImageName(long time) {
        // A new SimpleDateFormat is made per call because the class isn't thread-safe and the
        // saves run on their own threads. Locale.US keeps the digits ASCII.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date(time));
    }

    /** The EXIF form of a time, e.g. 2024:01:31 23:59:59. */
    public static String formatDateTime(long time) {
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /** A file URI for a document in a picked folder. */
    public static Uri getFileUriFromDocument(Context context, Uri documentUri) {
        String path = StorageUtil.getPathFromUri(context, documentUri);
        // When the document can't be mapped to a path, the document URI itself is returned
        // unchanged.
        return path != null ? Uri.fromFile(new File(path)) : documentUri;
    }

    /** The picture being edited, which save and getFullCapturedBitmap hand back. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void replaceBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /** Hands back, on the main thread, the picture rendered through the shader (see render). */
    public void save(Bitmap source, ResultCallback callback, AdjustShader shader) {
        render(source, shader, callback::onResult);
    }

    public void getFullCapturedBitmap(Bitmap source, BitmapCallback callback, AdjustShader shader) {
        render(source, shader, callback::onResult);
    }

    /**
     * Bakes the shader into a new picture the caller may keep: drawn offscreen as shots are
     * (ImageUtils.applyFilterToBitmap; rotation 0 of a back-camera picture turns it upside down
     * and mirrors it, which the bottom-up read of the pixels makes upright and unmirrored) on a
     * thread of its own, which owns the EGL context; the result, or null when the render fails, on
     * the main thread. A plain pass-through chain changes nothing, so a copy is the result then.
     */
    private void render(Bitmap source, AdjustShader shader, BitmapCallback callback) {
        // An explicit source takes priority over the held bitmap.
        Bitmap from = source != null ? source : bitmap;
        // The render works on its own mutable copy, so the caller may recycle or change the source
        // in the meantime. A missing or recycled picture makes the result null.
        Bitmap copy = from == null || from.isRecycled() ? null : from.copy(Bitmap.Config.ARGB_8888, true);
        if (copy == null || isPassThrough(shader)) {
            // Even the shortcut result is posted, so the callback is always asynchronous and
            // always on the main thread.
            mainHandler.post(() -> callback.onResult(copy));
            return;
        }
        new Thread(() -> {
            Bitmap result = null;
            try {
                result = ImageUtils.applyFilterToBitmap(copy, 0, false, false, shader);
            } catch (RuntimeException | LinkageError e) {
                // no EGL config or context, or no EGL library at all
                Log2.Logger2.e("ImageSaver render failed " + e);
            }
            // Copied into a final local because the lambda below can capture only effectively
            // final variables.
            Bitmap rendered = result;
            mainHandler.post(() -> callback.onResult(rendered));
        }, "ImageSaver").start();
    }

    private static boolean isPassThrough(AdjustShader shader) {
        // Only the exact base ImageFilter class counts as pass-through; a single subclass instance
        // is still rendered.
        return shader == null || shader.getFilterCount() == 0
                || shader.getFilterCount() == 1 && shader.getFilter(0).getClass() == ImageFilter.class;
    }

    public void compressBitmap(Bitmap bitmap, OutputStream out) {
        // Quality comes from the shared CameraAppState setting, so every save path uses the same
        // value.
        bitmap.compress(Bitmap.CompressFormat.JPEG, CameraAppState.jpegQuality, out);
    }

    public void writeExif(File file, String dateTime, int orientation, Location location) throws IOException {
        // Reads the file that was just written; saveAttributes then rewrites it with the new tags.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
        // EXIF stores one of its orientation codes rather than degrees, so the rotation is mapped
        // first.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(orientation)));
        exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
        exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
        if (location != null) {
            exif.setLatLong(location.getLatitude(), location.getLongitude());
        }
        exif.saveAttributes();
    }

    private static int exifOrientation(int degrees) {
        // Normalises any int to 0..359 first, so -90 becomes 270 and 450 becomes 90. Anything that
        // is not a right angle falls through to NORMAL.
        switch ((degrees % 360 + 360) % 360) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /** "L" when the date stamp is drawn into the picture, "N" when it is not. */
    public void writeUserComment(String path, LogoDateStamp.LogoSaveInfo saveInfo, boolean containsLogo) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        // Opened separately after writeExif has saved, so the comment is added on top of those
        // tags.
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, containsLogo ? "L" : "N");
        exif.saveAttributes();
    }

    /** Draws the date stamp into the bottom right corner; false when the bitmap can't take it. */
    public boolean insertLogo(Bitmap target, StampBuilder.StampDrawable stamp, float scale, boolean bottomRight) {
        // Canvas needs a mutable bitmap, so immutable, recycled or missing targets are refused
        // rather than left to throw.
        if (target == null || target.isRecycled() || !target.isMutable() || stamp == null) {
            return false;
        }
        // Example: a 200x50 stamp at scale 1.5 becomes 300x75. On a picture 4000 px wide the
        // margin is 120, so bottomRight gives left = 4000 - 300 - 120 = 3580, and top = height -
        // 75 - 120.
        int w = Math.round(stamp.getIntrinsicWidth() * scale);
        int h = Math.round(stamp.getIntrinsicHeight() * scale);
        int margin = Math.round(target.getWidth() * 0.03f);
        // Without bottomRight the stamp goes to the bottom left, one margin in from each edge.
        int left = bottomRight ? target.getWidth() - w - margin : margin;
        int top = target.getHeight() - h - margin;
        stamp.setBounds(left, top, left + w, top + h);
        stamp.draw(new Canvas(target));
        return true;
    }

    public Uri insertImage(ContentResolver resolver, String title, String displayName, long dateTaken,
                           int orientation, String path, long size, Location location) {
        // DATA carries the absolute file path, which saveAlbumImage later matches when it deletes
        // an old row. The result is whatever the resolver returns for the new row.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.SIZE, size);
        if (location != null) {
            values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
        }
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Writes the JPEG with its EXIF and MediaStore row; the row's URI, or null when it failed. */
    private Uri writeImage(Bitmap image, ContentResolver resolver, File file, long dateTaken, int orientation,
                           Location location, LogoDateStamp.LogoSaveInfo saveInfo, boolean containsLogo) {
        File folder = file.getParentFile();
        // A folder that neither exists nor can be created fails the save before any file is
        // opened.
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            Log2.Logger2.e("ImageSaver mkdirs failed " + folder);
            return null;
        }
        // try-with-resources closes the stream before the EXIF step reopens the same file.
        try (OutputStream out = new FileOutputStream(file)) {
            compressBitmap(image, out);
        } catch (IOException e) {
            Log2.Logger2.e("ImageSaver write failed " + e);
            return null;
        }
        // EXIF failures are only logged: the JPEG is already complete, so the MediaStore row is
        // still added.
        try {
            writeExif(file, formatDateTime(dateTaken), orientation, location);
            writeUserComment(file.getAbsolutePath(), saveInfo, containsLogo);
        } catch (IOException e) {
            Log2.Logger2.e("ImageSaver exif failed " + e);
        }
        String name = file.getName();
        // For example, IMG_x.jpg gets the title IMG_x; names without .jpg are used whole.
        String title = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
        // file.length is read after the EXIF rewrite, so the stored size includes the tags.
        return insertImage(resolver, title, name, dateTaken, orientation, file.getAbsolutePath(), file.length(), location);
    }

    private static String folderOr(Context context, String folder) {
        // Null or empty means the current save folder from StorageUtil.
        return folder == null || folder.isEmpty() ? StorageUtil.getSaveFolderPath(context) : folder;
    }

    /** The full-size picture, saved beside the edited one as IMG_..._2.jpg. */
    public Uri saveOriginalImage(long imageNum, Bitmap image, ContentResolver resolver, String folder, Location location) {
        // imageNum serves as both the timestamp in the file name and the date taken. Orientation
        // is 0 because the pixels are written as they are.
        File file = new File(folderOr(context, folder), formatImageName(imageNum) + "_2.jpg");
        return writeImage(image, resolver, file, imageNum, 0, location, null, false);
    }

    /** As saveOriginalImage, turned upright by the capture rotation (and mirrored from the front camera). */
    public Uri saveRotatedImage(long imageNum, Bitmap image, ContentResolver resolver, boolean isFrontCamera,
                                boolean isOneShotOrCollage, boolean isLastTakenMedia, int captureRotation,
                                String folder, Location location) {
        Matrix matrix = new Matrix();
        // Rotation comes first. postScale then mirrors the already rotated picture left to right
        // when the front camera is used and mirroring is on.
        matrix.postRotate(captureRotation);
        if (isFrontCamera && CameraAppState.isMirrored) {
            matrix.postScale(-1f, 1f);
        }
        // filter true smooths the resampling. With an identity matrix, createBitmap may return the
        // source itself.
        Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        Uri uri = saveOriginalImage(imageNum, rotated, resolver, folder, location);
        // Only a new bitmap is recycled, never the caller's image.
        if (rotated != image) {
            rotated.recycle();
        }
        return uri;
    }

    /**
     * Saves a copy of the picture, with the date stamp drawn in when it shows, as fileName in folder
     * (the save folder when none is given) off the main thread; the callback hears the result.
     */
    public void saveInBackground(Bitmap image, ContentResolver resolver, String title, long dateTaken,
                                 Location location, String folder, String fileName,
                                 com.cysavan.android.gpulumera.imaging.SaveCallback callback,
                                 LogoDateStamp.LogoSaveInfo saveInfo, float logoScale, boolean logoVisible) {
        // Copied on the caller's thread so the worker owns a mutable bitmap it can stamp, whatever
        // happens to image afterwards.
        final Bitmap copy = image.copy(Bitmap.Config.ARGB_8888, true);
        final String name = fileName != null && !fileName.isEmpty() ? fileName : formatImageName(dateTaken) + ".jpg";
        final String dir = folderOr(context, folder);
        new Thread(() -> {
            // The logo flag is true only when the stamp was actually drawn, and that flag is what
            // the user comment records.
            boolean logo = logoVisible && saveInfo != null && insertLogo(copy, saveInfo.getDate(), logoScale, true);
            Uri uri = writeImage(copy, resolver, new File(dir, name), dateTaken, 0, location, saveInfo, logo);
            mainHandler.post(() -> {
                if (callback != null) {
                    // The callback gets the stamped copy, and a null uri when writeImage failed.
                    callback.onSaved(uri, copy);
                }
            });
        }, "ImageSaver").start();
    }

    /**
     * Writes the edited album picture over imagePath (a new file in the save folder when there is
     * none), records its URI as the last saved one and tells the handler, off the main thread.
     */
    public void saveAlbumImage(Context context, long dateTaken, Bitmap image, ContentResolver resolver,
                               Location location, String imagePath, String imageName,
                               LogoDateStamp.LogoSaveInfo saveInfo, float logoScale, String dateTakenText,
                               boolean logoVisible) {
        final Bitmap copy = image.copy(Bitmap.Config.ARGB_8888, true);
        final File file = imagePath != null
                ? new File(imagePath)
                : new File(StorageUtil.getSaveFolderPath(context), imageName != null ? imageName : formatImageName(dateTaken) + ".jpg");
        new Thread(() -> {
            boolean logo = logoVisible && saveInfo != null && insertLogo(copy, saveInfo.getDate(), logoScale, true);
            // Removes any gallery row for this path first, so overwriting a file doesn't leave a
            // stale row beside the one writeImage inserts.
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + " = ?", new String[]{file.getAbsolutePath()});
            Uri uri = writeImage(copy, resolver, file, dateTaken, 0, location, saveInfo, logo);
            mainHandler.post(() -> {
                // Set on the main thread; it becomes null when the save failed.
                CameraAppState.lastSavedUri = uri;
                if (messageHandler != null) {
                    messageHandler.sendMessage(messageHandler.obtainMessage(MSG_ALBUM_IMAGE_SAVED, dateTaken));
                }
            });
        }, "ImageSaver").start();
    }
}
