/*
 * Radio button that draws its button graphic centred horizontally inside the view rather than at
 * the side. The drawable is read from the styled attributes and the standard button is replaced by
 * a transparent one. onDraw then paints the stored drawable itself, following the button's state
 * and vertical gravity.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.Gravity;

import com.cysavan.android.gpulumera.R;

public class RadioButtonCenter extends AppCompatRadioButton {
    private Drawable buttonDrawable;
    private Context context;
    
    public RadioButtonCenter( Context context, AttributeSet attrs ) {
        super( context, attrs );
        this.context = context;
        
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.CompoundButton, 0, 0 );
        buttonDrawable = a.getDrawable( 0 );
        // Clears the standard button so the graphic is not drawn a second time at its usual place.
        setButtonDrawable( android.R.color.transparent );
        a.recycle();
    }
    
    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        
        Drawable buttonDrawable = this.buttonDrawable;
        
        if ( buttonDrawable != null ) {
            // Copies the current drawable state, such as checked or pressed, so a state-list
            // drawable shows the matching image.
            buttonDrawable.setState( getDrawableState() );
            
            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            final int height = buttonDrawable.getIntrinsicHeight();
            
            int y = 0;
            
            // Gravities other than bottom and centre keep y at 0, the top edge. For example,
            // height 100 with a drawable of 40, centred, gives y = 30.
            switch ( verticalGravity ) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }
            
            int buttonWidth = buttonDrawable.getIntrinsicWidth();
            
            // For example, width 200 and a drawable width of 40 give x = 80.
            int x = (getWidth() - buttonWidth) / 2;
            buttonDrawable.setBounds( x, y, x + buttonWidth, y + height );
            buttonDrawable.draw( canvas );
        }
    }
    
    public void setCenterDrawable( int id ) {
        buttonDrawable = context.getResources().getDrawable( id );
        invalidate();
    }
}
