/*
 * A Button whose setTypeface uses the face TypefaceCache returns for the requested style, and
 * falls back to the given face only when the cache returns null.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button class that supports custom fonts. 
 */
public class RobotoButton extends Button {

//--------------------------------------------------------------------------------------------------

	public RobotoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//--------------------------------------------------------------------------------------------------

	public RobotoButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

//-------------------------------------------------------------------------------------------------

	@Override
	public void setTypeface(Typeface tf, int style) {
		Typeface customTf = TypefaceCache.getTypeface(style, getContext());

		if (customTf != null) {
			// The cached face is applied without the style argument, so the style value only
			// chooses which face is used.
			super.setTypeface(customTf);
		}
		else {
			super.setTypeface(tf, style);
		}

	}
}
