/*
 * A Spinner drawn with a 1 dp underline along its bottom, a 6 dp tick rising at its left edge and
 * an arrow drawable in its bottom-right corner, all loaded from resources in init. Its nested
 * HintAdapter is an ArrayAdapter that writes an optional hint string into each row's param_hint
 * text view.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;

public class MetaTraderSpinner extends Spinner {

	private Drawable arrowDrawable;
	private Paint    underlinePaint;
//--------------------------------------------------------------------------------------------------

	public MetaTraderSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	//--------------------------------------------------------------------------------------------------

	public MetaTraderSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

//--------------------------------------------------------------------------------------------------

	private void init() {
		final Resources resources = getResources();
		if (resources == null) {
			return;
		}

		underlinePaint = new Paint();
		arrowDrawable = resources.getDrawable(R.drawable.param_spinner);
		underlinePaint.setColor(resources.getColor(R.color.controls_underline));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The arrow is drawn at its minimum size, flush with the right and bottom edges.
		int x = getWidth() - arrowDrawable.getMinimumWidth();
		int y = getHeight() - arrowDrawable.getMinimumHeight();
		final float linePos = DisplayUtils.dpToPxResources(1, getResources());
		final float segmentSize = DisplayUtils.dpToPxResources(6, getResources());
		underlinePaint.setStrokeWidth(DisplayUtils.dpToPxResources(1, getResources()));
		// The line sits half a stroke above the bottom edge so the whole stroke stays inside the
		// view; at 320 dpi it runs 1 px above the bottom with a 2 px width.
		canvas.drawLine(0, getHeight() - linePos / 2, getWidth(), getHeight() - linePos / 2, underlinePaint);
		// A vertical tick, segmentSize tall, at the left edge, also inset by half a stroke.
		canvas.drawLine(linePos / 2, getHeight() - segmentSize, linePos / 2, getHeight(), underlinePaint);
		if (arrowDrawable != null) {
			arrowDrawable.setBounds(x, y, x + arrowDrawable.getMinimumWidth(), y + arrowDrawable.getMinimumHeight());
			arrowDrawable.draw(canvas);
		}
	}

//--------------------------------------------------------------------------------------------------

	public static class HintAdapter<T> extends ArrayAdapter<T> {

		/**
		 * While this is null, rows keep whatever text their layout gives the hint view.
		 */
		private String hint;

//--------------------------------------------------------------------------------------------------

		public HintAdapter(final Context context, final int resource, final int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

//--------------------------------------------------------------------------------------------------

		public void setHintResource(final int resId) {
			// Returns quietly when no context or resources are available, leaving the current hint
			// in place.
			if (getContext() == null) {
				return;
			}

			Resources res = getContext().getResources();
			if (res != null) {
				setHint(res.getString(resId));
			}
		}

//--------------------------------------------------------------------------------------------------

		public void setHint(final String hint) {
			this.hint = hint;
			// Notifying makes the visible rows rebuild through getView, so the new hint appears.
			notifyDataSetChanged();
		}

//--------------------------------------------------------------------------------------------------

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			// Rows whose layout lacks the param_hint view are returned unchanged.
			final TextView hintTextView = view.findViewById(R.id.param_hint);

			if (hintTextView != null && hint != null) {
				hintTextView.setText(hint);
			}

			return view;
		}

	}

}
