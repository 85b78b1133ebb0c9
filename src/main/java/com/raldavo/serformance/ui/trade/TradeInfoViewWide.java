/*
 * Lists account figures from a TradeInfoRecord as label-value entries: balance, credit and equity
 * always, and margin, free margin and margin level only when nonzero. Each call clears the
 * previous entries first, formats money with the record's digits and formats margin level with two
 * decimals.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.TradeInfoRecord;
import com.raldavo.serformance.ui.widgets.InfoViewWide;

public class TradeInfoViewWide extends InfoViewWide {

    public TradeInfoViewWide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInfo(TradeInfoRecord info) {

        // Cleared before any check, so a null info or missing resources leaves the view empty
        // without an invalidate.
        super.clearEntries();

        Context context = getContext();
        if (context == null)
            return;

        Resources resources = context.getResources();

        if (resources != null && info != null) {
            addEntry(resources.getString(R.string.balance),
                    ValueFormatter.formatValue(info.balance, info.digits, 0));

            addEntry(resources.getString(R.string.credit),
                    ValueFormatter.formatValue(info.credit, info.digits, 0));

            addEntry(resources.getString(R.string.equity),
                    ValueFormatter.formatValue(info.equity, info.digits, 0));

            // Zero values are skipped; a record with no margin figures shows only the first three
            // entries.
            if (info.margin != 0.d)
                addEntry(resources.getString(R.string.margin),
                        ValueFormatter.formatValue(info.margin, info.digits, 0));

            if (info.marginFree != 0.d)
                addEntry(resources.getString(R.string.margin_free),
                        ValueFormatter.formatValue(info.marginFree, info.digits, 0));

            if (info.marginLevel != 0.d)
                addEntry(resources.getString(R.string.margin_level),
                        ValueFormatter.formatDouble(info.marginLevel, 2));

            invalidate();
        }
    }

    public TradeInfoViewWide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
