/*
 * Hosts the live camera preview as a fragment: it opens and configures a legacy
 * android.hardware.Camera through CameraPreviewView, draws frames in a GPUImageView, and feeds
 * face points found in preview frames to a beauty filter. Work arrives three ways: Rx event bus
 * subscriptions (one set made in onStart and cleared in onStop, another made in init and cleared
 * in onDestroy), numeric messages on the shared MessageHandler dispatched by handleCameraMessage,
 * and CaptureCallback calls for photo and video actions. Opening is asynchronous: openCamera asks
 * the camera view to open, and the resulting CameraOpenMessage runs setupCamera, which picks
 * preview and picture sizes for aspectMode, then startPreview. Video recording goes through
 * CollageExporter, and the flags videoSaving, videoStopping and capturePending stop repeated taps
 * from starting overlapping saves or captures.
 */
package com.cysavan.android.gpulumera.camera;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.filter.FilterRenderer;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.util.AppUtil;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.android.engine.base.common.DeviceInfo;
import com.elvaren.android.engine.base.common.FileUtils;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.FilterLimits;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.ShaderChainFilter;
import com.elvaren.android.engine.display.FpsMonitor;
import com.elvaren.android.engine.settings.EngineSettings;
import com.elvaren.android.engine.video.CollageExporter;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.engine.view.CameraPreviewRenderer;
import com.elvaren.android.engine.view.CameraPreviewView;
import com.elvaren.android.engine.view.GPUImageView;
import com.elvaren.base.JPApplication;
import com.elvaren.base.util.CaptureHelper;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.EventBus.RxEventBus;
import com.elvaren.base.util.Log2.JPLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class CameraFragment extends CandyFragment implements CaptureCallback {
    public static String TAG = "CameraFragment";
    /**
     * Set by adjustSurfaceLayoutSize to the screen width and the matching height for aspectMode,
     * with the height rounded up to an even number.
     */
    private int surfaceWidth, surfaceHeight;
    private MessageHandler handler;
    private CameraPreviewView cameraView;
    private GPUImageView previewView;
    /**
     * Last positive or zero rate given to setTargetFps; openCamera passes it again, so face
     * sampling resumes after closeCamera turned it off with applyFps(0, false), which leaves this
     * value alone.
     */
    private int lastFps;
    private CameraEvents callback;
    private ConstraintLayout rootLayout;
    private GuideOverlayView guideView;
    /**
     * Holds the subscriptions made in onStart; onStop clears them, and clear leaves the composite
     * usable for the next onStart.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Holds the subscriptions made in init, which stay live while the fragment is stopped and are
     * only cleared in onDestroy.
     */
    private CompositeDisposable destroySubscriptions = new CompositeDisposable();
    private int lastOrientation = -1;
    /**
     * Chosen ratio; it drives the preview and picture size choice, the height of the preview,
     * guide and rec views, and how face x positions are spread around the center.
     */
    private PictureRatio aspectMode = PictureRatio.PIC_4X3;
    private CaptureMode captureMode = CaptureMode.PICTURE;
    private OrientationTracker orientationSensor;
    private View overlayView;
    private View recView;
    private boolean previewCallbackEnabled = false;
    private TextView fpsView;
    /**
     * True until openCamera has run; closeCamera, and a camera-open event that arrives while
     * paused, set it back so the next openCamera works again.
     */
    private boolean needsCameraOpen = true;
    private boolean surfaceReady = false;
    /**
     * Set when the handler reports an available frame or when openCamera finds the camera already
     * open, cleared when the surface is destroyed; onImageCaptured will not start a recording
     * without it.
     */
    private boolean frameAvailable = false;
    /**
     * True from resumeCapture until an ActiveHolder event or pauseCapture clears it; while true,
     * resumeCapture and onImageCaptured return early.
     */
    private boolean videoSaving = false;
    /**
     * True from pauseCapture until the handler case that clears it; blocks a second pauseCapture
     * and the start of a new recording meanwhile.
     */
    private boolean videoStopping = false;
    /**
     * True only while applyFps has a positive rate; the preview frame callback returns at once
     * when it is false.
     */
    private boolean previewCallbackActive = false;

    /**
     * Counts fps reports in video mode; storage checks run when it is a multiple of five before
     * incrementing.
     */
    private int fpsCounter;
    private String storageLeftText;
    private String recordedSizeText;
    /**
     * Number of zero-fps reports seen in video mode; only logged.
     */
    private int fps0Count;
    private boolean recordingBlocked = false;
    private Camera.Size optimalPicSize;
    /**
     * Turns off the orientation tracker and asks for focus initialization 100 ms later; the
     * tracker is enabled again by autoFocusCallback after a successful focus, so each orientation
     * change triggers at most one re-initialization per focus run.
     */
    private OrientationTracker.OrientationListener orientationListener = new OrientationTracker.OrientationListener() {
        @Override
        public void onOrientationChanged() {
            if (orientationSensor != null)
                orientationSensor.disable();

            scheduleAutoFocus(100);
        }
    };
    private boolean isImageCapture = false;
    private boolean isVideoCapture = false;
    private PictureRatio pendingTask;
    private boolean debugFlag = false;
    private boolean setupFlag = false;
    /**
     * Set by requestCapture and cleared 500 ms after the next frame-available, so taps in between
     * are ignored.
     */
    private boolean capturePending = false;
    private boolean cameraReady = false;
    /**
     * Face positions in 0 to 1 preview coordinates, rebuilt on each processed frame and passed to
     * the beauty filter.
     */
    ArrayList<PointF> facePoints = new ArrayList<>();
    /**
     * Largest face size passed to the native call for the back camera; the frame callback may
     * lower it to 400.
     */
    private int maxFaceSizeBack = 500;
    private int maxFaceSizeFront = 600;
    private FilterRenderer beautyFilter;
    private int[] rgbaBuffer;
    /**
     * Pairs of x and y preview pixel coordinates written by the native call; -1 marks an empty
     * slot.
     */
    private int[] pointBuffer;
    /**
     * Set by applyFps from the target rate, kept even, and 0 while sampling is off; passed to the
     * native call with each frame.
     */
    private int sampleSize;
    /**
     * Makes applyFps compute FilterLimits.maxSampleSize only once per fragment instance.
     */
    private boolean sizeInitialized;
    /**
     * Counts preview frames so only every second frame is processed.
     */
    private int frameCounter;
    private Camera.CameraInfo cameraInfo;
    /**
     * True only when the camera reports zoom and is not back facing; setupCamera then resets the
     * zoom to 0.
     */
    private boolean zoomSupported = false;
    /**
     * Guards updatePictureSize against running again while a call is still in progress.
     */
    private boolean resizeInProgress = false;
    /**
     * Runs for each preview frame: the guards below drop the frame when there is no data, sampling
     * is off, the sampling rate setting is not positive, or the camera helper is missing.
     */
    private Camera.PreviewCallback previewFrameCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) {
                return;
            }

            if (!previewCallbackActive)
                return;

            if (EngineSettings.previewSamplingRate <= 0) {
                return;
            }

            if (cameraView == null) {
                return;
            }

            if (cameraView.getCameraHelper() == null) {
                return;
            }

            // Odd counts return here, so only half of the frames reach the native call.
            frameCounter++;
            if (frameCounter % 2 != 0)
                return;

            Camera.Size size = cameraView.getCameraHelper().getPreviewSize();
            if(size == null)
                return;

            try {
                // The buffer is sized to FilterLimits.maxSampleSize and reset to -1 on every
                // frame, so slots the native call leaves unwritten never carry points from an
                // earlier frame.
                int buffSize = FilterLimits.maxSampleSize;

                if (pointBuffer == null || pointBuffer.length != buffSize) {
                    pointBuffer = new int[buffSize];
                }

                for (int i = 0; i < pointBuffer.length; i++) {
                    pointBuffer[i] = -1;
                }

                // Camera facing decides both the face size limit below and whether the mapped
                // vertical position is mirrored.
                boolean isBack = cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isBackFacing();
                if (!Build.MODEL.contains("NXT-DL00") && !Build.MODEL.contains("J111F") && Build.MODEL.contains("TG-L800S")) {
                    maxFaceSizeBack = 400;
                }
                // rgbaBuffer stays null, as nothing reads the RGBA frame, so the native call skips
                // the conversion and only writes detected points into pointBuffer. The size limit
                // for points is chosen by camera facing: 500 (or 400 on the listed model) for the
                // back camera and 600 for the front.
                ImageNativeLibrary.nv21ToRgbaNeon(data, size.width, size.height, rgbaBuffer, pointBuffer, sampleSize, isBack ? maxFaceSizeBack : maxFaceSizeFront);

                // Points from the previous frame are dropped before the new ones are added.
                facePoints.clear();

                // Reads the buffer as x,y pairs and keeps only pairs where both values were
                // written.
                for(int k = 0; k < pointBuffer.length; k += 2) {
                    if(pointBuffer[k] > -1 && pointBuffer[k + 1] > -1) {
                        // Normalizes by the preview size and flips x; for example a point at
                        // 640,360 in a 1280x720 frame gives faceX 0.5, faceY 0.5 and tempX 0.5.
                        float faceX = (float) pointBuffer[k] / size.width;
                        float faceY = (float) pointBuffer[k + 1] / size.height;
                        float tempX = 1f - faceX;
                        float _scale = previewView.getScaleX();

                        // spread the face position around the center to match the visible preview
                        if(aspectMode == PictureRatio.PIC_1X1) {
                            // In 1:1 mode the offset from center is stretched by preview width
                            // over view height; with 1280 and a 1080 high view the factor is about
                            // 1.185, so tempX 0.7 becomes about 0.737.
                            float sizeRatio = (float) size.width / previewView.getHeight();

                            if(sizeRatio > 1f) {
                                float center = 0.5f;
                                if(tempX > center) {
                                    tempX = center + (tempX - center) * sizeRatio;
                                } else {
                                    tempX = center - (center - tempX) * sizeRatio;
                                }
                            }
                        } else {
                            // In the other modes a view scaled up by scaleX pulls the offset
                            // toward the center; with scale 1.2, tempX 0.8 becomes 0.5 + 0.3 / 1.2
                            // = 0.75.
                            if (_scale > 1f) {
                                float center = 0.5f;
                                if(tempX > center) {
                                    tempX = center + (tempX - center) / _scale;
                                } else {
                                    tempX = center - (center - tempX) / _scale;
                                }
                            }
                        }

                        // Axes are swapped for the rotated preview: the stored x is 1 - faceY, and
                        // the stored y is 1 - tempX for the back camera and tempX for the front.
                        if (isBack) {
                            facePoints.add(new PointF(1f - faceY, 1f - tempX));
                        } else {
                            facePoints.add(new PointF(1f - faceY, tempX));
                        }
                    }
                }

            if (beautyFilter != null) {
                // The filter receives the view's width to height ratio together with the points,
                // for example 1080 / 1440 = 0.75 in 4:3 mode.
                float ratio = (float) previewView.getWidth() / previewView.getHeight();
                beautyFilter.updateCykik(ratio, facePoints);
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives each report from the FpsMonitor set in init. The fps view is always hidden. In
     * video mode, on the first report and every fifth after it, free megabytes in the export work
     * directory are measured; while saving to the gallery and recording, the size of the video
     * directory is measured too, and the handler is told to stop recording when free space drops
     * below the exporter's minimum or the recording reaches its target maximum size.
     */
    private void onFpsUpdate(int fps) {
        fpsView.setVisibility(View.GONE);

        if (!captureMode.isVideo())
            return;

        if(fps == 0) {
            fps0Count++;
        }

        JPLog.verbose("mLeftMBStr:"+storageLeftText+":mFPS0Count:"+fps0Count);
        if (fpsCounter++ % 5 == 0) {
            int mb = (int) DeviceInfo.getAvailableMegabytes(new File(CollageExporter.getWorkDir()));
            storageLeftText = mb + "";

            if (CollageExporter.isSaveToGallery() && previewView.isRecording()) {
                // Bytes are divided down to whole megabytes by integer division, so 5,500,000
                // bytes counts as 5 MB.
                int currentSize = (int) (FileUtils.getFileLength(CollageExporter.getVideoDir()) / 1024L / 1024L);
                recordedSizeText = currentSize + "";

                // The free space check wins: the size limit is only tested when there is enough
                // space.
                if (mb < CollageExporter.getMinFreeSpace()) {
                    JPLog.debug("ERROR_STORAGE_INSUFFICIENT");
                    handler.sendEmptyMessage(6051);
                } else if (currentSize >= CollageExporter.getInstance().getTargetMaxSizeMB()) {
                    JPLog.debug("ERROR_STORAGE_MAXSIZE_EXCEED");
                    handler.sendEmptyMessage(6052);
                }
            }

            // With debug logging on, the handler is asked to log exporter statistics on the same
            // five-report schedule.
            if(CameraAppState.isDebugLogOn && handler != null){
                handler.sendEmptyMessage(6030);
            }
        }
    }

    /**
     * Any export event only recomputes the preview layout size.
     */
    private void onLayoutEvent(CameraData.ExportEvent exportEvent) throws Exception {
        adjustSurfaceLayoutSize();
    }

    /**
     * Sent when the camera open finishes: if the camera is open and the fragment is resumed, it is
     * configured and the preview started; otherwise the open is undone and openCamera is allowed
     * to run again, so an open finishing after onPause does not leave the camera running.
     */
    private void onCameraStateEvent(CameraPreview.CameraOpenMessage cameraOpenMessage) throws Exception {
        if (cameraView.getCameraHelper().isOpened() && !paused) {
            setupCamera();
            startPreview();
        } else {
            needsCameraOpen = true;
            cameraView.onStop();
        }
    }

    private void onFocusModeEvent(CameraData.MessageHolder messageHolder) throws Exception {
        // The message's obj is cast to a String focus mode; setFocusMode ignores modes the camera
        // does not support.
        String mode = (String) messageHolder.getMessage().obj;
        setFocusMode(mode);
    }

    /**
     * Set by newInstance; init and the camera code use it without a null check in several places,
     * so it must be set before the fragment reaches init.
     */
    public void setCameraView(CameraPreviewView cameraView) {
        this.cameraView = cameraView;
    }

    private void setCallback(CameraEvents callback) {
        this.callback = callback;
    }

    private void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void findViews(View view) {
        guideView = (GuideOverlayView) view.findViewById(R.id.layout_guide);
        guideView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        rootLayout = view.findViewById(R.id.ly_root);
        overlayView = view.findViewById(R.id.view_overlay);
        fpsView = (TextView) view.findViewById(R.id.tv_fps);
        recView = view.findViewById(R.id.view_rec);
    }

    private void setFpsHighlight(boolean inGreen) {
        if (inGreen) {
            fpsView.setBackgroundColor(0xffff00ff);
        } else {
            fpsView.setBackgroundColor(0x0);
        }
    }

    private void setFpsAlert(boolean inRed) {
        if (inRed) {
            fpsView.setBackgroundColor(0xffFF0000);
        } else {
            fpsView.setBackgroundColor(0x0);
        }
    }

    /**
     * Builds the fragment and injects the camera view, handler and callbacks through setters; init
     * reads cameraView and handler, so both must be given here.
     */
    public static CameraFragment newInstance(CameraPreviewView cameraV, MessageHandler handler, CameraEvents callback) {
        CameraFragment f = new CameraFragment();
        f.setCallback(callback);
        f.setCameraView(cameraV);
        f.setHandler(handler);

        return f;
    }

    /**
     * Only stores the ratio and returns this for chaining; unlike changeAspectMode it does not
     * relayout or reconfigure the camera.
     */
    public CameraFragment setAspectMode(PictureRatio mode) {
        aspectMode = mode;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each event class on the bus maps to one handler here; the handlers run only between
        // onStart and onStop because onStop clears this composite.
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.ReadyHolder.class, readyHolder ->
                onCaptureRequestEvent(readyHolder)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.EffectBinding.class, effectBinding ->
                onAspectChangeEvent(effectBinding)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.SessionState.class, sessionState ->
                onCaptureModeEvent(sessionState)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.PageState.class, pageState ->
                onPreviewHighlightEvent(pageState)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.PageHolder.class, pageHolder ->
                onPageEvent(pageHolder)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.ScanEvent.class, scanEvent ->
                onPreviewEvent(scanEvent)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.RatioHolder.class, ratioHolder ->
                onAspectModeEvent(ratioHolder)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.SwitchEvent.class, switchEvent ->
                onPictureSizeEvent(switchEvent)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.LevelHolder.class, levelHolder ->
                onCameraKeyEvent(levelHolder)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.TripleInt.class, tripleInt ->
                onTouchFocusEvent(tripleInt)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.ChangeEvent.class, changeEvent ->
                onKeepScreenEvent(changeEvent)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.OrientationHolder.class, orientationHolder ->
                onGuideEvent(orientationHolder)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.ModeConfig.class, modeConfig ->
                onRatioChangeEvent(modeConfig)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.PayloadHolder.class, payloadHolder ->
                onLayoutRefreshEvent(payloadHolder)));
        subscriptions.add(RxEventBus.getInstance().subscribe(CameraData.FlagHolder.class, flagHolder ->
                onPlayPauseEvent(flagHolder)));

        // Called after all start-time subscriptions are in place.
        if (callback != null) {
            callback.onFragmentStart();
        }
    }

    private void onCaptureRequestEvent(CameraData.ReadyHolder readyHolder) throws Exception {
        requestCapture();
    }

    private void onAspectChangeEvent(CameraData.EffectBinding effectBinding) throws Exception {
        PictureRatio mode = effectBinding.getRatio();
        changeAspectMode(mode);
    }

    private void onCaptureModeEvent(CameraData.SessionState sessionState) throws Exception {
        CaptureMode mode = sessionState.getSession();
        setCaptureMode(mode);
    }

    /**
     * Both page events carry a shader and go through the same path to the preview.
     */
    private void onPreviewHighlightEvent(CameraData.PageState pageState) throws Exception {
        onShaderEvent(pageState.getPage());
    }

    private void onPageEvent(CameraData.PageHolder pageHolder) throws Exception {
        onShaderEvent(pageHolder.getPage());
    }

    private void onPreviewEvent(CameraData.ScanEvent scanEvent) throws Exception {
        previewView.requestRender();
    }

    private void onAspectModeEvent(CameraData.RatioHolder ratioHolder) throws Exception {
        PictureRatio mode = ratioHolder.getRatio();
        setAspectMode(mode);
    }

    private void onPictureSizeEvent(CameraData.SwitchEvent switchEvent) throws Exception {
        updatePictureSize();
    }

    private void onCameraKeyEvent(CameraData.LevelHolder levelHolder) throws Exception {
        int keyCode = levelHolder.getLevel();
        onCameraKey(keyCode);
    }

    /**
     * The second and third ints of the event are the touch x and y; a negative value in either
     * makes onTouchFocus focus on the preview center.
     */
    private void onTouchFocusEvent(CameraData.TripleInt tripleInt) throws Exception {
        int flag = tripleInt.getSecond();
        int ex = tripleInt.getThird();
        onTouchFocus(flag, ex);
    }

    private void onKeepScreenEvent(CameraData.ChangeEvent changeEvent) throws Exception {
        keepScreenOn();
    }

    private void onGuideEvent(CameraData.OrientationHolder orientationHolder) throws Exception {
        int orientation = orientationHolder.getOrientation();
        setGuidelines(orientation);
    }

    /**
     * A failure while scheduling the ratio change marks the camera as not ready instead of
     * propagating to the bus.
     */
    private void onRatioChangeEvent(CameraData.ModeConfig modeConfig) throws Exception {
        try {
            PictureRatio newRatio = modeConfig.getRatio();
            int value = modeConfig.getMode();
            scheduleRatioChange(newRatio, value);
        } catch (Exception e) {
            onCameraFailed(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the view sizes for the current ratio before resetting the preview so the reset
     * uses the new sizes.
     */
    private void onLayoutRefreshEvent(CameraData.PayloadHolder payloadHolder) throws Exception {
        adjustSurfaceLayoutSize();
        previewView.resetPreview();
    }

    /**
     * The flag chooses between reopening and closing the camera without waiting for a lifecycle
     * change.
     */
    private void onPlayPauseEvent(CameraData.FlagHolder flagHolder) throws Exception {
        if (flagHolder.getFlag()) {
            openCamera();
        } else {
            closeCamera();
        }
    }

    public void onShaderEvent(AdjustShader shader) {
        previewView.setShader(shader);
    }

    /**
     * paused is cleared before openCamera so a camera-open event that follows proceeds to
     * setupCamera instead of closing the camera again.
     */
    @Override
    public void onResume() {
        paused = false;
        super.onResume();

        openCamera();
        startOrientationSensor();
    }

    /**
     * Does the open work only while needsCameraOpen is set. If the helper already has the camera
     * open, it is treated as a frame arrival (overlay fades, pending capture replays); otherwise
     * the camera view is asked to open the camera, and the result comes back as a
     * CameraOpenMessage. needsCameraOpen is cleared even when this throws. The saved rate is
     * applied on every call, restarting face sampling.
     */
    private void openCamera() {
        if (needsCameraOpen) {
            try {
                if (cameraView.getCameraHelper().isOpened()) {
                    frameAvailable = true;
                    onFrameAvailable();
                } else {
                    cameraView.openCamera(cameraView.getCameraHelper().getCameraId());
                }
                previewView.resetPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            needsCameraOpen = false;
        }

        setTargetFps(lastFps);
    }

    /**
     * Marks the camera for reopening, stops and saves a running video through resumeCapture, stops
     * the camera view, makes the overlay opaque and turns face sampling off without overwriting
     * lastFps.
     */
    private void closeCamera() {
        needsCameraOpen = true;
        if(isRunning()) {
            resumeCapture();
        }

        if (cameraView != null) {
            cameraView.onStop();
            cameraView.setStopFlag(true);
        }

        animateOverlay(true);

        applyFps(0, false);
    }

    @Override
    public void onPause() {
        // The camera is closed before paused is set, so closeCamera and resumeCapture still run
        // with the resumed state.
        closeCamera();

        paused = true;
        stopOrientationSensor();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the start-time subscriptions end here; the ones from init keep receiving
        // camera-open and layout events.
        subscriptions.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // Drops the fps monitor before releasing the preview so no more reports reach onFpsUpdate.
        if (previewView != null) {
            previewView.setFps(null);
            previewView.release();
        }

        if (destroySubscriptions != null) {
            destroySubscriptions.clear();
        }

        // Cleared so later observer and handler completions skip the callback calls.
        callback = null;

        super.onDestroy();
    }

    /**
     * Uses the views from findViews, the camera view and the handler from newInstance; it builds
     * the GPU preview, puts it in the layout, sets up long-lived subscriptions and starts the
     * orientation tracker.
     */
    @Override
    protected void init() {
        // These two intent extras mark a launch that must return an image or a video; the video
        // flag decides in the export observer whether the activity is finished with a result.
        isImageCapture = getActivity().getIntent().getBooleanExtra("isImageCaptureIntent", false);
        isVideoCapture = getActivity().getIntent().getBooleanExtra("isVideoCaptureIntent", false);

        guideView.setIs16x9(aspectMode == PictureRatio.PIC_FULL);
        setGuidelines(CameraAppState.filterIndex);

        cameraInfo = new Camera.CameraInfo();
        // The new GPUImageView is handed to the camera view and then read back, so previewView is
        // the same instance the camera view draws into.
        cameraView.setPreview(new GPUImageView(getContext()));
        cameraView.setHandler(handler);
        previewView = cameraView.getPreview();
        previewView.setId(R.id.surfaceView);
        cameraView.setDisablePreview(false);
        cameraView.setCheckCameraOpenOverlap(true);

        beautyFilter = FilterRenderer.Companion.getInstance();

        // Width follows the left and right constraints with height wrapping;
        // adjustSurfaceLayoutSize later replaces both with exact sizes.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = 0;
        params.topToTop = 0;
        params.rightToRight = 0;
        previewView.setLayoutParams(params);
        // Index 0 puts the preview beneath every other child of the root layout, so the overlay,
        // guide and rec views draw on top.
        rootLayout.addView(previewView, 0);

        previewView.setFps(new FpsMonitor(fps -> onFpsUpdate(fps)));

        // The rec view is pinned to all four edges of the preview so it always covers the same
        // area.
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.connect(recView.getId(), ConstraintSet.LEFT, previewView.getId(), ConstraintSet.LEFT);
        set.connect(recView.getId(), ConstraintSet.TOP, previewView.getId(), ConstraintSet.TOP);
        set.connect(recView.getId(), ConstraintSet.RIGHT, previewView.getId(), ConstraintSet.RIGHT);
        set.connect(recView.getId(), ConstraintSet.BOTTOM, previewView.getId(), ConstraintSet.BOTTOM);
        set.applyTo(rootLayout);

        // Kept until onDestroy, so a camera-open result or layout change arriving while the
        // fragment is stopped is still handled.
        destroySubscriptions.add(RxEventBus.getInstance().subscribe(CameraData.ExportEvent.class, exportEvent -> onLayoutEvent(exportEvent)));
        destroySubscriptions.add(RxEventBus.getInstance().subscribe(CameraPreview.CameraOpenMessage.class, cameraOpen -> onCameraStateEvent(cameraOpen)));
        destroySubscriptions.add(RxEventBus.getInstance().subscribe(CameraData.MessageHolder.class, message -> onFocusModeEvent(message)));

        // The ActiveHolder event ends the saving state set by resumeCapture, letting a new save
        // start.
        destroySubscriptions.add(RxEventBus.getInstance().subscribe(CameraData.ActiveHolder.class, new Consumer<CameraData.ActiveHolder>() {
            @Override
            public void accept(CameraData.ActiveHolder activeEvent) throws Exception {
                onActiveEvent(activeEvent);
            }

            public void onActiveEvent(CameraData.ActiveHolder event) throws Exception {
                videoSaving = false;
            }
        }));

        // The tracker's listener is the orientationListener field, which asks for focus
        // initialization after orientation changes.
        orientationSensor = new OrientationTracker((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE));
        orientationSensor.startListening();
        orientationSensor.setListener(orientationListener);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera;
    }

    @Override
    protected void enterAnim() {

    }


    /**
     * True until onResume; onCameraStateEvent stops the camera instead of configuring it while
     * this is set.
     */
    private boolean paused = true;

    /**
     * Switches on msg.what for codes sent through the shared handler, including the focus and
     * storage codes this fragment sends itself; unknown codes are ignored.
     */
    public void handleCameraMessage(Message msg) {
        switch (msg.what) {
            case 807:
                JPLog.error("FRAME_AVAILABLE");
                // A frame has been drawn, so the overlay can fade and any pending still capture
                // can be replayed.
                frameAvailable = true;
                onFrameAvailable();
                break;
            case 5858:
                // The surface flags are only kept up to date here; created and destroyed both
                // leave surfaceReady false.
                surfaceReady = false;
                JPLog.error("SURFACE_CREATED");
                break;
            case 5859:
                surfaceReady = true;
                break;
            case 5860:
                if (getActivity() != null && getActivity().getApplication() != null && getActivity().getApplication() instanceof JPApplication)
                    JPLog.error("SURFACE_DESTROYED - app status : " + ((JPApplication) getActivity().getApplication()).getLifecycleState() + " from " + getActivity().getLocalClassName());
                // Without a surface no frame is available, so onImageCaptured will not start a
                // recording until the next frame message.
                frameAvailable = false;
                surfaceReady = false;
                break;
            case 5861: // initialize focus mode
                if (cameraView != null && cameraView.getCameraHelper() != null) {
                    Camera mCamera = cameraView.getCameraHelper().getCamera();
                    if (mCamera == null)
                        break;

                    // Runs only while previewing and not capturing, so parameters are not changed
                    // under a capture in progress.
                    if ((cameraView != null && cameraView.isPreviewing()) && !(previewView != null && previewView.isCapturing()) ) {
                        try {
                            Camera.Parameters parameters;
                            List<String> focusModes;

                            focusModes = mCamera.getParameters().getSupportedFocusModes();
                            if (focusModes != null) {
                                parameters = mCamera.getParameters();
                                // Clearing focus and metering areas hands the choice back to the
                                // camera before continuous focus is set.
                                if (parameters != null) {
                                    int maxFocusAreas = parameters.getMaxNumFocusAreas();
                                    int maxMeteringAreas = parameters.getMaxNumMeteringAreas();
                                    if (maxFocusAreas > 0) {
                                        parameters.setFocusAreas(null);
                                        parameters.setFocusAreas(null);
                                    }
                                    if (maxMeteringAreas > 0) {
                                        parameters.setMeteringAreas(null);
                                    }
                                }

                                // The continuous mode depends on capture mode: continuous video
                                // while recording video, otherwise continuous picture; nothing
                                // changes if the camera lacks it.
                                if (focusModes.contains(getContinuousFocusMode())) {
                                    parameters.setFocusMode(getContinuousFocusMode());
                                    JPLog.debug("Quinn", "setFocusMode : Continuous-picture");
                                    JPLog.error("initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                                    // Any running autofocus is cancelled before the mode change is
                                    // applied, and a RuntimeException from the camera is only
                                    // logged.
                                    mCamera.cancelAutoFocus();
                                    mCamera.setParameters(parameters);
                                }
                            }
                        } catch (RuntimeException e) {
                            JPLog.error("initializeFocusMode : " + e.toString());
                        }
                    }
                }
                break;
            case 5862: // cancel focusing
                if (cameraView == null || cameraView.getCameraHelper() == null || cameraView.getCameraHelper().getCamera() == null) {
                    break;
                }

                if ((cameraView != null && !cameraView.isPreviewing())
                        || (previewView != null && previewView.isCapturing())) {
                    break;
                }

                // Only acts while a focus run is in flight: pending focus initialization is
                // dropped, the flag is cleared first so it stays false even if cancelling throws,
                // and the camera's autofocus is cancelled.
                if (autoFocusing) {
                    if (handler != null)
                        handler.removeMessages(5861);
                    try {
                        autoFocusing = false;
                        cameraView.getCameraHelper().getCamera().cancelAutoFocus();
                    } catch (RuntimeException ex) {
                        JPLog.error("CANCEL_FOCUSING fail e : " + ex.toString());
                    }
                }

                break;
            case 5863:
                CaptureHelper.onCaptureFinish();
                break;
            case 5880:
                setFpsAlert(true);
                break;
            case 5881:
                setFpsAlert(false);
                break;
            case 5883:
                // Ends the stopping state from pauseCapture so a new recording or another pause
                // can start.
                videoStopping = false;

                if (recordingBlocked) {
                    // recordingBlocked is released 200 ms later rather than at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recordingBlocked = false;
                        }
                    }, 200);
                }

                break;
            case 5885:
                // Exports the recording; the observer turns the outcome into saving-state
                // callbacks, and for a video capture launch returns the content Uri to the calling
                // activity.
                CollageExporter.getInstance().exportCollage(previewView, handler, getContext().getContentResolver(), new Observer() {
                    @Override
                    public void onNext(Object t) {
                        onUriReceived((Uri) t);
                    }

                    public void onUriReceived(Uri uri) {
                        try {
                            // For a video capture launch the Uri is returned as the result when
                            // present, and the activity is finished either way; a normal launch
                            // only reports completion.
                            if (isVideoCapture) {
                                if (uri != null && getActivity() != null) {
                                    Intent i = new Intent();
                                    i.setData(uri);
                                    getActivity().setResult(Activity.RESULT_OK, i);
                                }
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                            onComplete();
                        } catch (Exception e) {
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Errors report saving as true and completion reports false. onUriReceived
                        // ends by calling onComplete. A clip with no row (Rx takes no null Uri)
                        // ends a video capture request as a null Uri does: without a result.
                        if (callback != null) {
                            callback.onSavingChanged(true);
                        }
                        if (isVideoCapture && getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (callback != null) {
                            callback.onSavingChanged(false);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                }, CameraAppState.screenSize.x, CameraAppState.isGpsEnabled ? CameraAppState.lastLocation : null);
                break;
            case 5890:
                setFpsHighlight(true);
                break;
            case 5891:
                setFpsHighlight(false);
                break;
            case 6030:
                CollageExporter.getInstance().describeStats();
                break;
            case 6040:
                if (fpsView != null) {
                    fpsView.setBackgroundColor(0xffffff00);
                }
                break;
            case 6041:
                if (fpsView != null) {
                    fpsView.setBackgroundColor(0xffFF0000);
                }
                break;
            case 6050:
                // This code carries its own text in obj and ends the recording with finish rather
                // than stop.
                RxEventBus.getInstance().post(new CameraData.NamedSelection((String) msg.obj, true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing())
                    finishRecording();
                break;
            case 6051: // storage insufficient
                // The storage codes sent by onFpsUpdate show a fixed message and stop the
                // recording only while it is recording and previewing.
                RxEventBus.getInstance().post(new CameraData.NamedSelection(getString(R.string.video_error_storage_insufficient), true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing())
                    stopRecording();
                break;
            case 6052: // maximum file size exceeded
                RxEventBus.getInstance().post(new CameraData.NamedSelection(getString(R.string.video_error_storage_maxsize_alert), true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing())
                    stopRecording();
                break;
            case 6053:
                RxEventBus.getInstance().post(new CameraData.NamedSelection(getString(R.string.video_pref_stop_recording), true));
                if (previewView != null && previewView.isRecording() && cameraView != null && cameraView.isPreviewing())
                    stopRecording();
                break;
            default:
                break;
        }
    }

    /**
     * Fades the overlay out, clears capturePending 500 ms later, reattaches the frame callback
     * when face sampling is on and the camera is previewing, and replays a still capture that
     * arrived while the preview was stopped.
     */
    private void onFrameAvailable() {
        animateOverlay(false);
        handler.postDelayed(() -> clearCapturePending(), 500);

        if (previewCallbackActive) {
            if (cameraView != null && cameraView.isPreviewing())
                previewView.setPreviewCallback(previewFrameCallback);
        }

        // The pending flag is cleared before the replay so onImageCaptured can store a new pending
        // bitmap if the preview has stopped again.
        if (pendingBitmapSet) {
            pendingBitmapSet = false;
            onImageCaptured(pendingBitmap, pendingBitmapValue);
        }
    }

    private void clearCapturePending() {
        capturePending = false;
    }

    /**
     * Starts the camera preview only when the GPU view is neither capturing nor recording; if the
     * camera is already previewing it goes straight to the start handling, and failures are only
     * logged.
     */
    private void startPreview() {
        if (previewView != null && !previewView.isCapturing() && !previewView.isRecording()) {
            if (cameraView != null) {
                if (!cameraView.isPreviewing()) {
                    try {
                        if (cameraView.startPreview()) {
                            onPreviewStarted();
                        }
                    } catch (Exception e) {
                        JPLog.error(e.getLocalizedMessage());
                    }
                } else {
                    try {
                        onPreviewStarted();
                    } catch (Exception e) {
                        e.printStackTrace();
                        JPLog.error(e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    private void onPreviewStarted() {
    }

    private void startOrientationSensor() {
        if (orientationSensor != null) {
            orientationSensor.startListening();
        }
    }

    private void stopOrientationSensor() {
        if (orientationSensor != null) {
            orientationSensor.stopListening();
        }
    }

    /**
     * Ignored while a capture is pending. With a callback present the overlay turns opaque; the
     * request is only passed to the callback when a handler exists, and capturePending stays set
     * until onFrameAvailable clears it.
     */
    public void requestCapture() {
        if (capturePending)
            return;

        if (callback != null) {
            animateOverlay(true);

            if (handler != null) {
                capturePending = true;
                if (callback != null)
                    callback.onCaptureRequested();
            }
        }
    }


    /**
     * Reads the beauty level from preferences by camera facing. Back camera: the back level,
     * defaulting to 0 when beauty is front only and to the general level otherwise. Front camera:
     * the front level, defaulting to the general level. The filter gets the level with bounds 0
     * and 1, and the unbounded level is posted on the bus.
     */
    private void updateBeautyLevel() {
        int beautyLevel = getPref().getInt("beauty_level", 0);
        boolean onlyFrontBeauty = getPref().getBoolean("onlyFrontBeauty", true);
        int level = beautyLevel;
        if (cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isBackFacing()) {
            level = getPref().getInt("newBeautyLevelBack", onlyFrontBeauty?0:beautyLevel);
            beautyFilter.setBeautyLevel(AppUtil.range(level, 0.0f, 1.0f));
        } else {
            level = getPref().getInt("newBeautyLevel", level);
            beautyFilter.setBeautyLevel(AppUtil.range(level, 0.0f, 1.0f));
        }

        RxEventBus.getInstance().post(new CameraData.PositionHolder(level));
    }

    @SuppressLint("NewApi")
    private void setupCamera() {
        if (cameraView == null)
            return;

        if (cameraView.getCameraHelper() == null)
            return;

        Camera mCamera = cameraView.getCameraHelper().getCamera();
        if (mCamera == null)
            return;

        if (callback != null)
            callback.onCameraSetupStart();

        JPLog.error("Casey ready camera start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));

        final List<Camera.Size> supportPreviewSizes = cameraView.getCameraHelper().getSupportedPreviewSizes();
        final List<Camera.Size> supportPictureSizes = cameraView.getCameraHelper().getSupportedPictureSizes();
        int cameraId = cameraView.getCameraHelper().getCameraId();
        boolean zoomAvailable = cameraView.getCameraHelper().isZoomSupported();
        final List<String> focusModes = cameraView.getCameraHelper().getSupportedFocusModes();
        cameraView.getCameraHelper().getSupportedFlashModes();

        // Zoom is only used on cameras that are not back facing; back cameras keep their current
        // zoom.
        if (zoomAvailable && !cameraView.getCameraHelper().isBackFacing()) {
            zoomSupported = true;
        } else {
            zoomSupported = false;
        }

        // Only camera id 0 gets an initial focus mode, preferring continuous, then auto, then
        // infinity.
        if (focusModes != null && cameraId == 0) {
            try {
                if (null != mCamera) {
                    Camera.Parameters p = mCamera.getParameters();
                    if (p != null) {
                        if (focusModes.contains(getContinuousFocusMode())) {
                            p.setFocusMode(getContinuousFocusMode());
                            mCamera.setParameters(p);
                            JPLog.debug("Quinn", "Set Camera Mode : Continuous-picture");
                        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            mCamera.setParameters(p);
                            JPLog.debug("Quinn", "Set Camera Mode : Auto");
                        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                            p.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                            mCamera.setParameters(p);
                            JPLog.debug("Quinn", "set camera param : infinity");
                        }
                    }
                }
            } catch (Exception e) {
                JPLog.debug("Quinn", "Can't init focus Mode");
                e.printStackTrace();
            }
        }

        final Camera.Parameters parameters;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                mCamera.enableShutterSound(false);
            } catch (Exception e) {
                JPLog.error("Riley");
            }
        }

        // In portrait the screen's y becomes width and x becomes height; for a 1080x1920 portrait
        // screen this gives width 1920 and height 1080.
        final int w = CameraAppState.screenSize.x;
        final int h = CameraAppState.screenSize.y;
        final int width = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT ?
                h : w;
        final int height = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT ?
                w : h;

        // A camera that fails to return parameters is reported as needing a restart.
        try {
            parameters = mCamera.getParameters();
        } catch (Exception e) {
            if (callback != null && getContext() != null)
                callback.onCameraError(getContext().getString(R.string.error_camera_restart));
            return;
        }

        if (parameters == null || supportPreviewSizes == null || supportPictureSizes == null) {
            if (callback != null && getContext() != null)
                callback.onCameraError(getContext().getString(R.string.error_camera_restart));
            return;
        }

        {
            // When the preview sizes lack 16:9 the picture check is skipped and set true, so the
            // two flags differ; a problem is reported when either the preview or the picture sizes
            // lack 16:9, and it only stops setup in full mode.
            boolean hasWideSupport = hasWideSize(supportPreviewSizes);
            boolean hasWideSupprtPicture = hasWideSupport ? hasWideSize(supportPictureSizes) : true;
            boolean hasProblem = hasWideSupport != hasWideSupprtPicture;

            // 16:9 requested but preview or picture sizes do not offer it
            if (hasProblem && aspectMode == PictureRatio.PIC_FULL) {
                callback.onRatioNotSupported();
                return;
            }
        }


        Camera.Size optimalPreviewSize;
        {
            // A null preview size is logged and reported, and setup stops before any parameters
            // are applied.
            optimalPreviewSize = chooseOptimalPreviewSize(supportPreviewSizes, width, height, aspectMode);
            if (optimalPreviewSize == null) {
                Crashlytics.logException(new CameraPreviewSizeNullException("optimalPreviewSize is null. Back to home"));
                if (callback != null)
                    callback.onCameraError(getString(R.string.error_camera_restart));
                return;
            }

            JPLog.error("!!! 프리" + optimalPreviewSize.width + " - " + optimalPreviewSize.height);
            parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
            // The preview size is read back after setting it, and a null result stops setup the
            // same way.
            if (parameters.getPreviewSize() == null) {
                Crashlytics.logException(new CameraPreviewSizeNullException("parameters.previewSize is null. Back to home"));
                if (callback != null)
                    callback.onCameraError(getString(R.string.error_camera_restart));
                return;
            }

            JPLog.error("PreviewSize get check : " + parameters.getPreviewSize().width + " x " + parameters.getPreviewSize().height);
        }


        {
            try {
                // The largest picture width is the smaller of the device level and the engine's
                // upper bound; the ratio is 16:9 in full mode and 4:3 otherwise, so 1:1 also uses
                // 4:3 picture sizes.
                int selectedPicsize = Math.min(EngineBase.deviceLevel, EngineBase.upperBound);
                double ratio = aspectMode == PictureRatio.PIC_FULL ? 1.77777777777778 : 1.33333333333333;
                optimalPicSize = chooseOptimalPictureSize(supportPictureSizes, ratio, selectedPicsize);

                if (optimalPicSize == null) {
                    Crashlytics.logException(new CameraPicSizeNullException("optimalPicSize is null. Back to home"));
                    if (callback != null)
                        callback.onCameraError(getString(R.string.error_camera_restart));
                    return;
                }

                JPLog.error("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + selectedPicsize + " RESIZE_SIZE : " + EngineBase.lowerBound + " !!!! 사진 " + optimalPicSize.width + " - " + optimalPicSize.height);

                parameters.setPictureSize(optimalPicSize.width, optimalPicSize.height);

                // Only logs whether a four-bytes-per-pixel bitmap of the chosen picture size fits
                // in memory.
                JPLog.error("check memory : " + AppUtil.checkBitmapFitsInMemory(optimalPicSize.width, optimalPicSize.height, 4));


            } catch (Exception e) {
                JPLog.error("set picture param error : " + e.getLocalizedMessage());
            }
        }

        try {
            if (zoomSupported) {
                parameters.setZoom(0);
            }
        } catch (Exception e) {
        }

        // Parameters are applied only while not previewing; if the camera rejects them, the
        // preview size is retried with width and height swapped, and a second failure is only
        // logged.
        if (!cameraView.isPreviewing()) {
            try {
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                try {
                    parameters.setPreviewSize(optimalPreviewSize.height, optimalPreviewSize.width);
                    mCamera.setParameters(parameters);
                } catch (Exception ex) {
                    Crashlytics.logException(new Throwable("setParam Failed : " + ex.getLocalizedMessage()));
                    ex.printStackTrace();
                }
            }
        }


        try {

            // Copies camera metadata into shared state; the iso and aperture keys can be absent
            // and come back null, and any failure is ignored.
            CameraAppState.cameraFocalLength = parameters.getFocalLength();
            CameraAppState.cameraWhiteBalance = parameters.getWhiteBalance();
            CameraAppState.cameraIso = parameters.get("iso");
            CameraAppState.cameraAperture = parameters.get("aperture");

            JPLog.error("camera para info " + CameraAppState.cameraFocalLength + " " + CameraAppState.cameraWhiteBalance + " " + CameraAppState.cameraIso + " " + CameraAppState.cameraAperture);
        } catch (Exception e) {

        }

        try {
            if (getActivity() != null) {
                final int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                // Maps display rotation to camera display orientation: 0 and 270 give 180, 90
                // gives 0, 180 gives 270.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        mCamera.setDisplayOrientation(180);
                        break;

                    case Surface.ROTATION_90:
                        mCamera.setDisplayOrientation(0);
                        break;

                    case Surface.ROTATION_180:
                        mCamera.setDisplayOrientation(270);
                        break;

                    case Surface.ROTATION_270:
                        mCamera.setDisplayOrientation(180);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {

        }

        cameraReady = true;

        JPLog.error("Casey ready camera end ");
    }

    private void updatePictureSize() {
        // Returns at once while a previous call is still running; every path below clears the flag
        // again.
        if (resizeInProgress)
            return;

        resizeInProgress = true;

        Camera mCamera;
        List<Camera.Size> supportPictureSizes;
        Camera.Parameters parameters;
        try {
            mCamera = cameraView.getCameraHelper().getCamera();
            supportPictureSizes = cameraView.getCameraHelper().getSupportedPictureSizes();
            // If the camera or its parameters cannot be read, the flag is reset and nothing is
            // changed.
            parameters = mCamera.getParameters();
        } catch (Exception ex) {
            resizeInProgress = false;
            return;
        }

        double ratio = aspectMode == PictureRatio.PIC_FULL ? 1.77777777777778 : 1.33333333333333;
        try {
            final int selectedPicsize = Math.min(EngineBase.deviceLevel, EngineBase.upperBound);
            // A null size from the chooser throws in the log line and is caught below, so the
            // parameters are then applied with the picture size unchanged.
            optimalPicSize = chooseOptimalPictureSize(supportPictureSizes, ratio, selectedPicsize);

            JPLog.error("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + selectedPicsize + " RESIZE_SIZE : " + EngineBase.lowerBound + " !!!! 사진 " + optimalPicSize.width + " - " + optimalPicSize.height);

            parameters.setPictureSize(optimalPicSize.width, optimalPicSize.height);
        } catch (Exception e) {
            JPLog.error("Morgan set picture param error : " + e.getLocalizedMessage());
        }

        try {
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        resizeInProgress = false;
    }

    /**
     * Picks a preview size with the exact ratio for the mode, using integer cross products (16h ==
     * 9w for full, 4h == 3w otherwise, so 1:1 uses 4:3). The device level sets a limit: 1440x1080
     * at level 3 or more, 1280x960 at level 2, 960x720 below. Returns null when no size has the
     * ratio.
     */
    private Camera.Size chooseOptimalPreviewSize(List<Camera.Size> sizes, int previewWidth, int previewHeight, PictureRatio aspectMode) {
        Camera.Size result = null;

        if (sizes == null) return null;

        final int level = DeviceInfo.getLevel();

        int REQUEST_MAX_PREVIEW_WIDTH = 960;
        int REQUEST_MAX_PREVIEW_HEIGHT;

        if (level >= 3) {
            REQUEST_MAX_PREVIEW_WIDTH = 1440;
            REQUEST_MAX_PREVIEW_HEIGHT = 1080;
        } else if (level == 2) {
            REQUEST_MAX_PREVIEW_HEIGHT = 960;
            REQUEST_MAX_PREVIEW_WIDTH = 1280;
        } else {
            REQUEST_MAX_PREVIEW_HEIGHT = 720;
        }

        // smallest size of the requested aspect ratio that is larger than the limit
        for (Camera.Size size : sizes) {
            if (REQUEST_MAX_PREVIEW_WIDTH >= size.width && REQUEST_MAX_PREVIEW_HEIGHT >= size.height) {
                continue;
            }
            final int neww = aspectMode == PictureRatio.PIC_FULL ? 16 * size.height : 4 * size.height;
            final int newh = aspectMode == PictureRatio.PIC_FULL ? 9 * size.width : 3 * size.width;
            if (neww == newh && (result == null || result.width * result.height > size.width * size.height)) {
                result = size;
            }
        }

        // otherwise the largest size of the requested aspect ratio within the limit
        if (result == null) {
            for (Camera.Size size : sizes) {
                if (REQUEST_MAX_PREVIEW_WIDTH >= size.width && REQUEST_MAX_PREVIEW_HEIGHT >= size.height) {
                    final int neww = aspectMode == PictureRatio.PIC_FULL ? 16 * size.height : 4 * size.height;
                    final int newh = aspectMode == PictureRatio.PIC_FULL ? 9 * size.width : 3 * size.width;
                    if (neww == newh && (result == null || result.width * result.height < size.width * size.height)) {
                        result = size;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Picks a picture size near the requested ratio and no wider than maxPic (0 means 3000), then
     * steps it by preview quality. picWidth is the screen width and picHeight that width times the
     * mode ratio (16:9, 4:3 or 1); displayHeight is the shorter display side, used only by the
     * fallback.
     */
    private Camera.Size chooseOptimalPictureSize(List<Camera.Size> sizes, double ratio, int maxPic) {
        if (getActivity() == null)
            return null;

        if (sizes == null)
            return null;

        maxPic = maxPic == 0 ? 3000 : maxPic;
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        int displayHeight = Math.min(display.getHeight(), display.getWidth());
        if (displayHeight <= 0)
            displayHeight = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

        JPLog.error("getOptimalPicSize modelName " + Build.MODEL.toUpperCase());
        final int picWidth = CameraAppState.screenSize.x;
        final int picHeight = (int) (CameraAppState.screenSize.x * (aspectMode == PictureRatio.PIC_FULL ? 1.77777777777778 : aspectMode == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0));


        List<Camera.Size> maxSizes = new ArrayList<Camera.Size>();
        double picRatio;
        // Sizes within 0.05 of the ratio are collected in the camera's order; the loop stops after
        // the first kept size that is smaller than picWidth or picHeight, and that size stays in
        // the list.
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            picRatio = (double) size.width / size.height;

            JPLog.error("getOptimalPicSize p ratio " + size.width + "x" + size.height + " : " + picRatio + " " + picWidth + " " + picHeight);
            if (Math.abs(picRatio - ratio) < 0.05 && (size.width <= maxPic)) {
                JPLog.error("getOptimalPicSize call ratio " + size.width + "x" + size.height + " : " + picRatio);
                maxSizes.add(size);
                if (size.width < picWidth || size.height < picHeight) {
                    break;
                }
                if (size.width != picWidth) {
                    int height = size.height;
                }
            }
        }

        Camera.Size result = null;
        if (maxSizes.size() > 0) {
            // HIGH takes the first collected size. MEDIUM takes the middle one and the other
            // levels take the last one, but only when the first covers the screen size; with five
            // collected sizes, MEDIUM picks index 2 and the others index 4.
            if (CameraAppState.previewQuality == CameraAppState.QualityLevel.HIGH) {
                result = maxSizes.get(0);
            } else if (CameraAppState.previewQuality == CameraAppState.QualityLevel.MEDIUM) {
                result = maxSizes.get(0);
                if (result.width >= picWidth && result.height >= picHeight) {
                    int mid = maxSizes.size() / 2;
                    result = maxSizes.get(mid);
                } else {
                    result = maxSizes.get(0);
                }
            } else {
                result = maxSizes.get(0);
                if (result.width >= picWidth && result.height >= picHeight) {
                    result = maxSizes.get(maxSizes.size() - 1);
                } else {
                    result = maxSizes.get(0);
                }
            }

            picRatio = (double) result.width / result.height;
            JPLog.error("getOptimalPicSize result call ratio " + result.width + "x" + result.height + " : " + picRatio + " " + maxSizes.size() + " " + CameraAppState.previewQuality);
        }

        // below the display size: take the last matching size listed before the chosen one
        if (result != null && (result.width < picHeight || result.height < picWidth)
                && CameraAppState.previewQuality != CameraAppState.QualityLevel.NORMAL) {
            Camera.Size smaller = null;
            for (int k = 0; k < sizes.size(); k++) {
                Camera.Size curS = sizes.get(k);
                picRatio = (double) curS.width / curS.height;
                if (curS.width == result.width && curS.height == result.height) {
                    break;
                }

                if (Math.abs(picRatio - ratio) < 0.05) {
                    smaller = curS;
                }
            }

            if (smaller != null) {
                JPLog.error("getOptimalPicSize is low display size - new Size " + smaller.width + " " + smaller.height);
                result = smaller;
            }
        }

        // When nothing matched the ratio, the size whose height is closest to displayHeight is
        // used regardless of ratio; on ties the first such size is kept.
        if (result == null) {
            JPLog.error("No preview size match the aspect ratio");

            double minDiff = Double.MAX_VALUE;
            for (Camera.Size s : sizes) {
                if (Math.abs(s.height - displayHeight) < minDiff) {
                    result = s;
                    minDiff = Math.abs(s.height - displayHeight);
                }
            }
        }

        return result;
    }


    /**
     * Sizes the preview, guide and rec views for aspectMode and tells the GPU view its final size
     * and scale ratios.
     */
    private void adjustSurfaceLayoutSize() {
        surfaceWidth = CameraAppState.screenSize.x;
        // The ratio constants are slightly off, so products are truncated: a 1080 wide screen in
        // 4:3 gives 1439, which the even rounding below turns into 1440, while 16:9 gives 1920.
        surfaceHeight = (int) (CameraAppState.screenSize.x * (aspectMode == PictureRatio.PIC_FULL ? 1.77777777777778 : aspectMode == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0));
        JPLog.error("adjustSurfaceLayoutSize " + surfaceWidth + " / " + surfaceHeight);

        // An odd height is raised by one so the surface height is always even.
        if (surfaceHeight % 2 == 1) {
            surfaceHeight += 1;
        }

        if (previewView != null) {
            previewView.setFinalWidth(surfaceWidth);
            previewView.setFinalHeight(surfaceHeight);
        }

        try {
            if (previewView != null) {

                int topMargin = 0;
                // In 1:1 mode the views are pushed down by CameraAppState.zoomScale, cast to whole
                // pixels.
                if (aspectMode == PictureRatio.PIC_1X1)
                    topMargin = (int) CameraAppState.zoomScale;
                ConstraintSet cs = new ConstraintSet();

                cs.clone(rootLayout);
                // All three views get the same width, height, top anchor and top margin so the
                // guide and rec views line up with the preview; full mode uses the whole screen
                // height.
                cs.constrainWidth(previewView.getId(), CameraAppState.screenSize.x);
                cs.constrainWidth(guideView.getId(), CameraAppState.screenSize.x);
                cs.constrainWidth(recView.getId(), CameraAppState.screenSize.x);
                cs.constrainHeight(previewView.getId(), aspectMode == PictureRatio.PIC_FULL ? CameraAppState.screenSize.y : surfaceHeight);
                cs.constrainHeight(guideView.getId(), aspectMode == PictureRatio.PIC_FULL ? CameraAppState.screenSize.y : surfaceHeight);
                cs.constrainHeight(recView.getId(), aspectMode == PictureRatio.PIC_FULL ? CameraAppState.screenSize.y : surfaceHeight);
                cs.connect(previewView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                cs.connect(guideView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                cs.connect(recView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                cs.setMargin(previewView.getId(), ConstraintSet.TOP, topMargin);
                cs.setMargin(guideView.getId(), ConstraintSet.TOP, topMargin);
                cs.setMargin(recView.getId(), ConstraintSet.TOP, topMargin);

                cs.applyTo(rootLayout);

                //GPUImageView 의 최대 사이즈를 다시 셋팅함
                if (aspectMode == PictureRatio.PIC_FULL) {
                    // Full mode scales the preview by the ratio from ImageUtils, never below 1;
                    // 4:3 uses scale 1 with max ratio 1, and 1:1 uses scale 1 with max ratio 0.
                    float ratio = ImageUtils.getPreviewRatio(aspectMode);
                    previewView.setPreviewScaleRatio(ratio < 1f ? 1 : ratio);
                    previewView.setMaxScreenSizeRatio(ratio);
                } else {
                    previewView.setPreviewScaleRatio(1);
                    previewView.setMaxScreenSizeRatio(aspectMode == PictureRatio.PIC_1X1 ? 0 : 1);
                }
            }
        } catch (Exception ex) {
            JPLog.error("adjust layout e : " + ex.toString());
        }
    }

    /**
     * Builds one focus and metering area in the camera's -1000 to 1000 space from a touch in view
     * pixels; a negative coordinate clears the areas. The mapping is 1000 / half size * (position
     * - half size); for a 1080x1440 view touched at its center with range 100 this gives x -100 to
     * 0 and y -100 to 0, and the rectangle becomes left -100, top 0, right 0, bottom 100.
     */
    private void setAutoFocusArea(Camera camera, int touchX, int touchY, int focusRange, boolean smart, Point screenSize) {

        if (touchX < 0 || touchY < 0) {
            applyFocusAreas(camera, null);
        } else {
            int absX, absY, screenH, screenW;
            // The smart form swaps the half sizes and takes the y position from the screen width
            // minus touchX and the x position from touchY.
            if (!smart) {
                screenH = screenSize.y >> 1;
                screenW = screenSize.x >> 1;
                absX = touchX;
                absY = touchY;
            } else {
                screenH = screenSize.x >> 1;
                screenW = screenSize.y >> 1;
                absY = screenSize.x - touchX;
                absX = touchY;
            }

            JPLog.error("setAutoFocusArea " + touchX + " " + touchY + " " + screenSize.x + " " + screenSize.y + " " + screenH + " " + screenW);

            // Each area spans from the mapped point minus focusRange up to the mapped point, so it
            // ends at the touch rather than being centered on it.
            float centerX = (int) (1000f / screenW * (absX - screenW)) - focusRange;
            int centerY = (int) (1000f / screenH * (absY - screenH)) - focusRange;
            float centerX2 = focusRange + centerX;
            int centerY2 = focusRange + centerY;


            JPLog.error("setAutoFocusArea22 " + centerX + " " + centerX2 + " " + centerY + " " + centerY2);

            // Only the lower corner is clamped at -1000 and only the upper corner at 1000.
            if (centerX < -1000) {
                centerX = -1000;
            }
            if (centerY < -1000) {
                centerY = -1000;
            }
            if (centerX2 > 1000) {
                centerX2 = 1000;
            }
            if (centerY2 > 1000) {
                centerY2 = 1000;
            }

            // The axes are rotated: the rectangle's horizontal span comes from the y values and
            // its vertical span from the negated x values.
            Rect focusRect = new Rect(centerY, (int) -centerX2, centerY2, (int) -centerX);
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            Camera.Area focusArea = new Camera.Area(focusRect, 1000);

            focusAreas.add(focusArea);

            try {
                applyFocusAreas(camera, focusAreas);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sets the areas only for the kinds the camera supports (a null list clears them), picks
     * continuous video focus when getContinuousFocusMode asks for it and the camera supports it,
     * otherwise auto focus when supported, and applies everything in one setParameters call whose
     * failure is ignored.
     */
    private void applyFocusAreas(Camera camera, List<Camera.Area> areas) {
        Camera.Parameters captureParams = camera.getParameters();

        int maxFocusAreas = captureParams.getMaxNumFocusAreas();
        int maxMeteringAreas = captureParams.getMaxNumMeteringAreas();

        if (maxFocusAreas > 0) {
            captureParams.setFocusAreas(areas);
        }
        if (maxMeteringAreas > 0) {
            captureParams.setMeteringAreas(areas);
        }

        if (getContinuousFocusMode() != null && getContinuousFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                && captureParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            captureParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            JPLog.debug("Quinn", "setFocusMode : continuous-video");
        } else if (captureParams.getSupportedFocusModes() != null && captureParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            captureParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            JPLog.debug("Quinn", "setFocusMode : auto");
        }

        try {
            camera.setParameters(captureParams);
        } catch (Exception e) {

        }
    }

    /**
     * On a failed focus, a front-facing camera without continuous-picture support shows a message;
     * readiness is reported either way.
     */
    private void onAutoFocusComplete(boolean success, Camera camera) {
        try {
            if(!success && camera != null) {
                if(camera.getParameters() != null && !camera.getParameters().getSupportedFocusModes().contains("continuous-picture")) {
                    if(cameraView != null && !cameraView.getCameraHelper().isBackFacing())
                        RxEventBus.getInstance().post(new CameraData.NamedSelection(getString(R.string.camera_no_support_focus), true));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        notifyCameraReady();
    }

    /**
     * onCameraReady is only sent while the shared loading flag is set.
     */
    private void notifyCameraReady() {
        if (CameraAppState.isLoading) {
            if(callback != null)
                callback.onCameraReady();
        }
    }

    /**
     * True while a focus run started here is in flight; new touch focus requests and the focus key
     * are ignored until the callback, the cancel message or keepScreenOn clears it.
     */
    private boolean autoFocusing = false;
    /**
     * Drops the pending cancel message and clears the focus flag. On success, a registered
     * orientation tracker is reset and enabled so the next orientation change re-initializes
     * continuous focus; without a tracker that happens after 5 s. A failed focus retries
     * initialization after 3 s.
     */
    protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void onAutoFocus(boolean success, Camera camera) {

            if (handler != null)
                handler.removeMessages(5862);
            autoFocusing = false;
            if (success) {
                if (orientationSensor != null && orientationSensor.isRegistered()) {
                    orientationSensor.resetFilter();
                    orientationSensor.enable();
                } else {
                    scheduleAutoFocus(5000);
                }
            } else {
                scheduleAutoFocus(3000);
            }

            CameraFragment.this.onAutoFocusComplete(success, camera);


        }
    };

    /**
     * Posted 250 ms after the focus key: focuses on the preview center with range 100 and asks for
     * cancellation after 2 s; any failure just cancels autofocus.
     */
    protected Runnable touchFocusRunnable = new Runnable() {
        @Override
        public void run() {
            Camera camera = cameraView.getCameraHelper().getCamera();
            if (camera != null) {
                autoFocusing = true;
                float focusX = previewView.getWidth() / 2;
                float focusY = previewView.getHeight() / 2;

                try {
                    camera.cancelAutoFocus();
                    setAutoFocusArea(camera, (int) focusX, (int) focusY, 100, false, new Point(previewView.getWidth(), previewView.getHeight()));
                    camera.autoFocus(autoFocusCallback);

                    scheduleFocusArea((int) focusX, (int) focusY, 2000);
                } catch (Exception e) {
                    try {
                        camera.cancelAutoFocus();
                    } catch (RuntimeException ex) {

                    }
                }
            }
        }
    };

    /**
     * Removing before sending keeps only one focus initialization pending, so each call pushes it
     * back to the new delay.
     */
    private void scheduleAutoFocus(int delay) {
        if (handler != null) {
            handler.removeMessages(5861);
            handler.sendEmptyMessageDelayed(5861, delay);
        }
    }

    /**
     * Replaces any pending cancel message with one due after the delay, carrying the touch
     * position in arg1 and arg2.
     */
    private void scheduleFocusArea(int x, int y, int delay) {
        if (handler != null) {
            handler.removeMessages(5862);
            Message msg = new Message();
            msg.what = 5862;
            msg.arg1 = x;
            msg.arg2 = y;
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Stores the new ratio at once, makes the overlay opaque, and posts the heavier work to the
     * overlay view's queue so it runs later on the UI thread with the old ratio captured.
     */
    private void changeAspectMode(PictureRatio newMode) {
        if (previewView == null)
            return;

        final PictureRatio oldMode = aspectMode;
        aspectMode = newMode;
        animateOverlay(true);


        overlayView.post(() -> applyAspectChange(oldMode, newMode));
    }

    /**
     * Relayouts the views and sets the max screen ratio (from ImageUtils for full, 0 for 1:1, 1
     * for 4:3), restarts the preview, and updates the guide's 16:9 flag. The camera is
     * reconfigured only when the change involves full mode, because 4:3 and 1:1 select the same
     * preview and picture sizes.
     */
    private void applyAspectChange(PictureRatio oldMode, PictureRatio newMode) {
        try {
            adjustSurfaceLayoutSize();

            if (aspectMode == PictureRatio.PIC_FULL) {
                previewView.setMaxScreenSizeRatio(ImageUtils.getPreviewRatio(aspectMode));
            } else if (aspectMode == PictureRatio.PIC_1X1) {
                previewView.setMaxScreenSizeRatio(0f);
            } else {
                previewView.setMaxScreenSizeRatio(1f);
            }

            cameraView.stopPreview();
            if (oldMode == PictureRatio.PIC_FULL || aspectMode == PictureRatio.PIC_FULL) {
                setupCamera();
            }
            startPreview();
            previewView.invalidate();

            if (guideView != null)
                guideView.setIs16x9(newMode == PictureRatio.PIC_FULL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The ratio is stored only while pendingTask is null; the int is forwarded to the camera
     * view's ratio change.
     */
    private void scheduleRatioChange(PictureRatio newMode, int check) {
        if (previewView == null)
            return;

        final PictureRatio oldMode = aspectMode;
        if (pendingTask == null) {
            aspectMode = newMode;
        }

        overlayView.post(() -> applyRatioChange(oldMode, check));
    }

    /**
     * Same layout and max ratio steps as applyAspectChange, but the preview is not stopped here;
     * the camera view's changeCameraRatio does the switch, and the beauty level is re-read
     * afterwards.
     */
    private void applyRatioChange(PictureRatio oldMode, int param) {
        try {
            adjustSurfaceLayoutSize();

            if (aspectMode == PictureRatio.PIC_FULL) {
                previewView.setMaxScreenSizeRatio(ImageUtils.getPreviewRatio(aspectMode));
            } else if (aspectMode == PictureRatio.PIC_1X1) {
                previewView.setMaxScreenSizeRatio(0f);
            } else {
                previewView.setMaxScreenSizeRatio(1f);
            }

            if (oldMode == PictureRatio.PIC_FULL || aspectMode == PictureRatio.PIC_FULL) {
                setupCamera();
            }

            cameraView.changeCameraRatio(param, null);
            previewView.invalidate();

            updateBeautyLevel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns continuous video only in video mode while recording; every other case gets
     * continuous picture.
     */
    private String getContinuousFocusMode() {
        if (captureMode.isVideo()) {
            if (previewView != null && previewView.isRecording()) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }
        }

        return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    }

    /**
     * Returns true only when the helper lists the mode and setting it does not throw; callers use
     * false to fall back to auto focus.
     */
    private boolean setFocusMode(String mode) {
        JPLog.debug("Quinn", "SET FOCUS MODE : " + mode);
        boolean result = false;
        if (cameraView != null && cameraView.getCameraHelper() != null) {
            try {
                List<String> supportedFocusModes = cameraView.getCameraHelper().getSupportedFocusModes();
                if (supportedFocusModes != null && supportedFocusModes.contains(mode)) {
                    cameraView.getCameraHelper().setFocusMode(mode);
                    result = true;
                }
            } catch (Exception e) {
                JPLog.debug("Quinn", "Can't set focus mode : " + mode + " cause by " + e.toString());
            }
        }

        return result;
    }

    @Override
    public boolean isRunning() {
        // Recording counts only in video mode, so a still-mode preview that reports recording is
        // not treated as running.
        return captureMode.isVideo() && previewView != null && previewView.isRecording();
    }

    private void finishRecording() {
        // Asks the exporter to finish directly on the calling thread, whereas stopRecording posts
        // its stop to the UI thread.
        CollageExporter.getInstance().finish(previewView);
    }

    private void stopRecording() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CollageExporter.getInstance().stop(previewView);
            }
        });
    }

    private void onCameraFailed(String message) {
        JPLog.error("Camera Failed : " + message);
        cameraReady = false;
    }

    /**
     * Only acts while a video is recording: toggles the preview's pause state and reports
     * onRecordingStarted when it is now paused.
     */
    @Override
    public void startCapture() {
        if (!isRunning())
            return;

        previewView.togglePause();
        if (previewView.isPaused()) {
            if (callback != null) {
                callback.onRecordingStarted();
            }
        }
    }

    /**
     * Only acts on a paused recording: toggles it back and reports onRecordingStopped once it is
     * no longer paused.
     */
    @Override
    public void stopCapture() {
        if (!isRunning())
            return;

        if (previewView.isPaused()) {
            previewView.togglePause();
            if (!previewView.isPaused()) {
                if (callback != null) {
                    callback.onRecordingStopped();
                }
            }
        }
    }

    /**
     * Ignored while a previous stop is still in progress; otherwise it clears the saving flag,
     * marks stopping until the handler case clears it, finishes the recording and notifies the
     * callback.
     */
    @Override
    public void pauseCapture() {
        if (videoStopping)
            return;

        videoSaving = false;
        videoStopping = true;
        finishRecording();

        if (callback != null)
            callback.onCapturePaused();
    }

    /**
     * Stops a running recording and saves it, at most once until videoSaving is cleared, and only
     * while previewing and recording. It then removes the sticker filter that onImageCaptured
     * appended as the last filter.
     */
    @Override
    public void resumeCapture() {
        JPLog.error("Morgan saveVideo : " + cameraView.isPreviewing() + " / " + callback + " / " + videoSaving + " / " + previewView.isRecording());

        if (videoSaving)
            return;

        if (cameraView == null || !cameraView.isPreviewing())
            return;

        if (previewView == null || !previewView.isRecording())
            return;

        videoSaving = true;
        stopRecording();

        if (previewView.getShader() != null && previewView.getShader() instanceof AdjustShader) {
            AdjustShader chain = previewView.getShader();

            // The sticker is removed only when the chain has more than one filter and its last one
            // is a ShaderChainFilter named sticker; the rebuilt chain is set back on the preview.
            if (chain.getFilterCount() > 1) {
                ImageFilter filter = chain.getFilter(chain.getFilterCount() - 1);
                if (filter != null && filter instanceof ShaderChainFilter && ((ShaderChainFilter) filter).getName().equals("sticker")) {
                    JPLog.error("remove sticker shader!!!! " + chain.getFilterCount());
                    chain.removeFilter(filter);
                    JPLog.error("remove sticker shader after !!!! " + chain.getFilterCount());
                    previewView.setShader(chain.rebuild());
                }
            }
        }
    }

    /**
     * A capture received while the preview was stopped is stored here and replayed once by
     * onFrameAvailable.
     */
    private Bitmap pendingBitmap;
    private int pendingBitmapValue;
    private boolean pendingBitmapSet = false;

    private void setPendingBitmap(Bitmap bm, int ratio) {
        pendingBitmapSet = true;
        pendingBitmap = bm;
        pendingBitmapValue = ratio;
    }

    /**
     * With the preview stopped, the capture is stored for later. Otherwise focus switches to
     * continuous video or auto. A running recording is paused or resumed with the matching
     * callback. With no recording, a new one starts only when a frame has arrived, no save or stop
     * is in progress and the recorder is ready.
     */
    @Override
    public void onImageCaptured(Bitmap bm, int ratio) {
        if (cameraView != null && !cameraView.isPreviewing()) {
            setPendingBitmap(bm, ratio);
            return;
        }

        if (!setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        if (previewView.isRecording()) {
            previewView.togglePause();
            if (previewView.isPaused()) {
                if (callback != null) {
                    callback.onRecordingStopped();
                }
            } else {
                if (callback != null) {
                    callback.onRecordingStarted();
                }
            }
        } else {
            if (!frameAvailable)
                return;

            if (videoSaving)
                return;

            if (videoStopping)
                return;

            if (previewView == null) {
                return;
            }

            if (!previewView.isRecorderReady()) {
                JPLog.error("video isn't ready recording not yet");
                return;
            }

            // The front camera always saves mirrored; the back camera saves mirrored only when
            // beauty is on for the back camera. The exporter receives the inverse of that flag.
            boolean shouldSaveMirror = !cameraView.getCameraHelper().isBackFacing() || (CameraAppState.isBeautyOnBack && cameraView.getCameraHelper().isBackFacing());
            // Maps this package's ratio to the engine's ratio enum, with anything other than full
            // or 1:1 becoming 4:3.
            com.elvaren.android.engine.video.PictureRatio pr = aspectMode == PictureRatio.PIC_FULL ? com.elvaren.android.engine.video.PictureRatio.PIC_FULL : aspectMode == PictureRatio.PIC_1X1 ? com.elvaren.android.engine.video.PictureRatio.PIC_1X1 : com.elvaren.android.engine.video.PictureRatio.PIC_4X3;
            if (CollageExporter.getInstance().prepareCollage(previewView, pr, ratio, !shouldSaveMirror, handler, CameraAppState.screenSize.x, CameraAppState.screenSize.y, CameraAppState.beautyLevel)) {
                if (fpsView != null) {
                    fpsView.setBackgroundColor(0xffFF0000);
                }

                // A usable bitmap is blended over the video as a filter named sticker at the end
                // of the shader chain; resumeCapture looks for that name to remove it.
                if (bm != null && !bm.isRecycled() && previewView != null) {
                    AdjustShader chain = previewView.getShader();
                    if (chain != null) {
                        ShaderChainFilter stickerChainFilter = new ShaderChainFilter();
                        stickerChainFilter.setName("sticker");
                        stickerChainFilter.addShaderWithBitmap(ShaderChainFilter.ShaderType.NORMALBLEND, bm);
                        chain.addFilter(stickerChainFilter);
                        previewView.setShader(chain);
                    }
                }

                // The capture button is off for 200 ms after a recording starts, so a double tap
                // cannot pause it right away.
                setButtonEnabled(false);
                handler.postDelayed(() -> enableButton(), 200);

                if (callback != null)
                    callback.onCaptureStarted();
            }
        }
    }

    private void enableButton() {
        setButtonEnabled(true);
    }

    /**
     * Video mode switches the renderer to video; any other mode sets continuous picture focus, or
     * auto when that is unsupported, and switches the renderer to still images.
     */
    private void setCaptureMode(CaptureMode mode) {
        captureMode = mode;
        if (captureMode.isVideo()) {
            if (previewView != null)
                previewView.setPreviewMode(CameraPreviewRenderer.Mode.VIDEO);
        } else {
            if (!setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (previewView != null)
                previewView.setPreviewMode(CameraPreviewRenderer.Mode.STILL_IMAGE);
        }
    }

    /**
     * Only the focus key is handled. With the preview stopped the key is consumed; during a focus
     * run it is ignored. Otherwise the pending cancel message is dropped and touchFocusRunnable is
     * rescheduled 250 ms out, so repeated presses start one focus run.
     */
    private boolean onCameraKey(int keyCode) {

        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            if ((cameraView != null && !cameraView.isPreviewing())) {
                return true;
            } else if (autoFocusing) {
                return false;
            }

            if (handler != null)
                handler.removeMessages(5862);

            handler.removeCallbacks(touchFocusRunnable);
            handler.postDelayed(touchFocusRunnable, 250L);

            return false;
        }

        return false;
    }

    /**
     * Starts a focus run at the touch point, or the preview center when a coordinate is negative,
     * unless one is already running. The flag is set before cancelling so an overlapping call
     * returns early. Cancellation is scheduled after 2 s with the raw touch values, and any
     * failure cancels autofocus.
     */
    private void onTouchFocus(float x, float y) {
        if (cameraView == null)
            return;

        if (previewView == null) {
            return;
        }

        if (autoFocusing) {
            return;
        }

        if (cameraView.getCameraHelper() == null) {
            return;
        }

        Camera camera = cameraView.getCameraHelper().getCamera();
        if (camera == null) {
            return;
        }

        autoFocusing = true;
        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {

        }
        float focusX = previewView.getWidth() / 2;
        float focusY = previewView.getHeight() / 2;
        if (x >= 0 && y >= 0) {
            focusX = x;
            focusY = y;
        }

        try {
            camera.cancelAutoFocus();
            setAutoFocusArea(camera, (int) focusX, (int) focusY, 100, false, new Point(previewView.getWidth(), previewView.getHeight()));
            camera.autoFocus(autoFocusCallback);

            scheduleFocusArea((int) x, (int) y, 2000);
        } catch (Exception e) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException ex) {

            }
        }
    }


    /**
     * Restarts the orientation tracker, turns on keep-screen-on and clears the focus flag so the
     * next touch can start focusing.
     */
    public void keepScreenOn() {
        startOrientationSensor();
        turnOnKeepScreen();
        autoFocusing = false;
    }

    /**
     * Maps a guide index to the overlay: -1 hides it with style 0, 0 shows style 1, 1 shows style
     * 2; any other index leaves the overlay as it is.
     */
    private void setGuidelines(int index) {
        switch (index) {
            case -1:
                if (guideView != null) {
                    guideView.setGuidelines(0);
                    guideView.setVisibility(View.GONE);
                }
                break;
            case 0:
                if (guideView != null) {
                    guideView.setGuidelines(1);
                    guideView.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if (guideView != null) {
                    guideView.setGuidelines(2);
                    guideView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false whenever ImageUtils reports full ratio unsupported. Otherwise a size counts
     * only when its float ratio equals 1.7777778f exactly: 1920x1080 and 1280x720 both match,
     * while 1920x1088 does not.
     */
    private boolean hasWideSize(List<Camera.Size> sizes) {
        if (ImageUtils.isFullRatioSupported(getContext()) == false)
            return false;

        if (sizes != null) {
            for (Camera.Size size : sizes) {
                final float ratio = (float) size.width / (float) size.height;
                if (ratio == 1.7777778f)
                    return true;
            }
        }

        return false;
    }

    /**
     * true makes the overlay opaque at once; false fades it from its current alpha to 0 over 500
     * ms.
     */
    private void animateOverlay(boolean incoming) {
        if (incoming) {
            overlayView.setAlpha(1.0f);
        } else {
            final ValueAnimator animator = ValueAnimator.ofFloat(overlayView.getAlpha(), 0.0f);
            animator.addUpdateListener(animation -> onOverlayAnimation(animation));
            animator.setDuration(500);
            animator.start();
        }
    }

    private void onOverlayAnimation(ValueAnimator animation) {
        final float val = (Float) animation.getAnimatedValue();
        overlayView.setAlpha(val);
    }

    private void setTargetFps(double targetFps) {
        applyFps(targetFps, true);
    }

    /**
     * A positive rate turns face sampling on, attaches the frame callback when previewing
     * (onFrameAvailable attaches it later otherwise) and derives an even sampleSize; zero or less
     * turns it off, detaches the callback and sends an empty point list with ratio 0 so the filter
     * drops old face data. Only setTargetFps saves the rate.
     */
    private void applyFps(double targetFps, boolean saveFps) {
        if (targetFps > 0) {
            previewCallbackActive = true;

            if (!sizeInitialized) {
                // The limit is 90 percent of half the engine's maximum preview size; a maximum of
                // 1000 gives 450.
                final int size = (int) ((EngineSettings.getMaxPreviewSize() / 2f) * 0.9f);
                FilterLimits.maxSampleSize = size;
                sizeInitialized = true;
            }

            if (cameraView != null && cameraView.isPreviewing())
                previewView.setPreviewCallback(previewFrameCallback);

            // The sample size comes from ImageUtils.interpolate over 0 to the limit, and an odd
            // result is lowered by one, so 37 becomes 36.
            sampleSize = (int) ImageUtils.interpolate((int) targetFps, 0f, FilterLimits.maxSampleSize);

            if (sampleSize % 2 == 1) {
                sampleSize -= 1;
            }

        } else {
            previewCallbackActive = false;

            if (cameraView != null && cameraView.isPreviewing()) {
                previewView.setPreviewCallback(null);
                facePoints.clear();

                if (beautyFilter != null) {
                    beautyFilter.updateCykik(0f, facePoints);
                }
            }

            sampleSize = 0;
        }

        if (beautyFilter != null) {
            beautyFilter.setCykikEnabled(previewCallbackActive);
        }

        if (saveFps) {
            lastFps = (int) targetFps;
        }
    }

    /**
     * Logged to crash reporting when no preview size can be chosen; setupCamera creates it without
     * throwing.
     */
    public static class CameraPreviewSizeNullException extends Exception {
        public CameraPreviewSizeNullException(String s) {
            super(s);
        }
    }

    /**
     * Logged the same way when no picture size can be chosen.
     */
    public static class CameraPicSizeNullException extends Exception {
        public CameraPicSizeNullException(String s) {
            super(s);
        }
    }
}
