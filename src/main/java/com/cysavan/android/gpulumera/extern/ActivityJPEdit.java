/*
 * Handles an external edit request: onCreate reads the intent, and readIntentExtras copies its
 * image URI, resolved file path and three boolean flags into the static CameraAppState, which
 * every later step reads. checkPermissions asks for storage access under request code 13; once it
 * is granted, loadEditImage attaches FragmentEditImage to a layout added over the window and hands
 * it the stored URI. A failed load, a result for code 13 reported through onPermissionsResult, or
 * an unsupported action finishes the activity. onNewIntent repeats the parse and permission steps
 * unless the new intent points at the image already open.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.FragmentEditImage;
import com.cysavan.android.gpulumera.util.AppUtil;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.util.Log2.Logger2;

import java.util.ArrayList;

/**
 * 외부에서 오는 편집 Intent 행위들을 처리한다.
 */

public class ActivityJPEdit extends ActivityExternBase {
	/**
	 * Created on the first addFragment call and reused afterwards; null until then.
	 */
	protected FragmentEditImage				editFragment = null;						//편집 프래그먼트 인스턴스
    /**
     * Set as soon as the edit fragment is requested, before the transaction has made it visible,
     * so isEditShowing reports true in that gap.
     */
    private boolean 						editShown = false;
    /**
     * True only while the current intent carries a supported edit action with data or extras;
     * loadEditImage does nothing while it is false.
     */
    private boolean                         fromExternalIntent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_other_edit);

		parseIntentAction(); //Intent Data Parse
	}

    @Override
    protected void trackAppOpen() {
	    super.trackAppOpen();
        try {
            AnalyticsTracker.getInstance(this).logEvent("APP_OPEN", "App", "Open", "jp_edit");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPermissionsResult(int resultCode, ArrayList<String> allowed, ArrayList<String> denied, boolean foreverDenied) {
        super.onPermissionsResult(resultCode, allowed, denied, foreverDenied);
        // Request code 13 is the storage request made in checkPermissions; this override finishes
        // the activity whenever the base class reports a result for that code here.
        if (resultCode == 13) {
            finish();
        }
    }

    @Override
    protected void onPermissionGranted(int resultCode) {
        super.onPermissionGranted(resultCode);
        // Covers permissions that were not yet held when checkPermissions ran and are granted
        // later; the already-granted case loads directly in checkPermissions.
        if (resultCode == 13) {
            loadEditImage();
        }
    }

    @Override
    protected void checkPermissions() {
        super.checkPermissions();
        JPActivity.PermissionState state = requestPermissionsIfNeeded(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 13);
        // Any other state leaves loading to the permission callbacks.
        if (state == JPActivity.PermissionState.ALL_GRANTED) {
            loadEditImage();
        }
    }

    private void loadEditImage() {
        if (fromExternalIntent) {
            addFragment("frag_edit", false);

            // setImage reads CameraAppState.lastImageUri, so readIntentExtras must have run before
            // this.
            editFragment.setEditable(false);

            if (editFragment.setImage(CameraAppState.lastImageUri)) {
                //Load 성공
                Logger2.e("success");
            } else {
                Logger2.e("fail");
                // Cleared before finishing so a later call does not try to load the same image
                // again.
                fromExternalIntent = false;
                finish(); //로드에 실패하면 즉시 액티비티를 닫는다.
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //이미 열려 있는 이미지와 같으면 다시 처리하지 않는다.
        if (CameraAppState.lastImagePath != null &&
                intent != null && intent.getExtras() != null && intent.getAction() != null &&
                ("com.elvaren.edit.SEND".equals(intent.getAction())) && getIntent().hasExtra(Intent.EXTRA_STREAM) &&
                CameraAppState.lastImagePath.equals(AppUtil.getRealPathFromURI(this, (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM)))) {
            // For the send action, the new intent's EXTRA_STREAM is resolved to a path and
            // compared; the hasExtra test is made on the intent the activity still holds, because
            // setIntent has not run yet.
            return;
        } else if (CameraAppState.lastImagePath != null &&
                intent != null && intent.getData() != null &&
                intent.getAction() != null && Intent.ACTION_EDIT.equals(intent.getAction()) &&
                CameraAppState.lastImagePath.equals(AppUtil.getRealPathFromURI(this, intent.getData()))) {
            // For ACTION_EDIT, the new intent's data URI is resolved and compared in the same way.
            return;
        }
        // The new intent must replace the stored one before parsing, because parseIntentAction and
        // readIntentExtras read getIntent().
        setIntent(intent);
        parseIntentAction();
        // Loads the new image through the same permission path as a first start.
        checkPermissions();
    }

    @SuppressWarnings("ConstantConditions")
	private void parseIntentAction() {
		String action = getIntent().getAction();

		//Intent Action 1: Send / Android Default Edit
		if (action != null && ("com.elvaren.edit.SEND".equals(action) || Intent.ACTION_EDIT.equals(action))) {
            fromExternalIntent = true;
			readIntentExtras();
		} else {
			// finish() does not end this method, so the log below still runs.
			finish();
		}
		Logger2.e("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
	}

	private void readIntentExtras() {
		if (getIntent() == null) {
			return;
		}
		Bundle extras = getIntent().getExtras();

        if (fromExternalIntent) {
            //Extern Intent Data
            if (extras == null && getIntent().getData() == null) {
                // With neither data nor extras there is no image to load, so the flag is cleared
                // and loadEditImage will do nothing; the shared state keeps its earlier values.
                fromExternalIntent = false;
            } else {
                // Each flag defaults to false when its extra is absent.
                CameraAppState.isVideoMode = getIntent().getBooleanExtra("isFromFBM", false);
                CameraAppState.isLocked = getIntent().getBooleanExtra("isFromNoah", false);
                CameraAppState.isMirrored = getIntent().getBooleanExtra("isFromAi", false);

                // The data URI takes precedence; EXTRA_STREAM is read only when there is no data,
                // and extras is then non-null because of the check above.
                if (getIntent().getData() != null) {
                    CameraAppState.lastImageUri = getIntent().getData();
                } else {
                    CameraAppState.lastImageUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                }

                Logger2.e("C.mSaveUri pre : " + CameraAppState.lastImageUri);
                if (CameraAppState.lastImageUri != null) {
                    // The second test is covered by the first; file URIs keep their own path.
                    if (CameraAppState.lastImageUri.toString().contains("file://") || CameraAppState.lastImageUri.toString().contains("file:///")) {
                        CameraAppState.lastImagePath = CameraAppState.lastImageUri.getPath();
                    } else {
                        try {
                            CameraAppState.lastImagePath = AppUtil.getRealPathFromURI(this, CameraAppState.lastImageUri);
                            CameraAppState.lastImageUri = Uri.parse("file://" + CameraAppState.lastImagePath);
                        } catch (Exception e) {
                            // When the path cannot be resolved, the original URI is also stored as
                            // outputUri and lastImageUri keeps its original value; the editor then
                            // reads the URI, not the path of an earlier image.
                            CameraAppState.outputUri = CameraAppState.lastImageUri;
                            CameraAppState.lastImagePath = null;
                        }
                    }
                }

                Logger2.e("C.mSaveUri post: " + CameraAppState.lastImageUri + " " + CameraAppState.lastImagePath);
                // The editor shows and shares the image as its output, and overwrites the original.
                CameraAppState.outputUri = CameraAppState.lastImageUri;
                CameraAppState.originalImage = CameraAppState.lastImageUri;
            }
        }
	}
	
	/**
	 * 편집 레이아웃을 화면에 붙이고, tag에 맞는 Fragment를 보여준다.
	 * 
	 * @param tag tag
	 * @param isAddToBacksStack 사용되지 않음
	 */
	protected void addFragment(String tag, boolean isAddToBacksStack) {
		// Each call adds a new full-size container with id ly_edit on top of the window's root
		// view, so the editor draws over the activity's own layout.
		RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setId(R.id.ly_edit);
        relativeLayout.setLayoutParams(params);
        ViewGroup cont = (ViewGroup) getWindow().getDecorView().getRootView();
        cont.addView(relativeLayout);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (tag) {
            case "frag_edit":
                if (editFragment == null) {
                    editFragment = new FragmentEditImage();
                    // The fragment is created and attached only once; a later call shows it again
                    // if it was hidden, and does nothing if it is already shown.
                    transaction.replace(R.id.ly_edit, editFragment, tag);
                    // commitAllowingStateLoss lets the transaction run even after the activity
                    // state has been saved, but the change is then not kept in that saved state.
                    transaction.commitAllowingStateLoss();
                } else if (editFragment.isHidden()) {
                    transaction.show(editFragment);
                    transaction.commitAllowingStateLoss();
                }
                editShown = true;
                break;
            default:
                break;
        }
	}

    /**
     * editShown counts as showing even before the fragment becomes visible.
     */
    protected boolean isEditShowing() {
        return editFragment != null && (editFragment.isVisible() || editShown);
    }

    @Override
    public boolean handleBackPressed() {
        if (isEditShowing()) {
            // The fragment gets the back press first; when it does not consume the press, the
            // activity finishes.
            boolean consumed = editFragment.onBackPressed();
            if (editFragment != null) {
                if (!consumed) {
                    editShown = false;
                    finish();
                }
            } else {
                // If the field is null after the fragment's own handling, the activity finishes
                // whatever the result was.
                editShown = false;
                finish();
            }
            return consumed;
        } else {
            // With no editor showing, the base class handles the press.
            return super.handleBackPressed();
        }
    }
}
