/*
 * Lets the user place a waist-shaped marker over a photo, then warps the photo by bending a 21 x
 * 21 vertex mesh sideways around two points either side of the marker centre. The touch listener
 * either forwards gestures to PhotoViewAttacher for pan and zoom (moving mode) or drags, rotates
 * and scales the marker, showing a MinimapView while dragging. setProgress turns a progress value
 * into a warp strength: Waist computes the warped mesh for that value once and caches it in a
 * history list, and onDraw draws the bitmap through the cached mesh at the current index.
 * saveBitmap runs the same warp again at the output bitmap's resolution and draws it into that
 * bitmap with the on-screen overlays turned off.
 */
package com.cysavan.android.gpulumera.ui;

import com.cysavan.android.gpulumera.edit.beauty.ReshapeFragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.elvaren.base.util.BaseUtil;

import io.reactivex.Single;

import java.util.ArrayList;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class WaistView extends AppCompatImageView implements ReshapeFragment.ReshapeView {

	/**
	 * Used as the Context for Waist and MinimapView in setData, so the XML constructors need
	 * setActivity before setData.
	 */
	private Activity mActivity;
	private ManualImg mImg;
	private Bitmap mBitmap, mBitmapOriginal;
	private int mWidth, mHeight;
	/**
	 * mIsModified is set by setProgress and setBalance and cleared on ACTION_UP; while it is set,
	 * the next ACTION_DOWN throws away the current warp.
	 */
	private boolean mIsTouchDown, mIsHiding, mIsMoving, mIsAreaMoved, mIsAreaMoving;
	/**
	 * Public, mutable bounds on ManualImg's scale factor, checked both by setInitScale and by
	 * every handle-drag step.
	 */
	public float MAX_SCALE_SIZE = 3f, MIN_SCALE_SIZE = 0.7f;
	private RectF mViewRect;
	/**
	 * mLastPointX/Y are shared with ManualImg.rotation, which measures the rotation of the handle
	 * drag from the previous touch point, so the listener must update them after each move.
	 */
	private float mLastPointX, mLastPointY, mLeftBalance, mRightBalance;
	private int[] mResizeSize;
	/**
	 * mIndex is the last progress value, and it is reused by saveBitmap. mArraySize is the highest
	 * index the warp history can hold.
	 */
	private int mRegionPadding, mIndex, mArraySize, mMeshWidth, mMeshHeight;
	private Paint mPaint, mBeautyBitPaint;
	private MinimapView mCrop;
	private Point mLayoutPoint;
	private PointF mCenterPoint;
	private int mDisplayWidth, mDisplayHeight;
	private PhotoViewAttacher mAttacher;
	private boolean mIsProcessing, mIsShowOriginal, mIsModified, mIsSaving;
	private boolean mInController;
	private Waist mWaist;
	private BeautyCallback mCallback;

	private View.OnTouchListener mOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mIsHiding) return false;
			if (mIsShowOriginal) return false;
			if(mViewRect == null) {
				mViewRect = new RectF(0f, 0f, mWidth, mHeight);
			}

			// In moving mode every event goes to the attacher for pan and zoom, and the marker
			// cannot be edited.
			if (mIsMoving) {
				mAttacher.onTouch(v, event);
				return true;
			} else {
				float pointX = event.getX();
				float pointY = event.getY();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (mImg == null) return false;
						mIsAreaMoving = true;
						// A finger landing after a warp resets the mesh to the plain grid and
						// reports it through onRenderDone, because the cached warps were made for
						// the old marker position.
						if (mIsModified) {
							mWaist.reset();
							mCallback.onRenderDone();
						}
						mLastPointX = pointX;
						mLastPointY = pointY;
						// A press on the corner handle starts rotate/scale mode for the rest of
						// the gesture. Any other press starts a drag and shows the minimap centred
						// on the marker.
						if (mImg != null && mImg.isInController(pointX, pointY)) {
							mInController = true;
						} else {
							if (mCrop != null && mImg != null) {
								if (!mInController) {
									setCropView(mBitmap, mImg.getX(), mImg.getY());
									mIsTouchDown = true;
									mCrop.show(WaistView.this);
									mCrop.moveTo(mImg.getX(), mImg.getY());
								}
							}
						}

						break;
					case MotionEvent.ACTION_MOVE:
						if (mImg == null) return false;
						float diffX = event.getX() - mLastPointX;
						float diffY = event.getY() - mLastPointY;

						// A move of more than 5 px on either axis counts as a real drag, and
						// onDraw uses that flag when deciding whether to hide the marker.
						if (Math.abs(diffX) > 5 || Math.abs(diffY) > 5) mIsAreaMoved = true;
						if (mCrop != null) {
							mCrop.moveTo(mImg.getX(), mImg.getY());
						}

						// Handle mode returns early after updating the last point, because
						// rotation() compares the current event with that stored point.
						if (mInController) {
							mImg.setController(event);
							invalidate();
							mLastPointX = pointX;
							mLastPointY = pointY;
							return true;
						} else {
							mInController = false;
							if(mImg != null) setCropView(mBitmap, mImg.getX(), mImg.getY());
							// The translation is tested on a copy of the marker matrix first, so a
							// step that would push the marker past the view edge is dropped and
							// the marker stays where it is.
							if (!mImg.isAreaOutOfRange(diffX, diffY)) {
								mImg.setMove(diffX, diffY);
								invalidate();
							}
						}
						mLastPointX = pointX;
						mLastPointY = pointY;

						break;

					// Ending the gesture clears all per-gesture flags. The minimap is hidden only
					// when the gesture was a drag, not a handle gesture.
					case MotionEvent.ACTION_UP:
						if (mCrop != null) {
							if (!mInController) {
								mCrop.hide(WaistView.this);
							}
						}
						mInController = false;
						mIsAreaMoving = false;
						mIsModified = false;
						mIsTouchDown = false;
						if (mImg != null) return true;

						break;

					default:
						break;
				}
			}
			return true;
		}
	};

	/**
	 * Holds the mesh for the warp. Vertices are stored as interleaved x,y floats, and the history
	 * list holds one finished mesh per progress index, computed when that index is first asked
	 * for.
	 */
	public static class Waist {

		private final int MESH_WIDTH = 20;
		private final int MESH_HEIGHT = 20;
		/**
		 * 21 x 21 = 441 vertices, so every mesh array holds 882 floats.
		 */
		private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

		private Context mContext;
		private float[] mMatrixAfterMove, mMatrixBeforeMove, mMatrixOriginal;
		/**
		 * Slot 0 is a copy of the plain grid. Slots 1..mArraySize stay null until processResizing
		 * fills them.
		 */
		private ArrayList<float[]> mHistory;
		private int mMaxWidth, mMaxHeight, mCurrentIndex, mArraySize;
		private ArrayList<SmudgeData> mDataHistory;

		public Waist(Context mContext) {
			this.mContext = mContext;
			mDataHistory = new ArrayList<SmudgeData>();
		}

		public void destory() {
			mMatrixAfterMove = null;
			mMatrixBeforeMove = null;
			mMatrixOriginal = null;
			for(float[] fs:mHistory) {

			}
			mHistory = null;
			for(SmudgeData sd:mDataHistory) {

			}
			mDataHistory = null;
		}

		/**
		 * Must run before reset or processResizing, because it creates mHistory and the plain grid
		 * for the given bitmap size.
		 */
		public void initVetex(Bitmap b, int arraySize) {
			int index = 0;
			float y;
			mMaxWidth = b.getWidth();
			mMaxHeight = b.getHeight();
			mArraySize = arraySize;

			mMatrixBeforeMove = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
			mMatrixOriginal = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];

			mHistory = new ArrayList<>();

			for (int i = 0; i <= MESH_HEIGHT; i++) {
				// All operands are int, so each coordinate is cut down before it becomes a float;
				// for height 1001 and row 1 that gives 1001*1/20 = 50. The last row and column
				// come out exactly equal to the height and width, which is what smudgeWaist's
				// border test matches.
				y = mMaxHeight * i / MESH_HEIGHT;
				for (int j = 0; j <= MESH_WIDTH; j++) {
					float x = mMaxWidth * j / MESH_WIDTH;
					setXY(mMatrixBeforeMove, index, x, y);
					setXY(mMatrixOriginal, index, x, y);
					index += 1;
				}
			}

			resetHistory();
		}

		private void setXY(float[] array, int index, float x, float y) {
			array[index * 2 + 0] = x;
			array[index * 2 + 1] = y;
		}

		private void resetHistory() {
			if (mHistory == null) return;
			mHistory.clear();
			float[] temp = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];

			System.arraycopy(mMatrixOriginal, 0, temp, 0, temp.length);
			mHistory.add(temp);

			// Leaves the list at mArraySize + 1 entries, for example 101 entries for arraySize
			// 100, so any index from 0 to mArraySize can be used with get and set.
			for (int i = 1; i <= mArraySize; i++) mHistory.add(i, null);
		}

		/**
		 * Only a cache miss does work; a cached index just becomes current. The index must lie
		 * between 0 and mArraySize. Index 0 always hits the plain-grid copy, so it never warps.
		 */
		private void processResizing(Bitmap b, int index, PointF left, PointF right, float size, float scale, float mult, float leftBalance, float rightBalance) {
			mCurrentIndex = index;

			// On a miss the warp is built from mMatrixBeforeMove, which reset and the end of every
			// miss set back to the plain grid, so each index starts from scratch.
			if (mHistory.get(mCurrentIndex) == null) {
				int w = b.getWidth();
				int h = b.getHeight();
				float realSize = size / scale;

				float realX0 = mult * left.x;
				float realY0 = mult * left.y;
				float realX1 = mult * right.x;
				float realY1 = mult * right.y;
				realSize *= mult;

				// Strength comes from repetition: index n runs n rounds of a left push followed by
				// a right push, and each round starts from the vertices the round before moved.
				// smudgeWaist returns a new array each time, so mMatrixOriginal is never changed.
				for (int i = 0; i < mCurrentIndex; i++) {
					mMatrixAfterMove = smudgeWaist(mMatrixBeforeMove, COUNT, w, h, realSize, realX0, realY0, mult, leftBalance, rightBalance, true);
					mMatrixBeforeMove = mMatrixAfterMove;
					mMatrixAfterMove = smudgeWaist(mMatrixBeforeMove, COUNT, w, h, realSize, realX1, realY1, mult, leftBalance, rightBalance, false);
					mMatrixBeforeMove = mMatrixAfterMove;
				}
				// The result is copied into the history before mMatrixAfterMove can be replaced,
				// so the cached entry has its own array.
				mMatrixBeforeMove = mMatrixOriginal;
				float[] temp = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
				System.arraycopy(mMatrixAfterMove, 0, temp, 0, temp.length);
				mHistory.set(mCurrentIndex, temp);
			}
		}

		/**
		 * Moves each inner vertex within size of (posX, posY) along x only: a push with isLeft
		 * toward smaller x, scaled by rightBalance, and the other toward larger x, scaled by
		 * leftBalance.
		 */
		private float[] smudgeWaist(float[] verts, int vertsCount, int width, int height, float size, float posX, float posY, float mult, float leftBalance, float rightBalance, boolean isLeft) {
			float[] tempVerts = new float[vertsCount * 2];

			for (int i = 0; i < tempVerts.length; i += 2) {
				float x0 = verts[i + 0];
				float y0 = verts[i + 1];

				// Vertices on the mesh border stay fixed
				if (x0 == 0 || y0 == 0 || x0 == width || y0 == height) {
					tempVerts[i + 0] = x0;
					tempVerts[i + 1] = y0;
				} else {
					float dX = abs(posX - x0);
					float dY = abs(posY - y0);
					float dP = (float) sqrt(dX * dX + dY * dY);
					// val goes from 1 at the point to 0 at the edge of the radius. The sine term
					// gives the falloff its shape: at val 0.5 it is 0, so the shift is 0.05*0.5 =
					// 0.025 dp; at val 0.25 it is -0.15, so the shift is 0.05*(0.25-0.15) = 0.005
					// dp, before mult and balance are applied.
					float val = (size - dP) / size;
					float sin = (float) -sin(2 * val * PI) * 0.15f;

					if (dP < size) {
						if(isLeft) {
							tempVerts[i + 0] = x0 - DisplayHelper.getInstance(mContext).dpToPx(0.05f * (val + sin) * mult * rightBalance);
							tempVerts[i + 1] = y0;
						} else {
							tempVerts[i + 0] = x0 + DisplayHelper.getInstance(mContext).dpToPx(0.05f * (val + sin) * mult * leftBalance);
							tempVerts[i + 1] = y0;
						}
					} else {
						tempVerts[i + 0] = x0;
						tempVerts[i + 1] = y0;
					}
				}
			}

			return tempVerts;
		}

		/**
		 * After this only slot 0 holds a mesh and index 0 is current, so onDraw shows the photo
		 * unwarped. It needs initVetex to have run first.
		 */
		public void reset() {
			mHistory.clear();

			float[] temp = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
			System.arraycopy(mMatrixOriginal, 0, temp, 0, temp.length);
			mHistory.add(temp);

			resetHistory();
			mMatrixBeforeMove = mMatrixOriginal;
			mMatrixAfterMove = mMatrixOriginal;
			mCurrentIndex = 0;
		}

		public ArrayList<float[]> getHistory() {
			return mHistory;
		}

		public int getCurrentIndex() {
			return mCurrentIndex;
		}

		private ArrayList<SmudgeData> getDataHistory() {
			return mDataHistory;
		}

		private void addDataHistory(int index, PointF left, PointF right, float size, float scale) {
			mDataHistory.add(new SmudgeData(index, left, right, size, scale));
		}

		public int getMeshHeight() {
			return MESH_HEIGHT;
		}

		public int getMeshWidth() {
			return MESH_WIDTH;
		}

		private class SmudgeData {
			private int mIndex;
			private PointF mLeft, mRight;
			private float mSize, mScale;

			public SmudgeData(int index, PointF left, PointF right, float size, float scale) {
				mIndex = index;
				mLeft = left;
				mRight = right;
				mSize = size;
				mScale = scale;
			}

			public int getIndex() { return mIndex; }
			public PointF getLeft() { return mLeft; }
			public PointF getRight() { return mRight; }
			public float getSize() { return mSize; }
			public float getScale() { return mScale; }
		}
	}

	/**
	 * The layout point is made before setData because setSize writes into it.
	 */
	public WaistView(Activity activity, Bitmap bitmap, int[] resizeSize, int arraySize, BeautyCallback cb) {
		super(activity);
		mActivity = activity;
		this.mLayoutPoint = new Point(resizeSize[0], resizeSize[1]);

		setData(bitmap, resizeSize, arraySize, cb);
		init();
	}

	public WaistView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayoutPoint = new Point();

		init();
	}

	public WaistView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mLayoutPoint = new Point();

		init();
	}

	private void init() {
		initBooleanVariables();
		initPaint();
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Does nothing once a bitmap is already held, or when the input is missing or recycled. The
	 * order matters: initSize reads mBitmap, initVetex needs the working bitmap, and initDisplay
	 * must fill the display size before mImg.load places the marker.
	 */
	public void setData(Bitmap bitmap, int[] resizeSize, int arraySize, BeautyCallback cb) {
		if (mBitmap != null) return;
		if (bitmap == null || bitmap.isRecycled()) return;
		if (resizeSize == null) return;
		mCallback = cb;
		mResizeSize = resizeSize;
		if(bitmap.getWidth() == mResizeSize[0] && bitmap.getHeight() == mResizeSize[1]) {
			mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			// An odd target width is rounded up to even, for example 1081 becomes 1082, while the
			// height is used as given.
			mBitmap = Bitmap.createScaledBitmap(bitmap, (resizeSize[0] % 2 == 1 ? resizeSize[0]+1 : resizeSize[0]), resizeSize[1], true);
		}
		mBitmapOriginal = bitmap;


		mWaist = new Waist(mActivity);

		setSize(resizeSize[0], resizeSize[1]);

		mArraySize = arraySize;
		mWaist.initVetex(mBitmap, mArraySize);
		mWaist.reset();

		mMeshWidth = mWaist.getMeshWidth();
		mMeshHeight = mWaist.getMeshHeight();

		mAttacher = new PhotoViewAttacher(this);
		setImageBitmap(mBitmap);
		mImg = new ManualImg();
		setOnTouchListener(mOnTouchListener);

		mRightBalance = 1;
		mLeftBalance = 1;

		mCrop = new MinimapView(mActivity, resizeSize[0], CameraAppState.screenSize.x);

		initDisplay();
		mImg.load();
		// The callback must not be null, because it gets the measured size without a check.
		mCallback.onSizeChanged(mWidth, mHeight);
	}

	private void setCropView(Bitmap b, float posX, float posY) {
		if(mCrop != null && mImg != null && mAttacher != null) {
			mCrop.setBitmap(b);
			mCrop.setManualAreaBitmap(mImg);
			mCrop.setCenter(posX, posY);
			mCrop.setScale(mAttacher.getScale());
			mCrop.setPhotoAttacher(mAttacher);
			mCrop.setViewSize(getWidth(), getHeight());
		}
	}

	/**
	 * balance/100 pushes one side above 1, and the other side is kept at least 1. For example 30
	 * gives left 1 and right 1.3, and -30 gives left 1.3 and right 1.
	 */
	public void setBalance(int balance) {
		mIsModified = true;
		float progress = balance / 100f;
		mLeftBalance = 1 - progress;
		mRightBalance = 1 + progress;

		if (mLeftBalance < 1) mLeftBalance = 1;
		if (mRightBalance < 1) mRightBalance = 1;

		// The cached meshes were built with the old balance, so they are dropped and will be
		// rebuilt by the next setProgress.
		if(mIsModified) {
			mWaist.reset();
		}

		invalidate();
	}

	public void setSize(int width, int height) {
		if (mLayoutPoint == null) return;
		mLayoutPoint.set(width, height);

		initSize();
	}

	private void initBooleanVariables() {
		mIsProcessing = false;
		mIsShowOriginal = false;
	}

	/**
	 * Integer arithmetic: a 1080-wide layout with a 1000-wide bitmap gives an x offset of 40.
	 */
	private void initSize() {
		if (mLayoutPoint != null) {
			mCenterPoint = new PointF(mLayoutPoint.x/2 - mBitmap.getWidth()/2, mLayoutPoint.y/2 - mBitmap.getHeight()/2);
		}
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(4f);
		mPaint.setStyle(Paint.Style.STROKE);

		mBeautyBitPaint = new Paint();
		mBeautyBitPaint.setAntiAlias(true);
		mBeautyBitPaint.setDither(true);
		mBeautyBitPaint.setFilterBitmap(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) return;
		if (mLayoutPoint == null || mCenterPoint == null) return;
		if (mBitmap == null || mBitmap.isRecycled()) {
			if (mIsSaving) {
				// No-op.
			} else {
				return;
			}
		}
		if (mWaist == null) return;

		canvas.save();

		Matrix m = null;
		if (mAttacher != null){
			m = new Matrix();
			mAttacher.getDisplayMatrix(m);
		}

		if (mAttacher == null || m == null) {
			canvas.restore();
			return;
		}

		// While saving, the zoom/pan matrix is skipped, so the mesh is drawn at 1:1 into the
		// export canvas.
		if (!mIsSaving) canvas.setMatrix(m);

		if (mIsShowOriginal) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
			return;
		}

		// The current mesh is drawn when one is cached; otherwise the bitmap is drawn as is.
		if(mWaist != null && mWaist.getHistory() != null && mWaist.getHistory().get(mWaist.getCurrentIndex()) != null) {
			canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mWaist.getHistory().get(mWaist.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
		} else {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		// The marker and minimap are drawn after the restore, so they use view coordinates rather
		// than the zoom matrix, matching the screen-space points ManualImg keeps.
		canvas.restore();
		canvas.save();
		if(!mIsSaving) {
			// The marker is hidden in moving mode. Otherwise it shows while it is being dragged,
			// while no warp is active, or while there is no processing and no real drag.
			if (!mIsMoving && (mImg != null && !mIsProcessing && !mIsAreaMoved || mImg != null && mIsAreaMoving || mImg != null && !mIsModified)) {
				mImg.draw(canvas);
				mImg.drawRect(canvas);
			}
			if (mCrop != null) {
				mCrop.draw(canvas);
			}
		}
		canvas.restore();
	}

	public void setProgress(int progress) {
		mIsModified = true;
		mIndex = progress;

		// getLeft and getRight are already in bitmap coordinates. The marker size is divided by
		// the current zoom inside processResizing, and mult 1 keeps the preview scale.
		mWaist.processResizing(mBitmap, mIndex, mImg.getLeft(), mImg.getRight(), mImg.getSize(), mAttacher.getScale(), 1, mLeftBalance, mRightBalance);
		invalidate();
	}

	public void clearBitmap() {
		if(mWaist == null) return;

		mWaist.reset();
		invalidate();
	}

	public void setProcessingFlag(boolean flag) {
		mIsProcessing = flag;

		invalidate();
	}

	public void showOriginalBitmap(boolean b) {

		mIsShowOriginal = b;
		invalidate();
	}

	public void destory() {
		if (this.mBitmap != null && !this.mBitmap.isRecycled()) {
			this.mBitmap.recycle();
			this.mBitmap = null;
		}

		if (this.mImg != null) {
			this.mImg.unload();
			this.mImg = null;
		}

		mOnTouchListener = null;
		mViewRect = null;
		mResizeSize = null;
		mCenterPoint = null;
		mLayoutPoint = null;
		mPaint = null;
		mBeautyBitPaint = null;

		mCallback = null;

		if(mWaist != null) {
			mWaist.destory();
			mWaist = null;
		}

		if(mAttacher != null) mAttacher = null;
	}

	/**
	 * Rebuilds the working bitmap from the original with the same even-width rule as setData. It
	 * then reloads the marker, which puts it back at its start position and scale.
	 */
	public void reset() {
		if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) return;
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if(mImg != null) mImg.unload();
		if(mBitmapOriginal.getWidth() == mResizeSize[0] && mBitmapOriginal.getHeight() == mResizeSize[1]) {
			mBitmap = mBitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			mBitmap = Bitmap.createScaledBitmap(mBitmapOriginal, (mResizeSize[0] % 2 == 1 ? mResizeSize[0]+1 : mResizeSize[0]), mResizeSize[1], true);
		}

		if(mImg != null) {
			mImg.load();
		}

		BaseUtil.freeMemory();
	}

	/**
	 * mRegionPadding (5 dp) widens the handle's hit box to the right and downward.
	 */
	private void initDisplay() {
		DisplayHelper helper = DisplayHelper.getInstance(getContext());
		mRegionPadding = (int) helper.dpToPx(5);
		// The longer screen side becomes the width in landscape and the height in portrait, for
		// example 1080x1920 gives 1920x1080 in landscape.
		mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y) : Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y);
		mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y) : Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y);
		setLayoutSize();
	}

	public void setAreaMoved(boolean b) {
		mIsAreaMoved = b;
	}

	/**
	 * Both measure specs are 0, which is UNSPECIFIED, so the measured size comes from the content,
	 * here the bitmap that was just set.
	 */
	public void setLayoutSize() {
		measure(0, 0);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		mViewRect = new RectF(0f, 0f, mWidth, mHeight);

		invalidate();
	}

	public void setHideStatus(boolean b) {
		mIsHiding = b;
	}

	/**
	 * Returns null rather than a Single while the original is shown, so callers must check for
	 * null. Otherwise the work runs when the Single is subscribed.
	 */
	public Single<Bitmap> saveBitmap(final Bitmap bitmap) {
		if (mIsShowOriginal) return null;

		return Single.create(emitter -> {
			if (mBitmap == null
					|| mBitmap.isRecycled()
					|| mBitmapOriginal == null
					|| mBitmapOriginal.isRecycled()
					|| mWaist == null
					|| bitmap == null
					|| bitmap.isRecycled()
					|| mResizeSize == null
					|| mAttacher == null) {
				emitter.onError(new Exception("Save error : "+mBitmap+" / "+mBitmapOriginal+" / "+mWaist+" / "+bitmap+" / "+mResizeSize+" / "+mAttacher));
			} else {
				mIsSaving = true;
				mPaint = null;

				// mult is the output width over the preview width. For 4000 over 1000 it is 4, so
				// the points, the radius and the per-vertex shift in smudgeWaist all grow
				// fourfold.
				float mult = (float)bitmap.getWidth() / mResizeSize[0];

				// The area position and the on-screen zoom are read before the zoom is forced to
				// 1, so the area size is divided by that zoom for the export.
				float scale = mAttacher.getScale();
				PointF left = mImg.getLeft();
				PointF right = mImg.getRight();
				mAttacher.setScale(1);
				BaseUtil.freeMemory();

				Canvas canvas = new Canvas(bitmap);

				// The mesh is rebuilt for the output bitmap's size, which replaces the preview's
				// cached history.
				mWaist.initVetex(bitmap, mArraySize);
				mWaist.reset();
				mWaist.processResizing(bitmap, mIndex, left, right, mImg.getSize(), scale, mult, mLeftBalance, mRightBalance);

				// A copy of the output stands in for the preview while drawing, so the output
				// keeps its own resolution.
				Bitmap preview = mBitmap;
				Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				// The target is cleared before drawing, so only the mesh drawn from the copy ends
				// up in it.
				bitmap.eraseColor(Color.TRANSPARENT);
				mBitmap = source;
				// draw runs onDraw with mIsSaving set, which skips the zoom matrix, the marker and
				// the minimap.
				draw(canvas);
				mBitmap = preview;
				source.recycle();

				mIsSaving = false;

				emitter.onSuccess(bitmap);
			}
		});
	}

	public void setMoving(boolean b) {
		mIsMoving = b;

		invalidate();
	}

	/**
	 * Marker overlay: mAreaMatrix maps the marker bitmap and five points (four corners then the
	 * centre) into view coordinates. draw refreshes mPoints and mContentRect from that matrix on
	 * every frame.
	 */
	public class ManualImg implements MinimapView.ManualArea {

		private Bitmap mAreaBitmap, mControllerBitmap;
		private Paint mPaint, mBorderPaint;
		private Matrix mAreaMatrix;
		/**
		 * Corners are at indices 0-7 in the order top-left, top-right, bottom-right, bottom-left,
		 * and the centre is at 8 and 9.
		 */
		private float[] mOriginPoints, mPoints, mLastPoints;
		private RectF mOriginContentRect, mContentRect;
		private PointF mRight, mLeft;
		private float mWidth, mHeight, mControllerWidth, mControllerHeight, mMinY, mMinX;
		private final float SCREEN_MARGIN = 10;
		private final int BUTTON_PADDING = (int) DisplayHelper.getInstance(getContext()).dpToPx(10);
		/**
		 * Gap between the marker and its drawn border, also kept free at the view edges in the
		 * bounds checks.
		 */
		private final int MARGIN_SELECT_AREA = (int) DisplayHelper.getInstance(getContext()).dpToPx(25);
		private float mScaleSize = 1;

		private ManualImg() {
			mBorderPaint = new Paint();
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setColor(Color.WHITE);
			mBorderPaint.setStrokeWidth(4f);
			mBorderPaint.setStyle(Paint.Style.STROKE);

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);

			mLeft = new PointF();
			mRight = new PointF();
		}

		public void load() {
			if (mAreaBitmap == null) mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_waist_manual);
			mWidth = mAreaBitmap.getWidth();
			mHeight = mAreaBitmap.getHeight();

			if (mControllerBitmap == null) mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noselift_manual_move);
			mControllerWidth = mControllerBitmap.getWidth();
			mControllerHeight = mControllerBitmap.getHeight();

			// Starts at the horizontal screen centre and halfway down the area above the bottom
			// menu, at scale 1.3.
			float startX = CameraAppState.screenSize.x / 2;
			float startY = (CameraAppState.screenSize.y - CameraAppState.bottomMenuHeight) / 2;
			mScaleSize = 1.3f;
			float areaOriginalWidth = mWidth;
			float areaOriginalHeight = mHeight;

			if (mOriginPoints == null) mOriginPoints = new float[]{0, 0, areaOriginalWidth, 0, areaOriginalWidth, areaOriginalHeight, 0, areaOriginalHeight, areaOriginalWidth / 2, areaOriginalHeight / 2};
			if (mOriginContentRect == null) mOriginContentRect = new RectF(0, 0, areaOriginalWidth, areaOriginalHeight);
			if (mPoints == null) mPoints = new float[10];
			if (mLastPoints == null) mLastPoints = new float[10];
			if (mContentRect == null) mContentRect = new RectF();
			if (mAreaMatrix == null) mAreaMatrix = new Matrix();

			setInitScale(mScaleSize);
			setPos(startX, startY, mScaleSize, mScaleSize);
		}

		private void unload() {
			if (mAreaBitmap != null && !mAreaBitmap.isRecycled()) {
				mAreaBitmap.recycle();
				mAreaBitmap = null;
			}

			if (mControllerBitmap != null && !mControllerBitmap.isRecycled()) {
				mControllerBitmap.recycle();
				mControllerBitmap = null;
			}

			mAreaMatrix = null;
			mOriginPoints = null;
			mOriginContentRect = null;
			mPoints = null;
			mLastPoints = null;
			mContentRect = null;
		}

		/**
		 * Translates by the marker's top-left corner once scaled. For a 200-wide marker at ratio
		 * 1.3 and x 540, the offset is 130 and the left edge is 410. Positions that put the marker
		 * more than SCREEN_MARGIN off the display are refused without moving it.
		 */
		private boolean setPos(float x, float y, float mWidthRatio, float mHeightRatio) {

			float widthOffset = (mWidth / 2f) * mWidthRatio;
			float heightOffset = (mHeight / 2f) * mHeightRatio;
			float tempX = x - widthOffset;
			float tempY = y - heightOffset;

			if (tempX > mDisplayWidth - SCREEN_MARGIN) return false;
			else if (x + widthOffset < SCREEN_MARGIN) return false;

			if (tempY > mDisplayHeight - SCREEN_MARGIN) return false;
			else if (y + heightOffset < SCREEN_MARGIN) return false;

			mMinX = tempX;
			mMinY = tempY;
			mAreaMatrix.postTranslate(mMinX, mMinY);
			mAreaMatrix.mapPoints(mPoints);
			return true;
		}

		/**
		 * On a first load mPoints is all zeros, so this scale is taken around the view origin,
		 * before setPos translates.
		 */
		private void setInitScale(float scale) {
			if(scale < MIN_SCALE_SIZE || scale > MAX_SCALE_SIZE) return;

			mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
			mScaleSize = scale;
		}

		/**
		 * One handle move both rotates and scales around the marker centre. The rotation is
		 * applied even when the scale step is then refused.
		 */
		private void setController(MotionEvent ev) {
			float calRot = rotation(ev);

			mAreaMatrix.postRotate(calRot, mPoints[8], mPoints[9]);

			// The reference distance is from the centre to the bottom-right corner pushed out by
			// the margin on both axes, which is about where the handle sits. It uses the points
			// from the last draw.
			float calControllerSize = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);

			float curSize = caculateLength(ev.getX(), ev.getY());

			// This is the absolute difference, so any change in finger distance leads to a scale
			// attempt.
			double diff = Math.sqrt((calControllerSize - curSize) * (calControllerSize - curSize));

			// The ratio of finger distance to handle distance scales the marker. For 165 over 150
			// the factor is 1.1, so a scale of 1.3 becomes 1.43, as long as it stays within
			// MIN_SCALE_SIZE..MAX_SCALE_SIZE.
			if (diff > 0) {
				float calScaleSize = curSize / calControllerSize;
				float scale = mScaleSize * calScaleSize;

				if(scale < MIN_SCALE_SIZE || scale > MAX_SCALE_SIZE) return;

				float[] pointSrc = new float[10];
				Matrix matrixScale = new Matrix(mAreaMatrix);
				matrixScale.postScale(calScaleSize, calScaleSize, mPoints[8], mPoints[9]);
				matrixScale.mapPoints(pointSrc, mOriginPoints);

				// Only the top-left and bottom-right corners, plus the margin, are checked against
				// the view bounds.
				if (pointSrc[0] - MARGIN_SELECT_AREA < 0 ||
						pointSrc[1] - MARGIN_SELECT_AREA < 0 ||
						pointSrc[4] + MARGIN_SELECT_AREA > getWidth() ||
						pointSrc[5] + MARGIN_SELECT_AREA > getHeight()) {
					return;
				}

				mAreaMatrix.postScale(calScaleSize, calScaleSize, mPoints[8], mPoints[9]);
				mScaleSize = scale;
			}
		}

		private float rotation(MotionEvent ev) {
			float curRotation = calculateDegree(mLastPointX, mLastPointY);
			float targetRotation = calculateDegree(ev.getX(), ev.getY());

			// Dividing by 5 damps rotation: a finger that sweeps 10 degrees around the centre
			// turns the marker 2 degrees.
			float resultRotation = (targetRotation - curRotation) / 5;
			return resultRotation;
		}

		private float calculateDegree(float tempPosX, float tempPosY) {

			double deltaX = tempPosX - mPoints[8];
			double deltaY = tempPosY - mPoints[9];

			double radians = Math.atan2(deltaY, deltaX);

			return (float) Math.toDegrees(radians);
		}

		/**
		 * Tests a trial translation on a copy of the matrix, using the same two-corner check as
		 * setController.
		 */
		private boolean isAreaOutOfRange(float x, float y) {
			float[] pointSrc = new float[10];
			Matrix matrixTranslate = new Matrix(mAreaMatrix);
			matrixTranslate.postTranslate(x, y);
			matrixTranslate.mapPoints(pointSrc, mOriginPoints);

			if (pointSrc[0] - MARGIN_SELECT_AREA < 0 ||
					pointSrc[1] - MARGIN_SELECT_AREA < 0 ||
					pointSrc[4] + MARGIN_SELECT_AREA > getWidth() ||
					pointSrc[5] + MARGIN_SELECT_AREA > getHeight()) {
				return true;
			}

			return false;
		}

		private void setMove(float x, float y) {
			mAreaMatrix.postTranslate(x, y);
		}

		/**
		 * The hit box surrounds the handle drawn at the bottom-right of mContentRect, which
		 * drawRect has already pushed out by MARGIN_SELECT_AREA. It is half the handle size plus
		 * BUTTON_PADDING on each side, and mRegionPadding more to the right and below.
		 */
		private boolean isInController(float x, float y) {
			if (mContentRect == null) return false;
			float pointoOfCenterX = mContentRect.right;
			float pointoOfCenterY = mContentRect.bottom;

			float minLeftX = pointoOfCenterX - mControllerWidth / 2 - BUTTON_PADDING;
			float maxbottomY = pointoOfCenterY + mControllerHeight / 2 + BUTTON_PADDING;

			RectF controllerCotentRect = new RectF(minLeftX, pointoOfCenterY - mControllerHeight / 2 - BUTTON_PADDING, pointoOfCenterX + mControllerWidth / 2 + BUTTON_PADDING + mRegionPadding, maxbottomY + mRegionPadding);

			if (controllerCotentRect.contains(x, y)) return true;

			return false;
		}

		private float caculateLength(float x, float y) {
			float dx = x - mPoints[8];
			float dy = y - mPoints[9];

			float resultLength = (float) Math.sqrt(dx * dx + dy * dy);
			return resultLength;
		}

		public void draw(Canvas canvas) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled()) return;
			if (mAreaMatrix == null) return;
			if (mPaint == null) return;

			canvas.save();
			// Recomputing mContentRect here undoes drawRect's growth from the last frame, so
			// onDraw must call draw before drawRect.
			mAreaMatrix.mapPoints(mPoints, mOriginPoints);
			mAreaMatrix.mapRect(mContentRect, mOriginContentRect);
			canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
			canvas.restore();
		}

		/**
		 * Grows mContentRect in place, so the border and handle sit MARGIN_SELECT_AREA outside the
		 * marker, and isInController later tests that grown rectangle.
		 */
		public void drawRect(Canvas canvas) {
			if (mControllerBitmap == null || mControllerBitmap.isRecycled()) return;
			if (mAreaMatrix == null) return;

			mContentRect.left -= MARGIN_SELECT_AREA;
			mContentRect.top -= MARGIN_SELECT_AREA;
			mContentRect.right += MARGIN_SELECT_AREA;
			mContentRect.bottom += MARGIN_SELECT_AREA;
			canvas.drawRect(mContentRect, mBorderPaint);
			canvas.drawBitmap(mControllerBitmap, mContentRect.right - mControllerWidth / 2, mContentRect.bottom - mControllerHeight / 2, null);
		}

		/**
		 * Fades the marker and border paints from 255 to 0 over 200 ms. Nothing here sets the
		 * alpha back.
		 */
		public void startAlphaAnimation() {
			ValueAnimator animator = ValueAnimator.ofInt(255, 0);
			animator.setDuration(200);
			animator.setInterpolator(new DecelerateInterpolator());

			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int alpha = (int) animation.getAnimatedValue();

					mPaint.setAlpha(alpha);
					mBorderPaint.setAlpha(alpha);
					invalidate();
				}
			});

			animator.start();
		}

		/**
		 * Turns the point half a marker size to the right of the centre into bitmap coordinates.
		 * With centre 600, size 100, display left 50 and zoom 2, x is (650-50)/2 = 300. The shift
		 * is horizontal only, and the same PointF is reused on every call.
		 */
		private PointF getLeft() {
			if (mLeft == null || mPoints == null || mAttacher == null) return null;

			mLeft.set(((mPoints[8] + getSize()/2) - mAttacher.getDisplayRect().left) / mAttacher.getScale(), (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale());
			return mLeft;
		}

		private PointF getRight() {
			if (mRight == null || mPoints == null || mAttacher == null) return null;

			mRight.set(((mPoints[8] - getSize()/2) - mAttacher.getDisplayRect().left) / mAttacher.getScale(), (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale());
			return mRight;
		}

		private int getX() {
			if (mPoints != null) return (int) mPoints[8];
			return 0;
		}

		private int getY() {
			if (mPoints != null) return (int) mPoints[9];
			return 0;
		}

		public void drawOnMinimap(Canvas canvas, Paint paint) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled()) return;
			if (mAreaMatrix == null) return;
			if (mPaint == null) return;

			canvas.save();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			canvas.drawBitmap(mAreaBitmap, mAreaMatrix, paint);
			canvas.restore();
		}

		/**
		 * Only x values are used, so rotation makes the result smaller, down to about 0 at 90
		 * degrees.
		 */
		private float getSize() {
			// Half the distance between the mapped bottom-right and bottom-left corners
			if(mPoints != null) return (mPoints[4] - mPoints[6]) / 2;
			return 0;
		}

		public Bitmap getBitmap() {
			return mAreaBitmap;
		}
	}
}
