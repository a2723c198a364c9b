/*
 * Provides a text view that reads up to four drawables from custom XML attributes and places them
 * at the start, top, end and bottom of its text.
 */
package cymelio.sub4sub.linhtinh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cymelio.sub4sub.R;

public class CustomTextView extends AppCompatTextView {



    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDrawables(context, attrs);
    }

    void applyDrawables(Context context, AttributeSet attrs){

        // A view built without XML attributes gets no drawables.
        if(attrs==null)return;
        //obtain a typed array of attributes
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        //Extract custom attributes into local variables
        Drawable custom_left =a.getDrawable(R.styleable.CustomTextView_customDrawableLeft);
        // An attribute that is not set yields null, which leaves that side empty.
        Drawable custom_right=a.getDrawable(R.styleable.CustomTextView_customDrawableRight);
        Drawable custom_bottom=a.getDrawable(R.styleable.CustomTextView_customDrawableBottom);
        Drawable custom_top=a.getDrawable(R.styleable.CustomTextView_customDrawableTop);
        // The relative variant treats left as start and right as end, so they swap in
        // right-to-left layouts.
        setCompoundDrawablesRelativeWithIntrinsicBounds(custom_left, custom_top, custom_right, custom_bottom);
        // Recycling releases the TypedArray once all four reads are done.
        a.recycle();
    }
}
