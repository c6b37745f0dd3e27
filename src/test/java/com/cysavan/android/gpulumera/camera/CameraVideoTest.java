package com.cysavan.android.gpulumera.camera;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.elvaren.android.engine.video.VideoRenderer;
import com.elvaren.android.engine.view.GPUImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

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
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 100000, 100000, 100000);

        assertTrue(root.findViewById(R.id.btn_shot).performLongClick());
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_video_shot).getVisibility());
        activity.handler.sendEmptyMessage(807); // the renderer's first frame
        idle();
        VideoRenderer video = CameraTestSupport.glSurfaceReady(activity);

        click(root, R.id.btn_video_shot);
        assertTrue(preview.isRecording());
        drawFrames(video, 10);
        click(root, R.id.btn_video_shot);
        assertTrue(preview.isPaused());
        click(root, R.id.btn_video_shot);
        assertFalse(preview.isPaused());
        drawFrames(video, 5);

        click(root, R.id.btn_video_save);
        // the recorder's threads finish the clip, then the exporter inserts it (message 5885)
        waitUntil(() -> !preview.isRecording() && !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertFalse(preview.isRecording());
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("video/mp4", row.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertTrue(new File(row.getAsString(MediaStore.Video.Media.DATA)).length() > 0);
    }
}
