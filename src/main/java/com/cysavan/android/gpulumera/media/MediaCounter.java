/*
 * Runs one MediaStore query that asks only for the _ID column, with DATE_ADDED compared against
 * the bound argument, and returns the cursor's row count. A null context, a null cursor or any
 * exception gives 0, and the finally block closes the cursor on every path.
 */
package com.cysavan.android.gpulumera.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Counts the MediaStore rows of one collection added after a given time.
 */
public class MediaCounter {

    /**
     * Number of rows in {@code uri} whose DATE_ADDED (seconds) is later than {@code since}; 0 when
     * the query fails.
     */
    public static int countSince(Context context, Uri uri, long since) {
        if (context == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            // The time is passed as a string selection argument, so the test is DATE_ADDED > since
            // in seconds; since = 0 counts every row whose DATE_ADDED is above 0.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATE_ADDED + " > ?", new String[]{String.valueOf(since)}, null);
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
