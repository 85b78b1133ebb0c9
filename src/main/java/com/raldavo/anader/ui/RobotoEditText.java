/*
 * An EditText whose setTypeface swaps in the face TypefaceCache returns for the requested style,
 * and keeps the platform behavior only when no cached face exists.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText class that supports custom fonts. 
 */
public class RobotoEditText extends EditText
{

//--------------------------------------------------------------------------------------------------

	public RobotoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

//-------------------------------------------------------------------------------------------------

    @Override
    public void setTypeface(Typeface tf, int style) {
        Typeface customTf = TypefaceCache.getTypeface(style, getContext());

        if (customTf != null) {
            // The style value serves only to pick the cached face and is not passed on to the
            // single-argument setter.
            super.setTypeface(customTf);
        }
        else {
            super.setTypeface(tf, style);
        }

    }
}
