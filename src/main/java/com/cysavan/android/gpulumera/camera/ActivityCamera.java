/*
 * Decides where the app goes at launch. It first switches to fullscreen and initialises consent
 * handling. Then it either redirects to the package named by the intent's "market" extra, shows a
 * forced-update dialog, or forwards straight to HomeActivity. The forced-update check compares the
 * installed versionCode with the "forceMinimumVersion" preference, and the dialog's buttons open a
 * store page or simply close. Each branch that starts another screen also finishes this one, so it
 * does not stay in the back stack.
 */
package com.cysavan.android.gpulumera.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.home.HomeActivity;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.elvaren.base.eugdpr.ConsentManager;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.util.AssetReader;

public class ActivityCamera extends CandyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 전체화면 설정
		ConsentManager.init(this);

		showUpdateDialog();

		// The two literals differ, so the comparison is false: isNotLdu becomes true and
		// isNotLduAvailable takes AssetReader.isAvailable's result.
		CameraAppState.isNotLdu = "ldu".equals("playStore") ? false : true;
		CameraAppState.isNotLduAvailable = "ldu".equals("playStore") ? false : AssetReader.isAvailable(this);
	}

	private void showUpdateDialog() {
		String pack = null;
		if (getIntent() != null) {
			pack = getIntent().getStringExtra("market");
		}

		// -1 means the version lookup failed. Any exception resets both values to -1, which rules
		// out the forced-update branch and sends the user to HomeActivity instead.
		int currentVersion = -1;
		int forceVersion = -1;
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			forceVersion = prefs.getInt("forceMinimumVersion", 0);
		} catch (Exception e) {
			e.printStackTrace();
			currentVersion = -1;
			forceVersion = -1;
		}

		// A "market" extra takes priority over the update check: launch that package if it is
		// installed, otherwise open its store details page, and finish either way.
		if (pack != null) {
			if (isPackageInstalled(pack, getPackageManager())) {
				startActivity(getPackageManager().getLaunchIntentForPackage(pack));
				finish();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + pack));
				startActivity(intent);
				finish();
			}
		} else if (currentVersion != -1 && forceVersion != -1 && forceVersion > currentVersion && ! CameraAppState.skipUpdateCheck && ! "playStore".equals("ldu")) {
			// The string resource marks emphasised text with "-=" and "==", which become an
			// opening and closing font tag before Html.fromHtml renders them.
			String msg = getString(R.string.plz_update_new).replace("-=", "<font color='#3c3c3c'>").replace("==", "</font>");
			CandyDialog dialog = new CandyDialog(this, Html.fromHtml(msg), new CustomDialog.OnDialogResultListener() {
				@Override
				public void onResultPositive(CustomDialog dialog) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// With useTStore set, the intent is replaced by another installed package's
					// launch intent carrying the collaboration action and extras; otherwise this
					// app's own market details page is opened.
					if (CameraAppState.useTStore) {
						intent = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setAction("COLLAB_ACTION");
						intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000648679/0".getBytes());
						intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
					} else {
						intent.setData(Uri.parse("market://details?id=" + getPackageName()));
					}
					startActivity(intent);
					finish();
				}

				@Override
				public void onResultNegative(CustomDialog dialog) {
					dialog.dismiss();
					finish();
				}
			}) {
				@Override
				protected void onInitLayout() {
					super.onInitLayout();

					// Resizes the dialog body to the combined base and extra heights kept in
					// CameraAppState.
					if (ly_dialog != null) {
						ViewGroup.LayoutParams lp = ly_dialog.getLayoutParams();
						lp.height = CameraAppState.baseHeight + CameraAppState.extraHeight;
					}
				}

				@Override
				protected int getChideLayoutRes() {
					return R.layout.custom_dialog_candy_edit;
				}
			};
			dialog.setDialogType(CustomDialog.AlertType.CUSTOM)
					.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString())
					.setAlertButtonPosi(R.string.update)
					.setAlertButtonNega(R.string.later);
			dialog.show();
		} else {
			// No redirect and no required update, so go straight to home.
			onResumeStorageCheck();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1003 is handled here: RESULT_OK continues to home, and any other
		// result closes the activity.
		if (requestCode == 1003) {
			if (resultCode == Activity.RESULT_OK) {
				onResumeStorageCheck();
			} else {
				finish();
			}
		}
	}

	private void onResumeStorageCheck() {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
	}

	@Override
	public boolean isBackBlocked() {
		return super.isBackBlocked();
	}

	/**
	 * Reports installed when getPackageInfo returns without NameNotFoundException. A null name or
	 * null manager counts as not installed.
	 */
	private boolean isPackageInstalled(String pack, PackageManager pManager) {
		if (pack != null && pManager != null) {
			boolean isInstalled;
			try {
				pManager.getPackageInfo(pack, 0);
				isInstalled = true;
			} catch (PackageManager.NameNotFoundException e) {
				isInstalled = false;
			}

			return isInstalled;
		} else {
			return false;
		}
	}
}
