/*
 * Draws a quote row for the SelectedRecord held in the view's tag: symbol, spread and time on the
 * left, and two right-hand columns with the ask above the high and the bid above the low. onDraw
 * sets the shared bounds rectangle for each area in turn and passes it to drawSegments or
 * drawValueLabel, which right-align their text inside it and shrink it to fit. The left edges
 * those helpers return limit how wide the symbol and spread text may be. All scratch objects are
 * static, so every instance shares them and overwrites them on each draw.
 */
package com.raldavo.serformance.ui.selected;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.SelectedRecord;

@SuppressLint("ViewConstructor")
public class SelectedExtView extends BaseSelectedView {
	/**
	 * Shared scratch rectangle. drawValueLabel reads it directly instead of taking a parameter, so
	 * onDraw must set it before each call.
	 */
	private static final RectF bounds = new RectF();
	private static final Rect textBounds = new Rect();

	private static final String valueTexts[] = new String[3];
	/**
	 * Size for each price part, indexed like valueTexts: index 0 medium, 1 large, 2 small enlarged
	 * by scaledDensity. onDraw rewrites these values on every draw.
	 */
	private static final float[] textSizes = {textSizeMedium, textSizeLarge, textSizeSmall + scaledDensity};

	private static final StringBuilder textBuilder = new StringBuilder();

	public SelectedExtView(final Context context) {
		super(context);

		setupUi(context);
	}

	public SelectedExtView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		setupUi(context);
	}

	public SelectedExtView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		setupUi(context);
	}

	private String highLabel = null;
	private String lowLabel = null;
	private String spreadLabel = null;

	/**
	 * Direction 1 selects the profit colour, 2 the loss colour, and any other value the normal
	 * colour.
	 */
	private void setTextColor(final int direction) {
		switch (direction) {
			case 1:
				paint.setColor(profitColor);
				break;
			case 2:
				paint.setColor(lossColor);
				break;
			default:
				paint.setColor(normalColor);
				break;
		}
	}

	private void setupUi(final Context context) {
		highLabel = context.getString(R.string.high);
		lowLabel = context.getString(R.string.low);
		spreadLabel = context.getString(R.string.spread);
	}

	/**
	 * Draws "label: value" right-aligned on the bottom line of bounds and returns its drawn width.
	 * It returns 0 without drawing when the value is zero or there is no record, and onDraw treats
	 * that 0 as "leave the column edge unchanged".
	 */
	protected float drawValueLabel(final Canvas canvas, final SelectedRecord record, final double value, final String label) {
		if ((value == 0) || (record == null)) {
			return 0;
		}

		final String valueText = ValueFormatter.formatValue(value, record.digits, 0);

		paint.setColor(defaultColor);
		paint.setTextSize(textSizeSmall);
		paint.setTypeface(TypefaceCache.getTypeface(0, getContext()));

		textPaint.set(paint);

		textBuilder.setLength(0);
		textBuilder
				.append(label)
				.append(": ")
				.append(valueText);

		String valueLabel = textBuilder.toString();

		textPaint.getTextBounds(valueLabel, 0, valueLabel.length(), textBounds);

		// Shorten label if needed
		if (textBounds.width() > bounds.width()) {
			// Keeps only the label's first character, so "High: 1.25" becomes "H: 1.25". An empty
			// label leaves just the value.
			textBuilder.setLength(0);

			if (label.length() > 0) {
				textBuilder
						.append(label.charAt(0))
						.append(": ");
			}

			textBuilder.append(valueText);

			valueLabel = textBuilder.toString();

			textPaint.getTextBounds(valueLabel, 0, valueLabel.length(), textBounds);
		}

		// Still too long
		if (textBounds.width() > bounds.width()) {
			// Scales the small size by the ratio of room to text width, e.g. 80 px of room for 100
			// px of text gives 0.8 × textSizeSmall.
			paint.setTextSize((float)((double)(textSizeSmall * bounds.width()) / textBounds.width()));
		}

		canvas.drawText(
				valueLabel,
				bounds.right - paint.measureText(valueLabel), bounds.bottom - paint.descent(),
				paint);

		return paint.measureText(valueLabel);
	}

	/**
	 * Draws the non-null price parts right to left from bounds.right, each at its own size, and
	 * returns the x where the leftmost part starts. It returns 0 with nothing drawn when the first
	 * part is null.
	 */
	protected float drawSegments(final Canvas canvas, final RectF bounds, final String segments[], final int segmentCount) {
		if (segments[0] == null) {
			return 0;
		}

		final Typeface typeface = TypefaceCache.getTypeface(3, getContext());

		paint.setTypeface(typeface);

		float x = bounds.right;

		paint.setTextSize(textSizeLarge);

		// Shared baseline for parts 0 and 1, taken from the unscaled large size so their tops meet
		// bounds.top.
		final float y = bounds.top - paint.ascent();
		float width = 0;

		for (int i = segmentCount - 1; i >= 0; i--) {
			if (segments[i] != null) {
				paint.setTextSize(textSizes[i]);

				width += paint.measureText(segments[i]);
			}
		}

		float factor = 1;

		// When the parts overflow, every size shrinks by the same factor, e.g. 200 px of text in
		// 150 px gives 0.75.
		if (width > bounds.width()) {
			factor = bounds.width() / width;
		}

		for (int i = segmentCount - 1; i >= 0; i--) {
			if (segments[i] == null) {
				continue;
			}

			paint.setTextSize(textSizes[i] * factor);

			x -= paint.measureText(segments[i]);

			final float y1;

			// Part 2 uses its own ascent, so its smaller glyphs align to the top instead of the
			// shared baseline.
			if (i == 2) {
				y1 = bounds.top - paint.ascent();
			} else {
				y1 = y;
			}

			canvas.drawText(segments[i], x, y1, paint);
		}

		return x;
	}

	@Override protected void onDraw(final Canvas canvas) {
		final SelectedRecord record = (SelectedRecord)getTag();

		super.onDraw(canvas);

		if (record == null) {
			return;
		}

		textSizes[0] = textSizeMedium;
		textSizes[1] = textSizeLarge;
		textSizes[2] = textSizeSmall + scaledDensity;

		bounds.top = margin;
		bounds.left = padding;
		bounds.bottom = getMeasuredHeight() - margin;
		bounds.right = getMeasuredWidth() - padding;

		// Draw ask
		if (record.getAsk() != 0) {
			final int segmentCount = ValueFormatter.formatParts(record.getAsk(), record.digits, valueTexts);

			if (segmentCount > 0) {
				// The ask fills the rightmost column, one base-class width wide; bounds.right is
				// still the width minus padding.
				bounds.left = getMeasuredWidth() - width;

				setTextColor(record.getDirection());

				drawSegments(canvas, bounds, valueTexts, segmentCount);
			}
		}

		// Draw high
		bounds.left = getMeasuredWidth() - width;

		drawValueLabel(canvas, record, record.getHigh(), highLabel);

		// Right limit for the symbol area. It stays at the full right edge unless a bid is drawn.
		float endLastItem = bounds.right;

		// Draw bid
		if (record.getBid() != 0) {
			final int segmentCount = ValueFormatter.formatParts(record.getBid(), record.digits, valueTexts);

			if (segmentCount > 0) {
				bounds.left = getMeasuredWidth() - width * 2;
				// The bid column sits one width further left, with half the padding as a gap
				// before the ask column.
				bounds.right = getMeasuredWidth() - width - padding / 2;

				setTextColor(record.getDirection());

				endLastItem = drawSegments(canvas, bounds, valueTexts, segmentCount) - padding / 2;
			}
		}

		// Draw low
		bounds.left = getMeasuredWidth() - width * 2;
		bounds.right = getMeasuredWidth() - width - padding / 2;

		float maxRight = drawValueLabel(canvas, record, record.getLow(), lowLabel);

		// Turns the low label's width into its left edge minus half the padding. When nothing was
		// drawn, the column's right edge is kept.
		if (maxRight != 0) {
			maxRight = bounds.right - maxRight - padding / 2;
		} else {
			maxRight = bounds.right;
		}

		// Symbol and spread may reach only to whichever of the bid and low text starts further
		// left.
		bounds.right = Math.min(maxRight, endLastItem);

		// Symbol
		bounds.left = padding;

		paint.setColor(tradable ? logsTextColor : normalColor);
		paint.setTextSize(textSizeMedium);
		paint.setTypeface(TypefaceCache.getTypeface(2, getContext()));

		textPaint.set(paint);

		final float y = bounds.top - paint.ascent();

		canvas.drawText(
				TextUtils.ellipsize(record.symbol, textPaint, bounds.right - bounds.left, TextUtils.TruncateAt.END).toString(),
				bounds.left, y,
				textPaint);

		paint.setTextSize(textSizeSmall);
		paint.setTypeface(TypefaceCache.getTypeface(0, getContext()));

		textPaint.set(paint);

		paint.setColor(defaultColor);

		final float y1 = bounds.bottom - paint.descent();

		textBuilder.setLength(0);
		textBuilder
				.append(spreadLabel)
				.append(" ")
				.append(record.getSpread());

		// The spread text keeps both ends and elides its middle when it does not fit.
		canvas.drawText(
				TextUtils.ellipsize(textBuilder.toString(), textPaint, bounds.right - bounds.left, TextUtils.TruncateAt.MIDDLE).toString(),
				bounds.left, y1,
				paint);

		if (record.getTime() != 0) {
			// Narrows bounds to the gap between the symbol baseline and one line plus one ascent
			// above the bottom. A positive gap puts the time baseline half of it above the spread
			// baseline, which is then raised by one ascent.
			bounds.top = y;
			bounds.bottom -= paint.descent() - paint.ascent();
			bounds.bottom += paint.ascent();

			float top;

			if (bounds.bottom > bounds.top) {
				top = y1 - (bounds.bottom - bounds.top) / 2;
			} else {
				top = y1;
			}

			top += paint.ascent();

			canvas.drawText(
					ValueFormatter.formatTime(record.getTime()), 
					bounds.left, top,
					paint);
		}
	}

	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Height is fixed at 66 scaled-density units whatever the spec asks; the width keeps the
		// superclass's measurement.
		setMeasuredDimension(getMeasuredWidth(), (int)(66 * scaledDensity));
	}
	
}
