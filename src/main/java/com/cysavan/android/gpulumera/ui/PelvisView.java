/*
 * Warps a photo sideways around a movable on-screen marker and draws the result, with pan and zoom
 * handled by a PhotoViewAttacher. The nested Pelvis lays a grid of 20 by 20 cells over the working
 * bitmap. For each strength index it builds a deformed copy by pushing vertices near two anchor
 * points away from each other, and caches it in a history list that onDraw passes to
 * drawBitmapMesh. ManualImg is the marker, a bitmap placed by a Matrix that touches move, rotate
 * and scale, and its centre and width supply the anchors and brush size. setProgress and
 * setBalance change the warp, and a touch after such a change clears the cache. saveBitmap replays
 * the warp at the export bitmap's resolution.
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
import io.reactivex.SingleEmitter;

import java.util.ArrayList;

public class PelvisView extends AppCompatImageView implements ReshapeFragment.ReshapeView {

    private Paint mPaint;
    /**
     * Paint used for the mesh draw, with dithering and bitmap filtering so stretched cells are
     * smoothed.
     */
    private Paint mBeautyBitPaint;
    /**
     * Mutable working copy at mResizeSize, the bitmap the mesh warps; mBitmapOriginal is the
     * caller's bitmap, kept so reset can rebuild this copy, and it is never recycled here.
     */
    private Bitmap mBitmap;
    private Bitmap mBitmapOriginal;
    private Pelvis mPelvis;
    private PhotoViewAttacher mAttacher;
    private PointF mCenterPoint;
    /**
     * Layout size set by setSize; onDraw and setSize also use it as a guard, and destory nulls it.
     */
    private Point mLayoutPoint;
    private RectF mViewRect;
    private int[] mResizeSize;
    private boolean mIsProcessing;
    private boolean mIsShowOriginal;
    private int mDisplayHeight, mDisplayWidth, mRegionPadding;
    /**
     * mIndex is the last strength index given to setProgress, replayed by saveBitmap; mArraySize
     * is the highest index the mesh history has room for.
     */
    private int mWidth, mHeight, mIndex, mArraySize;
    /**
     * Multipliers of at least 1 for the push at each anchor, set by setBalance and passed into
     * every smudge step.
     */
    private float mRightBalance, mLeftBalance;
    /**
     * Touch position from the previous down or move event; rotation measures the angle swept since
     * this point.
     */
    private float mLastPointX, mLastPointY;
    private int mMeshWidth, mMeshHeight;
    private boolean mIsTouchDown, mIsAreaMoved, mInController, mIsAreaMoving;
    private boolean mIsSaving, mIsMoving, mIsHiding;
    private ManualImg mImg;
    private MinimapView mCrop;
    private BeautyCallback mCallback;
    private Activity mActivity;
    /**
     * Set by setProgress and setBalance and cleared on touch up; while it is set, the next touch
     * down discards every cached mesh.
     */
    private boolean mIsModified;

    /**
     * Bounds for the marker's scale factor, checked by setInitScale and setController.
     */
    public float MAX_SCALE_SIZE = 3.0f;
    public float MIN_SCALE_SIZE = .7f;

    /**
     * Leaves the view without image or mesh; setActivity and then setData must follow before it
     * draws or warps anything.
     */
    public PelvisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutPoint = new Point();
        init();
    }

    public PelvisView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLayoutPoint = new Point();
        init();
    }

    /**
     * mActivity is assigned before setData because setData hands it to Pelvis and MinimapView, and
     * mLayoutPoint must exist so setSize inside setData takes effect.
     */
    public PelvisView(Activity activity, Bitmap original, int[] resizeSize, int arraySize, BeautyCallback callback) {
        super(activity);
        mActivity = activity;
        mLayoutPoint = new Point(resizeSize[0], resizeSize[1]);
        setData(original, resizeSize, arraySize, callback);
        init();
    }

    private void init() {
        initBooleanVariables();
        initPaint();
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setData(Bitmap original, int[] resizeSize, int arraySize, BeautyCallback callback) {
        // Only the first call with a usable bitmap does anything; later calls return here and keep
        // the existing mesh and marker.
        if (mBitmap != null) return;
        if (original == null || original.isRecycled()) return;
        if (resizeSize == null) return;

        mCallback = callback;
        mResizeSize = resizeSize;

        // An original already at the target size is copied as a mutable ARGB_8888 bitmap.
        // Otherwise it is scaled, with an odd target width raised by one, so 1079 x 1920 becomes
        // 1080 x 1920. The copy path keeps an odd width.
        if (original.getWidth() == resizeSize[0] && original.getHeight() == resizeSize[1])
            mBitmap = original.copy(Bitmap.Config.ARGB_8888, true);
        else {
            mBitmap = Bitmap.createScaledBitmap(original,
                    (resizeSize[0] % 2 == 1) ? resizeSize[0] + 1 : resizeSize[0], resizeSize[1], true
            );
        }
        mBitmapOriginal = original;

        // Pelvis receives mActivity as its Context; smudge uses it for dpToPx, so an Activity has
        // to be set by this point.
        mPelvis = new Pelvis(mActivity);

        // Runs after mBitmap exists because initSize reads the bitmap's width and height.
        setSize(resizeSize[0], resizeSize[1]);

        mArraySize = arraySize;
        // The grid is built from mBitmap, so every mesh coordinate is a pixel of the working
        // bitmap, not of the view.
        mPelvis.initVetex(mBitmap, mArraySize);
        mPelvis.reset();
        mMeshWidth = mPelvis.getMeshWidth();
        mMeshHeight = mPelvis.getMeshHeight();
        mAttacher = new PhotoViewAttacher(this);
        setImageBitmap(mBitmap);
        mImg = new ManualImg();

        // Registered after the attacher is created, so this listener receives touches in place of
        // the attacher; the attacher only sees events forwarded in moving mode.
        setOnTouchListener(mOnTouchListener);
        mRightBalance = 1.f;
        mLeftBalance = 1.f;

        mCrop = new MinimapView(mActivity, mResizeSize[0], CameraAppState.screenSize.x);
        // Must precede mImg.load: setPos checks the marker's placement against mDisplayWidth and
        // mDisplayHeight, which initDisplay fills, and the measured mWidth and mHeight reported
        // below come from here too.
        initDisplay();
        mImg.load();
        mCallback.onSizeChanged(mWidth, mHeight);
    }

    /**
     * Gives the minimap the photo, the marker, the point to centre on and the current zoom so it
     * can draw a magnified view around the marker; it does nothing until setData has built the
     * minimap, marker and attacher.
     */
    private void setCropView(Bitmap bitmap, float px, float py) {
        if (mCrop == null || mImg == null || mAttacher == null) return;
        mCrop.setBitmap(bitmap);
        mCrop.setManualAreaBitmap(mImg);
        mCrop.setPosition(px, py);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setPhotoAttacher(mAttacher);
        mCrop.setViewSize(getWidth(), getHeight());
    }

    /**
     * progress is read as hundredths, and only one side ever rises above 1. At 30, left becomes
     * 0.7 and is clamped to 1 while right is 1.3. At -30, left is 1.3 and right is clamped to 1.
     */
    public void setBalance(int progress) {
        mIsModified = true;
        float value = (float) progress / 100.0f;

        mLeftBalance = 1.f - value;
        mRightBalance = 1.f + value;

        if (mLeftBalance <= 1.f) mLeftBalance = 1.f;
        if (mRightBalance <= 1.f) mRightBalance = 1.f;

        // mIsModified was set just above, so the cache is always cleared here and the next
        // setProgress recomputes with the new balance.
        if (mIsModified) {
            mPelvis.reset();
        }
        invalidate();
    }

    public void setSize(int width, int height) {
        if (mLayoutPoint != null) {
            mLayoutPoint.set(width, height);
            initSize();
        }
    }

    private void initBooleanVariables() {
        mIsProcessing = false;
        mIsShowOriginal = false;
    }

    /**
     * Offset that would centre the bitmap in the layout, using integer division; a 1080 x 1920
     * layout with a 1080 x 1440 bitmap gives (0, 240). onDraw only checks that it exists.
     */
    private void initSize() {
        if (mLayoutPoint != null) {
            mCenterPoint = new PointF(
                    mLayoutPoint.x / 2 - mBitmap.getWidth() / 2,
                    mLayoutPoint.y / 2 - mBitmap.getHeight() / 2
            );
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
        // During a save mBitmap is swapped for a copy of the export bitmap, so the flag lets
        // drawing proceed past this check.
        if ((mBitmap == null || mBitmap.isRecycled()) && !mIsSaving) return;
        if (mPelvis == null) return;

        canvas.save();

        Matrix suppMatrix = mAttacher != null ? new Matrix() : null;
        if (mAttacher != null) mAttacher.getDisplayMatrix(suppMatrix);

        if (mAttacher == null || suppMatrix == null) {
            canvas.restore();
            return;
        }

        // When saving, the canvas wraps the export bitmap, so no display matrix is applied and the
        // mesh lands on bitmap pixels one to one.
        if (!mIsSaving) canvas.setMatrix(suppMatrix);

        if (mIsShowOriginal) {
            // Shows the unwarped working bitmap only; the marker and minimap are not drawn in this
            // mode.
            canvas.drawBitmap(mBitmap, 0, 0, null);
            return;
        }

        // A null slot means no mesh has been computed for the current index, so the bitmap is
        // drawn undeformed.
        if (mPelvis == null || mPelvis.getHistory() == null || mPelvis.getHistory().get(mPelvis.getCurrentIndex()) == null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        } else {
            // The 20 x 20 cell grid supplies 441 vertices, 882 floats, read from offset 0 with no
            // colour array.
            canvas.drawBitmapMesh(
                    mBitmap, mMeshWidth, mMeshHeight,
                    mPelvis.getHistory().get(mPelvis.getCurrentIndex()),
                    0, null, 0, mBeautyBitPaint
            );
        }

        canvas.restore();

        // The marker and minimap are drawn after the restore, in plain view coordinates, because
        // their positions are screen positions and not bitmap pixels.
        canvas.save();

        if (!mIsSaving) {
            if (!mIsMoving) {
                // By operator precedence, the marker shows in three cases: while idle and not yet
                // dragged, during any touch, or when no unapplied change is pending.
                if (mImg != null && (!mIsProcessing && !mIsAreaMoved) || (mImg != null && mIsAreaMoving) || (mImg != null && !mIsModified)) {
                    mImg.draw(canvas);
                    mImg.drawRect(canvas);
                }
            }
            if (mCrop != null) mCrop.draw(canvas);
        }

        canvas.restore();
    }

    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while hidden or showing the original lets the events pass to other
            // handlers.
            if (mIsHiding) return false;
            if (mIsShowOriginal) return false;
            if (mViewRect == null) mViewRect = new RectF(0, 0, mWidth, mHeight);
            // Moving mode hands every event to the attacher for pan and zoom, and the marker stays
            // still.
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
                return true;
            }
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mImg == null) return false;
                    mIsAreaMoving = true;
                    // A pending change is dropped as the user grabs the marker, so the warp
                    // disappears while it is repositioned, and the callback is told.
                    if (mIsModified) {
                        mPelvis.reset();
                        mCallback.onRenderDone();
                    }
                    mLastPointY = y;
                    mLastPointX = x;
                    // The hit test uses mContentRect as drawRect last enlarged it, so it matches
                    // the handle seen on screen.
                    if (mImg != null && mImg.isInController(x, y)) {
                        mInController = true;
                    } else if (mCrop != null && mImg != null && !mInController) {
                        setCropView(mBitmap, mImg.getX(), mImg.getY());
                        mIsTouchDown = true;
                        mCrop.attachTo(PelvisView.this);
                        mCrop.setCenter(mImg.getX(), mImg.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mCrop != null && !mInController) mCrop.detachFrom(PelvisView.this);
                    mInController = false;
                    mIsAreaMoving = false;
                    // Clearing mIsModified means the next touch down keeps the cache unless
                    // setProgress or setBalance runs again first.
                    mIsModified = false;
                    mIsTouchDown = false;
                    if (mImg != null) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mImg == null) return false;
                    float disX = event.getX() - mLastPointX;
                    float disY = event.getY() - mLastPointY;
                    // Compares one event's delta with 5 pixels, so moves of 3 and 4 pixels do not
                    // count but 6 does; once set, the flag stays until setAreaMoved(false).
                    if (Math.abs(disX) > 5 || Math.abs(disY) > 5) mIsAreaMoved = true;
                    if (mCrop != null) mCrop.setCenter(mImg.getX(), mImg.getY());
                    if (mInController) {
                        // Dragging the handle rotates and scales the marker about its centre.
                        mImg.setController(event);
                        invalidate();
                        mLastPointX = x;
                        mLastPointY = y;
                        return true;

                    } else {
                        mInController = false;
                        if (mImg != null) {
                            setCropView(mBitmap, mImg.getX(), mImg.getY());
                        }
                        // A move that would push the marker past the view edges is dropped. The
                        // last point is still updated below, so the rejected delta is not carried
                        // into the next event.
                        if (!mImg.isAreaOutOfRange(disX, disY)) {
                            mImg.setMove(disX, disY);
                            invalidate();
                        }
                    }

                    mLastPointX = x;
                    mLastPointY = y;
                    return true;
            }
            return true;
        }
    };

    /**
     * index must lie between 0 and the arraySize given to setData, because the history has exactly
     * that many slots after slot 0. The marker's screen width becomes the brush, divided by the
     * current zoom so it is in bitmap pixels, and factor 1 keeps working-bitmap scale.
     */
    public void setProgress(final int index) {
        if (mPelvis == null)
            return;
        mIsModified = true;
        mIndex = index;
        mPelvis.processResizing(mBitmap, mIndex,
                mImg.getLeft(),
                mImg.getRight(),
                mImg.getSize(),
                mAttacher.getScale(),
                1.f,
                mLeftBalance,
                mRightBalance
        );
        invalidate();
    }

    /**
     * Returns to the undeformed slot 0 and empties the cache.
     */
    public void clearBitmap() {
        if (mPelvis == null)
            return;
        mPelvis.reset();
        invalidate();
    }

    public void setProcessingFlag(boolean enable) {
        mIsProcessing = enable;
        invalidate();
    }

    public void showOriginalBitmap(boolean show) {
        mIsShowOriginal = show;
        invalidate();
    }

    public void setAreaMoved(boolean moved) {
        mIsAreaMoved = moved;
    }

    /**
     * Releases the working bitmap, marker bitmaps and mesh and nulls the fields; mBitmapOriginal
     * is not recycled, and after this the view no longer draws.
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
        mViewRect = null;
        mResizeSize = null;
        mCenterPoint = null;
        mLayoutPoint = null;
        mPaint = null;
        mBeautyBitPaint = null;
        mCallback = null;

        if (mPelvis != null) {
            mPelvis.destory();
            mPelvis = null;
        }

        mAttacher = null;
    }

    /**
     * Rebuilds the working bitmap from the original the same way setData does and reloads the
     * marker, which puts it back at the screen centre at scale 1.3.
     */
    public void reset() {
        if (mBitmapOriginal == null || mBitmapOriginal.isRecycled()) return;

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mImg != null) {
            mImg.unload();
        }

        if (mBitmapOriginal.getWidth() == mResizeSize[0] && mBitmapOriginal.getHeight() == mResizeSize[1])
            mBitmap = mBitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
        else {
            mBitmap = Bitmap.createScaledBitmap(mBitmapOriginal,
                    (mResizeSize[0] % 2 == 1) ? mResizeSize[0] + 1 : mResizeSize[0], mResizeSize[1], true
            );
        }

        if (mImg != null) {
            mImg.load();
        }

        BaseUtil.gc();
    }

    /**
     * Keeps the vertex grid and the per-index cache of deformed grids that onDraw reads through
     * getHistory and getCurrentIndex.
     */
    public static class Pelvis {

        private int mMaxWidth, mMaxHeight;
        private final int MESH_WIDTH = 20;
        private final int MESH_HEIGHT = 20;
        /**
         * 21 x 21 = 441 vertices, two floats each in every mesh array.
         */
        private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

        private float[] mMatrixAfterMove, mMatrixBeforeMove, mMatrixOriginal;
        private ArrayList<SmudgeData> mDataHistory;
        /**
         * Slot 0 holds the undeformed grid; slots 1 to mArraySize are null until processResizing
         * computes that index.
         */
        private ArrayList<float[]> mHistory;
        private int mArraySize;
        private int mCurrentIndex;
        private Context mContext;

        public Pelvis(Context context) {
            mContext = context;
            mDataHistory = new ArrayList<SmudgeData>();
        }

        public void destory() {
            mMatrixAfterMove = null;
            mMatrixBeforeMove = null;
            mMatrixOriginal = null;
            for (float[] item : mHistory) {
                item = null;
            }
            mHistory = null;

            for (SmudgeData item : mDataHistory) {
                item = null;
            }
            mDataHistory = null;
        }

        /**
         * Lays the grid over the given bitmap and resets the cache; saveBitmap calls it again with
         * the export bitmap, so the mesh follows whichever bitmap was passed last.
         */
        public void initVetex(Bitmap bitmap, int arraySize) {
            mMaxWidth = bitmap.getWidth();
            mMaxHeight = bitmap.getHeight();
            mArraySize = arraySize;

            int index = 0;
            mMatrixBeforeMove = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
            mMatrixOriginal = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
            mHistory = new ArrayList<float[]>();

            for (int h = 0; h <= MESH_HEIGHT; h++) {
                // Integer division before the float conversion, so a height of 1001 gives rows at
                // 0, 50, 100 and so on. The last row is still exactly 1001, and smudge relies on
                // that to pin the edges.
                float fy = mMaxHeight * h / MESH_HEIGHT;
                for (int w = 0; w <= MESH_WIDTH; w++) {
                    float fx = mMaxWidth * w / MESH_WIDTH;
                    setXY(mMatrixBeforeMove, index, fx, fy);   //Save to matrix
                    setXY(mMatrixOriginal, index, fx, fy);
                    index++;
                }
            }
            resetFaceHistory();
        }

        /**
         * Vertex n occupies verts[2n] for x and verts[2n+1] for y, the layout drawBitmapMesh
         * expects.
         */
        private void setXY(float[] verts, int index, float x, float y) {
            verts[(index * 2) + 0] = x;
            verts[(index * 2) + 1] = y;
        }

        /**
         * Leaves mArraySize + 1 entries, for example 11 when mArraySize is 10: a copy of the
         * undeformed grid followed by empty slots.
         */
        private void resetFaceHistory() {
            if (mHistory == null) return;
            mHistory.clear();

            float[] f = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
            System.arraycopy(mMatrixOriginal, 0, f, 0, f.length);
            mHistory.add(f);

            for (int i = 1; i <= mArraySize; i++) {
                mHistory.add(i, null);
            }
        }

        /**
         * Computes the mesh for index only on a cache miss. The index is also stored as current,
         * so onDraw draws this slot from then on.
         */
        private void processResizing(Bitmap bitmap, final int index,
                                     PointF from,
                                     PointF to,
                                     float brushSize,
                                     float brushScale,
                                     float factor,
                                     float leftBalance,
                                     float rightBalance
        ) {
            mCurrentIndex = index;
            if (mHistory.get(mCurrentIndex) == null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                // The brush and both anchors are multiplied by factor, 1 for the preview or the
                // export-to-working width ratio when saving, so the warp keeps its proportions at
                // any resolution.
                float size = (brushSize / brushScale) * factor;
                float fromPointX = from.x * factor;
                float fromPointY = from.y * factor;
                float toPointX = to.x * factor;
                float toPointY = to.y * factor;

                // Each pass pushes once at each anchor, the second push working on the first's
                // output, so index 3 runs six smudge calls. Later passes measure distance from
                // vertices already moved, so strength does not grow exactly linearly.
                for (int i = 0; i < mCurrentIndex; i++) {
                    mMatrixAfterMove = smudge(mMatrixBeforeMove, COUNT, width, height, size, fromPointX, fromPointY, factor, leftBalance, rightBalance, true);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudge(mMatrixBeforeMove, COUNT, width, height, size, toPointX, toPointY, factor, leftBalance, rightBalance, false);
                    mMatrixBeforeMove = mMatrixAfterMove;
                }

                // The next computation starts from the undeformed grid again. smudge never writes
                // into its input array, so mMatrixOriginal stays untouched.
                mMatrixBeforeMove = mMatrixOriginal;
                float[] f = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
                System.arraycopy(mMatrixAfterMove, 0, f, 0, f.length);
                mHistory.set(mCurrentIndex, f);
            }
        }

        private float[] smudge(float[] verts,
                               int count, int maxX, int maxY,
                               float size,
                               float touchX, float touchY,
                               float factor, float leftBalance, float rightBalance, boolean isLeft) {
            // The affected radius is the brush size divided by 1.7, so a 170-pixel brush reaches
            // 100 pixels from the anchor.
            float rad = (float) (size / 1.7);   //Caculate radius 1.7
            float[] v = new float[count * 2];

            for (int i = 0; i < count * 2; i = i + 2) {
                float x = verts[i + 0];
                float y = verts[i + 1];

                // Border vertices stay fixed so the image edges do not move; the exact comparison
                // works because initVetex places the outer rows and columns at exactly 0 and the
                // bitmap size.
                if (x == 0 || y == 0 || x == maxX || y == maxY) {
                    v[i + 0] = x;
                    v[i + 1] = y;

                } else {
                    float dis = (float) Math.sqrt((Math.abs(touchX - x) * Math.abs(touchX - x)) + (Math.abs(touchY - y) * Math.abs(touchY - y)));
                    // 1 at the anchor, falling to 0 at the radius, and negative outside it, where
                    // no push is applied.
                    float curv = (rad - dis) / rad;
                    // A small sine term reshapes the falloff: at curv 0.25 it is -0.15, giving
                    // 0.1, while at curv 0.5 and 1 it is 0.
                    float wave = (float) (-0.15 * Math.sin(curv * 2 * Math.PI));

                    // The first anchor pushes vertices toward larger x, scaled by rightBalance,
                    // and the second toward smaller x, scaled by leftBalance. At the anchor
                    // itself, with factor and balance at 1, the step is dpToPx(0.05).
                    if (dis < rad) {
                        if (isLeft) {
                            v[i + 0] = x + DisplayHelper.getInstance(mContext).dpToPx(0.05f * factor * (curv + wave) * rightBalance);
                            v[i + 1] = y;
                        } else {
                            v[i + 0] = x - DisplayHelper.getInstance(mContext).dpToPx(0.05f * factor * (curv + wave) * leftBalance);
                            v[i + 1] = y;
                        }

                    } else {
                        v[i + 0] = x;
                        v[i + 1] = y;
                    }
                }
            }
            return v;
        }

        public void reset() {
            mHistory.clear();
            float f[] = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
            System.arraycopy(mMatrixOriginal, 0, f, 0, f.length);
            mHistory.add(f);
            resetFaceHistory();
            // Both working references point at the undeformed grid, so the next processResizing
            // starts from it.
            mMatrixAfterMove = mMatrixBeforeMove = mMatrixOriginal;
            mCurrentIndex = 0;
        }

        public int getMeshWidth() {
            return MESH_WIDTH;
        }

        public int getMeshHeight() {
            return MESH_HEIGHT;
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

        /**
         * Holds one step's index, anchor points, size and scale as handed to addDataHistory.
         */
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
     * The draggable marker. Its Matrix maps the marker bitmap onto the screen, and the points it
     * maps give the centre and width that setProgress and saveBitmap turn into anchors.
     */
    public class ManualImg implements MinimapView.ManualArea {
        /**
         * Unscaled corners in the order top-left, top-right, bottom-right, bottom-left, then the
         * centre; mPoints holds the same ten values mapped through mAreaMatrix, with indices 8 and
         * 9 the centre used as pivot.
         */
        private float[] mOriginPoints;
        private float[] mPoints;
        private float[] mLastPoints;
        /**
         * Screen bounds of the marker, recomputed by draw and then enlarged by drawRect;
         * isInController reads the enlarged version.
         */
        private RectF mContentRect;
        private Matrix mAreaMatrix;
        private Bitmap mAreaBitmap;
        private Bitmap mControllerBitmap;
        private float mControllerWidth, mControllerHeight;

        private RectF mOriginContentRect;
        private float mWidth, mHeight;
        private float mMinX, mMinY;
        private final float SCREEN_MARGIN = 10f;
        private final int BUTTON_PADDING = (int) DisplayHelper.getInstance(PelvisView.this.getContext()).dpToPx(10);
        private final int MARGIN_SELECT_AREA = (int) DisplayHelper.getInstance(PelvisView.this.getContext()).dpToPx(25);
        private Paint mPaint;
        private Paint mBorderPaint;
        private float mScaleSize = 1.f;

        private PointF mLeft;
        private PointF mRight;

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
            if (mAreaBitmap == null) {
                // Decoded only when absent; unload nulls both bitmaps, so a later load decodes
                // them again.
                mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_pelvis_manual);
            }

            mWidth = mAreaBitmap.getWidth();
            mHeight = mAreaBitmap.getHeight();
            if (mControllerBitmap == null) {
                mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noselift_manual_move);
            }
            mControllerWidth = mControllerBitmap.getWidth();
            mControllerHeight = mControllerBitmap.getHeight();

            // The centre of the screen, leaving out the status bar height, is where the marker
            // starts.
            float x = CameraAppState.screenSize.x / 2;
            float y = (CameraAppState.screenSize.y - CameraAppState.statusBarHeight) / 2;

            mScaleSize = 1.3f;

            float w = mWidth;
            float h = mHeight;

            if (mOriginPoints == null) {
                mOriginPoints = new float[]{0, 0, w, 0, w, h, 0, h, w / 2, h / 2};
            }

            if (mOriginContentRect == null) {
                mOriginContentRect = new RectF(0, 0, w, h);
            }

            if (mPoints == null) {
                mPoints = new float[10];
            }

            if (mLastPoints == null) {
                mLastPoints = new float[10];
            }

            if (mContentRect == null) {
                mContentRect = new RectF();
            }

            if (mAreaMatrix == null) {
                mAreaMatrix = new Matrix();
            }

            // On a fresh load mPoints is all zeros, so the scale pivots at the origin. setPos then
            // moves the scaled top-left so the centre lands on (x, y).
            setInitScale(mScaleSize);
            setPos(x, y, mScaleSize, mScaleSize);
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
         * Translates the matrix so the marker, already scaled, is centred on (px, py). With a
         * width of 200 at scale 1.3 the left edge goes to px - 130. It returns false and leaves
         * the matrix unmoved only when the marker would lie entirely beyond the 10-pixel screen
         * margin.
         */
        private boolean setPos(float px, float py, float scaleX, float scaleY) {
            float marginX = (mWidth / 2) * scaleX;
            float marginY = (mHeight / 2) * scaleY;
            float newX = px - marginX;
            float newY = py - marginY;
            if (newX > (mDisplayWidth - SCREEN_MARGIN) || px + marginX < SCREEN_MARGIN || newY > (mDisplayHeight - SCREEN_MARGIN) || py + marginY < SCREEN_MARGIN) {
                return false;
            }
            mMinX = newX;
            mMinY = newY;
            mAreaMatrix.postTranslate(mMinX, mMinY);
            // Maps mPoints in place, not from mOriginPoints, so the centre values stay stale until
            // the next draw refreshes them.
            mAreaMatrix.mapPoints(mPoints);
            return true;
        }

        /**
         * Scales below 0.7 or above 3 are ignored and leave both the matrix and mScaleSize as they
         * were.
         */
        private void setInitScale(float scale) {
            if (!(scale >= MIN_SCALE_SIZE && scale <= MAX_SCALE_SIZE))
                return;
            mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
            mScaleSize = scale;
        }

        /**
         * Rotation is applied first and always. The scale follows only when it passes both the
         * size and the view-bounds checks.
         */
        private void setController(MotionEvent event) {
            // Rotation
            float degrees = rotation(event);
            mAreaMatrix.postRotate(degrees, mPoints[8], mPoints[9]);

            // Scale
            float or = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
            float cur = caculateLength(event.getX(), event.getY());
            float scale;

            if (Math.sqrt((or - cur) * (or - cur)) > 0) {
                scale = cur / or;
                float newSize = mScaleSize * scale;
                if (newSize < MIN_SCALE_SIZE || newSize > MAX_SCALE_SIZE)
                    return;

                // The scale is tried on a copy of the matrix, and the top-left and bottom-right
                // corners plus the margin must stay inside the view or the scale is skipped.
                float[] scaledPoints = new float[10];
                Matrix scaleMatrix = new Matrix(mAreaMatrix);
                scaleMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                scaleMatrix.mapPoints(scaledPoints, mOriginPoints);
                if (scaledPoints[0] - MARGIN_SELECT_AREA < 0 ||
                        scaledPoints[1] - MARGIN_SELECT_AREA < 0 ||
                        scaledPoints[4] + MARGIN_SELECT_AREA > PelvisView.this.getWidth() ||
                        scaledPoints[5] + MARGIN_SELECT_AREA > PelvisView.this.getHeight()
                        ) {
                    return;
                }
                mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                mScaleSize = newSize;
            }
        }

        private float rotation(MotionEvent event) {
            // Both angles are measured about the marker's centre, from the previous and current
            // touch positions.
            float originDegree = calculateDegree(mLastPointX, mLastPointY);
            float nowDegree = calculateDegree(event.getX(), event.getY());
            // The angle change is divided by 5 to damp it, so a 50 degree swing rotates the area
            // by 10 degrees for each move event. A drag across the line left of the centre, where
            // atan2 jumps between 180 and -180, is taken the short way round.
            float delta = nowDegree - originDegree;
            if (delta > 180f) delta -= 360f;
            else if (delta < -180f) delta += 360f;
            return delta / 5f;
        }

        /**
         * atan2 returns -180 to 180 degrees, with 0 pointing right and positive angles turning
         * downward, since screen y grows downward.
         */
        private float calculateDegree(float x, float y) {
            double delta_x = x - mPoints[8];
            double delta_y = y - mPoints[9];
            double radians = Math.atan2(delta_y, delta_x);
            return (float) Math.toDegrees(radians);
        }

        /**
         * Tests the translation on a copy of the matrix; it reports out of range when the top-left
         * corner less the margin falls off the top or left, or the bottom-right corner plus the
         * margin passes the view's width or height.
         */
        private boolean isAreaOutOfRange(float dx, float dy) {
            float[] newPoints = new float[10];
            Matrix newMatrix = new Matrix(mAreaMatrix);
            newMatrix.postTranslate(dx, dy);
            newMatrix.mapPoints(newPoints, mOriginPoints);

            if (newPoints[0] - MARGIN_SELECT_AREA < 0 ||
                    newPoints[1] - MARGIN_SELECT_AREA < 0 ||
                    newPoints[4] + MARGIN_SELECT_AREA > PelvisView.this.getWidth() ||
                    newPoints[5] + MARGIN_SELECT_AREA > PelvisView.this.getHeight()
                    ) {
                return true;
            }
            return false;
        }

        private void setMove(float dx, float dy) {
            mAreaMatrix.postTranslate(dx, dy);
        }

        /**
         * A box around the handle drawn at the enlarged rect's bottom-right corner, reaching half
         * the handle size plus BUTTON_PADDING each way and mRegionPadding further to the right and
         * bottom.
         */
        private boolean isInController(float x, float y) {
            if (mContentRect == null) return false;
            float lx = mContentRect.right, ly = mContentRect.bottom;
            RectF rect = new RectF(
                    lx - mControllerWidth / 2 - BUTTON_PADDING,
                    ly - mControllerHeight / 2 - BUTTON_PADDING,
                    lx + mControllerWidth / 2 + BUTTON_PADDING + mRegionPadding,
                    ly + mControllerHeight / 2 + BUTTON_PADDING + mRegionPadding
            );
            if (rect.contains(x, y)) {
                return true;
            }
            return false;
        }

        private float caculateLength(float x, float y) {
            float l = x - mPoints[8];
            float w = y - mPoints[9];
            return (float) Math.sqrt(l * l + w * w);
        }

        /**
         * Refreshes mPoints and mContentRect from the matrix on every frame; every method that
         * reads the centre or size sees the values from the last draw.
         */
        public void draw(Canvas canvas) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled()) return;
            if (mAreaMatrix == null) return;
            if (mPaint == null) return;
            canvas.save();
            mAreaMatrix.mapPoints(mPoints, mOriginPoints);
            mAreaMatrix.mapRect(mContentRect, mOriginContentRect);
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
            canvas.restore();
        }

        /**
         * Enlarges mContentRect in place; it does not grow frame after frame only because draw
         * rebuilds it first, as onDraw calls them in that order.
         */
        public void drawRect(Canvas canvas) {
            if (mControllerBitmap == null || mControllerBitmap.isRecycled()) return;
            if (mAreaMatrix == null) return;
            mContentRect.left = mContentRect.left - MARGIN_SELECT_AREA;
            mContentRect.top = mContentRect.top - MARGIN_SELECT_AREA;
            mContentRect.right = mContentRect.right + MARGIN_SELECT_AREA;
            mContentRect.bottom = mContentRect.bottom + MARGIN_SELECT_AREA;
            canvas.drawRect(mContentRect, mBorderPaint);
            // The handle image is centred on the enlarged rect's bottom-right corner.
            canvas.drawBitmap(mControllerBitmap, mContentRect.right - mControllerWidth / 2, mContentRect.bottom - mControllerHeight / 2, null);
        }

        /**
         * Fades the marker and frame from opaque to clear over 200 ms, redrawing on each frame;
         * nothing in this class sets the alpha back.
         */
        public void startAlphaAnimation() {
            ValueAnimator alphaAnimator = ValueAnimator.ofInt(255, 0);
            alphaAnimator.setDuration(200);
            alphaAnimator.setInterpolator(new DecelerateInterpolator());
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int alpha = (int) animation.getAnimatedValue();
                    mPaint.setAlpha(alpha);
                    mBorderPaint.setAlpha(alpha);
                    invalidate();
                }
            });
            alphaAnimator.start();
        }

        /**
         * Turns the point half the marker width to the right of its centre from view coordinates
         * into bitmap pixels by removing the attacher's displayed-image offset and zoom. With
         * centre x 540, width 300, offset 0 and zoom 1 this gives 690, and getRight gives 390.
         */
        private PointF getLeft() {
            if (mLeft == null || mPoints == null || mAttacher == null) return null;
            mLeft.set(
                    (mPoints[8] + getSize() / 2 - mAttacher.getDisplayRect().left) / mAttacher.getScale(),
                    (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale()
            );
            return mLeft;
        }

        private PointF getRight() {
            if (mRight == null || mPoints == null || mAttacher == null) return null;
            mRight.set(
                    (mPoints[8] - getSize() / 2 - mAttacher.getDisplayRect().left) / mAttacher.getScale(),
                    (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale()
            );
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

        /**
         * Draws the marker with the caller's paint and the same screen matrix, so the minimap sees
         * it where the main view shows it.
         */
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
         * Horizontal distance from the bottom-left to the bottom-right corner, the marker's
         * on-screen width when it is not rotated.
         */
        private float getSize() {
            if (mPoints != null) return (float) mPoints[4] - mPoints[6];
            else return 0;
        }

        public Bitmap getBitmap() {
            return mAreaBitmap;
        }
    }

    /**
     * Measures with unspecified specs and records the result as the view size used by the touch
     * bounds and reported by setData.
     */
    public void setLayoutSize() {
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mViewRect = new RectF(0, 0, mWidth, mHeight);
        invalidate();
    }

    /**
     * Orders the screen's two dimensions by orientation, so a 1080 x 1920 screen gives width 1080
     * and height 1920 in portrait and the reverse in landscape.
     */
    private void initDisplay() {
        mRegionPadding = (int) DisplayHelper.getInstance(getContext()).dpToPx(5);
        mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y)
                : Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y);

        mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y)
                : Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y);
        setLayoutSize();
    }

    /**
     * Returns null while the original is shown. Otherwise it returns a Single that does the work
     * on subscription, on whatever thread subscribes, and emits the given bitmap drawn with the
     * warp.
     */
    public Single<Bitmap> saveBitmap(final Bitmap bitmap) {
        if (mIsShowOriginal) return null;

        return Single.create((SingleEmitter<Bitmap> emitter) -> {
            if (mBitmap == null || mBitmap.isRecycled() || mBitmapOriginal == null || mBitmapOriginal.isRecycled() || mAttacher == null || bitmap == null || bitmap.isRecycled() || mPelvis == null) {
                emitter.onError(new Exception("Save error : " + mBitmap + " / " + mBitmapOriginal + " / " + mAttacher + " / "  + mPelvis));
                return ;
            }
            mIsSaving = true;
            mPaint = null;
            // Ratio of the export width to the working width; 3240 over 1080 gives 3, which
            // processResizing applies to the anchors, brush and push.
            float scale = ((float) bitmap.getWidth()) / (float) (mResizeSize[0]);

            BaseUtil.gc();

            Canvas canvas = new Canvas(bitmap);
            // The mesh is rebuilt for the export bitmap's size and the same strength is
            // recomputed. The anchors are already in bitmap space, but the brush size is in view
            // pixels, so it is divided by the on-screen zoom as in setProgress.
            mPelvis.initVetex(bitmap,mArraySize);
            mPelvis.reset();
            // Reads the marker position and the current zoom before the zoom is reset below, so
            // the anchors match what the user saw.
            mPelvis.processResizing(bitmap, mIndex,
                    mImg.getLeft(),
                    mImg.getRight(),
                    mImg.getSize(),
                    mAttacher.getScale(),
                    scale,
                    mLeftBalance,
                    mRightBalance
            );

            // Resets the attacher to zoom 1; onDraw skips the display matrix while saving, so this
            // does not affect the export.
            mAttacher.setScale(1.f);
            // A copy of the output stands in for the preview while drawing, so the output keeps
            // its own resolution.
            Bitmap preview = mBitmap;
            Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            // The canvas draws into this same bitmap, so its pixels were copied first; clearing
            // them leaves only what the mesh draws.
            bitmap.eraseColor(Color.TRANSPARENT);
            mBitmap = source;
            // Runs onDraw with mIsSaving set, which skips the display matrix, the marker and the
            // minimap.
            draw(canvas);
            mBitmap = preview;
            source.recycle();
            mIsSaving = false;
            emitter.onSuccess(bitmap);
        });
    }

    /**
     * Switches touches between pan and zoom and moving the marker, and hides the marker while
     * panning.
     */
    public void setMoving(boolean moving) {
        mIsMoving = moving;
        invalidate();
    }

    /**
     * While hidden, the touch listener passes every event on unhandled.
     */
    public void setHideStatus(boolean hide) {
        mIsHiding = hide;
    }
}
