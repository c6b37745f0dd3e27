/*
 * With only one mode, the stored ordinal is always 0.
 */
package com.cysavan.android.gpulumera.text.header;

/**
 * Where the album grid puts the separator line of a dated header. CameraAppState keeps the
 * chosen mode as its ordinal.
 */
public enum HeaderLineMode {
    ADD_WITH_LINE_FRONT_OF_HEADER
}
