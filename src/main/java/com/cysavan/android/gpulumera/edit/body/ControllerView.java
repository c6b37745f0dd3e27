/*
 * Displays an edited photo and lets the user place, warp and blend an overlay image on top of it.
 * The caller must call setSource first and then setResource, which creates five base points: four
 * corners and a center. Touches change transformMatrix (drag, rotate, scale) or move single base
 * corners. onDraw maps the base points through transformMatrix into points and warps the overlay
 * onto those corners in three blended passes. PhotoViewAttacher supplies the pan and zoom used for
 * display and for touch coordinates, and applyToBitmap repeats the blend at export size.
 */
package com.cysavan.android.gpulumera.edit.body;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.Log2.Logger2;

public class ControllerView extends AppCompatImageView {

    /**
     * Paints the source bitmap over the shadow pass at a fixed alpha of 0x7F, which softens the
     * effect under the highlight pass.
     */
    private Paint maskPaint;
    private Bitmap sourceBitmap;
    private Bitmap overlayBitmap;

    public enum TransformMode {
        NONE,
        STRETCH,
        RESHAPE
    }

    /**
     * Current interaction mode. NONE hides the guides and handles and passes touches to the
     * superclass.
     */
    private TransformMode mode;
    /**
     * Mode to return to after toggleVisibility or setMoving leave NONE.
     */
    private TransformMode previousMode;
    private boolean showGuides;
    /**
     * Its OVERLAY xfermode is used when each saved layer is composited back onto the canvas.
     */
    private Paint blendPaint;
    /**
     * Set only by setResource; when false, onDraw shows the plain source bitmap.
     */
    private boolean hasOverlay;
    private Paint shadowPaint;
    private Paint highlightPaint;

    private static final int maxSatu = 100;
    private static final int minShadowAlpha = 20;
    private static final int initShadowAlpha = 60;
    private static final int initHighlightAlpha = 191;
    private static final int maxHighlightAlpha = 231;
    private static final int midHighlightAlpha = 151;

    private static final int defaultMaskAlpha = 0x79;
    private static final int maxMaskAlpha = 0xFF;
    private static final int defaultLayerAlpha = 0x79;
    /**
     * Shadow and highlight base alphas (0..255), scaled by the alpha factor before they reach
     * their paints.
     */
    private int shadowAlpha = initShadowAlpha;
    private int highlightAlpha = initHighlightAlpha;
    private int fallbackAlpha = defaultLayerAlpha;

    private Paint linePaint;

    private final float maxAlpha = 1.0f;
    private final float minAlpha = 0.1f;
    /**
     * Opacity factor kept between minAlpha and maxAlpha by setAbsAlpha; at 0.4 the starting paint
     * alphas are (int)(60*0.4)=24 and (int)(0.4*191)=76.
     */
    private float alpha = 0.4f;

    private Paint pointPaint;

    private PointF lastTouch;
    /**
     * Half-size of the square touch area around each corner in RESHAPE mode, larger than the drawn
     * dot radius so corners are easier to grab.
     */
    private float cornerRadius;
    private float pointRadius;
    /**
     * Corner touch areas in screen coordinates, rebuilt on every draw in the order top-left,
     * top-right, bottom-left, bottom-right.
     */
    private RectF[] cornerRects;
    private RectF[] pointRects;

    private Paint rotatePaint;
    private Bitmap rotateIcon;
    private Rect rotateSrcRect;
    private RectF rotateRect;
    /**
     * Base overlay points before transformMatrix is applied: x,y pairs for top-left, top-right,
     * bottom-left, bottom-right, then the center at indices 8 and 9.
     */
    private float[] savedPoints;
    private PhotoViewAttacher photoAttacher;
    /**
     * Accumulated drag, rotation and scale applied to savedPoints; it is reset whenever its effect
     * is written back into savedPoints.
     */
    private Matrix transformMatrix;
    private boolean rotating;
    /**
     * savedPoints mapped through transformMatrix, in bitmap coordinates outside onDraw; the first
     * eight values are the mesh vertices.
     */
    private float[] points;

    private BeautyCallback editListener;
    private Rect bitmapBounds;
    private Rect viewBounds;

    public ControllerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ControllerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void setup(Context context) {
        mode = TransformMode.STRETCH;

        // Ten floats: four corners plus the center, matching the savedPoints layout.
        points = new float[10];
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setDither(true);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.WHITE);

        linePaint.setStrokeWidth(DisplayHelper.getInstance(context).dpToPx(1.0f));

        transformMatrix = new Matrix();

        lastTouch = new PointF();

        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setDither(true);
        pointPaint.setColor(Color.parseColor("#1ed9c5"));
        pointPaint.setStyle(Paint.Style.FILL);

        cornerRects = new RectF[4];
        cornerRects[0] = new RectF();
        cornerRects[1] = new RectF();
        cornerRects[2] = new RectF();
        cornerRects[3] = new RectF();

        pointRects = new RectF[4];
        pointRects[0] = new RectF();
        pointRects[1] = new RectF();
        pointRects[2] = new RectF();
        pointRects[3] = new RectF();
        cornerRadius = DisplayHelper.getInstance(context).dpToPx(20);
        pointRadius = DisplayHelper.getInstance(context).dpToPx(8);
        rotatePaint = new Paint();
        rotatePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rotatePaint.setAntiAlias(true);
        rotatePaint.setDither(true);
        rotatePaint.setColor(Color.WHITE);
        rotatePaint.setStrokeWidth(4);
        rotateIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.sticker_rotate);
        rotateSrcRect = new Rect(0, 0, rotateIcon.getWidth(), rotateIcon.getHeight());
        rotateRect = new RectF();
        showGuides = true;

        shadowPaint = new Paint();
        shadowPaint.setAlpha((int) (shadowAlpha * alpha));

        blendPaint = new Paint();
        blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));

        bitmapBounds = new Rect();
        viewBounds = new Rect();
        maskPaint = new Paint();
        maskPaint.setAlpha(0x7F);

        highlightPaint = new Paint();
        highlightPaint.setAlpha((int) (alpha * highlightAlpha));

        // Attaching the view lets the attacher supply the display matrix, display rect and scale
        // used for drawing and for touch mapping.
        photoAttacher = new PhotoViewAttacher(this);

        // Forces software rendering for this view, so the mesh and layer blending below are drawn
        // on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Switches between STRETCH and RESHAPE. If an overlay exists, the current transformed points
     * become the new base points before the matrix is reset. Without that copy, the reset would
     * move the overlay back to its last saved shape.
     */
    public TransformMode toggleMode() {
        if (mode == TransformMode.STRETCH) {
            mode = TransformMode.RESHAPE;
        } else {
            mode = TransformMode.STRETCH;
        }
        if (savedPoints != null) {
            savedPoints = points.clone();
        }
        transformMatrix.reset();
        applyMode(mode);
        return mode;
    }

    /**
     * Hides or restores the guides by entering NONE or returning to the mode saved on the way in.
     */
    public TransformMode toggleVisibility() {
        if (mode == TransformMode.NONE) {
            mode = previousMode;
        } else {
            previousMode = mode;
            mode = TransformMode.NONE;
        }
        applyMode(mode);
        return mode;
    }

    private void applyMode(TransformMode newMode) {
        switch (newMode) {
            case STRETCH:
                showGuides = true;
                break;
            case RESHAPE:
                showGuides = true;
                break;
            case NONE:
                showGuides = false;
                break;
        }
        invalidate();
    }

    /**
     * -1 turns the overlay off. Any other id decodes a mutable overlay bitmap. Base points are
     * created only when none exist yet, so a later overlay keeps the position and shape already
     * set. Nothing happens before setSource has supplied a usable source bitmap.
     */
    public void setResource(int resourceId) {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }
        if (resourceId != -1) {
            hasOverlay = true;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            overlayBitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);

            int handleX = sourceBitmap.getWidth() / 2;
            int handleY = sourceBitmap.getHeight() / 2;
            if (savedPoints != null) {
                handleX = (int) savedPoints[8];
                handleY = (int) savedPoints[9];
            }
            if (savedPoints == null) {
                savedPoints = computeHandles(handleX, handleY);
            }
        } else {
            hasOverlay = false;
        }
        invalidate();
    }

    /**
     * Centers the overlay at its natural size on the given point, using integer halves. For a
     * 200x100 overlay at (300,400) this gives corners (200,350), (400,350), (200,450), (400,450)
     * and center (300,400).
     */
    private float[] computeHandles(int handleX, int handleY) {
        return new float[]{
                handleX - overlayBitmap.getWidth() / 2, handleY - overlayBitmap.getHeight() / 2,
                overlayBitmap.getWidth() / 2 + handleX, handleY - overlayBitmap.getHeight() / 2,
                handleX - overlayBitmap.getWidth() / 2, overlayBitmap.getHeight() / 2 + handleY,
                overlayBitmap.getWidth() / 2 + handleX, overlayBitmap.getHeight() / 2 + handleY,
                handleX, handleY
        };
    }

    /**
     * The displayed bitmap is a copy scaled to size[0] x size[1], while bitmapBounds keeps the
     * original dimensions for aspect-ratio math.
     */
    public void setSource(Bitmap bitmap, int[] size, BeautyCallback listener) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        bitmapBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        sourceBitmap = Bitmap.createScaledBitmap(bitmap, size[0], size[1], false);
        setImageBitmap(sourceBitmap);
        this.editListener = listener;
    }

    /**
     * Fits the bitmap's aspect ratio into the view, first matching the full width. For a 1000x500
     * bitmap in a 1080x1920 view, the ratio is 0.5, the height is 540, and the bounds are
     * (0,690,1080,1230). If that height exceeds the view, it fits by height instead. A 500x1000
     * bitmap in 1080x1200 gives width 600 and bounds (240,0,840,1200). Odd sizes are rounded up to
     * even.
     */
    @Override
    protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmapBounds == null) {
            return;
        }
        viewBounds = new Rect();
        float aspectRatio = (float) bitmapBounds.height() / bitmapBounds.width();
        int size = (int) (w * aspectRatio);
        size = size % 2 == 0 ? size : size + 1;
        int topPadding = (h - size) / 2;
        viewBounds.set(0, topPadding, w, h - topPadding);

        if (h < viewBounds.height()) {
            size = (int) (h / aspectRatio);
            size = size % 2 == 0 ? size : size + 1;
            int sidePadding = (w - size) / 2;
            viewBounds.set(sidePadding, 0, w - sidePadding, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }

        int checkPoint;

        checkPoint = canvas.save();

        // Drawing through the attacher's display matrix places the bitmap, drawn at 0,0, exactly
        // where the zoomed and panned view shows it.
        Matrix matrix = null;
        if (photoAttacher != null) {
            matrix = new Matrix();
            photoAttacher.getDisplayMatrix(matrix);
        }
        canvas.setMatrix(matrix);
        if (matrix == null) {
            canvas.restoreToCount(checkPoint);
        }

        if (!hasOverlay || overlayHidden) {
            if (sourceBitmap != null) {
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(sourceBitmap, 0, 0, null);
            }
            return;
        }

        // Refreshes points from the base points and current transform, in bitmap coordinates, for
        // the mesh.
        transformMatrix.mapPoints(points, savedPoints);

        drawOverlay(canvas, sourceBitmap);

        // Returns to the untransformed canvas so the guides and handles are drawn in screen pixels
        // and keep a fixed size at any zoom.
        canvas.restoreToCount(checkPoint);

        if (matrix != null) {
            // Moves points into screen coordinates so the handles sit on the displayed overlay
            // corners; the touch areas below are therefore in raw event coordinates.
            matrix.mapPoints(points, points);
        }

        // The rotate icon is centered on the bottom-right corner.
        rotateRect.set(points[6] - rotateIcon.getWidth() / 2, points[7] - rotateIcon.getHeight() / 2,
                points[6] + rotateIcon.getWidth() / 2, points[7] + rotateIcon.getHeight() / 2);
        cornerRects[0].set(points[0] - cornerRadius, points[1] - cornerRadius,
                points[0] + cornerRadius, points[1] + cornerRadius);
        cornerRects[1].set(points[2] - cornerRadius, points[3] - cornerRadius,
                points[2] + cornerRadius, points[3] + cornerRadius);
        cornerRects[2].set(points[4] - cornerRadius, points[5] - cornerRadius,
                points[4] + cornerRadius, points[5] + cornerRadius);
        cornerRects[3].set(points[6] - cornerRadius, points[7] - cornerRadius,
                points[6] + cornerRadius, points[7] + cornerRadius);
        pointRects[0].set(points[0] - pointRadius, points[1] - pointRadius,
                points[0] + pointRadius, points[1] + pointRadius);
        pointRects[1].set(points[2] - pointRadius, points[3] - pointRadius,
                points[2] + pointRadius, points[3] + pointRadius);
        pointRects[2].set(points[4] - pointRadius, points[5] - pointRadius,
                points[4] + pointRadius, points[5] + pointRadius);
        pointRects[3].set(points[6] - pointRadius, points[7] - pointRadius,
                points[6] + pointRadius, points[7] + pointRadius);

        // Outline order top-left, top-right, bottom-right, bottom-left closes the quad despite the
        // mesh's row order.
        if (showGuides) {
            canvas.drawLine(points[0], points[1], points[2], points[3], linePaint);
            canvas.drawLine(points[2], points[3], points[6], points[7], linePaint);
            canvas.drawLine(points[6], points[7], points[4], points[5], linePaint);
            canvas.drawLine(points[4], points[5], points[0], points[1], linePaint);
        }

        if (mode == TransformMode.STRETCH) {
            canvas.drawBitmap(rotateIcon, rotateSrcRect, rotateRect, rotatePaint);
        } else if (mode == TransformMode.RESHAPE) {
            canvas.drawOval(pointRects[0], pointPaint);
            canvas.drawOval(pointRects[1], pointPaint);
            canvas.drawOval(pointRects[2], pointPaint);
            canvas.drawOval(pointRects[3], pointPaint);
        }

        // Puts points back into bitmap coordinates, which dispatchTouchEvent and the rotate and
        // scale math compare against.
        transformMatrix.mapPoints(points, savedPoints);
    }

    private void drawOverlay(Canvas canvas, Bitmap bitmap) {
        drawOverlayScaled(canvas, bitmap, 1, false);
    }

    /**
     * When scaleSavedHandles is true, it first writes the current points, multiplied by scale,
     * into savedPoints and points and resets the matrix. The view's stored handles are then in the
     * scaled coordinates. For example, scale 2 moves corner (200,350) to (400,700).
     */
    private void drawOverlayScaled(Canvas canvas, Bitmap bitmap, float scale, boolean scaleSavedHandles) {
        if (overlayBitmap == null || overlayBitmap.isRecycled()) {
            return;
        }

        if (scaleSavedHandles) {
            savedPoints = points.clone();
            transformMatrix.reset();
            savedPoints[0] *= scale;
            savedPoints[1] *= scale;
            savedPoints[2] *= scale;
            savedPoints[3] *= scale;
            savedPoints[4] *= scale;
            savedPoints[5] *= scale;
            savedPoints[6] *= scale;
            savedPoints[7] *= scale;
            savedPoints[8] *= scale;
            savedPoints[9] *= scale;

            bitmapBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            viewBounds.set(0, 0, canvas.getWidth(), canvas.getHeight());

            points = savedPoints.clone();
        }

        if (bitmap != null) {
            canvas.save();

            // Clips to the bitmap so the warped overlay cannot spill outside the photo.
            canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            // A 1x1 mesh uses four vertices (eight floats) in row order, so the overlay's corners
            // are stretched onto points 0..7 and the center pair is ignored.
            canvas.drawBitmapMesh(overlayBitmap, 1, 1, points, 0, null, 0, shadowPaint);

            int checkPoint;
            // The source drawn into this layer is composited onto the shadow pass with OVERLAY
            // blending when the layer is restored.
            checkPoint = saveOverlayLayer(canvas);

            canvas.drawBitmap(bitmap, 0, 0, null);

            canvas.restoreToCount(checkPoint);

            canvas.drawBitmap(bitmap, 0, 0, maskPaint);

            // Second OVERLAY layer: the overlay mesh, drawn at highlight alpha, blends over the
            // masked photo.
            checkPoint = saveOverlayLayer(canvas);

            canvas.drawBitmapMesh(overlayBitmap, 1, 1, points, 0, null, 0, highlightPaint);

            canvas.restoreToCount(checkPoint);
            canvas.restore();
        }
    }

    /**
     * On Lollipop and later the two-argument saveLayer is used; older versions need the explicit
     * save flags.
     */
    private int saveOverlayLayer(Canvas canvas) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? canvas.saveLayer(null, blendPaint)
                : //noinspection deprecation
                canvas.saveLayer(null, blendPaint, Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
    }

    private boolean moving;

    /**
     * While moving, the overlay controls are hidden and every touch goes to the attacher for pan
     * and zoom. The mode is then restored from previousMode.
     */
    public void setMoving(boolean moving) {
        this.moving = moving;
        if (moving) {
            previousMode = mode;
            mode = TransformMode.NONE;
            showGuides = false;
        } else {
            mode = previousMode;
            showGuides = true;
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (moving) {
            photoAttacher.onTouch(this, event);
            return true;
        }
        if (mode == TransformMode.NONE) {
            return super.dispatchTouchEvent(event);
        }
        if (photoAttacher.getDisplayRect() == null) {
            return super.dispatchTouchEvent(event);
        }
        // Converts screen touches to bitmap coordinates. With the display rect's left at 40 and
        // scale 2, a touch at x=240 maps to 100.
        float x = (event.getX() - photoAttacher.getDisplayRect().left) / photoAttacher.getScale();
        float y = (event.getY() - photoAttacher.getDisplayRect().top) / photoAttacher.getScale();
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touching = true;
                lastTouch.x = x;
                lastTouch.y = y;
                if (mode == TransformMode.STRETCH) {
                    // Hit tests use raw event coordinates because rotateRect and cornerRects are
                    // kept in screen space.
                    if (inRotateArea(event.getX(), event.getY())) {
                        rotating = true;
                    }
                } else if (mode == TransformMode.RESHAPE) {
                    activeRect = findHandle(event.getX(), event.getY());
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                touching = false;
                activeRect = null;
                if (editListener != null) {
                    // Tells the listener when a gesture ends, so work can follow each completed
                    // edit rather than each move.
                    editListener.onRenderDone();
                }
                rotating = false;
                postInvalidate();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (rotating) {
                    setInController(event);
                    postInvalidate();
                    lastTouch.x = x;
                    lastTouch.y = y;
                } else if (activeRect != null) {
                    moveHandle(activeRect, x, y);
                    postInvalidate();
                    lastTouch.x = x;
                    lastTouch.y = y;
                } else {
                    // A drag that starts on no handle moves the whole overlay by the finger's
                    // movement in bitmap units.
                    float deltaX = x - lastTouch.x;
                    float deltaY = y - lastTouch.y;
                    transformMatrix.postTranslate(deltaX, deltaY);
                    postInvalidate();
                    lastTouch.x = x;
                    lastTouch.y = y;
                }
            }
        }
        return true;
    }

    private RectF activeRect;

    /**
     * Checks the corners in order, so where touch areas overlap the lower index wins; it returns
     * null when none is hit.
     */
    private RectF findHandle(float x, float y) {
        if (cornerRects[0].contains(x, y)) {
            return cornerRects[0];
        } else if (cornerRects[1].contains(x, y)) {
            return cornerRects[1];
        } else if (cornerRects[2].contains(x, y)) {
            return cornerRects[2];
        } else if (cornerRects[3].contains(x, y)) {
            return cornerRects[3];
        } else {
            return null;
        }
    }

    private boolean inRotateArea(float x, float y) {
        return rotateRect.contains(x, y);
    }

    /**
     * Adds the finger's movement since the last event to the base coordinates of the grabbed
     * corner.
     */
    private void moveHandle(RectF handle, float x, float y) {
        float deltaX = x - lastTouch.x;
        float deltaY = y - lastTouch.y;
        if (cornerRects[0].equals(handle)) {
            savedPoints[0] = savedPoints[0] += deltaX;
            savedPoints[1] = savedPoints[1] += deltaY;
        } else if (cornerRects[1].equals(handle)) {
            savedPoints[2] = savedPoints[2] += deltaX;
            savedPoints[3] = savedPoints[3] += deltaY;
        } else if (cornerRects[2].equals(handle)) {
            savedPoints[4] = savedPoints[4] += deltaX;
            savedPoints[5] = savedPoints[5] += deltaY;
        } else if (cornerRects[3].equals(handle)) {
            savedPoints[6] = savedPoints[6] += deltaX;
            savedPoints[7] = savedPoints[7] += deltaY;
        }
    }

    /**
     * Rotates around the current center by the angle the finger swept since the last event. It
     * then scales by the ratio of the finger's distance from the center to the bottom-right
     * corner's distance. With the corner 100 from the center and the finger 150 away, the scale is
     * 1.5.
     */
    private void setInController(MotionEvent event) {
        float x = (event.getX() - photoAttacher.getDisplayRect().left) / photoAttacher.getScale();
        float y = (event.getY() - photoAttacher.getDisplayRect().top) / photoAttacher.getScale();

        transformMatrix.postRotate(angleDelta(x, y), points[8], points[9]);

        float startDist = distanceFromCenter(points[6], points[7]);
        float endDist = distanceFromCenter(x, y);

        // Scales only when the two distances differ, i.e. when the absolute difference is above
        // zero.
        if (Math.sqrt((startDist - endDist) * (startDist - endDist)) > 0) {
            float scale = endDist / startDist;
            transformMatrix.postScale(scale, scale, points[8], points[9]);
        }
    }

    private float distanceFromCenter(float x, float y) {
        float deltaX = x - points[8];
        float deltaY = y - points[9];
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Difference of the two atan2 angles in degrees. Across the ±180 boundary it can be near ±360,
     * which is the same rotation as the small turn.
     */
    private float angleDelta(float x, float y) {
        float startTheta = angleFromCenter(lastTouch.x, lastTouch.y);
        float endTheta = angleFromCenter(x, y);
        return (endTheta - startTheta);
    }

    private float angleFromCenter(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - points[9], x - points[8]));
    }

    private boolean touching;

    public TransformMode getMode() {
        return mode;
    }

    /**
     * Maps 0..100 onto opposing ranges: shadow alpha 20..100 and highlight alpha 231..151. At 50
     * these are 60 and 191, each then scaled by the alpha factor.
     */
    public void setAbsSatu(@IntRange(from = 0, to = 100) int satu) {
        float value = satu * 0.01f;
        shadowAlpha = (int) (value * 80.0f + minShadowAlpha);
        highlightAlpha = (int) ((1 - value) * 80.0f + midHighlightAlpha);
        shadowPaint.setAlpha((int) (shadowAlpha * alpha));
        highlightPaint.setAlpha((int) (highlightAlpha * alpha));
        invalidate();
    }

    /**
     * Maps 0..100 onto an alpha factor of 0.1..1.0. At 50 the factor is 0.55, so a shadow alpha of
     * 60 becomes paint alpha 33.
     */
    public void setAbsAlpha(@IntRange(from = 0, to = 100) int alpha) {
        float value = (alpha * 0.01f);
        this.alpha = value * 0.9f + minAlpha;
        shadowPaint.setAlpha((int) (shadowAlpha * this.alpha));
        highlightPaint.setAlpha((int) (highlightAlpha * this.alpha));
        invalidate();
    }

    private boolean overlayHidden = false;

    public void setOverlayHidden(boolean overlayHidden) {
        this.overlayHidden = overlayHidden;
        invalidate();
    }

    /**
     * Returns the source unchanged when no overlay is shown, and null when the source is null.
     * Otherwise it blends the overlay into a new ARGB_8888 bitmap of the source's size. The scale
     * turns on-screen base points into source pixels using whichever axis limits the fit. With a
     * 1080x1920 view and a 2160x1440 source, scaleY is larger, so the scale is 2160/1080 = 2. When
     * the two ratios are equal, the scale stays 1.
     */
    public Bitmap applyToBitmap(Bitmap source) {
        if (!hasOverlay || overlayHidden || overlayBitmap == null || overlayBitmap.isRecycled()) {
            return source;
        }

        Bitmap filteredBitmap;

        if (source != null) {
            filteredBitmap = Bitmap.createBitmap(
                    source.getWidth(),
                    source.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(filteredBitmap);
            float scaleX = (float) getWidth() / source.getWidth();
            float scaleY = (float) getHeight() / source.getHeight();
            float scale = 1;
            if (scaleY > scaleX) {
                scale = (float) source.getWidth() / getWidth();
            } else if (scaleX > scaleY) {
                scale = (float) source.getHeight() / getHeight();
            }
            drawOverlayScaled(canvas, source, scale, true);
        } else {
            Logger2.e("robin bitmap is null");
            return null;
        }

        return filteredBitmap;
    }
}
