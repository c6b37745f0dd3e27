/*
 * Runs the rotate-and-flip step. Button clicks change only the GLImageView's rotation and flip
 * state for a preview. apply wraps applyRotation in a Single, which reads that state, rebuilds the
 * pixels through the native library and resets the view to no rotation and no flip. setup must
 * supply the view and the ImageSaver before any click or apply: clicks check for a null view, but
 * apply does not. At quarter turns the flip axes are swapped, both when a flip is chosen and when
 * it is baked into the pixels.
 */
package com.cysavan.android.gpulumera.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

/**
 * Crop-free rotate and flip editor. GLImageView previews the change, and apply bakes it
 * into the pixels.
 */
public class FragmentRotate extends JPBeautyFragment {

	private GLImageView rotationView;
	private ImageSaver rotateProcessor;
	private LinearLayout bottomMenu;

	private ScaleRelativeLayout rotateCcwButton;
	private TextView labelRotateCcw;

	private ScaleRelativeLayout rotateCwButton;
	private TextView labelRotateCw;

	private ScaleRelativeLayout flipLeftButton;
	private TextView labelFlipLeft;

	private ScaleRelativeLayout flipTopButton;
	private TextView labelFlipTop;

	/**
	 * Copies of the view's state; only applyRotation writes them, first from the view and then
	 * back to defaults.
	 */
	private Rotation rotation = Rotation.NORMAL;
	private boolean isFlippedX;
	private boolean isFlippedY;

	public static FragmentRotate newInstance() {
		FragmentRotate fragment = new FragmentRotate();

		return fragment;
	}

	@Override
	protected void init() {

	}

	@Override
	protected void applyLayoutSizes(View view) {
		bottomMenu = (LinearLayout) root.findViewById(R.id.layout_bottom);

		rotateCcwButton = (ScaleRelativeLayout) root.findViewById(R.id.btn_rotate_ccw);
		rotateCcwButton.setOnClickListener(this);

		rotateCwButton = (ScaleRelativeLayout) root.findViewById(R.id.btn_rotate_cw);
		rotateCwButton.setOnClickListener(this);

		flipLeftButton = (ScaleRelativeLayout) root.findViewById(R.id.btn_flip_left);
		flipLeftButton.setOnClickListener(this);

		flipTopButton = (ScaleRelativeLayout) root.findViewById(R.id.btn_flip_top);
		flipTopButton.setOnClickListener(this);

		labelRotateCcw = (TextView) root.findViewById(R.id.ro_rotate_ccw);
		labelRotateCw = (TextView) root.findViewById(R.id.ro_rotate_cw);
		labelFlipLeft = (TextView) root.findViewById(R.id.ro_flip_left);
		labelFlipTop = (TextView) root.findViewById(R.id.ro_flip_top);

		DisplayHelper helper = DisplayHelper.from(getContext());
		helper.setFontSizes(FontHelper.getTypeface(getContext()), R.dimen.bottom_menu_default_font_size,
				new TextView[]{labelRotateCcw, labelRotateCw, labelFlipLeft, labelFlipTop});

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomMenu.getLayoutParams();
		params.height = CameraAppState.bottomLayoutHeight;
		bottomMenu.setLayoutParams(params);
		bottomMenu.setBackgroundColor(Color.WHITE);

		backAllowed = true;
		Logger2.e("end");
	}

	public Single<Bitmap> apply(Bitmap bitmap) {
		// The work runs when the Single is subscribed, on the caller's scheduler; an exception
		// thrown by applyRotation reaches the subscriber as an error.
		return Single.create((emitter) -> applyRotation(bitmap, emitter));
	}

	private void applyRotation(Bitmap bitmap, SingleEmitter<Bitmap> e) throws Exception {
		rotation = rotationView.getIRotation();
		isFlippedX = rotationView.isFlippedX();
		isFlippedY = rotationView.isFlippedY();
		// The native library is built from the bitmap before that bitmap is recycled, so the
		// caller's bitmap cannot be used after apply.
		ImageNativeLibrary library = new ImageNativeLibrary(bitmap);
		bitmap.recycle();
		BaseUtil.releaseMemory();
		int angle = rotationView.getIRotation().toDegrees();
		// Any angle other than 0, 90, 180 or 270 matches no case, and the pixels are taken back
		// untransformed.
		switch (angle) {
			case 0:
				if (rotationView.isFlippedX()) {
					library.flipHorizontal();
				}
				if (rotationView.isFlippedY()) {
					library.flipVertical();
				}
				break;
			case 90:
				// After a quarter turn, one flip alone is applied on the other axis: at 90 with
				// only flippedX, this runs rotateCw90 then flipVertical. Both flips together equal
				// a half turn, so both axes are flipped.
				library.rotateCw90();
				if (rotationView.isFlippedX() && rotationView.isFlippedY()) {
					library.flipHorizontal();
					library.flipVertical();
				} else if (rotationView.isFlippedX() || rotationView.isFlippedY()) {
					if (!rotationView.isFlippedX()) {
						library.flipHorizontal();
					}
					if (!rotationView.isFlippedY()) {
						library.flipVertical();
					}
				}
				break;
			case 180:
				library.rotate180();
				if (rotationView.isFlippedX()) {
					library.flipHorizontal();
				}
				if (rotationView.isFlippedY()) {
					library.flipVertical();
				}
				break;
			case 270:
				library.rotateCcw90();
				if (rotationView.isFlippedX() && rotationView.isFlippedY()) {
					library.flipHorizontal();
					library.flipVertical();
				} else if (rotationView.isFlippedX() || rotationView.isFlippedY()) {
					if (!rotationView.isFlippedX()) {
						library.flipHorizontal();
					}
					if (!rotationView.isFlippedY()) {
						library.flipVertical();
					}
				}
				break;
		}
		// The baked bitmap replaces the saver's image and the preview, and the view is reset to
		// NORMAL with no flips so the preview does not apply the same transform twice.
		bitmap = library.takeBitmap();
		rotateProcessor.replaceBitmap(bitmap);
		rotationView.setImage(bitmap);
		rotation = Rotation.NORMAL;
		isFlippedX = false;
		isFlippedY = false;
		rotationView.setRotationAndFlip(rotation, isFlippedX, isFlippedY);
		// Success is signalled only after the saver, the view and the state fields are updated.
		e.onSuccess(bitmap);
	}

	protected boolean closeFragment() {
    	// Always returns true and does nothing else.
    	return true;
	}

	/** Rotate works on the GL view and the saver, not on a bitmap of its own: the edit bitmap is what must be there. */
	@Override
	protected boolean hasValidImage() {
		return CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled();
	}

	/**
	 * Must be called before clicks or apply; both fields are used without further setup.
	 */
	public void setup(GLImageView rotationView, ImageSaver rotateProcessor) {
		this.rotationView = rotationView;
		this.rotateProcessor = rotateProcessor;
	}

	@Override
	protected void onClickView(View v) {
		if (clickLocked) {
			return;
		}

		if (exiting) {
			return;
		}

		super.onClickView(v);
		slideEnabled = true;

		if (rotationView != null) {
			switch (v.getId()) {
				case R.id.btn_rotate_ccw:
					Rotation irCcw = rotationView.getIRotation();
					// Counter-clockwise cycle: NORMAL to 270, 270 to 180, 180 to 90, 90 to NORMAL.
					switch (irCcw) {
						case NORMAL:
							irCcw = Rotation.ROTATION_270;
							break;
						case ROTATION_90:
							irCcw = Rotation.NORMAL;
							break;
						case ROTATION_180:
							irCcw = Rotation.ROTATION_90;
							break;
						case ROTATION_270:
							irCcw = Rotation.ROTATION_180;
							break;
					}
					rotationView.setRotation(irCcw);
					rotationView.apply();
					break;
				case R.id.btn_rotate_cw:
					Rotation irCw = rotationView.getIRotation();
					// Clockwise cycle: NORMAL to 90, 90 to 180, 180 to 270, 270 to NORMAL.
					switch (irCw) {
						case NORMAL:
							irCw = Rotation.ROTATION_90;
							break;
						case ROTATION_90:
							irCw = Rotation.ROTATION_180;
							break;
						case ROTATION_180:
							irCw = Rotation.ROTATION_270;
							break;
						case ROTATION_270:
							irCw = Rotation.NORMAL;
							break;
					}
					rotationView.setRotation(irCw);
					rotationView.apply();
					break;
				case R.id.btn_flip_top:
					boolean isFlipX = rotationView.isFlippedX();
					boolean isFlipY = rotationView.isFlippedY();
					// The on-screen vertical flip toggles flippedY at 0 and 180 but flippedX at 90
					// and 270; e.g. at ROTATION_90 with no flips, this sets flippedX true.
					switch (rotationView.getIRotation()) {
						case NORMAL:
						case ROTATION_180:
							if (isFlipY) {
								isFlipY = false;
							} else {
								isFlipY = true;
							}
							break;
						case ROTATION_90:
						case ROTATION_270:
							if (isFlipX) {
								isFlipX = false;
							} else {
								isFlipX = true;
							}
							break;
					}
					rotationView.setRotationAndFlip(rotationView.getIRotation(), isFlipX, isFlipY);
					rotationView.apply();
					break;
				case R.id.btn_flip_left:
					boolean isFlipX1 = rotationView.isFlippedX();
					boolean isFlipY1 = rotationView.isFlippedY();
					// Mirror of the top flip: the on-screen horizontal flip toggles flippedX at 0
					// and 180 and flippedY at 90 and 270.
					switch (rotationView.getIRotation()) {
						case NORMAL:
						case ROTATION_180:
							if (isFlipX1) {
								isFlipX1 = false;
							} else {
								isFlipX1 = true;
							}
							break;
						case ROTATION_90:
						case ROTATION_270:
							if (isFlipY1) {
								isFlipY1 = false;
							} else {
								isFlipY1 = true;
							}
							break;
					}
					rotationView.setRotationAndFlip(rotationView.getIRotation(), isFlipX1, isFlipY1);
					rotationView.apply();
					break;
			}
		}
	}

	@Override
	protected void rotateButtons(float rotation, int time, float offset) {
		super.rotateButtons(rotation, time, offset);
		// Without a view the buttons may not be bound yet, so only the base rotation runs.
		if (getView() == null) {
			return;
		}

		try {
			rotateCcwButton.animate().setDuration(time).rotation(rotation);
			rotateCwButton.animate().setDuration(time).rotation(rotation);
			flipLeftButton.animate().setDuration(time).rotation(rotation);
			flipTopButton.animate().setDuration(time).rotation(rotation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setExiting(boolean exit) {

	}

	@Override
	protected void releaseResources() {
		if (root != null) {
			ViewRecycler.recycle(root);
		}

		// Runs even when root is null, after the view tree has been handed to ViewRecycler.
		BaseUtil.releaseMemory();
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.layout_rotate;
	}
}
