/*
 * Robolectric tests of the chart screen. Each test opens the chart through openChart, which
 * connects, picks the chart from the main menu and returns the chart view. The tests then drive it
 * with built MotionEvents, menu items, popup rows and toolbar list clicks. Results are read from
 * the info line, the loading text, view visibility, Terminal's chart state and, by reflection, the
 * engine's scroll shift. Touch helpers stamp events with SystemClock.uptimeMillis and move the
 * main looper's clock between them. Gesture speed, long-press timeouts and self-hiding panels
 * therefore depend on the advance and idle calls in between.
 */
package com.raldavo.serformance.ui.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.trade.OrderFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import engine.Market;

/** The chart screen: reached from the drawer, driven by its menus, its ring menu and touches. */
public class ChartTest extends AppTestBase {
    /**
     * Set by openChart once the app is connected; tests read the chart's scale, bar mode and
     * cursor mode from it.
     */
    private Terminal terminal;

    /**
     * Fails unless the main content is a ChartsFragment. The returned chart view is the first
     * child of chart_container, so it is null if the container is empty.
     */
    private View openChart() throws InterruptedException {
        startConnected();
        openFromMenu(MainScreen.CHART);
        terminal = Terminal.getInstance();
        assertTrue(fragmentIn(R.id.content) instanceof ChartsFragment);
        return ((ViewGroup) activity.findViewById(R.id.chart_container)).getChildAt(0);
    }

    /**
     * The chart's caption of symbol and period, e.g. "EURUSD, H1" right after opening.
     */
    private String info() {
        return ((TextView) activity.findViewById(R.id.chart_info)).getText().toString();
    }

    /**
     * The tests expect this text visible just after a period change or a refresh, and gone a
     * second of looper time later.
     */
    private boolean loadingShown() {
        return activity.findViewById(R.id.loading_text).getVisibility() == View.VISIBLE;
    }

    /** The chart's scroll position, in bars from the last one, as the engine keeps it. */
    private static float shift() {
        // Calls Market's static chart() by reflection and reads the field shift of the object it
        // returns; getField's result type is taken from this method's float return.
        return ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(Market.class, "chart"), "shift");
    }

    /**
     * Moves Robolectric's main-looper clock forward and runs the tasks due by then;
     * SystemClock.uptimeMillis reports the advanced time afterwards.
     */
    private static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // A single-pointer event with meta state 0. downTime stays that of the gesture's
        // ACTION_DOWN while the event time is now, so the time between events is what advance
        // added.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled at once, so the view must not keep the event after dispatch returns.
        event.recycle();
    }

    /** A finger moved from x0 to x1 in five steps, stepMillis apart. */
    private static void swipe(View view, float x0, float x1, long stepMillis) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x0, 150);
        // Five evenly spaced moves; from 60 to 160 the finger passes 80, 100, 120, 140 and 160. A
        // stepMillis of 200 makes a slow drag, 10 a fast one the chart keeps scrolling as a fling.
        for (int i = 1; i <= 5; i++) {
            advance(stepMillis);
            touch(view, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, 150);
        }
        advance(stepMillis);
        touch(view, down, MotionEvent.ACTION_UP, x1, 150);
        // A second of looper time lets a fling run out before the shift is read.
        idle(1000);
    }

    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        // Held only 50 ms, far short of a long press; the 500 ms after the release let the tap's
        // handlers run.
        advance(50);
        touch(view, down, MotionEvent.ACTION_UP, x, y);
        idle(500);
    }

    private static MotionEvent twoFingers(long down, int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The two pointers sit span apart around x 160: a span of 200 puts pointer 0 at 60 and
            // pointer 1 at 260.
            coords[i].x = 160 + (i == 0 ? -span : span) / 2;
            coords[i].y = 150;
        }
        // Pointer count 2 with ids 0 and 1. Meta state, button state, device, edge flags, source
        // and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers moved apart (or together) from one span to another. */
    private static void pinch(View view, float from, float to) {
        long down = SystemClock.uptimeMillis();
        // The first finger lands where pointer 0 of twoFingers(from) will be, so the gesture
        // starts without a jump.
        touch(view, down, MotionEvent.ACTION_DOWN, 160 - from / 2, 150);
        // ACTION_POINTER_DOWN with pointer index 1 encoded above ACTION_POINTER_INDEX_SHIFT: the
        // second finger joins.
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        // The span changes in five steps; from 200 to 300 it is 220, 240, 260, 280 and 300.
        for (int i = 1; i <= 5; i++) {
            advance(20);
            view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5));
        }
        // The second finger lifts first. The first then lifts at 160 - to/2, the last x of pointer
        // 0.
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to));
        touch(view, down, MotionEvent.ACTION_UP, 160 - to / 2, 150);
        idle(500);
    }

    /** Picks a row of the drop-down list the last menu tap opened. */
    private static void pickFromPopup(String label) {
        // The most recent PopupWindow the application shadow has seen, so this must follow the
        // menu tap that opened it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh by the adapter and matched on its trimmed text. The click
            // passes no view, only the position and id.
            if (texts(list.getAdapter().getView(i, null, list)).trim().equals(label)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(label + " not in the list");
    }

    /** Taps slot n of the ring menu a tap on the chart opens (0 indicators, 1 cross, 2 objects, 3 M1 ... 11 MN). */
    public static void tapRingMenu(View chart, int slot) {
        // Tapping the chart opens the ring, which then is the latest popup.
        tap(chart, 160, 160);
        View ring = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(ring.isShown());
        // Slots are 30 degrees apart. The angle runs clockwise from straight up, since x adds sin
        // and y subtracts cos. Slot 9 gives 75 degrees, right of the centre and a little above it.
        // Slot 0 gives -195, just below the centre and slightly right.
        double angle = Math.toRadians(30 * slot - 195);
        // 95 dp turned into pixels with the ring's display density.
        float radius = 95 * ring.getResources().getDisplayMetrics().density;
        float x = (float) (ring.getWidth() / 2 + radius * Math.sin(angle));
        float y = (float) (ring.getHeight() / 2 - radius * Math.cos(angle));
        tap(ring, x, y);
    }

    @Test
    public void chartOfTheCurrentSymbolShowsItsInfoLine() throws Exception {
        View chart = openChart();
        assertNotNull(chart);
        // A fresh connection opens the chart on EURUSD, H1 with its history already in.
        assertEquals("EURUSD, H1", info());
        assertFalse(loadingShown());
        assertTrue(texts(activity.findViewById(R.id.chart_buttons)).contains("New order"));
    }

    @Test
    public void dragFlingAndPinchScrollAndZoomTheChart() throws Exception {
        View chart = openChart();
        // A 100 px drag spread over a second of moves, too slow to fling.
        swipe(chart, 60, 160, 200);
        assertEquals("100 px over 4 px bars", 25, shift(), 1);

        // The same 100 px drag in steps of 10 ms leaves a velocity, so the chart scrolls well past
        // the 25 bars the drag alone gives.
        swipe(chart, 60, 160, 10);
        assertTrue("a fling scrolls on after the finger leaves: " + shift(), shift() > 60);

        // The scale starts at 2. A pinch out must raise it, and a pinch back in must lower it
        // again from there.
        assertEquals(2, terminal.historyChartScale());
        pinch(chart, 200, 300);
        int zoomedIn = terminal.historyChartScale();
        assertTrue("spreading two fingers widens the bars: " + zoomedIn, zoomedIn > 2);
        pinch(chart, 300, 200);
        assertTrue(terminal.historyChartScale() < zoomedIn);
    }

    @Test
    public void symbolMenuChangesTheChartSymbol() throws Exception {
        openChart();
        tapMenuItem(R.id.chart_symbol);
        pickFromPopup("USDJPY");
        idle(1000);
        assertEquals("USDJPY, H1", info());
    }

    @Test
    public void periodMenuAndRingMenuChangeThePeriod() throws Exception {
        View chart = openChart();
        tapMenuItem(R.id.chart_period);
        pickFromPopup("M15");
        // Runs only the tasks already due without moving the clock, so the state is caught before
        // the new history arrives.
        ShadowLooper.idleMainLooper();
        assertEquals("EURUSD, M15", info());
        assertTrue("the new period's history loads first", loadingShown());
        idle(1000);
        assertFalse(loadingShown());

        // Ring slot 9 picks D1.
        tapRingMenu(chart, 9);
        idle(1000);
        assertEquals("EURUSD, D1", info());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeShowsTheChartFullScreenWithPanelsOnTap() throws Exception {
        View chart = openChart();
        // In this landscape configuration the chart is full screen: toolbar and chart buttons are
        // hidden, and the panels stay hidden until a tap.
        assertFalse(activity.getToolbar().isBarVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.chart_buttons).getVisibility());
        View periods = activity.findViewById(R.id.period_list);
        assertEquals(View.GONE, periods.getVisibility());

        tap(chart, 300, 150);
        assertEquals(View.VISIBLE, periods.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_list).getVisibility());
        // Eight seconds of looper time with no touch hide the panels again.
        idle(8000);
        assertEquals("the panels hide by themselves", View.GONE, periods.getVisibility());

        tap(chart, 300, 150);
        ((ListView) periods).performItemClick(null, 6, 6);
        idle(1000);
        assertEquals("EURUSD, D1", info());
        assertEquals(View.GONE, periods.getVisibility());
    }

    @Test
    public void turnedToLandscapeTheChartFillsTheScreenAndBackInPortraitTheBarsReturn() throws Exception {
        openChart();
        // The leading + adds land to the current qualifiers instead of replacing them.
        turn("+land");
        // Looked up again after the turn, and measured against the decor view's full width and
        // height.
        View chart = ((ViewGroup) activity.findViewById(R.id.chart_container)).getChildAt(0);
        View screen = activity.getWindow().getDecorView();
        assertFalse(activity.findViewById(R.id.tool_bar).isShown());
        assertEquals(screen.getWidth(), chart.getWidth());
        assertEquals(screen.getHeight(), chart.getHeight());

        turn("+port");
        // Each bar is named in the failure message by its resource entry name.
        for (int bar : new int[] {R.id.tool_bar, R.id.content, R.id.bottom_bar})
            assertTrue(activity.getResources().getResourceEntryName(bar), activity.findViewById(bar).isShown());
    }

    /** Turns the device; the activity takes the new orientation itself (its manifest entry). */
    private void turn(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        // Delivers the new configuration to the running activity without recreating it; the idle
        // lets the layout settle.
        controller.configurationChange();
        idle(1000);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void toolbarSwitchesBarsCandlesAndLine() throws Exception {
        View chart = openChart();
        // Bar mode starts at 1. The picks go 0, 2 and back to 1, each at toolbar row 4 + mode, so
        // rows 4, 6 and 5.
        assertEquals(1, terminal.historyChartMode());
        ListView toolbar = activity.findViewById(R.id.toolbar_list);
        for (int mode : new int[] {0, 2, 1}) {
            // The panels are brought up by a tap on the chart before every pick.
            tap(chart, 300, 150);
            toolbar.performItemClick(null, 4 + mode, 4 + mode);
            idle(300);
            assertEquals(mode, terminal.historyChartMode());
        }
    }

    @Test
    public void crossMenuTurnsTheCrosshairOnAndOff() throws Exception {
        openChart();
        tapMenuItem(R.id.menu_cross);
        // The same menu item toggles the cursor mode between 1 and 0.
        assertEquals(1, terminal.historyChartCursorMode());
        tapMenuItem(R.id.menu_cross);
        assertEquals(0, terminal.historyChartCursorMode());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void fullScreenCrosshairHasItsOwnOffButton() throws Exception {
        View chart = openChart();
        assertEquals(View.GONE, activity.findViewById(R.id.chart_button_cross_off).getVisibility());
        tap(chart, 300, 150);
        ((ListView) activity.findViewById(R.id.toolbar_list)).performItemClick(null, 3, 3);
        idle(300);
        assertEquals(1, terminal.historyChartCursorMode());
        View crossOff = activity.findViewById(R.id.chart_button_cross_off);
        assertEquals(View.VISIBLE, crossOff.getVisibility());
        // The cross-off button both clears the cursor mode and hides itself.
        crossOff.performClick();
        assertEquals(0, terminal.historyChartCursorMode());
        assertEquals(View.GONE, crossOff.getVisibility());
    }

    @Test
    public void longPressOnEmptyChartShowsCursorUntilTheNextTap() throws Exception {
        View chart = openChart();
        long down = SystemClock.uptimeMillis();
        // A press held for a full second of looper time and then released counts as a long press
        // and sets cursor mode 2000. An ordinary tap brings it back to 0.
        touch(chart, down, MotionEvent.ACTION_DOWN, 100, 100);
        idle(1000);
        touch(chart, down, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(2000, terminal.historyChartCursorMode());
        tap(chart, 100, 100);
        assertEquals(0, terminal.historyChartCursorMode());
    }

    @Test
    public void contextMenuRefreshReloadsTheHistory() throws Exception {
        View chart = openChart();
        // performLongClick returns true only when the long click was handled; here it opens a list
        // dialog.
        assertTrue(chart.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New order|Refresh|Indicators|", items(menu));
        // Item 1 is Refresh. It keeps the symbol and period but shows the loading text until the
        // history has been fetched again.
        shadowOf(menu).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(loadingShown());
        assertEquals("EURUSD, H1", info());
        idle(1000);
        assertFalse(loadingShown());
    }

    private static String items(AlertDialog dialog) {
        // Each adapter item's string form followed by a bar, so an empty list gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            sb.append(dialog.getListView().getAdapter().getItem(i)).append('|');
        return sb.toString();
    }

    @Test
    public void newOrderFromTheChartIsForItsSymbol() throws Exception {
        openChart();
        tapMenuItem(R.id.chart_symbol);
        // The chart was switched to GBPUSD first, so the order screen gets that symbol in its
        // arguments.
        pickFromPopup("GBPUSD");
        idle(1000);
        tapMenuItem(R.id.menu_new_order);
        OrderFragment order = fragmentIn(R.id.content);
        assertEquals("GBPUSD", order.getArguments().getString("symbol"));
    }

    @Test
    public void newOrderIsOffForASymbolThatCannotBeTraded() throws Exception {
        openChart();
        // USDX is added to the selected symbols through the terminal's string type, which is
        // released once selectedAdd has returned true.
        com.raldavo.serformance.tools.MQString name = new com.raldavo.serformance.tools.MQString();
        name.addString("USDX");
        assertTrue(terminal.selectedAdd(name));
        name.release();
        idle(500);
        tapMenuItem(R.id.chart_symbol);
        pickFromPopup("USDX");
        idle(1000);
        assertEquals("USDX, H1", info());
        // For a symbol that cannot be traded, the new-order menu item has no click listener and
        // the order button is disabled.
        assertFalse(activity.findViewById(R.id.menu_new_order).hasOnClickListeners());
        assertFalse(activity.findViewById(R.id.chart_button_order).isEnabled());
    }
}
