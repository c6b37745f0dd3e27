/*
 * Wraps a SurfaceTexture bound to the given texture id and acts as a FrameSource. The camera is
 * pointed at it with setCamera. Each new frame notifies the registered listener, after which
 * update latches the image into the texture and setTransform gives its coordinate matrix.
 */
package com.elvaren.android.engine.texture;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.android.engine.view.FrameSource;
import com.elvaren.base.util.Log2;

import java.io.IOException;

/**
 * A SurfaceTexture on an external OES texture, receiving the camera preview.
 */
public class CameraTexture implements FrameSource, SurfaceTexture.OnFrameAvailableListener {
    private final SurfaceTexture surfaceTexture;
    private FrameListener listener;

    public CameraTexture(int textureId) {
        surfaceTexture = new SurfaceTexture(textureId);
        // This object receives the callbacks and relays each one to the listener set later, if
        // any.
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    @Override
    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    @Override
    public int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public void update() {
        // Latches the newest camera image into the texture. This must be called on the thread
        // whose context owns the texture id.
        surfaceTexture.updateTexImage();
    }

    @Override
    public void setTransform(float[] matrix) {
        // Writes the latest image's texture transform into the caller's matrix, which must hold 16
        // floats.
        surfaceTexture.getTransformMatrix(matrix);
    }

    @Override
    public void setSize(int width, int height) {
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    @Override
    public void setCamera(CameraController camera) {
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            // The failure is only logged, so the camera keeps no preview target and no frames
            // arrive.
            Log2.Logger2.e("setPreviewTexture error : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames that arrive before a listener is set, or after it is cleared, go unreported.
        if (listener != null) {
            listener.onFrameAvailable(this);
        }
    }
}
