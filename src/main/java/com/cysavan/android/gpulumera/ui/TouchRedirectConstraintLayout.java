/*
 * Watches touches passing through this layout and reports them to one OnScrollListener while still
 * letting children receive them. onInterceptTouchEvent feeds a GestureDetector, which forwards the
 * down event and each scroll move to the listener; on down it also records which child lies under
 * the finger. On up the event passes through only if no scroll happened and the finger lifts over
 * that same child, so a tap reaches the child; otherwise the layout intercepts, and the child gets
 * a cancel instead of the release.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elvaren.base.util.Log2.Logger2;

public class TouchRedirectConstraintLayout extends ConstraintLayout {

	private GestureDetector mGestureDetector;
	private OnScrollListener mListener;
	private Rect mHitRect = new Rect();
	/**
	 * Index of the child hit on ACTION_DOWN, or -1 when none was hit or after an up.
	 */
	private int mTouchDownViewIdx = -1;
	/**
	 * Set by onScroll between a down and its up; any scroll turns the up into an intercept.
	 */
	private boolean mIsScrolled;

	/**
	 * Returning true from onDown lets the detector go on to report scrolls for the gesture.
	 */
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			if (mListener != null) mListener.onTouchEvent(e);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			mIsScrolled = true;
			if (mListener != null) mListener.onTouchEvent(e2);
			return true;
		}

	};

	public TouchRedirectConstraintLayout(Context context) {
		super(context);
		init(context);
	}

	public TouchRedirectConstraintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchRedirectConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mGestureDetector = new GestureDetector(context, mGestureListener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mIsScrolled = false;
				mGestureDetector.onTouchEvent(ev);
				// Scans from the last child, the one drawn on top, so overlapping children resolve
				// to the topmost; hit rects share this layout's coordinates with ev.getX and
				// ev.getY.
				for (int i = getChildCount(); i >= 0; i--) {
					View view = getChildAt(i);
					if (view != null) {
						view.getHitRect(mHitRect);
						if (mHitRect.contains((int) ev.getX(), (int) ev.getY())) {
							mTouchDownViewIdx = i;
							break;
						}
					}
				}
				// Not intercepting on down keeps the child as the touch target for the rest of the
				// gesture.
				return false;
			case MotionEvent.ACTION_UP:
				// The listener sees every release, whether or not it is then intercepted.
				if (mListener != null) mListener.onTouchEvent(ev);
				if (!mIsScrolled) {
					for (int i = getChildCount(); i >= 0; i--) {
						View view = getChildAt(i);
						if (view != null) {
							view.getHitRect(mHitRect);
							Logger2.e("onup view chidd " + i + " " + mHitRect);
							if (mHitRect.contains((int) ev.getX(), (int) ev.getY()) && mTouchDownViewIdx == i) {
								Logger2.e("onup view chiddselected " + i);
								mIsScrolled = false;
								mTouchDownViewIdx = -1;
								return false;
							}
						}
					}
				}
				mIsScrolled = false;
				mTouchDownViewIdx = -1;
				// Intercepting here keeps a scrolled or moved-off touch from clicking the child.
				return true;
			default:
				// Moves and other actions only drive the detector and still reach the children.
				mGestureDetector.onTouchEvent(ev);
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mListener = listener;
	}

	public interface OnScrollListener {
		void onTouchEvent(MotionEvent e);
	}
}
