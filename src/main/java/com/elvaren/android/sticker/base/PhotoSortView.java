/*
 * Lets the user place bitmap stickers over an image and move, rotate, scale, flip, fade and delete
 * them by touch. The view keeps an ordered list in which the last sticker is drawn on top and is
 * the only one that shows its outline and four corner handles; touching a sticker moves it to the
 * end. Each Sticker refreshes its corner and centre points only while it is drawn, so hit tests in
 * dispatchTouchEvent use the geometry from the last onDraw. Gestures are tracked by flags set on
 * ACTION_DOWN and used on MOVE or UP, and listener callbacks report a tap on empty space, a tap on
 * the alpha handle and the end of a gesture.
 */
package com.elvaren.android.sticker.base;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.elvaren.android.sticker.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.fragment.BaseConfig.FragmentConfig;
import com.elvaren.base.util.Log2;

import java.util.ArrayList;

public class PhotoSortView extends ImageView {
    /**
     * Draw order: index 0 is at the bottom and the last element is on top; getSelectedImg,
     * setAlphaImage and onDraw treat that last element as the selected sticker.
     */
    public ArrayList<Sticker> stickers = new ArrayList<Sticker>();
    public float maxScale = 3.2f;
    /**
     * Lower bound checked before each scale step; fitToCanvas resets it to 0, so only a negative
     * factor would be rejected.
     */
    public float minScale = 0.0f;

    private PhotoSortListener photoSortListener;
    private Resources resources;
    private int handleOffset;
    private int touchPadding;
    /**
     * Static, so the canvas size set through setCanvasSize is shared by every instance of this
     * view and by all their stickers.
     */
    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * Written by whichever sticker was last fitted or scaled; it is shared by all stickers, so
     * rotateAndScale multiplies its ratio into whatever value another sticker may have left.
     */
    private float currentScale = 1.0f;
    /**
     * Anchor of the current drag or rotation: set on ACTION_DOWN and moved to the finger after
     * each applied step, so every MOVE handles only the change since the last applied one.
     */
    private float downX;
    private float downY;
    /**
     * Gesture flags chosen on ACTION_DOWN by which handle was hit; each DOWN sets at most one,
     * because the checks form an else-if chain.
     */
    private boolean moving;
    private boolean rotating;
    private boolean removing;
    private boolean flipping;
    private boolean adjustingAlpha;
    /**
     * When true, onDraw draws every sticker without handles; it goes back to false only when an
     * ACTION_DOWN lands on a sticker.
     */
    private boolean controlsHidden = false;
    /**
     * Gates all touch handling in dispatchTouchEvent and the drawing of handles in Sticker.draw.
     */
    private boolean clickable = true;
    private RectF canvasRect;
    /**
     * Square of touchPadding around a DOWN that hit no sticker; an UP inside it counts as a tap.
     */
    private RectF touchRect;
    private Sticker selectedSticker;
    private Sticker pendingRemoval;
    private Paint borderPaint;

    /**
     * Set while a flip animation runs; dispatchTouchEvent ignores every event until it is cleared.
     */
    private boolean animating = false;
    /**
     * Screen size in the current orientation, computed in init; sticker sizing and the 10 px
     * placement margin use it rather than the view's measured size.
     */
    private int viewWidth;
    private int viewHeight;
    private boolean locked = false;

    public void lockInput() {
        locked = true;
        // Goes through setmIsClickable, so touches are refused and the redraw drops the handles.
        setmIsClickable(false);
    }
    public void unlockInput() {
        locked = false;
        setmIsClickable(true);
    }
    public boolean isLocked() {
        return locked;
    }

    AccelerateInterpolator interpolator = new AccelerateInterpolator();

    public PhotoSortView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PhotoSortView(Context context) {
        // The delegated constructors also call init, so this path runs init three times and the
        // two-argument constructor runs it twice.
        this(context, null);
        init(context);
    }

    public PhotoSortView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    private void init(Context context) {
        handleOffset = dpToPx(context, 5);

        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#f9f9f9"));
        borderPaint.setStyle(Paint.Style.FILL);

        resources = getResources();

        touchPadding = DisplayHelper.getInstance(context).scaleDpToPx(10);
        touchRect = new RectF();

        // The screen size is cached in a shared config the first time it is needed and reused
        // afterwards.
        if (FragmentConfig.displaySize == null) {
            FragmentConfig.displaySize = DisplayHelper.getInstance(context).getCachedScreenSize();
        }

        // Orientation picks which screen side counts as width: in landscape the width gets the
        // longer side. A 1080 x 1920 screen gives viewWidth 1080 and viewHeight 1920 in portrait,
        // and the two swapped in landscape.
        viewWidth = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.max(FragmentConfig.displaySize.x, FragmentConfig.displaySize.y) : Math.min(FragmentConfig.displaySize.x, FragmentConfig.displaySize.y);
        viewHeight = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.min(FragmentConfig.displaySize.x, FragmentConfig.displaySize.y) : Math.max(FragmentConfig.displaySize.x, FragmentConfig.displaySize.y);
    }

    public int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics());
    }

    /**
     * The new sticker goes to the end of the list, so it is on top and shows the handles on the
     * next draw. It stays in the list even when fitToCanvas returns false for a placement outside
     * the view margin; then no redraw is requested here.
     */
    public void addSticker(Bitmap stickerImg) {
        if (stickerImg == null) return;
        stickers.add(new Sticker(stickerImg));
        boolean atBounds = stickers.get(stickers.size() - 1).fitToCanvas();
        Log2.e("robin sticker added !!");
        if (atBounds) {
            invalidate();
        }
        notifyChanged();
    }

    /**
     * Writes the static size shared by all instances and rebuilds the rectangle that bounds
     * sticker centres while dragging. Call it before adding stickers, since fitToCanvas centres
     * them with these values.
     */
    public void setCanvasSize(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
        canvasRect = new RectF(0, 0, canvasWidth, canvasHeight);
        invalidate();
    }

    /**
     * Bitmaps are recycled before the list is emptied, so none of these stickers can be drawn
     * again.
     */
    public void clearAll() {
        releaseAll();
        stickers.clear();
        invalidate();
    }

    /**
     * Applies only to the top sticker, which is the one last touched or added; alpha uses the
     * Paint range 0 to 255.
     */
    public void setAlphaImage(int alpha) {
        if (stickers != null && stickers.size() > 0) {
            stickers.get(stickers.size() - 1).setAlpha(alpha);
            invalidate();
            notifyChanged();
        }
    }

    /**
     * Returns the top sticker of the list, which is not necessarily the selectedSticker field,
     * since that is cleared by a tap on empty space.
     */
    public Sticker getSelectedImg() {
        if (hasStickers()) {
            return stickers.get(stickers.size() - 1);
        }
        return null;
    }

    /**
     * Returns -1 only when the public list has been set to null.
     */
    public int getStickerCount() {
        if (stickers != null) {
            return stickers.size();
        }
        return -1;
    }

    /**
     * -1 means there is no sticker.
     */
    public int getCurAlpha() {
        if (hasStickers()) {
            if ( getSelectedImg() != null ) {
                return getSelectedImg().getAlpha();
            }
            return -1;
        }
        return -1;
    }

    public boolean hasStickers() {
        if (stickers != null && stickers.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Recycles every bitmap but keeps the entries in the list; draw then skips those stickers.
     */
    public void releaseAll() {
        int size = stickers.size();
        for (int i = 0; i < size; i++) {
            Sticker sticker = stickers.get(i);
            sticker.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = stickers.size();
        if (controlsHidden) {
            for (int i = 0; i < size; i++) {
                stickers.get(i).draw(canvas, false);
            }
        } else {
            for (int i = 0; i < size; i++) {
                if ((size - 1) == i) {
                    stickers.get(i).draw(canvas, true);
                } else {
                    stickers.get(i).draw(canvas, false);
                }
            }
        }
    }

    /**
     * Reads the showControls flag each sticker records during draw, so right after hideControls
     * this still returns true until the next frame is drawn.
     */
    public boolean hasActiveControls() {
        if (stickers != null) {
            for (Sticker sticker : stickers) {
                if (sticker.hasControls()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Handles disappear only after the next draw, since that is when each sticker's showControls
     * is updated.
     */
    public void hideControls() {
        controlsHidden = true;
        invalidate();
    }

    /** The names the sticker screens use: a sticker shows its controls, drop them, redraw. */
    public boolean hasSelectedSticker() {
        return hasActiveControls();
    }

    public void clearSelectedSticker() {
        hideControls();
    }

    public void prepareHide() {
        hideControls();
    }

    public void prepareDetach() {
        hideControls();
    }

    public void invalidateStickers() {
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    public void setOnPhotoSortListener(PhotoSortListener listener) {
        this.photoSortListener = listener;
    }

    /**
     * Redraws because handles are drawn only while clickable is true.
     */
    public void setmIsClickable(boolean mIsClickable) {
        this.clickable = mIsClickable;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (canvasRect==null) {
            canvasRect = new RectF(0, 0, canvasWidth, canvasHeight);
        }
        if (!clickable) return false;
        if (animating) return false;
        float x = event.getX();
        float y = event.getY();

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!clickable) return false;
                removing = false;
                flipping = false;
                adjustingAlpha = false;
                // The hit test runs top-down over each sticker's box enlarged for its handles, and
                // selecting moves the hit sticker to the end of the list.
                Sticker touchedSticker = findStickerAt(x, y);
                if (touchedSticker != null) {
                    controlsHidden = false;
                    selectSticker(touchedSticker);
                } else {
                    selectSticker(null);
                }

                // Handle checks run in this order, so where handle boxes overlap on a small
                // sticker, rotate wins, then remove, alpha, flip, and last the body.
                if (selectedSticker != null && selectedSticker.isOnRotateHandle(x, y)) {
                    rotating = true;
                    downX = x;
                    downY = y;
                } else if (selectedSticker != null && selectedSticker.isOnRemoveHandle(x, y)) {
                    removing = true;
                } else if (selectedSticker != null && selectedSticker.isOnAlphaHandle(x, y)) {
                    adjustingAlpha = true;
                } else if (selectedSticker != null && selectedSticker.isOnFlipHandle(x, y)) {
                    flipping = true;
                } else if (selectedSticker != null && selectedSticker.bodyContains(x, y)) {
                    downX = x;
                    downY = y;
                    moving = true;
                }

                // Returning true on a DOWN in empty space keeps the gesture, so the matching UP
                // arrives for the tap check.
                if (selectedSticker == null) {
                    touchRect.set(x - touchPadding, y - touchPadding, x + touchPadding, y + touchPadding);
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Remove, alpha and flip act only when the finger went down and came up on the
                // same handle, so sliding off a handle cancels the action.
                if (selectedSticker != null && selectedSticker.isOnRemoveHandle(x, y) && removing) {
                    removeSticker(selectedSticker);
                    return true;
                } else if (selectedSticker != null && selectedSticker.isOnAlphaHandle(x, y) && adjustingAlpha) {
                    if (photoSortListener != null) {
                        photoSortListener.onSortBegin();
                    }
                    return true;
                } else if (selectedSticker != null && selectedSticker.isOnFlipHandle(x, y) && flipping) {
                    flipSticker(selectedSticker);
                    return true;
                } else if (selectedSticker == null) {
                    if (touchRect.contains(x, y)) {
                        if (photoSortListener != null) {
                            photoSortListener.onSortToggle();
                            return true;
                        }
                        return false;
                    } else {
                        return false;
                    }
                } else {
                    // Any other UP while a sticker is selected ends the gesture through onSortEnd.
                    if (photoSortListener != null) {
                        photoSortListener.onSortEnd();
                    }
                }
                // falls through to reset the touch state

            case MotionEvent.ACTION_CANCEL:
                // Clears all gesture state. The early returns above for remove, alpha and flip
                // skip this step, but the next DOWN clears those three flags itself.
                downX = 0;
                downY = 0;
                rotating = false;
                moving = false;
                removing = false;
                flipping = false;
                adjustingAlpha = false;
                break;

            case MotionEvent.ACTION_MOVE:

                // Rotation and scale come from the finger's angle and distance relative to the
                // sticker centre; the anchor moves to the finger so the next MOVE applies only the
                // new change.
                if (rotating && selectedSticker != null) {
                    selectedSticker.rotateAndScale(event);
                    invalidate();
                    downX = x;
                    downY = y;
                    return true;
                }

                if (moving && selectedSticker != null) {
                    float dx = x - downX;
                    float dy = y - downY;
                    rotating = false;

                    // Moves of 2 px or less are ignored and the anchor is kept, so small jitter
                    // adds up until it exceeds 2 px: three 1 px steps to the right are applied
                    // together as one 3 px move.
                    double moveDist = Math.sqrt(dx * dx + dy * dy);
                    if (moveDist > 2.0) {
                        // A step is refused if it would carry the sticker centre out of the
                        // canvas; the anchor then stays put, so the whole pending distance is
                        // tried again on the next MOVE.
                        if (selectedSticker.isInside(canvasRect, dx, dy)) {
                            selectedSticker.translate(dx, dy);
                            postInvalidate();
                            downX = x;
                            downY = y;
                        }
                    }
                    return true;
                } else if (selectedSticker == null) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Walks from the end of the list so the topmost sticker under the point wins.
     */
    public Sticker findStickerAt(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);

            if (sticker.containsPoint(x, y)) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * Removing and re-adding puts the sticker last, making it the topmost one and the one drawn
     * with controls.
     */
    public void selectSticker(Sticker sticker) {
        if (sticker != null) {
            selectedSticker = sticker;
            stickers.remove(sticker);
            stickers.add(sticker);
        } else {
            selectedSticker = null;
        }
        invalidate();
    }

    /**
     * The sticker is only taken out of the list and kept in pendingRemoval; its bitmap is not
     * recycled here.
     */
    public void removeSticker(Sticker sticker) {
        if (stickers != null && stickers.size() > 0) {
            Log2.e("!!! Remove Img : " + sticker);
            pendingRemoval = sticker;
            stickers.remove(pendingRemoval);
            invalidate();
            notifyChanged();
        }
    }

    /**
     * Starts the animated horizontal mirror on the sticker's own matrix.
     */
    public void flipSticker(Sticker sticker) {
        sticker.animateFlip(sticker);
    }

    /**
     * One placed bitmap with its transform and handle icons. matrix draws the bitmap; baseMatrix
     * receives the same translate, scale and rotate steps but not the flip, and its mapping is
     * what ends up in mappedPoints and mappedBounds.
     */
    class Sticker {
        private float left;
        private float right;
        private float top;
        private float bottom;
        private float centerX;
        private float centerY;
        private float scaleX;
        private float scaleY;
        private int width;
        private int height;
        private int alpha = 255;
        /**
         * Ten floats: the four corners from top-left going clockwise, then the centre, each as x
         * then y; indices 8 and 9 are the pivot for scaling, rotation and the drag check.
         */
        private float[] localPoints;
        private float[] mappedPoints;
        private RectF bounds;
        private RectF mappedBounds;
        private Matrix matrix;
        private Matrix baseMatrix;
        private Bitmap bitmap;

        private Bitmap rotateIcon;
        private float rotateWidth, rotateHeight;

        private Bitmap removeIcon;
        private float removeWidth, removeHeight;

        private Bitmap flipIcon;
        private float flipWidth, flipHeight;

        private Bitmap alphaIcon;
        private float alphaWidth, alphaHeight;

        private Paint outlinePaint;

        private Paint bitmapPaint;
        private String label = "";

        private int tag = -1;

        private boolean showControls = false;

        /**
         * Each sticker decodes its own copy of the four handle icons; their pixel sizes set the
         * handle hit boxes and drawing offsets.
         */
        public Sticker(Bitmap stickerImg) {
            this.bitmap = stickerImg;
            this.rotateIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_rotate);
            this.rotateWidth = this.rotateIcon.getWidth();
            this.rotateHeight = this.rotateIcon.getHeight();

            this.removeIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_remove);
            this.removeWidth = this.removeIcon.getWidth();
            this.removeHeight = this.removeIcon.getHeight();

            this.flipIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_hflip);
            this.flipWidth = this.flipIcon.getWidth();
            this.flipHeight = this.flipIcon.getHeight();

            this.alphaIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_alpha);
            this.alphaWidth = this.alphaIcon.getWidth();
            this.alphaHeight = this.alphaIcon.getHeight();

            this.outlinePaint = new Paint();
            this.outlinePaint.setAntiAlias(true);
            this.outlinePaint.setFilterBitmap(true);
            this.outlinePaint.setColor(Color.WHITE);
            this.outlinePaint.setStrokeWidth(4f);

            this.bitmapPaint = new Paint();
            this.bitmapPaint.setAntiAlias(true);
            this.bitmapPaint.setFilterBitmap(true);
        }

        /**
         * True until the first fitToCanvas, which creates the point arrays and matrices; later
         * calls only place the sticker again.
         */
        private boolean needsFit = true;

        /**
         * Returns placeAt's result: false when the computed box lies beyond the view's 10 px
         * margin, in which case centre, scale and box keep their previous values.
         */
        public boolean fitToCanvas() {
            this.height = bitmap.getHeight();
            this.width = bitmap.getWidth();

            float currentCenterX;
            float currentCenterY;
            float currentScaleX;
            float currentScaleY;
            if ( needsFit ) {
                // Integer halves of the static canvas size, so an odd width of 1001 gives 500.
                currentCenterX = canvasWidth / 2;
                currentCenterY = canvasHeight / 2;

                // The base scale makes the bitmap's longer side a fifth of the screen's longer
                // side: for a 1920 px screen and a 400 x 200 bitmap that is 1920 / 400 * 0.2 =
                // 0.96.
                currentScaleX = (float) ((float) Math.max(viewWidth, viewHeight) / Math.max(width, height) * .2);
                currentScaleY = currentScaleX;
                needsFit = false;
                currentScale = 1.0f;

                try {
                    this.localPoints = new float[]{0, 0, width, 0, width, height, 0, height, width / 2f, height / 2f};
                    this.bounds = new RectF(0, 0, width, height);
                    // mappedPoints holds zeros until the first draw, so the scaleBy calls below
                    // pivot on the origin, and the placement translate is posted after them.
                    this.mappedPoints = new float[localPoints.length];
                    this.mappedBounds = new RectF();
                    this.matrix = new Matrix();
                    this.baseMatrix = new Matrix();

                    final double out = 0.25;
                    final double in = 0.5;

                    // Bitmap-to-screen ratios choose any extra scaling: both under 0.25 scales up,
                    // either at 0.5 or above scales down, and anything else keeps only the base
                    // scale.
                    float scaledToViewRateW = (float) width / (float) viewWidth;
                    float scaledToViewRateH = (float) height / (float) viewHeight;
                    boolean needScaleW = (scaledToViewRateW < (float)out);
                    boolean needScaleH = (scaledToViewRateH < (float)out);
                    boolean upW = (scaledToViewRateW >= (float)in);
                    boolean upH = (scaledToViewRateH >= (float)in);

                    // Scales up until the larger ratio reaches 0.25, at most 2.3 times: a 100 x
                    // 150 bitmap on 1080 x 1920 has ratios 0.093 and 0.078, so 0.25 / 0.093 is
                    // about 2.7, capped to 2.3.
                    if ( needScaleW && needScaleH ) {
                        float max_scale = 2.3f;

                        if ( scaledToViewRateW < scaledToViewRateH ) {
                            scaledToViewRateW = scaledToViewRateH;
                        }

                        float newScale = (float)out / scaledToViewRateW;
                        newScale = Math.min(newScale, max_scale);

                        minScale = 0.f;
                        scaleBy(newScale);
                        Log2.log("GGGG NEDD SCALE "  +  width +" " +viewWidth+" "+height+" "+viewHeight+" "+needScaleW+" "+needScaleH +" "+newScale+" "+ currentScale);
                    } else if ( upW || upH ) {
                        float max_scale = 1.f;
                        float newScale;

                        if ( upW ) {
                            newScale = (float)0.3 / scaledToViewRateW;
                            newScale = Math.min(newScale, max_scale);
                        } else {
                            newScale = (float) 0.3 / scaledToViewRateH;
                            newScale = Math.min(newScale, max_scale);
                        }

                        minScale = 0.f;
                        scaleBy(newScale);
                        Log2.log("GGGG NEDD SCALE down "+minScale+" "  +  width +" " +viewWidth+" "+height+" "+viewHeight+" "+upW+" "+upH +" "+newScale+" "+ currentScale);
                    }
                } catch (Exception e) {
                    Log2.e("robin e : " + e.toString());
                    e.printStackTrace();
                }
            } else {
                // Later calls reuse the stored centre and scale; X is moved to 10 or viewWidth -
                // 10 when the stored box lies past the left or right margin, and Y is set by the
                // bounds checks below.
                currentCenterX = this.centerX;
                currentCenterY = this.centerY;
                currentScaleX = this.scaleX;
                currentScaleY = this.scaleY;
                if ( right < 10f ) {// left 기준
                    currentCenterX = 10f;
                }
                else if (left > viewWidth - 10f){ // right 기준
                    currentCenterX = viewWidth - 10f;
                }

                if ( bottom > 10f ) { // top 기준
                    currentCenterY = 10f;
                } else if ( top > viewHeight - 10f ) {
                    // bottom 기준
                    currentCenterY = viewHeight - 10f;
                }
            }

            return placeAt(currentCenterX, currentCenterY, currentScaleX, currentScaleY, 0);
        }

        /**
         * Frees only the sticker bitmap; the four icon bitmaps are left as they are.
         */
        public void recycle() {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        /**
         * Builds the box from the centre and the given scale, using integer halves of width and
         * height: width 400, scale 0.5 and centre 540 give a half-width of 100, so left 440 and
         * right 640. A box lying wholly past the 10 px margin on any side is rejected; otherwise
         * it is stored and both matrices get a translate to its top-left.
         */
        private boolean placeAt(float centerX, float centerY, float scaleX, float scaleY, float rotation) {
            float halfWidth = (width / 2) * scaleX;
            float halfHeight = (height / 2) * scaleY;

            float left = centerX - halfWidth;
            float top = centerY - halfHeight;
            float right = centerX + halfWidth;
            float bottom = centerY + halfHeight;
            if ( left > viewWidth-10f || right <10f ) {
                return false;
            }

            if ( top > viewHeight-10f || bottom < 10f ) {
                return false;
            }

            this.centerX = centerX;
            this.centerY = centerY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;

            matrix.postTranslate(this.left, this.top);
            baseMatrix.postTranslate(this.left, this.top);
            return true;
        }

        /**
         * Enlarges the mapped axis-aligned box on every side by margins taken from the remove icon
         * width, and further on the right and bottom by handleOffset, so touches on corner handles
         * still select the sticker: with a 60 px icon and a handleOffset of 5, the left edge moves
         * out 25 px and the right edge 40 px.
         */
        public boolean containsPoint(float x, float y) {
            RectF dst = new RectF(mappedBounds);

            dst.left -= removeWidth / 2 - 5;
            dst.right += removeWidth / 2 + 5 + handleOffset;
            dst.top -= removeWidth / 2 - 5;
            dst.bottom += removeWidth / 2 + 5 + handleOffset;

            return dst.contains(x, y);
        }

        public boolean bodyContains(float x, float y) {
            return mappedBounds.contains(x, y);
        }

        /**
         * Posts a uniform scale about the last mapped centre on both matrices and records the
         * factor in the shared currentScale.
         */
        public void scaleBy(float scale) {
            if (scale >= minScale) {
                matrix.postScale(scale, scale, mappedPoints[8], mappedPoints[9]);
                baseMatrix.postScale(scale, scale, mappedPoints[8], mappedPoints[9]);
                currentScale = scale;
            }
        }

        /**
         * Rotates by the angle the finger swept around the centre since the anchor, then scales by
         * the finger's distance from the centre compared with the top-left corner's. Every corner
         * of the rectangle is the same distance from its centre, so the dragged corner follows the
         * finger: with a half-diagonal of 100 px and the finger at 150 px the factor is 1.5.
         */
        public void rotateAndScale(MotionEvent event) {
            float angle = angleChange(event);
            matrix.postRotate(angle, mappedPoints[8], mappedPoints[9]);

            // Recomputed from the same event and anchor, so baseMatrix turns by the same angle as
            // matrix.
            angle = angleChange(event);
            baseMatrix.postRotate(angle, mappedPoints[8], mappedPoints[9]);

            float oldDistance = distanceToCenter(mappedPoints[0], mappedPoints[1]);
            float newDistance = distanceToCenter(event.getX(), event.getY());

            float diffDistance = oldDistance - newDistance;

            double distance = Math.sqrt(diffDistance * diffDistance);
            if (distance > .0f) {
                float distanceRatio = newDistance / oldDistance;
                float newScale = currentScale * distanceRatio;
                // The factor is applied only while the resulting shared scale stays at or above
                // minScale.
                if (newScale >= minScale) {
                    matrix.postScale(distanceRatio, distanceRatio, mappedPoints[8], mappedPoints[9]);
                    baseMatrix.postScale(distanceRatio, distanceRatio, mappedPoints[8], mappedPoints[9]);
                    currentScale = newScale;
                }
            }
        }


        public void translate(float x, float y) {
            matrix.postTranslate(x, y);
            baseMatrix.postTranslate(x, y);
        }

        /**
         * The rotate handle sits on the bottom-right corner; its box reaches further right and
         * down by handleOffset.
         */
        private boolean isOnRotateHandle(float x, float y) {
            float cx = mappedPoints[4];
            float cy = mappedPoints[5];

            RectF dst = new RectF(cx - rotateWidth / 2 - 5, cy - rotateHeight / 2 - 5, cx + rotateWidth / 2 + 5 + handleOffset, cy + rotateHeight / 2 + 5 + handleOffset);
            if (dst.contains(x, y)) {
                return true;
            }
            return false;
        }

        /**
         * The remove handle sits on the top-left corner, in a box of icon size plus 5 px on each
         * side.
         */
        private boolean isOnRemoveHandle(float x, float y) {
            float cx = mappedPoints[0];
            float cy = mappedPoints[1];

            RectF dst = new RectF(cx - removeWidth / 2 - 5, cy - removeHeight / 2 - 5, cx + removeWidth / 2 + 5, cy + removeHeight / 2 + 5);
            if (dst.contains(x, y)) {
                return true;
            }
            return false;
        }

        /**
         * The flip handle sits on the top-right corner.
         */
        private boolean isOnFlipHandle(float x, float y) {
            float cx = mappedPoints[2];
            float cy = mappedPoints[3];

            RectF dst = new RectF(cx - flipWidth / 2 - 5, cy - flipHeight / 2 - 5, cx + flipWidth / 2 + 5, cy + flipHeight / 2 + 5);
            if (dst.contains(x, y)) {
                return true;
            }
            return false;
        }

        /**
         * The alpha handle sits on the bottom-left corner.
         */
        private boolean isOnAlphaHandle(float x, float y) {
            float cx = mappedPoints[6];
            float cy = mappedPoints[7];

            RectF dst = new RectF(cx - alphaWidth / 2 - 5, cy - alphaHeight / 2 - 5, cx + alphaWidth / 2 + 5, cy + alphaHeight / 2 + 5);
            if (dst.contains(x, y)) {
                return true;
            }
            return false;
        }

        /**
         * Checks only where the centre would be after the move, so the sticker's edges may still
         * reach past the canvas.
         */
        private boolean isInside(RectF canvas, float dx, float dy) {
            if (canvas.contains(dx + mappedPoints[8], dy + mappedPoints[9])) {
                return true;
            }
            return false;
        }

        private float distanceToCenter(float pointX, float pointY) {
            float dx = pointX - mappedPoints[8];
            float dy = pointY - mappedPoints[9];
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            return distance;
        }

        private Matrix savedMatrix;

        /**
         * Mirrors the sticker horizontally over 250 ms: each frame rebuilds matrix from the
         * snapshot with an x scale running from 1 to -1 about the bitmap's own centre. preScale
         * acts before the existing transform, so the mirror follows the sticker's own axis even
         * when it is rotated. The snapshot includes earlier flips, so a second flip restores the
         * first look; baseMatrix is left unchanged.
         */
        public void animateFlip(Sticker sticker) {
            savedMatrix = new Matrix(matrix);

            animating = true;
            ValueAnimator flipAnimator = ValueAnimator.ofFloat(1f, -1f);
            flipAnimator.setDuration(250);
            flipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    matrix = new Matrix(savedMatrix);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        matrix.preScale(value, 1.0f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    }
                    invalidate();
                    value = (Float) animation.getAnimatedValue();
                    // animating is cleared only by a frame whose value equals -1, so touches stay
                    // blocked until such a frame arrives.
                    if (value == -1f) {
                        animating = false;
                    }
                }
            });
            flipAnimator.start();
        }

        /**
         * Degrees swept around the centre from the anchor to the event; each angle comes from
         * atan2, so the difference lies between -360 and 360, and going from 10 to 40 degrees
         * gives 30.
         */
        private float angleChange(MotionEvent event) {
            float angleA = angleTo(downX, downY);
            float angleB = angleTo(event.getX(), event.getY());
            return (angleB - angleA);
        }

        private float angleTo(float pointX, float pointY) {
            float dx = pointX - mappedPoints[8];
            float dy = pointY - mappedPoints[9];
            double rad = Math.atan2(dy, dx);
            return (float) Math.toDegrees(rad);
        }

        /**
         * Refreshes the mapped points and bounds before drawing. The baseMatrix mapping runs
         * second over the same arrays, so handle positions and hit tests follow baseMatrix while
         * the bitmap is drawn with matrix. showControls records the request even when the view is
         * not clickable.
         */
        public void draw(Canvas canvas, boolean drawControls) {
            if (bitmap != null && !bitmap.isRecycled() && matrix != null) {
                canvas.save();

                matrix.mapPoints(mappedPoints, localPoints);
                baseMatrix.mapPoints(mappedPoints, localPoints);
                matrix.mapRect(mappedBounds, bounds);
                baseMatrix.mapRect(mappedBounds, bounds);

                canvas.drawBitmap(bitmap, matrix, bitmapPaint);
                canvas.restore();

                showControls = drawControls;

                if (drawControls && clickable) {
                    // The outline runs through the four corners in order, and each handle icon is
                    // centred on its corner.
                    canvas.drawLine(mappedPoints[0], mappedPoints[1], mappedPoints[2], mappedPoints[3], outlinePaint);
                    canvas.drawLine(mappedPoints[2], mappedPoints[3], mappedPoints[4], mappedPoints[5], outlinePaint);
                    canvas.drawLine(mappedPoints[4], mappedPoints[5], mappedPoints[6], mappedPoints[7], outlinePaint);
                    canvas.drawLine(mappedPoints[6], mappedPoints[7], mappedPoints[0], mappedPoints[1], outlinePaint);
                    canvas.drawBitmap(rotateIcon, mappedPoints[4] - rotateWidth / 2, mappedPoints[5] - rotateHeight / 2, outlinePaint);
                    canvas.drawBitmap(removeIcon, mappedPoints[0] - removeWidth / 2, mappedPoints[1] - removeHeight / 2, outlinePaint);
                    canvas.drawBitmap(flipIcon, mappedPoints[2] - flipWidth / 2, mappedPoints[3] - flipHeight / 2, outlinePaint);
                    canvas.drawBitmap(alphaIcon, mappedPoints[6] - alphaWidth / 2, mappedPoints[7] - alphaHeight / 2, outlinePaint);
                }
            } else {
                Log2.e("robin sticker null");
            }
        }

        /**
         * Changes only the paint used for the bitmap, so the outline and handles keep full
         * opacity.
         */
        public void setAlpha(int alpha) {
            if (bitmapPaint != null) {
                this.alpha = alpha;
                bitmapPaint.setAlpha(this.alpha);
            }
        }

        public int getAlpha() {
            return alpha;
        }

        public boolean hasControls() {
            return showControls;
        }
    }

    public void notifyChanged() {
    }
}
