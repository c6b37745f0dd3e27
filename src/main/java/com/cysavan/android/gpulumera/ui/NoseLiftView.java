/*
 * Lets the user warp the nose area of a photo. A face detector finds the nose and cheeks, and a
 * draggable, resizable marker (NoseManualImg) sits over the nose. NoseLift bends a 21x21 vertex
 * mesh, which onDraw renders with drawBitmapMesh. setData scales the input to the preview size,
 * builds the mesh and starts background detection in LoadData; on success the marker goes to the
 * nose, on failure to the screen centre with a dialog. setProgress converts the marker's current
 * screen position and size into bitmap coordinates and computes the warped mesh for that step,
 * caching it by step in NoseLift's history. saveBitmap repeats the warp on the full-size bitmap,
 * scaled by the size ratio, and renders it through onDraw with mIsSaving set.
 */
package com.cysavan.android.gpulumera.ui;

import com.cysavan.android.gpulumera.edit.beauty.ReshapeFragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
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
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.FaceDetectorWrapper;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * The touch listener, onDraw and the marker all read and write the shared flags below; mIsModified
 * marks a warp shown for the current marker position, and the next press on the view discards it.
 */
public class NoseLiftView extends AppCompatImageView implements ReshapeFragment.ReshapeView {

	/**
	 * The mesh has 20 by 20 cells, so COUNT is 21 * 21 = 441 vertices and each mesh array holds
	 * 882 floats as x,y pairs.
	 */
	private final static int MESH_WIDTH = 20;
	private final static int MESH_HEIGHT = 20;
	private final static int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

	/**
	 * Bounds for the marker's scale factor, checked by setInitScale and setController; they are
	 * public and not final, so callers can change them.
	 */
	public float MAX_SCALE_SIZE = 3.0f;
	public float MIN_SCALE_SIZE = 1.0f;
	/**
	 * Passed to NoseManualImg.load as mScale; load multiplies the marker position by it and
	 * getLeftNose/getRightNose divide by it, so at 1.0 neither changes anything.
	 */
	float m_fScale = 1.0f;

	private Activity mActivity;
	private Bitmap mBitmap, mBitmapOriginal;
	private MinimapView mCrop;

	private Point m_ptLayout;
	private int mWidth, mHeight;
	/**
	 * Preview size as {width, height}; the mesh is built on a bitmap of this size (width raised to
	 * even), and saveBitmap divides the output width by mResizeSize[0] to get its ratio.
	 */
	private int[] mResizeSize;
	private int mRegionPadding;
	private int mDisplayWidth, mDisplayHeight;
	private Paint mNosePaint, mBeautyBitPaint;
	private PhotoViewAttacher mAttacher;
	private RectF mViewRect, mSelectRect;
	private BeautyCallback mCallback;

	private int mMeshWidth, mMeshHeight;
	private int mArraySize;
	private boolean mIsModified;
	private boolean mInController, mIsMoving, mIsAreaMoved, mIsAreaMoving;
	private NoseManualImg mImg;
	private NoseLift mNose;
	private int mIndex;
	private boolean mIsShowOriginal;
	/**
	 * Per-side multipliers fed to the smudge passes; setBalance keeps both at 1 or above.
	 */
	private float mLeftBalance, mRightBalance;
	
	private boolean mIsSaving;
	private boolean mIsDetected;
	private CandyDialog mAlertDialog;
	private PointF m_ptCenter;
	private ProgressBar pb_beauty;
	private Face mCurrentFace;
	private SparseArray<Face> mFaces;
	
	private boolean mIsProcessing;
	private boolean mIsHiding;

	/**
	 * mActivity is set before setData, which hands it to NoseLift, MinimapView and the detector;
	 * the failure dialog is only built through setActivity.
	 */
	public NoseLiftView(Activity activity, Bitmap bitmap, int[] resizeSize, int arraySize, ProgressBar pb_beauty, BeautyCallback mCallback) {
		super(activity);
		this.mActivity = activity;
		m_ptLayout = new Point(resizeSize[0], resizeSize[1]);
		setData(bitmap, resizeSize, arraySize, pb_beauty, mCallback);
		init();
	}

	/**
	 * Layout-inflated views start without a bitmap; setActivity and then setData must be called
	 * before the view can draw the photo or handle marker touches.
	 */
	public NoseLiftView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ptLayout = new Point();
		init();
	}

	public NoseLiftView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_ptLayout = new Point();
		init();
	}

	private void init() {
		initBooleanVariables();
		initPaint();
	}

	public void setActivity(Activity activity) {
		this.mActivity = activity;
		if (this.mActivity != null) {
			initDialog();
		}
	}

	/**
	 * Only the first valid call has any effect: it returns at once once mBitmap exists, or when
	 * bit is null or recycled. Order matters: mBitmap must exist before setSize, whose initSize
	 * reads its size, and before initVetex, which sizes the mesh from it. The PhotoViewAttacher
	 * must exist before the marker reads its display rect. Face detection is started last.
	 */
	public void setData(Bitmap bit, int[] resizeSize, int arraySize, ProgressBar pb_beauty, BeautyCallback mCallback) {
		if (mBitmap != null)
			return;
		if (bit == null || bit.isRecycled())
			return;

		this.mCallback = mCallback;
		this.pb_beauty = pb_beauty;

		mResizeSize = resizeSize;
		// Resized bitmap
		if (bit.getWidth() == resizeSize[0] && bit.getHeight() == resizeSize[1]) {
			mBitmap = bit.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			mBitmap = Bitmap.createScaledBitmap(bit, resizeSize[0] % 2 == 1 ? resizeSize[0] + 1 : resizeSize[0] , resizeSize[1], true);
		}
		// The unscaled input is kept so reset can rebuild the preview from it.
		mBitmapOriginal = bit;

		mNose = new NoseLift(mActivity);
		setSize(resizeSize[0], resizeSize[1]);
		mArraySize = arraySize;
		mNose.initVetex(mBitmap, mArraySize);
		mNose.reset();
		mSelectRect = new RectF();
		mMeshWidth = mNose.getMeshWidth();
		mMeshHeight = mNose.getMeshHeight();
		mAttacher = new PhotoViewAttacher(this);
		setImageBitmap(mBitmap);
		mImg = new NoseManualImg();
		setOnTouchListener(mOnTouchListener);
		mRightBalance = 1;
		mLeftBalance = 1;

		mCrop = new MinimapView(mActivity, resizeSize[0], CameraAppState.screenSize.x);
		initDisplay();

		// Detection runs on mBitmap, the preview-size bitmap, so the detected points are in
		// preview pixels, the same space as the mesh.
		new LoadData().execute();
	}

	/**
	 * Gives the minimap the source bitmap, the marker, the centre to magnify, the current zoom and
	 * the view size; does nothing until setData has built the marker, minimap and attacher.
	 */
	private void setCropView(Bitmap bit, float x, float y) {
		if (mCrop != null && mImg != null && mAttacher != null) {
			mCrop.setBitmap(bit);
			mCrop.setManualAreaBitmap(mImg);
			mCrop.setCenter(x, y);
			mCrop.setScale(mAttacher.getScale());
			mCrop.setPhotoAttacher(mAttacher);
			mCrop.setViewSize(getWidth(), getHeight());
		}
	}

	/**
	 * Splits the balance into two multipliers, at most one of which exceeds 1. Progress 30 gives
	 * 0.3: left 0.7 is clamped to 1 and right becomes 1.3. Progress -20 gives left 1.2, and right
	 * 0.8 is clamped to 1. The cached meshes were made with the old balance, so the history is
	 * cleared and setProgress must recompute the warp.
	 */
	public void setBalance(int progress) {
		mIsModified = true;
		float balance = (progress / 100f);
		mLeftBalance = 1 - balance;
		mRightBalance = 1 + balance;

		if (mLeftBalance < 1) mLeftBalance = 1;
		if (mRightBalance < 1) mRightBalance = 1;

		if (mIsModified) {
			mNose.reset();
		}
		invalidate();
	}

	/**
	 * Stores the layout size and recomputes the offset that would centre mBitmap in it; mBitmap
	 * must already be set.
	 */
	public void setSize(int width, int height) {
		if (m_ptLayout != null) {
			m_ptLayout.set(width, height);
		}
		initSize();
	}

	private void initBooleanVariables() {
		mIsProcessing = false;
		mIsShowOriginal = false;
	}
	
	/**
	 * Built only from setActivity; failedGetFace shows it when face or nose detection fails.
	 */
	private void initDialog () {
		mAlertDialog = new CandyDialog(mActivity);
		mAlertDialog.setDialogType(CustomDialog.AlertType.CUSTOM);
		mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
	}

	/**
	 * Uses integer halves: a 1080x1920 layout with a 1080x1440 bitmap gives a centre offset of (0,
	 * 240).
	 */
	private void initSize() {
		if (m_ptLayout != null) {
			m_ptCenter = new PointF((m_ptLayout.x / 2) - (mBitmap.getWidth() / 2), (m_ptLayout.y / 2) - (mBitmap.getHeight() / 2));
		}
	}
	
	private void initPaint() {
		mNosePaint = new Paint();
		mNosePaint.setAntiAlias(true);
		mNosePaint.setFilterBitmap(true);
		mNosePaint.setColor(Color.WHITE);
		mNosePaint.setStrokeWidth(4.0f);
		mNosePaint.setStyle(Paint.Style.STROKE);

		mBeautyBitPaint = new Paint();
		mBeautyBitPaint.setAntiAlias(true);
		mBeautyBitPaint.setDither(true);
		mBeautyBitPaint.setFilterBitmap(true);
	}

	/**
	 * Draws in two layers. The photo is drawn through the attacher's display matrix so it pans and
	 * zooms, using the cached mesh for the current history step, or drawn flat if that step has
	 * not been computed. The marker and minimap are drawn after a restore, in plain view
	 * coordinates, matching the screen-space points the marker keeps.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) return;
		if (m_ptLayout == null || m_ptCenter == null) return;
		// During a save, saveBitmap temporarily swaps mBitmap, so the null or recycled test does
		// not stop drawing then.
		if (mBitmap == null || mBitmap.isRecycled()) {
			if (!mIsSaving) {
				return;
			}
		}
		if (mNose == null) return;
		canvas.save();

		Matrix matrix = null;
		if (mAttacher != null) {
			matrix = new Matrix();
			mAttacher.getDisplayMatrix(matrix);
		}

		if (mAttacher != null && matrix != null) {
			// While saving, the canvas wraps the output bitmap and the mesh coordinates are
			// already in its pixels, so no zoom matrix is applied.
			if (!mIsSaving)
				canvas.setMatrix(matrix);

			// Shows the scaled photo without the mesh, and the marker is not drawn.
			if (mIsShowOriginal) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
				return;
			}

			// history[0] is the flat grid and later steps are filled by setProgress; a step not
			// yet filled is null, and the plain bitmap is drawn instead.
			if (mNose != null && mNose.getNoseHistory() != null && mNose.getNoseHistory().get(mNose.getCurrentIndex()) != null)
				canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mNose.getNoseHistory().get(mNose.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
			else
				canvas.drawBitmap(mBitmap, 0, 0, null);

			canvas.restore();

			canvas.save();

			if (!mIsSaving) {
				// The marker shows only outside pan mode, and then only in one of three cases:
				// processing is off and mIsAreaMoved is false, a drag is in progress, or no warp
				// is pending (mIsModified false).
				if (!mIsMoving && (mImg != null && !mIsProcessing && !mIsAreaMoved || mImg != null && mIsAreaMoving || mImg != null && !mIsModified))
					mImg.draw(canvas);

				if (mCrop != null)
					mCrop.draw(canvas);
			}

			canvas.restore();
		} else {
			canvas.restore();
			return;
		}
	}

	/**
	 * Handles marker gestures: a press on the resize handle scales the marker, a press elsewhere
	 * drags it, and the minimap magnifies the area while dragging.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While hidden, every event is refused, so neither the marker nor the attacher reacts.
			if (mIsHiding)
				return false;

			if (mViewRect == null)
				mViewRect = new RectF(0, 0, mWidth, mHeight);

			// In pan mode every event goes to the PhotoViewAttacher to pan and zoom the photo, and
			// the marker stays put.
			if (mIsMoving) {
				mAttacher.onTouch(v, event);
				return true;
			}

			float touchX = event.getX();
			float touchY = event.getY();

			switch (event.getAction()) {
				case android.view.MotionEvent.ACTION_DOWN:
					if (mImg == null)
						return false;

					mIsAreaMoving = true;
					// A new press after a warp throws away the cached meshes and shows the flat
					// photo, since the warp belongs to the marker's old position; the caller is
					// told through onRenderDone.
					if (mIsModified) {
						mNose.reset();
						mCallback.onRenderDone();
					}
					mLastPointY = touchY;
					mLastPointX = touchX;

					// The handle hit test uses mPoints from the last draw, so the hit box follows
					// the marker as last painted.
					if (mImg != null && mImg.isInController(touchX, touchY)) {
						mInController = true;
					} else {
						if (mCrop != null && mImg != null && !mInController) {
							setCropView(mBitmap, mImg.getX(), mImg.getY());
							mCrop.show(NoseLiftView.this);
							mCrop.updatePosition(mImg.getX(), mImg.getY());
						}
					}

					break;

				case MotionEvent.ACTION_UP:
					// The minimap is hidden only after drags; a resize never showed it.
					if (mCrop != null && !mInController) {
						mCrop.hide(NoseLiftView.this);
					}

					mIsAreaMoving = false;
					// Clearing mIsModified lets onDraw show the marker again.
					mIsModified = false;
					mInController = false;
					if (mImg != null)
						return true;
					break;

				case MotionEvent.ACTION_MOVE:
					if (mImg == null)
						return false;

					// Deltas are measured from the previous event, not the press, so each move
					// adds a small step. A step of more than 5 px on either axis marks the marker
					// as moved, which lets onDraw hide it while a warp is shown.
					float moveX = touchX - mLastPointX;
					float moveY = touchY - mLastPointY;
					if (Math.abs(moveX) > 5 || Math.abs(moveY) > 5) {
						mIsAreaMoved = true;
					}
					if (mCrop != null) {
						mCrop.updatePosition(mImg.getX(), mImg.getY());
					}
					// A drag that started on the handle rescales about the marker centre. Any
					// other drag translates the marker, but a step that would bring its corners
					// within MARGIN_SELECT_AREA of the view edge is dropped whole.
					if (mInController) {
						mImg.setController(event);
						invalidate();
					} else {
						mInController = false;
						if (mImg != null)
							setCropView(mBitmap, mImg.getX(), mImg.getY());

						if (!mImg.isAreaOutOfRange(moveX, moveY)) {
							mImg.setMove(moveX, moveY);
							invalidate();
						}
					}

					// Updated on every move, refused ones included, so a blocked step is not
					// carried into the next.
					mLastPointX = touchX;
					mLastPointY = touchY;
					return true;
			}

			return true;
		}
	};

	public void setAreaMoved(boolean isAreaMoved) {
		mIsAreaMoved = isAreaMoved;
	}

	/**
	 * progress selects a history step and must lie between 0 and the arraySize given to setData,
	 * since the history holds arraySize + 1 entries. Step n applies n rounds of smudging to the
	 * flat grid, using the marker's current nose points, its nose size and the current zoom. Step
	 * 0 leaves the flat grid, and a step already cached is reused as it is.
	 */
	public void setProgress(int progress) {
		mIsModified = true;
		mIndex = progress;

		if (mNose != null && mImg != null && mBitmap != null && !mBitmap.isRecycled() && mAttacher != null) {
			mNose.processNoseResizing(mBitmap, mIndex, mImg.getLeftNose(), mImg.getRightNose(), mImg.getNoseSize(), mAttacher.getScale(), 1, mLeftBalance, mRightBalance);
		}
		invalidate();
	}

	/**
	 * Returns the mesh to the flat grid and clears every cached step; the photo itself is not
	 * touched.
	 */
	public void clearBitmap() {
		if (mNose != null) {
			mNose.reset();
			invalidate();
		}
	}
	
	public void setProcessingFlag (boolean processing) {
		mIsProcessing = processing;
		invalidate();
	}
	
	/**
	 * With no nose points passed to load, the marker falls back to the screen centre at the
	 * default scale.
	 */
	private void failedGetFace () {
		/// Dialog
		mCurrentFace = null;
		clearBitmap();
		if (mAlertDialog != null) mAlertDialog.show();
		if (mImg != null) mImg.load(null, null, null, m_fScale);
		if (mCallback != null) mCallback.onStop2();
	}

	public void showOriginalBitmap(boolean isShowOriginal) {
		this.mIsShowOriginal = isShowOriginal;
		invalidate();
	}

	/**
	 * Recycles the preview bitmap and the marker bitmaps and drops all references, after which the
	 * null checks in onDraw and setProgress make those calls return without effect.
	 * mBitmapOriginal, received from the caller, is left alone.
	 */
	public void destory() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mImg != null) {
			mImg.unload();
			mImg = null;
		}

		mOnTouchListener = null;
		mAttacher = null;
		mViewRect = null;
		mResizeSize = null;

		m_ptCenter = null;
		m_ptLayout = null;

		if (mFaces != null) {
			mFaces.clear();
			mFaces = null;
		}
		mSelectRect = null;
		mAlertDialog = null;
		mCurrentFace = null;

		mNosePaint = null;
		mBeautyBitPaint = null;

		mCallback = null;

		if (mNose != null) {
			mNose.destory();
			mNose = null;
		}

		pb_beauty = null;
	}

	/**
	 * Rebuilds the preview from the kept original the same way setData does, then reloads the
	 * marker: at the detected nose when NoseLift still holds all three points, otherwise at the
	 * screen centre. Because unload drops the marker's matrix and points, load starts them afresh.
	 * The mesh and its history are not changed.
	 */
	public void reset() {
		if (mBitmapOriginal == null || mBitmapOriginal.isRecycled())
			return;

		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mImg != null) {
			mImg.unload();
		}

		if (mBitmapOriginal.getWidth() == mResizeSize[0] && mBitmapOriginal.getHeight() == mResizeSize[1]) {
			mBitmap = mBitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			mBitmap = Bitmap.createScaledBitmap(mBitmapOriginal, mResizeSize[0] % 2 == 1 ? mResizeSize[0] + 1 : mResizeSize[0], mResizeSize[1], true);
		}
		
		if (mImg != null && mNose != null && mNose.getNose() != null && mNose.getLeftNose() != null && mNose.getRightNose() != null) {
			mImg.load(mNose.getNose(), mNose.getLeftNose(), mNose.getRightNose(), m_fScale);
		} else {
			mImg.load(null, null, null, m_fScale);
		}

		BaseUtil.releaseMemory();
	}

	private float mLastPointX, mLastPointY;

	/**
	 * mDisplayWidth and mDisplayHeight follow the current orientation: a 1080x1920 screen gives
	 * 1080 by 1920 in portrait and 1920 by 1080 in landscape, whichever way screenSize stores it.
	 * setPos uses them to keep the marker on screen.
	 */
	private void initDisplay() {
		mRegionPadding = (int) DisplayHelper.getInstance(getContext()).dpToPx(5);
		mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y) : Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y);
		mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y) : Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y);
		setLayoutSize();
	}

	public void setLayoutSize () {
		// Both specs of 0 mean UNSPECIFIED with size 0, so the measured size is whatever the view
		// asks for on its own; that size becomes mViewRect.
		measure(0, 0);

		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		mViewRect = new RectF(0, 0, mWidth, mHeight);
		invalidate();
	}

	/**
	 * Runs face detection off the main thread; onPostExecute, which runs on the main thread,
	 * places the marker from the result.
	 */
	private class LoadData extends AsyncTask<Void, Void, Void> {
		private boolean mIsAvailablePlayService = true;

		@SuppressLint("LogNotTimber")
		@Override
		protected void onPreExecute() {
			// Play services are checked only when the activity is a CandyActivity. When they are
			// missing, the callback is told to release and given the bitmap size, and the progress
			// bar is not shown.
			if (mActivity != null && mActivity instanceof CandyActivity) {
				if (!((CandyActivity) mActivity).checkPlayServices(false, true)) {
					mIsAvailablePlayService = false;
					if (mCallback != null) {
						mCallback.onRelease();
						if (mCallback != null) mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
					}
					return;
				}
			}

			if (pb_beauty != null) pb_beauty.setVisibility(View.VISIBLE);
		}
    
		@SuppressLint({"NewApi", "LogNotTimber"})
		@Override
		protected Void doInBackground(Void... arg0) {
			// The bitmap check applies only when services were found to be available.
			if (mIsAvailablePlayService && (mBitmap == null || mBitmap.isRecycled())) {
				Logger2.e("FaceDetector : bitmap is null or recycled");
				return null;
			}
			try {
				// Tracking and all landmarks are requested because getNose needs the cheek and
				// nose-base landmarks. Any exception is logged and leaves mFaces unset, which
				// onPostExecute treats as no face.
				FaceDetector detector = new FaceDetector.Builder(mActivity)
						.setTrackingEnabled(true)
						.setLandmarkType(FaceDetector.ALL_LANDMARKS)
			            .build();
				FaceDetectorWrapper wrapper = new FaceDetectorWrapper(detector);
			
				Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
				mFaces = wrapper.detect(frame);
				wrapper.release();
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

			return null;
		}
    
		@SuppressLint({"NewApi", "LogNotTimber"})
		@Override
		protected void onPostExecute(Void result) {
			// Only the first face in the result is used: the marker is placed at its nose base and
			// sized from the widened cheek points.
			if (mFaces != null && mFaces.size() > 0) {
				Logger2.e("Success. Face size : " + mFaces.size());
				mCurrentFace = mFaces.valueAt(0);
				if (mNose != null) {
					mIsDetected = mNose.getNose(mCurrentFace);
					if (!mIsDetected) {
						Logger2.e("Face detected. But nose elements can't detect");
						failedGetFace();
					} else {
						if (mImg != null) {
							mImg.load(mNose.getNose(), mNose.getLeftNose(), mNose.getRightNose(), m_fScale);
							// Setting mIsAreaMoved here lets onDraw hide the marker while a warp
							// is shown, just as after a drag.
							mIsAreaMoved = true;
						}
					}
				}
			} else {
				Logger2.e("Face detect failed");
				failedGetFace();
			}

			if (pb_beauty != null) pb_beauty.setVisibility(View.GONE);

			// The size is reported on success and on failure alike.
			if (mCallback != null) mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());

			invalidate();
		}
	}

	@SuppressLint("NewApi")
	public Single<Bitmap> saveBitmap(Bitmap bit) {
		if (mIsShowOriginal) {
			return null;
		}
		return Single.create(emitter -> {
			if (mBitmap == null || mBitmap.isRecycled() || bit == null || bit.isRecycled() || mResizeSize == null || mAttacher == null || mNose == null || mImg == null) {
				emitter.onError(new Exception("Error : Save error " + mBitmap + " / " + bit + " / " + mResizeSize + " / " + mAttacher + " / " + mNose + " / " + mImg));
				if (pb_beauty != null) pb_beauty.setVisibility(View.GONE);
				return;
			}

			mIsSaving = true;
			mNosePaint = null;

			// Output width over preview width, e.g. 3000 / 1000 = 3; the marker points, the smudge
			// radius and the shift inside smudgeNose are all multiplied by it.
			float ratio = bit.getWidth() / (float) mResizeSize[0];
			BaseUtil.releaseMemory();

			Canvas canvas = new Canvas(bit);

			// Rebuilding the grid at bit's size replaces the preview's mesh and its cached steps,
			// so the step is computed anew rather than read from the history.
			mNose.initVetex(bit, mArraySize);
			mNose.reset();
			mNose.processNoseResizing(bit, mIndex, mImg.getLeftNose(), mImg.getRightNose(), mImg.getNoseSize(), mAttacher.getScale(), ratio, mLeftBalance, mRightBalance);
			// The zoom is reset to 1 only after the marker has been read, so its position and
			// nose size are taken at the zoom the preview showed.
			if (mAttacher != null) mAttacher.setScale(1.0f);

			// Draws through onDraw with mIsSaving set, so the mesh goes onto the output 1:1,
			// without the marker or minimap. A copy of bit stands in for the preview, so the
			// output keeps bit's resolution.
			Bitmap preview = mBitmap;
			Bitmap source = bit.copy(Bitmap.Config.ARGB_8888, false);
			// Clearing bit leaves only what the mesh draws on it.
			bit.eraseColor(Color.TRANSPARENT);
			mBitmap = source;
			// View.draw calls onDraw, which now reads source as mBitmap and draws the mesh for the
			// newly computed step into bit.
			draw(canvas);
			// The preview is put back and the copy freed straight away, so the view draws the
			// preview again.
			mBitmap = preview;
			source.recycle();

			mIsSaving = false;
			emitter.onSuccess(bit);
		});
	}

	/**
	 * Switches between pan mode, where touches zoom the photo and the marker is hidden, and marker
	 * mode.
	 */
	public void setMoving(boolean isMoving) {
		mIsMoving = isMoving;
		invalidate();
	}

	/**
	 * While set, the touch listener refuses all events.
	 */
	public void setHideStatus(boolean isHiding) {
		mIsHiding = isHiding;
	}

	/**
	 * Holds the mesh math: a flat grid of vertices, a history of warped grids indexed by step, and
	 * the nose and cheek points from detection. Steps are filled on demand starting from the flat
	 * grid, so step n never depends on a cached lower step.
	 */
	public static class NoseLift {
		private Context mContext;
		private int mMaxHeight;
		private int mMaxWidth;

		private PointF mLeftCheek;
		private PointF mRightCheek;
		private PointF mLeft;
		private PointF mRight;
		private PointF mNose;

		private float mNoseSize;

		private float[] mMatrixOriginal;
		private float[] mMatrixBeforeMove;
		private float[] mMatrixAfterMove;

		private ArrayList<float[]> mNoseHistory;
		private ArrayList<NoseSmudgeData> mDataHistory;
		private int mCurrentIndex;
		private int mArraySize;

		public NoseLift(Context context) {
			mContext = context;
			mDataHistory = new ArrayList<NoseSmudgeData>();
		}

		/**
		 * Drops the meshes and the history; reset throws on the null history unless initVetex runs
		 * first.
		 */
		public void destory() {
			mMatrixAfterMove = null;
			mMatrixBeforeMove = null;
			mMatrixOriginal = null;
			for (float[] i : mNoseHistory) {
				i = null;
			}
			mNoseHistory = null;

			for (NoseSmudgeData i : mDataHistory) {
				i = null;
			}
			mDataHistory = null;

			mNose = null;
			mLeftCheek = null;
			mRightCheek = null;

			mLeftCheek = null;
			mRightCheek = null;
		}

		/**
		 * Lays out a regular 21x21 grid over the bitmap. Positions use integer division, so for a
		 * 1082-wide bitmap the first inner column lands at 1082 * 1 / 20 = 54, not 54.1. The outer
		 * columns sit exactly at 0 and at the width, which smudgeNose relies on to pin the edges.
		 */
		public void initVetex(Bitmap bit, int arraySize) {
			mMaxWidth = bit.getWidth();
			mMaxHeight = bit.getHeight();
			mArraySize = arraySize;

			final int verts = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
			// These get separate arrays here, but reset later points mMatrixBeforeMove at
			// mMatrixOriginal itself.
			mMatrixBeforeMove = new float[verts * 2];
			mMatrixOriginal = new float[verts * 2];
			mNoseHistory = new ArrayList<float[]>();

			int index = 0;
			for (int y = 0; y <= MESH_HEIGHT; y++) {
				float fy = mMaxHeight * y / MESH_HEIGHT;
				for (int x = 0; x <= MESH_WIDTH; x++) {
					float fx = mMaxWidth * x / MESH_WIDTH;
					setXY(mMatrixBeforeMove, index, fx, fy);
					setXY(mMatrixOriginal, index, fx, fy);
					index += 1;
				}
			}

			resetFaceHistory();
		}

		private void setXY(float[] array, int index, float x, float y) {
			array[index * 2 + 0] = x;
			array[index * 2 + 1] = y;
		}

		/**
		 * Leaves the history as the flat grid at index 0 followed by arraySize null slots;
		 * arraySize 10 gives 11 entries, for steps 0 to 10.
		 */
		private void resetFaceHistory() {
			if (mNoseHistory == null) return;
			mNoseHistory.clear();

			float[] beforeHistory = new float[COUNT * 2];
			System.arraycopy(mMatrixOriginal, 0, beforeHistory, 0, beforeHistory.length);
			mNoseHistory.add(beforeHistory);

			for (int i = 1; i <= mArraySize; i++) {
				mNoseHistory.add(i, null);
			}
		}

		public void setCoords(PointF nose, PointF left, PointF right) {
			this.mNose = nose;
			this.mLeft = left;
			this.mRight = right;
		}

		/**
		 * Works from the detected mLeft and mRight scaled by rw, with a radius of half their
		 * horizontal distance times rw. It returns the mesh for the step, taken from the cache
		 * when already filled. mLeft and mRight must first be set by setCoords or getNose(Face).
		 */
		public float[] processNoseResizing(Bitmap bit, int index, float rw, float lh, float rh) {
			this.mCurrentIndex = index;
			mNoseSize = ((mLeft.x - mRight.x) / 2) * rw;
			int width = bit.getWidth();
			int height = bit.getHeight();

			float nlX = mLeft.x * rw;
			float nlY = mLeft.y * rw;

			float nrX = mRight.x * rw;
			float nrY = mRight.y * rw;

			// Each round runs one pass at each side point, each pass taking the previous output as
			// input, so step n compounds n shifts.
			if (mNoseHistory.get(mCurrentIndex) == null) {
				for (int i = 0; i < mCurrentIndex; i++) {
					mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, width, height, mNoseSize, nlX, nlY, rw, lh, true);
					mMatrixBeforeMove = mMatrixAfterMove;

					mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, width, height, mNoseSize, nrX, nrY, rw, rh, false);
					mMatrixBeforeMove = mMatrixAfterMove;
				}

				// reset
				mMatrixBeforeMove = mMatrixOriginal;

				// The cache gets its own copy, kept apart from mMatrixAfterMove.
				float[] temp = new float[COUNT * 2];
				System.arraycopy(mMatrixAfterMove, 0, temp, 0, temp.length);
				mNoseHistory.set(mCurrentIndex, temp);

			} else if (mNoseHistory.get(mCurrentIndex) != null) {
				return mNoseHistory.get(mCurrentIndex);
			}
			return mMatrixAfterMove;
		}

		/**
		 * Computes and caches step index unless it is already cached. d is the marker's nose size
		 * in screen pixels and s the zoom, so d / s * arg is the radius in target pixels: d 120 at
		 * zoom 2 gives 60 on the preview, and 180 when saving with arg 3. Index 0 holds the flat
		 * grid from the last reset, so for it nothing is done.
		 */
		private void processNoseResizing(Bitmap bit, int index, PointF left, PointF right, float d, float s, float arg, float lh, float rh) {
			this.mCurrentIndex = index;
			if (mNoseHistory.get(mCurrentIndex) == null) {
				int width = bit.getWidth();
				int height = bit.getHeight();

				float distance = d / s * arg;
				float lx = left.x * arg;
				float ly = left.y * arg;

				float rx = right.x * arg;
				float ry = right.y * arg;

				// Each round shifts vertices near the left point in the isLeft direction and those
				// near the right point the opposite way, each pass feeding the next.
				for (int i = 0; i < mCurrentIndex; i++) {
					mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, width, height, distance, lx, ly, arg, rh, true);
					mMatrixBeforeMove = mMatrixAfterMove;

					mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, width, height, distance, rx, ry, arg, lh, false);
					mMatrixBeforeMove = mMatrixAfterMove;
				}

				// reset
				mMatrixBeforeMove = mMatrixOriginal;

				float[] temp = new float[COUNT * 2];
				System.arraycopy(mMatrixAfterMove, 0, temp, 0, temp.length);
				mNoseHistory.set(mCurrentIndex, temp);
			}
		}

		/**
		 * Reads the two cheek landmarks and the nose base, and returns true only when all three
		 * are known. The warp points sit at nose height, each pushed outward past its cheek by
		 * face width / 22, e.g. 20 px for a face 440 px wide.
		 */
		private boolean getNose(Face face) {
			if (face == null) {
				return false;
			}

			for (Landmark landmark : face.getLandmarks()) {
				switch(landmark.getType()) {
					case Landmark.LEFT_CHEEK:
						mLeftCheek = new PointF(landmark.getPosition().x, landmark.getPosition().y);
						break;
					case Landmark.NOSE_BASE:
						mNose = new PointF(landmark.getPosition().x, landmark.getPosition().y);
						break;
					case Landmark.RIGHT_CHEEK:
						mRightCheek = new PointF(landmark.getPosition().x, landmark.getPosition().y);
						break;
					default: break;
				}
			}
			if (mNose != null && mLeftCheek != null && mRightCheek != null) {
				mLeft = new PointF(mLeftCheek.x - (face.getWidth() / 22f), mNose.y);
				mRight = new PointF(mRightCheek.x + (face.getWidth() / 22f), mNose.y);

				return true;
			} else {
				return false;
			}
		}

		/**
		 * Returns a new array, so srcVerts and the flat grid it may alias stay intact. Vertices on
		 * the bitmap border are copied unchanged, which pins the mesh edges. Inside the radius, x
		 * moves by scaleToDisplay((zr + eS) * 0.05 * arg * power), leftward when isLeft and
		 * rightward otherwise; y never changes.
		 */
		private float[] smudgeNose(float[] srcVerts, int size, int w, int h, float radius, float centerX, float centerY, float arg, float power, boolean isLeft) {
			int count = size * 2;
			final float[] ret = new float[count];
			DisplayHelper dh = DisplayHelper.getInstance(mContext);

			for (int i = 0; i < count; i += 2) {
				float x = srcVerts[i + 0];
				float y = srcVerts[i + 1];

				if (x != 0 && y != 0 && x != w && y != h) {
					float ax = Math.abs(centerX - x);
					float ay = Math.abs(centerY - y);
					float distS = (float) Math.sqrt(ax * ax + ay * ay);
					// zr falls from 1 at the centre to 0 at the radius, and eS adds a wave on top.
					// At a quarter radius zr is 0.75 and eS +0.15, giving 0.9; at three quarters
					// zr is 0.25 and eS -0.15, giving 0.1; at the centre eS is about 0, giving 1.
					float zr = (radius - distS) / radius;

					float eS = (float) -Math.sin(2 * zr * Math.PI) * 0.15f;

					// Vertices at or beyond the radius are copied unchanged. With a radius of 0,
					// zr is not finite but this test is false, so nothing moves.
					if (distS < radius) {
						if (isLeft) {
							x -= dh.scaleToDisplay((zr + eS) * 0.05f * arg * power);
							ret[i + 0] = x;
							ret[i + 1] = y;
						} else {
							x += dh.scaleToDisplay((zr + eS) * 0.05f * arg * power);
							ret[i + 0] = x;
							ret[i + 1] = y;
						}
					} else {
						ret[i + 0] = x;
						ret[i + 1] = y;
					}
				} else {
					ret[i + 0] = x;
					ret[i + 1] = y;
				}
			}
			return ret;
		}

		/**
		 * Leaves the history as the flat grid plus arraySize empty slots and points both working
		 * meshes at the flat grid with step 0 current, so onDraw shows the unwarped photo.
		 */
		public void reset() {
			mNoseHistory.clear();

			float[] temp = new float[COUNT * 2];
			System.arraycopy(mMatrixOriginal, 0, temp, 0, temp.length);
			mNoseHistory.add(temp);

			resetFaceHistory();
			mMatrixBeforeMove = mMatrixOriginal;
			mMatrixAfterMove = mMatrixOriginal;
			mCurrentIndex = 0;
		}

		public int getMeshWidth() {
			return MESH_WIDTH;
		}

		public int getMeshHeight() {
			return MESH_HEIGHT;
		}
		public ArrayList<float[]> getNoseHistory() {
			return mNoseHistory;
		}

		public int getCurrentIndex() {
			return this.mCurrentIndex;
		}

		private ArrayList<NoseSmudgeData> getDataHistory() {
			return mDataHistory;
		}

		/**
		 * Appends a record of a step with the two nose points, size and scale; the points are
		 * stored by reference.
		 */
		private void addDataHistory(int index, PointF left, PointF right, float size, float scale) {
			mDataHistory.add(new NoseSmudgeData(index, left, right, size, scale));
		}

		private PointF getNose() {
			return mNose;
		}

		private PointF getLeftNose() {
			return mLeft;
		}

		private PointF getRightNose() {
			return mRight;
		}

		private class NoseSmudgeData {
			private int mIndex;
			private float mSize, mScale;
			private PointF mLeft, mRight;

			public NoseSmudgeData(int index, PointF left, PointF right, float size, float scale) {
				this.mIndex = index;
				this.mLeft = left;
				this.mRight = right;
				this.mSize = size;
				this.mScale = scale;
			}

			public int getIndex() {
				return mIndex;
			}

			public PointF getLeft() {
				return mLeft;
			}

			public PointF getRight() {
				return mRight;
			}

			public float getSize() {
				return mSize;
			}

			public float getScale() {
				return mScale;
			}
		}
	}

	/**
	 * Keeps the marker in view coordinates. mAreaMatrix maps the marker bitmap's corners and
	 * centre, held in mOriginPoints as top-left, top-right, bottom-right, bottom-left and centre,
	 * to screen positions, and draw refreshes mPoints from it. The resize handle sits at the
	 * bottom-right corner offset by MARGIN_SELECT_AREA. getLeftNose and getRightNose turn the
	 * centre into bitmap coordinates.
	 */
	public class NoseManualImg implements MinimapView.ManualArea {
		/**
		 * setPos refuses any position that would leave the marker wholly past this margin beyond
		 * the display edge.
		 */
		private final float SCREEN_MARGIN = 10.0f;
		private final int BUTTON_PADDING = (int) DisplayHelper.getInstance(getContext()).dpToPx(10);
		private final int MARGIN_SELECT_AREA = (int) DisplayHelper.getInstance(getContext()).dpToPx(25);

		private float mWidth, mHeight;
		private float mMinX, mMinY;
		private float mScaleSize = 1.0f, mScale;
		private PointF mLeftNose, mRightNose, mCurrentPoint;

		private float mControllerWidth, mControllerHeight;

		private Bitmap mAreaBitmap;
		private Bitmap mControllerBitmap;
		private Paint mPaint, mBorderPaint;
		private Matrix mAreaMatrix;

		private float[] mOriginPoints;
		private float[] mPoints, mLastPoints;

		private RectF mContentRect, mOriginContentRect;

		private NoseManualImg() {
			mBorderPaint = new Paint();
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setColor(Color.WHITE);
			mBorderPaint.setStrokeWidth(4.0f);
			mBorderPaint.setStyle(Paint.Style.STROKE);

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);

			mLeftNose = new PointF();
			mRightNose = new PointF();
			mCurrentPoint = new PointF();
		}

		/**
		 * Needs the attacher when point is given. A given nose point, in bitmap pixels, is shifted
		 * by the photo's display offset divided by the zoom; without one, the marker goes to the
		 * centre of the screen below the status bar. The scale is the left-right point distance
		 * over the marker width plus 1, e.g. 150 / 300 + 1 = 1.5, or 1.3 without points.
		 */
		public void load(PointF point, PointF left, PointF right, float mScale) {
			if (mAreaBitmap == null) {
				mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noselift_manual);
			}

			mWidth = mAreaBitmap.getWidth();
			mHeight = mAreaBitmap.getHeight();

			if (mControllerBitmap == null) {
				mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noselift_manual_move);
			}
			mControllerWidth = mControllerBitmap.getWidth();
			mControllerHeight = mControllerBitmap.getHeight();

			float sizeX, sizeY;

			if (point == null) {
				sizeX = CameraAppState.screenSize.x / 2;
				sizeY = (CameraAppState.screenSize.y - CameraAppState.statusBarHeight) / 2;
			} else {
				sizeX = (point.x) + mAttacher.getDisplayRect().left / mAttacher.getScale();
				sizeY = (point.y) + mAttacher.getDisplayRect().top / mAttacher.getScale();
			}

			if (left != null && right != null) {
				mScaleSize = (Math.abs(left.x - right.x)) / mAreaBitmap.getWidth() + 1;
			} else {
				mScaleSize = 1.3f;
			}

			this.mScale = mScale;
			float width = mWidth;
			float height = mHeight;

			// The origin points and rect are built once, from the first marker bitmap's size.
			if (mOriginPoints == null) {
				mOriginPoints = new float[] {0, 0, width , 0, width , height , 0, height , width / 2, height / 2 };
			}

			if (mOriginContentRect == null) {
				mOriginContentRect = new RectF(0, 0, width, height);
			}

			if (mPoints == null) mPoints = new float[10];
			if (mLastPoints == null) mLastPoints = new float[10];
			if (mContentRect == null) mContentRect = new RectF();

			if (mAreaMatrix == null) {
				mAreaMatrix = new Matrix();
			}

			// The scale is applied first, about mPoints[8] and mPoints[9], then setPos translates.
			// With a newly created matrix and points, which are all 0, the scaled marker ends up
			// centred on the target.
			setInitScale(mScaleSize);
			setPos(sizeX * mScale, sizeY * mScale, mScaleSize, mScaleSize);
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
		 * Fails without moving when the marker, with w and h as scale factors, would lie wholly
		 * beyond SCREEN_MARGIN outside the display. A marker 200 wide at scale 1.5 centred at x =
		 * -160 has its right edge at -10 and is refused.
		 */
		private boolean setPos(float x, float y, float w, float h) {
			float reqWidth = (mWidth / 2) * w;
			float reqHeight = (mHeight / 2) * h;

			float left = x - reqWidth;
			float top = y - reqHeight;

			if (left > mDisplayWidth - SCREEN_MARGIN || x + reqWidth < SCREEN_MARGIN)
				return false;

			if (top > mDisplayHeight - SCREEN_MARGIN || y + reqHeight < SCREEN_MARGIN)
				return false;

			mMinX = left;
			mMinY = top;

			if (mAreaMatrix != null) {
				// The translation is added to whatever the matrix already holds, and mCurrentPoint
				// records the new top-left.
				mAreaMatrix.postTranslate(mMinX, mMinY);
				mAreaMatrix.mapPoints(mPoints);
			}

			if (mCurrentPoint != null) {
				mCurrentPoint.set(mMinX, mMinY);
			}

			return true;
		}

		/**
		 * Scale factors outside MIN_SCALE_SIZE to MAX_SCALE_SIZE are ignored and leave the matrix
		 * unscaled.
		 */
		private void setInitScale(float scaleSize) {
			if (scaleSize < MIN_SCALE_SIZE) return;
			if (scaleSize > MAX_SCALE_SIZE) return;

			if (mAreaMatrix != null) {
				mAreaMatrix.postScale(scaleSize, scaleSize, mPoints[8], mPoints[9]);
			}
			this.mScaleSize = scaleSize;
		}

		/**
		 * Scales the marker by the ratio of the touch's distance from the marker centre to the
		 * handle's distance: a handle 200 px away and a touch at 250 px give 1.25, so a scale of
		 * 1.3 becomes 1.625. A scale outside MIN_SCALE_SIZE to MAX_SCALE_SIZE is refused, and so
		 * is one that would bring a corner within MARGIN_SELECT_AREA of the view edge, which is
		 * tested on a copy of the matrix first.
		 */
		private void setController(MotionEvent ev) {
			float before = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
			float current = caculateLength(ev.getX(), ev.getY());
			float diffX = (before - current) * (before - current);

			// Returns only when the two distances are equal, as a scale of 1 would change nothing.
			if (Math.sqrt(diffX) <= 0) {
				return;
			}

			float toScale = (current / before);
			float m_fScaleSize = mScaleSize * toScale;
			if (m_fScaleSize < MIN_SCALE_SIZE) return;
			if (m_fScaleSize > MAX_SCALE_SIZE) return;

			float[] checkPointWidth = new float[10];
			Matrix reqMatrix = new Matrix(mAreaMatrix);
			reqMatrix.postScale(toScale, toScale, mPoints[8], mPoints[9]);
			reqMatrix.mapPoints(checkPointWidth, mOriginPoints);

			if (checkPointWidth[0] - MARGIN_SELECT_AREA < 0) {
				return;
			} else if (checkPointWidth[1] - MARGIN_SELECT_AREA < 0) {
				return;
			} else if (checkPointWidth[4] + MARGIN_SELECT_AREA > getWidth()) {
				return;
			} else if (checkPointWidth[5] + MARGIN_SELECT_AREA > getHeight()) {
				return;
			}

			mAreaMatrix.postScale(toScale, toScale, mPoints[8], mPoints[9]);
			mScaleSize = m_fScaleSize;
		}

		/**
		 * Tests the translation on a copy of the matrix, checking the top-left and bottom-right
		 * corners against the view bounds with MARGIN_SELECT_AREA kept free.
		 */
		private boolean isAreaOutOfRange(float x, float y) {
			float[] checkPoint = new float[10];
			Matrix reqMatrix = new Matrix(mAreaMatrix);
			reqMatrix.postTranslate(x, y);
			reqMatrix.mapPoints(checkPoint, mOriginPoints);

			if (checkPoint[0] - MARGIN_SELECT_AREA < 0) {
				return true;
			} else if (checkPoint[1] - MARGIN_SELECT_AREA < 0) {
				return true;
			} else if (checkPoint[4] + MARGIN_SELECT_AREA > getWidth()) {
				return true;
			} else if (checkPoint[5] + MARGIN_SELECT_AREA > getHeight()) {
				return true;
			}

			return false;
		}

		/**
		 * Only the matrix moves here; mPoints, used by getX, getY and the nose getters, catches up
		 * on the next draw.
		 */
		private void setMove(float x, float y) {
			if (mAreaMatrix != null) {
				mAreaMatrix.postTranslate(x, y);
			}

			if (mCurrentPoint != null) {
				mCurrentPoint.set(mCurrentPoint.x + x, mCurrentPoint.y + y);
			}
		}

		/**
		 * The hit box is centred on the handle as drawn and extends half the handle size plus
		 * BUTTON_PADDING each way, with mRegionPadding more to the right and below.
		 */
		private boolean isInController(float x, float y) {
			if (mPoints == null)
				return false;

			float startX = mPoints[4] + MARGIN_SELECT_AREA;
			float startY = mPoints[5] + MARGIN_SELECT_AREA;
			RectF contentRect = new RectF(
				startX - mControllerWidth / 2 - BUTTON_PADDING,
				startY - mControllerHeight / 2 - BUTTON_PADDING,
				startX + mControllerWidth / 2 + BUTTON_PADDING + mRegionPadding,
				startY + mControllerHeight / 2 + BUTTON_PADDING + mRegionPadding);

			if (contentRect.contains(x, y))
				return true;

			return false;
		}

		/**
		 * Distance from the marker centre as last drawn.
		 */
		private float caculateLength(float x, float y) {
			float dx = x - mPoints[8];
			float dy = y - mPoints[9];

			float length = (float) (Math.sqrt((double) (dx * dx + dy * dy)));

			return length;
		}

		public Bitmap getBitmap() {
			return mAreaBitmap;
		}

		/**
		 * Refreshes mPoints and the content rect from the matrix before drawing, which keeps the
		 * hit test and the nose getters current. The border is drawn MARGIN_SELECT_AREA outside
		 * the marker, and the handle is centred on the border's bottom-right corner.
		 */
		public void draw(Canvas canvas) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mContentRect == null || mBorderPaint == null) return;

			canvas.save();

			mAreaMatrix.mapPoints(mPoints, mOriginPoints);
			mAreaMatrix.mapRect(mContentRect, mOriginContentRect);

			canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
			mContentRect.left -= MARGIN_SELECT_AREA;
			mContentRect.top -= MARGIN_SELECT_AREA;
			mContentRect.right += MARGIN_SELECT_AREA;
			mContentRect.bottom += MARGIN_SELECT_AREA;
			
			canvas.drawRect(mContentRect, mBorderPaint);
			canvas.drawBitmap(mControllerBitmap, mPoints[4] + MARGIN_SELECT_AREA - (mControllerWidth / 2), mPoints[5] + MARGIN_SELECT_AREA - (mControllerHeight / 2), mBorderPaint);

			canvas.restore();
		}

		/**
		 * Fades the marker and border paints from 255 to 0 over 200 ms, redrawing the view on each
		 * frame.
		 */
		public void startAlphaAnimation() {
			ValueAnimator va = ValueAnimator.ofInt(0xff, 0);
			va.setDuration(200);
			va.setInterpolator(new DecelerateInterpolator());
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = (Integer) animation.getAnimatedValue();
					mPaint.setAlpha(value);
					mBorderPaint.setAlpha(value);

					invalidate();
				}
			});
			va.start();
		}

		/**
		 * Converts a point half the nose size right of the marker centre into preview-bitmap
		 * pixels: subtract the photo's display offset, divide by the zoom, then by mScale. A
		 * centre x of 500, nose size 120, offset 100 and zoom 2 give (500 + 60 - 100) / 2 = 230.
		 * The same PointF is returned and overwritten on each call.
		 */
		private PointF getLeftNose() {
			if (mLeftNose == null || mPoints == null || mAttacher == null) return null;
			float x = ((mPoints[8] + (getNoseSize() / 2) - mAttacher.getDisplayRect().left) / mAttacher.getScale()) / mScale;
			float y = ((mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale()) / mScale;

			mLeftNose.set(x, y);

			return mLeftNose;
		}

		/**
		 * Mirrors getLeftNose, taking the point half the nose size left of the centre.
		 */
		private PointF getRightNose() {
			if (mRightNose == null || mPoints == null || mAttacher == null)
				return null;

			float x = ((mPoints[8] - (getNoseSize() / 2) - mAttacher.getDisplayRect().left) / mAttacher.getScale()) / mScale;
			float y = ((mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale()) / mScale;

			mRightNose.set(x, y);

			return mRightNose;
		}

		/**
		 * Marker centre as last drawn, truncated to int; 0 before the points exist.
		 */
		private int getX() {
			if (mPoints != null)
				return (int) mPoints[8];
			else
				return 0;
		}
		
		private int getY() {
			if (mPoints != null) 
				return (int) mPoints[9];
			else
				return 0;
		}

		/**
		 * Draws the marker bitmap with its own matrix on the minimap's canvas, turning on
		 * antialiasing and filtering on the paint passed in.
		 */
		public void drawOnMinimap(Canvas canvas, Paint paint) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null) return;

			canvas.save();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			canvas.drawBitmap(mAreaBitmap, mAreaMatrix, paint);

			canvas.restore();
		}

		/**
		 * Drawn marker width, bottom-right x minus bottom-left x, divided by 1.5 and truncated: a
		 * marker 180 px wide gives 120. Returns 0 before the points exist.
		 */
		private float getNoseSize () {
			return (mPoints != null) ? (int) ((mPoints[4] - mPoints[6]) / 1.5) : 0;
		}
	}
}
