/*
 * Picture and video capture modes, where each constant overrides isVideo to tell whether it
 * records video.
 */
package com.cysavan.android.gpulumera.camera;

public enum CaptureMode {
    PICTURE {
        @Override public boolean isVideo() {
            return false;
        }
    },
    VIDEO {
        @Override public boolean isVideo() {
            return true;
        }
    };

    public abstract boolean isVideo();
}
