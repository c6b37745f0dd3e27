/*
 * Draws an editing guide: a translucent white overlay over the centred content area, with a circle
 * erased from it at the focus point using the CLEAR transfer mode. setMode must be called after
 * layout with the content size, because it centres the overlay using the view's own size, and
 * nothing is drawn until then. Guide calls toggle visibility or move the circle; setFadeXY and
 * setFadeRadius wait for the next redraw.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.cysavan.android.gpulumera.R;

public class EditDrawView extends View {

	public static final String TAG = "EditDrawView";

	private Paint mNormalPaint;
	private Paint mEraserPaint;

	private Bitmap mBaseBit;

	private boolean mIsEditOutfocusingDraw;
	private float mOutFocusX;
	private float mOutfocusY;
	private float mOutfocusRadius;
	private int mLayoutWidth;
	private int mLayoutHeight;
	private int mEmptyWidth;
	private int mEmptyHeight;

	private Context mContext;

	public EditDrawView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public EditDrawView(Context context,AttributeSet atr) {
		super(context,atr);
		mContext = context;
		init();
	}

	private void init() {
		mNormalPaint = new Paint();
		// Alpha 0x90 makes the white overlay about 56% opaque.
		mNormalPaint.setColor(Color.parseColor("#90ffffff"));

		mEraserPaint = new Paint();
		mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mEraserPaint.setMaskFilter(new BlurMaskFilter(mContext.getResources().getDimensionPixelSize(R.dimen.dp_10), BlurMaskFilter.Blur.NORMAL));
		mEraserPaint.setAntiAlias(true);
		mEraserPaint.setAlpha(0);

		mOutfocusRadius = 200;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(mLayoutWidth == 0) return;
		if (mIsEditOutfocusingDraw) {
			canvas.drawRect(mEmptyWidth, mEmptyHeight, mEmptyWidth + mLayoutWidth, mEmptyHeight + mLayoutHeight, mNormalPaint);

			canvas.drawCircle(mOutFocusX, mOutfocusY, mOutfocusRadius, mEraserPaint);
		}
	}

	public void setMode(int width, int height) {
		mLayoutWidth = width;
		mLayoutHeight = height;
		// Example: in a 1080x1920 view, 1080x1440 content gives offsets of 0 and 240.
		mEmptyWidth = (getWidth() - mLayoutWidth) / 2;
		mEmptyHeight = (getHeight() - mLayoutHeight) / 2;

		// This replaces the blurred eraser from init with one that has no mask filter, so the
		// circle edge is hard after setMode.
		mEraserPaint = new Paint();
		mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mEraserPaint.setAntiAlias(true);
		mEraserPaint.setAlpha(0);
	}

	public void drawFadeGuide(float x, float y) {
		mIsEditOutfocusingDraw = true;
		mOutFocusX = x;
		mOutfocusY = y;
		invalidate();
	}

	public void showFadeGuide() {
		mIsEditOutfocusingDraw = true;
		invalidate();
	}

	public void hideFadeGuide() {
		mIsEditOutfocusingDraw = false;
		invalidate();
	}

	public void setFadeXY(float x, float y) {

		mOutFocusX = x;
		mOutfocusY = y;
	}

	public void setFadeRadius(int r) {

		mOutfocusRadius = r;
	}

	public void clearEditedImg() {

		if (mBaseBit != null && !mBaseBit.isRecycled()) {

			// The bitmap is recycled and its reference dropped, so a second call does nothing.
			mBaseBit.recycle();
			mBaseBit = null;
		}
	}
}
