/*
 * Stand-in for PhotoView's PhotoViewAttacher (chrisbanes PhotoView is not served): pan and pinch
 * zoom for an ImageView. The drawable is fitted into the view (centred, aspect kept); the user's
 * zoom and pan are a second matrix applied on top; the display matrix is both. A single tap on
 * the image reaches the OnPhotoTapListener.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;
    private OnPhotoTapListener photoTapListener;
    private float lastX, lastY;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        tapDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(imageView, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                }
                return true;
            }
        });
        update();
    }

    /** The user's zoom: 1 when the image is just fitted into the view. */
    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /** Zooms to the given scale about the view's centre. */
    public void setScale(float scale) {
        suppMatrix.setScale(scale, scale, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
        checkAndDisplayMatrix();
    }

    /** Where the image is shown, in view coordinates; null without an image. */
    public RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    public void getDisplayMatrix(Matrix matrix) {
        matrix.set(getDrawMatrix());
    }

    /**
     * The argument is ignored, so the image stays fitted and centred whatever type is asked for;
     * the library's attacher keeps the type and fits the image by it, as with CENTER_CROP.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /** Back to the fitted image, with no zoom or pan. */
    public void update() {
        suppMatrix.reset();
        checkAndDisplayMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The pan follows the centre of the fingers that stay down.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= Math.max(count, 1);
        y /= Math.max(count, 1);
        if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            suppMatrix.postTranslate(x - lastX, y - lastY);
            checkAndDisplayMatrix();
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScale() < MIN_SCALE) {
            // Below the minimum the scale jumps straight back to 1 when the fingers lift, whereas
            // the library animates back.
            setScale(MIN_SCALE);
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            checkAndDisplayMatrix();
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        checkAndDisplayMatrix();
    }

    /** Fits the drawable into the view, centred; identity until both have a size. */
    private Matrix getBaseMatrix() {
        Matrix base = new Matrix();
        Drawable d = imageView.getDrawable();
        int vw = imageView.getWidth();
        int vh = imageView.getHeight();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return base;
        }
        float scale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
        base.setScale(scale, scale);
        base.postTranslate((vw - d.getIntrinsicWidth() * scale) / 2f, (vh - d.getIntrinsicHeight() * scale) / 2f);
        return base;
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(getBaseMatrix());
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    /** Keeps the image on screen: centred where it is smaller than the view, edge to edge otherwise. */
    private void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        int vw = imageView.getWidth();
        int vh = imageView.getHeight();
        if (rect != null && vw > 0 && vh > 0) {
            suppMatrix.postTranslate(correction(rect.left, rect.right, vw), correction(rect.top, rect.bottom, vh));
        }
        imageView.setImageMatrix(getDrawMatrix());
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
