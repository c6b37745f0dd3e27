package com.cysavan.android.gpulumera.camera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.base.fragment.BaseConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen as started from home: Robolectric's camera stands for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private CameraActivity activity;

    @Before
    public void setUp() {
        // The workers' background steps run in line, so each tap's work is done when idle() returns.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The texture limits a device's GL surface reports when it is created (no GL here).
        EngineBase.deviceLevel = EngineBase.lowerBound = EngineBase.upperBound = 4096;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        parameters.set("zoom", "0");
        device.release();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger down and up on the view (the scale buttons act on the touch, not on performClick). */
    static void click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void opensFromItsIntent() {
        activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("manualFilter", 10001)).setup().get();
        idle();
        View root = activity.getWindow().getDecorView();
        SharedPreferences prefs = activity.getSharedPreferences(BaseConfig.PREFERENCE_NAME, Context.MODE_PRIVATE);

        assertTrue(activity.cameraView.getCameraHelper().isOpened());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(root.findViewById(R.id.surfaceView));
        assertEquals(10001, activity.filterManager.getSelectedFilter().getId());

        click(root, R.id.btn_more);
        System.out.println("PROBE more " + root.findViewById(R.id.ly_more).getVisibility());
        click(root, R.id.btn_flash);
        assertEquals(FlashMode.AUTO.ordinal(), prefs.getInt("flash_0", -1));
        click(root, R.id.btn_more);
        click(root, R.id.btn_timer);
        assertEquals(3, prefs.getInt("timer", -1));
        click(root, R.id.btn_more);
        click(root, R.id.btn_grid);
        assertEquals(0, prefs.getInt("mGridType", -5));

        Camera camera = activity.cameraView.getCameraHelper().getCamera();
        activity.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        idle();
        assertEquals(2, camera.getParameters().getZoom());

        // The first tap closes the open menu, the second one focuses there.
        tap(root.findViewById(R.id.layout_touch), 300, 400);
        tap(root.findViewById(R.id.layout_touch), 300, 400);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        click(root, R.id.btn_change_ratio);
        RecyclerView strip = root.findViewById(R.id.rv_ratio_collage);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // ratio buttons, a divider, then the collages of collages.json
        int firstCollage = strip.getAdapter().getItemCount() - CameraAppState.galleryItems.size();
        strip.findViewHolderForAdapterPosition(firstCollage).itemView.findViewById(R.id.img_collage).performClick();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.view_collage).getVisibility());
        assertEquals(View.GONE, strip.getVisibility());

        click(root, R.id.btn_switch_cam);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, prefs.getInt("cameraId", -1));
    }
}
