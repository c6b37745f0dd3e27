package com.elvaren.android.engine.camera;

import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

/**
 * Wraps one Android camera: opening by id, preview control, capture and parameter queries for the
 * camera currently held.
 */
public interface CameraController {

    public void reset();

    /**
     * Get the number of supported cameras
     *
     * @return the number of cameras
     */
    public int getCameraCount();

    public void setCameraId(final int cameraId);

    /**
     * Get the camera Id
     *
     * @return the camera Id
     */
    public int getCameraId();

    /**
     * True when the current camera reports front facing.
     */
    public boolean isFaceCamera();

    /**
     * True while a Camera object is held, whether or not it is previewing.
     */
    public boolean isCameraOpen();

    public void setCamera(android.hardware.Camera camera);

    public default boolean isOpened() {
        return isCameraOpen();
    }

    public default boolean isFrontCamera() {
        return isFaceCamera();
    }

    public default boolean isBackFacing() {
        return !isFaceCamera();
    }

    /**
     * Camera.CameraInfo.CAMERA_FACING_FRONT or CAMERA_FACING_BACK.
     */
    public default int getCameraFacing() {
        return isFaceCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Open a camera.
     */
    public void openCamera(int cameraId) throws Exception;

    /**
     * Stop the preview, then disconnect and release the {@link Camera} object resource.
     */
    public void release();

    /**
     * Get the orientation of the preview
     */
    public int getDisplayOrientation();

    public default int getRotation() {
        return getDisplayOrientation();
    }

    public default int getOrientation() {
        return getDisplayOrientation();
    }

    /**
     * Get the inverse orientation of the preview
     */
    public int getInverseDisplayOrientation();

    /**
     * Takes an Object so callers need not import SurfaceTexture; implementations may cast it.
     */
    void setPreviewTexture(Object surfaceTexture) throws IOException;

    public void startPreview();

    /**
     * Stop preview
     */
    public void stopPreview();

    /**
     * Take a picture with the provided callbacks
     *
     * @param shutter the provided shutter callback
     * @param jpeg the provided jpeg callback
     */
    public void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback jpeg, boolean play_sound);
    /**
     * Variant without a shutter callback; the jpeg callback receives the encoded image.
     */
    public void takePicture(android.hardware.Camera.PictureCallback jpeg, boolean play_sound);

    /**
     * Get a list of supported camera preview sizes.
     *
     * @return a list of preview sizes.
     */
    public List<android.hardware.Camera.Size> getSupportedPreviewSizes();

    /**
     * Get a list of supported picture sizes.
     *
     * @return a list of picture sizes.
     */
    public List<android.hardware.Camera.Size> getSupportedPictureSizes();

    /**
     * Get the current camera preview size.
     */
    public android.hardware.Camera.Size getPreviewSize();

    /**
     * Get the supported flash modes.
     */
    public List<String> getSupportedFlashModes();

    /**
     * Get the supported focus modes.
     */
    public List<String> getSupportedFocusModes();

    /**
     * Set the flash mode
     */
    public void setFlashMode(String flashMode);

    /**
     * Set the focus mode; the value should be one of getSupportedFocusModes().
     */
    public void setFocusMode(String focusMode);

    public boolean isZoomSupported();

    public int getMaxZoom();

    /**
     * Zoom index, expected in the range 0 to getMaxZoom().
     */
    public void setZoom(int value);


    public Camera getCamera();

    /**
     * Release the camera and drop held references; the controller is not meant to be reused
     * afterwards.
     */
    public void destroy();

    /**
     * Facing and sensor orientation in degrees, copied from the platform camera info.
     */
    public static class Info {

        public int facing;
        public int orientation;
    }
}
