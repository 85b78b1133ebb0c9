/*
 * A horizontal tab strip whose direct children act as tabs: it tracks one selected index, marks
 * the matching child as selected, reports each selection change to a listener and draws an
 * indicator under the selected child. Colors and density sit in static fields shared by every
 * instance and are read from resources once. Layout wires each child's clicks back to the bar, a
 * click goes through setSelected, and setSelected triggers a redraw in which dispatchDraw paints
 * the children first and the indicator on top.
 */
package com.raldavo.serformance.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;

public class TabBar
extends LinearLayout
implements View.OnClickListener {

	/**
	 * A negative density or a -1 color marks these shared fields as not yet loaded, and
	 * initResources fills all of them together.
	 */
	private static float density = -1;

	protected static int selectedColor = -1;

	protected static int underlineColor = -1;

	protected static int separatorColor = -1;

	/**
	 * Starts at -1 so the setSelected(0) in initResources counts as a change; no listener is set
	 * yet at that point, so nothing is notified.
	 */
	private int selectedIndex = -1;
	private OnClickListener onItemSelectedListener;

	//--- Constructors ------------------------------------------------------------------------------------

	public TabBar (Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	//--- Methods ------------------------------------------------------------------------------------------

	protected void drawIndicator (Canvas canvas, Paint paint) {

		if (canvas == null || paint == null) {
			return;
		}

		// The left edge of the selected child is the sum of the widths of all earlier children,
		// e.g. widths 100 and 120 with index 2 give x = 220.
		int x = 0;

		for (int i = 0; i < selectedIndex; i++) {
			View child = getChildAt(i);
			if (child != null) {
				x += child.getWidth();
			}
		}

		View child = getChildAt(selectedIndex);

		if (child != null) {
			paint.setColor(selectedColor);
			canvas.drawRect(x, getMeasuredHeight() - DisplayUtils.dpToPx(2.0F), x + child.getWidth(), getMeasuredHeight(), paint);
		}
	}

	protected void initResources () {

		if (density < 0 || selectedColor == -1 || separatorColor == -1 || underlineColor == -1) {
			Context context = getContext();
			if (context == null) {
				return;
			}

			Resources res = context.getResources();
			if (res == null) {
				return;
			}

			DisplayMetrics metrics = res.getDisplayMetrics();
			if (metrics == null) {
				return;
			}

			density = metrics.density;
			selectedColor = res.getColor(R.color.tabbar_selected);
			separatorColor = res.getColor(R.color.tabbar_separator);
			underlineColor = res.getColor(R.color.tabbar_underline);
		}

		// This also runs when the shared values are already loaded, so each new bar starts on tab
		// 0, but not after an early return.
		setSelected(0);
	}

	public TabBar (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources();
	}

	@Override
	protected void dispatchDraw (Canvas canvas) {
		super.dispatchDraw(canvas);
		Paint underlinePaint = new Paint();

		// An index past the last child, such as one passed to setSelected without a range check,
		// draws no indicator.
		if (selectedIndex >= getChildCount()) {
			return;
		}

		drawIndicator(canvas, underlinePaint);
	}

	public int getSelected () {
		return selectedIndex;
	}

	@Override
	public void onClick (View clicked) {
		int index = indexOfChild(clicked);

		// Tapping the already selected tab does nothing and does not notify the listener.
		if (selectedIndex != index) {
			setSelected(index);
		}
	}

	public void setOnItemSelected (OnClickListener onSelectedListener) {
		this.onItemSelectedListener = onSelectedListener;
	}

	@Override
	public void setOnClickListener (OnClickListener onSelectedListener) {
		// Ignored: clicks are handled per child, use setOnItemSelected() instead.
	}

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// This is repeated on every layout, so children added after construction also get this bar
		// as click listener and the right selected state.
		for (int i = 0; i < getChildCount(); i++) {
			View button = getChildAt (i);
			if (button != null) {
				button.setSelected(i == selectedIndex);
				button.setOnClickListener(this);
			}
		}
	}

	public void setSelected (int index) {

		if (selectedIndex != index) {
			selectedIndex = index;

			for (int i = 0; i < getChildCount(); i++) {
				View button = getChildAt(i);
				if (button != null) {
					button.setSelected(i == selectedIndex);
					// The listener receives the newly selected child view, not its index.
					if (onItemSelectedListener != null && i == selectedIndex) {
						onItemSelectedListener.onClick(button);
					}
				}
			}
			invalidate();
		}
	}
}
