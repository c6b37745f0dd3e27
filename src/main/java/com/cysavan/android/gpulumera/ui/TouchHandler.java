/*
 * Routes touches for BulgeBreastView. Events are dropped while the view is hidden, showing the
 * original or busy, and passed to PhotoViewAttacher while pan and zoom is on. Otherwise a down
 * records the start point, notes a hit on the resize handle and commits any pending warp in the
 * background, and each move either resizes the circle through the handle or drags it by the step
 * since the last event.
 */
package com.cysavan.android.gpulumera.ui;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.elvaren.base.util.BaseUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;

class TouchHandler implements View.OnTouchListener {
    final BulgeBreastView bulgeView;

    TouchHandler(BulgeBreastView bulgeView) {
        this.bulgeView = bulgeView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (bulgeView.mIsHiding) {
            return false;
        }

        if (bulgeView.mIsShowOriginal) {
            return false;
        }

        // Falls back to the stored size when setLayoutSize has not built the rect.
        if (bulgeView.mViewRect == null) {
            bulgeView.mViewRect = new RectF(0, 0, bulgeView.mWidth, bulgeView.mHeight);
        }

        if (bulgeView.mIsMoving) {
            bulgeView.mAttacher.onTouch(v, event);
            return true;
        }

        // A visible progress bar means background work is running, so touches are dropped until it
        // is hidden.
        if (bulgeView.pb_beauty != null && bulgeView.pb_beauty.getVisibility() == View.VISIBLE) {
            return false;
        }

        final float eventX = event.getX();
        final float eventY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (bulgeView.mImg == null) {
                    return false;
                }

                if (bulgeView.mImg == null) {
                    return false;
                }

                bulgeView.mLastPointY = eventY;
                bulgeView.mLastPointX = eventX;

                if (bulgeView.mImg != null && bulgeView.mImg.isInController(eventX, eventY)) {
                    bulgeView.mInController = true;
                }

                // apply the last change before starting a new one
                if (bulgeView.isNeedSaveHistory) {
                    // The pending preview becomes the committed bitmap; HistoryObserver then
                    // records mLastData on the main thread.
                    Completable.create(e -> {
                        try {
                            if (bulgeView.bitmapAfter != null && bulgeView.bitmapLastModified != null) {

                                bulgeView.bitmapAfter.recycle();
                                bulgeView.bitmapAfter = bulgeView.bitmapLastModified.copy(Bitmap.Config.ARGB_8888, bulgeView.bitmapLastModified.isMutable());
                                bulgeView.bitmapLastModified.recycle();
                                bulgeView.bitmapLastModified = null;
                                BaseUtil.freeMemory();
                            }
                        } catch (Exception x) {
                            e.onError(x);
                        }
                        e.onComplete();
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new HistoryObserver(this));
                }

                // Cleared at once; HistoryObserver's onSubscribe shows the progress bar during
                // subscribe, so further touches are dropped until the commit ends.
                bulgeView.isNeedSaveHistory = false;
                break;
            case MotionEvent.ACTION_UP:
                bulgeView.mInController = false;
                bulgeView.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (bulgeView.mImg == null) {
                    return false;
                }

                // Step since the last event: last x 100 and now 112 give diffX 12.
                final float diffX = event.getX() - bulgeView.mLastPointX;
                final float diffY = event.getY() - bulgeView.mLastPointY;
                if (bulgeView.mInController) {
                    bulgeView.mImg.setController(event);

                    bulgeView.mLastPointX = eventX;
                    bulgeView.mLastPointY = eventY;
                } else {
                    bulgeView.mInController = false;

                    // A step that would push the circle past a view edge is dropped whole, not
                    // clamped.
                    if (!bulgeView.mImg.isAreaOutOfRange(diffX, diffY)) {
                        bulgeView.mImg.setMove(diffX, diffY);
                        bulgeView.invalidate();
                    }

                    bulgeView.mLastPointX = eventX;
                    bulgeView.mLastPointY = eventY;
                }

                bulgeView.invalidate();
                break;
        }

        return true;
    }
}
