/*
 * Base for the app's fragments: it logs each lifecycle step, ignores clicks outside the resumed
 * state, toggles the keep-screen-on window flag, drives runtime permission requests, and shows,
 * hides or removes itself through a fragment manager. Clicks from onClick and onClickRipple reach
 * onClickView only while the button flag is on; onResume sets the flag, and onCreate and onPause
 * clear it. checkPermissionAndRequest collects the missing permissions into mNeedPermissionList
 * and requests them. onRequestPermissionsResult then either reports success through
 * onAllGrantedPermissions or opens a PermissionDialog whose first listener asks again.
 * mPermissionState records where that flow stands.
 */
package com.elvaren.base.fragment;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.elvaren.base.PermissionDialog;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2.Logger2;

import java.util.ArrayList;

/**
 * Base Fragment class
 */
public class BaseFragment extends Fragment implements View.OnClickListener, RippleClickListener {

    /**
     * NORMAL is set while a request is pending or after the dialog's second listener; ALL_GRANTED
     * when nothing is missing; FAIL when the dialog's first listener retries.
     */
    public enum PermissionState { NORMAL, ALL_GRANTED, FAIL }

    /**
     * Missing permissions from the last needPermissions check. requestPermissions(int) and the
     * retry listener in alertPermission both read it.
     */
    protected ArrayList<String> mNeedPermissionList = new ArrayList<>();

    // permission
    protected PermissionState mPermissionState = PermissionState.NORMAL;
    private PermissionDialog mDialogPermissionFail;
    /**
     * Full permission names sent with the last retry from the dialog.
     */
    protected String[] mPermissionsLast;
    /**
     * Request code of the last denied request, reused by the dialog's retry.
     */
    protected int mPermissionLastRequestCode;

    /**
     * Starts true, but onCreate clears it, so clicks pass only from onResume until onPause.
     */
    private boolean mIsBtnEnabled = true;

    /**
     * Whether backupKeepScreen found the keep-screen-on flag set; restoreKeepScreen reads it.
     */
    private boolean mRememberKeepScreen = false;

    /**
     * 레이아웃 구성을 마쳤는지 여부 (onViewCreated 통해 컨트롤)
     */
    protected boolean mIsLayoutComplete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger2.logLifecycle(this.getClass().getSimpleName());

        // Clicks stay ignored until onResume.
        setButtonEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger2.logLifecycle(this.getClass().getSimpleName());

        // It is not set back to false here, not even in onDestroyView.
        mIsLayoutComplete = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger2.logLifecycle(this.getClass().getSimpleName());

        // 버튼 Enabled
        setButtonEnabled(true);

    }

    @Override
    public void onPause() {
        // 버튼 Disabled
        setButtonEnabled(false);

        // The gate is closed before super.onPause, so no click gets through while the fragment
        // pauses.
        super.onPause();

        Logger2.logLifecycle(this.getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger2.logLifecycle(this.getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger2.logLifecycle(this.getClass().getSimpleName());
    }


    /**
     * Changes only the gate read by onClick and onClickRipple; no view's enabled state is touched.
     */
    protected void setButtonEnabled(boolean enabled) {

        mIsBtnEnabled = enabled;
    }

    protected boolean isButtonEnabled() {
        return mIsBtnEnabled;
    }

    /**
     * The window helpers need an attached activity, since getActivity() is used without a null
     * check.
     */
    protected void turnOnKeepScreen() {
        addWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void turnOffKeepScreen() {
        // Logs the host activity's name at error level before clearing the flag.
        Logger2.error("remember fragment " + getActivity().getLocalClassName());
        clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Call before restoreKeepScreen: it records whether keep-screen-on is set and clears it. A
     * second backup before a restore finds the flag already cleared and records false, so the
     * later restore leaves the flag off.
     */
    protected void backupKeepScreen () {

        mRememberKeepScreen = isSetWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mRememberKeepScreen) {
            clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Adds the flag back only if the last backup found it set.
     */
    protected void restoreKeepScreen () {
        if (mRememberKeepScreen) {
            addWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    protected void addWindowFlags(int flags) {
        getActivity().getWindow().addFlags(flags);
    }

    protected void clearWindowFlags(int flags) {
        getActivity().getWindow().clearFlags(flags);
    }

    protected boolean isSetWindowFlags(int flags) {
        // True if any bit of flags is set, not necessarily all of them.
        return (getActivity().getWindow().getAttributes().flags & flags) != 0;
    }

    /**
     * Clicks from views that use this fragment as their listener reach onClickView only while the
     * gate is open.
     */
    @Override
    public void onClick(View v) {
        Logger2.debug("button onClick parent!!!!!!!!!! "+isButtonEnabled());

        if (isButtonEnabled()) {
            onClickView(v);
        }
    }

    @Override
    public void onClickRipple(View v) {
        Logger2.debug("button onClick parent!!!!!!!!!! "+isButtonEnabled());

        if (isButtonEnabled()) {
            onClickView(v);
        }
    }

    protected void onClickView( View view ) {
        // 상속받은 클래스에서 OnClickListener와 연결된 뷰를 처리하면 되도록
    }

    /**
     * 권한 획득에 필요한 작업들 (권한체크 및 권한요청) 및 결과 받음
     * @param permissions 권한 스트링 배열
     * @param requestCode 요청코드
     * @return 권한 상태
     */
    protected PermissionState checkPermissionAndRequest(String[] permissions, int requestCode) {
        // Below API 23, permissions are granted at install, so the state becomes ALL_GRANTED
        // without a check.
        if (Build.VERSION.SDK_INT >= 23) {
            // A null or empty array makes needPermissions return -1, which is treated as all
            // granted.
            if (needPermissions(permissions) > 0) {
                Logger2.error("NEED PER?");

                // Returning NORMAL means a request is in flight; its outcome arrives later in
                // onRequestPermissionsResult.
                mPermissionState = PermissionState.NORMAL;
                requestPermissions(requestCode);
            }
            else {
                mPermissionState = PermissionState.ALL_GRANTED;
            }
        }
        else {
            mPermissionState = PermissionState.ALL_GRANTED;
        }

        return mPermissionState;
    }

    /**
     * Checks without requesting. When a permission is missing, it also empties
     * mNeedPermissionList.
     */
    protected boolean checkPermissionOnly(String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (needPermissions(permissions) > 0) {
                mNeedPermissionList.clear();
                return false;
            } else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    /**
     * android Marshmallow 의 permission 시스템 대응
     * @param permissions 권한 스트링 배열
     */
    @TargetApi(23)
    private int needPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0)
            return -1;

        // The shared list is rebuilt from scratch on each check with only the names not yet
        // granted, and the returned count is its size.
        mNeedPermissionList.clear();
        for (String permission : permissions) {
            int permissionCheck = getActivity().checkSelfPermission(permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                mNeedPermissionList.add(permission);

                Logger2.error("needPermissions " + permission);
            }
        }

        return mNeedPermissionList.size();
    }

    @TargetApi(23)
    private void requestPermissions(int requestCode) {
        // Copies the shared list, so only the missing permissions are requested.
        String[] permissions = new String[mNeedPermissionList.size()];
        for (int i = 0; i < mNeedPermissionList.size(); i++) {
            permissions[i] = mNeedPermissionList.get(i);
        }

        // Requesting through the fragment delivers the result to this fragment's callback.
        if (getActivity() != null) {
            requestPermissions(permissions, requestCode);
        }
        else {
            requestPermissions(permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        boolean isPermit = true;
        ArrayList<String> needPerminitionList = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Each denied name is cut to the text after its last dot for the dialog, so
                // android.permission.CAMERA becomes CAMERA.
                needPerminitionList.add(permissions[i].substring(permissions[i].lastIndexOf(".") + 1));
                isPermit = false;
            }
        }

        // The grant hook runs only when every result is PERMISSION_GRANTED; otherwise the request
        // code is saved for the dialog's retry.
        if (isPermit) {
            grantedRequestPermissions(requestCode);
        }
        else {
            mPermissionLastRequestCode = requestCode;
            alertPermission(needPerminitionList);
        }
    }

    /**
     * The state is set before the hook is called, so the hook sees ALL_GRANTED.
     */
    private void grantedRequestPermissions(int requestCode) {
        mPermissionState = PermissionState.ALL_GRANTED;
        onAllGrantedPermissions(requestCode);
    }

    /**
     * Hook for subclasses, called with the request code once every requested permission is
     * granted.
     */
    protected void onAllGrantedPermissions(int requestCode) {

    }

    protected void alertPermission(final ArrayList<String> permissions) {

        // The dialog receives the short names, and its two listeners share this fragment's
        // permission state.
        mDialogPermissionFail = new PermissionDialog(getActivity(), permissions.toArray(new String[permissions.size()]),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // First listener: marks the state FAIL and asks again with the saved
                        // request code.
                        mPermissionState = PermissionState.FAIL;

                        // If the list was emptied, for example by checkPermissionOnly, it is
                        // rebuilt by putting android.permission. before each short name, so CAMERA
                        // becomes android.permission.CAMERA. Otherwise the names from the last
                        // check are reused as they are.
                        if (mNeedPermissionList.isEmpty()) {
                            for (int i = 0; i < permissions.size(); ++i) {
                                mNeedPermissionList.add("android.permission." + permissions.get(i));
                            }
                        }

                        // toArray returns a larger array if the list holds more names than
                        // permissions.
                        mPermissionsLast = mNeedPermissionList.toArray(new String[permissions.size()]);

                        if (mDialogPermissionFail != null) {
                            mDialogPermissionFail.dismiss();
                        }

                        requestPermissions(mPermissionsLast, mPermissionLastRequestCode);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Second listener: returns the state to NORMAL and only closes the dialog,
                        // with no new request.
                        mPermissionState = PermissionState.NORMAL;

                        if (mDialogPermissionFail != null) {
                            mDialogPermissionFail.dismiss();
                        }
                    }
                });

        // Uses the app font from FontHelper.
        mDialogPermissionFail.setTypeface(getMainFont());
        mDialogPermissionFail.show();
    }

    protected Typeface getMainFont() {
        return FontHelper.getFont(getContext());
    }

    /**
     * detach child fragment
     */
    public void detachChildFragment() {
        // Removes this fragment through getFragmentManager. The state-loss commit lets the removal
        // run even after state was saved, and any exception is printed and swallowed.
        if (getChildFragmentManager() != null) {
            try {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * hide child fragment
     */
    public void hideChildFragment() {
        // hide is committed with commitNow, so the fragment is already hidden when this returns.
        if (getChildFragmentManager() != null) {
            try {
                getFragmentManager().beginTransaction().hide(this).commitNowAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Goes through the activity's support fragment manager. The removal is committed
     * asynchronously, while hideFragment and showFragment below commit at once.
     */
    public void detachFragment() {
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void hideFragment() {
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().hide(this).commitNowAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showFragment() {
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().show(this).commitNowAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Determine whether the device has a problem with Google Play Services
     * If the problem can't be resolved by the user, finish the activity
     * @return Can use Play Services
     */
    public boolean checkPlayServices() {
        // Without an attached activity the check is skipped and Play Services are reported as
        // usable.
        if (getActivity() == null) {
            return true;
        }

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            // A user-resolvable error only logs and returns false; any other error also finishes
            // the host activity.
            if (googleAPI.isUserResolvableError(result)) {
                Logger2.error("This device is google play services is not supported.2");
            } else {
                Logger2.error("This device is google play services is not supported.");
                getActivity().finish();
            }

            return false;
        }

        // Logs the client library's version constant, not the version of Play Services installed
        // on the device.
        Logger2.error("This device is supported google play services : " + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        return true;
    }
}
