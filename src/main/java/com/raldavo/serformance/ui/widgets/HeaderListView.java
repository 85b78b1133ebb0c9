/*
 * ListView that catches an IndexOutOfBoundsException while drawing its children and schedules
 * another draw 100 ms later instead of letting the exception escape.
 */
package com.raldavo.serformance.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

public class HeaderListView extends ListView {

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException ex) {
			postInvalidateDelayed(100);
		}
	}

	public HeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
