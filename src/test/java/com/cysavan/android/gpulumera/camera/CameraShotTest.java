/*
 * Takes shots through the camera activity and checks what is saved at the end of the capture path
 * named in the class comment. CameraTestSupport.shoot presses the shutter, feeds a generated JPEG
 * to the activity's picture callback and sends message 807. Tests point the save path at a
 * temporary folder and count the .jpg files written there, together with MediaStore rows, EXIF
 * tags, the fragment shown, or the result returned to a calling app. Settings go into shared
 * preferences before launch, because the activity reads them as it starts.
 */
package com.cysavan.android.gpulumera.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.gallery.TestMediaStore;
import com.elvaren.base.fragment.BaseConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import io.reactivex.plugins.RxJavaPlugins;

import static com.cysavan.android.gpulumera.camera.CameraTestSupport.cameraIntent;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.idle;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.launch;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.shoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shots: shutter -> CameraWorker capture -> decode/crop -> filter hand-off or collage merge ->
 * ImageSaver (JPEG, EXIF, MediaStore) -> FragmentLanding / the caller's result.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraShotTest {
    /**
     * JUnit deletes this folder after each test; tests point videoSavePath at it, and tearDown
     * restores the old path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        CameraTestSupport.setUpDevice();
    }

    @After
    public void tearDown() {
        CameraTestSupport.tearDown();
    }

    /** A plain photo is decoded, cropped, rendered through the filter offscreen and saved with its row. */
    @Test
    public void plainPhotoIsRenderedAndSaved() {
        // Shots are saved under videoSavePath, so the files land in the temporary folder.
        CameraAppState.videoSavePath = folder.getRoot().getAbsolutePath();
        TestMediaStore.install();
        CameraActivity activity = launch(cameraIntent());
        shoot(activity);

        File[] saved = folder.getRoot().listFiles((dir, name) -> name.endsWith(".jpg"));
        // One shot gives exactly one file and one image row.
        assertEquals(1, saved.length);
        assertEquals(1, TestMediaStore.count(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    /** Clearing the date-stamp logo completes, so what is chained after it runs. */
    @Test
    public void clearLogoDataCompletes() {
        // The camera's logo reset never finished, so anything waiting on it never ran.
        boolean[] done = {false};
        // The flag sits in an array so the lambda can set it. Because CameraTestSupport makes the
        // io and computation schedulers run in line, idle is enough for the completion to arrive.
        new CameraWorker(null).clearLogoData(RuntimeEnvironment.getApplication()).subscribe(() -> done[0] = true);
        idle();
        assertTrue(done[0]);
    }

    /** A two-tile collage: each shot fills its tile, the merge is saved with the date stamp. */
    @Test
    public void collageShotIsMergedSavedAndShown() throws Exception {
        CameraAppState.videoSavePath = folder.getRoot().getAbsolutePath();
        // show each shot; the settings' date stamp (first format)
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseConfig.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("isPreviewPicture2", true).putInt("isTimestampIndex", 0).apply();
        CameraActivity activity = launch(cameraIntent());
        View root = activity.getWindow().getDecorView();
        pickCollage(root, 0);
        // The number of tiles in collage 0 is how many shots the collage needs.
        int tiles = CameraAppState.galleryItems.get(0).rects.size();

        for (int i = 0; i < tiles; i++) {
            // cameraWidth holds the index of the tile the next shot fills: 0 before the first
            // shot, i before shot i.
            assertEquals(i, CameraAppState.cameraWidth);
            assertTrue("shot " + i, activity.cameraView.isPreviewing()); // the camera's picture stopped it: each shot starts it again
            shoot(activity);
        }

        // After the last tile, the index is back to 0 for the next collage.
        assertEquals(0, CameraAppState.cameraWidth);
        // The landing fragment is shown because "isPreviewPicture2" was set before launch.
        FragmentLanding landing = (FragmentLanding) activity.getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG);
        assertNotNull(landing);
        assertTrue(landing.isVisible());
        File[] saved = folder.getRoot().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        ExifInterface exif = new ExifInterface(saved[0].getAbsolutePath());
        // Only the merged image is saved: one file and one insert statement.
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals("L", exif.getAttribute(ExifInterface.TAG_USER_COMMENT)); // the date stamp is drawn in
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    /** The NORMAL ("mute") quality: the shutter asks the preview for its filtered frame, which is saved as it is. */
    @Test
    public void muteQualityShotSavesThePreviewFrame() {
        CameraAppState.videoSavePath = folder.getRoot().getAbsolutePath();
        // the settings' "Normal - Mute" row, saved: the camera loads it as it starts
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseConfig.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().putInt("isPicQuality", CameraAppState.QualityLevel.NORMAL.ordinal()).apply();
        CameraActivity activity = launch(cameraIntent());
        CameraTestSupport.click(activity.getWindow().getDecorView(), R.id.btn_shot);

        assertTrue(activity.cameraView.getPreview().isCapturing()); // a frame asked of the GL thread, no picture
        // The test hands the frame to muteFilter itself, as the preview would after the capture
        // request; the frame is then saved as one JPEG.
        Bitmap frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff3388ff);
        activity.muteFilter.accept(null, frame); // the GL thread's frame
        idle();
        File[] saved = folder.getRoot().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
    }

    /** A timer shot is muted too: as the countdown ends the shutter asks the preview for its frame. */
    @Test
    public void timerShotAsksThePreviewForItsFrame() {
        // the controls' timer button, saved: 3 s
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseConfig.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().putInt("timer", 3).apply();
        CameraActivity activity = launch(cameraIntent());
        CameraTestSupport.click(activity.getWindow().getDecorView(), R.id.btn_shot);
        // The click already idled 2 s and this adds 2 s more, 4 s of simulated time in all, which
        // passes the 3 s countdown.
        idle(); // the rest of the countdown

        assertTrue(activity.cameraView.getPreview().isCapturing());
        assertFalse(CameraAppState.isTimerRunning); // the next shot is a plain one again
    }

    /** Another app's IMAGE_CAPTURE gets the picture written to its EXTRA_OUTPUT and that Uri back. */
    @Test
    public void imageCaptureIntentReturnsTheUri() {
        Uri output = Uri.parse("content://com.example.caller.files/shot.jpg");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The registered stream captures what the activity writes to the caller's Uri.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(output, written);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                .setClass(RuntimeEnvironment.getApplication(), CameraActivity.class);
        CameraActivity activity = launch(intent);
        // Collage 1 is used, so the result is returned only after all of its tiles have been shot.
        pickCollage(activity.getWindow().getDecorView(), 1);
        int tiles = CameraAppState.galleryItems.get(1).rects.size();
        for (int i = 0; i < tiles; i++) {
            shoot(activity);
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(output, shadowOf(activity).getResultIntent().getData());
        byte[] jpeg = written.toByteArray();
        // The length check comes before the bytes are read; 0xFF 0xD8 is the JPEG start-of-image
        // marker.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
    }

    /**
     * Uses the same index arithmetic as the screen test: collages fill the last
     * galleryItems.size() positions of the strip, so index 0 is the first collage.
     */
    private static void pickCollage(View root, int index) {
        CameraTestSupport.click(root, R.id.btn_change_ratio);
        RecyclerView strip = root.findViewById(R.id.rv_ratio_collage);
        int first = strip.getAdapter().getItemCount() - CameraAppState.galleryItems.size();
        strip.findViewHolderForAdapterPosition(first + index).itemView.findViewById(R.id.img_collage).performClick();
        idle();
    }
}
