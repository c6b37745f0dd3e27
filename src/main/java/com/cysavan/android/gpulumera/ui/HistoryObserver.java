/*
 * Main-thread observer for the background commit that TouchHandler starts on touch down: it shows
 * the progress bar while that work runs, then inserts mLastData just after mDataCurrentIndex and
 * moves the index onto it.
 */
package com.cysavan.android.gpulumera.ui;

import android.view.View;

import io.reactivex.disposables.Disposable;
import io.reactivex.CompletableObserver;

import com.elvaren.base.util.Log2;

class HistoryObserver implements CompletableObserver {
    final TouchHandler touchHandler;

    HistoryObserver(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (touchHandler.bulgeView.pb_beauty != null) {
            touchHandler.bulgeView.pb_beauty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onComplete() {
        Log2.Logger2.e("Robin : " + touchHandler.bulgeView.mDataCurrentIndex + " / " + touchHandler.bulgeView.mDataHistory.size());
        // Index 1 becomes 2 and the entry is inserted at position 2.
        touchHandler.bulgeView.mDataCurrentIndex++;
        touchHandler.bulgeView.mDataHistory.add(touchHandler.bulgeView.mDataCurrentIndex, touchHandler.bulgeView.mLastData);
        touchHandler.bulgeView.isNeedSaveHistory = false;
        if (touchHandler.bulgeView.pb_beauty != null) {
            touchHandler.bulgeView.pb_beauty.setVisibility(View.GONE);
        }

        if (touchHandler.bulgeView.mCallback != null) {
            touchHandler.bulgeView.mCallback.onRenderDone();
        }
    }

    @Override
    public void onError(Throwable e) {
        // On error nothing is added to the history.
        e.printStackTrace();
        if (touchHandler.bulgeView.pb_beauty != null) {
            touchHandler.bulgeView.pb_beauty.setVisibility(View.GONE);
        }
    }
}
