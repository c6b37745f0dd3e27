package com.cysavan.android.gpulumera.util;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Tells a listener how far the fingers' focus (their average point) moved since the last event
 * while one or more fingers drag.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final OnMoveGestureListener listener;
    private final PointF focusDelta = new PointF();
    private PointF lastFocus;
    private boolean inProgress;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The finger count changed: the focus jumps, so measuring starts again from it.
                lastFocus = focus(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
                if (!inProgress) {
                    inProgress = listener.onMoveBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && lastFocus != null) {
                    PointF now = focus(event, -1);
                    focusDelta.set(now.x - lastFocus.x, now.y - lastFocus.y);
                    if (listener.onMove(this)) {
                        lastFocus = now;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onMoveEnd(this);
                }
                inProgress = false;
                lastFocus = null;
                focusDelta.set(0f, 0f);
                break;
            default:
                break;
        }
        return true;
    }

    private static PointF focus(MotionEvent event, int skipIndex) {
        float x = 0f;
        float y = 0f;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            x += event.getX(i);
            y += event.getY(i);
            count++;
        }
        return count == 0 ? new PointF() : new PointF(x / count, y / count);
    }

    /** How far the focus moved since the last move that the listener took. */
    public PointF getFocusDelta() {
        return focusDelta;
    }

    public boolean isInProgress() {
        return inProgress;
    }
}
