package com.raldavo.serformance;

import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.MainActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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
        return activity;
    }

    /** Runs the main looper (and its delayed work) for the given time. */
    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Taps the menu item of the given screen in the drawer (phone) or the menu list (tablet). */
    protected void openFromMenu(MainScreen screen) {
        ListView list = activity.findViewById(R.id.left_drawer);
        ListAdapter adapter = list.getAdapter();
        MenuAdapter menu = (MenuAdapter) (adapter instanceof android.widget.WrapperListAdapter
                ? ((android.widget.WrapperListAdapter) adapter).getWrappedAdapter() : adapter);
        int position = menu.getPosition(screen) + list.getHeaderViewsCount();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle(1000);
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
