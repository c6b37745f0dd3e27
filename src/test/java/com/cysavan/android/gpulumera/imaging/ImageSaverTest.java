/*
 * Checks that a bitmap handed to ImageSaver ends up as a JPEG file with time, comment and GPS EXIF
 * tags and a matching media row. It also checks that StorageUtil turns document-tree URIs and the
 * static save settings into plain folders. Both tests write static CameraAppState fields, so each
 * sets the value it relies on rather than trusting what an earlier test left.
 */
package com.cysavan.android.gpulumera.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.media.ExifInterface;

import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.gallery.TestMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Saving a picture: JPEG with EXIF in the folder StorageUtil picks, and a MediaStore row. */
@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {
    private Context context;
    private Uri savedUri;
    private Bitmap savedBitmap;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestMediaStore.install();
    }

    @Test
    public void savesAJpegWithExifIntoTheSaveFolderAndTheMediaStore() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Saved");
        // The file is looked for in this folder later, so the saver must take its destination from
        // this static path when the path holds a plain folder.
        CameraAppState.videoSavePath = folder.getAbsolutePath();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Location location = new Location("network");
        location.setLatitude(37.5);
        location.setLongitude(-122.25);
        long taken = 1700000000000L;

        // The save runs off the main thread; the callback only stores the uri and bitmap, which
        // the loop below polls.
        new ImageSaver(context, null).saveInBackground(picture, context.getContentResolver(), "title", taken,
                location, null, "IMG_test.jpg", new SaveCallback() {
                    @Override
                    public void onSaved(Uri uri, Bitmap bitmap) {
                        savedUri = uri;
                        savedBitmap = bitmap;
                    }

                    @Override
                    public void onSavedFlag(Uri uri, boolean flag) {
                    }
                }, null, 1f, false);
        // Polls at most 100 times at 20 ms, about two seconds, and idles the main looper each
        // round because the saved callback is delivered there; savedBitmap stays null until it
        // runs.
        for (int i = 0; i < 100 && savedBitmap == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        File file = new File(folder, "IMG_test.jpg");
        assertNotNull(savedUri);
        // a JPEG (start-of-image marker) that decodes back to the red picture
        byte[] jpeg = java.nio.file.Files.readAllBytes(file.toPath());
        // Java bytes are signed, so each is masked with 0xFF before the first two are joined
        // big-endian; without the mask a 0xFF byte would widen to -1.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, decoded.getWidth());
        // JPEG is lossy, so the centre pixel (32, 24) only has to be nearly pure red, not exactly
        // opaque red.
        assertTrue(Color.red(decoded.getPixel(32, 24)) > 240 && Color.green(decoded.getPixel(32, 24)) < 16);

        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The DateTime tag must equal the saver's own formatter applied to the same millisecond
        // value, so a format change there needs no change here.
        assertEquals(ImageSaver.formatDateTime(taken), exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
        double[] latLong = exif.getLatLong();
        // EXIF keeps coordinates as degree, minute and second rationals, so the read-back is
        // compared within 1e-4 degrees.
        assertEquals(37.5, latLong[0], 1e-4);
        assertEquals(-122.25, latLong[1], 1e-4);

        // try-with-resources closes the cursor even when an assertion inside it fails.
        try (Cursor row = context.getContentResolver().query(savedUri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(file.getAbsolutePath(), row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
            assertEquals("image/jpeg", row.getString(row.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
            assertEquals(taken, row.getLong(row.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
        }
    }

    @Test
    public void storageUtilTurnsSaveLocationsIntoFolders() {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A document-tree URI whose id is the primary volume, a colon and a path; %3A and %2F are
        // the escaped colon and slash.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FMine/document/primary%3ADCIM%2FMine");
        assertTrue(StorageUtil.isSafUri(picked));
        // The primary volume resolves under the external storage directory.
        assertEquals(primary + "/DCIM/Mine", StorageUtil.getPathFromUri(context, picked));
        Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3APics/document/1A2B-3C4D%3APics");
        // Any other volume id is placed under /storage/ followed by that id and the path.
        assertEquals("/storage/1A2B-3C4D/Pics", StorageUtil.getPathFromUri(context, card));

        CameraAppState.videoSavePath = picked.toString();
        // A tree URI stored as the save path is turned into its folder.
        assertEquals(primary + "/DCIM/Mine", StorageUtil.getSaveFolderPath(context));
        CameraAppState.videoSavePath = "";
        // An empty save path falls back to the photo save path.
        assertEquals(CameraAppState.photoSavePath, StorageUtil.getSaveFolderPath(context));

        // The test environment has no removable card, so the card path is empty and no path counts
        // as lying on one.
        assertEquals("no SD card here", "", StorageUtil.getSdCardPath(context));
        assertTrue(!StorageUtil.isSdCardPath(context, "/storage/1A2B-3C4D/Pics"));
    }
}
