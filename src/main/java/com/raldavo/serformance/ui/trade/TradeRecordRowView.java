/*
 * Draws one table row from the TradeRecord stored as the view's tag. setTag calls populateCells,
 * which formats the record into twelve label strings and redraws. The anonymous adapter given to
 * the base row serves those strings along with per-column colours, padding, alignment and weights.
 * TradeColumnAdapter gives header rows the same titles, weights, padding and alignment, so headers
 * and rows line up column by column. A zero weight hides column 8 until expandDetails is called.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;

import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.ui.trade.widgets.TradeTableRowView;

/**
 * Tablet table row of one TradeRecord held as the view's tag. Columns: ticket, open time, type,
 * volume, symbol, open price, S/L, T/P, close time, current or close price, swap, profit. The
 * close time column is shown only with expandDetails (history). The record's fields are read in
 * the roles TradeRecordView shows them.
 */
public class TradeRecordRowView extends TradeTableRowView {

	/**
	 * Indexed by column: time and price each appear twice, for the open and close values. The
	 * array length also decides isLastColumn.
	 */
	private static final int[] COLUMN_TITLES = { R.string.order, R.string.time, R.string.type,
			R.string.volume, R.string.symbol, R.string.price, R.string.stop_loss, R.string.take_profit,
			R.string.time, R.string.price, R.string.swap, R.string.profit };
	/**
	 * Relative column widths, twelve entries matching the titles; a weight of 0 hides a column.
	 */
	private static final float[] COLUMN_WEIGHTS = { 1.2f, 2.2f, 1f, 1f, 1.2f, 1.2f, 1.2f, 1.2f,
			2.2f, 1.2f, 1f, 1.4f };

	/**
	 * Header row adapter: subclasses give the titles (and may hide columns by weight).
	 */
	public static abstract class TradeColumnAdapter extends TradeTableAdapter {
		protected final int[] columnTitles = COLUMN_TITLES;
		protected final float[] columnWeights = COLUMN_WEIGHTS;

		public abstract String getColumnTitle(int column);

		@Override
		public String getCellText(int position) {
			return getColumnTitle(position);
		}

		@Override
		public void getColumnPadding(int position, int[] result) {
			getPadding(result);
		}

		@Override
		public int getAlignment(int position) {
			return getColumnAlignment(position);
		}

		@Override
		public float getColumnWeight(int column) {
			// A column out of range gets weight 0 instead of throwing.
			if (column < 0 || column >= columnWeights.length)
				return 0;
			return columnWeights[column];
		}

		@Override
		public int getColumnCount() {
			return columnTitles.length;
		}
	}

	private boolean details = false;
	private int textColor, buyColor, sellColor;

	public TradeRecordRowView(Context context) {
		super(context);

		final Resources resources = getResources();
		// If no resources are available, the three colours stay 0.
		if (resources != null) {
			textColor = resources.getColor(R.color.messages_text_color);
			buyColor = resources.getColor(R.color.trade_blue);
			sellColor = resources.getColor(R.color.trade_red);
		}

		setAdapter(new TradeTableAdapter() {
			@Override
			public int getCellColor(int position) {
				final TradeRecord tr = getRecord();
				if (tr == null)
					return textColor;
				// Only types 0 to 5 get a trade colour: even types get buyColor and odd types get
				// sellColor. For example, type 3 gives sellColor and type 6 gives textColor.
				if (position == 2 && tr.type <= 5)
					return tr.type % 2 == 0 ? buyColor : sellColor;
				// The last column takes its colour from the sign of currentPrice, the value shown
				// there; 0 counts as buyColor.
				if (position == 11)
					return tr.currentPrice >= 0 ? buyColor : sellColor;
				return textColor;
			}

			@Override
			public String getCellText(int position) {
				// Gives an empty cell until populateCells has filled labels, or for a position
				// past their end.
				return labels == null || position >= labels.length ? "" : labels[position];
			}

			@Override
			public void getColumnPadding(int position, int[] result) {
				getPadding(result);
			}

			@Override
			public int getAlignment(int position) {
				return getColumnAlignment(position);
			}

			@Override
			public float getColumnWeight(int position) {
				// Column 8 has zero width until expandDetails is called; every other column uses
				// its fixed weight.
				return position == 8 && !details ? 0 : COLUMN_WEIGHTS[position];
			}

			@Override
			public int getColumnCount() {
				return COLUMN_WEIGHTS.length;
			}
		});
	}

	/**
	 * Writes 2 into both of the first two slots, so result must hold at least two entries.
	 */
	private static void getPadding(int[] result) {
		result[0] = 2;
		result[1] = 2;
	}

	/**
	 * Columns 0, 1, 2, 4 and 8 are left-aligned, and all other columns are right-aligned.
	 */
	private static int getColumnAlignment(int column) {
		switch (column) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 8:
			return Gravity.LEFT;
		}
		return Gravity.RIGHT;
	}

	public static boolean isStopLossColumn(int column) {
		return column == 6;
	}

	public static boolean isTakeProfitColumn(int column) {
		return column == 7;
	}

	public static boolean isLastColumn(int column) {
		return column == COLUMN_TITLES.length - 1;
	}

	private TradeRecord getRecord() {
		final Object tag = getTag();
		// A tag that is null or not a TradeRecord reads as no record: populateCells then does
		// nothing, and cells fall back to textColor.
		return tag instanceof TradeRecord ? (TradeRecord) tag : null;
	}

	/**
	 * Shows the close time column, as history rows need.
	 */
	public void expandDetails() {
		details = true;
		// The redraw applies the new nonzero weight of column 8.
		invalidate();
	}

	/**
	 * Refills the cells from the tagged record, which the adapter updates in place.
	 */
	public void populateCells() {
		final TradeRecord tr = getRecord();
		if (tr == null)
			return;

		// Every price cell is formatted with the precision read from tr.direction.
		final int digits = tr.direction;
		// Each entry fills the column with the same index; a closeTime of 0 shows emptyValue
		// instead of a date.
		labels = new String[] {
				String.valueOf(tr.ticket),
				ValueFormatter.formatDateTime(tr.expiration),
				tr.getTypeName(),
				ValueFormatter.formatVolume(tr.magic, true),
				tr.comment,
				formatValue(tr.swap, digits),
				formatValue(tr.openPrice, digits),
				formatValue(tr.closePrice, digits),
				tr.closeTime == 0 ? emptyValue : ValueFormatter.formatDateTime(tr.closeTime),
				formatValue(tr.commission, digits),
				ValueFormatter.formatNumber(tr.margin, 2, 0),
				ValueFormatter.formatProfit(tr.currentPrice) };
		invalidate();
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		// Re-tagging a reused row refreshes its cells at once. A tag that is not a record leaves
		// the previous labels in place.
		populateCells();
	}
}
