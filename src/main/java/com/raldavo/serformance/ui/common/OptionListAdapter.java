/*
 * Supplies the rows of a sort-option list. The constructor picks one of two fixed option tables,
 * and getView inflates or reuses a row, sets its title and shows an up or down icon only on the
 * row whose id equals the stored sort mode. setSortState stores the mode and direction and calls
 * notifyDataSetChanged so that visible rows redraw with the icon moved.
 */
package com.raldavo.serformance.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavo.serformance.R;

//
// OptionListAdapter
//
// Sort options of the trade and history lists. An option's id is the terminal sort mode, which is
// also the table column index plus one (see TradeRecordAdapter and TradeHistoryAdapter). The
// current option shows the direction icon.
//

public class OptionListAdapter extends BaseAdapter {

	/**
	 * Pairs a sort id with the string resource used as the row title.
	 */
	public static class OptionItem {
		public final int id;
		public final int titleRes;

		OptionItem(int id, int titleRes) {
			this.id = id;
			this.titleRes = titleRes;
		}
	}

	/**
	 * Six trade options, with time as id 2 and profit as id 12.
	 */
	private static final OptionItem[] TRADE_OPTIONS = {
			new OptionItem(5, R.string.symbol),
			new OptionItem(1, R.string.order),
			new OptionItem(2, R.string.time),
			new OptionItem(3, R.string.type),
			new OptionItem(4, R.string.volume),
			new OptionItem(12, R.string.profit)
	};

	/**
	 * Eight history options: time uses id 9 instead of 2, and price (10) and swap (11) are added.
	 */
	private static final OptionItem[] HISTORY_OPTIONS = {
			new OptionItem(5, R.string.symbol),
			new OptionItem(1, R.string.order),
			new OptionItem(9, R.string.time),
			new OptionItem(3, R.string.type),
			new OptionItem(4, R.string.volume),
			new OptionItem(10, R.string.price),
			new OptionItem(11, R.string.swap),
			new OptionItem(12, R.string.profit)
	};

	private final Context context;
	private final OptionItem[] options;
	/**
	 * -1 matches no option id, so no icon shows until setSortState is called.
	 */
	private int sortMode = -1;
	private boolean ascending = true;

	public OptionListAdapter (Context context, boolean historyMode) {
		this.context = context;
		this.options = historyMode ? HISTORY_OPTIONS : TRADE_OPTIONS;
	}

	public void setSortState (int mode, boolean asc) {
		this.sortMode = mode;
		this.ascending = asc;
		notifyDataSetChanged();
	}

	@Override
	public int getCount () {
		return options.length;
	}

	@Override
	public Object getItem (int position) {
		// A position out of range gives null here, while getItemId and getView index the array
		// directly and throw.
		return position >= 0 && position < options.length ? options[position] : null;
	}

	@Override
	public long getItemId (int position) {
		return options[position].id;
	}

	@Override
	public View getView (int position, View view, ViewGroup parent) {
		if (view == null) {
			// A row is inflated only when none is passed in for reuse; both the title and the icon
			// visibility are set on every call, so a reused row keeps no stale icon.
			view = LayoutInflater.from(context).inflate(R.layout.record_sorting_field, parent, false);
		}
		OptionItem item = options[position];

		TextView title = view.findViewById(R.id.title);
		title.setText(item.titleRes);

		ImageView check = view.findViewById(R.id.check);
		if (item.id == sortMode) {
			check.setImageResource(ascending ? R.drawable.ic_sort_up : R.drawable.ic_sort_down);
			check.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
			// rows.
			check.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
