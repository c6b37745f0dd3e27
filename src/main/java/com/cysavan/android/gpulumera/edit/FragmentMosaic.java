/*
 * Runs a mosaic-brush editor on top of the shared beauty fragment. applyLayoutSizes finds the
 * MosaicImageView, styles the seek bar and hands the working bitmap to the view. onSizeChanged
 * then wires the seek bar (brush size) and a raw touch listener for undo, redo and show-original.
 * clickLocked is set while show-original is held and blocks undo, redo, seek bar changes and
 * clicks. apply asks the view for the finished bitmap and uses the progress bar's visibility as a
 * busy flag.
 */
package com.cysavan.android.gpulumera.edit;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.ui.MosaicImageView;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Single;

public class FragmentMosaic extends JPBeautyFragment {

	private MosaicImageView mosaicView;
	/**
	 * Works on raw touch events: undo and redo show a pressed icon on DOWN and act on UP, while
	 * original shows the unedited bitmap only while held. Returning true consumes every event.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (exiting) {
				return false;
			}

			switch (v.getId()) {
				case R.id.btn_undo:
					if (clickLocked) {
						break;
					}
					// Masking with 255 keeps only the action code and drops the pointer index bits
					// from multi-touch events.
					switch (event.getAction() & 255) {
						case MotionEvent.ACTION_DOWN:
							// The pressed icon appears only when an undo step exists.
							if (mosaicView.isUndo()) {
								undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
							}
							break;

						case MotionEvent.ACTION_UP:
							mosaicView.undo();
							// Refreshes the undo and redo icons to match the new history state.
							onRenderDone();
							break;
					}
					break;

				case R.id.btn_redo:
					if (clickLocked) {
						break;
					}
					switch (event.getAction() & 255) {
						case MotionEvent.ACTION_DOWN:
							if (mosaicView.isRedo()) {
								redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
							}
							break;

						case MotionEvent.ACTION_UP:
							mosaicView.redo();
							onRenderDone();
							break;
					}
					break;

				case R.id.btn_original:
					switch (event.getAction() & 255) {
						case MotionEvent.ACTION_DOWN:
							// The lock is held from DOWN to UP or CANCEL, so undo, redo, seek bar
							// changes and clicks are ignored while the original is shown.
							clickLocked = true;
							originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
							mosaicView.showOriginalBitmap(true);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							clickLocked = false;
							originalButton.setBackgroundResource(R.drawable.edit_btn_original);
							mosaicView.showOriginalBitmap(false);
							break;
					}
					// Runs for every event on this button, MOVE included, reporting the current
					// lock state.
					notifyEditImage(clickLocked);
					break;
			}
			return true;
		}
	};

	public static FragmentMosaic newInstance() {
		FragmentMosaic fragment = new FragmentMosaic();

		return fragment;
	}

	@Override
	protected void init() {

	}

	@Override
	protected void applyLayoutSizes(View view) {
		super.applyLayoutSizes(view);
		// mosaicView must be found before onPostSave below, which passes the bitmap and callbacks
		// to it.
		mosaicView = (MosaicImageView) root.findViewById(R.id.layout_mosaic);

		if (undoRedoLayout != null) {
			undoRedoLayout.bringToFront();
		}

		if (moveButton != null) {
			moveButton.setOnClickListener(this);
		}

		if (amountText != null) {
			amountText.setText(getString(R.string.mosaic));
		}

		thumbDrawableRes = R.drawable.draw_thumb_effect;
		progressDrawableRes = R.drawable.progress_effect_horizon;
		valueSeekBar.setThumb(ResourcesCompat.getDrawable(getResources(), thumbDrawableRes, null));
		valueSeekBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), progressDrawableRes, null));

		undoRedoEnabled = true;
		onPostSave();

		setResetAction(new Runnable() {
			@Override
			public void run() {
				if (mosaicView == null) {
					return;
				}

				mosaicView.reset();
				onRenderDone();
			}
		});

		Logger2.e("end");
	}

	@Override
	protected void setExiting(boolean exit) {
		if (mosaicView != null) {
			mosaicView.setHideStatus(exit);
		}
	}

	private void onPostSave() {
		// The callback's boolean turns the parent edit fragment's share button on or off.
		mosaicView.setData(bitmap, imageSize, progressBar, this, ok -> setShareState(ok));
	}

	private void setShareState(boolean ok) {
		if (editFragment != null) {
			editFragment.setShareEnabled(ok);
		}
	}

	/**
	 * Returns null when the progress bar is already visible (a save is running) or when the view
	 * gives no result; the progress bar is hidden again only in the null-result case.
	 */
	public Single<Bitmap> apply(Bitmap bitmap) {
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				return null;
			}
			progressBar.setVisibility(View.VISIBLE);
		}

		Single<Bitmap> result = mosaicView.saveBitmap(bitmap);
		if (result == null) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}

		return result;
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onClickView(View v) {
		// These checks come before super, so locked or exiting clicks never reach the base
		// handler.
		if (clickLocked) {
			return;
		}

		if (exiting) {
			return;
		}

		super.onClickView(v);

		switch (v.getId()) {
			case R.id.btn_move:
				if (mosaicView == null) {
					break;
				}
				toggleMove();
				// toggleMove flips moveActive, and the mosaic view follows the new value.
				mosaicView.setMoving(moveActive);
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back first leaves move mode and consumes the press; only a second back reaches the base
		// class.
		if (moveActive) {
			toggleMove();
			mosaicView.setMoving(false);
			return true;
		}

		return super.onBackPressed();
	}

	@Override
	public void onRenderDone() {
		slideEnabled = true;
		showButtons(true);

		// Undo and redo icons show whether each step is available; this runs after every undo,
		// redo and reset.
		if (mosaicView.isUndo()) {
			undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
		} else {
			undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
		}

		if (mosaicView.isRedo()) {
			redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
		} else {
			redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
		}
	}

	@Override
	public void onSizeChanged(int width, int height) {
		valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (exiting) {
					return;
				}

				if (clickLocked) {
					return;
				}

				// Brush size is progress + 10, so progress 0 gives 10 and 50 gives 60; the size
				// never falls below 10.
				mosaicView.setBubbleSize(progress + 10);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (exiting) {
					return;
				}

				if (clickLocked) {
					return;
				}

				// The size circle is shown only while the thumb is being dragged.
				mosaicView.showCircle(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (exiting) {
					return;
				}

				if (clickLocked) {
					return;
				}

				mosaicView.showCircle(false);
			}
		});

		// The touch listeners are installed only here, so undo, redo and original respond only
		// after the first size change.
		backAllowed = true;

		undoLayout.setOnTouchListener(touchListener);
		originalButton.setOnTouchListener(touchListener);
		redoLayout.setOnTouchListener(touchListener);
	}

	@Override
	protected void releaseResources() {
		if (mosaicView != null) {
			// The view's own resources are released before the view is handed to ViewRecycler.
			mosaicView.destory();
			ViewRecycler.recycle((View) mosaicView);
		}

		touchListener = null;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.layout_mosaic;
	}

	@Override
	public void onRegionChanged(int viewId, int percent, int region, int size) {

	}

	@Override
	public void onStop2() {

	}


}
