/*
 * Registers a single back-facing camera with Robolectric's ShadowCamera, then checks that a
 * CameraController from CameraFactory rejects a nonexistent id and afterwards behaves as an
 * unopened camera. A closed camera reports no picture sizes, is not front-facing, and passes null
 * to the takePicture callback. tearDown clears the registered info so no camera carries over into
 * other tests.
 */
package com.elvaren.android.engine.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraImplTest {

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void aMissingCameraFailsAndAClosedOneAnswersEmpty() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only id 0 exists.
        ShadowCamera.addCameraInfo(0, info);
        CameraController camera = CameraFactory.create(RuntimeEnvironment.getApplication());

        // With a single camera only id 0 opens; the id stays unchanged.
        try {
            camera.openCamera(1);
            // fail() throws an AssertionError, which is not an Exception, so the empty catch below
            // cannot swallow it.
            fail();
        } catch (Exception expected) {
        }
        assertFalse(camera.isOpened());
        assertEquals(0, camera.getCameraId());

        assertNull(camera.getSupportedPictureSizes());
        assertFalse(camera.isFrontCamera());
        // The slot starts non-null, so the assertion passes only if the callback actually runs,
        // before takePicture returns, and hands over null.
        final byte[][] taken = {new byte[1]};
        camera.takePicture((data, c) -> taken[0] = data, false);
        assertNull(taken[0]);
    }
}
