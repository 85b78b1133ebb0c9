/*
 * Drives the settings screen of a started but unconnected app and checks that each row reaches its
 * stored setting. The groups must all be expanded, with titles in a fixed order. The order-sound,
 * news and tablet switches write their Settings keys and redraw their checkboxes. The chat
 * download dialog stores its choice and shows it as the row hint, and the About screen shows the
 * package version. row asks the adapter for a newly built view, so it reflects the current state;
 * tap clicks that view, then idles 200 ms so the change lands.
 */
package unnamed;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.terr.ChatFacade;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

    private ExpandableListView openSettings() {
        start();
        openFromMenu(MainScreen.SETTINGS);
        return activity.findViewById(R.id.settings_list);
    }

    /** The row of the setting as the list draws it. */
    private static View row(ExpandableListView list, int group, int child) {
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // With a null convertView the adapter builds the row again, so checked() reads the state
        // after a tap rather than an old view.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ExpandableListView list, int group, int child) {
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(row(list, group, child), position, 0);
        idle(200);
    }

    private static boolean checked(ExpandableListView list, int group, int child) {
        return ((CheckBox) row(list, group, child).findViewById(R.id.check)).isChecked();
    }

    @Test
    public void settingsShowEveryGroup() {
        ExpandableListView list = openSettings();

        StringBuilder titles = new StringBuilder();
        // Each header text is appended as drawn. Because expected adds a newline after every
        // title, the joined texts must match exactly, in this order and count.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            assertTrue(list.isGroupExpanded(g));
            titles.append(texts(list.getExpandableListAdapter().getGroupView(g, true, null, list)));
        }
        StringBuilder expected = new StringBuilder();
        // This order makes the groups 0 to 4, the indices the tests below use: 0 quotes, 2 push
        // notifications, 3 news, 4 interface.
        for (int title : new int[] {R.string.tab_quotes, R.string.tab_charts, R.string.push_notifications,
                R.string.menu_news, R.string.settings_interface_group}) {
            expected.append(activity.getString(title)).append('\n');
        }
        assertEquals(expected.toString(), titles.toString());
    }

    @Test
    public void orderSoundsSwitchOffAndOn() {
        ExpandableListView list = openSettings();
        // Group 0 child 1 is the order-sound switch, which is on at first.
        assertTrue(checked(list, 0, 1));

        tap(list, 0, 1);
        // The default passed here is true, so false can come only from a stored value; the later
        // check uses default false for the same reason.
        assertFalse(Settings.getBoolean("Trade.Sound", true));
        assertFalse(checked(list, 0, 1));

        tap(list, 0, 1);
        assertTrue(Settings.getBoolean("Trade.Sound", false));
    }

    @Test
    public void newsLoadingSwitchOff() {
        ExpandableListView list = openSettings();
        assertTrue(checked(list, 3, 0));

        tap(list, 3, 0);
        assertFalse(Settings.isNewsEnabled());
        assertFalse(checked(list, 3, 0));
    }

    @Test
    public void chatDownloadPolicyPicked() {
        ExpandableListView list = openSettings();

        // Group 2 child 3 is the chat download policy; item 2 of its dialog must become policy 2.
        tap(list, 2, 3);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle(200);

        assertEquals(2, ChatFacade.getInstance().getDownloadPolicy());
        assertEquals(activity.getResources().getStringArray(R.array.download_modes)[2],
                ((TextView) row(list, 2, 3).findViewById(R.id.hint)).getText().toString());
    }

    @Test
    public void tabletInterfaceIsStoredAndTheAppRestarts() {
        ExpandableListView list = openSettings();
        assertFalse(checked(list, 4, 0));

        // Switching the tablet interface on stores it, makes DisplayUtils report a tablet, and
        // restarts the app.
        tap(list, 4, 0);

        assertTrue(Settings.getBoolean("UI.TabletScreen", false));
        assertTrue(DisplayUtils.isTablet());
        // restart: the launcher intent is scheduled, the activity finishes and the process ends
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The restart intent is read from the PendingIntent of the scheduled alarm, and must be
        // the launcher entry of this package.
        Intent relaunch = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(activity.getPackageName(), relaunch.getComponent().getPackageName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aboutShowsVersionAndBuild() throws Exception {
        start();
        openFromMenu(MainScreen.ABOUT);

        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        String shown = texts(activity.findViewById(R.id.content));
        // The shown text is the failure message, so a mismatch prints what the screen held.
        assertTrue(shown, shown.contains("Version " + info.versionName + " (build " + info.versionCode + ")"));
    }
}
