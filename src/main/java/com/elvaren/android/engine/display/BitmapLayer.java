/*
 * Holds one bitmap with the data for placing it: a position built from a base point and an
 * optional anchor, a size offset scaled from a length, the zoom and the bitmap's aspect ratio, and
 * flags for rotation, mirroring, mode and axis swapping. setBitmap wraps the bitmap in an
 * ImageTexture and release recycles both. duplicate rebuilds a layer by calling the setters on a
 * new instance, setting swapAxes before setAnchor and zoom before updateSizeOffset, because those
 * later calls read the earlier values.
 */
package com.elvaren.android.engine.display;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.elvaren.android.engine.texture.ImageTexture;
import com.elvaren.base.util.Log2.Logger2;

public class BitmapLayer {
	
	/**
	 * Returns the layer from copy(), so a clone always has swapAxes set to true, whatever this
	 * layer's value was.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	private PointF position;
    private PointF base;
    private PointF sizeOffset;
	private PointF origin;
	private float heightScale;
	private boolean stretch;
	private Bitmap bitmap;

	private float zoom = 1;
    private PointF anchor;
	private int rotation;
	private boolean swapAxes = false;
	private int textureId;
	private boolean mirror = false;
	private int mode = 0;
	private String label = "";

	private ImageTexture textureHelper;

	public BitmapLayer() {
		this.position = new PointF();
		this.base = new PointF();
	}

	public void setBitmap(Bitmap newBitmap, float heightPerWidth) {
		Logger2.e("Jordan setBitmap : " + newBitmap);
		if (newBitmap == null) {
			return;
		}

		bitmap = newBitmap;

		textureHelper = new ImageTexture(bitmap, false);
		if (!textureHelper.isActive()) {
			textureHelper.reset();
		}
		int[] textures = new int[textureHelper.getTextureCount()];
		GLES20.glDeleteTextures(textures.length, textures, 0);
	}
	
	public ImageTexture getTextureHelper() {
		return textureHelper;
	}

    /**
     * A null anchor resets position to base and leaves the stored anchor as it was; otherwise
     * position is base shifted by the anchor, so base (0,0) with anchor (3,4) gives (-3,4), or
     * (4,-3) when swapAxes is set.
     */
    public void setAnchor(PointF anchor) {
    	if( anchor == null ){
    		if (swapAxes)  position.set(base.y, base.x); 
    		else  position.set(base);
    	}else{
    		this.anchor = anchor;
    		if (swapAxes) position.set(base.y + anchor.y, base.x - anchor.x);
    		else position.set(base.x - anchor.x, base.y + anchor.y);
    	}
    }

	public PointF getPosition() {
	    return position;
	}

	//len is gonna give us the length to project the size
	public void updateSizeOffset(PointF len, float heightPerWidth, boolean stretch) {
		
		if (bitmap == null) {
			return;
		}
		// A null length zeroes the offset but keeps the previous origin and stretch values.
		if (len == null) {
			sizeOffset = new PointF();
			return;
		}
		
		origin = len;
		this.stretch = stretch;
		heightScale = stretch ? 1 : heightPerWidth;
		// With a 200x100 bitmap (scale 2), len.x 50 and zoom 1, offset is 10, so sizeOffset
		// becomes (5, 10) when stretching, or (5, 20) with heightPerWidth 0.5.
		float scale = (float) bitmap.getWidth() / bitmap.getHeight();
		float offset = len.x * zoom * 0.1f * scale;
		if (sizeOffset == null) {
			sizeOffset = new PointF(offset / scale, offset / heightScale);
		} else {
			sizeOffset.set(offset / scale, offset / heightScale);
		}

	}

	public PointF getSizeOffset() {
		return sizeOffset;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureId() {
        return textureId;
    }

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
	
	public void setSwapAxes(boolean swapAxes) {
		this.swapAxes = swapAxes;
	}
	public BitmapLayer copy() {
		return duplicate(false);
	}

	public void release() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		
		if(textureHelper != null)
			textureHelper.reset();
	}

	public String getLabel() {
		return label;
	}
	public BitmapLayer duplicate(boolean forPackage) {
		BitmapLayer layer = new BitmapLayer();
		try {
			layer.setSwapAxes(!forPackage);
			// A bitmap with no config is copied as ARGB_8888; with no bitmap, setBitmap and then
			// updateSizeOffset return early, so the copy gets no size offset.
			layer.setBitmap(bitmap == null ? null : bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false), 1);
			layer.setRotation(rotation);
			layer.setTextureId(textureId);
			layer.setZoom(zoom);
			layer.updateSizeOffset(origin, heightScale, stretch);
			if (anchor == null) {
				layer.setAnchor(null);
			} else {
				layer.setAnchor(new PointF(anchor.x, anchor.y));
			}
			layer.setMirror(mirror);
			layer.setMode(mode);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return layer;
	}
}
