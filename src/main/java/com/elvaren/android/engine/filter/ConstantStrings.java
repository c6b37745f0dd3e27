/*
 * Draws a list of BitmapLayer elements in one alpha-blended shader pass. For each element that has
 * a texture helper, a position and a size offset, draw builds a projection·view·model matrix from
 * that data and from the filter's angle, rotated and flip flags. It then binds the element's
 * texture and sets uniforms named from the element's label plus "Matrix" and "Texture". One
 * four-vertex triangle strip is drawn after every element is set up. setAngle reads the flip
 * flags, so they must be set before it for it to see them.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import com.elvaren.android.engine.display.BitmapLayer;
import com.elvaren.android.engine.texture.ImageTexture;

public class ConstantStrings extends ImageFilter {
	/**
	 * Both constructors read these static sources when the instance is built, so assigning them
	 * later affects only filters created afterwards.
	 */
	public static String vertexShader   = "";
	public static String fragmentShader = "";
	
	private int width;
	private int height;
	
	private float angle = 0f;
	
	private boolean rotated = false;
	private boolean flipX = false;
	private boolean flipY = false;
	private float scale = 1f;
	
	private int mode;
	
	/**
	 * Held by reference: copy() hands the same list to the new filter, so both prepare and release
	 * the same textures. The no-argument constructor leaves it null, and draw, init and release
	 * all iterate it.
	 */
	private ArrayList<BitmapLayer> elements;
	
	@Override
    public Object clone() throws CloneNotSupportedException {
        return (Object) copy();
    }
	
	public ConstantStrings() {
		super(vertexShader, fragmentShader);
	}
	
	public ConstantStrings(ArrayList<BitmapLayer> elements) {
		super(vertexShader, fragmentShader);
		
		this.elements = elements;
	}
	
	@Override
	public void draw() {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		// Example: rotated with flipX false and angle 120 gives 120+270 = 390, which wraps once to
		// 30; exactly 360 is kept as 360.
		float mAngle = angle;
		
		if (this.rotated) {
			if (flipX) {
				mAngle += 90.0f;
			} else {
				mAngle += 270.0f;
			}
			
			if (mAngle > 360.0f) {
				mAngle -= 360.0f;
			} else if (mAngle < 0f) {
				mAngle += 360.0f;
			}
		}
		
		for (int a = 0; a < elements.size(); a++) {
			ImageTexture myTextureHelper = elements.get(a).getTextureHelper();
			
			PointF sizeOffset = elements.get(a).getSizeOffset();
			PointF position   = elements.get(a).getPosition();

			float[] result = new float[16];
			float[] projection = new float[16];
			float[] model = new float[16];
			float[] view = new float[16];
			
			// An element missing any of these is skipped, so its uniforms keep whatever values
			// were last set.
			if (myTextureHelper != null && position != null && sizeOffset != null) {

				float dx = position.x;
				float dy = position.y;
				float aspect = (float)myTextureHelper.getWidth() / (float)myTextureHelper.getHeight();
				
				float sizex = 0f;
				float sizey = 0f;
				
				// When rotated, the x and y sizes trade places, the aspect factor moves onto y,
				// and the flip flags choose the signs that mirror the quad. For example,
				// sizeOffset (0.5, 0.2) with aspect 2, rotated with only flipY, gives sizex 0.2
				// and sizey -1.0; unrotated it gives 1.0 and 0.2.
				if (rotated) {
					if (flipY) {
						if (flipX) {
							sizex = -sizeOffset.y;
							sizey = -sizeOffset.x*aspect;
						} else {
							sizex = sizeOffset.y;
							sizey = -sizeOffset.x*aspect;
						}
					} else {
						if (flipX) {
							sizex = sizeOffset.y;
							sizey = sizeOffset.x*aspect;
						} else {
							sizex = sizeOffset.y;
							sizey = -sizeOffset.x*aspect;
						}
					}
				} else {
					sizex = sizeOffset.x*aspect;
					sizey = sizeOffset.y;
				}
				
		 		Matrix.setLookAtM(view, 0, 0, 0, 5, 0, 0, 0, 0f, 1.0f, 0.0f);

				Matrix.setIdentityM(model, 0);
				// translateM, rotateM and scaleM each post-multiply, so a vertex gets the later
				// position translation first, then the size scale and the rotation, and this fixed
				// offset last. The dx, dy offset is therefore measured in units of the scaled
				// quad.
				Matrix.translateM(model, 0, aspect*0.1f, 0.1f, 1f);

				Matrix.rotateM(model, 0, mAngle, 0, 0, 1);

				Matrix.scaleM(model, 0, sizex, sizey, 1);
				if (!rotated) {
					dx *= scale;
				}
				
				if (rotated) {
					if (flipY) {
						if (flipX) {
							Matrix.translateM(model, 0, -dx*2f, -dy*2f, 0);
						} else {
							Matrix.translateM(model, 0, -dx*2f, dy*2f, 0);
						}
					} else {
						if (flipX) {
							Matrix.translateM(model, 0, dx*2f, dy*2f, 0);
						} else {
							Matrix.translateM(model, 0, -dx*2f, dy*2f, 0);
						}
					}
				} else {
					Matrix.translateM(model, 0, dx*2f, dy*2f, 0);
				}
				
		 		Matrix.frustumM(projection, 0, -aspect, aspect, -1, 1, 5, 7);
				Matrix.rotateM(projection, 0, 0, 0, 0, 1);

				float[] viewModel = new float[16];
				Matrix.multiplyMM(viewModel, 0, view, 0, model, 0);
				Matrix.multiplyMM(result, 0, projection, 0, viewModel, 0);
		 		
		 		FloatBuffer buffer = toFloatBuffer(result);
		 		
		 		buffer.position(0);
				GLES20.glUniformMatrix4fv(getUniformLocation(elements.get(a).getLabel()+"Matrix"), 1, false, buffer);
		 		
				// The element's texture id picks both the texture unit here and the sampler value
				// set below, so the two stay matched.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0+elements.get(a).getTextureId());
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, myTextureHelper.getTextureId());
				
				GLES20.glUniform1i(getUniformLocation(elements.get(a).getLabel()+"Texture"), elements.get(a).getTextureId());
			}
		}
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		GLES20.glDisable(GLES20.GL_BLEND);
	}
	
	/**
	 * With both flips set, angles above 180 lose 180 and the rest gain 180, so 270 becomes 90 and
	 * 90 becomes 270. Otherwise only values above 360 are reduced by 360, so 400 becomes 40.
	 */
	public void setAngle(int angle) {
		this.angle = (float)angle;
		
		if (flipY && flipX) {
			if (this.angle > 180f) {
				this.angle = this.angle-180f;
			} else {
				this.angle = this.angle+180f;
			}
		} else {
			if (this.angle > 360f) {
				this.angle = this.angle-360f;
			}
		}
	}
	
	@Override
	public void init() {
		super.init();

		for (int a = 0; a < elements.size(); a++) {
			ImageTexture myTextureHelper = elements.get(a).getTextureHelper();
			
			myTextureHelper.prepare();
		}
	}
	
	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		
		this.width  = width;
		this.height = height;
	}
	public void setRotated(boolean rotated) {
		this.rotated = rotated;
	}
	
	@Override
	public ImageFilter copy() {
		// The copy is forced to rotated, and its angle is set while its own flips are still false,
		// so the 180-degree shift is not applied a second time. mode is carried over; scale and
		// size are not.
		ConstantStrings copy = new ConstantStrings(elements);
		
		copy.setRotated(true);
		copy.setAngle((int)this.angle);
		copy.setFlipX(this.flipX);
		copy.setFlipY(this.flipY);
		copy.setMode(this.mode);

		return (ImageFilter) copy;
	}
	
	@Override
	public void release() {
		for (int a = 0; a < elements.size(); a++) {
			ImageTexture myTextureHelper = elements.get(a).getTextureHelper();
			
			myTextureHelper.release();
		}
		
		super.release();
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
    public void setFlipX(boolean flipX) {
    	this.flipX = flipX;
    }
    
    public void setFlipY(boolean flipY) {
    	this.flipY = flipY;
    }
    
    /**
     * Packs the floats into a direct, native-order buffer of four bytes per float, rewound for
     * glUniformMatrix4fv.
     */
    private FloatBuffer toFloatBuffer(float[] data) {
        ByteBuffer dbb = ByteBuffer.allocateDirect(data.length * 4);
        dbb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = dbb.asFloatBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }
}
