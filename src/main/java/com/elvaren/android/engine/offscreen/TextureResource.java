package com.elvaren.android.engine.offscreen;

/**
 * A GL texture with an explicit prepare/release lifetime that reports the texture unit it binds
 * to.
 */
public interface TextureResource {
	public void prepare();
	public void release();
	public int getTextureUnit();

	/** Uploads the texture now, on the GL thread; the same as prepare. */
	public void load();

	public int getTextureId();
}
