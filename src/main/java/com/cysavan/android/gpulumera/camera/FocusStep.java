/*
 * Four focus step values, declared in order RESET, FIRST, BETWEEN, LAST.
 */
package com.cysavan.android.gpulumera.camera;

public enum FocusStep {
    RESET,
    FIRST,
    BETWEEN,
    LAST;
    }
