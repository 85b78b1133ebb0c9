/*
 * On a landscape xlarge tablet configuration set by @Config qualifiers, buys gold from the quotes
 * and then checks the position's details popup and its buttons. The order screen opens in the
 * content pane and the trade list in content_bottom, so both show at once. Tapping the new trade
 * row must show a TradeDetailsPopup whose close, copy and modify buttons are visible and whose
 * close-by button is gone. Close must then dismiss the popup and open the order screen on that
 * position's ticket.
 */
package com.raldavo.serformance.ui.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.ui.trade.widgets.TradeDetailsPopup;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The trade pane of a 10-inch tablet. The tablet mode is fixed when the process starts, so this
 * class runs in the tablet sandbox (the graphics mode is part of a sandbox's key).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class TradeTabletTest extends AppTestBase {

    @Test
    public void tappingAPositionShowsItsDetailsWithTradeButtons() throws Exception {
        startConnected();

        // Buy gold from the quotes' menu.
        ListView quotes = activity.findViewById(R.id.selected_list);
        // The row is matched by its toString, and the listener fires for every matching row; the
        // dialog's first item (index 0) is then taken to open the order screen with its buy
        // button.
        for (int i = 0; i < quotes.getCount(); i++)
            if (quotes.getItemAtPosition(i).toString().equals("XAUUSD"))
                quotes.getOnItemLongClickListener().onItemLongClick(quotes, null, i, 0);
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle(1000);
        fragmentIn(R.id.content).getView().findViewById(R.id.button_buy).performClick();
        // The longer idle gives the buy request time to finish so that the trade list holds a row
        // when it is read.
        idle(1500);

        ListView trades = fragmentIn(R.id.content_bottom).getView().findViewById(R.id.trades);
        // Child 0 must be a TradeRecordRowView; its tag holds the TradeRecord whose ticket is
        // compared with the close screen's order at the end.
        View row = trades.getChildAt(0);
        assertTrue(row instanceof TradeRecordRowView);
        trades.performItemClick(row, 0, trades.getItemIdAtPosition(0));
        idle(100);
        // The popup is taken from the shadow application's latest popup window, and the cast fails
        // if that window is of another type.
        TradeDetailsPopup details = (TradeDetailsPopup) Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(details.isShowing());
        View content = details.getContentView();
        assertTrue(texts(content).contains("XAUUSD"));
        for (int id : new int[] {R.id.button_close, R.id.button_copy, R.id.button_modify})
            assertEquals(View.VISIBLE, content.findViewById(id).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.button_close_by).getVisibility());

        content.findViewById(R.id.button_close).performClick();
        idle(500);
        // Close must both dismiss the popup and put an OrderFragment in the content pane whose
        // transaction order is the tapped row's ticket.
        assertTrue(!details.isShowing());
        OrderFragment close = fragmentIn(R.id.content);
        assertEquals(((TradeRecord) row.getTag()).ticket, close.transaction.order);
        assertEquals(View.VISIBLE, close.getView().findViewById(R.id.button_close).getVisibility());
    }
}
