/*
 * Shows a history summary as four labelled entries, profit, credit, deposit and withdrawal, each
 * value formatted with the record's own digit count.
 */
package com.raldavo.serformance.ui.history;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.HistoryInfoRecord;
import com.raldavo.serformance.ui.widgets.InfoViewWide;

public class HistoryInfoViewWide extends InfoViewWide
{
	public HistoryInfoViewWide(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HistoryInfoViewWide(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setInfo(HistoryInfoRecord info)
	{
		// Old entries are cleared first, so a missing context, missing resources or a null record
		// leaves the view empty; invalidate redraws the view after the entries are added.
		super.clearEntries();
		Context context = getContext();
		if (context == null) {
			return;
		}
		Resources res = context.getResources();
		if (res == null || info == null) {
			return;
		}

		addEntry(res.getString(R.string.profit), ValueFormatter.formatValue(
			info.profit,
			info.digits,
			0
		));
		addEntry(res.getString(R.string.credit), ValueFormatter.formatValue(
			info.credit,
			info.digits,
			0
		));
		addEntry(res.getString(R.string.deposit), ValueFormatter.formatValue(
			info.deposit,
			info.digits,
			0
		));
		addEntry(res.getString(R.string.withdrawal), ValueFormatter.formatValue(
			info.withdrawal,
			info.digits,
			0
		));
		invalidate();
	}

}
