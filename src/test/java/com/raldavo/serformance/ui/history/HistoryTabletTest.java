/*
 * Drives the history tab in a landscape tablet layout. After connecting and closing one deal, it
 * switches the bottom tab bar to its second tab and checks the list's three entries and the
 * summary balance. It then taps the deal row and checks the popup that opens. The deal is made by
 * HistoryTest.deal, so the terminal setup is shared with the phone tests.
 */
package com.raldavo.serformance.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.ui.trade.TradeRecordRowView;
import com.raldavo.serformance.ui.trade.widgets.TradeDetailsPopup;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The history tab of a 10-inch tablet (a sandbox of its own: the tablet mode is fixed when the
 * process starts).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class HistoryTabletTest extends AppTestBase {

    @Test
    public void tappingADealShowsItsDetailsInAPopup() throws Exception {
        startConnected();
        // The deal is closed before the tab opens, so the history loads with it already in place.
        TradeRecord deal = HistoryTest.deal("XAUUSD");
        ((ViewGroup) activity.findViewById(R.id.bottom_tabbar)).getChildAt(1).performClick();
        idle(1000);
        assertTrue(fragmentIn(R.id.content_bottom) instanceof HistoryFragment);
        ListView list = fragmentIn(R.id.content_bottom).getView().findViewById(R.id.history);

        // The deposit, the deal, then the summary row with the balance.
        assertEquals(3, list.getCount());
        // Position 1 is the deal, because position 0 holds the deposit's balance record.
        TradeRecord shown = (TradeRecord) list.getItemAtPosition(1);
        assertEquals(deal.ticket, shown.ticket);
        View summary = list.getChildAt(2);
        // The balance is the deposit plus the deal's profit, both kept in currentPrice. For
        // example, a 10000 deposit and a -25.5 deal give 9974.5, formatted with two decimals.
        double balance = ((TradeRecord) list.getItemAtPosition(0)).currentPrice + shown.currentPrice;
        assertEquals(ValueFormatter.formatMoney(balance, 2), ((TextView) summary.findViewById(R.id.profit)).getText().toString());

        View row = list.getChildAt(1);
        assertTrue(row instanceof TradeRecordRowView);
        // The click goes through the list's item-click listener, which in this configuration opens
        // a popup rather than changing the row.
        list.performItemClick(row, 1, 0);
        idle(100);
        // The cast fails with a ClassCastException if the last popup Robolectric recorded is of
        // another kind.
        TradeDetailsPopup details = (TradeDetailsPopup) Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(details.isShowing());
        assertTrue(texts(details.getContentView()).contains("XAUUSD"));
        // A deal is done: no trade buttons.
        assertEquals(View.GONE, details.getContentView().findViewById(R.id.button_close).getVisibility());
    }
}
