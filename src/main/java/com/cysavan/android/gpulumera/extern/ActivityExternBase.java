/*
 * Sets the default save folder if it has none yet and logs an "app_start" event with start mode
 * "extern" when created. Once the subclass has finished onCreate, it calls checkPermissions.
 * CandyActivity's permission callbacks are passed on to the subclass hooks onPermissionGranted and
 * onPermissionsResult. Back reaches the default handling only when handleBackPressed returns
 * false.
 */
package com.cysavan.android.gpulumera.extern;

import android.os.Bundle;

import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.imaging.StorageUtil;
import com.crashlytics.android.Crashlytics;
import com.elvaren.base.ui2.AnalyticsTracker;

import java.util.ArrayList;

/**
 * Base of the activities that other apps start with an intent. It reports the app open, runs the
 * subclass's permission check once the subclass has built itself, and hands the permission
 * outcome and the back key to the subclass hooks.
 */
public class ActivityExternBase extends CandyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The folder named in the saved message when the user has not chosen one.
        if (CameraAppState.defaultSavePath == null) {
            // Set only while it is null, so a path stored earlier in the process is kept.
            CameraAppState.defaultSavePath = StorageUtil.getSaveFolderPath(this);
        }
        trackAppOpen();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so it has read its intent before anything is loaded.
        checkPermissions();
    }

    /** Reports that the app was opened from outside, as HomeActivity reports its start. */
    protected void trackAppOpen() {
        try {
            // Any exception from analytics is sent to Crashlytics and swallowed, so logging cannot
            // stop the activity from starting.
            AnalyticsTracker.getInstance(this).logTypedEvent("app_start", AnalyticsTracker.EventType.ACTION, "start_mode", "extern");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /** Asks for the permissions the subclass needs; it loads its content once they are held. */
    protected void checkPermissions() {
    }

    /** Every permission of the request {@code resultCode} is held. */
    protected void onPermissionGranted(int resultCode) {
    }

    /** Some permissions of the request {@code resultCode} were refused. */
    protected void onPermissionsResult(int resultCode, ArrayList<String> allowed, ArrayList<String> denied, boolean foreverDenied) {
    }

    @Override
    protected void onPermissionsGranted(int code) {
        // Passes the request code on unchanged.
        onPermissionGranted(code);
    }

    @Override
    protected void onPermissionsRationale(int code, ArrayList<String> denied, ArrayList<String> granted, boolean oneOrMoreDeniedHasAlwaysDeny) {
        // The order of the lists changes on the way: the granted list becomes the hook's second
        // argument (allowed) and the denied list its third.
        onPermissionsResult(code, granted, denied, oneOrMoreDeniedHasAlwaysDeny);
    }

    /** True when the subclass consumed the back key. */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            // Runs only when the subclass did not consume the key.
            super.onBackPressed();
        }
    }
}
