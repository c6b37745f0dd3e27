package com.elvaren.android.engine.filter;

/**
 * Limits shared by the preview analysis and the filters.
 */
public class FilterLimits {
    /** Points that one preview-frame analysis may report. */
    public static int maxSampleSize;
}
