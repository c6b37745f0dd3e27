/*
 * Keeps the camera controller and the preview and capture flags on the view side, and forwards
 * shading, scaling and recording settings to one CameraPreviewRenderer. Camera calls such as
 * startPreview, stopPreview and takePicture run on the calling thread, while renderer work that
 * needs the GL context is posted with runOnGlThread or queueEvent. setCameraHelper must come
 * before startPreview2, which does nothing without an opened camera. The previewing and capturing
 * flags record what this view last asked for, not what the camera reports.
 */
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.elvaren.android.engine.base.ogles.GLTextureView;
import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.android.engine.display.FpsMonitor;
import com.elvaren.android.engine.egl.ConfigChooser;
import com.elvaren.android.engine.egl.ContextFactory;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.video.model.ClipCommand;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.base.util.MessageHandler;

/**
 * The camera preview: a GL texture view whose CameraPreviewRenderer draws the camera frames
 * through the current shader. It is the PreviewController of a CameraPreviewView, which opens the
 * camera and hands it over with setCameraHelper.
 */
public class GPUImageView extends GLTextureView implements CameraPreviewView.PreviewController {
    /**
     * Set once in the constructor, so it is never null after construction.
     */
    private final CameraPreviewRenderer renderer;
    /**
     * Set only through setCameraHelper and null until then; every camera call checks it first.
     */
    private CameraController cameraHelper;
    private MessageHandler handler;
    /**
     * previewing and capturing are set when a start or a shot is asked for, and cleared on a stop
     * or when the shot's callback arrives.
     */
    private boolean previewing;
    private boolean capturing;
    /**
     * Kept so that startPreview2 can restore the renderer's skip flag after setStopFlag2 has
     * changed it.
     */
    private boolean disablePreview;

    public GPUImageView(Context context) {
        super(context);
        // The EGL config, context factory and client version are all set before setRenderer;
        // version 2 asks for an OpenGL ES 2.0 context.
        setEGLConfigChooser(new ConfigChooser(false));
        setEGLContextFactory(new ContextFactory());
        setEGLContextClientVersion(2);
        // A plain copy pass until a filter is set, so the camera shows from the first frame.
        renderer = new CameraPreviewRenderer(new AdjustShader(new ImageFilter()), this);
        setRenderer(renderer);
        // Camera frames ask for each draw through the renderer.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public MessageHandler getHandler() {
        return handler;
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
        // Stored here for getHandler and also passed to the renderer, so both use the same
        // handler.
        renderer.setHandler(handler);
    }

    @Override
    public void setCameraHelper(CameraController helper) {
        cameraHelper = helper;
        // The renderer sees the helper at once, before any preview starts; startPreview2 passes it
        // again.
        renderer.setCamera(helper);
    }

    /** True while a loaded image is shown in place of the camera. */
    public boolean isCapturedImage() {
        return renderer.hasTexture();
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void setDisablePreview(boolean disable) {
        disablePreview = disable;
        renderer.setSkipRendering(disable);
    }

    /**
     * Starts the camera preview; the camera texture takes the frames once the GL thread has made
     * it.
     */
    @Override
    public void startPreview2() {
        // Returns without touching any state when there is no opened camera, so isPreviewing keeps
        // its old value.
        if (cameraHelper == null || !cameraHelper.isOpened()) {
            return;
        }
        renderer.setCamera(cameraHelper);
        // Restores the skip flag from disablePreview, undoing a setStopFlag2(true) from the last
        // stop.
        renderer.setSkipRendering(disablePreview);
        renderer.resetCounter();
        renderer.markDirty();
        // applyCameraConfig needs the GL context, so it is posted; the camera starts right after
        // on this thread and does not wait for it.
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                renderer.applyCameraConfig();
            }
        });
        cameraHelper.startPreview();
        previewing = true;
    }

    @Override
    public void restartPreview2() {
        if (cameraHelper != null) {
            // The camera is stopped first so that startPreview2 starts it from a stopped state;
            // with no opened camera the view is left not previewing.
            cameraHelper.stopPreview();
        }
        previewing = false;
        startPreview2();
    }

    @Override
    public void stopPreview2() {
        // Only the flag changes; the camera is not told to stop here.
        previewing = false;
    }

    /** The preview was stopped; while the flag is set nothing is drawn. */
    @Override
    public void setStopFlag2(boolean flag) {
        previewing = false;
        renderer.setSkipRendering(flag);
    }

    /** Applies the camera's size and rotation to the preview again. */
    public void resetPreview() {
        renderer.resetCounter();
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                if (cameraHelper != null && cameraHelper.isOpened()) {
                    renderer.applyCameraConfig();
                }
            }
        });
        requestRender();
    }

    @Override
    public void capturePlain(CameraPreviewView.CaptureFilter filter, boolean cropSquareIfNeed, Camera.PictureCallback pictureCallback) {
        // Takes the same path as captureWithShutter, with no shutter callback.
        captureWithShutter(null, filter, cropSquareIfNeed, pictureCallback);
    }

    /**
     * Takes a picture with the camera; the JPEG goes to the callback, null data on failure. The
     * camera stops its preview for the shot.
     */
    @Override
    public void captureWithShutter(Camera.ShutterCallback shutter, CameraPreviewView.CaptureFilter filter, boolean cropSquareIfNeed, final Camera.PictureCallback pictureCallback) {
        // The callback still gets an answer, with null data and camera, and capturing is left
        // unchanged.
        if (cameraHelper == null || !cameraHelper.isOpened()) {
            if (pictureCallback != null) {
                pictureCallback.onPictureTaken(null, null);
            }
            return;
        }
        // Both flags change before takePicture; previewing stays false after the shot until
        // startPreview2 runs again.
        capturing = true;
        previewing = false;
        cameraHelper.takePicture(shutter, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // capturing is cleared before the caller's callback runs, so that callback already
                // sees isCapturing as false.
                capturing = false;
                if (pictureCallback != null) {
                    pictureCallback.onPictureTaken(data, camera);
                }
            }
        }, true);
    }

    /**
     * Silent shot: the preview frame is read from the GL framebuffers; the filtered frame, and the
     * unfiltered one unless useGpuProcess, go to the filter.
     */
    @Override
    public void captureMuted(CameraPreviewView.CaptureFilter filter, boolean cropSquareIfNeed, int count, boolean isShowPreviewAfterFinish, boolean useGpuProcess) {
        // Math.max(1, count) turns a count of 0 or below into one frame; useGpuProcess true drops
        // the unfiltered source frame.
        grabFrames(filter, Math.max(1, count), !useGpuProcess, isShowPreviewAfterFinish);
    }

    @Override
    public void captureCollection(CameraPreviewView.CaptureFilter filter, int count, boolean cropSquareIfNeed, boolean isShowPreviewAfterFinish) {
        // A collection always asks for the source frame along with the filtered one.
        grabFrames(filter, Math.max(1, count), true, isShowPreviewAfterFinish);
    }

    /**
     * Reads count frames one after another; each goes to filter.accept, or to filter.reject when
     * it could not be read. A false accept ends the series.
     */
    private void grabFrames(final CameraPreviewView.CaptureFilter filter, final int count, final boolean withSource, final boolean showPreviewAfterFinish) {
        // Set again on every round, because each further frame comes through a new grabFrames
        // call.
        capturing = true;
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                // The read runs on the GL thread, where the framebuffers can be read.
                renderer.captureBitmapsAsync(withSource, 0, false, false, new CameraPreviewRenderer.BitmapCallback() {
                    @Override
                    public void onBitmapsReady(Bitmap sourceBitmap, Bitmap processedBitmap) {
                        boolean more;
                        // A null processed frame is a failed read: reject decides whether the
                        // series goes on, and without a filter it ends. A frame that was read goes
                        // on when there is no filter or when accept returns true.
                        if (processedBitmap == null) {
                            more = filter != null && filter.reject(sourceBitmap, processedBitmap);
                        } else {
                            more = filter == null || filter.accept(sourceBitmap, processedBitmap);
                        }
                        // The recursion counts down: count 3 with accept true each time runs
                        // rounds 3, 2 and 1, and round 1 ends the series whatever the answer.
                        if (more && count > 1) {
                            grabFrames(filter, count - 1, withSource, showPreviewAfterFinish);
                            return;
                        }
                        capturing = false;
                        // Only the last round clears capturing and, unless the preview should
                        // stay, stops the camera.
                        if (!showPreviewAfterFinish && cameraHelper != null) {
                            cameraHelper.stopPreview();
                            previewing = false;
                        }
                    }
                });
            }
        });
    }

    public boolean startRecording(ClipCommand clip, boolean isPIP) {
        return renderer.startRecording(clip, isPIP);
    }

    public void stopRecording(StopMode mode) {
        // The stop mode goes to the renderer's setVideoCallback; nothing else happens here.
        renderer.setVideoCallback(mode);
    }

    /** True once the recorder is set up for a recording. */
    public boolean isRecorderReady() {
        // isRecorderReady, isRecording and isPaused answer with the renderer's isRecording,
        // isVideoActive and isVideoReady in that order; rely on the renderer methods, not on these
        // names.
        return renderer.isRecording();
    }

    public boolean isRecording() {
        return renderer.isVideoActive();
    }

    public boolean isPaused() {
        return renderer.isVideoReady();
    }

    /** The renderer's finishRecording toggles the recorder's pause. */
    public void togglePause() {
        renderer.finishRecording();
    }

    public AdjustShader getShader() {
        return renderer.getFilter();
    }

    public void setShader(AdjustShader shader) {
        renderer.setFilterAsync(shader);
    }

    public void setFps(FpsMonitor fps) {
        renderer.setEffect(fps);
    }

    public void setPreviewMode(CameraPreviewRenderer.Mode mode) {
        renderer.setMode(mode);
    }

    /** Frames go to the callback as NV21 bytes while the camera previews. */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        // With no camera yet the callback is dropped, and a camera set later does not get it, so
        // call this after setCameraHelper.
        if (cameraHelper != null && cameraHelper.getCamera() != null) {
            cameraHelper.getCamera().setPreviewCallback(callback);
        }
    }

    /**
     * These four setters keep no state here; each value goes straight to the matching renderer
     * setter.
     */
    public void setMaxScreenSizeRatio(float ratio) {
        renderer.setTextureScale(ratio);
    }

    public void setPreviewScaleRatio(float ratio) {
        renderer.setViewScale(ratio);
    }

    public void setFinalWidth(int width) {
        renderer.setViewWidth(width);
    }

    public void setFinalHeight(int height) {
        renderer.setViewHeight(height);
    }

    /** Frees the renderer's GL objects on the GL thread. */
    public void release() {
        // This call returns before the release has run.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.release();
            }
        });
    }
}
