/*
 * Exercises the history screen in the phone layout. Each test connects, makes closed deals through
 * the terminal with deal(), opens the screen from the main menu and then drives its period, symbol
 * and sort popups. Results are read back two ways: through the list adapter (rows, names, texts)
 * for what is shown, and through Terminal.tradePeriod (range) for the period the terminal holds.
 * An idle follows each interaction so the reload finishes before the assertions.
 */
package com.raldavo.serformance.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeTransaction;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The trade history from the app's start: the drawer's History item and the screen's period,
 * symbol and sort menus, on the engine stand-in. A deal's record keeps its symbol in comment and
 * its profit in currentPrice; the account's opening deposit is a balance record (type 6).
 */
public class HistoryTest extends AppTestBase {

    // ------------------------------------------------------------------ jobs

    @Test
    public void historyListsTheDealsUnderTheirSummary() throws Exception {
        startConnected();
        TradeRecord deal = deal("XAUUSD");
        openFromMenu(MainScreen.HISTORY);
        // rows() starts after the header views, so the summary header is not counted.
        List<TradeRecord> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(6, rows.get(0).type);
        assertEquals(deal.ticket, rows.get(1).ticket);

        // Profit and deposit add up to the balance; the zero credit and withdrawal lines are hidden.
        double deposit = rows.get(0).currentPrice, profit = rows.get(1).currentPrice;
        ListView list = view(R.id.history);
        // getView(0) on the list's adapter builds the first header, which is the summary. The
        // expected string shows texts giving each text followed by a newline.
        assertEquals("Profit\n" + money(profit) + "\nDeposit\n" + money(deposit) + "\nBalance\n" + money(deposit + profit) + "\n",
                texts(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void periodMenuLoadsTheChosenPeriod() throws Exception {
        startConnected();
        openFromMenu(MainScreen.HISTORY);
        ListView periods = popup(R.id.menu_periodicity);
        assertEquals("[Today, Last week, Last month, Last 3 months, Custom period]", names(periods, R.id.period_name).toString());
        // Position 2 is "Last month" in the order asserted above.
        periods.performItemClick(null, 2, 0);
        idle(500);

        // Last month starts on the first of the previous month, as its row says.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The month is stepped back first and day 1 set afterwards, so January correctly rolls
        // back to December of the previous year.
        start.add(Calendar.MONTH, -1);
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1, 0, 0, 0);
        // set(year, month, day, hour, minute, second) leaves the milliseconds as they were, so
        // they are cleared to get an exact midnight.
        start.set(Calendar.MILLISECOND, 0);
        assertEquals(start.getTimeInMillis(), range()[0]);
        // The menu is opened again so its rows are built after the new period was loaded.
        periods = popup(R.id.menu_periodicity);
        assertTrue(names(periods, R.id.period_description).get(2).startsWith(ValueFormatter.formatDate(start.getTimeInMillis()) + " - "));
        // The check mark on row 2 marks the selected period.
        assertEquals(View.VISIBLE, periods.getAdapter().getView(2, null, periods).findViewById(R.id.check).getVisibility());
        assertEquals(1, rows().size()); // the opening deposit
    }

    @Test
    public void customPeriodTakesOnlyARangeWhoseEndIsAfterItsStart() throws Exception {
        startConnected();
        openFromMenu(MainScreen.HISTORY);
        // Position 4 is Custom period, which opens CustomPeriodDialog instead of loading a range.
        popup(R.id.menu_periodicity).performItemClick(null, 4, 0);
        idle(500);
        // The dialog is looked up by an empty tag, so it must be added under that tag.
        CustomPeriodDialog dialog = (CustomPeriodDialog) activity.getFragmentManager().findFragmentByTag("");
        DatePicker from = dialog.getView().findViewById(R.id.date_from), to = dialog.getView().findViewById(R.id.date_to);
        long[] before = range();
        // Both sides use day(), and the month is zero-based in Calendar and in
        // DatePicker.getMonth, so the strings compare directly.
        assertEquals(day(before[0]), day(from));

        // An end before the start: OK is disabled, and a tap on it keeps the dialog and the period.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.add(Calendar.DAY_OF_MONTH, -3);
        // From is set to three days ago, and To (below) to four days ago, one day before the
        // start.
        from.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, -1);
        to.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        View ok = dialog.getView().findViewById(R.id.button_ok);
        assertFalse(ok.isEnabled());
        // The click is made anyway to show the dialog itself rejects the range: it stays added and
        // the period start is unchanged.
        ok.performClick();
        idle(500);
        assertTrue(dialog.isAdded());
        assertEquals(before[0], range()[0]);

        // Three days ago to yesterday, whole UTC days: the deposit made today is left out.
        day.add(Calendar.DAY_OF_MONTH, 3);
        to.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle(1000);
        assertFalse(dialog.isAdded());
        long[] range = range();
        // A start that divides evenly by 86400000 ms (one day) falls on a UTC midnight.
        assertEquals(0, range[0] % 86400000L);
        // Midnight three days ago through 23:59:59 yesterday is 3 × 86400000 − 1000 = 259199000
        // ms, so the end is the last whole second of yesterday.
        assertEquals(3 * 86400000L - 1000, range[1] - range[0]);
        assertTrue(range[1] < System.currentTimeMillis());
        // With no records in the period, the list is hidden and the empty-state view shows its
        // message.
        assertEquals(View.GONE, view(R.id.history).getVisibility());
        assertEquals("No trade history\n", texts(view(R.id.no_content)));

        // The empty period ends the loading, so the menu can bring today's deposit back.
        assertTrue(activity.findViewById(R.id.menu_history_symbols) != null);
        // Position 0 is Today, whose range contains the deposit again.
        popup(R.id.menu_periodicity).performItemClick(null, 0, 0);
        idle(500);
        assertEquals(1, rows().size());
        assertEquals(View.VISIBLE, view(R.id.history).getVisibility());
    }

    @Test
    public void symbolMenuFiltersTheDealsAndGoesBackToAll() throws Exception {
        startConnected();
        TradeRecord gold = deal("XAUUSD");
        deal("EURUSD");
        openFromMenu(MainScreen.HISTORY);
        ListView symbols = popup(R.id.menu_history_symbols);
        // The symbols after "All symbols" come in alphabetical order, not in the order the deals
        // were made.
        assertEquals("[All symbols, EURUSD, XAUUSD]", names(symbols, R.id.content).toString());
        symbols.performItemClick(null, 2, 0);
        idle(1000);
        // Only the XAUUSD deal remains; the deposit is filtered out as well.
        assertEquals(1, rows().size());
        assertEquals(gold.ticket, rows().get(0).ticket);
        assertTrue(texts(activity.findViewById(R.id.tool_bar)).contains("XAUUSD\n"));

        popup(R.id.menu_history_symbols).performItemClick(null, 0, 0);
        idle(1000);
        // "All symbols" brings back the deposit and both deals.
        assertEquals(3, rows().size());
        assertTrue(texts(activity.findViewById(R.id.tool_bar)).contains("All symbols\n"));
    }

    @Test
    public void aSortChosenRightAfterASymbolKeepsTheSymbolFilter() throws Exception {
        startConnected();
        TradeRecord gold = deal("XAUUSD");
        deal("EURUSD");
        openFromMenu(MainScreen.HISTORY);
        // There is no idle after the symbol click, so the sort is chosen right after the symbol
        // and the filter must survive the second reload.
        popup(R.id.menu_history_symbols).performItemClick(null, 2, 0);
        sortBy("Symbol");
        idle(1000);
        assertEquals(1, rows().size());
        assertEquals(gold.ticket, rows().get(0).ticket);
    }

    @Test
    public void sortMenuOrdersTheDealsAndARowExpandsToItsDetails() throws Exception {
        startConnected();
        deal("XAUUSD");
        deal("EURUSD");
        openFromMenu(MainScreen.HISTORY);
        sortBy("Symbol");
        assertEquals("[EURUSD, XAUUSD]", dealSymbols().toString());
        // The chosen field again turns the order round.
        sortBy("Symbol");
        assertEquals("[XAUUSD, EURUSD]", dealSymbols().toString());

        ListView list = view(R.id.history);
        // Child 0 is the summary header, so child 1 is the first deal row.
        View row = list.getChildAt(1);
        int collapsed = row.getHeight();
        list.performItemClick(row, 1, 0);
        idle(1000);
        // The same view object is measured again, so the row must grow in place rather than be
        // replaced.
        assertTrue(row.getHeight() > collapsed);
    }

    // ------------------------------------------------------------------ helpers

    private void sortBy(String field) {
        ListView options = popup(R.id.menu_history_sort);
        // The option is looked up by its title, so the test does not depend on the menu order; an
        // unknown title gives index -1.
        options.performItemClick(null, names(options, R.id.title).indexOf(field), 0);
        idle(500);
    }

    private List<String> dealSymbols() {
        List<String> symbols = new ArrayList<>();
        for (TradeRecord row : rows())
            if (row.type < 6)
                symbols.add(row.comment);
        return symbols;
    }

    /** The UTC day of the time, as year-month-day. */
    private static String day(long time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Formats the picker like day(long), so the two can be compared as strings.
     */
    private static String day(DatePicker picker) {
        return picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth();
    }

    /** Opens a 0.1 lot buy of the symbol through the terminal and closes it; returns the position. */
    static TradeRecord deal(String symbol) {
        Terminal terminal = Terminal.getInstance();
        TradeTransaction buy = new TradeTransaction();
        buy.command = 66;
        buy.symbol = symbol;
        buy.volume = 10;
        // The transaction is asserted to be accepted, and the idle lets the position open before
        // it is read.
        assertTrue(terminal.tradeTransaction(buy));
        idle(1000);
        List<TradeRecord> open = new ArrayList<>();
        terminal.tradeGet(open);
        // The newest position is taken to be the last one tradeGet fills in.
        TradeRecord position = open.get(open.size() - 1);
        TradeTransaction close = new TradeTransaction();
        close.command = 70;
        close.order = position.ticket;
        close.volume = position.magic;
        assertTrue(terminal.tradeTransaction(close));
        // Waiting after the close puts the deal into the history before the screen is opened.
        idle(1000);
        return position;
    }

    /** The history rows below the summary. */
    private List<TradeRecord> rows() {
        ListView list = view(R.id.history);
        List<TradeRecord> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            rows.add((TradeRecord) list.getItemAtPosition(i));
        return rows;
    }

    /** Taps the menu item and returns the list of the popup it opens. */
    private ListView popup(int itemId) {
        tapMenuItem(itemId);
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        return (ListView) popup.getContentView();
    }

    private static List<String> names(ListView list, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return names;
    }

    private static long[] range() {
        long[] range = new long[2];
        // tradePeriod fills the start and end in milliseconds; the assertion fails if the terminal
        // reports no period.
        assertTrue(Terminal.getInstance().tradePeriod(range));
        return range;
    }

    private static String money(double value) {
        return ValueFormatter.formatMoney(value, 2);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Views are looked up in the fragment held by R.id.content. The unchecked cast lets
        // callers assign any View type, and a wrong type fails at the call site.
        Fragment fragment = fragmentIn(R.id.content);
        return (T) fragment.getView().findViewById(id);
    }
}
