/*
 * Builds drawables that show short, possibly multi-line text stamps in a font, size and color
 * chosen by style. A StampBuilder holds the shared layout settings: line spacing, a scale factor
 * capped at 1, and shadow values. createDrawable makes a StampDrawable, which splits its text at
 * newlines into TextLine objects that all share the drawable's Paint. layout measures the lines
 * into one width and height, onBoundsChange turns that size into a uniform scale, and draw stacks
 * the lines top to bottom on the scaled canvas. Typefaces come from FontCache, whose static map
 * keeps loaded fonts across all builders.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.elvaren.base.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.FontHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class StampBuilder {

	/**
	 * DATE_WITH_BORDER has no case in the font, size or color lookups below, so it gets the
	 * default typeface, text size 1 and the initial color.
	 */
	public enum StampStyle {
		DATE,
		SIGNATURE,
		TABTITLE,
		POLAROID_DATE, SNAP_DATE, DATE_WITH_BORDER
	}

	private final int offsetX;
	private final int offsetY;
	/**
	 * Pixel gap added between stacked lines by layout and draw; the constructor fills it in.
	 */
	private float lineSpacing = -1;

	/**
	 * Used only to scale letter spacing; a display ratio below 1 tightens the spacing, and larger
	 * ratios leave it unchanged.
	 */
	private float scaleFactor;

	private float shadowRadius;

	private int shadowColor;
	private boolean shadowEnabled;
	private int dateColor;
	private float textSize;

	private FontCache fontCache;

	private Context context;
	private DisplayHelper metrics;

	public StampBuilder(Context context) {
		offsetX = 0;
		offsetY = 0;
		lineSpacing = -1;
		tabTitleScale = 1.0f;
		// The application context is kept instead of the one passed in, so the builder does not
		// hold on to a shorter-lived context.
		this.context = context.getApplicationContext();
		fontCache = new FontCache(this.context);

		metrics = DisplayHelper.getInstance(this.context);

		// If the dimension lookup throws, 5dp converted through DisplayHelper is used instead.
		if (lineSpacing < 0)
			try {
				lineSpacing = this.context.getResources().getDimension(R.dimen.logo_linespace);
			}
			catch (Exception e) {
				lineSpacing = metrics.dpToPx(5);
			}

		// Example: a ratio of 0.75 gives a scaleFactor of 0.75; a ratio of 1.5 gives 1.
		if (metrics.getRatio() < 1f) {
			scaleFactor = metrics.getRatio();
		}
		else {
			scaleFactor = 1;
		}
	}

	public static class FontCache {
		/**
		 * Static and public, so fonts loaded by one FontCache are reused by every later one; only
		 * the first constructor call creates the map.
		 */
		public static HashMap<StampStyle, Typeface> typefaces;
		private final String assetDir = "fonts/signature/";
		private Context appContext;

		public FontCache(Context context) {
			super();
			this.appContext = context.getApplicationContext();

			if (typefaces == null) {
				typefaces = new HashMap<StampStyle, Typeface>();
			}

			// The three date styles load the same asset file. loadTypeface skips any style already
			// in the map, while TABTITLE is put again on every construction.
			loadTypeface(StampStyle.SNAP_DATE, assetDir + "lcd.otf");
			loadTypeface(StampStyle.POLAROID_DATE, assetDir + "lcd.otf");
			loadTypeface(StampStyle.DATE, assetDir + "lcd.otf");
			loadTypeface(StampStyle.SIGNATURE, assetDir + "modesty.otf");
			typefaces.put(StampStyle.TABTITLE, FontHelper.getRegularTypeface(appContext));
		}

		private void loadTypeface(StampStyle style, String fileName) {
			if (!typefaces.containsKey(style)) {
				Typeface tf;
				try {
					// A missing or unreadable asset falls back to the default typeface instead of
					// failing the builder.
					tf = Typeface.createFromAsset(appContext.getAssets(), fileName);
				}
				catch (Exception e) {
					tf = Typeface.DEFAULT;
				}

				typefaces.put(style, tf);
			}
		}

		public Typeface getTypeface(StampStyle style) {
			try {
				if (typefaces != null) {
					// Styles without an entry, such as DATE_WITH_BORDER, and any lookup error get
					// the default typeface.
					if (typefaces.containsKey(style)) return typefaces.get(style);
				}
			}
			catch (Exception e) {
			}
			return Typeface.DEFAULT;
		}
	}

	public class TextLine {
		private String text;
		private StampStyle style;
		private Rect textBounds;
		private Paint paint;
		private float letterSpacing = 0;

		public TextLine(String text, StampStyle style, Paint paint, float letterSpacing) {
			// init measures the text before letterSpacing is assigned, so this first measurement
			// has no spacing; StampDrawable.layout measures again later.
			init(text, style, paint);
			this.letterSpacing = letterSpacing;
		}

		private void init(String text, StampStyle style, Paint paint) {
			this.style = style;
			this.textBounds = new Rect();
			this.paint = paint;
			setText(text);
		}

		public void drawText(Canvas canvas, float x, float y) {
			if (textBounds == null || text == null || paint == null) return;
			if (letterSpacing > 0) {
				// Text bounds are relative to the baseline origin, with top negative, so
				// subtracting left and top puts the glyphs' top-left at (x, y). For example, a top
				// of -20 draws the baseline at y + 20.
				drawSpacedText(canvas, text, x + -textBounds.left, y + -textBounds.top, paint, letterSpacing);
			}
			else {
				canvas.drawText(text, x + -textBounds.left, y + -textBounds.top, paint);
			}
		}

		public int getWidth() {
			return textBounds.width();
		}

		public int getHeight() {
			return textBounds.height();
		}

		private void setText(String text) {
			// Null or empty text becomes one space, so measuring always has a character to work
			// on.
			this.text = (text == null || text.isEmpty() ? " " : text);
			measure();
		}

		public void measure() {
			if (style == null || paint == null) return;
			paint.setTextSize(getTextSize(style));
			paint.getTextBounds(text, 0, text.length(), textBounds);
			// When the text has one of these descender letters, the bounds move up by a scaled
			// 1dp; drawText subtracts top, so the glyphs are drawn that much lower.
			if ((text.contains("g") || text.contains("j") || text.contains("p") || text.contains("q")) && context != null) {
				int offset = DisplayHelper.getInstance(context).scaleDpToPx(1);
				textBounds.top = textBounds.top - offset;
				textBounds.bottom = textBounds.bottom - offset;
			}

			Rect tmpBounds = new Rect();
			float width = 0;
			if (letterSpacing > 0) {
				// Spacing is a share of the space width: a 10px space, letterSpacing 0.5 and
				// scaleFactor 1 give 5px added after every character.
				int spacing = Math.round(paint.measureText(" ") * letterSpacing * scaleFactor);
				for (int i = 0; i < text.length(); i++) {

					char c = text.charAt(i);
					if ((c) == ' ') {
						width += Math.round(paint.measureText(String.valueOf(c))) + spacing;
					}
					else {
						paint.getTextBounds(text, i, i + 1, tmpBounds);

						// A '1' counts as twice its glyph width, as in drawSpacedText. A 4px '1'
						// and an 8px 'a' with 5px spacing give 13 + 13 = 26.
						if ((c) == '1') {
							width += ((tmpBounds.width() * 2) + spacing);
						}
						else {
							width += ((tmpBounds.width()) + spacing);
						}
					}
					// Each pass moves right so the bounds width equals the running total, which
					// leaves the full spaced width after the loop.
					this.textBounds.right += (int) (width - textBounds.width());
				}
			}
		}

		private void drawSpacedText(Canvas canvas, String text, float x, float y, Paint paint, float letterSpacing) {
			Rect tmpBounds = new Rect();
			// Same spacing and advance rules as measure, so the drawn line matches its measured
			// width.
			int spacing = Math.round(paint.measureText(" ") * letterSpacing * scaleFactor);
			for (int i = 0; i < text.length(); i++) {
				int w = 0;
				if (canvas != null) {
					// Each character is drawn at x before x moves on by its advance; a null canvas
					// still walks through the advances.
					canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
				}
				if ((text.charAt(i)) == ' ') {
					w += Math.round(paint.measureText(String.valueOf(text.charAt(i)))) + spacing;
				}
				else {
					paint.getTextBounds(text, i, i + 1, tmpBounds);

					if ((text.charAt(i)) == '1') {
						w += (tmpBounds.width() * 2) + spacing;
					}
					else {
						w += (tmpBounds.width()) + spacing;
					}
				}
				x += w;
			}
		}
	}

	public class StampDrawable extends Drawable {
		private ArrayList<TextLine> lines;
		private float textHeight;
		private float textWidth;
		private Rect textBounds;
		private String text;

		private Paint paint;
		private boolean shadowEnabled = false;
		private int shadowColor;
		private float shadowRadius;
		private StampStyle style;

		// Text color used while a color filter is set
		private int defaultColor = 0xff98dcda;

		private float scale = 1;
		private float letterSpacing = 0;

		public StampDrawable(String text, StampStyle style, float letterSpacing) {
			// Style and paint, and then letterSpacing, must be set before setText, because setText
			// builds TextLines that take the paint, style and spacing.
			this.initPaint(style);
			this.letterSpacing = letterSpacing;
			setText(text);
		}

		@Override
		public int getIntrinsicWidth() {
			return (int) getTextWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return (int) getTextHeight();
		}

		public StampDrawable setShadow(float shadowRadius, int shadowColor, boolean enabled) {
			this.shadowRadius = shadowRadius;
			this.shadowColor = shadowColor;
			this.shadowEnabled = enabled;
			return this;
		}

		private void initPaint(StampStyle style) {
			lines = new ArrayList<TextLine>();
			textBounds = new Rect();
			this.style = style;

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(getTextColor(this.style));
			// Color and font follow the style; each TextLine's measure sets the text size again on
			// this shared paint.
			paint.setTypeface(fontCache.getTypeface(this.style));
			paint.setAlpha(200);
			paint.setTextSize(getTextSize(this.style));
			// Only the two styles named here get a blur of a scaled 0.7dp radius.
			if (this.style == StampStyle.POLAROID_DATE || this.style == StampStyle.SNAP_DATE) {
				paint.setMaskFilter(new BlurMaskFilter(DisplayHelper.getInstance(context).scaleDpToPx(0.7f), BlurMaskFilter.Blur.NORMAL));
			}
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			// Uniform scale that fits the measured text into the bounds: text of 200x50 in 100x100
			// bounds gives min(0.5, 2) = 0.5.
			scale = Math.min(bounds.width() / getTextWidth(), bounds.height() / getTextHeight());
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			try {
				// setShadow only stores the values, so the shadow is applied to the shared paint,
				// or cleared from it, on each draw.
				if (shadowEnabled && shadowRadius > 0 && shadowColor != 0) {
					paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
				}
				else {
					paint.clearShadowLayer();
				}

				canvas.save();

				canvas.scale(scale, scale);
				int y = 0;
				// Lines stack downward: each starts at the previous line's height plus
				// lineSpacing, in unscaled text coordinates.
				for (TextLine textLine : lines) {
					textLine.drawText(canvas, 0, y + 0);
					y += textLine.getHeight() + lineSpacing;
				}
				canvas.restore();
			}
			catch (Exception e) {
				// Any failure while drawing is printed and that frame's stamp is skipped.
				e.printStackTrace();
			}
		}

		public String getText() {
			return text;
		}

		// Other names the code reads the text and its laid-out size by.
		public String getSource() {
			return getText();
		}

		public float getStampWidth() {
			return getTextWidth();
		}

		public float getStampHeight() {
			return getTextHeight();
		}

		public float getDrawWidth() {
			return getTextWidth();
		}

		public float getDrawHeight() {
			return getTextHeight();
		}

		public void prepare() {
			// layout reads shadowRadius, which setShadow changes after construction, so prepare
			// refreshes the measured size.
			layout();
		}

		@Override
		public void setAlpha(int alpha) {
			if (this.style != null && paint != null) {
				paint.setAlpha(alpha);
			}
		}

		@Override
		public void setDither(boolean dither) {
			if (this.style != null && paint != null) {
				paint.setDither(dither);
			}
		}

		@Override
		public void setFilterBitmap(boolean filter) {
			if (this.style != null && paint != null) {
				paint.setFilterBitmap(filter);
			}
		}

		@Override
		public int getOpacity() {
			return 0;
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(int color, PorterDuff.Mode mode) {
			// Both arguments are ignored and the text switches to defaultColor; clearColorFilter
			// puts back the style's color.
			resetColor();
		}

		public void resetColor() {
			if (this.style != null && paint != null) {
				paint.setColor(defaultColor);
			}
		}

		@Override
		public void clearColorFilter() {
			if (this.style != null && paint != null) {
				paint.setColor(getTextColor(this.style));
			}
		}

		public void setDefaultAlpha() {
			// 190 is slightly more transparent than the 200 that initPaint sets.
			setRenderAlpha(190);
		}

		public void setRenderAlpha(int alpha) {
			if (this.style != null && paint != null) {
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setFilterBitmap(true);
				paint.setAlpha(alpha);
			}
		}

		public void setOpaque() {
			if (this.style != null && paint != null) {
				paint.setAlpha(255);
			}
		}

		public float getTextWidth() {
			return textWidth;
		}

		public float getTextHeight() {
			return textHeight;
		}

		public void layout() {

			if (lines == null) return;
			// The width is that of the widest line. The height is the sum of the line heights
			// plus, for more than one line, the gaps and shadowRadius once. Three 20px lines with
			// 5px spacing and no shadow give 60 + 10 = 70.
			int width = 0, height = 0;

			for (TextLine textLine : lines) {
				textLine.measure();
				width = Math.max(width, textLine.getWidth());
				height += textLine.getHeight();
			}

			if (lines.size() > 1) {
				height += (lines.size() - 1) * lineSpacing + shadowRadius;
			}

			this.textWidth = width;
			this.textHeight = height;

			this.textBounds.left = 0;
			this.textBounds.top = 0;
			this.textBounds.right = width;
			this.textBounds.bottom = height;
			// A descender letter anywhere in the text adds one scaled 1dp to the total height,
			// making room for the lines that TextLine.measure moved down.
			if ((text.contains("g") || text.contains("j") || text.contains("p") || text.contains("q")) && context != null) {
				int delta = DisplayHelper.getInstance(context).scaleDpToPx(1);
				textBounds.bottom = textBounds.bottom + delta;
				textHeight += delta;
			}
		}

		public void setText(String text) {
			this.text = text;
			// Empty text becomes a space, as in TextLine, so at least one line is built.
			if (this.text.isEmpty()) this.text = " ";

			lines.clear();
			// split drops trailing empty strings, so a trailing newline adds no line.
			String[] slines = this.text.split("\n");
			for (int i = 0; i < slines.length; i++) {
				lines.add(new TextLine(slines[i], style, paint, letterSpacing));
			}
			layout();
		}
	}

	public StampDrawable createDrawable(String text, StampStyle style, float letterSpacing) {
		StampDrawable stampDrawable = new StampDrawable(text, style, letterSpacing);
		// The builder's shadow values are copied when the drawable is made; later changes to the
		// builder do not reach drawables that already exist.
		stampDrawable.setShadow(this.shadowRadius, this.shadowColor, shadowEnabled);
		return stampDrawable;
	}

	// Other names the code creates a stamp drawable by.
	public StampDrawable build(String text, StampStyle style, float letterSpacing) {
		return createDrawable(text, style, letterSpacing);
	}

	public StampDrawable create(String text, StampStyle style, float letterSpacing) {
		return createDrawable(text, style, letterSpacing);
	}

	public StampDrawable createStamp(String text, StampStyle style, float letterSpacing) {
		return createDrawable(text, style, letterSpacing);
	}

	private float tabTitleScale = 1;

	private float getTextSize(StampStyle style) {
		float textSize = 0;
		// The size comes from the style, and TABTITLE is also multiplied by tabTitleScale. Styles
		// without a case stay 0, which the final clamp raises to 1.
		if (textSize == 0) {
			switch (style) {
				case TABTITLE:
					textSize = DisplayHelper.getInstance(context).scaleDpToPx(12) * tabTitleScale;
					break;
				case SIGNATURE:
					textSize = DisplayHelper.getInstance(context).scaleDpToPx(32);
					break;
				case POLAROID_DATE:
					textSize = DisplayHelper.getInstance(context).scaleDpToPx(12);
					break;
				case SNAP_DATE:
					textSize = DisplayHelper.getInstance(context).scaleDpToPx(12);
					break;
				case DATE:
					textSize = DisplayHelper.getInstance(context).scaleDpToPx(12);
					break;
				default:
					break;
			}

		}

		return textSize < 1 ? 1 : textSize;
	}

	private int getTextColor(StampStyle style) {
		int textColor = 0xff000000;
		switch (style) {
			case TABTITLE:
				textColor = 0xffe85428;
				break;
			case SIGNATURE:
				textColor = 0xffffffff;
				break;
			case POLAROID_DATE:
				textColor = 0xffde6c49;
				break;
			case SNAP_DATE:
				textColor = 0xffff960e;
				break;
			case DATE:
				// DATE uses dateColor when it is non-zero; otherwise it uses the same color as
				// TABTITLE.
				textColor = dateColor != 0 ? dateColor : 0xffe85428;
				break;
			default:
				break;
		}

		return textColor;
	}
}
