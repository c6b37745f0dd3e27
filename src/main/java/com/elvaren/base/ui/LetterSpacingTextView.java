/*
 * Shows text with extra space between characters, while getText keeps returning the text as it was
 * set. On API 21 and later it uses the platform letter spacing. Below that, it rebuilds the
 * displayed text with a non-breaking space after every character but the last, and scales each
 * space horizontally by the spacing value with ScaleXSpan. Every setText applies the spacing
 * again.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class LetterSpacingTextView extends TextView {

    private float letterSpacingValue = 0.1f;
    private CharSequence text;

    public LetterSpacingTextView(final Context context,
                               final AttributeSet attrs) {
        super(context, attrs);
        // The text from XML was set before this class's fields were initialised; the unpadded
        // text is kept in the field and spaced again here.
        if (text == null) {
            text = super.getText();
        }
        // letterSpacingValue gets its initial 0.1 only after super returns, so any spacing applied
        // during the superclass constructor used 0; this call applies 0.1.
        setCustomLetterSpacing(letterSpacingValue);
        invalidate();
    }

    public LetterSpacingTextView(final Context context,
                               final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        if (text == null) {
            text = super.getText();
        }
        setCustomLetterSpacing(letterSpacingValue);
        invalidate();
    }

    @Override
    public float getLetterSpacing() {
        // Returns the stored value, which below API 21 is used as a ScaleXSpan factor on the
        // inserted spaces.
        return letterSpacingValue;
    }

    public void setCustomLetterSpacing(float letterSpacing) {
        this.letterSpacingValue = letterSpacing;
        if (Build.VERSION.SDK_INT < 21) {
            applyLetterSpacingSpans();
        } else {
            setLetterSpacing(letterSpacing);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        super.setText(text, type);
        setCustomLetterSpacing(letterSpacingValue);
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    private void applyLetterSpacingSpans() {
        if (text == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Each character is copied as plain text, so spans on the original are not carried
            // over: "abc" becomes a, space, b, space, c.
            builder.append("" + text.charAt(i));
            if (i + 1 < text.length()) {
                builder.append("\u00A0");
            }
        }
        SpannableString finalText = new SpannableString(builder.toString());
        if (builder.toString().length() > 1) {
            // scale only the inserted non-breaking spaces (every odd index)
            for (int i = 1; i < builder.toString().length(); i += 2) {
                // With "abc" the spaces sit at indices 1 and 3.
                finalText.setSpan(new ScaleXSpan(letterSpacingValue), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Calls super.setText directly, so the stored text stays unspaced and this class's setText
        // override is not re-entered.
        super.setText(finalText, BufferType.SPANNABLE);
    }

}
