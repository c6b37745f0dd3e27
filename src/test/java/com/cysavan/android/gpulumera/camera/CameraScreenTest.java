/*
 * Drives the camera activity through Robolectric as its own intent starts it, on the two-camera
 * shadow device that CameraTestSupport registers before each test and whose shared static state it
 * restores afterwards. Each test launches the activity with launch, presses controls with
 * synthetic touches, and checks the shadow camera, the default shared preferences and the visible
 * views. Between them, the tests cover the controls menu, the zoom key, tap-to-focus, the ratio
 * and collage strip, switching cameras, the sticker panel, flash kept after home has run, and
 * closing when the camera can't be set up.
 */
package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.sticker.FragmentSticker;
import com.cysavan.android.gpulumera.home.HomeActivity;
import com.elvaren.android.sticker.base.PhotoSortView;
import com.elvaren.base.fragment.BaseConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import io.reactivex.plugins.RxJavaPlugins;

import static com.cysavan.android.gpulumera.camera.CameraTestSupport.cameraIntent;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.click;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.idle;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.launch;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen as started from home.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * The shadow cameras, the in-line schedulers and the granted permissions must all exist before
     * any test builds the activity.
     */
    @Before
    public void setUp() {
        CameraTestSupport.setUpDevice();
    }

    @After
    public void tearDown() {
        // Restores the static CameraAppState fields and the RxJava scheduler hooks, so one test's
        // changes can't carry into the next.
        CameraTestSupport.tearDown();
    }

    @Test
    public void opensFromItsIntent() {
        // The "manualFilter" extra picks the filter that starts selected; the same id, 10001, is
        // checked against the filter manager below.
        CameraActivity activity = launch(cameraIntent().putExtra("manualFilter", 10001));
        View root = activity.getWindow().getDecorView();
        SharedPreferences prefs = activity.getSharedPreferences(BaseConfig.PREFERENCE_NAME, Context.MODE_PRIVATE);

        assertTrue(activity.cameraView.getCameraHelper().isOpened());
        // The back camera, id 0, is the one opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(root.findViewById(R.id.surfaceView));
        assertEquals(10001, activity.filterManager.getSelectedFilter().getId());

        // The more menu is opened again before each of its buttons. Flash is stored per camera
        // ("flash_0" for camera 0), while timer and grid use single keys.
        click(root, R.id.btn_more);
        click(root, R.id.btn_flash);
        assertEquals(FlashMode.AUTO.ordinal(), prefs.getInt("flash_0", -1));
        click(root, R.id.btn_more);
        click(root, R.id.btn_timer);
        assertEquals(3, prefs.getInt("timer", -1));
        click(root, R.id.btn_more);
        click(root, R.id.btn_grid);
        // The -5 default can't be mistaken for the stored grid type 0, so a missing key fails the
        // assertion.
        assertEquals(0, prefs.getInt("mGridType", -5));

        // Kept so the zoom that the key press sets can be read from the same camera parameters.
        Camera camera = activity.cameraView.getCameraHelper().getCamera();
        activity.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        // Runs the work the key press posted; from zoom 0 with max-zoom 10 (set in
        // CameraTestSupport), one zoom-in step gives 2.
        idle();
        assertEquals(2, camera.getParameters().getZoom());

        // The first tap closes the open menu, the second one focuses there.
        tap(root.findViewById(R.id.layout_touch), 300, 400);
        tap(root.findViewById(R.id.layout_touch), 300, 400);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Completes the focus request as a device would, so the screen's focus callback runs
        // before the next step.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        click(root, R.id.btn_change_ratio);
        RecyclerView strip = root.findViewById(R.id.rv_ratio_collage);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // ratio buttons, a divider, then the collages of collages.json
        int firstCollage = strip.getAdapter().getItemCount() - CameraAppState.galleryItems.size();
        // With, say, 10 adapter items and 4 collages, firstCollage is 6. The click goes to the
        // item's img_collage child, not to the row itself.
        strip.findViewHolderForAdapterPosition(firstCollage).itemView.findViewById(R.id.img_collage).performClick();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.view_collage).getVisibility());
        // Picking a collage shows the collage overlay and hides the strip.
        assertEquals(View.GONE, strip.getVisibility());

        // Switching opens camera 1 and stores its id under "cameraId" for later starts.
        click(root, R.id.btn_switch_cam);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, prefs.getInt("cameraId", -1));
    }

    /** The sticker button opens the sticker panel: a sticker picked there sits on the preview; Back closes the panel. */
    @Test
    public void theStickerButtonOpensThePanelThatPlacesStickers() {
        CameraActivity activity = launch(cameraIntent());
        View root = activity.getWindow().getDecorView();

        click(root, R.id.btn_sticker);
        // The panel is found by FragmentSticker.TAG, the tag it is added under.
        Fragment panel = activity.getSupportFragmentManager().findFragmentByTag(FragmentSticker.TAG);
        assertTrue(panel.isVisible());
        // The panel has its own switch-camera button, which reaches the same camera switch as the
        // main screen.
        click(panel.getView(), R.id.btn_switch_cam);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        RecyclerView stickers = panel.getView().findViewById(R.id.rv_sticker_list);
        // Picking the first sticker adds one sticker to the PhotoSortView, which is the first
        // child of frame_camera.
        stickers.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        ViewGroup frame = root.findViewById(R.id.frame_camera);
        assertEquals(1, ((PhotoSortView) frame.getChildAt(0)).getStickerCount());

        // Back closes only the panel: the fragment stops being visible and the activity keeps
        // running.
        activity.onBackPressed();
        idle();
        assertFalse(panel.isVisible());
        assertFalse(activity.isFinishing());
    }

    /** Once home has applied the remote config, the flash chosen for a camera comes back on the next start. */
    @Test
    public void theFlashChoiceComesBackAfterHomeAppliedTheConfig() {
        // These permissions are granted before home is built, so its setup sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK);
        // Home is set up once and idled, so what it applies is done before the camera starts.
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        View root = launch(cameraIntent()).getWindow().getDecorView();
        click(root, R.id.btn_more);
        click(root, R.id.btn_flash);

        // A second launch reads the stored flash choice and applies its mode name to the camera
        // parameters.
        CameraActivity next = launch(cameraIntent());
        assertEquals(FlashMode.AUTO.getModeName(), next.cameraView.getCameraHelper().getCamera().getParameters().getFlashMode());
    }

    /** A camera the screen can't set up: the screen closes with result 2001 and the message. */
    @Test
    public void aCameraWithoutPreviewSizesClosesWithItsMessage() {
        // Emptying preview-size-values on camera 0's shadow parameters before launch leaves the
        // screen with no preview size to choose.
        Camera device = Camera.open(0);
        device.getParameters().set("preview-size-values", "");
        device.release();

        CameraActivity activity = launch(cameraIntent());

        assertTrue(activity.isFinishing());
        // RESULT_MESSAGE is the 2001 result named above; the "msg" extra carries the restart error
        // string.
        assertEquals(CameraActivity.RESULT_MESSAGE, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.error_camera_restart), shadowOf(activity).getResultIntent().getStringExtra("msg"));
    }
}
