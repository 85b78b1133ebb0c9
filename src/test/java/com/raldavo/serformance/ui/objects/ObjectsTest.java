/*
 * Robolectric tests that put graphical objects on the chart with simulated touches and menu taps,
 * then check the outcome on screen and in the Terminal singleton's object list. Each test first
 * calls openChart, which connects, opens the chart and keeps the Terminal that objects() reads.
 * openObjects opens the chart's ring menu, and draw picks a type on the Add object screen and
 * drags it onto the chart. The touch helpers give every event of one gesture the same down time
 * and run the main looper between events, so the chart's gesture timers fire. The tests cover
 * drawing, the objects list, editing properties and levels, name clashes, deleting and the
 * 512-object limit.
 */
package com.raldavo.serformance.ui.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ObjectInfo;
import com.raldavo.serformance.types.ObjectInfoLight;
import com.raldavo.serformance.ui.charts.ChartTest;
import com.raldavo.serformance.ui.charts.ChartsFragment;
import com.raldavo.serformance.ui.indicators.view.ColorsPallet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Graphical objects: drawn on the chart, listed, edited with their levels and deleted. */
public class ObjectsTest extends AppTestBase {
    /**
     * Set only by openChart, and objects() dereferences it, so openChart must run before any check
     * that reads the terminal's objects.
     */
    private Terminal terminal;

    /**
     * Returns the view that the chart screen puts first in its container, after connecting and
     * opening the chart from the main menu.
     */
    private View openChart() throws InterruptedException {
        startConnected();
        terminal = Terminal.getInstance();
        openFromMenu(MainScreen.CHART);
        return chart();
    }

    /**
     * Looked up on every call rather than cached, so it returns whichever view sits first in the
     * container at that moment.
     */
    private View chart() {
        return ((ViewGroup) activity.findViewById(R.id.chart_container)).getChildAt(0);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        // The event time is the current uptime and the meta state is 0; the shared down time ties
        // this event to the gesture's ACTION_DOWN.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event comes from the pool that obtain draws on, so it is handed back once the view
        // has handled it.
        event.recycle();
    }

    /**
     * Sends down, four moves at quarter steps and up. From (60,100) to (200,220) the moves land at
     * (95,130), (130,160), (165,190) and (200,220), with 50 ms of looper time between them.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            touch(view, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        touch(view, down, MotionEvent.ACTION_UP, x1, y1);
        // Half a second of looper time lets the chart finish handling the gesture before the
        // caller asserts.
        idle(500);
    }

    /**
     * Holds still for a second of looper time between down and up, so the view sees a long press
     * rather than a tap.
     */
    private static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        idle(1000);
        touch(view, down, MotionEvent.ACTION_UP, x, y);
        idle(300);
    }

    /** The Objects item of the ring menu a tap on the chart opens. */
    private void openObjects() {
        // With no objects on the chart this item leads to the Add object screen, which draw
        // asserts. Once objects exist it leads to the objects list, where the add_object menu item
        // reaches the Add screen.
        ChartTest.tapRingMenu(chart(), 2);
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        // performItemClick takes a flat list position, so the group and child are packed first and
        // then mapped to the row they occupy among the expanded groups.
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        idle(500);
    }

    /** Picks a type from its group on the Add object screen and draws it from (x0, y0) to (x1, y1). */
    private void draw(int group, int type, float x0, float y0, float x1, float y1) {
        // The Add screen must be showing before the pick. After the pick the app is back on the
        // chart with the type armed, so the drag that follows draws the object.
        assertTrue(fragmentIn(R.id.content) instanceof ObjectAddFragment);
        clickChild(activity.findViewById(R.id.properties), group, type);
        assertTrue(fragmentIn(R.id.content) instanceof ChartsFragment);
        drag(chart(), x0, y0, x1, y1);
    }

    /**
     * Reads the objects from the terminal, not from the UI, in the terminal's order. The assert
     * fails if the terminal call reports failure.
     */
    private List<String> objects() {
        List<ObjectInfoLight> list = new ArrayList<>();
        assertTrue(terminal.objectsInfoGet(list));
        List<String> names = new ArrayList<>();
        for (ObjectInfoLight object : list)
            names.add(object.name);
        return names;
    }

    private void openFromList(int position) {
        ListView list = activity.findViewById(R.id.params_list);
        // getView builds a fresh row to act as the clicked view, and the position doubles as the
        // item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(500);
        assertTrue(fragmentIn(R.id.content) instanceof ObjectInfoFragment);
    }

    /**
     * Joins each row's level text with a trailing '|', so levels 0.0 and 0.5 give "0.0|0.5|". Rows
     * without a level field are skipped, which is why another test subtracts one from the child
     * count.
     */
    private static String levels(ViewGroup rows) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            EditText level = rows.getChildAt(i).findViewById(R.id.level);
            if (level != null)
                sb.append(level.getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void objectOfATypePickedFromItsGroupIsDrawnWithTheFinger() throws Exception {
        openChart();
        openObjects();
        String types = texts(activity.findViewById(R.id.content));
        // The type list starts with the LINES group header and its three types, so child 2 of
        // group 0 is Trendline.
        assertTrue(types, types.startsWith("LINES\nVertical line\nHorizontal line\nTrendline\n"));
        clickChild(activity.findViewById(R.id.properties), 0, 2);
        // Picking a type sets the terminal's cursor mode to 1000 and shows the current-object
        // icon. Finishing the drag resets the mode to 0 and hides the icon.
        assertEquals(1000, terminal.historyChartCursorMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_current_object).getVisibility());

        drag(chart(), 60, 100, 200, 220);
        // The name is the type name followed by a running number.
        assertEquals(List.of("Trendline 1"), objects());
        assertEquals(0, terminal.historyChartCursorMode());
        assertEquals(View.GONE, activity.findViewById(R.id.icon_current_object).getVisibility());
    }

    @Test
    public void objectsListShowsTheChartsObjects() throws Exception {
        openChart();
        openObjects();
        draw(0, 2, 60, 100, 200, 220);
        openObjects();
        tapMenuItem(R.id.add_object);
        draw(0, 1, 100, 50, 100, 50);

        openObjects();
        assertTrue(fragmentIn(R.id.content) instanceof ObjectsFragment);
        // Each list row shows the object's name and then its type label.
        assertEquals("Trendline 1\nTrendline\nHorizontal Line 2\nHorizontal line\n",
                texts(activity.findViewById(R.id.params_list)));
    }

    @Test
    public void objectPropertiesAreEditedFromTheChart() throws Exception {
        openChart();
        openObjects();
        draw(0, 2, 60, 100, 200, 220);
        // A long press on the trendline's start point selects it and opens an action mode that
        // offers edit.
        longPress(chart(), 60, 100);
        activity.findViewById(R.id.action_mode_edit).performClick();
        idle(500);
        assertTrue(fragmentIn(R.id.content) instanceof ObjectInfoFragment);
        ViewGroup properties = activity.findViewById(R.id.properties);

        ((EditText) properties.findViewById(R.id.param_value)).setText("Support");
        properties.findViewById(R.id.param_line).performClick();
        idle(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        ColorsPallet pallet = find(picker.getWindow().getDecorView(), ColorsPallet.class);
        // Treats the palette as a grid of 6 columns by 10 rows. The tap goes to the centre of the
        // cell in column 2, row 1 (both counted from 0); on a 240 by 300 palette that is (100,
        // 45).
        float cellWidth = pallet.getWidth() / 6f, cellHeight = pallet.getHeight() / 10f;
        long down = SystemClock.uptimeMillis();
        touch(pallet, down, MotionEvent.ACTION_DOWN, cellWidth * 2.5f, cellHeight * 1.5f);
        touch(pallet, down, MotionEvent.ACTION_UP, cellWidth * 2.5f, cellHeight * 1.5f);
        idle(300);
        Spinner width = null;
        // The width spinner is the param_value of the row that also holds param_line. The loop
        // keeps the last such row, and selection 2 is saved as width 3.
        for (int i = 0; i < properties.getChildCount(); i++)
            if (properties.getChildAt(i).findViewById(R.id.param_line) != null)
                width = properties.getChildAt(i).findViewById(R.id.param_value);
        width.setSelection(2);
        idle(300);

        View timeFrames = null;
        for (int i = 0; i < properties.getChildCount(); i++)
            if (texts(properties.getChildAt(i)).startsWith("Time frames"))
                timeFrames = properties.getChildAt(i);
        timeFrames.performClick();
        idle(300);
        AlertDialog frames = ShadowAlertDialog.getLatestAlertDialog();
        // Toggles every item except index 4. The assertions that follow show that only H1 is left
        // ticked, which saves as periods {60}.
        for (int i : new int[] {0, 1, 2, 3, 5, 6, 7, 8})
            shadowOf(frames).clickOnItem(i);
        frames.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(texts(properties).contains("Time frames\nH1\n"));

        tapMenuItem(R.id.menu_done);
        ObjectInfo saved = terminal.objectInfoGet("Support");
        assertNotNull(saved);
        assertEquals(0xFFFF4020, saved.color);
        assertEquals(3, saved.width);
        assertArrayEquals(new int[] {60}, saved.periods);

        // After switching the chart to another period, the H1-only object is no longer returned,
        // so objectsInfoGet lists only objects shown on the current period.
        assertTrue(terminal.historyChartPeriod(1440));
        assertEquals(List.of(), objects());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aNameAnotherObjectHasIsNotSaved() throws Exception {
        openChart();
        openObjects();
        draw(0, 2, 60, 100, 200, 220);
        openObjects();
        tapMenuItem(R.id.add_object);
        draw(0, 1, 100, 50, 100, 50);
        openObjects();
        openFromList(0);
        ((EditText) activity.findViewById(R.id.properties).findViewById(R.id.param_value)).setText("Horizontal Line 2");
        tapMenuItem(R.id.menu_done);
        assertTrue(fragmentIn(R.id.content) instanceof ObjectInfoFragment);
        assertEquals(List.of("Trendline 1", "Horizontal Line 2"), objects());
    }

    @Test
    public void objectLevelsAreAddedDeletedAndReset() throws Exception {
        openChart();
        openObjects();
        // Child 0 of group 3 draws an object that gets the name "Fibo 1" and nine default levels.
        draw(3, 0, 60, 100, 200, 220);
        openObjects();
        openFromList(0);
        ViewGroup properties = activity.findViewById(R.id.properties);
        // The levels entry is the last row among the object's properties.
        View levelsRow = properties.getChildAt(properties.getChildCount() - 1);
        levelsRow.performClick();
        idle(500);
        assertTrue(fragmentIn(R.id.content) instanceof ObjectLevelsFragment);
        ViewGroup rows = activity.findViewById(R.id.levels);
        assertEquals("0.0|0.236|0.382|0.5|0.618|1.0|1.618|2.618|4.236|", levels(rows));

        tapMenuItem(R.id.menu_add_level);
        // Adding a level gives ten level rows plus the one child that has no level field.
        assertEquals(10, rows.getChildCount() - 1);
        tapMenuItem(R.id.menu_action_delete);
        // In delete mode, checking rows 5 to 9 marks the last five levels. Closing the action mode
        // removes them.
        for (int i = 5; i < 10; i++)
            rows.getChildAt(i).findViewById(R.id.check).performClick();
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(300);
        assertEquals("0.0|0.236|0.382|0.5|0.618|", levels(rows));
        ((EditText) rows.getChildAt(4).findViewById(R.id.level)).setText("0.65");

        // Back returns from the levels screen to the info screen, and Done there saves the levels
        // that were edited.
        activity.onBackPressed();
        idle(500);
        tapMenuItem(R.id.menu_done);
        List<ObjectInfo.Level> saved = terminal.objectInfoGet("Fibo 1").levels;
        assertEquals(5, saved.size());
        assertEquals(0.65, saved.get(4).level, 0);

        assertTrue(fragmentIn(R.id.content) instanceof ObjectsFragment);
        openFromList(0);
        properties = activity.findViewById(R.id.properties);
        properties.getChildAt(properties.getChildCount() - 1).performClick();
        idle(500);
        activity.findViewById(R.id.reset).performClick();
        // Reset brings back the nine default levels. split drops the trailing empty string, so the
        // count equals the number of levels.
        assertEquals(9, levels(activity.findViewById(R.id.levels)).split("\\|").length);
    }

    @Test
    public void objectsAreDeletedFromTheChartAndFromTheList() throws Exception {
        openChart();
        openObjects();
        draw(0, 2, 60, 100, 200, 220);
        openObjects();
        tapMenuItem(R.id.add_object);
        draw(0, 1, 100, 50, 100, 50);
        openObjects();
        tapMenuItem(R.id.add_object);
        draw(0, 0, 250, 100, 250, 100);

        // The long press at the trendline's start selects only that object, so delete removes the
        // trendline and keeps the other two.
        longPress(chart(), 60, 100);
        activity.findViewById(R.id.menu_action_delete).performClick();
        idle(300);
        assertEquals(List.of("Horizontal Line 2", "Vertical Line 3"), objects());

        openObjects();
        tapMenuItem(R.id.menu_action_delete);
        ListView list = activity.findViewById(R.id.params_list);
        // In delete mode a tap on row 0 marks that object, and closing the action mode deletes it.
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(500);
        assertEquals(List.of("Vertical Line 3"), objects());
        assertEquals("Vertical Line 3\nVertical line\n", texts(list));

        tapMenuItem(R.id.menu_action_delete);
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(500);
        assertEquals(List.of(), objects());
        // Deleting the last object closes the emptied list and returns to the chart.
        assertTrue("the emptied list closes", fragmentIn(R.id.content) instanceof ChartsFragment);
    }

    @Test
    public void pastTheObjectLimitTheChartSaysSo() throws Exception {
        View chart = openChart();
        // Creates objects straight through the terminal without touches. Each pass selects type 1,
        // arms cursor mode 1000 and presses and releases at (10, i), so 512 objects exist after
        // the loop.
        for (int i = 0; i < 512; i++) {
            terminal.objectSelect(1);
            terminal.historyChartCursorMode(1000);
            terminal.historyChartPointerDown(10, i);
            terminal.historyChartPointerUp(10, i);
        }
        idle(500);
        openObjects();
        tapMenuItem(R.id.add_object);
        clickChild(activity.findViewById(R.id.properties), 0, 0);
        drag(chart(), 100, 100, 100, 100);
        assertEquals("A chart holds no more than 512 objects", ShadowToast.getTextOfLatestToast());
        assertEquals(512, objects().size());
        assertEquals(0, terminal.historyChartCursorMode());
        assertNull(terminal.objectInfoGet("Vertical Line 513"));
        assertNotNull(chart);
    }
}
