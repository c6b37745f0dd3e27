/*
 * Holds a detection outcome: index, starting at -1, size, scale and rectangles.
 */
package com.cysavan.android.gpulumera.e;

import android.graphics.RectF;

import java.util.ArrayList;

public class DetectResult {

	public int 			index = -1;
	public int 			width;
	public int 			height;
	public float 		scale;
	public ArrayList<RectF> rects;
}
