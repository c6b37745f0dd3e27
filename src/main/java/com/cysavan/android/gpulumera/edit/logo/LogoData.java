/*
 * An immutable pair of a stamp index and the drawable for one picker row.
 */
package com.cysavan.android.gpulumera.edit.logo;

import android.graphics.drawable.Drawable;

/**
 * One row of the watermark picker: the date stamp drawn in one of LogoDateStamp's formats, or the
 * "no stamp" row (index -1, no drawable).
 */
public class LogoData {
	/** Index into LogoDateStamp.getStampItems(); -1 for "no stamp". */
	public final int index;
	/**
	 * Null for the "no stamp" row and for a position with no stamp behind it.
	 */
	public final Drawable drawable;

	public LogoData(int index, Drawable drawable) {
		this.index = index;
		this.drawable = drawable;
	}
}
