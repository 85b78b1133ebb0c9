/*
 * Drives the chart's indicator screens and checks both what they show and what the terminal
 * stores. openChart connects and shows the chart; openIndicators taps the menu item that opens
 * either the indicators to add or, once one exists, the list of chart windows. Indicators are
 * added and edited through the UI and verified through historyChartWindows and
 * historyIndicatorInfo. openChart must run first in each test, because it sets the terminal field
 * the helpers use.
 */
package com.raldavo.serformance.ui.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ChartWindowInfo;
import com.raldavo.serformance.types.IndicatorInfo;
import com.raldavo.serformance.ui.charts.ChartWindowsFragment;
import com.raldavo.serformance.ui.charts.ChartsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Indicators on the chart: the windows list, adding by group, parameters, levels and deleting. */
public class IndicatorsTest extends AppTestBase {
    /**
     * Set by openChart and null before it runs.
     */
    private Terminal terminal;

    private void openChart() throws InterruptedException {
        startConnected();
        terminal = Terminal.getInstance();
        openFromMenu(MainScreen.CHART);
    }

    /** The chart's Indicators menu item; with no indicator yet it opens the indicators to add. */
    private void openIndicators() {
        tapMenuItem(R.id.menu_indicators);
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        // The group and child are packed into one position and converted to the list's flat
        // position, which counts the group headers and their visible children.
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        idle(500);
    }

    /** Taps an indicator of a group in the indicators list and saves its parameters as they are. */
    private void add(int group, int child) {
        clickChild(activity.findViewById(R.id.list), group, child);
        // Confirms the parameters screen opened before Done saves the defaults.
        assertTrue(fragmentIn(R.id.content) instanceof IndicatorParamsFragment);
        tapMenuItem(R.id.menu_done);
    }

    private List<String> windows() {
        List<ChartWindowInfo> windows = new ArrayList<>();
        assertTrue(terminal.historyChartWindows(windows));
        List<String> names = new ArrayList<>();
        for (ChartWindowInfo window : windows) {
            StringBuilder sb = new StringBuilder();
            // Item 0 of the main window is its symbol, so that window reads, for example, "EURUSD,
            // Moving Average".
            for (int i = 0; i < window.getCount(); i++)
                sb.append(i == 0 ? "" : ", ").append(window.getItem(i));
            names.add(sb.toString());
        }
        return names;
    }

    /** The text field of row n of the parameters screen (row 0 is its header). */
    private EditText field(int row) {
        ListView params = activity.findViewById(R.id.params_list);
        return params.getAdapter().getView(row, null, params).findViewById(R.id.param_value);
    }

    private IndicatorInfo stored(int window, int index) {
        IndicatorInfo info = new IndicatorInfo();
        // Fails when the window and index hold no indicator.
        assertTrue(terminal.historyIndicatorInfo(window, index, info));
        return info;
    }

    private static String levels(ViewGroup rows) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            EditText level = rows.getChildAt(i).findViewById(R.id.level);
            // Rows without a level field are skipped, and each level is followed by '|'.
            if (level != null)
                sb.append(level.getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void indicatorsAreAddedFromTheirGroup() throws Exception {
        openChart();
        openIndicators();
        assertTrue(fragmentIn(R.id.content) instanceof IndicatorsFragment);
        String list = texts(activity.findViewById(R.id.list));
        // The list text is passed as the message so a failure shows it.
        assertTrue(list, list.startsWith("Trend\nMoving Average\nBollinger Bands\n"));

        // Group 0, child 1 is Bollinger Bands under Trend.
        clickChild(activity.findViewById(R.id.list), 0, 1);
        assertTrue(texts(activity.getToolbar()).contains("Bollinger Bands"));
        // Row 1 shows the default first parameter, 20.
        assertEquals("20", field(1).getText().toString());
        tapMenuItem(R.id.menu_done);
        assertTrue(fragmentIn(R.id.content) instanceof ChartsFragment);
        assertEquals(List.of("EURUSD, Bollinger Bands"), windows());
    }

    @Test
    public void windowsListShowsEachWindowWithItsIndicators() throws Exception {
        openChart();
        openIndicators();
        add(0, 0);
        openIndicators();
        assertTrue(fragmentIn(R.id.content) instanceof ChartWindowsFragment);
        activity.findViewById(R.id.add_indicator).performClick();
        idle(500);
        // Group 1, child 9 is Relative Strength Index, which lands in a window of its own.
        add(1, 9);
        assertEquals(List.of("EURUSD, Moving Average", "Relative Strength Index"), windows());

        openIndicators();
        assertEquals("MAIN CHART\nMoving Average\nINDICATOR WINDOW 1\nRelative Strength Index\n",
                texts(activity.findViewById(R.id.chart_windows)));
    }

    @Test
    public void aFullWindowOrChartRefusesAnotherIndicator() throws Exception {
        openChart();
        // 31 Moving Averages fill the main window. Then 15 Momentum indicators bring the chart to
        // the 16-window limit named by the toast below; each create is asserted to return 0 before
        // its add.
        for (int i = 0; i < 31; i++) {
            assertEquals(0, terminal.historyIndicatorCreate(0, "Moving Average"));
            terminal.historyIndicatorAdd(false);
        }
        for (int i = 0; i < 15; i++) {
            assertEquals(0, terminal.historyIndicatorCreate(0, "Momentum"));
            terminal.historyIndicatorAdd(false);
        }
        openIndicators();
        activity.findViewById(R.id.add_indicator).performClick();
        idle(500);
        // Another Moving Average in the main window exceeds its 31 indicators.
        clickChild(activity.findViewById(R.id.list), 0, 0);
        assertEquals("A window holds no more than 31 indicators", ShadowToast.getTextOfLatestToast());
        // Relative Strength Index would need a seventeenth window, so it is refused too.
        clickChild(activity.findViewById(R.id.list), 1, 9);
        assertEquals("A chart holds no more than 16 windows", ShadowToast.getTextOfLatestToast());
        // Refused additions leave the user on the list to add from.
        assertTrue(fragmentIn(R.id.content) instanceof IndicatorsFragment);
    }

    @Test
    public void parametersAreSavedAndResetToTheDefaults() throws Exception {
        openChart();
        openIndicators();
        add(0, 0);
        openIndicators();
        clickChild(activity.findViewById(R.id.chart_windows), 0, 0);
        field(1).setText("21");
        field(2).setText("3");
        tapMenuItem(R.id.menu_done);
        // Index 1 is the first indicator, because index 0 of the main window is its symbol.
        // ByteBuffer reads big-endian, so the first parameter is the int at byte 0 and the second
        // the int at byte 4.
        ByteBuffer data = ByteBuffer.wrap(stored(0, 1).data);
        assertEquals(21, data.getInt(0));
        assertEquals(3, data.getInt(4));

        openIndicators();
        clickChild(activity.findViewById(R.id.chart_windows), 0, 0);
        assertEquals("21", field(1).getText().toString());
        // Reset only fills the fields with the defaults 14 and 0; Done below stores them.
        activity.findViewById(R.id.reset).performClick();
        assertEquals("14", field(1).getText().toString());
        assertEquals("0", field(2).getText().toString());
        tapMenuItem(R.id.menu_done);
        assertEquals(14, ByteBuffer.wrap(stored(0, 1).data).getInt(0));
    }

    @Test
    public void levelsAreAddedDeletedAndReset() throws Exception {
        openChart();
        openIndicators();
        clickChild(activity.findViewById(R.id.list), 1, 9);
        ListView params = activity.findViewById(R.id.params_list);
        // The Levels row is the last row of the parameters list.
        View levelsRow = params.getAdapter().getView(params.getCount() - 1, null, params);
        assertEquals("Levels\n30, 70\n", texts(levelsRow));
        levelsRow.performClick();
        idle(500);
        ViewGroup rows = activity.findViewById(R.id.levels);
        assertEquals("30|70|", levels(rows));

        tapMenuItem(R.id.menu_add_level);
        // A new level starts at 0 and is appended at the end.
        assertEquals("30|70|0|", levels(rows));
        tapMenuItem(R.id.menu_action_delete);
        rows.getChildAt(0).findViewById(R.id.check).performClick();
        // Closing the action mode deletes the rows marked while it was active, here the first
        // level, 30.
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(300);
        assertEquals("70|0|", levels(rows));
        activity.findViewById(R.id.reset).performClick();
        assertEquals("30|70|", levels(rows));

        ((EditText) rows.getChildAt(1).findViewById(R.id.level)).setText("75");
        // Back leaves the levels editor for the parameters screen with the edit kept; Done then
        // saves it.
        activity.onBackPressed();
        idle(500);
        tapMenuItem(R.id.menu_done);
        // Window 1 holds Relative Strength Index at index 0, since windows() shows no symbol item
        // there.
        List<IndicatorInfo.LevelInfo> stored = stored(1, 0).levels;
        assertEquals(2, stored.size());
        assertEquals(75, stored.get(1).level, 0);
    }

    @Test
    public void indicatorsAreDeletedAndTheLastOneClosesTheList() throws Exception {
        openChart();
        openIndicators();
        add(0, 0);
        openIndicators();
        activity.findViewById(R.id.add_indicator).performClick();
        idle(500);
        add(1, 9);

        openIndicators();
        tapMenuItem(R.id.menu_action_delete);
        ExpandableListView list = activity.findViewById(R.id.chart_windows);
        // In delete mode a tap marks the child instead of opening its parameters.
        clickChild(list, 0, 0);
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(500);
        // The main window keeps its symbol item after its only indicator is deleted.
        assertEquals(List.of("EURUSD", "Relative Strength Index"), windows());
        assertFalse(texts(list).contains("Moving Average"));

        tapMenuItem(R.id.menu_action_delete);
        clickChild(list, 1, 0);
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(500);
        assertEquals(List.of("EURUSD"), windows());
        // Deleting the last indicator leaves the lists and goes back to the chart.
        assertTrue(fragmentIn(R.id.content) instanceof ChartsFragment);
    }
}
