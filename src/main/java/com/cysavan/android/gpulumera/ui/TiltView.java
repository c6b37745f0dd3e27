/*
 * Shows a bitmap with straighten (rotation) and horizontal/vertical keystone corrections, and
 * renders the same corrections onto a full-size bitmap. setData scales the source into the view
 * and picks the mode. setProgress stores the slider value for the current mode, then rebuilds
 * mBitmapMatrix from scratch through doRotate, doTransform(false) and doTransform(true), in that
 * order, before onDraw paints with it. mRect, built on the first layout or progress change, marks
 * the bitmap's centred frame, and onDraw whites out everything outside it. saveBitmap reruns the
 * same pipeline with mIsSaving set and then recycles both bitmaps.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Single;

public class TiltView extends AppCompatImageView {

	public enum Mode {
		HORIZONTAL, VERTICAL, STRAIGHTEN
	}

	private Bitmap mBitmap;
	private Matrix mBitmapMatrix;
	/**
	 * Only translates the unrotated bitmap to the view centre; used when the original is shown.
	 */
	private Matrix mCenterMatrix;
	private Paint mFacePaint;
	private Paint mBeautyBitPaint;

	/**
	 * Bitmap-sized frame centred in the view, in view coordinates; doRotate creates it once and it
	 * is kept until destory, so it keeps the display bitmap's size even while saving.
	 */
	private RectF mRect;
	private RectF mRotateRect;
	private float mAngle;
	/**
	 * Zoom factor derived in doRotate and applied about the bitmap centre in the vertical pass of
	 * doTransform.
	 */
	private float mScale;

	private float mStraightenProgress;
	private float mVerticalProgress;
	private float mHorizontalProgress;
	/**
	 * Short side over long side of the display bitmap, e.g. 0.75 for 600x800; every progress value
	 * is multiplied by it.
	 */
	private float mImageRatio;

	private boolean mIsShowOriginal;
	private boolean mIsHiding;
	private boolean mIsSaving;

	private ProgressBar pb_beauty;

	/**
	 * Pixels of keystone shift per unit of progress; integer division, so a 1080-pixel-wide screen
	 * gives 7.
	 */
	private int mAmount;
	private TiltView.Mode mMode;

	public TiltView(Activity ctx, Bitmap bitmap, int[] container_size, ProgressBar loadingBar, int viewmode) {
		super(ctx);
		setData(bitmap, container_size, loadingBar, viewmode);
		initView();
	}

	public TiltView(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		initView();
	}

	public TiltView(Context ctx, AttributeSet attr, int defStyle) {
		super(ctx, attr, defStyle);
		initView();
	}

	private void initView() {
		initBooleanVariables();
		initPaint();
	}

	public void setData(Bitmap bitmap, int[] container_size, ProgressBar loadingBar, int viewmode) {
		// Only the first call with a non-null size takes effect; later calls keep the current
		// bitmap and matrices.
		if (mBitmap != null) return;

		if (container_size == null) return;

		mBitmapMatrix = new Matrix();
		mCenterMatrix = new Matrix();

		pb_beauty = loadingBar;
		// The display copy is the container divided by 1.3 in each axis, e.g. 1080x1300 becomes
		// 830x1000.
		mBitmap = Bitmap.createScaledBitmap(bitmap, (int) (container_size[0] / 1.3), (int) (container_size[1] / 1.3), true);
		pb_beauty.setVisibility(GONE);

		if (viewmode == 0) {
			mMode = TiltView.Mode.HORIZONTAL;
		} else if (viewmode == 1) {
			mMode = TiltView.Mode.VERTICAL;
		} else {
			mMode = TiltView.Mode.STRAIGHTEN;
		}

		mStraightenProgress = 0;
		mVerticalProgress = 0;
		mHorizontalProgress = 0;

		mAmount = CameraAppState.screenSize.x / 150;

		if (mBitmap != null && !mBitmap.isRecycled()) {
			mImageRatio = (float) Math.min(mBitmap.getWidth(), mBitmap.getHeight()) / Math.max(mBitmap.getWidth(), mBitmap.getHeight());
		}
	}

	private void initBooleanVariables() {
		mIsShowOriginal = false;
	}

	private void initPaint() {
		mFacePaint = new Paint();
		mFacePaint.setAntiAlias(true);
		mFacePaint.setFilterBitmap(true);
		mFacePaint.setColor(Color.RED);
		mFacePaint.setStrokeWidth(4);
		mFacePaint.setStyle(Paint.Style.STROKE);

		mBeautyBitPaint = new Paint();
		mBeautyBitPaint.setAntiAlias(true);
		mBeautyBitPaint.setDither(true);
		mBeautyBitPaint.setFilterBitmap(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null || isInEditMode()) return;

		if (mBitmap == null || mBitmap.isRecycled()) {
			Logger2.e("Bitmap is null or recycled");
			return;
		}

		canvas.save();

		// The original view uses only the centring translation, so no tilt or straighten is
		// applied.
		if (mIsShowOriginal) {
			canvas.setMatrix(mCenterMatrix);
			canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
		} else {
			if (mBitmapMatrix != null) canvas.setMatrix(mBitmapMatrix);
			canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
		}
		canvas.restore();

		canvas.save();
		// Paints white over everything outside mRect, hiding what the rotation and keystone push
		// past the frame.
		if (mRect != null && !mIsSaving) {
			canvas.clipRect(mRect, Region.Op.DIFFERENCE);
			canvas.clipRect(0, 0, getWidth(), getHeight());
			canvas.drawColor(Color.parseColor("#ffffff"));
		}
		canvas.restore();
	}

	public void setProgress(float progressRate) {
		switch (mMode) {
			case HORIZONTAL:
				mHorizontalProgress = progressRate;
				break;
			case VERTICAL:
				mVerticalProgress = progressRate;
				break;
			case STRAIGHTEN:
				mStraightenProgress = progressRate;
				break;
			default:
				break;
		}

		// Order matters: doTransform(false) replaces the matrix and doTransform(true) builds on
		// whatever it holds, so rotation and scale are re-added only in the vertical pass.
		doRotate();

		doTransform(false);
		doTransform(true);

		invalidate();
	}

	private void doRotate() {
		if (mBitmap == null || mBitmap.isRecycled() || mBitmapMatrix == null || mCenterMatrix == null) return;

		// Straighten angle in degrees is the slider value shrunk by the image ratio, e.g. 20 ×
		// 0.75 = 15.
		mAngle = mStraightenProgress * mImageRatio;

		if (mRect == null) {
			mRect = new RectF(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2,
					getWidth() / 2 + mBitmap.getWidth() / 2, getHeight() / 2 + mBitmap.getHeight() / 2);
			mRotateRect = new RectF();
		}
		mBitmapMatrix.reset();
		mCenterMatrix.reset();
		mRotateRect.set(mRect);
		mBitmapMatrix.preRotate(mAngle, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
		mBitmapMatrix.mapRect(mRotateRect);
		// Scale is how much mRect's bounding box grows under the rotation; a square frame rotated
		// by 45 degrees gives about 1.414.
		mScale = Math.max(Math.abs((mRotateRect.right - mRotateRect.left) / (mRect.right - mRect.left)),
				Math.abs((mRotateRect.bottom - mRotateRect.top) / (mRect.bottom - mRect.top)));
		// Both matrices end by moving the bitmap's top-left so it is centred in the view, using
		// integer halves.
		mBitmapMatrix.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);
		mCenterMatrix.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);
	}

	/**
	 * Turns the stored horizontal or vertical progress into a four-corner perspective map with
	 * setPolyToPoly; the sign of progress picks which edge is moved.
	 */
	public void doTransform(boolean vertical) {
		if (mBitmap == null || mBitmap.isRecycled() || mBitmapMatrix == null) return;

		float progress;

		if (vertical) {
			progress = mVerticalProgress * mImageRatio;
		} else {
			progress = mHorizontalProgress * mImageRatio;
		}

		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		float src[], dst[];

		if (vertical) {
			if (progress < 0) {
				// The first and fourth corners are the ends of one horizontal edge: the top edge
				// for negative progress, the bottom edge otherwise; slots 8–15 receive their
				// mapped copies.
				src = new float[]{0, 0, 0, h, w, h, w, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
			} else {
				src = new float[]{w, h, w, 0, 0, 0, 0, h, 0, 0, 0, 0, 0, 0, 0, 0,};
			}

			// Maps the corners through the matrix left by the horizontal pass, so the vertical
			// keystone is layered on the horizontal one.
			mBitmapMatrix.mapPoints(src, 8, src, 0, 4);

			// While saving, the shift is scaled by the full bitmap width over the frame width to
			// match the preview, e.g. progress 10 × 0.75 × 7 = 52.5 px on screen becomes 105 px
			// for a bitmap twice as wide as mRect.
			float amount = mIsSaving && mRect != null ? progress * mAmount * w / mRect.width() : progress * mAmount;
			// The two ends of the edge move in opposite x directions, so that edge widens or
			// narrows by twice the amount; progress keeps its sign here.
			src[8] += amount;
			src[14] -= amount;

			// dst aliases src, so the call maps the plain corners in slots 0–7 onto the shifted
			// ones in slots 8–15, replacing the matrix.
			dst = src;
			mBitmapMatrix.setPolyToPoly(src, 0, dst, 8, 4);
		} else {
			// Here the sign is dropped; it only chooses which vertical edge is pinched.
			float amount = mIsSaving && mRect != null ? Math.abs(progress) * mAmount * h / mRect.height() : Math.abs(progress) * mAmount;

			if (progress < 0) {
				// The left edge, shortened by amount at both ends, is mapped to full height, so
				// the image's left side is stretched; the positive branch does the same on the
				// right.
				src = new float[]{0, 0 + amount, w, 0, w, h, 0, h - amount};
				dst = new float[]{0, 0, w, 0, w, h, 0, h};
			} else {
				src = new float[]{w, h - amount, 0, h, 0, 0, w, 0 + amount};
				dst = new float[]{w, h, 0, h, 0, 0, w, 0};
			}
			mBitmapMatrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
		}

		// The vertical pass re-applies rotation and zoom before the perspective, and skips
		// centring while saving so the output stays at the bitmap's own origin.
		if (vertical) {
			mBitmapMatrix.preRotate(mAngle, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
			mBitmapMatrix.preScale(mScale, mScale, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
			if (!mIsSaving) {
				mBitmapMatrix.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);
			}
		}
	}

	public void setHideStatus(boolean isHide) {
		mIsHiding = isHide;
	}

	/**
	 * The work runs when the Single is subscribed; it recycles the display bitmap and adopts
	 * inBitmap, so afterwards onDraw only logs and returns.
	 */
	public Single<Bitmap> saveBitmap(final Bitmap inBitmap) {
		return Single.create(e -> {
			if (mBitmap != null && !mBitmap.isRecycled()) mBitmap.recycle();
			BaseUtil.freeMemory();
			Bitmap bm = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas can = new Canvas(bm);
			mIsSaving = true;
			mFacePaint = null;
			mBitmap = inBitmap;
			doRotate();
			doTransform(false);
			doTransform(true);
			if (mBitmapMatrix != null) can.setMatrix(mBitmapMatrix);
			can.drawBitmap(inBitmap, 0, 0, mBeautyBitPaint);
			if (mRect != null && !mIsSaving) {
				can.clipRect(mRect, Region.Op.DIFFERENCE);
				can.clipRect(0, 0, getWidth(), getHeight());
				can.drawColor(Color.parseColor("#ffffff"));
			}
			mIsSaving = false;
			// mBitmap now points at inBitmap, so this recycles the caller's bitmap after drawing
			// it.
			mBitmap.recycle();
			e.onSuccess(bm);
		});
	}

	public void showOriginalBitmap(boolean b) {
		mIsShowOriginal = b;
		invalidate();
	}

	/**
	 * Nulling the matrices makes doRotate and doTransform return early; clearing mBitmap lets
	 * setData run again.
	 */
	public void destory() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		mBitmapMatrix = null;
		mCenterMatrix = null;
		mRect = null;
		mRotateRect = null;
	}

	/**
	 * Values other than 0, 1 or 2 keep the current mode, whereas setData maps them to STRAIGHTEN.
	 */
	public void setMode(int proc) {
		switch (proc) {
			case 0:
				mMode = TiltView.Mode.HORIZONTAL;
				break;
			case 1:
				mMode = TiltView.Mode.VERTICAL;
				break;
			case 2:
				mMode = TiltView.Mode.STRAIGHTEN;
				break;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The first layout is where getWidth and getHeight are known, so mRect and the base
		// matrices are built there with the current progress.
		if (mRect == null) doRotate();
		super.onLayout(changed, left, top, right, bottom);
	}

	public float getStraightenProgress() { return mStraightenProgress; }

	public float getHorizontalProgress() {
		return mHorizontalProgress;
	}

	public float getVerticalProgress() {
		return mVerticalProgress;
	}
}
