/*
 * Shared fixture for the camera tests. setUpDevice saves the static camera state, makes the RxJava
 * io and computation schedulers run in line, sets the GL texture limits, registers a back and a
 * front shadow camera, clears the date-stamp singleton and grants permissions; tearDown undoes the
 * saved parts. Each test must call setUpDevice before any launch and tearDown afterwards. launch
 * builds and idles an activity, and click, touch, tap and swipe send synthetic MotionEvents. shoot
 * drives the capture path, while glSurfaceReady, drawFrames and waitUntil call the renderer and
 * wait for work on other threads.
 */
package com.cysavan.android.gpulumera.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.android.engine.video.VideoRenderer;
import com.elvaren.android.engine.video.model.TexFrameStorage;
import com.elvaren.android.engine.view.GPUImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's camera as the device: a back camera (id 0, zoomable) and a front one (id 1).
 */
final class CameraTestSupport {

    /** Process-wide state the camera screen and its settings change, as it was before a test. */
    private static Object[] saved;

    /**
     * The order of this array must match the indices and casts in tearDown, 0 through 11.
     */
    static void setUpDevice() {
        saved = new Object[]{CameraAppState.videoSavePath, CameraAppState.isAutoSave, CameraAppState.lastResultCode,
                CameraAppState.isGpsEnabled, CameraAppState.isDebugMode, CameraAppState.saveOriginal,
                CameraAppState.isFlipLeft, CameraAppState.isSaveOrigSupported, CameraAppState.previewQuality,
                CameraAppState.isTextureOn, CameraAppState.lastImageUri, CameraAppState.startPage};
        // The workers' background steps run in line, so each tap's work is done when idle() returns.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        // RxJavaPlugins.reset in tearDown removes both hooks again.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The texture limits a device's GL surface reports when it is created (no GL here).
        EngineBase.deviceLevel = EngineBase.lowerBound = EngineBase.upperBound = 4096;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation is the sensor rotation in degrees, 90 for the back camera and 270 for the
        // front.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Zoom support is set on camera 0's shadow parameters, which later opens of that camera
        // see. The screen test reads zoom 2 against a max of 10.
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        parameters.set("zoom", "0");
        device.release();
        // The date-stamp singleton keeps the prefs of the application it was made with; each test
        // has a new application.
        try {
            // Clears the private static "instance" field, so the next use creates the singleton
            // with this test's application. A reflection failure becomes an AssertionError and
            // fails the test.
            Field instance = LogoDateStamp.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Camera and storage permissions are granted so the screen opens the camera and saves
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Valid only after setUpDevice has filled saved; each cast unboxes the value from the matching
     * index.
     */
    static void tearDown() {
        RxJavaPlugins.reset();
        CameraAppState.videoSavePath = (String) saved[0];
        CameraAppState.isAutoSave = (Boolean) saved[1];
        CameraAppState.lastResultCode = (Integer) saved[2];
        CameraAppState.isGpsEnabled = (Boolean) saved[3];
        CameraAppState.isDebugMode = (Boolean) saved[4];
        CameraAppState.saveOriginal = (Boolean) saved[5];
        CameraAppState.isFlipLeft = (Boolean) saved[6];
        CameraAppState.isSaveOrigSupported = (Boolean) saved[7];
        CameraAppState.previewQuality = (CameraAppState.QualityLevel) saved[8];
        CameraAppState.isTextureOn = (Boolean) saved[9];
        CameraAppState.lastImageUri = (android.net.Uri) saved[10];
        CameraAppState.startPage = (CameraAppState.StartPage) saved[11];
    }

    /**
     * setup() takes the activity through create, start and resume; idle then runs what those steps
     * posted.
     */
    static CameraActivity launch(Intent intent) {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static Intent cameraIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
    }

    /**
     * Five steps of 400 ms advance the main looper by 2 s of simulated time, running posted tasks
     * and delayed ones that fall due in that span.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    /**
     * Stands in for the preview's GL thread, which Robolectric doesn't run: the video renderer gets
     * its encoder and its surface size as on surface creation/change; the test then draws frames.
     */
    static VideoRenderer glSurfaceReady(CameraActivity activity) {
        try {
            // The private "renderer" field of the preview and its "videoRenderer" field are read
            // by reflection; a missing field fails the test.
            Field rendererField = GPUImageView.class.getDeclaredField("renderer");
            rendererField.setAccessible(true);
            Object renderer = rendererField.get(activity.cameraView.getPreview());
            Field videoField = renderer.getClass().getDeclaredField("videoRenderer");
            videoField.setAccessible(true);
            VideoRenderer video = (VideoRenderer) videoField.get(renderer);
            // the frame storage lives with the GL context: a fresh one, as in a new process
            TexFrameStorage.getInstance().release();
            video.prepareEncoder();
            video.onSurfaceChanged2(640, 480, 480, 640, null);
            return video;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Frames of the GL thread, while the recorder's threads work. */
    static void drawFrames(VideoRenderer video, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            video.onDrawFrame2(System.currentTimeMillis(), 1, 1f);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (up to 15 s) for work on other threads, running the main looper meanwhile. */
    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A finger down and up on the view (the scale buttons act on the touch, not on performClick). */
    static void click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        touch(view);
    }

    /**
     * Touches the view's center with 10 ms between down and up, then idles; a view of size zero is
     * touched at (0, 0).
     */
    static void touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Touches the given point, 50 ms down to up, and advances the looper only 500 ms instead of
     * idle's 2 s.
     */
    static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A quick finger stroke (a fling) across the view. */
    static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /** The JPEG the camera delivers for a shot. */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3388ff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The shutter, then the device's JPEG (Robolectric's camera itself answers with no data), then
     * the renderer's first frame of the restarted preview (807), which lets the shutter act again.
     */
    static void shoot(CameraActivity activity) {
        click(activity.getWindow().getDecorView(), com.cysavan.android.gpulumera.R.id.btn_shot);
        // The picture callback gets a 640x480 JPEG with the current camera, which the shutter
        // touch alone wouldn't produce.
        activity.pictureCallback.onPictureTaken(jpeg(640, 480), activity.cameraView.getCameraHelper().getCamera());
        idle();
        // Sent only after the decode has been idled, so the shutter is freed once the shot's work
        // has run.
        activity.handler.sendEmptyMessage(807);
        idle();
    }
}
