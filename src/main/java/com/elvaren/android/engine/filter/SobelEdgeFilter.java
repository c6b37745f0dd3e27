/*
 * Applies an edge filter on the GPU: the fragment shader posterizes each pixel's colour and blacks
 * out pixels where the Sobel gradient of the red channel reaches the threshold. Texel steps come
 * from lineWidth divided by the output size, which onOutputSizeChanged or setLineWidth sets.
 * uploadUniforms passes threshold, quantizationLevels and both texel sizes to the shader. copy and
 * clone both return duplicate, which carries the current values into a new filter.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class SobelEdgeFilter extends ImageFilter {
	
    private float lineWidth = 1.0f;
    private float threshold = 0.2f;
    private float quantizationLevels = 10.0f;

    private float texelWidth;
    private float texelHeight;
	private int viewWidth;
	private int viewHeight;

	@Override
	public ImageFilter copy() {
		return duplicate();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return duplicate();
	}

	/**
	 * The vertex shader passes positions through unchanged and forwards the xy part of the texture
	 * coordinate.
	 */
	public SobelEdgeFilter() {
		// The fragment shader samples the eight neighbours one texel away. It takes h as the
		// bottom row minus the top row and v as the right column minus the left column, with the
		// middle taps weighted by 2. step gives 1 when length(h, v) is at least threshold, so
		// thresholdTest is 0 and the pixel turns black while keeping its alpha. With 10 levels a
		// channel of 0.43 posterizes to floor(4.3 + 0.5) / 10 = 0.4. Colour is written only for
		// coordinates strictly inside (0, 1).
		super(
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n",
				"" +
                "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "uniform mediump sampler2D sTexture;\n" +
                "uniform mediump float texelWidth;" +
                "uniform mediump float texelHeight;" +
                "mediump vec2 textureCoordinate;\n" +
                "mediump vec2 leftTextureCoordinate;\n" +
                "mediump vec2 rightTextureCoordinate;\n" +
                "mediump vec2 topTextureCoordinate;\n" +
                "mediump vec2 topLeftTextureCoordinate;\n" +
                "mediump vec2 topRightTextureCoordinate;\n" +
                "mediump vec2 bottomTextureCoordinate;\n" +
                "mediump vec2 bottomLeftTextureCoordinate;\n" +
                "mediump vec2 bottomRightTextureCoordinate;\n" +
                "uniform lowp float threshold;" +
                "uniform lowp float quantizationLevels;" +
                "void main() {\n" +
                    "if (vTextureCoord.x > 0.0 && vTextureCoord.x < 1.0" +
                    " && vTextureCoord.y > 0.0 && vTextureCoord.y < 1.0) {" +
                    "mediump vec2 widthStep = vec2(texelWidth, 0.0);" +
                    "mediump vec2 heightStep = vec2(0.0, texelHeight);" +
                    "mediump vec2 widthHeightStep = vec2(texelWidth, texelHeight);" +
                    "mediump vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);" +
                    "leftTextureCoordinate = vTextureCoord - widthStep;" +
                    "rightTextureCoordinate = vTextureCoord + widthStep;" +
                    "topTextureCoordinate = vTextureCoord - heightStep;" +
                    "topLeftTextureCoordinate = vTextureCoord - widthHeightStep;" +
                    "topRightTextureCoordinate = vTextureCoord + widthNegativeHeightStep;" +
                    "bottomTextureCoordinate = vTextureCoord + heightStep;" +
                    "bottomLeftTextureCoordinate = vTextureCoord - widthNegativeHeightStep;" +
                    "bottomRightTextureCoordinate = vTextureCoord + widthHeightStep;" +
                    "mediump vec4 textureColor = texture2D(sTexture, vTextureCoord);" +
                    // Get the surrounding values
                    "float bottomLeftIntensity = texture2D(sTexture, bottomLeftTextureCoordinate).r;" +
                    "float topRightIntensity = texture2D(sTexture, topRightTextureCoordinate).r;" +
                    "float topLeftIntensity = texture2D(sTexture, topLeftTextureCoordinate).r;" +
                    "float bottomRightIntensity = texture2D(sTexture, bottomRightTextureCoordinate).r;" +
                    "float leftIntensity = texture2D(sTexture, leftTextureCoordinate).r;" +
                    "float rightIntensity = texture2D(sTexture, rightTextureCoordinate).r;" +
                    "float bottomIntensity = texture2D(sTexture, bottomTextureCoordinate).r;" +
                    "float topIntensity = texture2D(sTexture, topTextureCoordinate).r;" +

                    "float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;" +
                    "float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;" +

                    "float mag = length(vec2(h, v));" +

                    "mediump vec3 posterizedImageColor = floor((textureColor.rgb * quantizationLevels) + 0.5) / quantizationLevels;" +

                    "float thresholdTest = 1.0 - step(threshold, mag);" +
                    "gl_FragColor = vec4(posterizedImageColor * thresholdTest, textureColor.a);" +
                    "}" +
                "}" +
                ""
		);
	}

	public SobelEdgeFilter(float threshold, float quantizationLevels) {
		this();
		this.threshold = threshold;
		this.quantizationLevels = quantizationLevels;
	}

    public SobelEdgeFilter(float lineWidth, float threshold, float quantizationLevels) {
        this();
        setLineWidth(lineWidth);
        this.threshold = threshold;
        this.quantizationLevels = quantizationLevels;
    }

    /**
     * The explicit texel sizes are kept here because setLineWidth cannot recompute them while
     * viewWidth and viewHeight are still 0.
     */
    public SobelEdgeFilter(float lineWidth, float threshold, float quantizationLevels,
    		float texelWidth, float texelHeight) {
        this();
        setLineWidth(lineWidth);
        this.threshold = threshold;
        this.quantizationLevels = quantizationLevels;

        this.texelWidth = texelWidth;
        this.texelHeight = texelHeight;
    }

    @Override
	public void onOutputSizeChanged(final int width, final int height) {
        viewWidth = width;
        viewHeight = height;

        // Unless texelSizeSet is true, the texel size is lineWidth in pixels over the output size,
        // so lineWidth 1 at 720 pixels wide gives about 0.00139.
        if (!texelSizeSet) {
            texelWidth = lineWidth / viewWidth;
            texelHeight = lineWidth / viewHeight;
        }
    }

    public void setLineWidth(final float lineWidth) {
        this.lineWidth = lineWidth;

        // Before any output size is known, the texel sizes are left alone for onOutputSizeChanged
        // to set.
        if (viewWidth > 0 && viewHeight > 0) {
            texelWidth = this.lineWidth / viewWidth;
            texelHeight = this.lineWidth / viewHeight;
        }
    }

	@Override
	public void uploadUniforms() {
        // lineWidth is never uploaded; it reaches the shader only through texelWidth and
        // texelHeight.
        GLES20.glUniform1f(getUniformLocation("threshold"), threshold);
        GLES20.glUniform1f(getUniformLocation("quantizationLevels"), quantizationLevels);
        GLES20.glUniform1f(getUniformLocation("texelWidth"), texelWidth);
        GLES20.glUniform1f(getUniformLocation("texelHeight"), texelHeight);
	}

	/**
	 * The view size is not carried over, so the copy recomputes its texel sizes on its next
	 * onOutputSizeChanged unless texelSizeSet is true.
	 */
	public SobelEdgeFilter duplicate() {
		return new SobelEdgeFilter(lineWidth, threshold, quantizationLevels, texelWidth, texelHeight);
	}
}
