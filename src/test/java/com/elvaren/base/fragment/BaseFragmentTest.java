/*
 * Robolectric test that a permission request started through
 * BaseFragment.checkPermissionAndRequest reports back to onAllGrantedPermissions. It expects the
 * fragment's own request code 7 after the host activity receives a grant.
 */
package com.elvaren.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {
    public static class Asking extends BaseFragment {
        /**
         * -1 shows the callback has not run; any request code it receives replaces it.
         */
        int granted = -1;

        @Override
        protected void onAllGrantedPermissions(int requestCode) {
            granted = requestCode;
        }
    }

    @Test
    public void aPermissionAskedByTheFragmentIsAnsweredToIt() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Asking fragment = new Asking();
        // commitNow attaches the fragment at once, so it has a host activity before it asks.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "asking").commitNow();

        String[] camera = {Manifest.permission.CAMERA};
        fragment.checkPermissionAndRequest(camera, 7);
        // The request code seen by the activity can differ from the fragment's 7, so the test
        // replays the one the shadow recorded.
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        shadowOf(host.getApplication()).grantPermissions(camera);
        // The result goes to the activity, not the fragment, so the assert checks that the
        // activity routes it back.
        host.onRequestPermissionsResult(asked.requestCode, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(7, fragment.granted);
    }
}
