/*
 * Draws a square zoom frame centred in the view, with a label such as "X 2.0" below it, while the
 * zoom mode is ZOOM_ING, and draws no frame otherwise. The host should call setMaxZoom before
 * setMaxRectSize, which derives the pixels added per zoom step from both values. It then calls
 * setZoomLevel, which turns the step count into the frame's half-size.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;

import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.FontHelper;

public class ZoomView extends View {
	
	private Paint mZoomPaint;
	/**
	 * Starts equal to ZOOM_NON, so nothing is drawn until setZoomMode(ZOOM_ING) is called.
	 */
	private int mZoomMode = 11;
	public static final int ZOOM_ING = 10;
	public static final int ZOOM_NON = 11;
	
	public static final int ZOOM_RECTSIZE = 100;
	private int mRectSize = ZOOM_RECTSIZE;
	private int mMaxRectSize = 300;
	private int mMaxZoom = 10;
	private int mZoomLevel = 0;
	private int mCenterX = -1, mCenterY = -1;
	
	private Paint mTextPaint;
	private float mZoomText = 0;
	private int mBottomPadding;
	
	public ZoomView(Context context) {
		super(context);
		init(context);
	}
	
	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		mZoomPaint = new Paint();
		mZoomPaint.setAntiAlias(true);
		mZoomPaint.setStrokeCap(Paint.Cap.ROUND);
		mZoomPaint.setStrokeJoin(Paint.Join.ROUND);
		mZoomPaint.setColor(Color.parseColor("#fafafa"));
		mZoomPaint.setStyle(Paint.Style.STROKE);
		mZoomPaint.setStrokeWidth(3f);
		
		mTextPaint = new Paint();
		int textSize = DisplayHelper.getInstance(context).toPx(13);
		mTextPaint.setTextSize(textSize);
		mTextPaint.setColor(Color.parseColor("#fafafa"));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTypeface(FontHelper.getTypeface(context));
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (mCenterX == -1) {
			mCenterX = getMeasuredWidth()/2;
		}
		if (mCenterY == -1) {
			mCenterY = getMeasuredHeight()/2;
		}
		
		// The centre is taken from the measured size on every draw.
		mCenterX = getMeasuredWidth()/2;
		mCenterY = getMeasuredHeight()/2;
		
		if (mZoomMode == ZOOM_ING) {
			// mRectSize is a half-size, so the frame is 2*mRectSize wide. It is shifted up by
			// mBottomPadding, which is itself half the value given to setBottomPadding.
			canvas.drawRect(mCenterX-mRectSize, mCenterY-mRectSize-mBottomPadding, mCenterX+mRectSize, mCenterY+mRectSize-mBottomPadding, mZoomPaint);
			// The label shows 1 plus a tenth of the level, so level 10 shows X 2.0; its baseline
			// sits 80 px below the frame's bottom edge.
			mZoomText = (float)mZoomLevel / 10f;
			canvas.drawText("X "+(mZoomText+1.0f), mCenterX, mCenterY+mRectSize+80-mBottomPadding, mTextPaint);

		}
	}
	
	/**
	 * Sizes the view to a square (true) or 4:3 (false) area.
	 *
	 * @param isSquare
	 */
	public void setIsSquare(boolean isSquare) {
		if (isSquare) {
			// The cast requires the view to sit in a ConstraintLayout. The square height equals
			// the screen width, and the top margin is CameraAppState.zoomScale truncated to an
			// int.
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getLayoutParams();
			params.height = CameraAppState.screenSize.x;
			params.topMargin = (int) CameraAppState.zoomScale;
			setLayoutParams(params);
			mCenterX = -1;
			mCenterY = -1;
		}
		else {
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getLayoutParams();
			// The 4:3 height is derived from the screen width and truncated, so a width of 1080
			// gives 1439.
			params.height = (int) ((double) CameraAppState.screenSize.x * 1.33333333333333);
			params.topMargin = 0;
			setLayoutParams(params);
			mCenterX = -1;
			mCenterY = -1;
		}
	}
	
	public int getZoomMode() {
		return mZoomMode;
	}
	
	public void setZoomMode(int zoomMode) {
		this.mZoomMode = zoomMode;
	}
	
	public void setZoomLevel(int zoomLevel) {
		mZoomLevel = zoomLevel;
		// Each step adds mRatioRect pixels to the 100 px base half-size; mRatioRect stays 0 until
		// setMaxRectSize is called.
		mRectSize = (mZoomLevel * mRatioRect) + ZOOM_RECTSIZE;
	}
	
	public void setMaxRectSize(int maxRectSize) {
		// With the default max zoom of 10, an input of 1000 gives 500 - 100 = 400, so each step
		// adds (400 - 50) / 10 = 35 px and level 10 yields a 450 px half-size. A max zoom of 0
		// makes the division throw ArithmeticException.
		mMaxRectSize = (int) (maxRectSize / 2) - ZOOM_RECTSIZE;
		mRatioRect = (mMaxRectSize - 50) / mMaxZoom;
	}
	
	private int mRatioRect;
	
	public void setMaxZoom(int maxZoom) {
		// The new value changes the step size only at the next setMaxRectSize call.
		mMaxZoom = maxZoom;
	}
	
	public void setBottomPadding(int bottomPadding) {
		this.mBottomPadding = bottomPadding / 2;
	}
	
}
