/*
 * Lets a GL renderer take camera frames from a texture: the listener hears that a frame arrived,
 * then on the GL thread update latches it and setTransform gives the matrix for sampling it.
 */
package com.elvaren.android.engine.view;

import com.elvaren.android.engine.camera.CameraController;

/**
 * A GL texture that a producer (the camera) fills with frames.
 */
public interface FrameSource {

    interface FrameListener {
        void onFrameAvailable(FrameSource source);
    }

    void setFrameListener(FrameListener listener);

    /** The GL target the texture binds to. */
    int getTextureTarget();

    /** Latches the newest frame into the texture; on the GL thread. */
    void update();

    /** Writes the newest frame's 4x4 texture coordinate transform into the matrix. */
    void setTransform(float[] matrix);

    void setSize(int width, int height);

    /** Makes the camera deliver its preview into this source. */
    void setCamera(CameraController camera);
}
