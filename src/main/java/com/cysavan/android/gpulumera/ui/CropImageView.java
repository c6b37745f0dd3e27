/*
 * Holds the crop window in the four Edge coordinates in view pixels, and holds imageRect as the
 * bounds of the fitted image in the same space. Layout changes and new bitmaps recompute imageRect
 * and, unless told to keep it, reset the window. ACTION_DOWN picks a Handle near the finger, and
 * each move passes the finger position, imageRect and snapRadius to that handle. getCroppedImage
 * maps the window back through imageRect onto the full image; Edge holds its coordinates in enum
 * constants, so all instances share one window.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.support.v7.widget.AppCompatImageView;

import com.cysavan.android.gpulumera.util.Edge;
import com.cysavan.android.gpulumera.util.Handle;

import io.reactivex.Single;

/**
 * The crop tool's view: the image fitted into the view with a crop window on top. Corners, sides
 * and centre of the window are dragged (util.Handle); with a fixed aspect ratio the window keeps
 * it. getCroppedImage cuts the same region out of the full-size image.
 */
public class CropImageView extends AppCompatImageView {
    /** setGuidelines: 2 draws the rule-of-thirds grid, 3 a circle inside the window. */
    private static final int GUIDES_CIRCLE = 3;

    private final Rect imageRect = new Rect();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint surroundPaint = new Paint();
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius for picking a handle, 24 dp; the corner marks are drawn half this long.
     */
    private final float handleRadius;
    /**
     * 3 dp, passed to Handle.updateCropWindow with every move.
     */
    private final float snapRadius;

    private Bitmap bitmap;
    private boolean fixedAspectRatio;
    private int aspectX = 1;
    private int aspectY = 1;
    /**
     * Any positive value other than GUIDES_CIRCLE draws the thirds grid; 0 or less draws no
     * guides.
     */
    private int guidelines = 2;
    private Handle pressedHandle;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 24 * density;
        snapRadius = 3 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(0xAAFFFFFF);
        guidePaint.setStrokeWidth(density);
        surroundPaint.setColor(0xB0000000);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStrokeWidth(4 * density);
    }

    /**
     * @param keepCropWindow keep the current window (else it is set up again for the new image)
     * @param recycleOld     recycle the bitmap shown before
     */
    public void setImageBitmap(Bitmap bitmap, boolean keepCropWindow, boolean recycleOld) {
        Bitmap old = this.bitmap;
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        // The new bitmap is set before the old one is recycled, so the view no longer draws the
        // recycled bitmap.
        if (recycleOld && old != null && old != bitmap && !old.isRecycled()) {
            old.recycle();
        }
        // imageRect is recomputed even when the window is kept; a kept window keeps its view
        // coordinates as they were.
        updateImageRect();
        if (!keepCropWindow) {
            initCropWindow();
        }
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        // Switching the mode either way always sets the window up again.
        initCropWindow();
    }

    public void setAspectRatio(int x, int y) {
        // Zero or negative parts are ignored, which also keeps getTargetAspectRatio from dividing
        // by zero.
        if (x <= 0 || y <= 0) {
            return;
        }
        aspectX = x;
        aspectY = y;
        if (fixedAspectRatio) {
            initCropWindow();
        }
    }

    private float getTargetAspectRatio() {
        return aspectX / (float) aspectY;
    }

    /** The window's region of the given full-size image (the one this view shows, at any size). */
    public Single<Bitmap> getCroppedImage(Bitmap full) {
        return Single.create(e -> {
            if (full == null || full.isRecycled() || imageRect.width() <= 0 || imageRect.height() <= 0) {
                e.onError(new IllegalStateException("Crop error : " + full + " / " + imageRect));
                return;
            }
            // Converts view pixels to full-image pixels per axis: imageRect 500 x 375 and a 4000 x
            // 3000 image give 8 both ways, so a window edge at 120 with imageRect.left 20 starts
            // at x 800.
            float sx = full.getWidth() / (float) imageRect.width();
            float sy = full.getHeight() / (float) imageRect.height();
            int x = clamp(Math.round((Edge.LEFT.getCoordinate() - imageRect.left) * sx), 0, full.getWidth() - 1);
            int y = clamp(Math.round((Edge.TOP.getCoordinate() - imageRect.top) * sy), 0, full.getHeight() - 1);
            // Width and height are at least 1 and end at the image edge, so the region passed to
            // createBitmap always lies inside full.
            int w = clamp(Math.round(Edge.getWidth() * sx), 1, full.getWidth() - x);
            int h = clamp(Math.round(Edge.getHeight() * sy), 1, full.getHeight() - y);
            e.onSuccess(Bitmap.createBitmap(full, x, y, w, h));
        });
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a real size or position change recomputes, and it also resets the window.
        if (changed) {
            updateImageRect();
            initCropWindow();
        }
    }

    /** Where the fitted image lies in the view. */
    private void updateImageRect() {
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            imageRect.setEmpty();
            return;
        }
        // Uses the same fit as FIT_CENTER: a 1000 x 500 view and a 4000 x 3000 bitmap give scale
        // min(0.25, 0.167), so the image is 667 x 500 at left 166, top 0.
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        int w = Math.round(bitmap.getWidth() * scale);
        int h = Math.round(bitmap.getHeight() * scale);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        imageRect.set(left, top, left + w, top + h);
    }

    /** The whole image, or with a fixed ratio the largest window of that ratio, centred. */
    private void initCropWindow() {
        if (imageRect.isEmpty()) {
            return;
        }
        RectF window = new RectF(imageRect);
        if (fixedAspectRatio) {
            float ratio = getTargetAspectRatio();
            // An image wider than the ratio keeps its full height and is trimmed at the sides,
            // otherwise it keeps its width and is trimmed top and bottom; imageRect 667 x 500 at
            // 1:1 gives a 500 px wide window inset 83.5 px per side.
            if (imageRect.width() / (float) imageRect.height() > ratio) {
                float w = imageRect.height() * ratio;
                window.inset((imageRect.width() - w) / 2, 0);
            } else {
                float h = imageRect.width() / ratio;
                window.inset(0, (imageRect.height() - h) / 2);
            }
        }
        Edge.LEFT.setCoordinate(window.left);
        Edge.TOP.setCoordinate(window.top);
        Edge.RIGHT.setCoordinate(window.right);
        Edge.BOTTOM.setCoordinate(window.bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageRect.isEmpty()) {
            return;
        }
        float l = Edge.LEFT.getCoordinate(), t = Edge.TOP.getCoordinate();
        float r = Edge.RIGHT.getCoordinate(), b = Edge.BOTTOM.getCoordinate();
        // Darkens outside the window with full-width strips above and below, then side strips only
        // between t and b, so no area is darkened twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, t, surroundPaint);
        canvas.drawRect(imageRect.left, b, imageRect.right, imageRect.bottom, surroundPaint);
        canvas.drawRect(imageRect.left, t, l, b, surroundPaint);
        canvas.drawRect(r, t, imageRect.right, b, surroundPaint);
        if (guidelines == GUIDES_CIRCLE) {
            canvas.drawOval(new RectF(l, t, r, b), guidePaint);
        } else if (guidelines > 0) {
            float w = (r - l) / 3, h = (b - t) / 3;
            canvas.drawLine(l + w, t, l + w, b, guidePaint);
            canvas.drawLine(l + 2 * w, t, l + 2 * w, b, guidePaint);
            canvas.drawLine(l, t + h, r, t + h, guidePaint);
            canvas.drawLine(l, t + 2 * h, r, t + 2 * h, guidePaint);
        }
        canvas.drawRect(l, t, r, b, borderPaint);
        float c = handleRadius / 2;
        for (float x : new float[]{l, r}) {
            for (float y : new float[]{t, b}) {
                // Each corner gets two strokes of half the handle radius pointing into the window;
                // comparing x with l and y with t picks the direction.
                canvas.drawLine(x, y, x + (x == l ? c : -c), y, cornerPaint);
                canvas.drawLine(x, y, x, y + (y == t ? c : -c), cornerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || imageRect.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedHandle = Handle.getPressedHandle(event.getX(), event.getY(), handleRadius);
                // Returning false when no handle is near means this gesture sends no more events
                // here.
                return pressedHandle != null;
            case MotionEvent.ACTION_MOVE:
                if (pressedHandle == null) {
                    return false;
                }
                if (fixedAspectRatio) {
                    // With a fixed ratio the handle also receives the target ratio.
                    pressedHandle.updateCropWindow(event.getX(), event.getY(), getTargetAspectRatio(), imageRect, snapRadius);
                } else {
                    pressedHandle.updateCropWindow(event.getX(), event.getY(), imageRect, snapRadius);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the handle ends the drag.
                pressedHandle = null;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
