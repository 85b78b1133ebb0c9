/*
 * Drives the running app under Robolectric to check the symbol info screen and three ways of
 * adding a symbol to the quotes: browsing a group, filtering with the screen's search box, and the
 * system search intent. openQuotes starts the app connected, and openAddSymbols moves on from
 * there to the symbol groups. Rows are clicked through tap, and the outcome is checked in the
 * terminal's own selected list through selected(). Both tap and the polling loops call idle so
 * that posted and background work finishes before each assertion.
 */
package com.raldavo.serformance.ui.symbols;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.types.SelectedRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Symbol specification, and adding symbols to the quotes by group or by search. */
public class SymbolsTest extends AppTestBase {

    /** The quotes screen: the first screen after start, once the risk warning is accepted. */
    private ListView openQuotes() throws InterruptedException {
        startConnected();
        // The same list is what tap clicks in the symbol info test, where position 0 is the first
        // quote.
        return activity.findViewById(R.id.selected_list);
    }

    /** The quotes' add item opens the symbol groups. */
    private ExpandableListView openAddSymbols() throws InterruptedException {
        openQuotes();
        tapMenuItem(R.id.menu_symbols);
        // This fails early if the menu item opened any other screen, so that the list_view lookup
        // cannot land on a different list.
        assertTrue(fragmentIn(R.id.content) instanceof SymbolsFoldersFragment);
        return activity.findViewById(R.id.list_view);
    }

    /**
     * Reads the symbols from the terminal singleton, not from the UI, so a check sees what was
     * stored even if no screen has refreshed yet; selectedGet must return true or the test fails
     * here.
     */
    private static List<String> selected() {
        List<SelectedRecord> records = new ArrayList<>();
        assertTrue(Terminal.getInstance().selectedGet(records));
        List<String> names = new ArrayList<>();
        for (SelectedRecord record : records)
            names.add(record.symbol);
        return names;
    }

    private static void tap(ListView list, int position) {
        // The child index is relative to the first visible row, so position 4 with first visible 0
        // passes child 4; getChildAt gives null for a row that is not laid out. The idle lets the
        // click's effects settle.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        idle(1000);
    }

    @Test
    public void symbolInfoShowsEachValueUnderItsLabel() throws Exception {
        tap(openQuotes(), 0);
        // The assertion that the third entry (index 2) reads "Symbol info" makes a reordered menu
        // fail with a clear message instead of opening another screen.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Symbol info", menu.getListView().getAdapter().getItem(2));
        shadowOf(menu).clickOnItem(2);
        idle(500);

        assertTrue(fragmentIn(R.id.content) instanceof SymbolInfoFragment);
        String info = "";
        // The info view fills asynchronously, so this polls up to 30 times, sleeping 20 ms and
        // idling each pass, and stops once the text is non-empty.
        for (int i = 0; i < 30 && info.isEmpty(); i++) {
            Thread.sleep(20);
            idle(100);
            info = texts(activity.findViewById(R.id.info));
        }
        // Each expected row is a label and its value, each ending in a newline as texts joins
        // them, so a value shown under the wrong label fails the contains check.
        for (String row : new String[] {"Spread\nFloating\n", "Digits\n5\n", "Stops levels\n10\n",
                "Contract size\n100000\n", "Calc mode\nForex\n", "Margin mode\nForex\n",
                "Pending orders good till cancelled\nYes\n", "Swap mode\nIn points\n",
                "Swap long\n-6.5\n", "Swap short\n1.2\n"})
            assertTrue(info, info.contains(row));
    }

    @Test
    public void addSymbolByBrowsingItsGroup() throws Exception {
        ExpandableListView groups = openAddSymbols();
        assertEquals("Forex\nCrosses\nMetals\nIndices\nEnergies\n", texts(groups));
        // With the five groups collapsed, tapping flat position 3 expands Indices, so its first
        // child sits at flat position 4 and must be DE40.
        tap(groups, 3);
        assertEquals("DE40", String.valueOf(groups.getItemAtPosition(4)));
        tap(groups, 4);

        // An added symbol leaves the group list and enters the terminal's selection; after going
        // back, the last quotes row must be DE40, so new symbols are appended.
        assertFalse(texts(groups).contains("DE40"));
        assertTrue(selected().contains("DE40"));
        activity.onBackPressed();
        idle(1000);
        ListView quotes = activity.findViewById(R.id.selected_list);
        assertEquals("DE40", ((SelectedRecord) quotes.getAdapter().getItem(quotes.getCount() - 1)).symbol);
    }

    @Test
    public void searchByNameAndAddFromTheResults() throws Exception {
        ExpandableListView groups = openAddSymbols();
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("silver", false);
        // The query is set without submitting, yet the list still filters, leaving only the Metals
        // group with XAGUSD and its description, so flat position 1 is the XAGUSD row.
        idle(1000);
        assertEquals("Metals\nXAGUSD\nSilver vs US Dollar\n", texts(groups));
        tap(groups, 1);
        assertTrue(selected().contains("XAGUSD"));
    }

    @Test
    public void systemSearchListsMatchesAndAddsTheTappedOne() throws Exception {
        openAddSymbols();
        // onSearchRequested must return true; the ACTION_SEARCH intent then delivers the query
        // "jpy" as the system would and switches the content to SymbolsFragment.
        assertTrue(activity.onSearchRequested());
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "jpy"));
        idle(1000);

        assertTrue(fragmentIn(R.id.content) instanceof SymbolsFragment);
        ListView results = activity.findViewById(R.id.symbols_list);
        assertEquals("EURJPY\nEuro vs Japanese Yen\nGBPJPY\nGreat Britain Pound vs Japanese Yen\n"
                + "AUDJPY\nAustralian Dollar vs Japanese Yen\n", texts(results));
        // Each result shows a symbol and its description, so list position 1 is the second match,
        // GBPJPY, which leaves the results once it has been added.
        tap(results, 1);
        assertTrue(selected().contains("GBPJPY"));
        assertFalse(texts(results).contains("GBPJPY"));
    }
}
