/*
 * Holds a thumbnail's name and drawable through getters and setters; clearDrawable drops the
 * drawable reference so the item keeps only its name.
 */
package com.cysavan.android.gpulumera.e;

import android.graphics.drawable.Drawable;

public class ThumbnailItem {

	private String 		name;
	private Drawable 	drawable;
	
	public ThumbnailItem(){}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public void clearDrawable() {
		if(drawable != null) {
			drawable = null;
		}
	}
}
