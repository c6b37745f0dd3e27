package com.elvaren.base.util;

import android.os.Debug;
import android.view.View;

import com.elvaren.base.util.Log2.Logger2;

import java.util.Locale;

public class BaseUtil {
    public static void logMemory() {
        logMemoryDetailed(null, true);
    }

    public static void logMemoryDetailed(View view, boolean isLogGCAfter) {
        StringBuilder builder = new StringBuilder(1024);
        Runtime info = Runtime.getRuntime();
        long total = info.totalMemory();
        long free = info.freeMemory();
        long used = (total - free);
        builder.append("Before Heap: ");
        appendMegabytes(builder, used);
        builder.append(" Java ");

        appendMegabytes(builder, Debug.getNativeHeapSize());
        builder.append(" native / ");
        Logger2.e("memory!!!!!!!!!!!!!!!! " + builder.toString());
        if (isLogGCAfter) {
            info.gc();
            total = info.totalMemory();
            free = info.freeMemory();
            used = (total - free);
            builder.append("Heap: ");
            appendMegabytes(builder, used);
            builder.append(" Java ");

            appendMegabytes(builder, Debug.getNativeHeapSize());
            builder.append(" native");
            Logger2.e("memory gc after!!!!!!!!!!!!!!!! " + builder.toString());
        }
    }

    private static void appendMegabytes(StringBuilder dest, long bytes) {
        dest.append(String.format(Locale.getDefault(), "%.1f MB", ((float) (bytes) / 1024 / 1024)));
    }
}
