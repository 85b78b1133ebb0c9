/*
 * TextView that retries measuring without ellipsizing when the platform measure throws
 * ArrayIndexOutOfBoundsException. It also swaps in a Roboto typeface from TypefaceCache chosen by
 * the requested style, keeping the given typeface when none loads.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RobotoTextView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Clearing ellipsize lasts for the rest of the view's life, not just this pass; a
			// second failure propagates.
			setEllipsize(null);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		// The style value is used directly as the font index in TypefaceCache, so Typeface.BOLD
		// (1) selects Roboto-Bold. A found font is set without a style, so no extra bold or italic
		// is applied over it.
		Typeface typeface = TypefaceCache.getTypeface(style, getContext());
		if (typeface != null) {
			super.setTypeface(typeface);
		} else {
			super.setTypeface(tf, style);
		}
	}
}
