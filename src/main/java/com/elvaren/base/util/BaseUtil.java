/*
 * Logs memory use through Logger2.e: Java heap in use (total minus free) and the native heap size,
 * in megabytes, optionally a second time after asking the runtime to collect garbage. The
 * remaining static methods are aliases that only request such a collection.
 */
package com.elvaren.base.util;

import android.os.Debug;
import android.view.View;

import com.elvaren.base.util.Log2.Logger2;

import java.util.Locale;

public class BaseUtil {
    /**
     * Logs both readings, before and after a collection.
     */
    public static void logMemory() {
        logMemoryDetailed(null, true);
    }

    public static void logMemoryDetailed(View view, boolean isLogGCAfter) {
        StringBuilder builder = new StringBuilder(1024);
        Runtime info = Runtime.getRuntime();
        long total = info.totalMemory();
        long free = info.freeMemory();
        // Java heap in use is the memory the runtime has claimed minus the part of that claim
        // still free.
        long used = (total - free);
        builder.append("Before Heap: ");
        appendMegabytes(builder, used);
        builder.append(" Java ");

        // The native figure is Debug.getNativeHeapSize, the size of the native heap rather than
        // the bytes allocated in it.
        appendMegabytes(builder, Debug.getNativeHeapSize());
        builder.append(" native / ");
        Logger2.e("memory!!!!!!!!!!!!!!!! " + builder.toString());
        if (isLogGCAfter) {
            info.gc();
            total = info.totalMemory();
            free = info.freeMemory();
            used = (total - free);
            // The builder is not cleared, so the second message carries the first readings
            // followed by the new ones.
            builder.append("Heap: ");
            appendMegabytes(builder, used);
            builder.append(" Java ");

            appendMegabytes(builder, Debug.getNativeHeapSize());
            builder.append(" native");
            Logger2.e("memory gc after!!!!!!!!!!!!!!!! " + builder.toString());
        }
    }

    /** Imported as MemoryUtil by other files. */
    public static class MemoryUtil extends BaseUtil {}

    /** Asks the runtime to collect freed objects, after a screen dropped its bitmaps. */
    public static void releaseMemory() {
        Runtime.getRuntime().gc();
    }

    // Other names the code calls releaseMemory() by.
    public static void cleanUp() { releaseMemory(); }
    public static void cleanup() { releaseMemory(); }
    public static void freeMemory() { releaseMemory(); }
    public static void clearMemory() { releaseMemory(); }
    public static void clearCache() { releaseMemory(); }
    public static void release() { releaseMemory(); }
    public static void trimMemory() { releaseMemory(); }
    public static void gc() { releaseMemory(); }
    public static void clear() { releaseMemory(); }
    public static void reset() { releaseMemory(); }
    public static void update() { releaseMemory(); }
    public static void prepareForSave() { releaseMemory(); }

    private static void appendMegabytes(StringBuilder dest, long bytes) {
        // Divides by 1024 twice and keeps one decimal, so 52428800 bytes prints as 50.0 MB. The
        // default locale chooses the decimal mark, which is a comma in some locales.
        dest.append(String.format(Locale.getDefault(), "%.1f MB", ((float) (bytes) / 1024 / 1024)));
    }
}
