/*
 * Wraps the legacy android.hardware.Camera API behind CameraController. It holds one Camera object
 * at a time: openCamera releases any current one, opens by id and records the id, while release
 * and destroy free it and set it to null, which is what isCameraOpen checks. Facing and
 * orientation come from Camera.getCameraInfo for the recorded id, combined with the display
 * rotation from the WindowManager of the stored Context. Parameter getters and setters read the
 * open camera's current Parameters and catch most failures, falling back to null, false, 1 or a
 * logged no-op.
 */
package com.elvaren.android.engine.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.view.Surface;
import android.view.WindowManager;

import com.elvaren.android.engine.settings.CameraSettings;
import com.elvaren.base.util.Log2.Logger2;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraImpl implements Camera.OnZoomChangeListener, CameraController {

    private byte[] previewBuffer;
    /**
     * onZoomChange forwards events here only when it is non-null.
     */
    private Camera.OnZoomChangeListener zoomListener;
    protected boolean enabled = false;
    /**
     * Updated only after a successful open, so it names the camera most recently opened.
     */
    private int cameraId;

    /**
     * Orders camera sizes by area, largest first; null sizes go last.
     */
    public static final class SizeComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareSizes((android.hardware.Camera.Size) o1, (android.hardware.Camera.Size) o2);
        }

        /**
         * Negative means size1 sorts first. For example, 1920x1080 (2073600) against 1280x720
         * (921600) gives -1, so the larger size leads the sorted list.
         */
        public int compareSizes(android.hardware.Camera.Size size1, android.hardware.Camera.Size size2) {
            int result = 0;
            if (size1 == null && size2 == null) {
                result = 0;
            } else if (size1 == null) {
                result = 1;
            } else if (size2 == null) {
                result = -1;
            } else {
                int leftArea = size1.width * size1.height;
                int rightArea = size2.width * size2.height;

                if (leftArea < rightArea) {
                    result = 1;
                } else if (leftArea > rightArea) {
                    result = -1;
                } else {
                    result = 0;
                }
            }

            return result;
        }
    }

    private Context context;
    /**
     * Null means no camera is open; isCameraOpen and release both depend on that.
     */
    private Camera camera;

    protected final Context getContext() {
        return context;
    }

    /**
     * @return the camera
     */
    @Override
    public final Camera getCamera() {
        return camera;
    }

    /**
     * @param camera the camera to set
     */
    @Override
    public final void setCamera(Camera camera) {
        this.camera = camera;
    }

    public CameraImpl(final Context context) {
        this.context = context;


    }


    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public final int getCameraId() {
        return cameraId;
    }

    /**
     * When no camera is open, the CameraInfo keeps its default fields: facing 0, which equals
     * CAMERA_FACING_BACK, and orientation 0.
     */
    public Info getCameraInfo() {
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();

        if (isCameraOpen()) {
            android.hardware.Camera.getCameraInfo(getCameraId(), cameraInfo);
        }

        CameraController.Info info = new Info();

        info.facing = cameraInfo.facing;
        info.orientation = cameraInfo.orientation;

        return info;
    }

    /**
     * If the info lookup throws a RuntimeException, the camera is reported as not front-facing.
     */
    @Override
    public final boolean isFaceCamera() {
        boolean result = false;

        try {
            CameraController.Info info = getCameraInfo();

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = true;
            }
        } catch (RuntimeException e) {
            Logger2.e("isFaceCamera fail e : " + e.getLocalizedMessage());
            result = false;
        }

        return result;
    }

    @Override
    public final boolean isCameraOpen() {
        return camera != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void openCamera(int id) throws Exception{

        try {
            // Frees any camera already held, because Camera.open can fail while another instance
            // holds the device.
            release();

            // With a single camera, only id 0 is accepted and it is opened by id.
            if (getCameraCount() > 1) {
                Logger2.e("try open Camera : " + id);

                setCamera(Camera.open(id));

                Logger2.e("try open Camera success");
            } else {
                if (id == 0) {
                    setCamera(Camera.open(id));
                } else {
                    // Sends the invalid id to the catch below, which logs it and rethrows.
                    throw new Exception();
                }
            }

            // Runs only after Camera.open returns, so a failed open leaves the old id in place
            // while the camera is already released.
            setCameraId(id);
        } catch (Exception e) {
            Logger2.e("try open Camera fail e : " + e.getLocalizedMessage());
            // Rethrows as a plain Exception that keeps only the message text.
            throw new Exception(e.getLocalizedMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void release() {
        // Stops the preview and clears its callback before releasing; setting the field to null
        // then makes isCameraOpen return false.
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Get the orientation of the preview
     */
    @Override
    public int getDisplayOrientation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;

        // Converts the display rotation constant to degrees; an unlisted value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        CameraController.Info cameraInfo = getCameraInfo();

        int result = 0;

        // Front lens, mirrored: for a sensor orientation of 270 at a display rotation of 90, (270
        // + 90) % 360 gives 0.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
        } else {  // back-facing
            // Back lens: adding 360 keeps the result non-negative. For an orientation of 90 at a
            // rotation of 0, this gives 90; at a rotation of 90, it gives 0.
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInverseDisplayOrientation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        CameraController.Info cameraInfo = getCameraInfo();

        int result = 0;

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            // The front value is negated modulo 360, so 270 becomes 90, and 0 stays 0 through the
            // final % 360. The back-facing branch below matches getDisplayOrientation.
            result = (360 - result) % 360;
        } else {  // back-facing
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        return result;
    }

    @Override
    public void setPreviewTexture(Object surfaceTexture) throws IOException{
        // Requires an open camera and a SurfaceTexture argument; any other object fails the cast.
        getCamera().setPreviewTexture((SurfaceTexture) surfaceTexture);
    }

    @Override
    public void startPreview() {

        try {
            // Any exception here, including the one from a null camera, is caught and dropped, so
            // callers get no sign of failure.
            camera.startPreview();
        } catch (Exception e) {
            // nothing
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void stopPreview() {
        // Synchronized on this instance. Each step has its own try block, so a failure while
        // clearing the callback still lets stopPreview run. Does nothing when no camera is open.
        synchronized (this) {
            if (camera != null) {
                try {
                    camera.setPreviewCallback(null);
                } catch (Exception e) {
                    Logger2.e("stopPreview setPreviewCallback fail e : " + e.getLocalizedMessage());
                }

                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    Logger2.e("stopPreview fail e : " + e.getLocalizedMessage());
                }
            }
        }

    }

    /**
     * {@inheritDoc}
     */


    @Override
    public void takePicture(android.hardware.Camera.PictureCallback jpeg, boolean play_sound) {
        try {
            // The preview callback is cleared only when CameraSettings.keepPreviewCallback is
            // false, and that flag defaults to true.
            if (!CameraSettings.keepPreviewCallback) camera.setPreviewCallback(null);

            Logger2.d("Noa", "!! go takePicture");

            Runtime.getRuntime().gc();
            // Passes no raw callback; the JPEG data arrives through jpeg.
            camera.takePicture(null, null, jpeg);
        } catch (Exception e) {
            Logger2.d("Noa", "!! go takePicture ERROR : " + e.getLocalizedMessage());
            if (jpeg != null) {
                // On failure, the caller's callback still runs, with null data and a null camera,
                // so waiting code can go on.
                jpeg.onPictureTaken(null, null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback jpeg, boolean play_sound) {
        try {
            if (!CameraSettings.keepPreviewCallback) camera.setPreviewCallback(null);

            Logger2.d("Noa", "!! go takePicture");

            Runtime.getRuntime().gc();
            // Same as the overload above, but also passes the shutter callback.
            camera.takePicture(shutter, null, jpeg);
        } catch (Exception e) {
            Logger2.d("Noa", "!! go takePicture ERROR : " + e.getLocalizedMessage());
            if (jpeg != null) {
                jpeg.onPictureTaken(null, null);
            }
        }
    }

    /**
     * Throws NullPointerException when no camera is open; the zoom methods catch that as a
     * RuntimeException.
     */
    protected final Parameters getParameters() {
        return camera.getParameters();
    }

    @Override
    public List<android.hardware.Camera.Size> getSupportedPreviewSizes() {
        List<android.hardware.Camera.Size> sizes = null;
        try {
            sizes = getCamera().getParameters().getSupportedPreviewSizes();
            // Sorts the returned list in place, largest area first. If fetching fails, null is
            // returned; if only the sort throws, the unsorted list is returned.
            Collections.sort(sizes, new SizeComparator());
        } catch (Exception e) {
        }

        return sizes;
    }

    @Override
    public List<android.hardware.Camera.Size> getSupportedPictureSizes() {
        List<android.hardware.Camera.Size> sizes = null;
        try {
            sizes = getCamera().getParameters().getSupportedPictureSizes();
            // Skips the sort for a null or empty list.
            if (sizes != null && sizes.size() > 0) {
                Collections.sort(sizes, new SizeComparator());
            }
        } catch (Exception e) {
        }

        return sizes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final android.hardware.Camera.Size getPreviewSize() {
        return camera.getParameters().getPreviewSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSupportedFlashModes() {
        List<String> flashModes = null;
        try {
            // Android returns null when the camera has no flash modes; any exception, such as from
            // a closed camera, also yields null.
            flashModes = getCamera().getParameters().getSupportedFlashModes();
        } catch (Exception e) {
            flashModes = null;
        }

        return flashModes;
    }

    @Override
    public List<String> getSupportedFocusModes() {
        List<String> flashModes = null;
        try {
            flashModes = getCamera().getParameters().getSupportedFocusModes();
        } catch (Exception e) {
            flashModes = null;
        }

        return flashModes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlashMode(String flashMode) {
        // Fetching parameters sits outside the try, so a closed camera throws to the caller; only
        // a rejected setParameters is ignored.
        Parameters params = getCamera().getParameters();
        params.setFlashMode(flashMode);

        try {
            getCamera().setParameters(params);
        } catch (RuntimeException e) {

        }
    }

    @Override
    public void setFocusMode(String focusMode) {
        // Same rule as setFlashMode: only the failure of setParameters is swallowed.
        Parameters params = getCamera().getParameters();
        params.setFocusMode(focusMode);

        try {
            getCamera().setParameters(params);
        } catch (RuntimeException e) {

        }
    }

    @Override
    public boolean isZoomSupported() {
        boolean isZoomSupported = false;

        try {
            isZoomSupported = getParameters().isZoomSupported();
        } catch (RuntimeException e) {
            Logger2.e("isZoomSupported FAIL e : " + e.getLocalizedMessage());
            isZoomSupported = false;
        }

        return isZoomSupported;
    }

    @Override
    public int getMaxZoom() {
        // Falls back to 1 when the parameters cannot be read.
        int zoom = 1;

        try {
            zoom = getParameters().getMaxZoom();
        } catch (RuntimeException e) {
            Logger2.e("getMaxZoom FAIL e : " + e.getLocalizedMessage());
            zoom = 1;
        }

        return zoom;
    }

    @Override
    public void setZoom(int value) {
        try {
            // Any RuntimeException, such as from a closed camera or a rejected value, is logged
            // and the zoom stays unchanged.
            Parameters params = getParameters();
            params.setZoom(value);

            getCamera().setParameters(params);
        } catch (RuntimeException e) {
            Logger2.e("setZoom FAIL e : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
        if (zoomListener != null) {
            // Forwards the held camera rather than the camera passed in.
            zoomListener.onZoomChange(zoomValue, stopped, getCamera());
        }
    }

    @Override
    public void destroy() {
        // Releases without stopping the preview first, unlike release. Clearing the context means
        // later orientation queries cannot reach the WindowManager.
        if (camera != null) {
            camera.release();
            camera = null;
        }

        previewBuffer = null;
        context = null;
    }

    @Override
    public void reset() {
        
    }
}
