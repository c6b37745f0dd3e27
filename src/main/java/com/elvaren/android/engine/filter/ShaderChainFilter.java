/*
 * Builds one OpenGL ES 2.0 program from an ordered list of image passes, so several colour, edge,
 * distortion, lookup and blend effects run in a single draw. The addShader methods append a
 * ShaderPass and turn on the flags and values that applyUniforms later sends. setup then splices
 * the shared GLSL snippets into vertex and fragment sources, calls the base setup, and uploads
 * each pass bitmap as a texture on that pass's own unit. On each call applyUniforms binds those
 * textures and writes the uniforms that are turned on, and onOutputSizeChanged derives pixel-step
 * values from the output size. Passes have to be added before setup, because the sources are
 * assembled only there.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.common.GlUtils;
import com.elvaren.android.engine.texture.ImageTexture;
import com.elvaren.android.engine.offscreen.TextureResource;
import com.elvaren.base.util.Log2.Logger;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Combines a chain of shader passes into a single GL program.
 */
public class ShaderChainFilter extends ImageFilter {
	/**
	 * Last output size seen while not offscreen. setTexelScale reads it to recompute the texel
	 * steps. It stays 0 until onOutputSizeChanged runs with offscreen false.
	 */
	private int viewWidth;
	private int viewHeight;
	/**
	 * Shader snippets, usually a header with uniform declarations and a body block per pass type,
	 * spliced in pass order by buildFragmentShader. They are static, so every instance reads the
	 * same text, and a change made by one instance is seen by all others.
	 */
	public static String lightenBlendHeader = "";
	public static String lightenBlendBody = "";
	public static String overlayBlendHeader = "";
	public static String overlayBlendBody = "";
	public static String multiplyBlendHeader = "";
	public static String multiplyBlendBody = "";
	public static String softLightBlendHeader = "";
	public static String softLightBlendBody = "";
	public static String screenBlendHeader = "";
	public static String screenBlendBody = "";
	public static String hardBlendHeader = "";
	public static String hardBlendBody = "";
	public static String stretchDistortionHeader = "";
	public static String stretchDistortionBody = "";
	public static String crossHatchHeader = "";
	public static String crossHatchBody = "";
	/**
	 * Grayscale, CGA colour space and invert have a body but no header, so buildFragmentShader
	 * adds no declarations for them.
	 */
	public static String grayscaleBody = "";
	public static String cgaColorspaceBody = "";
	public static String pixellateHeader = "";
	public static String pixellateBody = "";
	public static String sketchHeader = "";
	public static String sketchBody = "";
	public static String sharpenHeader = "";
	public static String sharpenBody = "";
	public static String previewVignetteHeader = "";
	public static String previewVignetteBody = "";
	public static String skinSmoothHeader = "";
	public static String skinSmoothBodyEnabled = "";
	public static String skinSmoothBodyDisabled = "";
	/**
	 * Vertex frame used by buildVertexShader: neighbour varyings go between vertexHeader and
	 * vertexDeclarations, and neighbour coordinate code goes between vertexDeclarations and
	 * vertexFooter. That code reads vTextureCoord, so the text before it has to have set that
	 * varying.
	 */
	public static String vertexHeader = "";
	public static String vertexDeclarations = "";
	public static String vertexFooter = "";
	/**
	 * Fragment frame: headers go between fragmentHeader and fragmentMainStart, and bodies go
	 * between fragmentMainStart and fragmentMainEnd. The bodies read and write textureColor and
	 * sample sTexture, so the text before them has to declare textureColor.
	 */
	public static String fragmentHeader = "";
	public static String fragmentMainStart = "";
	public static String fragmentMainEnd = "";
	public static String exposureHeader = "";
	public static String exposureBody = "";
	public static String contrastHeader = "";
	public static String contrastBody = "";
	public static String brightnessHeader = "";
	public static String brightnessBody = "";
	public static String placeholderSnippet = "";
	public static String invertBody = "";
	public static String saturationHeader = "";
	public static String saturationBody = "";
	public static String vignetteHeader = "";
	public static String vignetteBody = "";
	/**
	 * Declares the one uniform that applyUniforms fills from the vibrance field, and only while
	 * vibranceEnabled is set.
	 */
	public static String vibranceHeader = "uniform lowp float vibrance;";
	/**
	 * Blends each channel toward the largest channel with weight (max - average) * -3 * vibrance.
	 * Example: rgb (0.8, 0.4, 0.3) with vibrance 0.2 gives average 0.5, mx 0.8 and amt 0.3 * -0.6
	 * = -0.18. The negative weight pushes the colour away from grey-at-max, so it grows more
	 * saturated.
	 */
	public static String vibranceBody = "" +
			"{\n" +
			"    lowp float average = (textureColor.r + textureColor.g + textureColor.b) / 3.0;\n" +
			"    lowp float mx = max(textureColor.r, max(textureColor.g, textureColor.b));\n" +
			"    lowp float amt = (mx - average) * (-vibrance * 3.0);\n" +
			"    textureColor.rgb = mix(textureColor.rgb, vec3(mx), amt);\n" +
			"}\n";
	/**
	 * applyUniforms binds the LOOKUP sampler as lookupTexture and sets its strength as
	 * lookup_intensity, so this snippet pair has to use those names.
	 */
	public static String lookupHeader = "";
	public static String lookupBody = "";
	/**
	 * fragTexture and fragVal1 act as placeholders. The no-argument constructor renames them to
	 * lookupTexture2 and lookup_intensity2 to match what applyUniforms sets.
	 */
	public static String lookup2Header = "uniform sampler2D fragTexture;\n" +
			"uniform lowp float fragVal1;";
	/**
	 * Pulls the colour toward 0.5 first, so 0.0 becomes 0.05. It then uses blue * 255 to choose
	 * two neighbouring tiles of the lookup image, reads red and green inside each tile, and mixes
	 * the two samples by the fractional part of blue. Example: blue 1.0 gives 255, so quad1 = (15,
	 * 15). The result is mixed with the input by the intensity uniform.
	 */
	public static String lookup2Body = "" +
			"{\n" +
			"    textureColor =  vec4(((textureColor.rgb - vec3(0.5)) * 0.9 + vec3(0.5)), textureColor.w);\n" +
			"    mediump float blueColor = textureColor.b * 255.0;\n" +
			"    mediump vec2 quad1;\n" +
			"    quad1.y = floor(blueColor / 16.0);\n" +
			"    quad1.x = floor(blueColor) - (quad1.y * 16.0);\n" +
			"    mediump vec2 quad2;\n" +
			"    quad2.y = floor(ceil(blueColor) / 15.999);\n" +
			"    quad2.x = ceil(blueColor) - (quad2.y * 16.0);\n" +
			"    mediump vec2 texPos1;\n" +
			"    texPos1.x = (quad1.x * 0.0625) + 0.0009765625 + (0.06054687 * textureColor.r); // 0.0009765625 : 0.5/512, 0.001953125 : 1/512\n" +
			"    texPos1.y = (quad1.y * 0.0625) + 0.0009765625 + (0.06054687 * textureColor.g);\n" +
			"    mediump vec2 texPos2;\n" +
			"    texPos2.x = (quad2.x * 0.0625) + 0.0009765625 + (0.06054687 * textureColor.r);\n" +
			"    texPos2.y = (quad2.y * 0.0625) + 0.0009765625 + (0.06054687 * textureColor.g);\n" +
			"    mediump vec4 newColor1 = texture2D(fragTexture , texPos1);\n" +
			"    mediump vec4 newColor2 = texture2D(fragTexture , texPos2);\n" +
			"    mediump vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
			"    textureColor = mix(textureColor, vec4(newColor.rgb, textureColor.w), fragVal1);\n" +
			"}";
	/**
	 * Each blend type's sampler is bound under the name chosen in addShaderWithBitmap, for example
	 * nblendTexture here. The header has to declare a sampler with that name.
	 */
	public static String normalBlendHeader = "";
	public static String normalBlendBody = "";


	/**
	 * Uniform values. These defaults hold until an add method or a setter replaces them, and each
	 * one is sent only while its pass type's flag is set.
	 */
	private float exposure = -0.01f;
	private float contrast = 0.9f;
	private float saturation = 1.0f;
	private float brightness = 0.0f;
	private float lookupIntensity = 1.0f;
	private float lookupIntensity2 = 1.0f;
	private float vignetteCenterX = 0.5f;
	private float vignetteCenterY = 0.5f;
	/**
	 * applyUniforms reads entries 0 to 2 as red, green and blue, so any array stored here needs at
	 * least three entries.
	 */
	private float vignetteColor[] = new float[]{0.0f, 0.0f, 0.0f};
	private float vignetteStart = 0.75f;
	private float vignetteEnd = 0.85f;
	;
	/**
	 * Sent as sdCenter and sdIntensity when stretchEnabled is set.
	 */
	private float stretchCenterX = 0.5f;
	private float stretchCenterY = 0.5f;
	private float stretchIntensity = 0.5f;
	/**
	 * onOutputSizeChanged raises the spacing to at least one pixel's width in texture units.
	 */
	private float crossHatchSpacing = 0.03f;
	private float crossHatchLineWidth = 0.003f;
	private float pixelFractionalWidth = 0.0125f;
	private float pixelAspectRatio = 1.0f;
	/**
	 * Multiplier for the neighbour step in pixels. Example: 2.0 at width 1000 gives texelWidth
	 * 0.002, so edge passes sample two pixels away.
	 */
	private float texelScale = 1.0f;
	private float sobelThreshold = 0.9f;
	private float tuneThreshold = 0.2f;
	private float tuneQuantizationLevels = 10.0f;
	/**
	 * Overwritten with 1/width and 1/height by onOutputSizeChanged while sharpening is on.
	 */
	private float simageWidthFactor = 0.004f;
	private float simageHeightFactor = 0.004f;
	private float sharpness = 0.0f;
	private float previewVignetteCenterX = 0.5f;
	private float previewVignetteCenterY = 0.5f;
	/**
	 * Like vignetteColor, this needs at least three entries.
	 */
	private float previewVignetteColor[] = new float[]{0.0f, 0.0f, 0.0f};
	private float previewVignetteStart = 0.75f;
	private float previewVignetteEnd = 0.85f;

	/**
	 * Two-float step sent with glUniform2fv. The default 0.0025 equals 2/800, the value
	 * onOutputSizeChanged would compute for an 800-pixel-wide output.
	 */
	private FloatBuffer skinSingleStepOffset = FloatBuffer.wrap(new float[]{0.0025f, 0.0025f});

	private float skinExcludeCircleRadius = 0.5f;
	private PointF skinExcludeCirclePoint = new PointF(0.5f, 0.5f);

	/**
	 * Sent as an integer uniform, SkinEnable, while skinSmoothEnabled is set.
	 */
	private int skinEnable = 1;
	private float vibrance = 0.0f;

	/**
	 * The add methods and the copying constructor set these flags, and nothing in this class
	 * clears them. Each flag gates a group of uniform writes in applyUniforms, and some also gate
	 * the size-derived values.
	 */
	private boolean exposureEnabled;
	private boolean contrastEnabled;
	private boolean saturationEnabled;
	private boolean vibranceEnabled;
	private boolean brightnessEnabled;
	private boolean vignetteEnabled;
	private boolean stretchEnabled;
	private boolean crossHatchEnabled;
	private boolean pixellateEnabled;
	private boolean sketchEnabled;
	/**
	 * Texel steps for the neighbour-sampling passes, computed as texelScale divided by the output
	 * size.
	 */
	private float texelWidth;
	private float texelHeight;
	private boolean sobelEnabled;
	private boolean tuneEnabled;
	private boolean sharpenEnabled;
	private boolean previewVignetteEnabled;
	private boolean skinSmoothEnabled;

	/**
	 * Order of this list is the order the pass bodies run in the fragment shader. It also owns
	 * each pass's bitmap and texture, which destroy releases.
	 */
	private ArrayList<ShaderPass> shaderPasses = new ArrayList<ShaderPass>();
	/**
	 * Next texture unit handed to a bitmap pass; each such pass takes one unit and increments
	 * this. Units below 2 are not handed out here.
	 */
	private int nextTextureUnit = 2;

	/**
	 * Returns a duplicate with its own pass list and bitmap copies.
	 */
	@Override
	public ImageFilter copy() {
		return this.duplicate();
	}

	/**
	 * Same as copy. It does not call Object.clone, so no field is shallow-copied by the runtime.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.duplicate();
	}

	/**
	 * Fresh filter with no passes; passes are added afterward through the add methods.
	 */
	public ShaderChainFilter() {
		// Pass-through sources for the base class. setup replaces vertexShader and fragmentShader
		// with the assembled chain before calling super.setup().
		super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n",
				"varying mediump vec2 vTextureCoord;\nuniform mediump sampler2D sTexture;\nvoid main() {\ngl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
		// Point the LOOKUP2 snippets at their own sampler and intensity uniforms
		lookup2Header = lookup2Header.replace("fragTexture", "lookupTexture2");
		// These replaces rewrite the shared static strings. Once the placeholders are gone, later
		// constructions find nothing to replace and leave the strings unchanged.
		lookup2Header = lookup2Header.replace("fragVal1", "lookup_intensity2");
		lookup2Body = lookup2Body.replace("fragTexture", "lookupTexture2");
		lookup2Body = lookup2Body.replace("fragVal1", "lookup_intensity2");
	}

	/**
	 * Copying constructor used by duplicate. Every value is taken as given, except the pass list
	 * and the exclusion point, which get fresh objects.
	 */
	public ShaderChainFilter(boolean exposureEnabled, float exposure, boolean contrastEnabled, float contrast,
							 boolean saturationEnabled, float saturation, boolean vibranceEnabled, float vibrance, boolean brightnessEnabled,
							 float brightness, float lookup_intensity, float lookup_intensity2, boolean vignetteEnabled, float vignetteCenterX,
							 float vignetteCenterY, float[] vignetteColor, float vignetteStart, float vignetteEnd, boolean stretchEnabled,
							 float stretchCenterX, float stretchCenterY, float stretchIntensity, boolean crossHatchEnabled,
							 float crossHatchSpacing, float crossHatchLineWidth, boolean pixellateEnabled,
							 float pixelFractionalWidth, float pixelAspectRatio, float texelScale, float texelWidth,
							 float texelHeight, boolean sketchEnabled, boolean sobelEnabled, float sobelThreshold,
							 boolean tuneEnabled, float tuneThreshold, float tuneQuantizationLevels, boolean sharpenEnabled,
							 float simageWidthFactor, float simageHeightFactor, float sharpness, ArrayList<ShaderPass> shaderPasses,
							 int nextTextureUnit, String filterName, boolean previewVignetteEnabled, float previewVignetteCenterX,
							 float previewVignetteCenterY, float[] previewVignetteColor, float previewVignetteStart,
							 float previewVignetteEnd, FloatBuffer skinSingleStepOffset, float skinExcludeCircleRadius,
							 PointF skinExcludeCirclePoint, int skinEnable, boolean skinSmoothEnabled) {
		// Same pass-through sources as the no-argument constructor; setup replaces them.
		super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n",
				"varying mediump vec2 vTextureCoord;\nuniform mediump sampler2D sTexture;\nvoid main() {\ngl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
		this.exposureEnabled = exposureEnabled;
		this.exposure = exposure;
		this.contrastEnabled = contrastEnabled;
		this.contrast = contrast;
		this.saturationEnabled = saturationEnabled;
		this.saturation = saturation;
		this.vibranceEnabled = vibranceEnabled;
		this.vibrance = vibrance;
		this.brightnessEnabled = brightnessEnabled;
		this.brightness = brightness;
		this.lookupIntensity = lookup_intensity;
		this.lookupIntensity2 = lookup_intensity2;
		this.vignetteEnabled = vignetteEnabled;
		this.vignetteCenterX = vignetteCenterX;
		this.vignetteCenterY = vignetteCenterY;
		// The colour arrays are stored by reference, so the copy and its source share them.
		this.vignetteColor = vignetteColor;
		this.vignetteStart = vignetteStart;
		this.vignetteEnd = vignetteEnd;
		this.stretchEnabled = stretchEnabled;
		this.stretchCenterX = stretchCenterX;
		this.stretchCenterY = stretchCenterY;
		this.stretchIntensity = stretchIntensity;
		this.crossHatchEnabled = crossHatchEnabled;
		this.crossHatchSpacing = crossHatchSpacing;
		this.crossHatchLineWidth = crossHatchLineWidth;
		this.pixellateEnabled = pixellateEnabled;
		this.pixelFractionalWidth = pixelFractionalWidth;
		this.pixelAspectRatio = pixelAspectRatio;
		this.texelScale = texelScale;
		this.texelWidth = texelWidth;
		this.texelHeight = texelHeight;
		this.sketchEnabled = sketchEnabled;
		this.sobelEnabled = sobelEnabled;
		this.sobelThreshold = sobelThreshold;
		this.tuneEnabled = tuneEnabled;
		this.tuneThreshold = tuneThreshold;
		this.tuneQuantizationLevels = tuneQuantizationLevels;
		this.sharpenEnabled = sharpenEnabled;
		this.simageWidthFactor = simageWidthFactor;
		this.simageHeightFactor = simageHeightFactor;
		this.sharpness = sharpness;
		// Each pass is copied with ShaderPass.copy, so the new filter owns its own bitmap copies.
		// Its texture ids start at -1, so its own setup uploads them.
		this.shaderPasses = new ArrayList<ShaderPass>();
		for (ShaderPass shader : shaderPasses) {
			this.shaderPasses.add(shader.copy());
		}
		// Carrying the counter over means a pass added to the copy takes a unit after those
		// already in use.
		this.nextTextureUnit = nextTextureUnit;
		this.filterName = filterName;
		this.previewVignetteEnabled = previewVignetteEnabled;
		this.previewVignetteCenterX = previewVignetteCenterX;
		this.previewVignetteCenterY = previewVignetteCenterY;
		this.previewVignetteColor = previewVignetteColor;
		this.previewVignetteStart = previewVignetteStart;
		this.previewVignetteEnd = previewVignetteEnd;
		// Stored as given; duplicate passes in a freshly filled buffer.
		this.skinSingleStepOffset = skinSingleStepOffset;
		this.skinExcludeCircleRadius = skinExcludeCircleRadius;
		// A new PointF, so later changes to the source's point do not reach the copy.
		this.skinExcludeCirclePoint = new PointF(skinExcludeCirclePoint.x, skinExcludeCirclePoint.y);
		this.skinEnable = skinEnable;
		this.skinSmoothEnabled = skinSmoothEnabled;
	}

	/**
	 * The sources are built from the current pass list on every call, so passes added after setup
	 * appear only if setup runs again.
	 */
	@Override
	public void setup() {
		buildVertexShader();
		buildFragmentShader();
		super.setup();

		// Debug log of the pass count and flags.
		Logger.e("setup " + exposureEnabled + " " + contrastEnabled + " " + shaderPasses.size());
		for (ShaderPass shader : shaderPasses) {
			Logger.e("shader SETup Enable " + shader.textureId + " " + (shader.bitmap != null && !shader.bitmap.isRecycled()));
			// Uploads only passes that have no texture yet and a live bitmap. A repeat setup
			// therefore skips passes already uploaded, and a recycled bitmap leaves the pass with
			// id -1, which applyUniforms then skips.
			if (shader.textureId == -1 && shader.bitmap != null && !shader.bitmap.isRecycled()) {
				// Selects the pass's unit before the upload, so the new texture is created while
				// that unit is active.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + shader.textureUnit);
				// Both lookup samplers go through the native upload, and its result is stored as
				// the pass's texture id.
				if (shader.uniformName.equalsIgnoreCase("lookupTexture")) {
					shader.textureId = ImageNativeLibrary.glTexImage2D(shader.bitmap, -1);
				} else if (shader.uniformName.equalsIgnoreCase("lookupTexture2")) {
					shader.textureId = ImageNativeLibrary.glTexImage2D(shader.bitmap, -1);
				} else {
					// Blend bitmaps are wrapped in an ImageTexture, which inherits this filter's
					// offscreen mode. The wrapper is kept in the pass, so release can free it
					// later.
					shader.filter = new ImageTexture(shader.bitmap, false);
					if (offscreen) {
						((ImageTexture)shader.filter).enableOffscreen();
					}
					shader.filter.load();
					shader.textureId = shader.filter.getTextureId();
				}
			}
		}
	}

	/**
	 * These setters only store the value. It reaches the GPU on the next applyUniforms call, and
	 * only if the matching pass was added.
	 */
	public void setLookupIntensity(float lookup_intensity) {
		this.lookupIntensity = lookup_intensity;
	}

	public void setLookupIntensity2(float lookup_intensity) {
		this.lookupIntensity2 = lookup_intensity;
	}

	public void setExposure(float exposure) {
		this.exposure = exposure;
	}

	public void setVibrance(float vibrance) {
		this.vibrance = vibrance;
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

	public void setContrast(float contrast) {
		this.contrast = contrast;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	/**
	 * Only the start edge has a setter. The other vignette values change through
	 * addShaderWithVignette.
	 */
	public void setVignetteStart(float vignetteStart) {
		this.vignetteStart = vignetteStart;
	}

	public void setStretchIntensity(float stretchIntensity) {
		this.stretchIntensity = stretchIntensity;
	}

	public void setCrossHatchSpacing(float crossHatchSpacing) {
		this.crossHatchSpacing = crossHatchSpacing;
	}

	public void setCrossHatchLineWidth(float crossHatchLineWidth) {
		this.crossHatchLineWidth = crossHatchLineWidth;
	}

	public void setPixelFractionalWidth(float pixelFractionalWidth) {
		this.pixelFractionalWidth = pixelFractionalWidth;
	}

	public void setSharpness(float sharpness) {
		this.sharpness = sharpness;
	}

	/**
	 * Writes the uniforms for every group whose flag is set and binds every uploaded pass texture.
	 * Each location is looked up by name on every call.
	 */
	@Override
	public void applyUniforms() {
		if (exposureEnabled) {
			GLES20.glUniform1f(getUniformLocation("exposure"), exposure);
		}
		if (contrastEnabled) {
			GLES20.glUniform1f(getUniformLocation("contrast"), contrast);
		}
		if (saturationEnabled) {
			GLES20.glUniform1f(getUniformLocation("saturation"), saturation);
		}
		if (vibranceEnabled) {
			GLES20.glUniform1f(getUniformLocation("vibrance"), vibrance);
		}
		if (brightnessEnabled) {
			GLES20.glUniform1f(getUniformLocation("brightness"), brightness);
		}
		// Passes still at -1, meaning not uploaded or released, are skipped, so no sampler is
		// pointed at a missing texture.
		for (ShaderPass shader : shaderPasses) {
			if (shader.textureId != -1) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + shader.textureUnit);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shader.textureId);
				// The sampler uniform gets the unit number, not the texture id. Example: the first
				// bitmap pass uses unit 2 and binds its texture to GL_TEXTURE0 + 2.
				GLES20.glUniform1i(getUniformLocation(shader.uniformName), shader.textureUnit);
				// Intensity is written only alongside a bound lookup texture, so a lookup pass
				// whose bitmap never uploaded also gets no intensity.
				if (shader.uniformName.equalsIgnoreCase("lookupTexture")) {
					GLES20.glUniform1f(getUniformLocation("lookup_intensity"), lookupIntensity);
				} else if (shader.uniformName.equalsIgnoreCase("lookupTexture2")) {
					GLES20.glUniform1f(getUniformLocation("lookup_intensity2"), lookupIntensity2);
				}
			}
		}
		if (vignetteEnabled) {
			GLES20.glUniform2f(getUniformLocation("vignetteCenter"), vignetteCenterX, vignetteCenterY);
			GLES20.glUniform1f(getUniformLocation("vignetteColorR"), vignetteColor[0]);
			GLES20.glUniform1f(getUniformLocation("vignetteColorG"), vignetteColor[1]);
			GLES20.glUniform1f(getUniformLocation("vignetteColorB"), vignetteColor[2]);
			GLES20.glUniform1f(getUniformLocation("vignetteStart"), vignetteStart);
			GLES20.glUniform1f(getUniformLocation("vignetteEnd"), vignetteEnd);
		}
		if (stretchEnabled) {
			GLES20.glUniform2f(getUniformLocation("sdCenter"), stretchCenterX, stretchCenterY);
			GLES20.glUniform1f(getUniformLocation("sdIntensity"), stretchIntensity);
		}
		if (crossHatchEnabled) {
			GLES20.glUniform1f(getUniformLocation("crossHatchLineWidth"), crossHatchLineWidth);
			GLES20.glUniform1f(getUniformLocation("crossHatchSpacing"), crossHatchSpacing);
		}
		// Sketch, Sobel and tune read the same texelWidth and texelHeight uniforms. When several
		// are on, the same values are just written again.
		if (sketchEnabled) {
			GLES20.glUniform1f(getUniformLocation("texelWidth"), texelWidth);
			GLES20.glUniform1f(getUniformLocation("texelHeight"), texelHeight);
		}
		if (sobelEnabled) {
			GLES20.glUniform1f(getUniformLocation("texelWidth"), texelWidth);
			GLES20.glUniform1f(getUniformLocation("texelHeight"), texelHeight);
			GLES20.glUniform1f(getUniformLocation("sobelThreshold"), sobelThreshold);
		}
		if (tuneEnabled) {
			GLES20.glUniform1f(getUniformLocation("texelWidth"), texelWidth);
			GLES20.glUniform1f(getUniformLocation("texelHeight"), texelHeight);
			GLES20.glUniform1f(getUniformLocation("tuneThreshold"), tuneThreshold);
			GLES20.glUniform1f(getUniformLocation("tuneQuantizationLevels"), tuneQuantizationLevels);
		}
		if (pixellateEnabled) {
			GLES20.glUniform1f(getUniformLocation("pixelFractionalWidthOfPixel"), pixelFractionalWidth);
			GLES20.glUniform1f(getUniformLocation("pixelAspectRatio"), pixelAspectRatio);
		}
		if (sharpenEnabled) {
			GLES20.glUniform1f(getUniformLocation("simageWidthFactor"), simageWidthFactor);
			GLES20.glUniform1f(getUniformLocation("simageHeightFactor"), simageHeightFactor);
			GLES20.glUniform1f(getUniformLocation("sharpness"), sharpness);
		}
		// Preview vignette has its own set of uniforms, so it can run alongside the plain vignette
		// with different settings.
		if (previewVignetteEnabled) {
			GLES20.glUniform2f(getUniformLocation("previewVignetteCenter"), previewVignetteCenterX, previewVignetteCenterY);
			GLES20.glUniform1f(getUniformLocation("previewVignetteColorR"), previewVignetteColor[0]);
			GLES20.glUniform1f(getUniformLocation("previewVignetteColorG"), previewVignetteColor[1]);
			GLES20.glUniform1f(getUniformLocation("previewVignetteColorB"), previewVignetteColor[2]);
			GLES20.glUniform1f(getUniformLocation("previewVignetteStart"), previewVignetteStart);
			GLES20.glUniform1f(getUniformLocation("previewVignetteEnd"), previewVignetteEnd);
		}
		if (skinSmoothEnabled) {
			// glUniform2fv reads two floats from the buffer's current position. duplicate rewinds
			// this buffer after copying it, so the read starts at the first value.
			GLES20.glUniform2fv(getUniformLocation("SkinSingleStepOffset"), 1, skinSingleStepOffset);
			GLES20.glUniform1f(getUniformLocation("SkinExcludeCircleRadius"), skinExcludeCircleRadius);
			GLES20.glUniform2f(getUniformLocation("SkinExcludeCirclePoint"), skinExcludeCirclePoint.x, skinExcludeCirclePoint.y);
			GLES20.glUniform1i(getUniformLocation("SkinEnable"), skinEnable);
		}
	}

	// Assembles the vertex shader source from the snippets of the added passes
	private void buildVertexShader() {
		// Starts from the header. Each neighbour-sampling type adds its varyings only for its
		// first pass, because GLSL rejects a varying declared twice.
		vertexShader = vertexHeader + "\n";
		for (int i = 0; i < shaderPasses.size(); i++) {
			ShaderType type = shaderPasses.get(i).shaderType;
			if (hasEarlierPass(type, i)) {
				continue;
			}
			switch (type) {
				// Sobel threshold and tune both sample the 3x3 neighbourhood, so they share the
				// same varyings and uniforms.
				case SOBELTHRESHOLD:
				case TUNE:
					vertexShader += "\nuniform mediump float texelWidth;" +
							"uniform mediump float texelHeight;" +

							// Coordinates of the 3x3 neighbourhood around the current pixel
							"varying mediump vec2 leftTextureCoordinate;" +
							"varying mediump vec2 rightTextureCoordinate;" +

							"varying mediump vec2 topTextureCoordinate;" +
							"varying mediump vec2 topLeftTextureCoordinate;" +
							"varying mediump vec2 topRightTextureCoordinate;" +

							"varying mediump vec2 bottomTextureCoordinate;" +
							"varying mediump vec2 bottomLeftTextureCoordinate;" +
							"varying mediump vec2 bottomRightTextureCoordinate;\n";
					break;
				default:
					break;
			}
		}
		// The neighbour coordinate code follows vertexDeclarations, so it can read vTextureCoord.
		vertexShader += "\n" + vertexDeclarations + "\n";
		for (int i = 0; i < shaderPasses.size(); i++) {
			ShaderType type = shaderPasses.get(i).shaderType;
			if (hasEarlierPass(type, i)) {
				continue;
			}
			switch (type) {
				// This case runs on into default, which only breaks.
				case SOBELTHRESHOLD:
				case TUNE:
					// Example: with texelWidth and texelHeight of 0.001, right is vTextureCoord +
					// (0.001, 0) and topRight is vTextureCoord + (0.001, -0.001). Top uses
					// -texelHeight, so top means smaller y.
					vertexShader += "\n" +
							"vec2 widthStep = vec2(texelWidth, 0.0);" +
							"vec2 heightStep = vec2(0.0, texelHeight);" +
							"vec2 widthHeightStep = vec2(texelWidth, texelHeight);" +
							"vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);" +

							"leftTextureCoordinate = vTextureCoord - widthStep;" +
							"rightTextureCoordinate = vTextureCoord + widthStep;" +

							"topTextureCoordinate = vTextureCoord - heightStep;" +
							"topLeftTextureCoordinate = vTextureCoord - widthHeightStep;" +
							"topRightTextureCoordinate = vTextureCoord + widthNegativeHeightStep;" +

							"bottomTextureCoordinate = vTextureCoord + heightStep;" +
							"bottomLeftTextureCoordinate = vTextureCoord - widthNegativeHeightStep;" +
							"bottomRightTextureCoordinate = vTextureCoord + widthHeightStep;\n";
				default:
					break;
			}
		}
		// The footer is appended last, after any neighbour code.
		vertexShader += "\n" + vertexFooter + "\n";
	}

	// Reports whether a pass before index has the same type, so its header is already declared
	private boolean hasEarlierPass(ShaderType type, int index) {
		// Example: for passes [EXPOSURE, CONTRAST, EXPOSURE] at index 2, this finds EXPOSURE at
		// index 0 and returns true. At index 0 the loop does not run and the method returns false.
		for (int j = 0; j < index; j++) {
			if (shaderPasses.get(j).shaderType == type) {
				return true;
			}
		}
		return false;
	}

	// Assembles the fragment shader: all uniform headers first, then the body of each pass in order
	private void buildFragmentShader() {
		// Header section: each type adds its declarations once, at its first pass. Two passes of
		// one type therefore read the same uniforms and values.
		fragmentShader = fragmentHeader + "\n";
		for (int i = 0; i < shaderPasses.size(); i++) {
			ShaderType type = shaderPasses.get(i).shaderType;
			if (hasEarlierPass(type, i)) {
				continue;
			}
			switch (type) {
				case EXPOSURE:
					fragmentShader += exposureHeader;
					break;
				case CONTRAST:
					fragmentShader += contrastHeader;
					break;
				case SATURATION:
					fragmentShader += saturationHeader;
					break;
				case VIBRANCE:
					fragmentShader += vibranceHeader;
					break;
				case BRIGHTENESS:
					fragmentShader += brightnessHeader;
					break;
				case SHARPEN:
					fragmentShader += sharpenHeader;
					break;
				case VIGNETTE:
					fragmentShader += vignetteHeader;
					break;
				case PREVIEW_VIGNETTE:
					fragmentShader += previewVignetteHeader;
					break;
				case SKIN_SMOOTH:
					fragmentShader += skinSmoothHeader;
					break;
				case STRETCHDISTORTION:
					fragmentShader += stretchDistortionHeader;
					break;
				case CROSSHATCH:
					fragmentShader += crossHatchHeader;
					break;
				case SKETCH:
					fragmentShader += sketchHeader;
					break;
				// Sobel and tune carry their neighbour varyings and thresholds inline here. Their
				// texel-size uniforms are declared only in the vertex shader.
				case SOBELTHRESHOLD:
					fragmentShader += "\n" +
							" varying mediump vec2 leftTextureCoordinate;\n" +
							"varying mediump vec2 rightTextureCoordinate;\n" +
							"varying mediump vec2 topTextureCoordinate;\n" +
							"varying mediump vec2 topLeftTextureCoordinate;\n" +
							"varying mediump vec2 topRightTextureCoordinate;\n" +
							"varying mediump vec2 bottomTextureCoordinate;\n" +
							"varying mediump vec2 bottomLeftTextureCoordinate;\n" +
							"varying mediump vec2 bottomRightTextureCoordinate;\n" +
							"uniform lowp float sobelThreshold;\n";
					break;
				case PIXELLATE:
					fragmentShader += pixellateHeader;
					break;
				case LOOKUP:
					fragmentShader += lookupHeader;
					break;
				case LOOKUP2:
					fragmentShader += lookup2Header;
					break;
				case NORMALBLEND:
					fragmentShader += normalBlendHeader;
					break;
				case LIGHTENBLEND:
					fragmentShader += lightenBlendHeader;
					break;
				case OVERAYBLEND:
					fragmentShader += overlayBlendHeader;
					break;
				case MULTIPLYBLEND:
					fragmentShader += multiplyBlendHeader;
					break;
				case SOFTLIGHTBLEND:
					fragmentShader += softLightBlendHeader;
					break;
				case SCREENBLEND:
					fragmentShader += screenBlendHeader;
					break;
				case HARDBLEND:
					fragmentShader += hardBlendHeader;
					break;
				case TUNE:
					fragmentShader += "\n" +
							" varying mediump vec2 leftTextureCoordinate;\n" +
							"varying mediump vec2 rightTextureCoordinate;\n" +
							"varying mediump vec2 topTextureCoordinate;\n" +
							"varying mediump vec2 topLeftTextureCoordinate;\n" +
							"varying mediump vec2 topRightTextureCoordinate;\n" +
							"varying mediump vec2 bottomTextureCoordinate;\n" +
							"varying mediump vec2 bottomLeftTextureCoordinate;\n" +
							"varying mediump vec2 bottomRightTextureCoordinate;\n" +
							"uniform lowp float tuneThreshold;\n" +
							"uniform lowp float tuneQuantizationLevels;\n";
					break;
			}
		}
		fragmentShader += "\n" + fragmentMainStart + "\n";
		// Body section: there is no duplicate check, so every pass adds its body in list order,
		// and a type added twice runs twice on the running textureColor.
		for (int i = 0; i < shaderPasses.size(); i++) {
			ShaderType type = shaderPasses.get(i).shaderType;
			switch (type) {
				case EXPOSURE:
					fragmentShader += exposureBody;
					break;
				case CONTRAST:
					fragmentShader += contrastBody;
					break;
				case SATURATION:
					fragmentShader += saturationBody;
					break;
				case VIBRANCE:
					fragmentShader += vibranceBody;
					break;
				case GRAYSCALE:
					fragmentShader += grayscaleBody;
					break;
				case INVERT:
					fragmentShader += invertBody;
					break;
				case BRIGHTENESS:
					fragmentShader += brightnessBody;
					break;
				case SHARPEN:
					fragmentShader += sharpenBody;
					break;
				case VIGNETTE:
					fragmentShader += vignetteBody;
					break;
				case PREVIEW_VIGNETTE:
					fragmentShader += previewVignetteBody;
					break;
				case SKIN_SMOOTH:
					Logger.e("onSurfaceCreated skin smooth " + GlUtils.gpuTier);
					// Chooses between the two skin-smoothing bodies by GPU tier. Tier 0 or below
					// gets skinSmoothBodyDisabled, which is fixed into the program at setup.
					fragmentShader += (GlUtils.gpuTier > 0? skinSmoothBodyEnabled:skinSmoothBodyDisabled);
					break;
				case STRETCHDISTORTION:
					fragmentShader += stretchDistortionBody;
					break;
				case CROSSHATCH:
					fragmentShader += crossHatchBody;
					break;
				case SKETCH:
					fragmentShader += sketchBody;
					break;
				case SOBELTHRESHOLD:
					// Sobel kernel on the red channel. A flat area gives h = v = 0 and mag = 1,
					// and step(0.9, 1) outputs white. A strong edge makes length(h, v) large, mag
					// drops below the threshold, and the output is black.
					fragmentShader += "" +
							"{\n" +
							"    mediump float bottomLeftIntensity = texture2D(sTexture, bottomLeftTextureCoordinate).r;\n" +
							"    mediump float topRightIntensity = texture2D(sTexture, topRightTextureCoordinate).r;\n" +
							"    mediump float topLeftIntensity = texture2D(sTexture, topLeftTextureCoordinate).r;\n" +
							"    mediump float bottomRightIntensity = texture2D(sTexture, bottomRightTextureCoordinate).r;\n" +
							"    mediump float leftIntensity = texture2D(sTexture, leftTextureCoordinate).r;\n" +
							"    mediump float rightIntensity = texture2D(sTexture, rightTextureCoordinate).r;\n" +
							"    mediump float bottomIntensity = texture2D(sTexture, bottomTextureCoordinate).r;\n" +
							"    mediump float topIntensity = texture2D(sTexture, topTextureCoordinate).r;\n" +
							"    mediump float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
							"    mediump float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
							"    mediump float mag = 1.0 - length(vec2(h, v));\n" +
							"    mag = step(sobelThreshold, mag);\n" +
							"    textureColor = vec4(vec3(mag), 1.0);\n" +
							"}\n";
					break;
				case CGACOLORSPACE:
					fragmentShader += cgaColorspaceBody;
					break;
				case PIXELLATE:
					fragmentShader += pixellateBody;
					break;
				case LOOKUP:
					fragmentShader += lookupBody;
					break;
				case LOOKUP2:
					fragmentShader += lookup2Body;
					break;
				case NORMALBLEND:
					fragmentShader += normalBlendBody;
					break;
				case LIGHTENBLEND:
					fragmentShader += lightenBlendBody;
					break;
				case OVERAYBLEND:
					fragmentShader += overlayBlendBody;
					break;
				case MULTIPLYBLEND:
					fragmentShader += multiplyBlendBody;
					break;
				case SOFTLIGHTBLEND:
					fragmentShader += softLightBlendBody;
					break;
				case SCREENBLEND:
					fragmentShader += screenBlendBody;
					break;
				case HARDBLEND:
					fragmentShader += hardBlendBody;
					break;
				case TUNE:
					// Posterizes the colour and blacks out edges. Example: with 10 levels, 0.34
					// becomes floor(3.4 + 0.5) / 10 = 0.3. If the edge magnitude reaches
					// tuneThreshold, thresholdTest is 0 and the pixel is black. This body writes
					// gl_FragColor directly, not textureColor.
					fragmentShader += "{\n" +
							"lowp float bottomLeftIntensity = texture2D(sTexture, bottomLeftTextureCoordinate).r;" +
							"lowp float topRightIntensity = texture2D(sTexture, topRightTextureCoordinate).r;" +
							"lowp float topLeftIntensity = texture2D(sTexture, topLeftTextureCoordinate).r;" +
							"lowp float bottomRightIntensity = texture2D(sTexture, bottomRightTextureCoordinate).r;" +
							"lowp float leftIntensity = texture2D(sTexture, leftTextureCoordinate).r;" +
							"lowp float rightIntensity = texture2D(sTexture, rightTextureCoordinate).r;" +
							"lowp float bottomIntensity = texture2D(sTexture, bottomTextureCoordinate).r;" +
							"lowp float topIntensity = texture2D(sTexture, topTextureCoordinate).r;" +
							"lowp float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;" +
							"lowp float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;" +
							"lowp float mag = length(vec2(h, v));" +
							"lowp vec3 posterizedImageColor = floor((textureColor.rgb * tuneQuantizationLevels) + 0.5) / tuneQuantizationLevels;" +
							"lowp float thresholdTest = 1.0 - step(tuneThreshold, mag);" +
							"gl_FragColor = vec4(posterizedImageColor * thresholdTest, textureColor.a);" +
							"}\n";
					break;
			}
		}
		// The closing text is appended after all the bodies.
		fragmentShader += "\n" + fragmentMainEnd + "\n";
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		// In offscreen mode the stored size and all derived steps keep their current values.
		if (offscreen) {
			return;
		}
		viewWidth = width;
		viewHeight = height;
		if (crossHatchEnabled) {
			// A width of 0 falls back to 1/2048. Example: width 1080 gives about 0.000926, so any
			// spacing below that is raised to it.
			float singlePixel = width != 0 ? 1.0f / width : (1.0f / 2048.0f);
			if (crossHatchSpacing < singlePixel) {
				crossHatchSpacing = singlePixel;
			}
		}
		if (sketchEnabled || sobelEnabled || tuneEnabled) {
			// Example: texelScale 1.0 at 1080 x 1920 gives steps of 1/1080 and 1/1920, exactly one
			// pixel in each direction.
			texelWidth = texelScale / width;
			texelHeight = texelScale / height;
		}
		if (sharpenEnabled) {
			// Sharpen uses one-pixel steps regardless of texelScale.
			simageWidthFactor = 1.0f / width;
			simageHeightFactor = 1.0f / height;
		}
		if (skinSmoothEnabled) {
			// Skin smoothing steps two pixels in each direction, for example 0.0025 at width 800.
			skinSingleStepOffset = FloatBuffer.wrap(new float[]{2.0f / width, 2.0f / height});
		}
	}

	/**
	 * The new scale applies at once only after a non-zero output size is known. Before that,
	 * onOutputSizeChanged derives the steps from it.
	 */
	public void setTexelScale(float texel_scale) {
		this.texelScale = texel_scale;
		if (viewWidth > 0 && viewHeight > 0) {
			texelWidth = texelScale / viewWidth;
			texelHeight = texelScale / viewHeight;
		}
	}

	@Override
	public void destroy() {
		// Every pass frees its GL texture and any texture wrapper before the base class tears down
		// the program.
		for (ShaderPass shader : shaderPasses) {
			shader.release();
		}
		super.destroy();
	}

	/**
	 * Adds a pass that needs no bitmap, turning on the flag for the types that have uniforms.
	 * Grayscale and invert add only a body.
	 */
	public ShaderPass addShader(ShaderType type) {
		if (type == null) return null;
		Logger.e("addShader " + type);
		// Names are type plus the current pass count, for example VIGNETTE3 when three passes
		// already exist. Names are therefore unique within one list.
		String name = type.name() + shaderPasses.size();
		ShaderPass shader = null;
		switch (type) {
			case EXPOSURE:
				exposureEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case CONTRAST:
				contrastEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case SATURATION:
				saturationEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case VIBRANCE:
				vibranceEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case GRAYSCALE:
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case INVERT:
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;

			case BRIGHTENESS:
				brightnessEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case SHARPEN:
				sharpenEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case VIGNETTE:
				vignetteEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case PREVIEW_VIGNETTE:
				previewVignetteEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case SKIN_SMOOTH:
				skinSmoothEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			// Types not handled here, such as lookups and blends, add nothing and return null.
			default:
				break;
		}
		return shader;
	}

	/**
	 * Adds a saturation or vibrance pass and sets its value in the same step. Any other type
	 * returns null without adding a pass.
	 */
	public ShaderPass addShaderWithValue(ShaderType type, float val) {
		if (type == null) return null;
		Logger.e("addShader 1 value " + type);
		String name = type.name() + shaderPasses.size();
		ShaderPass shader = null;
		switch (type) {
			case SATURATION:
				saturationEnabled = true;
				saturation = val;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case VIBRANCE:
				vibranceEnabled = true;
				vibrance = val;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			default:
				break;
		}
		return shader;
	}

	/**
	 * Adds passes whose values are taken from the defaults or from setters. A type outside the
	 * listed cases returns null.
	 */
	public ShaderPass addShaderWithIndex(ShaderType type, int val) {
		if (type == null) return null;
		Logger.e("addShader " + type);
		String name = type.name() + shaderPasses.size();
		ShaderPass shader = null;
		switch (type) {
			case EXPOSURE:
				exposureEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case CONTRAST:
				contrastEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case STRETCHDISTORTION:
				stretchEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case CROSSHATCH:
				crossHatchEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case SKETCH:
				sketchEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case SOBELTHRESHOLD:
				sobelEnabled = true;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case CGACOLORSPACE:
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			default:
				break;
		}
		return shader;
	}

	/**
	 * Only cross-hatch and pixellate are accepted. val2 and val3 become spacing and line width, or
	 * fractional pixel width and aspect ratio.
	 */
	public ShaderPass addShaderWithParams(ShaderType type, int val1, float val2, float val3) {
		if (type == null) return null;
		Logger.e("addShader 2 val " + type);
		String name = type.name() + shaderPasses.size();
		ShaderPass shader = null;
		switch (type) {
			case CROSSHATCH:
				crossHatchEnabled = true;
				// A spacing below one pixel is raised later by onOutputSizeChanged.
				crossHatchSpacing = val2;
				crossHatchLineWidth = val3;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case PIXELLATE:
				pixellateEnabled = true;
				pixelFractionalWidth = val2;
				pixelAspectRatio = val3;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			default:
				break;
		}
		return shader;
	}

	/**
	 * Adds a lookup or blend pass that samples the given bitmap on a new texture unit. The texture
	 * id stays -1 until setup uploads it.
	 */
	public ShaderPass addShaderWithBitmap(ShaderType type, Bitmap image) {
		if (type == null) return null;
		Logger.e("addShader with bitmap " + type);
		String name = type.name() + shaderPasses.size();
		ShaderPass shader = null;
		switch (type) {
			case LOOKUP:
				shader = new ShaderPass(name, type);
				// Each bitmap pass takes the next unit. Example: a fresh filter gives the first
				// lookup unit 2 and the next blend unit 3.
				shader.setTexture(nextTextureUnit++, -1, "lookupTexture", image);
				shaderPasses.add(shader);
				break;
			case LOOKUP2:
				shader = new ShaderPass(name, type);
				shader.setTexture(nextTextureUnit++, -1, "lookupTexture2", image);
				shaderPasses.add(shader);
				break;
			case NORMALBLEND:
				shader = new ShaderPass(name, type);
				shader.setTexture(nextTextureUnit++, -1, "nblendTexture", image);
				shaderPasses.add(shader);
				break;
			case LIGHTENBLEND:
				shader = new ShaderPass(name, type);
				shader.setTexture(nextTextureUnit++, -1, "lblendTexture", image);
				shaderPasses.add(shader);
				break;
			case OVERAYBLEND:
				shader = new ShaderPass(name, type);
				shader.setTexture(nextTextureUnit++, -1, "oblendTexture", image);
				shaderPasses.add(shader);
				break;
			case MULTIPLYBLEND:
				shader = new ShaderPass(name, type);
				shader.setTexture(nextTextureUnit++, -1, "mblendTexture", image);
				shaderPasses.add(shader);
				break;
			case SOFTLIGHTBLEND:
				shader = new ShaderPass(name, type);
				shader.setTexture(nextTextureUnit++, -1, "slblendTexture", image);
				shaderPasses.add(shader);
				break;
			case SCREENBLEND:
				shader = new ShaderPass(name, type);
				shader.setTexture(nextTextureUnit++, -1, "sblendTexture", image);
				shaderPasses.add(shader);
				break;
			case HARDBLEND:
				shader = new ShaderPass(name, type);
				shader.setTexture(nextTextureUnit++, -1, "hblendTexture", image);
				shaderPasses.add(shader);
				break;
			default:
				break;
		}
		Logger.e("addShader Enable " + shader.textureUnit + " " + shader.uniformName);
		return shader;
	}

	/**
	 * Adds a plain or preview vignette with its centre, colour and range. Only x and y are read
	 * from the point, while the colour array is kept by reference.
	 */
	public ShaderPass addShaderWithVignette(ShaderType type, PointF val2, float[] val3, float val4, float val5) {
		if (type == null) return null;
		Logger.e("addShader with variables " + type);
		String name = type.name() + shaderPasses.size();
		ShaderPass shader = null;
		switch (type) {
			case VIGNETTE:
				vignetteEnabled = true;
				vignetteCenterX = val2.x;
				vignetteCenterY = val2.y;
				vignetteColor = val3;
				vignetteStart = val4;
				vignetteEnd = val5;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			case PREVIEW_VIGNETTE:
				previewVignetteEnabled = true;
				previewVignetteCenterX = val2.x;
				previewVignetteCenterY = val2.y;
				previewVignetteColor = val3;
				previewVignetteStart = val4;
				previewVignetteEnd = val5;
				shader = new ShaderPass(name, type);
				shaderPasses.add(shader);
				break;
			default:
				break;
		}
		return shader;
	}

	public ShaderChainFilter duplicate() {
		// Copies the skin step buffer into a new one. Rewinding before the put copies from the
		// first value, and rewinding after it returns the source to position 0 for glUniform2fv.
		// flip makes the copy readable from its start.
		FloatBuffer desc = FloatBuffer.allocate(skinSingleStepOffset.capacity());
		skinSingleStepOffset.rewind();
		desc.put(skinSingleStepOffset);
		skinSingleStepOffset.rewind();
		desc.flip();
		// Passes every field to the copying constructor, which deep-copies the pass list. The
		// vignette colour arrays and filterName are shared.
		ShaderChainFilter shaderChainFilter = new ShaderChainFilter(exposureEnabled, exposure, contrastEnabled, contrast, saturationEnabled,
				saturation, vibranceEnabled, vibrance, brightnessEnabled, brightness, lookupIntensity, lookupIntensity2,
				vignetteEnabled, vignetteCenterX, vignetteCenterY, vignetteColor, vignetteStart, vignetteEnd, stretchEnabled,
				stretchCenterX, stretchCenterY, stretchIntensity, crossHatchEnabled, crossHatchSpacing, crossHatchLineWidth,
				pixellateEnabled, pixelFractionalWidth, pixelAspectRatio, texelScale, texelWidth, texelHeight, sketchEnabled,
				sobelEnabled, sobelThreshold, tuneEnabled, tuneThreshold, tuneQuantizationLevels, sharpenEnabled,
				simageWidthFactor, simageHeightFactor, sharpness, shaderPasses, nextTextureUnit, filterName, previewVignetteEnabled,
				previewVignetteCenterX, previewVignetteCenterY, previewVignetteColor, previewVignetteStart, previewVignetteEnd,
				desc, skinExcludeCircleRadius, skinExcludeCirclePoint, skinEnable, skinSmoothEnabled);
		return shaderChainFilter;
	}

	/**
	 * One stage of the chain. It records the stage's type, and for bitmap stages also the texture
	 * unit, sampler name, source bitmap and the GL texture or wrapper made from it. As an inner
	 * class, it needs an enclosing filter instance.
	 */
	public class ShaderPass {
		public int textureUnit;
		public TextureResource filter;
		/**
		 * -1 means no texture uploaded yet. setup uploads only in that state, and applyUniforms
		 * skips it.
		 */
		public int textureId = -1;
		public String uniformName;
		public Bitmap bitmap;
		public String name;
		public ShaderType shaderType;

		/**
		 * Returns copy(), which gives new bitmap and texture state, not a field-by-field clone.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return copy();
		}

		public ShaderPass(String name, ShaderType shaderType) {
			this.name = name;
			this.shaderType = shaderType;
		}

		/**
		 * Sets the texture binding data and releases any wrapper from an earlier upload before the
		 * pass points at a new bitmap.
		 */
		public void setTexture(int textureUnit, int textureId, String uniformName, Bitmap bitmap) {
			this.textureUnit = textureUnit;
			this.textureId = textureId;
			this.uniformName = uniformName;
			this.bitmap = bitmap;
			TextureResource filter = this.filter;
			if (filter != null) {
				filter.release();
			}
		}

		/**
		 * Makes a pass of the same type, name and unit with id -1, so the new owner uploads its
		 * own texture. A recycled or missing bitmap becomes null, and setup then skips that pass.
		 */
		protected ShaderPass copy() {
			ShaderPass shader = new ShaderPass(name, shaderType);
			Bitmap bitmap = this.bitmap;
			Bitmap copied;
			if (bitmap != null && !bitmap.isRecycled()) {
				Logger.e("clone shader bitmap");
				// The bitmap is copied as ARGB_8888 and immutable, so recycling the source does
				// not affect the copy.
				copied = this.bitmap.copy(Bitmap.Config.ARGB_8888, false);
			} else {
				copied = null;
			}
			shader.setTexture(textureUnit, -1, uniformName, copied);
			return shader;
		}

		/**
		 * Deletes the GL texture and resets the id to -1, so a second call does not delete it
		 * again. It also releases any texture wrapper.
		 */
		public void release() {
			int textureId = this.textureId;
			if (textureId != -1) {
				int[] textures = {textureId};
				GLES20.glDeleteTextures(textures.length, textures, 0);
				this.textureId = -1;
			}
			TextureResource filter = this.filter;
			if (filter != null) {
				filter.release();
			}
		}
	}

	/**
	 * Pass kinds that the add methods and shader builders switch on. The order of the passes comes
	 * from shaderPasses, not from the order here.
	 */
	public enum ShaderType {
		EXPOSURE,
		CONTRAST,
		SATURATION,
		BRIGHTENESS,
		LOOKUP,
		LOOKUP2,
		NORMALBLEND,
		VIGNETTE,
		LIGHTENBLEND,
		OVERAYBLEND,
		MULTIPLYBLEND,
		SOFTLIGHTBLEND,
		SCREENBLEND,
		HARDBLEND,
		STRETCHDISTORTION,
		CROSSHATCH,
		SKETCH,
		SOBELTHRESHOLD,
		GRAYSCALE,
		CGACOLORSPACE,
		INVERT,
		TUNE,
		PIXELLATE,
		SHARPEN,
		PREVIEW_VIGNETTE,
		SKIN_SMOOTH,
		VIBRANCE
	}
}
