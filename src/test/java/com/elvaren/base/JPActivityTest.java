/*
 * Tests JPActivity's permission flow, touch blocking and Play services check, plus the
 * application's foreground state, through a TestActivity subclass that records which callbacks
 * fire. start() registers permission and group definitions with the shadow PackageManager before
 * building the activity, because the denial dialog reads group names and texts from them. Results
 * are fed straight into onRequestPermissionsResult, so each test chooses the system's answer. The
 * shadow activity records the last request that went out, and ShadowDialog exposes the dialog a
 * denial shows.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JPActivityTest {

    public static class TestActivity extends JPActivity {
        /**
         * -1 means the callback never ran, and the tests compare against it.
         */
        int grantedCode = -1;
        int rationaleCode = -1;
        ArrayList<String> denied;
        View clicked;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Touch starts disabled; the touch test shows it is re-enabled once the activity is
            // visible and its posted tasks have run.
            setTouchEnabled(false);
        }

        @Override
        protected void onPermissionsGranted(int code) {
            // super runs first, so the base class's own handling still happens before the code is
            // recorded.
            super.onPermissionsGranted(code);
            grantedCode = code;
        }

        @Override
        protected void onPermissionsRationale(int code, ArrayList<String> denied, ArrayList<String> granted, boolean alwaysDeny) {
            super.onPermissionsRationale(code, denied, granted, alwaysDeny);
            rationaleCode = code;
            this.denied = denied;
        }

        @Override
        protected void onViewClicked(View v) {
            clicked = v;
        }

        /**
         * Boxed, so null shows that the hook was never called.
         */
        Boolean playServicesCheck;

        @Override
        protected void onPlayServicesCheck(boolean functionRelated) {
            playServicesCheck = functionRelated;
        }
    }

    /**
     * Read and write external storage share the storage group, which gives the denial dialog two
     * rows for three permissions.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private TestActivity start() {
        // The device's permission definitions, as the system reports them.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        addPermission(pm, Manifest.permission.CAMERA, "android.permission-group.CAMERA", "Camera");
        addPermission(pm, Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission-group.STORAGE", "Storage");
        addPermission(pm, Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission-group.STORAGE", "Storage");
        return Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    /**
     * Each permission is labelled with its own name, while the group carries the text. The storage
     * group is added once per storage permission, with the same values each time.
     */
    private static void addPermission(PackageManager pm, String name, String group, String groupLabel) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.group = group;
        info.nonLocalizedLabel = name;
        shadowOf(pm).addPermissionInfo(info);
        PermissionGroupInfo groupInfo = new PermissionGroupInfo();
        groupInfo.name = group;
        groupInfo.nonLocalizedLabel = groupLabel;
        groupInfo.nonLocalizedDescription = groupLabel;
        shadowOf(pm).addPermissionGroupInfo(groupInfo);
    }

    @Test
    public void grantedRequestGoesToOnPermissionsGranted() {
        TestActivity activity = start();
        // NORMAL means a request was sent to the system, here with code 7.
        assertEquals(JPActivity.PermissionState.NORMAL, activity.requestPermissionsIfNeeded(PERMISSIONS, 7));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With all three granted, the flow reaches onPermissionsGranted with the same code and
        // never takes the rationale path.
        activity.onRequestPermissionsResult(7, PERMISSIONS, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(7, activity.grantedCode);
        assertEquals(-1, activity.rationaleCode);
    }

    @Test
    public void cancelledRequestIsNeitherGrantedNorDenied() {
        TestActivity activity = start();
        activity.requestPermissionsIfNeeded(PERMISSIONS, 7);

        // Empty arrays, as for an interrupted request, must produce no callback and no dialog.
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);

        assertEquals(-1, activity.grantedCode);
        assertEquals(-1, activity.rationaleCode);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void heldPermissionsAreNotAskedAgain() {
        TestActivity activity = start();
        // With everything already granted, no request is sent, so the shadow has nothing recorded.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);

        assertTrue(activity.checkPermissions(PERMISSIONS));
        assertEquals(JPActivity.PermissionState.ALL_GRANTED, activity.requestPermissionsIfNeeded(PERMISSIONS, 7));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedRequestShowsOneRowPerPermissionGroup() {
        TestActivity activity = start();
        activity.requestPermissionsIfNeeded(PERMISSIONS, 9);

        activity.onRequestPermissionsResult(9, PERMISSIONS, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The main looper is drained before the dialog is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(9, activity.rationaleCode);
        // All three denied names reach the rationale callback, even though the dialog shows them
        // as two rows.
        assertEquals(3, activity.denied.size());
        assertEquals(-1, activity.grantedCode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog);
        assertTrue(dialog.isShowing());
        // Camera is one row; read and write storage share a group and a text, so they are one.
        LinearLayout rows = dialog.findViewById(R.id.ly_permissions);
        assertEquals(2, rows.getChildCount());
        // The first row is camera's, and it shows the app's own camera string rather than the
        // system label.
        TextView hint = rows.getChildAt(0).findViewById(R.id.tv_permission_hint);
        assertEquals(activity.getString(R.string.permission_camera), hint.getText().toString());
    }

    @Test
    public void permissionGroupWithoutADescriptionStillGetsARow() {
        // the app crashed when the denied permission's group had no system description
        TestActivity activity = start();
        // Unlike in start(), this group has no nonLocalizedDescription, and no request was made
        // before the result arrives.
        PermissionInfo info = new PermissionInfo();
        info.name = Manifest.permission.RECORD_AUDIO;
        info.group = "android.permission-group.MICROPHONE";
        shadowOf(activity.getPackageManager()).addPermissionInfo(info);
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = info.group;
        group.nonLocalizedLabel = "Microphone";
        shadowOf(activity.getPackageManager()).addPermissionGroupInfo(group);

        activity.onRequestPermissionsResult(9, new String[]{info.name}, new int[]{PackageManager.PERMISSION_DENIED});

        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.ly_permissions);
        // One row for the single denied permission.
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void retryFromThePermissionDialogAsksAgainWithTheSameCode() {
        TestActivity activity = start();
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The dialog's OK button requests the denied permission again with the original code 9.
        dialog.findViewById(R.id.btn_ok).performClick();

        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void touchIsIgnoredUntilTheLayoutIsReady() {
        // The activity is only created, not started, so its layout is not ready yet.
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).create();
        TestActivity activity = controller.get();
        // A permission-row layout supplies a view to click.
        activity.setContentView(R.layout.dialog_permission_item);
        View layout = activity.findViewById(R.id.ly_permission_item);
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        assertTrue(activity.isTouchBlocked());
        // A blocked touch is reported as consumed, and a click does not reach onViewClicked.
        assertTrue(activity.dispatchTouchEvent(down));
        activity.onClick(layout);
        assertNull(activity.clicked);

        controller.start().resume().visible();
        // Everything the lifecycle posted runs before the check that touch is unblocked.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();

        assertFalse(activity.isTouchBlocked());
        activity.onClick(layout);
        assertNotNull(activity.clicked);
    }

    @Test
    public void missingPlayServicesAskForAnUpdateAndInstalledOnesPass() {
        TestActivity activity = start();
        // Without the Play services package the check fails and the hook receives true.
        assertFalse(activity.checkPlayServices(false, true));
        assertEquals(Boolean.TRUE, activity.playServicesCheck);

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing a package under that name is enough for the same check to pass.
        shadowOf(activity.getPackageManager()).installPackage(gms);

        assertTrue(activity.checkPlayServices(false, true));
    }

    @Test
    public void theAppIsInTheBackgroundOnceItsActivityStops() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        // The test application is a JPApplication, whose state follows its activities' lifecycle.
        JPApplication app = (JPApplication) controller.get().getApplication();
        assertEquals(JPApplication.AppState.FOREGROUND, app.getLifecycleState());

        // Pausing and stopping the only activity moves the application to the background.
        controller.pause().stop();

        assertEquals(JPApplication.AppState.BACKGROUND, app.getLifecycleState());
    }
}
