/*
 * Replaces the flat underline of TabBar with a bump, one cosine period wide, that rises from the
 * bottom edge and is centred under the selected child. The shape is computed once per class load
 * from the display density.
 */
package com.raldavo.serformance.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.raldavo.anader.tools.DisplayUtils;

public class TabBottomBar extends TabBar {

	//--- Constructors -------------------------------------------------------------------------------

	public TabBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabBottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	//--- Methods ------------------------------------------------------------------------------------

	@Override
	protected void initResources () {
		super.initResources();

	}

	private static final float amplitude = 5 * DisplayUtils.getDensity();

	private static final float width = 18 * DisplayUtils.getDensity();

	/**
	 * One cosine period spans width pixels: with density 2, width is 36 and amplitude 10, so
	 * table[0] = 0 and table[18] = 5 * (cos(0) + 1) = 10 at the peak.
	 */
	private static final float step = (float) (2 * Math.PI / width);

	// one period of a cosine wave, used as the shape of the indicator notch
	private static final float[] table = new float[(int) width];

	static {

		// The loop stops one short, so the last entry keeps its default 0 and both ends meet the
		// baseline.
		for (int i = 0; i < table.length - 1; i++) {
			table[i] = (float) (amplitude / 2 * (Math.cos(-Math.PI + i * step) + 1));
		}
	}

	@Override
	protected void drawIndicator (Canvas canvas, Paint paint) {

		int x = 0;
		for (int i = 0; i < getSelected(); i++) {
			x += getChildAt(i).getWidth();
		}
		// This centres the bump under the child: a 120px child with a 36px width shifts x by 42.
		x = (int) (x + (getChildAt(getSelected()).getMeasuredWidth() - width) / 2);

		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(DisplayUtils.getDensity());

		// Chords between mirrored points fill the bump in white, and the second loop then strokes
		// the outline from point to point.
		for (int i = 0; i < table.length; i++) {
			canvas.drawLine(x + i, getMeasuredHeight() - table[i], x + table.length - 1 - i, getMeasuredHeight() - table[table.length - 1 - i], paint);
		}

		paint.setColor(underlineColor);
		paint.setAntiAlias(true);

		for (int i = 1; i < table.length; i++) {
			canvas.drawLine(x + i - 1, getMeasuredHeight() - table[i - 1], x + i, getMeasuredHeight() - table[i], paint);
		}
	}
}
