package com.raldavo.serformance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.charts.ChartsFragment;
import com.raldavo.serformance.ui.selected.SelectedFragment;
import com.raldavo.serformance.ui.trade.TradeFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start on a 10-inch tablet. The tablet mode is fixed when the process starts (the screens
 * take their panes then), so this class runs in a Robolectric sandbox of its own, as a process of
 * its own: the graphics mode is part of a sandbox's key.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class MainActivityTabletTest extends AppTestBase {
    @Test
    public void launchShowsThreePanesAndTheMenuList() {
        start();
        assertTrue(DisplayUtils.isTablet());
        assertTrue(fragmentIn(R.id.content) instanceof SelectedFragment);
        assertTrue(fragmentIn(R.id.content_right) instanceof ChartsFragment);
        assertTrue(fragmentIn(R.id.content_bottom) instanceof TradeFragment);

        // The menu list leaves out what the panes, the tabs and its footer show.
        for (MainScreen shown : new MainScreen[] {MainScreen.CHART, MainScreen.TRADE, MainScreen.HISTORY,
                MainScreen.JOURNAL, MainScreen.SETTINGS, MainScreen.ABOUT})
            assertEquals(-1, activity.menuAdapter.getPosition(shown));
        assertEquals(activity.getString(R.string.menu_settings),
                ((android.widget.TextView) activity.drawerList.findViewById(R.id.settings)).getText().toString());
    }

    private static void touch(View handle, int action, float y) {
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0));
    }

    @Test
    public void aTapRestoresTheTopPaneAfterItWasDraggedToTheBottom() throws Exception {
        start();
        View top = activity.findViewById(R.id.wide_top);
        View handle = activity.findViewById(R.id.bottom_hide);
        int height = top.getHeight();
        touch(handle, MotionEvent.ACTION_DOWN, height);
        touch(handle, MotionEvent.ACTION_MOVE, 10000);
        Thread.sleep(250);
        touch(handle, MotionEvent.ACTION_UP, 10000);
        idle(500);
        assertTrue(top.getHeight() > height);

        touch(handle, MotionEvent.ACTION_DOWN, 0);
        touch(handle, MotionEvent.ACTION_UP, 0);
        idle(500);
        assertEquals(height, top.getHeight());
    }
}
