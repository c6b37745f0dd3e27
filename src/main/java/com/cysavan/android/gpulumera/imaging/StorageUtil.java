/*
 * Maps save locations to file paths and checks which volumes can be written. getPathFromUri
 * handles three cases: picked-folder URIs by rebuilding the path from the document id, other
 * content URIs by asking the resolver, and anything else by taking the URI path. getSaveFolderPath
 * runs the configured location through it. The SD card is found among the app's external files
 * folders, and its root is cut out of that folder's path.
 */
package com.cysavan.android.gpulumera.imaging;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.common.CameraAppState;

import java.io.File;

/**
 * Where pictures can be saved: the internal shared storage, a removable SD card, or a folder picked
 * through the Storage Access Framework (a content URI of the external storage provider).
 */
public class StorageUtil {
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    private StorageUtil() {
    }

    /** The shared (internal) storage is mounted read-write. */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A removable SD card is mounted read-write. */
    public static boolean isSdCardWritable(Context context) {
        File dir = sdCardAppDir(context);
        // The state is read for that volume, not for the primary storage.
        return dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
    }

    /** A document URI of the external storage provider, as the folder picker hands back. */
    public static boolean isSafUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    /** The SD card's root folder, or "" when there is no SD card. */
    public static String getSdCardPath(Context context) {
        File dir = sdCardAppDir(context);
        if (dir == null) {
            return "";
        }
        String path = dir.getAbsolutePath();
        // Example: /storage/1A2B-3C4D/Android/data/x/files becomes /storage/1A2B-3C4D. A path
        // without that segment is returned whole.
        int app = path.indexOf("/Android/data/");
        return app > 0 ? path.substring(0, app) : path;
    }

    public static String getSdPath(Context context) {
        return getSdCardPath(context);
    }

    public static String getStoragePath(Context context) {
        return getSdCardPath(context);
    }

    /** The path lies on the SD card. */
    public static boolean isSdCardPath(Context context, String path) {
        String sd = getSdCardPath(context);
        // An empty SD path means no card, so no path counts as on it.
        return path != null && !sd.isEmpty() && path.contains(sd);
    }

    /**
     * The file path a save location stands for: a picked folder ("primary:DCIM/x" or
     * "1A2B-3C4D:x"), a media row, a file URI or a plain path.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (isSafUri(uri)) {
            // A document URI carries its own id, while a tree URI from the folder picker carries
            // the tree's id.
            String docId = DocumentsContract.isDocumentUri(context, uri)
                    ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
            // The limit of 2 keeps later colons in the relative part. An id with no colon gives an
            // empty relative path, so the volume root is returned.
            String[] split = docId.split(":", 2);
            String rel = split.length > 1 ? split[1] : "";
            String root = "primary".equalsIgnoreCase(split[0])
                    ? Environment.getExternalStorageDirectory().getAbsolutePath()
                    : "/storage/" + split[0];
            return rel.isEmpty() ? root : root + "/" + rel;
        }
        if ("content".equals(uri.getScheme())) {
            // Other content URIs are resolved through their DATA column. A missing row, a provider
            // without that column, or any exception gives null.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        // File URIs and bare paths both come out as their path, so /sdcard/DCIM stays
        // /sdcard/DCIM.
        return uri.getPath();
    }

    public static String getPath(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    /** The folder pictures are saved into now, as a file path. */
    public static String getSaveFolderPath(Context context) {
        // videoSavePath is read first, as a URI or a plain path. Only when it is unset does
        // photoSavePath come back, used as it is.
        String folder = CameraAppState.videoSavePath;
        if (folder == null || folder.isEmpty()) {
            return CameraAppState.photoSavePath;
        }
        String path = getPathFromUri(context, Uri.parse(folder));
        // If the location can't be resolved, the stored string itself is used as the folder.
        return path != null ? path : folder;
    }

    /** The app folder on the removable volume, the second of the app's external folders. */
    private static File sdCardAppDir(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        // Index 0 is the primary storage, so the search starts at 1. Entries can be null for a
        // volume that is not available.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])) {
                return dirs[i];
            }
        }
        return null;
    }
}
