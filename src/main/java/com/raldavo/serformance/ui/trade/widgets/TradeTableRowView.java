/*
 * Draws one table row whose cells come from a TradeTableAdapter, spread across weighted columns,
 * with a highlight behind the pressed column and an optional sort icon in one column. Each draw
 * first calls layoutColumns, which turns the adapter's weights into start fractions and its
 * paddings into cumulative offsets. getColumnX combines those arrays with fixed margins to give
 * pixel edges, and both onDraw and onTouchEvent use them, so drawn columns and touch targets line
 * up. A touch-down asks the listener through onRowTouch, and the matching up reports onRowClick.
 * The adapter must be set before the row draws anything.
 */
package com.raldavo.serformance.ui.trade.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;

import unnamed.MathUtil;

public class TradeTableRowView extends View {

	/**
	 * Supplies text, color, alignment, weight and padding for each column index from 0 to
	 * getColumnCount() - 1. getCellColor falls back to the shared hintColor, and
	 * getBackgroundColor falls back to 0, which is fully transparent in ARGB.
	 */
	public static abstract class TradeTableAdapter {

		public int getCellColor(int position) {
			return hintColor;
		}

		public abstract String getCellText(int position);

		/**
		 * Implementations fill result[0] with the left padding and result[1] with the right
		 * padding, in dp. The view reuses one two-element array for every call.
		 */
		public abstract void getColumnPadding(int position, int[] result);

		/**
		 * Only Gravity.RIGHT is checked; any other value draws the cell left-aligned.
		 */
		public abstract int getAlignment(int position);

		/**
		 * Weights are relative: layoutColumns divides each column's start by the sum of all
		 * weights.
		 */
		public abstract float getColumnWeight(int position);

		public abstract int getColumnCount();

		public int getBackgroundColor() { return 0; }

	}

	/**
	 * The boolean from onRowTouch decides whether the view keeps the gesture; a false result
	 * clears the highlight and drops the rest of the touch.
	 */
	public interface OnRowActionListener {
		boolean onRowClick(View view, int column);

		boolean onRowTouch(View view, int column, int x, int y);
	}

	/**
	 * One-character placeholder that formatValue returns for values that round to zero.
	 */
	protected static final String emptyValue = new String(Character.toChars(0x2014));
	private final Paint paint = new Paint();
	private final TextPaint textPaint = new TextPaint(paint);
	private Rect textBounds = new Rect();
	/**
	 * Static, so it is shared by every row; each setupUi call overwrites it with the resource
	 * color.
	 */
	private static int hintColor = Color.GRAY;
	private int selectedColor = Color.LTGRAY;
	/**
	 * -1 means no column is highlighted.
	 */
	private int pressedColumn = -1;
	/**
	 * -1 means no sort icon is drawn.
	 */
	private int sortColumn = -1;
	private boolean sortAscending = false;
	/**
	 * Start of each column as a fraction of the width left after margins and paddings; rebuilt on
	 * every draw.
	 */
	private float[] columnFractions = null;
	/**
	 * Sum, in dp, of the left and right paddings of all earlier columns.
	 */
	private int[] columnOffsets = null;
	/**
	 * Scratch array passed to getColumnPadding.
	 */
	private int[] columnPadding = new int[2];
	private Drawable sortUpIcon, sortDownIcon;
	private TradeTableAdapter adapter = null;
	private OnRowActionListener listener = null;
	protected String[] labels = null;

	/**
	 * Example: weights 1, 2, 1 give raw starts 0, 1, 3 with a sum of 4, so the fractions become 0,
	 * 0.25, 0.75. Paddings (2,2), (4,0), (0,4) give offsets 0, 4, 8. The arrays are reallocated
	 * only when the column count changes.
	 */
	private void layoutColumns() {
		float pos = 0;
		int offset = 0;
		int columnCount = adapter.getColumnCount();

		if (columnFractions == null || columnFractions.length != columnCount) {
			columnFractions = new float[columnCount];
		}

		if (columnOffsets == null || columnOffsets.length != columnCount) {
			columnOffsets = new int[columnCount];
		}

		for (int i = 0; i < columnCount; ++i) {
			float v = adapter.getColumnWeight(i);
			columnFractions[i] = pos;
			pos += v;
		}

		for (int i = 0; i < columnCount; ++i)
			columnFractions[i] /= pos;

		for (int i = 0; i < columnCount; ++i) {
			adapter.getColumnPadding(i, columnPadding);
			columnOffsets[i] = offset;
			offset += columnPadding[0] + columnPadding[1];
		}
	}

	/**
	 * If the text is wider than width, the text size is scaled down in proportion so the text
	 * fits. For example, text 120 px wide at size 14 in a 90 px width is drawn at size 10.5.
	 */
	private void drawFittedText(Canvas canvas, String text, int x, int y,
								int width, int height) {
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		float oldSize = textPaint.getTextSize();
		if (textBounds.width() > width) {
			textPaint.setTextSize(width * oldSize / textBounds.width());
			canvas.drawText(text, x, y, textPaint);
		} else {
			canvas.drawText(text, x, y, textPaint);
		}
		// Restores the size so later cells start from the configured size again.
		textPaint.setTextSize(oldSize);
	}

	/**
	 * Returns the left pixel edge of a column, and the full view width for column == count, which
	 * acts as the right edge of the last column. The width shared by the fractions leaves out a 4
	 * dp left margin, a 16 dp right margin and the last offset. Example at density 1 with width
	 * 400, fractions 0/0.25/0.75 and offsets 0/4/8: the shared width is 372, column 1 starts at
	 * 4+4+93 = 101 and column 2 at 4+8+279 = 291.
	 */
	private int getColumnX(int column) {
		if (column > columnFractions.length || column < 0)
			return 0;
		int _offset = (int) DisplayUtils.dpToPx(columnOffsets.length == 0 ? 0 : columnOffsets
				[columnOffsets.length - 1]);
		int leftMargin = (int) DisplayUtils.dpToPx(4);
		int rightMargin = (int) DisplayUtils.dpToPx(16);
		if (column == columnFractions.length)
			return getWidth();
		return (int) (leftMargin + DisplayUtils.dpToPx(columnOffsets[column]) +
				(int) ((getWidth() - leftMargin - rightMargin - _offset) * columnFractions[column]));
	}

	/**
	 * Makes the view clickable so touches reach onTouchEvent and sets up a 14 sp left-aligned text
	 * paint. When resources are unavailable, the default colors remain and the sort icons stay
	 * null.
	 */
	private void setupUi(Context context) {
		setClickable(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(DisplayUtils.spToPx(14));
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setLinearText(true);
		textPaint.setTypeface(TypefaceCache.getTypeface(0, context));

		final Resources resources = getResources();
		if (resources != null) {
			hintColor = resources.getColor(R.color.hint_text);
			selectedColor = resources.getColor(R.color.list_header_selected);
			sortUpIcon = resources.getDrawable(R.drawable.ic_sort_up);
			sortDownIcon = resources.getDrawable(R.drawable.ic_sort_down);
		}
	}

	/**
	 * Rounds before testing, so 0.004 with 2 digits yields the placeholder instead of a formatted
	 * zero.
	 */
	protected String formatValue(double value, int decimalDigits) {
		if (MathUtil.round(value, decimalDigits) == 0)
			return emptyValue;
		return ValueFormatter.format(value, decimalDigits, 0);
	}

	/**
	 * Pass -1 as the column to hide the icon.
	 */
	public void setSortIndicator(int column, boolean ascending) {
		sortColumn = column;
		sortAscending = ascending;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null || paint == null || adapter == null)
			return;

		final int height = getHeight();
		final int columnCount = adapter.getColumnCount();
		final int padLeft = (int) DisplayUtils.dpToPx(4);
		final Paint.FontMetrics metrics = textPaint.getFontMetrics();
		// Text height comes from textPaint and is used only to centre the baseline
		// vertically.
		final int textHeight = Math.abs((int) (metrics.top - metrics.bottom));

		// Columns are recomputed on every draw, so adapter changes to weights or paddings show up
		// without a separate call.
		layoutColumns();

		// The highlight is painted before the text so the text lands on top of it.
		if (pressedColumn >= 0 && pressedColumn < columnFractions.length) {
			int x1 = getColumnX(pressedColumn);
			int x2 = getColumnX(pressedColumn + 1);
			paint.setColor(selectedColor);
			canvas.drawRect(x1, 0, x2, height, paint);
		}

		// getColumnX(0) is the 4 dp left margin, so only that strip gets the adapter's background
		// color.
		paint.setColor(adapter.getBackgroundColor());
		canvas.drawRect(0, 0, getColumnX(0), height, paint);

		for (int i = 0; i < columnCount; ++i) {
			textPaint.setColor(adapter.getCellColor(i));

			int columnX = getColumnX(i);
			int columnWidth = getColumnX(i + 1) - columnX;
			int alignment = adapter.getAlignment(i);
			String cellText = adapter.getCellText(i);

			textPaint.getTextBounds(cellText, 0, cellText.length(), textBounds);
			adapter.getColumnPadding(i, columnPadding);
			// Room for the text: the column width minus both paddings and padLeft.
			int maxWidth = (int) (columnWidth - DisplayUtils.dpToPx(columnPadding[0] +
					columnPadding[1]) - padLeft);

			// The sorted column also gives up the icon width plus a 4 dp gap.
			if (sortColumn == i)
				maxWidth -= sortUpIcon.getIntrinsicWidth() + DisplayUtils.dpToPx(4);

			// Clamped because drawFittedText shrinks any wider text down to maxWidth.
			int textLength = textBounds.width() < maxWidth ?
					textBounds.width() : maxWidth;

			// A right-aligned cell ends at the column's right edge minus the right padding and
			// padLeft. Example: column x 101, width 100, text 40, right padding 0, padLeft 4 gives
			// a start of 157.
			if (adapter.getAlignment(i) == Gravity.RIGHT) {
				columnX += columnWidth - textLength - (int) DisplayUtils.dpToPx(columnPadding[1]) -
						padLeft;
			} else {
				columnX += (int) DisplayUtils.dpToPx(columnPadding[0]);
			}

			if (sortColumn == i) {
				Drawable sortIcon = sortAscending ? sortUpIcon : sortDownIcon;
				int iconHeight = sortIcon.getIntrinsicHeight();

				if (alignment == Gravity.RIGHT) {
					// text is shifted left by the icon width, the icon is placed after the text
					int shiftedX = columnX - sortIcon.getIntrinsicWidth();
					// The icon's right edge lands where the unshifted text would have ended, and
					// the text then ends 4 dp before the icon.
					int iconX = textLength + shiftedX;
					sortIcon.setBounds(
							iconX,
							(height - iconHeight) / 2,
							iconX + sortIcon.getIntrinsicWidth(),
							(height - iconHeight) / 2 + sortIcon.getIntrinsicHeight());
					columnX = (int) (shiftedX - DisplayUtils.dpToPx(4));
				} else {
					sortIcon.setBounds(
							columnX,
							(height - iconHeight) / 2,
							columnX + sortIcon.getIntrinsicWidth(),
							(height - iconHeight) / 2 + sortIcon.getIntrinsicHeight());
					// For left-aligned cells the icon comes first and the text starts 4 dp after
					// it.
					columnX += sortIcon.getIntrinsicWidth() + DisplayUtils.dpToPx(4);
				}

				sortIcon.draw(canvas);
			}

			// Baseline for vertical centring, e.g. height 20 and text height 16 give a baseline of
			// 18.
			drawFittedText(canvas, cellText, columnX, height - (height - textHeight) / 2, maxWidth,
					height);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is always 20 dp whatever the parent asks for; only the width follows the
		// measure spec.
		setMeasuredDimension(getMeasuredWidth(), (int) DisplayUtils.dpToPx(20));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event == null)
			return false;

		if (event.getPointerCount() != 1 || listener == null
				|| columnFractions == null)
			return false;

		int x = (int) event.getX();
		// Maps x through the same column edges used for drawing, including margins and paddings.
		// x past the last start selects the last column. Fractions exist only after
		// the first draw, so earlier touches are ignored.
		int column = columnFractions.length - 1;

		for (int i = 1; i < columnFractions.length; ++i) {
			if (x < getColumnX(i)) {
				column = i - 1;
				break;
			}
		}

		// On ACTION_DOWN the column is highlighted and then offered to onRowTouch; a refusal
		// clears pressedColumn and returns false.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressedColumn = column;
			invalidate();
			if (listener.onRowTouch(this, pressedColumn, (int) event.getX(),
					(int) event.getY())) {
				return true;
			} else {
				pressedColumn = -1;
				return false;
			}
		// CANCEL only clears the highlight. UP also reports the column chosen at ACTION_DOWN, not
		// the column under the finger when it lifts. Other actions, such as moves, return true
		// without changing anything.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				listener.onRowClick(this, pressedColumn);
			}
			pressedColumn = -1;
			invalidate();
			return true;
		}

		return true;
	}

	public void setAdapter(TradeTableAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	/**
	 * This is an overload taking OnRowActionListener, not View's OnClickListener. Until it is set,
	 * every touch returns false.
	 */
	public void setOnClickListener(OnRowActionListener listener) {
		this.listener = listener;
	}

	public TradeTableRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUi(context);
	}

	public TradeTableRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUi(context);
	}

	public TradeTableRowView(Context context) {
		super(context);
		setupUi(context);
	}
}
