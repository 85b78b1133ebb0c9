/*
 * Runs end-to-end trading flows from the app's start: each test starts connected, opens the order
 * screen with newOrder, fills fields with type and select, and submits with send. send waits for a
 * final request state and returns the highest-ticket trade read from Terminal. Checks then read
 * that record, the trade list rows, or Terminal directly. view() looks an id up in the content
 * fragment first and falls back to the activity, so ids that also occur in other panes resolve to
 * the current screen. Every action is followed by an idle so that posted UI and request work runs
 * before the next assertion.
 */
package com.raldavo.serformance.ui.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.TradeInfoRecord;
import com.raldavo.serformance.types.TradeRecord;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders and positions from the app's start: the quotes' and the trade list's menus, the order,
 * send and close-by screens, on the engine stand-in. TradeRecord fields are read in the roles the
 * trade screens show them: comment is the symbol, magic the volume, swap the open price, openPrice
 * the stop loss, closePrice the take profit, currentPrice the profit, openTime the expiration.
 */
public class TradeTest extends AppTestBase {

    // ------------------------------------------------------------------ jobs

    @Test
    public void marketOrdersOpenPositionsWhoseProfitMoves() throws Exception {
        startConnected();
        TradeRecord sell = trade("XAUUSD", R.id.button_sell);
        // The trade list's own "New order" keeps the last symbol.
        openFromMenu(MainScreen.TRADE);
        tapMenuItem(R.id.menu_new_order);
        assertEquals("XAUUSD", ((OrderFragment) fragmentIn(R.id.content)).selectedRecord.symbol);
        TradeRecord buy = send(R.id.button_buy);

        // Type 1 is the sell and type 0 the buy, as the two records show.
        assertEquals(1, sell.type);
        assertEquals(0, buy.type);
        openFromMenu(MainScreen.TRADE);
        // rows() begins with the "Positions" label at 0; the test relies on the buy, opened
        // second, being at index 2.
        TradeRecord shown = (TradeRecord) rows().get(2);
        assertEquals(buy.ticket, shown.ticket);
        // The loop polls the same record object for up to ten seconds; it passes only if the list
        // updates that object's field in place rather than swapping in a new record.
        double profit = shown.currentPrice;
        boolean moved = false;
        for (int i = 0; i < 10 && !moved; i++) {
            idle(1000);
            moved = shown.currentPrice != profit;
        }
        assertTrue(moved);
    }

    @Test
    public void requestExecutionTradesAtTheQuotedPrice() throws Exception {
        startConnected();
        // EURCHF is added first so that newOrder can find its row in the quotes list.
        addToQuotes("EURCHF");
        newOrder("EURCHF");
        assertEquals(View.VISIBLE, view(R.id.request_bar).getVisibility());
        // The request button asks for a price; a visible nav_bar shows the quote arrived, and the
        // quote is read from the quotes view's tag.
        click(R.id.button_request);
        idle(1000);
        SelectedRecord quote = (SelectedRecord) view(R.id.quotes).getTag();
        assertEquals(View.VISIBLE, view(R.id.nav_bar).getVisibility());
        idle(2000);
        TradeRecord position = send(R.id.button_buy);
        assertEquals(0, position.type);
        // With a delta of 0, the position's open price must be exactly the requested ask.
        assertEquals(quote.getAsk(), position.swap, 0);
    }

    @Test
    public void pendingOrderIsPlacedWithPriceAndExpiration() throws Exception {
        startConnected();
        newOrder("EURUSD");
        select(R.id.order_type, 1); // buy limit
        assertEquals(View.VISIBLE, view(R.id.place_bar).getVisibility());
        // The price is 0.005 below the ask, rounded to five decimals: an ask of 1.08437 gives
        // round(107937.0) / 1e5 = 1.07937.
        double price = Math.round((quote("EURUSD").getAsk() - 0.005) * 1e5) / 1e5;
        type(R.id.price, String.valueOf(price));
        // Picking expiration entry 1 opens a picker dialog; accepting it sets an expiration ahead
        // of now, which openTime is checked against.
        select(R.id.expiration, 1);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        TradeRecord order = send(R.id.button_place);
        assertEquals(2, order.type);
        assertEquals(price, order.swap, 1e-9);
        assertTrue(order.openTime > System.currentTimeMillis());
    }

    @Test
    public void sendScreenShowsTheRequestStatesAndTheResult() throws Exception {
        startConnected();
        newOrder("XAUUSD");
        click(R.id.button_sell);
        // The states are read at fixed steps: right after the click, after 300 ms, and after 300
        // ms more, when the only trade in this test is the new position.
        assertEquals("Request accepted", text(R.id.request_state));
        idle(300);
        assertEquals("Request in process", text(R.id.request_state));
        idle(300);
        TradeRecord position = trades().get(0);
        assertEquals("Position #" + position.ticket + " opened", text(R.id.request_state));
        // The result line for the default volume reads "sell 1 XAUUSD", followed by the fill
        // price.
        assertTrue(text(R.id.request_result_info).startsWith("#" + position.ticket + " sell 1 XAUUSD at "));
        click(R.id.button_done);
        assertTrue(fragmentIn(R.id.content) instanceof TradeFragment);
    }

    @Test
    public void sendResultCanBeCopied() throws Exception {
        startConnected();
        newOrder("XAUUSD");
        click(R.id.button_buy);
        idle(600);
        // The copy menu puts the shown result line on the clipboard, and its first clip item must
        // match that text.
        tapMenuItem(R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(R.id.request_result_info), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void tradeListShowsPositionsOrdersAndAccountTotals() throws Exception {
        startConnected();
        TradeRecord position = trade("XAUUSD", R.id.button_buy);
        TradeRecord order = placeBuyLimit("EURUSD");
        openFromMenu(MainScreen.TRADE);
        List<Object> rows = rows();
        assertEquals("Positions", rows.get(0));
        assertEquals(position.ticket, ((TradeRecord) rows.get(1)).ticket);
        assertEquals("Orders", rows.get(2));
        assertEquals(order.ticket, ((TradeRecord) rows.get(3)).ticket);
        // texts over the whole list includes the account header views, where each label must be
        // followed by a newline.
        String header = texts(view(R.id.trades));
        for (String label : new String[] {"Balance", "Equity", "Margin", "Margin free"})
            assertTrue(label, header.contains(label + "\n"));
        TradeInfoRecord info = new TradeInfoRecord();
        Terminal.getInstance().tradeGetInfo(info);
        // The margin text must equal formatMoney of the terminal's own margin and digits, so the
        // screen and the engine agree.
        assertEquals(ValueFormatter.formatMoney(info.margin, info.digits),
                ((TextView) view(R.id.margin)).getText().toString());
    }

    @Test
    public void sortMenuOrdersPositionsByTheChosenField() throws Exception {
        startConnected();
        trade("XAUUSD", R.id.button_buy);
        newOrder("XAUUSD");
        // Volumes are stored in magic in hundredths of a lot, so 0.05 and 0.03 become 5 and 3 and
        // the default 1-lot trade becomes 100.
        type(R.id.volume, "0.05");
        send(R.id.button_buy);
        newOrder("XAUUSD");
        type(R.id.volume, "0.03");
        send(R.id.button_buy);
        openFromMenu(MainScreen.TRADE);
        // The first pick of a field sorts ascending, and picking the same field again reverses the
        // order.
        sortBy("Volume");
        assertEquals("[3, 5, 100]", volumes());
        sortBy("Volume");
        assertEquals("[100, 5, 3]", volumes());
    }

    @Test
    public void closingAPositionPutsItsDealInHistory() throws Exception {
        startConnected();
        TradeRecord position = trade("XAUUSD", R.id.button_buy);
        openFromMenu(MainScreen.TRADE);
        recordMenu(position.ticket, "Position close");
        assertTrue(fragmentIn(R.id.content) instanceof OrderFragment);
        send(R.id.button_close);
        // Closing the only position leaves Terminal with no open trades.
        assertTrue(trades().isEmpty());
        openFromMenu(MainScreen.HISTORY);
        ListAdapter history = ((ListView) view(R.id.history)).getAdapter();
        boolean found = false;
        // History rows that are not TradeRecords are skipped, and any row with the closed ticket
        // passes.
        for (int i = 0; i < history.getCount(); i++)
            found |= history.getItem(i) instanceof TradeRecord && ((TradeRecord) history.getItem(i)).ticket == position.ticket;
        assertTrue(found);
    }

    @Test
    public void modifyingSetsStopLossAndTakeProfit() throws Exception {
        startConnected();
        TradeRecord position = trade("XAUUSD", R.id.button_buy);
        openFromMenu(MainScreen.TRADE);
        recordMenu(position.ticket, "Order modify");
        double bid = quote("XAUUSD").getBid();
        // The stops are 20 below and above the bid, floored: a bid of 2034.57 gives a stop loss of
        // 2014.0 and a take profit of 2054.0. Parsing the same strings lets the comparison use a
        // delta of 0.
        String sl = String.valueOf(Math.floor(bid - 20)), tp = String.valueOf(Math.floor(bid + 20));
        type(R.id.sl, sl);
        type(R.id.tp, tp);
        TradeRecord modified = send(R.id.button_modify);
        assertEquals(Double.parseDouble(sl), modified.openPrice, 0);
        assertEquals(Double.parseDouble(tp), modified.closePrice, 0);

        // A pending order's screen starts from its price.
        TradeRecord order = placeBuyLimit("EURUSD");
        openFromMenu(MainScreen.TRADE);
        recordMenu(order.ticket, "Order modify");
        // The order's screen starts from its open price; lowering it by 0.001 is compared within
        // 1e-9 because of floating-point rounding.
        assertEquals(order.swap, ((OrderFragment) fragmentIn(R.id.content)).transaction.price, 0);
        type(R.id.price, String.valueOf(order.swap - 0.001));
        assertEquals(order.swap - 0.001, send(R.id.button_modify).swap, 1e-9);
    }

    @Test
    public void deletingAPendingOrderAsksFirst() throws Exception {
        startConnected();
        TradeRecord order = placeBuyLimit("EURUSD");
        openFromMenu(MainScreen.TRADE);
        recordMenu(order.ticket, "Order delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation must name the order's ticket; once it is accepted, the only order is
        // gone from Terminal and from the list.
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("#" + order.ticket));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(trades().isEmpty());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void closeByPairsOppositePositionsOneOrAll() throws Exception {
        startConnected();
        newOrder("XAUUSD");
        type(R.id.volume, "0.02");
        TradeRecord buy = send(R.id.button_buy);
        newOrder("XAUUSD");
        type(R.id.volume, "0.01");
        TradeRecord sell = send(R.id.button_sell);
        openFromMenu(MainScreen.TRADE);
        recordMenu(buy.ticket, "Position close by");
        // Two positions pair only one way: no "multiple" entry.
        assertEquals(1, ((Spinner) view(R.id.close_by_type)).getCount());
        // The close button names the single opposite position it will pair with.
        assertEquals("CLOSE by #" + sell.ticket, text(R.id.button_close));
        send(R.id.button_close);
        List<TradeRecord> left = trades();
        assertEquals(1, left.size());
        // Closing the 0.02 buy by the 0.01 sell leaves one position of 0.01 lot, stored as 1.
        assertEquals(1, left.get(0).magic);

        trade("XAUUSD", R.id.button_sell);
        trade("XAUUSD", R.id.button_buy);
        openFromMenu(MainScreen.TRADE);
        recordMenu(left.get(0).ticket, "Position close by");
        // A single close by offers the opposite sell only, the multiple one every XAUUSD position.
        CloseByList candidates = (CloseByList) view(R.id.trades);
        // In single mode only the opposite sell is listed; switching the spinner to entry 1 lists
        // all three XAUUSD positions, and the multiple close by leaves one trade.
        assertEquals(1, candidates.getChildCount());
        select(R.id.close_by_type, 1);
        assertEquals(3, candidates.getChildCount());
        send(R.id.button_close);
        assertEquals(1, trades().size());
    }

    @Test
    public void newOrderForThePositionsSymbol() throws Exception {
        startConnected();
        TradeRecord position = trade("XAUUSD", R.id.button_sell);
        openFromMenu(MainScreen.QUOTES);
        openFromMenu(MainScreen.TRADE);
        recordMenu(position.ticket, "Position trade");
        OrderFragment order = fragmentIn(R.id.content);
        // "Position trade" opens a new order on the position's symbol with the buy button shown.
        assertEquals("XAUUSD", order.selectedRecord.symbol);
        assertEquals(View.VISIBLE, view(R.id.button_buy).getVisibility());
    }

    @Test
    public void chartOpensOnThePositionsSymbol() throws Exception {
        startConnected();
        TradeRecord position = trade("XAUUSD", R.id.button_buy);
        openFromMenu(MainScreen.TRADE);
        recordMenu(position.ticket, "Chart");
        idle(500);
        // The chart item sets the terminal's selected symbol and shows the same chart fragment
        // instance that getFragment(false) returns.
        assertEquals("XAUUSD", Terminal.getInstance().getSelectedSymbol());
        assertEquals(MainScreen.CHART.getFragment(false), fragmentIn(R.id.content));
    }

    @Test
    public void requoteIsAcceptedAtTheNewPriceOrRejected() throws Exception {
        startConnected();
        // A rejected requote ends in "Price changed" and opens nothing, so open is the count
        // before the accepted try.
        requoteOnBuy("EURUSD").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertEquals("Price changed", text(R.id.request_state));
        int open = trades().size();

        AlertDialog requote = requoteOnBuy("EURUSD");
        String prices = ((TextView) requote.findViewById(R.id.prices)).getText().toString();
        requote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(text(R.id.request_state).endsWith("opened"));
        assertEquals(open + 1, trades().size());
        TradeRecord position = newest();
        // The requote's prices text must end with "/" and the new position's open price at five
        // digits.
        assertTrue(prices, prices.endsWith("/" + ValueFormatter.format(position.swap, 5)));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void tradeActionsWaitForTheRiskWarningToBeAccepted() throws Exception {
        // start() runs without the connected setup; the loop waits up to 100 passes for the risk
        // warning's cancel button.
        start();
        for (int i = 0; i < 100 && view(R.id.button_cancel) == null; i++) {
            Thread.sleep(50);
            idle(100);
        }
        click(R.id.button_cancel);
        assertFalse(Terminal.getInstance().isRiskAccepted());
        openFromMenu(MainScreen.QUOTES);
        ListView list = (ListView) view(R.id.selected_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        dialogItem("New order");
        // Before the risk is accepted, "New order" shows RiskWarningDialog instead of the order
        // screen, and OK stays disabled until the check box is ticked.
        assertTrue(fragmentIn(R.id.content) instanceof RiskWarningDialog);
        assertFalse(view(R.id.button_ok).isEnabled());
        click(R.id.check);
        click(R.id.button_ok);
        assertTrue(Terminal.getInstance().isRiskAccepted());
        // newOrder asserts an OrderFragment, so this passes only once the acceptance has taken
        // effect.
        newOrder("EURUSD");
    }

    @Test
    public void volumeIsKeptToTheSymbolsStepsAndLimits() throws Exception {
        startConnected();
        newOrder("US30");
        type(R.id.volume, "0.15");
        // On US30, 0.15 becomes 10 (0.10 lot), 0 is raised to the same 10, and 1000 is capped at
        // 10000; the sent position carries the capped volume.
        assertEquals(10, volume());
        type(R.id.volume, "0");
        assertEquals(10, volume());
        type(R.id.volume, "1000");
        assertEquals(10000, volume());
        TradeRecord position = send(R.id.button_buy);
        assertEquals(10000, position.magic);
    }

    @Test
    public void stopsOnTheWrongSideDisableTheOrder() throws Exception {
        startConnected();
        newOrder("XAUUSD");
        double ask = quote("XAUUSD").getAsk();
        type(R.id.sl, String.valueOf(Math.floor(ask + 20)));
        // A stop loss above the ask disables buy and leaves sell enabled; one below the ask does
        // the reverse.
        assertFalse(view(R.id.button_buy).isEnabled());
        assertTrue(view(R.id.button_sell).isEnabled());
        type(R.id.sl, String.valueOf(Math.floor(ask - 20)));
        assertTrue(view(R.id.button_buy).isEnabled());
        assertFalse(view(R.id.button_sell).isEnabled());
    }

    // ------------------------------------------------------------------ helpers

    /** Finds the symbol in the quotes' "add symbol" screen and adds it. */
    private void addToQuotes(String symbol) throws InterruptedException {
        openFromMenu(MainScreen.QUOTES);
        tapMenuItem(R.id.menu_symbols);
        ExpandableListView folders = (ExpandableListView) view(R.id.list_view);
        waitFor(folders, 5); // the folders, loaded in the background
        ((SearchView) view(R.id.search_view)).setQuery(symbol, true);
        waitFor(folders, 1); // the one folder that holds the symbol
        // After the search, group 0 is the one remaining folder, and flat position 1 is its first
        // symbol, which is taken to be the searched one.
        folders.expandGroup(0);
        idle(100);
        folders.performItemClick(null, 1, 0);
        idle(300);
    }

    private static void waitFor(ExpandableListView folders, int count) throws InterruptedException {
        // Polls up to 100 times until the group count matches, then returns even on a timeout, so
        // a later step fails instead.
        for (int i = 0; i < 100 && folders.getExpandableListAdapter().getGroupCount() != count; i++) {
            Thread.sleep(20);
            idle(100);
        }
    }

    /** Long-presses the symbol in the quotes list and picks "New order". */
    private void newOrder(String symbol) {
        openFromMenu(MainScreen.QUOTES);
        ListView list = (ListView) view(R.id.selected_list);
        // Rows that are not SelectedRecords are skipped, and if several rows match, the last one
        // wins.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof SelectedRecord
                    && ((SelectedRecord) list.getItemAtPosition(i)).symbol.equals(symbol))
                position = i;
        // The listener is called directly with a null view; dialogItem then picks from the dialog
        // this opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        dialogItem("New order");
        assertTrue(fragmentIn(R.id.content) instanceof OrderFragment);
    }

    private TradeRecord trade(String symbol, int button) {
        newOrder(symbol);
        return send(button);
    }

    private TradeRecord placeBuyLimit(String symbol) {
        newOrder(symbol);
        select(R.id.order_type, 1);
        double ask = quote(symbol).getAsk();
        type(R.id.price, String.valueOf(Math.round((ask - 0.005) * 1e5) / 1e5));
        return send(R.id.button_place);
    }

    /** Taps the button, lets the request finish and returns the newest open trade or order. */
    private TradeRecord send(int button) {
        click(button);
        idle(1000);
        // The state text is the assertion message, so a failed request shows its state; any of the
        // four endings counts as done.
        assertTrue(text(R.id.request_state), text(R.id.request_state).endsWith("opened")
                || text(R.id.request_state).endsWith("placed") || text(R.id.request_state).endsWith("closed")
                || text(R.id.request_state).endsWith("modified"));
        return newest();
    }

    /**
     * Takes the highest ticket among Terminal's trades as the newest one, and returns null when
     * there are none.
     */
    private static TradeRecord newest() {
        TradeRecord newest = null;
        for (TradeRecord r : trades())
            if (newest == null || r.ticket > newest.ticket)
                newest = r;
        return newest;
    }

    /**
     * Taps Buy on an instant order just before the price moves, so that the price has changed when
     * the server fills it; tries again until the server answers with a requote.
     */
    private AlertDialog requoteOnBuy(String symbol) {
        // A one-element array lets the anonymous listener set a flag that the loop reads.
        final boolean[] ticked = new boolean[1];
        TerminalEventListener tick = new TerminalEventListener() {
            @Override
            public void onEvent(int event, int param, Object data) {
                ticked[0] = true;
            }
        };
        // The listener is subscribed for event code 11 and is removed once a requote dialog is
        // found.
        Publisher.subscribe((short) 11, tick);
        for (int attempt = 0; attempt < 10; attempt++) {
            newOrder(symbol);
            // Each try waits up to 20 idles for an event, then 700 ms more before buying; a
            // showing dialog with a prices view counts as the requote.
            ticked[0] = false;
            for (int i = 0; i < 20 && !ticked[0]; i++)
                idle(100);
            idle(700);
            click(R.id.button_buy);
            idle(600);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.prices) != null) {
                Publisher.unsubscribe((short) 11, tick);
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no requote");
    }

    /** Long-presses the trade in the trade list and picks the menu item. */
    private void recordMenu(int ticket, String item) {
        // Each row with the ticket is long-pressed, with the ticket passed as the row id.
        ListView list = (ListView) view(R.id.trades);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof TradeRecord && ((TradeRecord) list.getItemAtPosition(i)).ticket == ticket)
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, ticket);
        dialogItem(item);
    }

    private void dialogItem(String item) {
        idle(100);
        // Each item's view is built from the adapter and its trimmed text compared, so the item
        // label must match exactly; the first match is clicked.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (texts(items.getAdapter().getView(i, null, items)).trim().equals(item)) {
                items.performItemClick(null, i, 0);
                idle(1000);
                return;
            }
        throw new AssertionError("no menu item " + item);
    }

    private void sortBy(String field) {
        tapMenuItem(R.id.menu_trade_sort);
        // The sort popup's content is itself a ListView, and every entry whose text equals the
        // field is clicked.
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).trim().equals(field))
                list.performItemClick(null, i, i);
        idle(300);
    }

    private String volumes() {
        // Label rows are skipped, so the string lists only volumes in hundredths, for example "[3,
        // 5, 100]".
        List<Integer> volumes = new ArrayList<>();
        for (Object row : rows())
            if (row instanceof TradeRecord)
                volumes.add(((TradeRecord) row).magic);
        return volumes.toString();
    }

    /** The rows of the trade list below its account header. */
    private List<Object> rows() {
        ListView list = (ListView) view(R.id.trades);
        List<Object> rows = new ArrayList<>();
        // Starting at the header count leaves out the account header views.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            rows.add(list.getItemAtPosition(i));
        return rows;
    }

    private static List<TradeRecord> trades() {
        List<TradeRecord> trades = new ArrayList<>();
        // Reads open trades and orders from Terminal, not from the UI.
        Terminal.getInstance().tradeGet(trades);
        return trades;
    }

    private int volume() {
        // The screen's volume uses the same hundredths as magic, as 10000 in both shows in the
        // volume test.
        return ((OrderFragment) fragmentIn(R.id.content)).transaction.volume;
    }

    private View view(int id) {
        Fragment fragment = fragmentIn(R.id.content);
        // A missing fragment or fragment view falls back to the activity-wide lookup.
        View view = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
        return view != null ? view : activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        // Clicks through the view's own listener, then idles so that posted work runs.
        view(id).performClick();
        idle(100);
    }

    /** Picks an entry of a spinner as a user's pick does. */
    private void select(int id, int position) {
        Spinner spinner = (Spinner) view(id);
        // The idle lets the spinner's selection listener run before the next step.
        spinner.setSelection(position);
        idle(100);
    }

    /** Types into the edit field of a price or volume spinner. */
    private void type(int id, String text) {
        ((EditText) view(id).findViewById(R.id.price_edit)).setText(text);
        // The text goes into the price_edit field inside the widget, and the idle lets the screen
        // apply its rules before the next step.
        idle(100);
    }

    /** The symbol's live quote. */
    private static SelectedRecord quote(String symbol) {
        MQString name = new MQString();
        name.addString(symbol);
        SelectedRecord quote = Terminal.getInstance().selectedGet(name);
        // The MQString is released once the lookup returns.
        name.release();
        return quote;
    }
}
