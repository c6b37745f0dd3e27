/*
 * Shows the result screen after a photo is taken. It scales the captured bitmap to the screen and
 * loads it with a cross-fade. It tracks whether saving has finished and gates the share, back and
 * tap-to-dismiss actions on that state. After the enter animation it moves the shared
 * "place_shot_landing" ad view into a container sized by screen height. Button taps are forwarded
 * with the photo's two paths through ClickListener, and remove() is ignored while an enter or exit
 * animation runs.
 */
package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.ui.circleprogress.CandyCircleProgress;
import com.cysavan.android.gpulumera.util.GlideApp;
import com.cysavan.android.gpulumera.R;

import io.reactivex.disposables.CompositeDisposable;

public class FragmentLanding extends CandyFragment {
	public static final String TAG = FragmentLanding.class.getSimpleName();

	private ConstraintLayout rootLayout;

	private ImageView resultView;
	private ImageView shareButton;
	private ImageView backButton;
	private CandyCircleProgress progressView;
	private FrameLayout adContainer;

	private String fileName;
	private String filePath;

	/**
	 * True from the start of an enter or exit animation until it ends, and remove() does nothing
	 * while it is set.
	 */
	private boolean animating;
	/**
	 * Becomes true once showBitmap, showSaveError or showSaved has run. Back, tap-to-dismiss and
	 * isBusy all depend on it.
	 */
	private boolean saveDone;

	/**
	 * Receives share and back taps together with the current fileName and filePath.
	 */
	private ClickListener listener;

	public interface ClickListener {
		void onClickView(int vid, String fileName, String filePath);
	}

	private CompositeDisposable disposables = new CompositeDisposable();

	public static FragmentLanding newInstance() {
		return new FragmentLanding();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected int getLayoutRes() {
		return com.cysavan.android.gpulumera.R.layout.fragment_landing;
	}

	@Override
	protected void findViews(View v) {
		rootLayout = (ConstraintLayout) v.findViewById(R.id.ly_root);
		resultView = (ImageView) v.findViewById(com.cysavan.android.gpulumera.R.id.iv_result);
		shareButton = (ImageView) v.findViewById(com.cysavan.android.gpulumera.R.id.btn_share);
		shareButton.setOnClickListener(this);
		backButton = (ImageView) v.findViewById(com.cysavan.android.gpulumera.R.id.btn_back);
		backButton.setOnClickListener(this);
		progressView = (CandyCircleProgress) v.findViewById(com.cysavan.android.gpulumera.R.id.pb_save);
		adContainer = (FrameLayout) v.findViewById(com.cysavan.android.gpulumera.R.id.frame_ad_view);
	}

	@Override
	protected void init() {
		if (getContext() != null) {
			int height_1 = (int) DisplayHelper.getInstance(getContext()).dpToPx(400f);
			int height_1_adjust = (int) DisplayHelper.getInstance(getContext()).dpToPx(720f);

			ConstraintSet set = new ConstraintSet();
			set.clone(rootLayout);

			if (CameraAppState.screenSize.y <= height_1) {
				set.constrainHeight(adContainer.getId(), (int) DisplayHelper.getInstance(getContext()).dpToPx(32f));
			} else if (CameraAppState.screenSize.y > height_1_adjust) {
				set.constrainHeight(adContainer.getId(), (int) DisplayHelper.getInstance(getContext()).dpToPx(90f));
			} else {
				set.constrainHeight(adContainer.getId(), (int) DisplayHelper.getInstance(getContext()).dpToPx(50f));
			}

			set.applyTo(rootLayout);
		}
	}

	@Override
	protected void onPostEnterAnim() {
		super.onPostEnterAnim();

		attachAdView();
	}

	/**
	 * The ad view is shared, so it is detached from any previous parent first, because addView
	 * throws when a view still has one.
	 */
	private void attachAdView() {
		View adView = AdManager.getInstance().getAdView("place_shot_landing");

		if (adView != null && adContainer != null) {
			// ad 가 있으면 붙이기
			try {

				ViewParent parent = adView.getParent();
				if (parent instanceof ViewGroup) {
					ViewGroup p = (ViewGroup) parent;
					p.removeView(adView);
				}

				adContainer.addView(adView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both paths come from the timestamp and are later passed to the listener.
	 */
	public void showBitmap(Bitmap bitmap, long timestamp) {
		fileName = ImageUtils.getPhotoPath(timestamp);
		filePath = ImageUtils.getSecondPhotoPath(timestamp);

		Bitmap outputBitmap = null;
		if (bitmap != null && !bitmap.isRecycled()) {
			// Scales by width when the image is landscape and by height otherwise, so that side
			// fits the screen exactly. For example, 4000x3000 on a 1080px-wide screen gives rate
			// 3.7037 and a 1080x810 output. A null or recycled input leaves outputBitmap null.
			float exImgRate = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() / (float) CameraAppState.screenSize.x : bitmap.getHeight() / (float) CameraAppState.screenSize.y;
			int exImgWidth = (int) (bitmap.getWidth() / exImgRate);
			int exImgHeight = (int) (bitmap.getHeight() / exImgRate);
			outputBitmap = Bitmap.createScaledBitmap(bitmap, exImgWidth, exImgHeight, false);
		}

		if (progressView != null) progressView.setVisibility(View.GONE);
		if (resultView != null) {

			GlideApp.with(this)
					.load(outputBitmap)
					.transition(new DrawableTransitionOptions().crossFade())
					.into(resultView);

		}
		// Saving counts as done once the preview is shown, even if showSaved or showSaveError is
		// never called.
		saveDone = true;
	}

	public void showSaveError() {
		showToast(true, getString(com.cysavan.android.gpulumera.R.string.error_camera_save));

		if (shareButton != null) {
			// Dims and disables share because there is no saved file to share.
			shareButton.setAlpha(0.4f);
			shareButton.setEnabled(false);
		}
		saveDone = true;
	}

	public void showSaved() {
		showToast(false, getString(com.cysavan.android.gpulumera.R.string.saved));

		if (shareButton != null) {
			shareButton.setAlpha(1.0f);
			shareButton.setEnabled(true);
		}
		saveDone = true;
	}

	/**
	 * True until any of the three completion methods has run.
	 */
	public boolean isBusy() {
		return !saveDone;
	}

	@Override
	protected void enterAnim(AnimatorListenerAdapter animatorListenerAdapter) {
		ObjectAnimator anim_alpha = ObjectAnimator.ofFloat(root, View.ALPHA, 0.f, 1.f);

		ObjectAnimator anim_scale_x = ObjectAnimator.ofFloat(root, View.SCALE_X, 0.6f, 1.1f, 1f);
		ObjectAnimator anim_scale_y = ObjectAnimator.ofFloat(root, View.SCALE_Y, 0.6f, 1.1f, 1f);

		AnimatorSet as = new AnimatorSet();
		as.setDuration(300);
		as.playTogether(anim_alpha, anim_scale_x, anim_scale_y);
		as.removeAllListeners();
		if (animatorListenerAdapter != null) as.addListener(animatorListenerAdapter);
		as.addListener(new AnimatorListenerAdapter() {
							 @Override
							 public void onAnimationEnd(Animator animation) {
								 super.onAnimationEnd(animation);
								 onPostEnterAnim();

								 animating = false;

								 root.setOnClickListener(new View.OnClickListener() {
									 @Override
									 public void onClick(View v) {
										 if (saveDone) {
											 remove();
										 }
									 }
								 });
							 }
						 }

		);

		// Set before start so that remove() calls made during the animation are dropped.
		animating = true;
		as.start();
	}

	@Override
	protected void exitAnim(AnimatorListenerAdapter animatorListenerAdapter) {
		ObjectAnimator anim_alpha = ObjectAnimator.ofFloat(root, View.ALPHA, 1.f, 0.f);

		AnimatorSet as = new AnimatorSet();
		as.setDuration(200);
		as.playTogether(anim_alpha);
		if (animatorListenerAdapter != null) as.addListener(animatorListenerAdapter);
		as.addListener(new AnimatorListenerAdapter() {

							 @Override
							 public void onAnimationEnd(Animator animation) {
								 // The listener detaches itself so it cannot fire again if the
								 // same animation is reused.
								 animation.removeListener(this);
								 super.onAnimationEnd(animation);

								 animating = false;
							 }
						 }

		);

		animating = true;
		as.start();
	}

	@Override
	public void remove() {
		if (animating) return;

		super.remove();
	}

	public void setListener(ClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onClickView(View v) {
		super.onClickView(v);

		switch (v.getId()) {
			case com.cysavan.android.gpulumera.R.id.btn_share:
				// Share is forwarded only while the progress view is hidden, which showBitmap
				// does. A null progress view also blocks it.
				if (progressView != null && !(progressView.getVisibility() == View.VISIBLE)) {

					if (listener != null) {
						listener.onClickView(v.getId(), fileName, filePath);
					}
				}
				break;
			case com.cysavan.android.gpulumera.R.id.btn_back:
				// Back is forwarded only after saving has finished.
				if (saveDone) {
					if (listener != null) {
						listener.onClickView(v.getId(), fileName, filePath);
					}
				}
				break;
		}

	}

	@Override
	public void onDestroy() {
		// Cancels the Glide request and releases the preview before the fragment is torn down.
		if (resultView != null) GlideApp.with(this).clear(resultView);

		super.onDestroy();
	}
}
