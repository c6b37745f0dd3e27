/*
 * Shared base for the app's screens, built around one touchEnabled flag: while it is false,
 * touches are consumed before any view, Back does nothing and listener clicks are dropped. The
 * flag comes back on when a layout set by setContentView is first laid out. Permission requests
 * run from requestPermissionsIfNeeded through onRequestPermissionsResult to onPermissionsGranted
 * or onPermissionsRationale, whose dialog can ask again with the same code. The Play services
 * outcomes and the store link are hooks that subclasses override.
 */
package com.elvaren.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.util.DialogUtil;
import com.elvaren.base.util.FontHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

/**
 * Base Activity: asks for runtime permissions and explains a denial with a PermissionDialog,
 * reports when its layout is ready, ignores touches until then (or while touch is disabled),
 * passes clicks to onViewClicked and checks Google Play services.
 */
public class JPActivity extends AppCompatActivity implements View.OnClickListener, RippleClickListener {

    /**
     * NORMAL means a request is pending, ALL_GRANTED means every permission asked for is held.
     */
    public enum PermissionState { NORMAL, ALL_GRANTED }

    /**
     * Package name used in both store links of openPlayServicesStore.
     */
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Starts true, so touch works even before the first layout; only setTouchEnabled changes it.
     */
    private boolean touchEnabled = true;
    /**
     * -1 means no layout was given, so the PermissionDialog keeps its own; setDialogLayouts sets
     * these.
     */
    private int dialogLayoutRes = -1;
    private int dialogItemLayoutRes = -1;
    /**
     * The last dialog shown, kept so that a new rationale can close it first and its buttons can
     * dismiss it.
     */
    private PermissionDialog permissionDialog;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each new layout reports itself once, after its first layout pass.
        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it fire once; each setContentView adds its
                // own, so two calls before a layout pass give two onLayoutReady calls.
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onLayoutReady();
            }
        });
    }

    /**
     * Called once the layout set by setContentView has been laid out; touch is enabled from here.
     */
    protected void onLayoutReady() {
        // This turns touch back on even if it was disabled before the layout pass; an override
        // that skips super keeps the flag as it was.
        setTouchEnabled(true);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            // Returning true marks the event as handled, so no view receives it.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** True while touch (and with it Back) is disabled. */
    public boolean isTouchBlocked() {
        return !touchEnabled;
    }

    /**
     * A screen's own back or cancel control (the editor's cancel, a swipe out, a tool with no
     * image): handled as Back, unless touch is disabled; returns whether it was blocked.
     */
    public boolean isBackBlocked() {
        // With touch on, this runs onBackPressed and returns false; with touch off it returns true
        // and nothing happens.
        if (isTouchBlocked()) {
            return true;
        }
        onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back, whether from the system or from isBackBlocked, does nothing while touch is off.
        if (isTouchBlocked()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Also drops clicks that arrive other than by touch while touch is off.
        if (touchEnabled) {
            onViewClicked(v);
        }
    }

    @Override
    public void onClickRipple(View v) {
        // Ripple clicks follow the same rule and reach the same onViewClicked.
        if (touchEnabled) {
            onViewClicked(v);
        }
    }

    /** Subclasses handle clicks on the views they gave this activity as listener. */
    protected void onViewClicked(View v) {
    }

    /** Hooks a hosted screen calls when its dialog closed and when it finished. */
    public void onDialogDismissed() {
    }

    public void onFragmentFinished() {
    }

    /** The app's text typeface. */
    public Typeface getTypeface() {
        return FontHelper.getTypeface(this);
    }

    /** Hides the loading dialog that is showing. */
    public void hidePD() {
        DialogUtil.dismiss();
    }

    // ---------------------------------------------------------------- permissions

    /**
     * Layouts for the permission dialog and its rows, in place of dialog_permission and
     * dialog_permission_item.
     */
    public void setDialogLayouts(int layoutRes, int itemLayoutRes) {
        // Passing -1 for either one goes back to the dialog's own layout for that part.
        dialogLayoutRes = layoutRes;
        dialogItemLayoutRes = itemLayoutRes;
    }

    public boolean checkPermissions(String[] permissions) {
        // Null or empty input counts as all held, since nothing is missing.
        return missingPermissions(permissions).isEmpty();
    }

    /**
     * Asks for the permissions not yet held. ALL_GRANTED when none is missing; otherwise NORMAL,
     * and the answer arrives in onPermissionsGranted or onPermissionsRationale.
     */
    public PermissionState requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        // Only the missing permissions are asked for: with CAMERA held and RECORD_AUDIO not, the
        // request holds just RECORD_AUDIO, and the result arrays list only that.
        ArrayList<String> missing = missingPermissions(permissions);
        if (missing.isEmpty()) {
            return PermissionState.ALL_GRANTED;
        }
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        return PermissionState.NORMAL;
    }

    private ArrayList<String> missingPermissions(String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        // A null array gives an empty list; the order and any duplicates of the input are kept.
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays: the request was cancelled (e.g. made while another was pending), no answer.
        if (grantResults.length == 0) {
            return;
        }
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        // permissions and grantResults are parallel arrays, so grantResults[i] is the answer for
        // permissions[i].
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        // CAMERA granted and RECORD_AUDIO denied goes to onPermissionsRationale with denied
        // [RECORD_AUDIO] and granted [CAMERA]; the granted one is not reported by itself.
        if (denied.isEmpty()) {
            onPermissionsGranted(requestCode);
        } else {
            // A denied permission whose rationale the system no longer shows was denied for good.
            boolean alwaysDenied = false;
            for (String permission : denied) {
                // A single such permission marks the whole result as denied for good.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    alwaysDenied = true;
                }
            }
            onPermissionsRationale(requestCode, denied, granted, alwaysDenied);
        }
    }

    /** Every permission of the request is held. */
    protected void onPermissionsGranted(int code) {
    }

    /**
     * Some permissions were denied: the permission dialog lists them, one row per group; retry
     * asks for them again under the same code, cancel closes it.
     */
    protected void onPermissionsRationale(final int code, final ArrayList<String> denied, ArrayList<String> granted, boolean oneOrMoreDeniedHasAlwaysDeny) {
        // A finishing activity shows no dialog, and the denial is not reported any further.
        if (isFinishing()) {
            return;
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            // Only one permission dialog shows at a time, so an earlier one still open is closed
            // first.
            permissionDialog.dismissAnimated(false);
        }
        permissionDialog = new PermissionDialog(this, denied.toArray(new String[0]),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry asks again for exactly the denied list under the same code, so the
                        // answer comes back through onRequestPermissionsResult and may show this
                        // dialog again.
                        permissionDialog.dismiss();
                        ActivityCompat.requestPermissions(JPActivity.this, denied.toArray(new String[0]), code);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        permissionDialog.dismiss();
                    }
                });
        // Layouts from setDialogLayouts replace the dialog's own only when they were set.
        if (dialogLayoutRes != -1) {
            permissionDialog.setLayout(dialogLayoutRes);
        }
        if (dialogItemLayoutRes != -1) {
            permissionDialog.setItemLayout(dialogItemLayoutRes);
        }
        permissionDialog.show();
    }

    // ---------------------------------------------------------------- Google Play services

    /**
     * True when Google Play services can be used. Otherwise a problem the user can fix goes to
     * onPlayServicesCheck; any other one finishes the activity when asked to, or goes to
     * onPlayServicesUnavailable.
     */
    public boolean checkPlayServices(boolean finishIfUnsupported, boolean functionRelated) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        // A problem the user can fix always goes to onPlayServicesCheck, even when
        // finishIfUnsupported is true; only other problems can finish the activity.
        if (api.isUserResolvableError(result)) {
            onPlayServicesCheck(functionRelated);
        } else if (finishIfUnsupported) {
            finish();
        } else {
            onPlayServicesUnavailable();
        }
        // Every failure returns false, including after finish() has been called.
        return false;
    }

    /** The same check, under the names the face-detecting screens call. */
    public boolean checkFaceDetection(boolean finishIfUnsupported, boolean functionRelated) {
        return checkPlayServices(finishIfUnsupported, functionRelated);
    }

    public boolean canProceed(boolean finishIfUnsupported, boolean functionRelated) {
        return checkPlayServices(finishIfUnsupported, functionRelated);
    }

    /** Play services need installing or updating; functionRelated when a feature needs them. */
    protected void onPlayServicesCheck(boolean functionRelated) {
        // By default a fixable problem is handled like an unavailable one, so overriding only
        // onPlayServicesUnavailable covers both.
        onPlayServicesUnavailable();
    }

    protected void onPlayServicesUpdated() {
    }

    protected void onPlayServicesUnavailable() {
    }

    protected void openPlayServicesStore() {
        try {
            // The market scheme opens the Play Store app; when no app handles it, the https store
            // page opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PLAY_SERVICES_PACKAGE)));
        }
    }
}
