/*
 * Exercises CameraPreviewView against Robolectric's shadow cameras. A back camera with id 0 and a
 * front camera with id 1 are registered. The view opens, switches, re-ratios, stops and restarts
 * them, and the test inspects the live Camera through the view's CameraController. Camera work is
 * posted, so each step is followed by advancing the main looper 200 ms. Every CameraOpenMessage on
 * the shared EventBus is collected, which counts how often a camera was actually opened.
 */
package com.elvaren.android.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.MessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewViewTest {
    private CameraPreviewView cameraView;
    private GPUImageView preview;
    private final List<Object> opened = new ArrayList<Object>();
    private Disposable subscription;

    @Before
    public void setUp() {
        // Both cameras report orientation 90, so the two differ only in facing.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Set by the GL thread from the texture limits once the surface exists.
        EngineBase.deviceLevel = 4096;
        // EventBus is a singleton, so this subscription is disposed in tearDown and does not pile
        // up across tests.
        subscription = EventBus.getInstance().subscribe(CameraPreview.CameraOpenMessage.class, opened::add);

        Context context = RuntimeEnvironment.getApplication();
        cameraView = new CameraPreviewView(context, 0);
        preview = new GPUImageView(context);
        cameraView.setPreview(preview);
        cameraView.setHandler(new MessageHandler());
    }

    @After
    public void tearDown() {
        subscription.dispose();
        // Camera info and deviceLevel are static, so both are reset for the next test.
        ShadowCamera.clearCameraInfo();
        EngineBase.deviceLevel = 0;
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void idle() {
        // idleFor also advances the clock, so tasks delayed by up to 200 ms run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private Camera camera() {
        // Returns the helper's current Camera, which is a different object after a switch or a
        // reopen.
        return cameraView.getCameraHelper().getCamera();
    }

    @Test
    public void opensSwitchesChangesRatioAndStopsThePreview() throws Exception {
        CameraController helper = cameraView.getCameraHelper();
        cameraView.openCamera(0);
        idle();
        assertTrue(helper.isOpened());
        assertTrue(helper.isBackFacing());
        // Exactly one open event for one openCamera call.
        assertEquals(1, opened.size());
        // Picture sizes come largest first, so the first that fits is the best.
        List<Camera.Size> sizes = helper.getSupportedPictureSizes();
        assertTrue(sizes.size() > 1);
        for (int i = 1; i < sizes.size(); i++) {
            assertTrue(sizes.get(i - 1).width * sizes.get(i - 1).height > sizes.get(i).width * sizes.get(i).height);
        }

        assertTrue(cameraView.startPreview());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(cameraView.isPreviewing());

        // Switching releases the back camera and starts the front one once it is open.
        Camera back = camera();
        cameraView.switchCamera(1);
        idle();
        assertTrue(shadowOf(back).isReleased());
        assertTrue(helper.isFrontCamera());
        assertEquals(1, helper.getCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());

        // A ratio change that keeps the camera restarts its preview and calls back.
        final boolean[] reopened = {false};
        Camera front = camera();
        cameraView.changeCameraRatio(() -> reopened[0] = true, false);
        assertTrue(reopened[0]);
        assertTrue(shadowOf(front).isPreviewing());

        // One that releases it opens a new camera.
        cameraView.changeCameraRatio(1, null);
        idle();
        assertNotSame(front, camera());
        // Three opens: the first one, the switch, and the ratio change that released the camera.
        // The ratio change that kept the camera posted none.
        assertEquals(3, opened.size());

        cameraView.stopPreview();
        assertFalse(shadowOf(camera()).isPreviewing());
        assertFalse(cameraView.isPreviewing());
    }

    @Test
    public void stoppingReleasesTheCameraAndStartOpensItAgain() throws Exception {
        final List<Integer> messages = new ArrayList<Integer>();
        MessageHandler handler = new MessageHandler(msg -> messages.add(msg.what));
        cameraView.setHandler(handler);
        cameraView.openCamera(0);
        idle();
        Camera first = camera();

        // The release runs on the io scheduler; the view tells the handler at once.
        cameraView.onStop(true);
        // Polls up to 50 times at 20 ms, about one second, for the background release.
        for (int i = 0; i < 50 && !shadowOf(first).isReleased(); i++) {
            Thread.sleep(20);
        }
        idle();
        assertTrue(shadowOf(first).isReleased());
        assertTrue(messages.contains(5860));

        // onStart reopens the camera and resumes the preview without a separate startPreview call.
        cameraView.onStart();
        idle();
        assertTrue(cameraView.getCameraHelper().isOpened());
        assertTrue(shadowOf(camera()).isPreviewing());

        // Without a GL-sized device level no preview starts.
        EngineBase.deviceLevel = 0;
        assertFalse(cameraView.startPreview());
    }
}
