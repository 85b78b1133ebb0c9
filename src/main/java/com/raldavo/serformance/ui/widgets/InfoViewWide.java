/*
 * Lays out label/value pairs left to right in wrapping lines: each pair is the label, an 8 dp gap,
 * the value in its own color, then 32 dp of space. onMeasure and onDraw repeat the same walk over
 * entries with the same wrap test, so the measured height matches the lines drawn. The list exists
 * only after clearEntries, so subclasses call it before addEntry, and measure and draw do nothing
 * while it is null.
 */
package com.raldavo.serformance.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.TypefaceCache;

import java.util.ArrayList;

public class InfoViewWide extends View {

	private final Paint paint = new Paint();
	private final Rect labelBounds = new Rect();
	private final Rect valueBounds = new Rect();
	private int lineHeight;
	/**
	 * Null until the first clearEntries call; addEntry relies on it existing.
	 */
	private ArrayList<InfoEntry> entries;

	static class InfoEntry {
		final String label;
		String value;
		final int color;

		InfoEntry(String label, String value, int color) {
			this.label = label;
			this.value = value;
			this.color = color;
		}
	}

	private void initPaint() {
		paint.setTypeface(TypefaceCache.getTypeface(1,
				getContext()));

		if (getResources() != null) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			paint.setTextSize(14.0f * displayMetrics.scaledDensity);
		} else {
			paint.setTextSize(DisplayUtils.dpToPx(14));
		}

		paint.setAntiAlias(true);
		// Each line is at least 30 dp tall, or the text size if that is larger.
		lineHeight = (int) Math.max(DisplayUtils.dpToPx(30), paint.getTextSize());
	}

	protected void addEntry(String label, String value) {
		// Values added here use opaque black, the same color as labels.
		entries.add(new InfoEntry(label, value, 0xFF000000));
	}

	public void clearEntries() {
		if (entries == null)
			entries = new ArrayList<InfoEntry>();
		else
			entries.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (labelBounds == null || valueBounds == null || paint == null
				|| entries == null)
			return;

		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		int pos = paddingLeft;
		int line = lineHeight;
		// Lifts the baseline by half the spare line height, e.g. a 30 px line and 14 px text give
		// 8.
		final int _base = (int) (lineHeight - paint.getTextSize()) / 2;

		for (int i = 0; i < entries.size(); ++i) {
			InfoEntry entry = entries.get(i);
			if (entry == null)
				continue;

			paint.getTextBounds(entry.label, 0, entry.label.length(),
					labelBounds);
			paint.getTextBounds(entry.value, 0, entry.value.length(),
					valueBounds);
			// Includes pos, so it is the right end of this pair plus its trailing 32 dp gap. The
			// pair wraps when that end plus the right padding reaches the width.
			final int length = (int) DisplayUtils.dpToPx(32)
					+ (int) DisplayUtils.dpToPx(8) + labelBounds.width() +
					valueBounds.width() + pos;

			if (length + paddingRight >= getWidth()) {
				pos = paddingLeft;
				line += lineHeight;
			}

			paint.setColor(0xFF000000);
			canvas.drawText(entry.label, pos,
					(float) (line - _base), paint);
			// Advances past the label and the 8 dp gap to where the value starts.
			pos += (int) (labelBounds.width() + DisplayUtils.dpToPx(8));
			paint.setColor(entry.color);
			canvas.drawText(entry.value, pos, (float) (line - _base), paint);
			pos += valueBounds.width() + (int) DisplayUtils.dpToPx(32);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (labelBounds == null || valueBounds == null || paint == null
				|| entries == null)
			return;

		final int paddingRight = getPaddingRight();
		final int paddingLeft = getPaddingLeft();
		int pos = paddingLeft, height = lineHeight;

		for (int i = 0; i < entries.size(); ++i) {
			InfoEntry entry = entries.get(i);
			if (entry == null)
				continue;

			paint.getTextBounds(entry.label, 0, entry.label.length(),
					labelBounds);
			paint.getTextBounds(entry.value, 0, entry.value.length(),
					valueBounds);
			final int length = (int) DisplayUtils.dpToPx(32)
					+ (int) DisplayUtils.dpToPx(8) + labelBounds.width() + valueBounds
					.width();

			// Uses the width that super.onMeasure already measured, with the same test as onDraw.
			if (pos + length + paddingRight >= getMeasuredWidth()) {
				pos = paddingLeft;
				height += lineHeight;
			}

			pos += length;
		}

		setMeasuredDimension(widthMeasureSpec, height);
	}

	public InfoViewWide(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public InfoViewWide(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
}
