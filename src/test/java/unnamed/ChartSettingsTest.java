/*
 * Exercises the chart group of the settings list on a connected terminal. Each display option row
 * flips its Terminal flag, and the mode dialog picks chart mode 2. The colour screen applies a
 * whole scheme and then one palette colour. openSettings has to run before terminal is used,
 * because it connects and assigns that field, and the method references in the first test bind it
 * when the array is built. tap and the direct performItemClick calls are followed by idle(300), so
 * that the work a click posts lands before the asserts read Terminal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ChartColorInfo;
import com.raldavo.serformance.ui.indicators.view.ColorsPallet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Settings > Charts: the chart's display options and its colours. */
public class ChartSettingsTest extends AppTestBase {
    /**
     * Assigned by openSettings; it is null until that runs.
     */
    private Terminal terminal;

    private ExpandableListView openSettings() throws InterruptedException {
        startConnected();
        terminal = Terminal.getInstance();
        openFromMenu(MainScreen.SETTINGS);
        return activity.findViewById(R.id.settings_list);
    }

    private static void tap(ExpandableListView list, int group, int child) {
        // A child is addressed by its packed group/child position. getFlatListPosition turns that
        // into the flat row index that the adapter and performItemClick expect, and that index
        // counts the expanded group headers above the child.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle(300);
    }

    @Test
    public void chartOptionsSwitchTheChartsDisplay() throws Exception {
        ExpandableListView list = openSettings();
        // The order follows the rows of group 1 from child 1 on. Child 0 is the chart mode and
        // child 8 opens the colours, so reordering the rows breaks these index pairs.
        BooleanSupplier[] options = {terminal::historyChartOHLC, terminal::historyChartDataWindow,
            terminal::historyChartVolumes, terminal::historyChartTrade, terminal::historyChartObjShared,
            terminal::historyChartSeparator, terminal::historyChartAskLine};
        for (int i = 0; i < options.length; i++) {
            boolean before = options[i].getAsBoolean();
            tap(list, 1, i + 1);
            // The message names the row that failed, for example "option 3" for the volumes flag.
            assertEquals("option " + (i + 1), !before, options[i].getAsBoolean());
        }

        tap(list, 1, 0);
        // Item 2 of the mode dialog must leave historyChartMode at 2, the mode this test calls the
        // line chart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle(300);
        assertEquals("line chart", 2, terminal.historyChartMode());
    }

    @Test
    public void colourSchemeAndSingleColoursAreApplied() throws Exception {
        tap(openSettings(), 1, 8);
        assertTrue(fragmentIn(R.id.content) instanceof ChartColorSettingsFragment);
        ListView colors = activity.findViewById(R.id.colors_list);
        // Row 0 shows the scheme title and its current value, row 1 is Foreground and row 2 is
        // Grid; the clicks below rely on these positions.
        assertTrue(texts(colors).startsWith("Colour scheme\nYellow on black\nForeground\nGrid\n"));

        colors.performItemClick(null, 0, 0);
        AlertDialog schemes = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing scheme 2 sets the current type to 2, copies that scheme's default colours, and
        // relabels row 0 as "Black on white".
        shadowOf(schemes).clickOnItem(2);
        idle(300);
        ChartColorInfo current = terminal.historyChartGetCurrentColors();
        assertEquals(2, current.type);
        assertEquals(terminal.historyChartGetDefaultColors(2).grid, current.grid);
        assertTrue(texts(colors).startsWith("Colour scheme\nBlack on white\n"));

        // Row 2 is Grid, so the palette dialog opened here edits only the grid colour.
        colors.performItemClick(null, 2, 2);
        idle(300);
        ColorsPallet pallet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The point lies one twelfth across and one twentieth down the palette. The grid colour
        // asserted below is the one this test expects a tap there to give.
        float x = pallet.getWidth() / 12f, y = pallet.getHeight() / 20f;
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same spot and time make a tap the palette handles as a pick.
        pallet.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        pallet.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
        current = terminal.historyChartGetCurrentColors();
        assertEquals(-15329770, current.grid);
        assertNotEquals(current.grid, terminal.historyChartGetDefaultColors(2).grid);
        // Only the grid changed, so the foreground still holds scheme 2's default.
        assertEquals(terminal.historyChartGetDefaultColors(2).foreground, current.foreground);
    }

    /**
     * Searches the view tree depth first and returns the first ColorsPallet found, or null when
     * there is none.
     */
    private static ColorsPallet find(View view) {
        if (view instanceof ColorsPallet)
            return (ColorsPallet) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ColorsPallet found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
