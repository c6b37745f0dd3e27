/*
 * Text view that keeps the caller's text unchanged while showing it with extra letter spacing. On
 * API 21 and later the platform letter spacing is used. On older versions the text is rebuilt with
 * a no-break space between characters, and each space is scaled horizontally by the spacing value.
 * getText always returns the stored original, never the padded display text.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

public class LetterSpacingAutoFitTextView extends AutofitTextView {
    
    private float letterSpacing = LetterSpacing.BIG;
    private CharSequence originalText;
    
    public LetterSpacingAutoFitTextView( Context context ) {
        super( context );
    }
    
    public LetterSpacingAutoFitTextView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        if ( originalText == null )
            originalText = super.getText();
        // Field initialisers run only after the superclass constructor, which may already have
        // applied text while the spacing was still 0; reapplying here puts the BIG default in
        // effect.
        setCustomLetterSpacing( letterSpacing );
        invalidate();
    }
    
    public LetterSpacingAutoFitTextView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        if ( originalText == null )
            originalText = super.getText();
        setCustomLetterSpacing( letterSpacing );
        invalidate();
    }
    
    public float getLetterSpacing() {
        return letterSpacing;
    }
    
    public void setCustomLetterSpacing( float letterSpacing ) {
        this.letterSpacing = letterSpacing;
        if ( Build.VERSION.SDK_INT < 21 )
            applyLetterSpacing();
        else
            setLetterSpacing( letterSpacing );
    }
    
    @Override
    public void setText( CharSequence text, BufferType type ) {
        originalText = text;
        super.setText( text, type );
        // Runs after the super call so that, below API 21, the padded version replaces the text
        // that was just set.
        setCustomLetterSpacing( letterSpacing );
    }
    
    @Override
    public CharSequence getText() {
        return originalText;
    }
    
    private void applyLetterSpacing() {
        if ( originalText == null )
            return;
        
        StringBuilder builder = new StringBuilder();
        for ( int i = 0; i < originalText.length(); i++ ) {
            builder.append( "" + originalText.charAt( i ) );
            if ( i + 1 < originalText.length() )
                builder.append( "\u00A0" );
        }
        
        SpannableString finalText = new SpannableString( builder.toString() );
        if ( builder.toString().length() > 1 ) {
            // For "abc" the builder holds a, space, b, space, c, and spans go on indices 1 and 3,
            // the spacers; with BIG each spacer draws at a tenth of its width.
            for ( int i = 1; i < builder.toString().length(); i += 2 )
                finalText.setSpan( new ScaleXSpan( letterSpacing ), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        
        // Calls the superclass directly so that originalText stays the unpadded text and the
        // overriding setText does not recurse.
        super.setText( finalText, BufferType.SPANNABLE );
    }
    
    public class LetterSpacing {
        public static final float NORMALBIG = 0.01F;
        public static final float BIG = 0.1F;
        public static final float BIGGEST = 0.2F;
        public static final float NORMAL = -0.3F;
    }
}
