/*
 * Draws a single BitmapLayer in one alpha-blended shader pass. draw builds the element's
 * projection·view·model matrix from its position, size offset and texture aspect, together with
 * the angle, rotated and flip flags. It passes the matrix and the texture through the uniforms
 * absMatrix and absTexture. absEnable is 1 when the element has a texture helper, position and
 * size offset, and 0 otherwise; the four-vertex strip is drawn either way. init prepares the
 * element's texture after the base init, and release frees the element before the base release.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.elvaren.android.engine.display.BitmapLayer;
import com.elvaren.android.engine.texture.ImageTexture;

public class ShaderStrings extends ImageFilter {
	
	/**
	 * Both constructors pass these statics to the base class at construction, so later assignments
	 * reach only newer instances.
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
	 * Stays null under the no-argument constructor, while draw, init and release dereference it.
	 */
	private BitmapLayer element;

	@Override
    public Object clone() throws CloneNotSupportedException {
        return (Object) copy();
    }
	
	public ShaderStrings() {
		super(vertexShader, fragmentShader);
	}
	
	public ShaderStrings(BitmapLayer element) {
		super(vertexShader, fragmentShader);
		
		this.element = element;
	}
	
	@Override
	public void draw() {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		// For example, rotated with flipX and angle 300 gives 300+90 = 390, which wraps once to
		// 30.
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
		
		ImageTexture myTextureHelper = element.getTextureHelper();
		
		PointF sizeOffset = element.getSizeOffset();
		PointF position   = element.getPosition();

		float[] result = new float[16];
		float[] projection = new float[16];
		float[] model = new float[16];
		float[] view = new float[16];
		
		if (myTextureHelper != null && position != null && sizeOffset != null) {

			float dx = position.x;
			float dy = position.y;
			float aspect = (float)myTextureHelper.getWidth() / (float)myTextureHelper.getHeight();
			
			float sizex = 0f;
			float sizey = 0f;
			
			// Example: sizeOffset (0.5, 0.2) with aspect 2, rotated with both flips, gives sizex
			// -0.2 and sizey -1.0; rotated with flipX only, it gives 0.2 and 1.0.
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
			// Each Matrix call post-multiplies, so a vertex is first moved by the position
			// translation below, then scaled and rotated, and shifted by this offset last.
			Matrix.translateM(model, 0, aspect*0.1f, 0.1f, 1f);

			Matrix.rotateM(model, 0, mAngle, 0, 0, 1);

			Matrix.scaleM(model, 0, sizex, sizey, 1);
			if (!rotated) {
				dx *= scale;
			}
			
			// The position is doubled and its signs follow the flips; rotated with no flips uses
			// (-2dx, 2dy), the same as with flipY alone.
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
			
	 		// The frustum spans ±aspect horizontally and ±1 vertically between depths 5 and 7,
	 		// seen from the camera that setLookAtM places at z=5, looking at the origin with y up.
	 		Matrix.frustumM(projection, 0, -aspect, aspect, -1, 1, 5, 7);
			Matrix.rotateM(projection, 0, 0, 0, 0, 1);

			float[] modelView = new float[16];
			Matrix.multiplyMM(modelView, 0, view, 0, model, 0);
			// result = projection × view × model.
			Matrix.multiplyMM(result, 0, projection, 0, modelView, 0);
	 		
	 		FloatBuffer buffer = toFloatBuffer(result);
	 		
	 		buffer.position(0);
			GLES20.glUniformMatrix4fv(getUniformLocation("absMatrix"), 1, false, buffer);
	 		
			// The element's texture id serves both as the unit offset from GL_TEXTURE0 and as the
			// absTexture sampler value, keeping the two in step.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0+element.getTextureId());
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, myTextureHelper.getTextureId());
			
			GLES20.glUniform1i(getUniformLocation("absTexture"), element.getTextureId());

			GLES20.glUniform1i(getUniformLocation("absEnable"), 1);
		} else {
			// Here absEnable is 0 and the matrix and texture uniforms keep their last values.
			GLES20.glUniform1i(getUniformLocation("absEnable"), 0);
		}
		
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		GLES20.glDisable(GLES20.GL_BLEND);
	}
	
	/**
	 * With both flips set, 200 becomes 20 and 180 becomes 360. Otherwise 370 becomes 10, and
	 * negative values stay as given.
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

		ImageTexture myTextureHelper = element.getTextureHelper();
		
		myTextureHelper.prepare();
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
	
	/**
	 * width, height and scale keep their defaults in the copy.
	 */
	@Override
	public ImageFilter copy() {
		// The copy is always rotated and draws its own copy of the element, which it releases on
		// its own. The angle is set before the flips, so it is not shifted twice.
		ShaderStrings copy = new ShaderStrings(element == null ? null : element.copy());
		
		copy.setRotated(true);
		copy.setAngle((int)this.angle);
		copy.setFlipX(this.flipX);
		copy.setFlipY(this.flipY);
		copy.setMode(this.mode);

		return (ImageFilter) copy;
	}
	
	@Override
	public void release() {
		element.release();
		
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
    
    private FloatBuffer toFloatBuffer(float[] data) {
        ByteBuffer dbb = ByteBuffer.allocateDirect(data.length * 4);
        dbb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = dbb.asFloatBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }
}
