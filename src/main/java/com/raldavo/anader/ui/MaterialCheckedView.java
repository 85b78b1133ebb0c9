/*
 * A CheckedTextView that flips its checked state on each click of itself and swaps in a cached
 * typeface for the requested style. The "style" attribute, bold by default, is read from index 0
 * of Styleable.MaterialCheckedView.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

import com.raldavo.serformance.Styleable;

public class MaterialCheckedView extends CheckedTextView implements View.OnClickListener
{
	private int style = Typeface.BOLD;

	public MaterialCheckedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MaterialCheckedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs)
	{
		if (attrs != null)
		{
			TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.MaterialCheckedView);
			style = typedArray.getInteger(0, style);
			typedArray.recycle();
		}

		// Because the view registers itself as its own click listener, any later
		// setOnClickListener call replaces the toggling.
		setOnClickListener(this);
	}

    @Override
    public void onClick(View v) {
        toggle();
    }

    @Override
    public void setTypeface(Typeface tf, int sty) {
        // A cached face, when one is found, is set without the style argument.
        Typeface customTf = TypefaceCache.getTypeface(sty, getContext());
        if (customTf != null) {
            super.setTypeface(customTf);
        } else {
            super.setTypeface(tf, sty);
        }
    }
}
