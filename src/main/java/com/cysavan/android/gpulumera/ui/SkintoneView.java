/*
 * Lets the user brush a soft skin-tone effect onto a zoomable photo and then apply it to a larger
 * copy of that photo. PhotoViewAttacher provides pinch-zoom and pan, plus the display matrix and
 * scale used both for drawing and for mapping touches into bitmap coordinates. Each finished
 * stroke becomes a blurred white mask. The mask cuts the matching pixels out of the photo, and
 * those pixels are blended back, desaturated and at low alpha, through a multiply, screen or
 * SRC_IN transfer mode into an accumulating merge bitmap. Stroke geometry and paint copies go into
 * a history list, which saveBitmap rescales and replays over a larger source. setData must run
 * before touch handling works, because it creates the bitmaps and the attacher and installs the
 * touch listener.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Single;

import java.util.ArrayList;

public class SkintoneView extends AppCompatImageView {
	/**
	 * Minimum movement, in bitmap pixels, between recorded points once a stroke has started;
	 * smaller moves add nothing to the path.
	 */
	private final float TOUCH_TOLERANCE = 4;
	private int INIT_CIRCLE_SIZE = 15;
	/**
	 * Movement needed before a touch counts as a stroke. setData replaces it with 5dp in pixels,
	 * so a tap or a slight jitter adds no history.
	 */
	private float DRAW_TOLERANCE = (float) 15.0;
	/**
	 * Blur radius of the stroke mask in preview pixels; saveBitmap multiplies it by the size
	 * ratio.
	 */
	private int BLUR = 60;

	private Activity mActivity;
	private BeautyCallback mCallback;

	/**
	 * Working copy of the photo, shown and sampled while editing, at the size given to setData.
	 */
	private Bitmap mBitmap;
	/**
	 * Scratch bitmap the size of mBitmap. It holds only the current stroke's photo pixels, masked
	 * by the blurred stroke, and is recreated on each touch release.
	 */
	private Bitmap mBitmapAfter;
	/**
	 * True only while the first stroke is merged, so doBlend starts from mBitmap instead of the
	 * still empty merge bitmap.
	 */
	private boolean isFirstDrawing = false;

	/**
	 * Brush diameter in screen pixels, set by setProgress. It is divided by the zoom scale to get
	 * the stroke width in bitmap space.
	 */
	private int mWidth;
	/**
	 * Last point added to the current path, in bitmap coordinates.
	 */
	private PointF mPathPoint;

	private PointF mCurrentTouchCoord;
	/**
	 * Touch position in view coordinates, used to place the brush circle.
	 */
	private PointF mCurrentTouchCoordOnScreen;
	private PhotoViewAttacher mAttacher;
	/**
	 * True between touch down and up, so onDraw shows the live stroke.
	 */
	private boolean isDrawPath;
	private Path mPath;
	private Path drawPath;

	private boolean mIsTouchDown;

	private Paint drawPaint;
	private Paint circlePaint;
	private boolean mIsStartDrawing;
	private boolean mIsShowCircle;
	private boolean mIsHiding;
	private boolean mIsShowOriginal;
	private boolean mIsMoving;
	private boolean mIsSaving;

	private CandyDialog mAlertDialog;
	private Paint canvasPaint;
	private Canvas blendingCanvas;
	private Paint blendingPaint;
	/**
	 * Switches doBlend to offscreen merging: the display matrix is skipped, the stroke blend layer
	 * is drawn and the brush circle is left out.
	 */
	private boolean isDrawing = false;
	/**
	 * Accumulated result of all merged strokes. It is null until the first stroke ends, and again
	 * after clearBitmap.
	 */
	private Bitmap bitmapMerge;

	private ProgressBar pb_beauty;

	private boolean isWhiteningMode = false;

	private PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	private PorterDuffXfermode blendingMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

	/**
	 * Snapshot of one finished stroke: copies of the brush paint, of the blend paint with its
	 * transfer mode, and of the path, so saveBitmap can replay it later.
	 */
	private class History {
		private Paint drawPaint;
		private Paint canvasPaint;
		private Path path;

		public History(Paint drawPaint, Paint canvasPaint, Path path){
			this.drawPaint = drawPaint;
			this.canvasPaint = canvasPaint;
			this.path = path;
		}
		public Paint getDrawPaint() {
			return drawPaint;
		}
		public Paint getCanvasPaint() {
			return canvasPaint;
		}
		public Path getPath() {
			return path;
		}
	}

	private ArrayList<History> history = new ArrayList<>();

	public SkintoneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SkintoneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Here setData runs before initView, and the dialog is only created later by setActivity.
	 */
	public SkintoneView(Activity mActivity, Bitmap bitmap, int[] bitmapSize,
						ProgressBar pb_beauty, BeautyCallback mCallback) {
		super(mActivity);
		this.mActivity = mActivity;
		setData(bitmap, bitmapSize, pb_beauty, mCallback);
		initView();
	}

	private void initView() {
		initCanvas();
		initPoints();
		initPaint();
		initPath();
	}

	public void setActivity(Activity mActivity) {
		this.mActivity = mActivity;
		if (mActivity != null) {
			initDialog();
		}
	}

	/**
	 * Only the first usable bitmap is taken. Later calls return early once mBitmap exists, and so
	 * does a null or recycled bitmap. bitmapSize holds the target width and height.
	 */
	public void setData(Bitmap bitmap, int[] bitmapSize, ProgressBar pb_beauty, BeautyCallback mCallback) {
		if(mBitmap != null)
			return;

		if(bitmap == null || bitmap.isRecycled())
			return;

		this.mCallback = mCallback;
		this.pb_beauty = pb_beauty;
		// A matching size keeps a mutable ARGB_8888 copy. Otherwise the photo is scaled, with an
		// odd target width rounded up to even (1081 becomes 1082) and the height used as given.
		if (bitmap.getWidth() == bitmapSize[0] && bitmap.getHeight() == bitmapSize[1]) {
			mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			mBitmap = Bitmap.createScaledBitmap(bitmap, (bitmapSize[0] % 2 == 1 ? bitmapSize[0] + 1 : bitmapSize[0]),
					bitmapSize[1], true);
		}

		mBitmapAfter = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		INIT_CIRCLE_SIZE = DisplayHelper.getInstance(mActivity).dpToPx(INIT_CIRCLE_SIZE);
		mAttacher = new PhotoViewAttacher(this);
		setImageBitmap(mBitmap);
		setOnTouchListener(mOnManualTouchListener);
		this.mCallback.onStop2();
		if (getContext() != null)
			DRAW_TOLERANCE = (float) DisplayHelper.getInstance(getContext()).dpToPx(5);

		// Reports the working bitmap size, which can differ from bitmapSize because of the
		// even-width rounding.
		this.mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
	}

	private void initPath() {
		mPath = new Path();
		drawPath = new Path();
	}

	private void initPoints() {
		mPathPoint = new PointF();
		mCurrentTouchCoord = new PointF();

		if (CameraAppState.screenSize != null) {
			// Starts the brush circle at the center of the area above the bottom inset; a
			// 1080x1920 screen with an inset of 120 gives (540, 900).
			mCurrentTouchCoordOnScreen = new PointF(CameraAppState.screenSize.x / 2, (CameraAppState.screenSize.y - CameraAppState.bottomInset) / 2);
		} else {
			mCurrentTouchCoordOnScreen = new PointF();
		}
	}

	private void initDialog() {
		if (mActivity == null)
			return;
		mAlertDialog = new CandyDialog(mActivity);
		mAlertDialog.setDialogType(CustomDialog.AlertType.CUSTOM);
		mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
	}

	private void initCanvas() {
		blendingCanvas = new Canvas();
	}

	private void initPaint() {
		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setFilterBitmap(true);
		circlePaint.setColor(Color.WHITE);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(5);

		// Blend paint for the stroke layer. Saturation 0.85 slightly desaturates the masked
		// pixels, and the transfer mode decides how they combine with the merge bitmap.
		canvasPaint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0.85f);
		canvasPaint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvasPaint.setXfermode(blendingMode);

		blendingPaint = new Paint();
		// Masked pixels are drawn at alpha 50 of 255, about 20 percent opacity per stroke.
		blendingPaint.setAlpha(50);

		drawPaint = new Paint();
		// The blur softens the stroke edges, which become a feathered mask once doClip applies
		// SRC_IN.
		drawPaint.setMaskFilter(new BlurMaskFilter(BLUR, BlurMaskFilter.Blur.NORMAL));
		drawPaint.setAntiAlias(true);
		drawPaint.setDither(true);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		drawPaint.setColor(Color.WHITE);
		drawPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null || isInEditMode())
			return;

		if (mBitmap == null || mBitmap.isRecycled()) {
			Logger2.e("Bitmap is null or recycled " + mBitmap + " / " + mBitmapAfter);
			return;
		}

		doBlend(canvas, mBitmap, drawPaint, canvasPaint);

	}

	private void doBlend(Canvas canvas, Bitmap bitmap, Paint drawPaint, Paint canvasPaint){
		canvas.save();

		// On screen the canvas follows the attacher's zoom and pan. When merging offscreen, bitmap
		// coordinates are used directly, and while saving the matrix is not applied either.
		if (!isDrawing) {
			Matrix m = null;
			if (mAttacher != null) {
				m = new Matrix();
				mAttacher.getDisplayMatrix(m);
			}

			if (mAttacher == null || m == null) {
				canvas.restore();
				return;
			}

			if (!mIsSaving) {
				canvas.setMatrix(m);
			}
		}

		Bitmap bitmapMerge = bitmap;
		// Uses the accumulated merge as the base once it exists, except during the first stroke's
		// merge, when the untouched photo is the base.
		if(this.bitmapMerge != null && !isFirstDrawing) {
			bitmapMerge = this.bitmapMerge;
		}

		if(mIsShowOriginal){
			canvas.drawBitmap(bitmap, 0, 0, null);
			return;
		} else {
			canvas.drawBitmap(bitmapMerge, 0, 0, null);
		}

		// The base is drawn again inside a layer, so the stroke blend and the live path composite
		// against it before the layer is flattened.
		int layer = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

		canvas.drawBitmap(bitmapMerge, 0, 0, null);

		if(isDrawing){
			// The blend paint's transfer mode takes effect when this layer is restored, mixing the
			// masked stroke pixels into the base below.
			int layer2 = canvas.saveLayer(null, canvasPaint, Canvas.ALL_SAVE_FLAG);
			canvas.drawBitmap(mBitmapAfter, 0, 0, blendingPaint);
			canvas.restoreToCount(layer2);
		}

		// doClip leaves SRC_IN on the brush paint; clearing it lets the live stroke draw as plain
		// white.
		drawPaint.setXfermode(null);
		if (isDrawPath) {
			// The width is divided by zoom because the canvas matrix scales it back up: mWidth 120
			// at scale 2 gives 60 bitmap pixels, shown as 120 on screen.
			drawPaint.setStrokeWidth(mWidth / mAttacher.getScale());
			canvas.drawPath(mPath, drawPaint);
		}

		canvas.restoreToCount(layer);
		canvas.restore();

		// Drawn after restore, in view coordinates. The radius reduces to mWidth / 2: mWidth 120
		// at scale 2 gives 60 / 1 = 60, matching the on-screen stroke at any zoom.
		if (!mIsSaving && !isDrawing &&
				(mIsShowCircle || mIsTouchDown)
				&& mCurrentTouchCoordOnScreen != null) {
			canvas.drawCircle(mCurrentTouchCoordOnScreen.x, mCurrentTouchCoordOnScreen.y,
					(mWidth / mAttacher.getScale()) / ((float) 2.0 / mAttacher.getScale()), circlePaint);
		}
	}

	/**
	 * Draws the blurred path into an empty bitmap, then draws the photo with SRC_IN, so only photo
	 * pixels under the stroke survive, carrying the stroke's soft alpha. The brush paint keeps
	 * SRC_IN afterwards.
	 */
	private void doClip(Canvas canvas, Bitmap bitmap, Path path, Paint drawPaint){
		drawPaint.setXfermode(null);
		canvas.drawPath(path, drawPaint);
		drawPaint.setXfermode(srcInMode);
		canvas.drawBitmap(bitmap, 0, 0, drawPaint);
	}

	/**
	 * Drops all strokes: blanks mBitmapAfter, recycles the merge bitmap so the next stroke starts
	 * from mBitmap, empties history and renews paths and points. mBitmap must already be set.
	 */
	public void reset() {
		clearBitmap();
		history.clear();

		initPoints();
		initPath();
		invalidate();
	}

	/**
	 * Sets the brush diameter to progress + 30 dp, so 0 gives 30 dp. Without an activity, mWidth
	 * keeps its previous value.
	 */
	public void setProgress(int progress) {
		if(mActivity != null)
			mWidth = DisplayHelper.getInstance(mActivity).dpToPx(progress + 30);

		if (mBitmapAfter != null) {
			// If either coordinate of the last point is still 0, the point moves to the bitmap
			// center.
			if (mPathPoint != null && circlePaint != null &&
					(mPathPoint.x == 0 || mPathPoint.y == 0))
				mPathPoint.set(mBitmapAfter.getWidth() / 2, mBitmapAfter.getHeight() / 2);
		}
		invalidate();
	}

	public void clearBitmap() {
		if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
			mBitmapAfter.recycle();
			mBitmapAfter = null;
		}
		// Needs mBitmap to be non-null, so setData must have run.
		mBitmapAfter = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		if (bitmapMerge != null && !bitmapMerge.isRecycled()) {
			bitmapMerge.recycle();
			bitmapMerge = null;
		}
	}

	public void showCircle(boolean isShow) {
		mIsShowCircle = isShow;
		invalidate();
	}

	/**
	 * While shown, onDraw draws only mBitmap and touches pass through. The call is ignored during
	 * a save.
	 */
	public void showOriginalBitmap(boolean isShow) {
		if (mIsSaving)
			return;

		mIsShowOriginal = isShow;
		invalidate();
	}

	/**
	 * While moving, touches go to the attacher for pan and zoom instead of drawing. The call is
	 * ignored during a save.
	 */
	public void setMoving(boolean isMoving){
		if (mIsSaving)
			return;

		mIsMoving = isMoving;
		invalidate();
	}

	/**
	 * Releases bitmaps and detaches touch handling. Afterwards onDraw only logs, because mBitmap
	 * is null.
	 */
	public void destory() {
		setOnTouchListener(null);

		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
			mBitmapAfter.recycle();
			mBitmapAfter = null;
		}

		mOnManualTouchListener = null;
		mAlertDialog = null;

		circlePaint = null;
		mCallback = null;
		pb_beauty = null;

		mAttacher = null;
		mPath = null;
		drawPath = null;
		drawPaint = null;
		mPathPoint = null;
		blendingCanvas = null;
	}

	/**
	 * While hidden, touches are not consumed, so they pass on to other handlers.
	 */
	public void setHideStatus(boolean isHide) {
		mIsHiding = isHide;
	}

	/**
	 * Returns null instead of a Single while the original is shown. Otherwise the work runs on
	 * subscription and leaves mBitmap recycled, with bitmapMerge holding the result at the size of
	 * the given bitmap.
	 */
	public Single<Bitmap> saveBitmap(final Bitmap bitmap) {
		if (mIsShowOriginal)
			return null;

		return Single.create(emitter -> {
			if (mBitmap == null || mBitmap.isRecycled()
					|| mBitmapAfter == null || mBitmapAfter.isRecycled()
					|| bitmap == null || bitmap.isRecycled()
					|| mAttacher == null) {
				emitter.onError(new Exception("Save error : " + mBitmap + " / " + mBitmapAfter + " / " + bitmap));
				if (pb_beauty != null)
					pb_beauty.setVisibility(GONE);
				return;
			}

			// Resetting the zoom and setting mIsSaving makes the view swallow touches and ignore
			// the original and moving toggles until it finishes.
			mAttacher.setScale(1);
			mIsSaving = true;

			// Ratio of output width to preview width, used to scale every stored stroke; 4032 /
			// 1008 gives 4.
			float ratio = (float)bitmap.getWidth() / (float)mBitmap.getWidth();
			if (mBitmap != null && !mBitmap.isRecycled())
				mBitmap.recycle();
			if (bitmapMerge != null && !bitmapMerge.isRecycled()) {
				bitmapMerge.recycle();
				bitmapMerge = null;
			}

			BaseUtil.clearMemory();
			Matrix m = new Matrix();
			RectF rec = new RectF();
			for(int i = 0; i < history.size(); i++){
				Path inPath = history.get(i).getPath();
				Paint dPaint = history.get(i).getDrawPaint();
				if(inPath == null || dPaint == null)
					continue;

				inPath.computeBounds(rec, true);
				// Scaling about the bounds center and then translating by center times (ratio - 1)
				// equals scaling about the origin: center (100, 50) at ratio 4 stays at (100, 50),
				// then moves by (300, 150) to (400, 200). Paths and paints change in place, so
				// history then holds output-sized strokes.
				m.setTranslate(rec.centerX()*ratio - rec.centerX(),rec.centerY()*ratio - rec.centerY());
				m.preScale(ratio, ratio, rec.centerX(), rec.centerY());
				inPath.transform(m);

				dPaint.setMaskFilter(new BlurMaskFilter(BLUR*ratio, BlurMaskFilter.Blur.NORMAL));
				dPaint.setStrokeWidth(dPaint.getStrokeWidth() * ratio);
			}

			// Merging starts from a mutable copy of the full-size source. Each stroke in turn is
			// masked from the source and blended onto it, as on touch release.
			bitmapMerge = bitmap.copy(bitmap.getConfig(), true);
			Canvas canvas = new Canvas(bitmapMerge);

			for(int i = 0; i < history.size(); i++) {
				if(mBitmapAfter != null && !mBitmapAfter.isRecycled()){
					mBitmapAfter.recycle();
					mBitmapAfter = null;
				}
				mBitmapAfter = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

				blendingCanvas = new Canvas();
				blendingCanvas.setBitmap(mBitmapAfter);

				doClip(blendingCanvas, bitmap, history.get(i).getPath(), history.get(i).getDrawPaint());

				// isDrawing makes doBlend skip the display matrix and draw the stroke layer.
				isDrawing = true;
				doBlend(canvas, bitmapMerge, history.get(i).getDrawPaint(), history.get(i).getCanvasPaint());
				isDrawing = false;
			}

			mIsSaving = false;
			emitter.onSuccess(bitmapMerge);

		});
	}

	/**
	 * Eraser uses SRC_IN for the blend paint; turning it off returns to SCREEN or MULTIPLY,
	 * depending on whitening. A stroke keeps the mode that was set when its paint was copied on
	 * release.
	 */
	public void setEraserMode(boolean isEraser){
		blendingMode = new PorterDuffXfermode(isEraser ? PorterDuff.Mode.SRC_IN
				: isWhiteningMode ? PorterDuff.Mode.SCREEN
				: PorterDuff.Mode.MULTIPLY);
		canvasPaint.setXfermode(blendingMode);
	}

	/**
	 * Whitening uses SCREEN to lighten, otherwise MULTIPLY darkens. This also replaces an eraser
	 * mode.
	 */
	public void setWhiteningMode(boolean isWhitening){
		isWhiteningMode = isWhitening;
		blendingMode = new PorterDuffXfermode(isWhitening ? PorterDuff.Mode.SCREEN
				: PorterDuff.Mode.MULTIPLY);
		canvasPaint.setXfermode(blendingMode);
	}

	// 드로잉
	private OnTouchListener mOnManualTouchListener = new OnTouchListener() {

		// A save in progress consumes every touch, while hiding or showing the original declines
		// them.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mIsSaving)
				return true;

			if (mIsHiding)
				return false;

			if (mIsShowOriginal)
				return false;

			// Maps view coordinates into bitmap coordinates: display left 40, scale 2 and x 240
			// give (240 - 40) / 2 = 100.
			float eventX = (event.getX() - mAttacher.getDisplayRect().left) / mAttacher.getScale();
			float eventY = (event.getY() - mAttacher.getDisplayRect().top) / mAttacher.getScale();

			if (mCurrentTouchCoord != null)
				mCurrentTouchCoord.set(eventX, eventY);
			if (mCurrentTouchCoordOnScreen != null)
				mCurrentTouchCoordOnScreen.set(event.getX(), event.getY());

			if(mIsMoving){
				mAttacher.onTouch(v, event);
				return true;
			}

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					showCircle(true);

					if (mPath == null || mPathPoint == null || drawPath == null || mBitmapAfter == null
							|| mBitmapAfter.isRecycled()) {
						Logger2.e("ACTION_DOWN Canvas or Path or Point is null");
						break;
					}
					mIsTouchDown = true;
					isDrawPath = true;
					// drawPath is reset too, so it holds only the stroke begun here.
					mPath.reset();
					mPath.moveTo(eventX, eventY);

					drawPath.reset();

					mPathPoint.set(eventX, eventY);
					invalidate();
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					isDrawPath = false;
					mIsTouchDown = false;

					// A fresh blank mask bitmap is made on every release, even when no stroke is
					// kept.
					if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
						mBitmapAfter.recycle();
					}
					mBitmapAfter = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);

					// Only strokes that moved past DRAW_TOLERANCE are kept, and their last segment
					// runs to the final point.
					if (mIsStartDrawing && drawPaint != null && drawPath != null) {
						mPath.lineTo(mPathPoint.x, mPathPoint.y);
						drawPath.addPath(mPath);

						drawPaint.setStrokeWidth(mWidth / mAttacher.getScale());
						drawPaint.setMaskFilter(new BlurMaskFilter(BLUR, BlurMaskFilter.Blur.NORMAL));
						blendingCanvas.setBitmap(mBitmapAfter);
						// The copies fix this stroke's width, blur and transfer mode in history,
						// even if the live paints change later.
						history.add(new History(new Paint(drawPaint), new Paint(canvasPaint), new Path(drawPath)));
						doClip(blendingCanvas, mBitmap, history.get(history.size()-1).getPath(),
								history.get(history.size()-1).getDrawPaint());

						Canvas canvas = new Canvas();

						// draw renders through onDraw into the merge bitmap with isDrawing set,
						// blending the new stroke onto the previous result. For the first stroke
						// the merge bitmap is created here, with mBitmap as the base.
						isFirstDrawing = (bitmapMerge == null);
						if(isFirstDrawing){
							bitmapMerge = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
						}
						canvas.setBitmap(bitmapMerge);

						isDrawing = true;
						draw(canvas);
						isDrawing = false;
						isFirstDrawing = false;


						if (mCallback != null) {
							mCallback.onRenderDone();
						}
					}
					mIsStartDrawing = false;
					showCircle(false);
					invalidate();
					break;

				case MotionEvent.ACTION_MOVE:
					if (mPathPoint == null || mPath == null)
						break;

					float dx = Math.abs(eventX - mPathPoint.x);
					float dy = Math.abs(eventY - mPathPoint.y);

					// PathPoint와 현재 좌표 차이가 크면 mIsStartDrawing = true;
					if (dx >= DRAW_TOLERANCE || dy >= DRAW_TOLERANCE) {
						mIsStartDrawing = true;
					}

					// Past the start threshold, each point at least TOUCH_TOLERANCE away adds a
					// quadratic segment, using the previous point as control and the midpoint as
					// end, which smooths the line.
					if ((dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) && mIsStartDrawing) {
						mIsTouchDown = false;
						mPath.quadTo(mPathPoint.x, mPathPoint.y, (eventX + mPathPoint.x) / 2, (eventY + mPathPoint.y) / 2);
						mPathPoint.x = eventX;
						mPathPoint.y = eventY;
					}

					invalidate();
					break;
			}
			return true;
		}
	};

	public enum TOGGLE {
		AUTO,
		MANUAL;
	}

}
