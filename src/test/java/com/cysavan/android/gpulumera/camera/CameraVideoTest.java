/*
 * Drives CameraActivity's video path under Robolectric with helpers from CameraTestSupport, which
 * sets the device up before each test and tears it down after. Each recording test registers free
 * space for the app's external files folder, sends message 807 and waits for the GL surface before
 * pressing the video shutter. It then draws frames into the VideoRenderer so the clip has content.
 * The two VIDEO_CAPTURE recording tests share recordForCaller and differ only in whether
 * TestMediaStore is installed, which decides whether the clip gets a row and so which result code
 * goes back.
 */
package com.cysavan.android.gpulumera.camera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.gallery.TestMediaStore;
import com.elvaren.android.engine.video.VideoRenderer;
import com.elvaren.android.engine.view.GPUImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import static com.cysavan.android.gpulumera.camera.CameraTestSupport.cameraIntent;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.click;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.drawFrames;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.idle;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.launch;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video: a long press on the shutter turns to video; the video shutter starts, pauses and resumes
 * the recording; save ends it and CollageExporter puts the clip into MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoTest {
    @Before
    public void setUp() {
        CameraTestSupport.setUpDevice();
    }

    @After
    public void tearDown() {
        CameraTestSupport.tearDown();
    }

    @Test
    public void longPressRecordsPausesResumesAndSaves() throws Exception {
        CameraActivity activity = launch(cameraIntent());
        View root = activity.getWindow().getDecorView();
        GPUImageView preview = activity.cameraView.getPreview();
        // Gives the app's external files folder free space in ShadowStatFs, so a space check
        // before recording sees room.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 100000, 100000, 100000);

        // performLongClick returns true only when a long-click listener handled it, so this also
        // checks that the shutter has one.
        assertTrue(root.findViewById(R.id.btn_shot).performLongClick());
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_video_shot).getVisibility());
        activity.handler.sendEmptyMessage(807); // the renderer's first frame
        idle();
        // Returns the renderer once the GL surface is ready, and frames can be drawn only after
        // that.
        VideoRenderer video = CameraTestSupport.glSurfaceReady(activity);

        click(root, R.id.btn_video_shot);
        assertTrue(preview.isRecording());
        // The frames give the encoder input, so the saved file has content.
        drawFrames(video, 10);
        Thread.sleep(300); // the shutter ignores a press within 300 ms (wall clock) of the last one
        click(root, R.id.btn_video_shot);
        // The second press pauses the recording, and the third resumes it.
        assertTrue(preview.isPaused());
        Thread.sleep(300);
        click(root, R.id.btn_video_shot);
        assertFalse(preview.isPaused());
        drawFrames(video, 5);

        click(root, R.id.btn_video_save);
        // the recorder's threads finish the clip, then the exporter inserts it (message 5885)
        waitUntil(() -> !preview.isRecording() && !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertFalse(preview.isRecording());
        // The first insert is the clip's row. Its DATA column is the file path, and that file must
        // hold bytes.
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("video/mp4", row.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertTrue(new File(row.getAsString(MediaStore.Video.Media.DATA)).length() > 0);
    }

    /** Leaving the camera while it records stops the one-second ticker of the record label. */
    @Test
    public void leavingWhileRecordingStopsTheRecordTimer() throws Exception {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, cameraIntent()).setup();
        idle();
        CameraActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 100000, 100000, 100000);
        assertTrue(root.findViewById(R.id.btn_shot).performLongClick());
        idle();
        activity.handler.sendEmptyMessage(807);
        idle();
        CameraTestSupport.glSurfaceReady(activity);
        click(root, R.id.btn_video_shot);
        // The ticker is read by reflection from a private field of the camera UI fragment.
        Field ticker = CameraUIFragment.class.getDeclaredField("filterSubscription");
        ticker.setAccessible(true);
        Disposable timer = (Disposable) ticker.get(activity.getSupportFragmentManager().findFragmentByTag(CameraUIFragment.TAG));
        // The ticker is live while recording, so the later check shows that leaving disposed of
        // it.
        assertFalse(timer.isDisposed());

        // Runs the full shutdown while the recording is still going.
        controller.pause().stop().destroy();
        idle();
        assertTrue(timer.isDisposed());
    }

    /** Another app's VIDEO_CAPTURE: the screen opens in video mode and the saved clip's Uri goes back. */
    @Test
    public void videoCaptureIntentReturnsTheClip() throws Exception {
        TestMediaStore.install(); // the device's MediaStore, which takes the clip's file path
        CameraActivity activity = recordForCaller();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri clip = shadowOf(activity).getResultIntent().getData();
        // Exactly one video row exists, so the returned Uri can only point at the clip's row.
        assertEquals(1, TestMediaStore.count(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertTrue(clip.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    /** A clip that gets no MediaStore row (Robolectric's own MediaStore refuses a file path) still ends the capture. */
    @Test
    public void videoCaptureWithoutARowClosesCancelled() throws Exception {
        CameraActivity activity = recordForCaller();

        assertTrue(activity.isFinishing());
        // With no row there is no Uri to return, so the capture still finishes, with a cancelled
        // result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Back on a VIDEO_CAPTURE request closes the screen cancelled, as on IMAGE_CAPTURE. */
    @Test
    public void videoCaptureBackCancels() {
        CameraActivity activity = launch(videoCaptureIntent());
        activity.onBackPressed();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private static Intent videoCaptureIntent() {
        // The explicit class makes Robolectric start CameraActivity, and the action is what
        // selects video-capture mode.
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE).setClass(RuntimeEnvironment.getApplication(), CameraActivity.class);
    }

    private static CameraActivity recordForCaller() throws Exception {
        CameraActivity activity = launch(videoCaptureIntent());
        View root = activity.getWindow().getDecorView();
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 100000, 100000, 100000);
        activity.handler.sendEmptyMessage(807);
        idle();
        VideoRenderer video = CameraTestSupport.glSurfaceReady(activity);

        click(root, R.id.btn_video_shot);
        drawFrames(video, 10);
        click(root, R.id.btn_video_save);
        // The activity finishes by itself after save, and its result is set by then.
        waitUntil(activity::isFinishing);
        return activity;
    }
}
