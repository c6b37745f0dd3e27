/*
 * The listener type that ImageSaver.saveInBackground reports to; ImageSaver.SaveCallback extends
 * it without adding methods.
 */
package com.cysavan.android.gpulumera.imaging;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Hears the end of a save on the main thread: the saved picture's URI (null when the save failed)
 * with the bitmap that was saved.
 */
public interface SaveCallback {
    void onSaved(Uri uri, Bitmap bitmap);

    void onSavedFlag(Uri uri, boolean flag);
}
