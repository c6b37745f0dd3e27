/*
 * Lists the three camera commands: start, stop and change.
 */
package com.cysavan.android.gpulumera.camera;

public enum CameraAction {
    START,
    STOP,
    CHANGE
}
