package com.raldavo.serformance;

import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.trade.RiskWarningDialog;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.MenuAdapter;

/**
 * Starts the app as Android does (the manifest's application, then the launcher activity through
 * the launcher intent) and reaches screens through the app's own menu.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the app on a device whose external storage is mounted. */
    protected MainActivity start(Intent intent) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(3000);
        // The first start's account is opened and connected on the engine's own threads: wait
        // (in real time, the simulated clock held) until it is, so what it shows comes now.
        for (int i = 0; i < 100 && !connected(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
            ShadowLooper.idleMainLooper();
        }
        idle(500);
        return activity;
    }

    private static boolean connected() {
        Terminal terminal = Terminal.getInstance();
        return terminal != null && terminal.networkConnectionState() == 3;
    }

    /**
     * Closes the activity after each test, as a user leaving the app does. The screens keep their
     * fragments (MainScreen) for the process's life, so a next start would otherwise find them
     * still added to this activity and could not show them.
     */
    @After
    public void closeActivity() {
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    /**
     * Starts the app and accepts the risk warning that its first connection (to the demo account
     * the first start opens) shows: a screen on a phone, a dialog of its own on a tablet.
     */
    protected MainActivity startConnected() throws InterruptedException {
        start();
        waitFor(() -> riskWarning() != null);
        View risk = riskWarning().getView();
        risk.findViewById(R.id.check).performClick();
        risk.findViewById(R.id.button_ok).performClick();
        idle(1000);
        return activity;
    }

    private Fragment riskWarning() {
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof RiskWarningDialog && f.getView() != null)
                return f;
        return null;
    }

    /**
     * Runs the main looper until the condition holds, giving the background threads a few real
     * milliseconds each step; fails when it does not hold within 100 steps.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper until the condition holds, as waitFor does, but does not fail when it
     * never holds (a caller may wait for a change that should not come), and then runs it 300 ms
     * more.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle(300);
    }

    /**
     * Runs the main looper (and its delayed work) for the given time, giving the app's background
     * threads (AsyncTasks, the engine's) a few real milliseconds each step to hand their results
     * on.
     */
    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Taps the menu item of the given screen in the drawer (phone) or the menu list (tablet). */
    protected void openFromMenu(MainScreen screen) {
        ListView list = activity.findViewById(R.id.left_drawer);
        if (list == null)
            list = activity.findViewById(R.id.menu_list);
        ListAdapter adapter = list.getAdapter();
        MenuAdapter menu = (MenuAdapter) (adapter instanceof android.widget.WrapperListAdapter
                ? ((android.widget.WrapperListAdapter) adapter).getWrappedAdapter() : adapter);
        int position = menu.getPosition(screen) + list.getHeaderViewsCount();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle(1000);
    }

    /**
     * Taps an item of the shown screen's options menu: its cell in the toolbar, or for an item
     * without an icon, its entry in the overflow cell's popup.
     */
    protected void tapMenuItem(int itemId) {
        View cell = activity.findViewById(itemId);
        if (cell == null) {
            activity.findViewById(R.id.menu_overflow).performClick();
            android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
            org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener()
                    .onMenuItemClick(popup.getMenu().findItem(itemId));
        } else {
            cell.performClick();
        }
        idle(500);
    }

    /** The fragment shown in the given container. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragmentIn(int containerId) {
        return (T) activity.getFragmentManager().findFragmentById(containerId);
    }

    /** Every visible text under the view, one per line. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
