/*
 * Robolectric tests for the quotes screen that opens after start. They read each row by drawing it
 * onto a shadow canvas, work the symbol menu shown as an AlertDialog, reorder and delete symbols
 * on the edit screen, and drive the rating card through stored preferences and the device clock.
 * What the UI shows is checked against the selected symbols the Terminal returns. Legacy graphics
 * mode keeps canvas drawing recorded by the shadow, which drawn() reads.
 */
package com.raldavo.serformance.ui.selected;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.TradeTransaction;
import com.raldavo.serformance.ui.charts.ChartsFragment;
import com.raldavo.serformance.ui.journal.SendDescriptionDialog;
import com.raldavo.serformance.ui.trade.OrderFragment;
import com.raldavo.serformance.ui.widgets.OrderEditList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quotes screen (the first screen after start), its symbol menu, edit screen and rating card. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class QuotesTest extends AppTestBase {

    /** The quotes screen: the first screen after start, once the risk warning is accepted. */
    private ListView openQuotes() throws InterruptedException {
        startConnected();
        // The selected-symbols fragment must be the first content after a connected start.
        assertTrue(fragmentIn(R.id.content) instanceof SelectedFragment);
        return activity.findViewById(R.id.selected_list);
    }

    /** The texts the row draws, in drawing order. */
    private static String drawn(View row) {
        // The row must already be laid out, because the bitmap takes its size from the row. Every
        // text drawn is appended with a '|', for example "ask|bid|EURUSD|".
        Canvas canvas = new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888));
        row.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            sb.append(shadow.getDrawnTextEvent(i).text).append('|');
        return sb.toString();
    }

    /**
     * Symbols in the terminal's order, and the assert fails if the terminal call reports failure.
     */
    private static List<String> selected() {
        List<SelectedRecord> records = new ArrayList<>();
        assertTrue(Terminal.getInstance().selectedGet(records));
        List<String> names = new ArrayList<>();
        for (SelectedRecord record : records)
            names.add(record.symbol);
        return names;
    }

    /** Taps a row: on a phone that opens the symbol's action menu; returns its labels. */
    private static String symbolMenu(ListView list, int position) {
        // position is a child index among the visible rows, used both to fetch the view and as the
        // item position. Callers must therefore convert an adapter position, as the USDX test does
        // by subtracting the first visible position.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        idle(300);
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++)
            sb.append(items.getItem(i)).append(items.isEnabled(i) ? "" : " (disabled)").append('|');
        return sb.toString();
    }

    /**
     * Clicks the first entry whose label matches exactly, and throws an AssertionError when the
     * menu has no such entry.
     */
    private static void pick(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).equals(label)) {
                shadowOf(dialog).clickOnItem(i);
                idle(1000);
                return;
            }
        throw new AssertionError(label + " not in the menu");
    }

    private static void swipeLeft(ListView list, int position) {
        // Touches 10 px below the row's top, then moves left from x=300 to 220 and then to 60
        // within 30 ms, a quick 240 px swipe.
        float y = list.getChildAt(position).getTop() + 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 220, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 60, y, 0));
        idle(1000);
    }

    private static void buy(String symbol) {
        // Sends the transaction straight to the terminal, fails if it is refused, and then idles
        // so the screens learn about the new position.
        TradeTransaction buy = new TradeTransaction();
        buy.command = 66;
        buy.side = 0;
        buy.symbol = symbol;
        buy.volume = 10;
        assertTrue(Terminal.getInstance().tradeTransaction(buy));
        idle(1500);
    }

    private OrderEditList openEdit() {
        // The menu_about item is the one that opens the edit screen here.
        tapMenuItem(R.id.menu_about);
        assertTrue(fragmentIn(R.id.content) instanceof SelectedEditFragment);
        return activity.findViewById(R.id.symbols);
    }

    @Test
    public void quotesShowBidAndAskAndRedrawAsPricesMove() throws Exception {
        ListView list = openQuotes();
        assertEquals(selected().size(), list.getAdapter().getCount());
        // The rating card stays hidden unless the stored rating times make it due.
        assertEquals(View.GONE, activity.findViewById(R.id.rate_layout).getVisibility());

        SelectedRecord quote = (SelectedRecord) list.getAdapter().getItem(0);
        String before = drawn(list.getChildAt(0));
        // A row draws the ask, then the bid, then the symbol.
        assertEquals(ValueFormatter.formatValue(quote.getAsk(), quote.digits, 0) + "|"
                + ValueFormatter.formatValue(quote.getBid(), quote.digits, 0) + "|EURUSD|", before);

        double bid = quote.getBid();
        // Waits up to ten seconds of looper time for the bid to move, and then expects the row to
        // redraw with the new bid.
        for (int i = 0; i < 10 && quote.getBid() == bid; i++)
            idle(1000);
        assertNotEquals(bid, quote.getBid(), 0);
        assertNotEquals(before, drawn(list.getChildAt(0)));
        assertTrue(drawn(list.getChildAt(0)).contains(ValueFormatter.formatValue(quote.getBid(), quote.digits, 0)));
    }

    @Test
    public void symbolMenuTogglesExtendedView() throws Exception {
        ListView list = openQuotes();
        assertTrue(list.getChildAt(0) instanceof SelectedView);
        assertTrue(symbolMenu(list, 0).endsWith("Extended view|"));
        pick("Extended view");

        list = activity.findViewById(R.id.selected_list);
        assertTrue(list.getChildAt(0) instanceof SelectedExtView);
        String row = drawn(list.getChildAt(0));
        assertTrue(row, row.contains("EURUSD|Spread "));
        assertTrue(row, row.contains("High: ") && row.contains("Low: "));

        assertTrue(symbolMenu(list, 0).endsWith("Simple view|"));
        pick("Simple view");
        assertTrue(((ListView) activity.findViewById(R.id.selected_list)).getChildAt(0) instanceof SelectedView);
    }

    @Test
    public void symbolMenuOpensNewOrderForTheSymbol() throws Exception {
        ListView list = openQuotes();
        assertEquals("New order|Chart|Symbol info|Extended view|", symbolMenu(list, 1));
        pick("New order");
        OrderFragment order = fragmentIn(R.id.content);
        assertEquals("GBPUSD", order.getArguments().getString("symbol"));
    }

    @Test
    public void newOrderIsDisabledForSymbolsThatCannotBeTraded() throws Exception {
        ListView list = openQuotes();
        MQString name = new MQString();
        // The added name lands last in the list. setSelection scrolls it into view so that a row
        // for it exists.
        name.addString("USDX");
        assertTrue(Terminal.getInstance().selectedAdd(name));
        name.release();
        idle(500);
        int last = list.getAdapter().getCount() - 1;
        list.setSelection(last);
        idle(500);
        assertEquals("USDX", ((SelectedRecord) list.getAdapter().getItem(last)).symbol);
        // The visible row index comes from the adapter position minus the first visible position.
        assertTrue(symbolMenu(list, last - list.getFirstVisiblePosition()).startsWith("New order (disabled)|"));
    }

    /** The chart screen is shown, for the given symbol. */
    private void assertChartOf(String symbol) {
        assertTrue(fragmentIn(R.id.content) instanceof ChartsFragment);
        String chart = "";
        // Polls up to 20 times, 200 ms apart, until the chart screen's texts include the symbol.
        for (int i = 0; i < 20 && !chart.contains(symbol); i++) {
            idle(200);
            chart = texts(activity.findViewById(R.id.content));
        }
        assertTrue(chart, chart.contains(symbol));
    }

    @Test
    public void chartOpensFromSymbolMenuAndBySwipe() throws Exception {
        ListView list = openQuotes();
        symbolMenu(list, 1);
        pick("Chart");
        assertChartOf("GBPUSD");

        openFromMenu(MainScreen.QUOTES);
        // Swiping left on row 2, USDJPY, opens that symbol's chart.
        swipeLeft(activity.findViewById(R.id.selected_list), 2);
        assertChartOf("USDJPY");
    }

    @Test
    public void draggingASymbolReordersQuotes() throws Exception {
        openQuotes();
        OrderEditList list = openEdit();
        View mark = list.getChildAt(0).findViewById(R.id.drag_mark);
        // Touches the centre of the drag mark, which is taken to sit at the row's right edge, then
        // moves down two row heights. EURUSD goes from first place to third.
        float x = list.getWidth() - mark.getWidth() / 2f;
        float y = mark.getHeight() / 2f;
        float rowHeight = list.getChildAt(0).getHeight();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + rowHeight, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + 2 * rowHeight, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + 2 * rowHeight, 0));
        idle(500);
        assertTrue(texts(list).startsWith("GBPUSD\nGreat Britain Pound vs US Dollar\nUSDJPY\nUS Dollar vs Japanese Yen\nEURUSD\n"));

        activity.onBackPressed();
        idle(1000);
        ListView quotes = activity.findViewById(R.id.selected_list);
        // After going back, both the quotes list and the terminal show the new order.
        assertEquals("EURUSD", ((SelectedRecord) quotes.getAdapter().getItem(2)).symbol);
        assertEquals(List.of("GBPUSD", "USDJPY", "EURUSD"), selected().subList(0, 3));
    }

    @Test
    public void deleteRemovesTheCheckedSymbols() throws Exception {
        openQuotes();
        OrderEditList list = openEdit();
        tapMenuItem(R.id.menu_action_delete);
        // In delete mode a tap on row 1 checks GBPUSD, and closing the action mode deletes it.
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle(500);
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(500);
        assertTrue(texts(list).startsWith("EURUSD\nEuro vs US Dollar\nUSDJPY\n"));
        assertFalse(selected().contains("GBPUSD"));
    }

    @Test
    public void symbolsWithPositionsCannotBeCheckedForDelete() throws Exception {
        openQuotes();
        buy("GBPUSD");
        OrderEditList list = openEdit();
        tapMenuItem(R.id.menu_action_delete);
        // The row whose symbol has an open position hides its checkbox but keeps its space.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.delete_checkbox).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.delete_checkbox).getVisibility());

        // select all takes every symbol but GBPUSD, and a tap on GBPUSD does not check it
        activity.findViewById(R.id.action_mode_select_all).performClick();
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle(500);
        TextView title = activity.findViewById(R.id.button_done);
        // The done button shows how many symbols are checked: all of them but GBPUSD.
        assertEquals(String.valueOf(selected().size() - 1), title.getText().toString());
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(500);
        // Only the symbol with the open position is left.
        assertEquals(List.of("GBPUSD"), selected());
    }

    // The rating card

    private View openQuotesWithRateCard() throws Exception {
        // The card is due: more than three days have passed since the last update (0 here).
        SystemClock.setCurrentTimeMillis(4 * 24 * 3600 * 1000L);
        // Committed before openQuotes, so the app reads these values when the quotes screen first
        // appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("mt4", 0).edit()
                .putLong("Rate.UseTime", 2 * 3600).putLong("Rate.NextTime", 1).commit();
        openQuotes();
        View card = activity.findViewById(R.id.rate_layout);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Do you like the app?\nNo\nYes\n", texts(card));
        return card;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    @Test
    public void rateCardYesThenRateOpensTheStore() throws Exception {
        View card = openQuotesWithRateCard();
        tap(R.id.text_yes);
        assertEquals("Glad you like it! Would you rate the app in the store?\nNot now\nRate it\n", texts(card));
        tap(R.id.text_yes);

        Intent store = shadowOf(activity).getNextStartedActivity();
        // Opens the app's store page through a market URI built from the package name.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals(View.GONE, card.getVisibility());
        // The next prompt is pushed more than 300 days past the current time, counted in seconds.
        assertTrue(Settings.getLong("Rate.NextTime", 0) > ShadowSystem.currentTimeMillis() / 1000 + 300 * 24 * 3600L);
    }

    @Test
    public void rateCardNoThenRateOpensTheSupportForm() throws Exception {
        View card = openQuotesWithRateCard();
        tap(R.id.text_no);
        assertEquals("Sorry to hear that. Would you tell us what to improve?\nNot now\nRate it\n", texts(card));
        // After a No, the second Yes opens the support form instead of the store and counts one
        // postponement. The card no longer shows when the quotes return.
        tap(R.id.text_yes);

        assertTrue(fragmentIn(R.id.content) instanceof SendDescriptionDialog);
        assertEquals(1, Settings.getInt("Rate.LaterCount", 0));
        openFromMenu(MainScreen.QUOTES);
        assertEquals(View.GONE, activity.findViewById(R.id.rate_layout).getVisibility());
    }

    @Test
    public void rateCardNotNowHidesItAndPostpones() throws Exception {
        View card = openQuotesWithRateCard();
        tap(R.id.text_yes);
        tap(R.id.text_no);

        assertEquals(View.GONE, card.getVisibility());
        // The hidden card's question is already back to the first step for the next time it shows.
        assertEquals("Do you like the app?\n", texts(activity.findViewById(R.id.rate_text)));
        assertEquals(1, Settings.getInt("Rate.LaterCount", 0));
        // Not now postpones the card by more than six days and opens no activity.
        assertTrue(Settings.getLong("Rate.NextTime", 0) > ShadowSystem.currentTimeMillis() / 1000 + 6 * 24 * 3600L);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
