/*
 * Keeps a focus point, a marker point and a set of optional overlays, all in bitmap pixels. draw()
 * renders them into a square inset in a top corner. The many setters are aliases that fall into
 * two paths: setViewPoint maps a view-coordinate point through the attacher, and setGuidePoint
 * takes view or bitmap coordinates depending on whether an attacher is set. Every point path ends
 * in place(), which flips the inset to the other corner when the last touch lies under it. show,
 * hide and their aliases toggle the shown flag and invalidate the host view. release drops the
 * references so later draws do nothing.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.github.chrisbanes.photoview.PhotoViewAttacher;

/**
 * The magnifier that the beauty views draw while a finger is down: a square inset in a top
 * corner showing the image around the focus point at twice the on-screen zoom, with what is
 * being edited on top (stroke, brush circle, warp mesh, mask, or the movable guide). The inset
 * sits top-left and moves to the top-right while the finger is under it.
 * <p>
 * The focus and marker are kept in bitmap pixels. Points that a view gives in view coordinates
 * (touches, and guide positions of views that hand over their zoom attacher) are mapped back with
 * the attacher: bitmap = (view - displayRect.left) / scale.
 */
public class MinimapView {
    /**
     * Extra zoom on top of the view's own scale: at scale 1.5, one bitmap pixel covers 3 inset
     * pixels.
     */
    private static final float MAGNIFY = 2f;

    /** A movable guide that draws itself, in view coordinates, into the magnifier. */
    public interface ManualArea {
        void drawOnMinimap(Canvas canvas, Paint paint);
    }

    private final float side;
    private final float margin;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint();

    private boolean shown;
    /**
     * Which top corner the inset is in; only place() flips it and only onTouchDown resets it.
     */
    private boolean onRight;
    private int viewWidth;
    /**
     * Bitmap-to-screen factor of the view; it stays positive because setScale ignores anything
     * else.
     */
    private float scale = 1f;
    private Bitmap bitmap;
    private Bitmap baseBitmap;
    private PhotoViewAttacher attacher;
    private ManualArea area;
    /**
     * The bitmap point the inset centres on; setCropPoint can move it apart from the marker.
     */
    private final PointF focus = new PointF();
    /**
     * Where the brush drawable and bubble are drawn; follows the focus except after setCropPoint.
     */
    private final PointF marker = new PointF();
    /**
     * The last view-coordinate point, read only by place(); null after hide().
     */
    private PointF touch;

    private float bubbleSize;
    private Paint maskPaint;
    private Path strokePath;
    private Paint strokePaint;
    private PointF circleCenter;
    private int circleRadius;
    private Paint circlePaint;
    private Drawable circleDrawable;
    private int circleSize;
    private float[] mesh;
    private int meshWidth, meshHeight;
    private Paint meshPaint;

    /**
     * @param imageWidth  width of the preview bitmap the view shows
     * @param screenWidth width of the screen; the inset is a third of the narrower of the two
     */
    public MinimapView(Context context, int imageWidth, int screenWidth) {
        // With a 1080-wide image on a 1440-wide screen, side is 360 and margin 30, so the inset
        // spans x 30..390 on the left or 1050..1410 on the right.
        side = Math.min(imageWidth, screenWidth) / 3f;
        margin = side / 12f;
        viewWidth = screenWidth;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(3);
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn until shown and a live bitmap is set, which includes every draw after
        // release().
        if (!shown || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        RectF inset = getInset();
        canvas.save();
        canvas.clipRect(inset);
        // Filled black first, so any part of the inset beyond the bitmap's edges stays black.
        canvas.drawColor(Color.BLACK);
        // Read bottom-up, bitmap point p lands at the inset centre plus (p - focus) * scale * 2.
        // With scale 1.5, a 360 px inset therefore shows 60 bitmap pixels each side of the focus.
        canvas.translate(inset.centerX(), inset.centerY());
        canvas.scale(scale * MAGNIFY, scale * MAGNIFY);
        canvas.translate(-focus.x, -focus.y);

        if (mesh != null) {
            // drawBitmapMesh needs (meshWidth + 1) * (meshHeight + 1) * 2 vertex floats. Without
            // meshPaint, the fade alpha of bitmapPaint applies.
            canvas.drawBitmapMesh(bitmap, meshWidth, meshHeight, mesh, 0, null, 0, meshPaint != null ? meshPaint : bitmapPaint);
        } else {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        if (baseBitmap != null && !baseBitmap.isRecycled()) {
            // Drawn at the same origin with no paint, so it lines up pixel for pixel with the
            // bitmap and ignores the fade alpha.
            canvas.drawBitmap(baseBitmap, 0, 0, null);
        }
        if (strokePath != null && strokePaint != null) {
            canvas.drawPath(strokePath, strokePaint);
        }
        if (circleCenter != null && circlePaint != null) {
            canvas.drawCircle(circleCenter.x, circleCenter.y, circleRadius, circlePaint);
        }
        if (circleDrawable != null && circleSize > 0) {
            // The on-screen size is turned into bitmap pixels, so after the canvas zoom the
            // drawable shows at twice its screen size. For example, size 90 at scale 1.5 gives r =
            // 30, a 60 px diameter drawn 180 px wide.
            int r = (int) (circleSize / 2f / scale);
            circleDrawable.setBounds((int) marker.x - r, (int) marker.y - r, (int) marker.x + r, (int) marker.y + r);
            circleDrawable.draw(canvas);
        }
        if (bubbleSize > 0) {
            // The radius is in bitmap pixels and so is magnified too; without a mask paint, the
            // white border paint outlines it.
            canvas.drawCircle(marker.x, marker.y, bubbleSize, maskPaint != null ? maskPaint : borderPaint);
        }
        if (area != null && attacher != null && attacher.getDisplayRect() != null) {
            // the guide draws itself in view coordinates
            RectF rect = attacher.getDisplayRect();
            // Read bottom-up, a view point v becomes (v - displayRect.left) / attacher scale. That
            // is the same mapping setViewPoint uses, so the guide lines up with the focus.
            canvas.scale(1f / attacher.getScale(), 1f / attacher.getScale());
            canvas.translate(-rect.left, -rect.top);
            area.drawOnMinimap(canvas, areaPaint);
        }
        canvas.restore();
        // Drawn after restore, so the 3 px border is neither clipped nor magnified.
        canvas.drawRect(inset, borderPaint);
    }

    private RectF getInset() {
        // The right corner uses viewWidth, which setViewSize can update after construction.
        float left = onRight ? viewWidth - side - margin : margin;
        return new RectF(left, margin, left + side, margin + side);
    }

    /** Moves the inset to the other corner when the finger is under it. */
    private void place() {
        if (touch != null) {
            RectF inset = getInset();
            // The hit area is grown by one margin on each side: on the left it covers 0..420 in
            // the 1080/1440 example.
            inset.inset(-margin, -margin);
            if (inset.contains(touch.x, touch.y)) {
                // After the flip, the next point under the finger usually lies outside the moved
                // inset, so it stays put.
                onRight = !onRight;
            }
        }
    }

    /** A point in the view's coordinates: the focus follows it when the attacher can map it. */
    private void setViewPoint(float x, float y) {
        touch = new PointF(x, y);
        // Without an attacher or a display rect only touch changes; the focus stays where it was.
        if (attacher != null && attacher.getDisplayRect() != null) {
            RectF rect = attacher.getDisplayRect();
            focus.set((x - rect.left) / attacher.getScale(), (y - rect.top) / attacher.getScale());
            marker.set(focus);
        }
        place();
    }

    /** A guide position: in view coordinates when an attacher is set, else in bitmap pixels. */
    private void setGuidePoint(float x, float y) {
        // The coordinate space depends only on whether an attacher is set, not on the method
        // called.
        if (attacher != null) {
            setViewPoint(x, y);
        } else {
            focus.set(x, y);
            marker.set(x, y);
        }
    }

    public void setViewSize(int width, int height) {
        // Non-positive widths are ignored, so an unlaid-out view keeps the screen width from the
        // constructor.
        if (width > 0) {
            viewWidth = width;
        }
    }

    public void setScale(float scale) {
        // Rejecting 0 and negatives keeps the divisions by scale in draw finite.
        if (scale > 0) {
            this.scale = scale;
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** A layer drawn over the bitmap (the mosaic mask). */
    public void setBaseBitmap(Bitmap bitmap) {
        baseBitmap = bitmap;
    }

    public void setPhotoAttacher(PhotoViewAttacher attacher) {
        this.attacher = attacher;
    }

    public void setManualAreaBitmap(ManualArea area) {
        this.area = area;
    }

    /** The edited point, in bitmap pixels: the inset centres on it and the marker sits on it. */
    public void setPoint(PointF point) {
        if (point != null) {
            focus.set(point);
            marker.set(point);
        }
    }

    public void setPointMove(PointF point) {
        setPoint(point);
    }

    /** Centres the inset on a bitmap point, leaving the marker where it is. */
    public void setCropPoint(float x, float y) {
        focus.set(x, y);
    }

    public void setTouchPoint(float x, float y) {
        setViewPoint(x, y);
    }

    public void setTouchPosition(float x, float y) {
        setViewPoint(x, y);
    }

    public void updateTouch(float x, float y) {
        setViewPoint(x, y);
    }

    public void setFocusPoint(float x, float y) {
        setGuidePoint(x, y);
    }

    public void setPosition(float x, float y) {
        setGuidePoint(x, y);
    }

    public void setCenter(float x, float y) {
        setGuidePoint(x, y);
    }

    public void moveTo(float x, float y) {
        setGuidePoint(x, y);
    }

    public void updatePosition(float x, float y) {
        setGuidePoint(x, y);
    }

    /** A new touch: the inset starts top-left unless the finger is there. */
    public void onTouchDown() {
        // place() uses the last stored touch. After hide() that is null, so the inset then stays
        // top-left.
        onRight = false;
        place();
    }

    /** Radius, in bitmap pixels, of the brush bubble drawn at the marker; 0 draws none. */
    public void setBubbleSize(float size) {
        bubbleSize = size;
    }

    public void setMaskPaint(Paint paint) {
        maskPaint = paint;
    }

    public void setPaintAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
    }

    /** The stroke being drawn, in bitmap pixels, with its width. */
    public void setStroke(Path path, Paint paint, float width) {
        strokePath = path;
        // The paint is copied so setting the width leaves the caller's paint as it was. A null
        // paint leaves the stroke undrawn even with a path.
        strokePaint = null;
        if (paint != null) {
            strokePaint = new Paint(paint);
            strokePaint.setStrokeWidth(width);
        }
    }

    public void setCropPath(Path path, Paint paint, float width) {
        setStroke(path, paint, width);
    }

    public void setCircle(PointF center, int radius, Paint paint) {
        circleCenter = center;
        circleRadius = radius;
        circlePaint = paint;
    }

    /** A brush drawable of the given on-screen size, centred on the marker. */
    public void setCircle(Drawable drawable, int size) {
        circleDrawable = drawable;
        circleSize = size;
    }

    /** Draws the bitmap through a warp mesh (vertices in bitmap pixels) instead of flat. */
    public void setMesh(float[] vertices, int meshWidth, int meshHeight, Paint paint) {
        mesh = vertices;
        this.meshWidth = meshWidth;
        this.meshHeight = meshHeight;
        meshPaint = paint;
    }

    public void setRenderParams(float[] vertices, int meshSize, Paint paint) {
        // A square mesh: the same count of cells in both directions.
        setMesh(vertices, meshSize, meshSize, paint);
    }

    public void setVisibility(int visibility) {
        // Any value other than VISIBLE hides the inset. This does not invalidate, so the change
        // shows on the next redraw.
        shown = visibility == View.VISIBLE;
    }

    public void show(View host) {
        shown = true;
        host.invalidate();
    }

    /** Shows the inset; with fadeIn its image fades in over 150 ms. */
    public void show(View host, boolean fadeIn) {
        if (fadeIn) {
            // Ramps bitmapPaint's alpha from 0 to 255 and leaves it at 255, overriding any earlier
            // setPaintAlpha value.
            ValueAnimator fade = ValueAnimator.ofInt(0, 255).setDuration(150);
            fade.addUpdateListener(a -> {
                bitmapPaint.setAlpha((int) a.getAnimatedValue());
                host.invalidate();
            });
            fade.start();
        }
        show(host);
    }

    public void hide(View host) {
        shown = false;
        // Clearing the touch keeps the next onTouchDown from moving the inset for an old point.
        touch = null;
        host.invalidate();
    }

    public void attach(View host) {
        show(host);
    }

    public void attachTo(View host) {
        show(host);
    }

    public void detach(View host) {
        hide(host);
    }

    public void detachFrom(View host) {
        hide(host);
    }

    public void release() {
        shown = false;
        // Only references are dropped and nothing is recycled. Scale, focus, the circle, the
        // bubble and the paints stay as they were.
        bitmap = null;
        baseBitmap = null;
        attacher = null;
        area = null;
        strokePath = null;
        circleDrawable = null;
        mesh = null;
    }
}
