/*
 * Drives each push entry point directly and checks what reaches the user and the server.
 * FCMService and HMService get messages and new tokens; PushMessageReceiver and PushEventReceiver
 * only schedule JobScheduler jobs, which runPushJobs then plays on PushJobService;
 * PushMessageService.onMessage is called straight from the settings test. Results are read from
 * the NotificationsBase store, from the notifications the shadow NotificationManager holds under
 * NotificationHelper's tags, and from the Settings keys "GCM.UID", "GCM.Status" and
 * "GCM.BindBackoff" next to PushBindServer's uids and tokens maps keyed by the device ID. Every
 * test calls start() before touching activity, and background work is awaited with AppTestBase's
 * idle and waitFor.
 */
package com.raldavo.serformance.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalNative;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.terr.NotificationsBase;
import com.raldavo.terr.server.PushBindServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The system's entry points for push messages (the Firebase and HMS services, the push broadcasts
 * and their job), binding the push token to a push ID on the bind server's stand-in, and the
 * notifications they show.
 */
public class PushTest extends AppTestBase {
    /**
     * Counts events published on topic 32761; aNewTokenIsBoundToAPushId waits for it to become
     * positive before it reads the bind results.
     */
    private int idEvents;
    private final TerminalEventListener idListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int arg1, Object arg) {
            idEvents++;
        }
    };

    @Before
    public void emptyStore() {
        // The store outlives a test.
        NotificationsBase.getInstance().deleteAll();
    }

    /**
     * Builds the data every push source carries: "category" is split at the colon, so
     * "Broker:Dealing Desk" becomes the channel "Broker" and the title "Dealing Desk", and
     * "message" is both the notification text and the stored payload.
     */
    private static Bundle message(String category, String text) {
        Bundle data = new Bundle();
        data.putString("category", category);
        data.putString("message", text);
        return data;
    }

    /**
     * Looks up a posted notification in the shadow NotificationManager by its tag and the id 0.
     */
    private Notification notification(String tag) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(tag, 0);
    }

    /**
     * Registers a package named "com.huawei.hwid" with the shadow package manager; its presence is
     * what makes HMService deliver messages and FCMService drop them.
     */
    private void installHms() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.huawei.hwid";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Runs the scheduled push jobs as the system does. */
    private void runPushJobs() {
        // Each pending job is cancelled before it runs, so a job it schedules anew is a separate
        // entry.
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Fails fast if the broadcasts scheduled nothing, since the loop would otherwise pass
        // without running any job.
        assertTrue(scheduler.getAllPendingJobs().size() > 0);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            // Each job runs on a freshly set up service with the id and extras it was scheduled
            // with, as the system would hand them over.
            PushJobService service = Robolectric.setupService(PushJobService.class);
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
            // Checks right after onStartJob, so the job must report itself finished before
            // onStartJob returns.
            assertTrue(shadowOf(service).getIsJobFinished());
        }
        // Lets the main-looper work the jobs posted, such as showing notifications, run before the
        // caller checks the store.
        idle(200);
    }

    private static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Reads the body text of the most recently shown AlertDialog through the platform's
        // android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void tapDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        idle(200);
    }

    /** Picks an item of the shown choice dialog. */
    private static void choose(int item) {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        idle(200);
    }

    /** Taps a row of the settings' Push group. */
    private void tapPushSetting(int child) {
        ExpandableListView list = activity.findViewById(R.id.settings_list);
        // Group 2 of the settings list is the Push group; in these tests child 0 opens the
        // registration status dialog, child 1 the vibration choice and child 2 the ringtone
        // picker.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, child));
        // The flat position is needed because performItemClick and getView count group headers and
        // children together.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle(200);
    }

    // ---------------------------------------------------------------------------------------------
    // jobs

    @Test
    public void firebaseMessageIsNotifiedWithItsSenderAndText() {
        start();
        // Runs on the service instance directly, so no system delivery is involved; idle then lets
        // the posted notification appear.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(message("Broker:Dealing Desk", "Margin call")));
        idle(200);

        Notification shown = notification(NotificationHelper.getTag(1));
        assertEquals("Dealing Desk", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Margin call", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel is the part of the category before the colon.
        assertEquals("Broker", shown.getChannelId());
        // Android 12 and later refuse a PendingIntent without a mutability flag.
        assertTrue((shadowOf(shown.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }

    @Test
    public void onlyTheActiveProviderDeliversMessages() {
        start();
        HMService hms = Robolectric.setupService(HMService.class);
        // No HMS package is installed yet, so this message must leave the store empty.
        hms.onMessageReceived(new com.huawei.hms.push.RemoteMessage(message("Broker:Desk", "ignored without HMS")));
        assertEquals(0, NotificationsBase.getInstance().total());

        installHms();
        hms.onMessageReceived(new com.huawei.hms.push.RemoteMessage(message("Broker:Desk", "from HMS")));
        // With HMS installed, the Firebase message is the one that must be dropped.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(message("Broker:Desk", "ignored with HMS")));
        idle(200);

        // One stored entry whose payload is the HMS text proves both that HMS delivered and that
        // Firebase did not.
        assertEquals(1, NotificationsBase.getInstance().total());
        assertEquals("from HMS", NotificationsBase.getInstance().getByPosition(0, 1).payload);
        assertNotNull(notification(NotificationHelper.getTag(1)));
    }

    @Test
    public void aNewTokenIsBoundToAPushId() throws Exception {
        start();
        PushBindServer.start();
        // Subscribed before onNewToken so the bind's event cannot be published before anyone
        // listens.
        Publisher.subscribe((short) 32761, idListener);

        Robolectric.setupService(FCMService.class).onNewToken("token-1");
        waitFor(() -> idEvents > 0);
        // Publisher's subscriptions are static, so the listener is removed before the test ends.
        Publisher.unsubscribe((short) 32761, idListener);

        // The push ID the server assigned to this device must be the one stored under "GCM.UID".
        String uid = PushBindServer.uids.get(TerminalNative.getDeviceID());
        assertEquals("token-1", PushBindServer.tokens.get(TerminalNative.getDeviceID()));
        assertEquals(uid, Settings.getString("GCM.UID", null));
        // Status 0 follows a successful bind; the default 4 is the failed status, so a missing key
        // also fails the check.
        assertEquals(0, Settings.getInt("GCM.Status", 4));
    }

    @Test
    public void aFailedBindShowsNotRegisteredAndRetryRegistersAgain() throws Exception {
        start();
        // A bind server that has gone: nothing listens on its port.
        PushBindServer.start();
        // Stopping right after starting leaves the server's address known but unanswered, so the
        // bind fails.
        PushBindServer.stop();
        Robolectric.setupService(FCMService.class).onNewToken("token-2");
        // The status is set first, then the backoff doubles.
        waitFor(() -> Settings.getLong("GCM.BindBackoff", 0) == 10000L);
        // Since the status is written before the backoff, seeing 10000 guarantees the status is
        // already 4.
        assertEquals(4, Settings.getInt("GCM.Status", 0));

        openFromMenu(MainScreen.SETTINGS);
        // Row 0 of the Push group shows the registration status as a dialog.
        tapPushSetting(0);
        assertEquals(activity.getString(R.string.error_not_registered), dialogText());

        // The server is back before the retry button is tapped, so the manual retry reaches it.
        PushBindServer.start();
        tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // The backoff is reset last.
        waitFor(() -> Settings.getLong("GCM.BindBackoff", 0) == 5000L);
        // Because the backoff reset to 5000 comes last, waiting for it ensures status and UID are
        // already written.
        assertEquals(0, Settings.getInt("GCM.Status", 4));
        assertEquals(PushBindServer.uids.get(TerminalNative.getDeviceID()), Settings.getString("GCM.UID", null));
    }

    @Test
    public void aFailedBindIsRetriedAfterItsBackoff() throws Exception {
        start();
        // Same failed bind as above, but here the retry comes from the backoff timer rather than
        // from the dialog.
        PushBindServer.start();
        PushBindServer.stop();
        Robolectric.setupService(FCMService.class).onNewToken("token-3");
        waitFor(() -> Settings.getLong("GCM.BindBackoff", 0) == 10000L);

        PushBindServer.start();
        // About 4.2 s after the server is back, the retry has not run yet, so the status must
        // still be the failed 4.
        idle(4000);
        Thread.sleep(200);
        assertEquals(4, Settings.getInt("GCM.Status", 0));
        // The bind only succeeds later, once the scheduled retry runs on its own.
        waitFor(() -> Settings.getInt("GCM.Status", 4) == 0);
        assertEquals("token-3", PushBindServer.tokens.get(TerminalNative.getDeviceID()));
    }

    @Test
    public void pushBroadcastsScheduleTheJobThatHandsMessageAndTokenOn() throws Exception {
        start();
        PushBindServer.start();
        Intent push = new Intent(activity, PushMessageReceiver.class).putExtras(message("MQL5.com:Site", "Signal update"));
        // A one-element array lets the anonymous receiver hand back the ordered broadcast's result
        // code.
        final int[] result = {0};
        activity.sendOrderedBroadcast(push, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
            }
        }, null, 0, null, null);
        idle(200);
        // PushMessageReceiver must set RESULT_OK on the ordered broadcast.
        assertEquals(Activity.RESULT_OK, result[0]);
        // A second message before the first job has run is handled too.
        activity.sendBroadcast(new Intent(activity, PushMessageReceiver.class).putExtras(message("MQL5.com:Site", "Signal closed")));
        idle(200);
        // Both receivers have only scheduled jobs, so nothing is stored before the jobs run.
        assertEquals(0, NotificationsBase.getInstance().total());
        runPushJobs();
        assertEquals(2, NotificationsBase.getInstance().total());
        // Compared as sets because the two jobs may store the messages in either order.
        assertEquals(new HashSet<>(Arrays.asList("Signal update", "Signal closed")), new HashSet<>(Arrays.asList(
                NotificationsBase.getInstance().getByPosition(0, 3).payload, NotificationsBase.getInstance().getByPosition(1, 3).payload)));

        // A broadcast carrying "registration_id" hands the token on through the same job path; the
        // bind server started at the top must then receive it.
        activity.sendBroadcast(new Intent(activity, PushEventReceiver.class).putExtra("registration_id", "token-4"));
        idle(200);
        runPushJobs();
        waitFor(() -> "token-4".equals(PushBindServer.tokens.get(TerminalNative.getDeviceID())));
    }

    @Test
    public void notificationSoundAndVibrationFollowTheSettings() {
        start();
        openFromMenu(MainScreen.SETTINGS);
        // Child 1 of the Push group opens the vibration choice dialog.
        tapPushSetting(1);
        // "Always"
        choose(1);
        tapPushSetting(2);
        // Child 2 starts the system ringtone picker for a result, which the test answers itself
        // with a picked tone.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        // Called directly, so the notification reflects the settings just chosen: vibration on and
        // the picked tone as its sound.
        PushMessageService.onMessage(activity, message("Broker:Desk", "first"));
        Notification first = notification(NotificationHelper.getTag(1));
        assertTrue((first.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals(tone, first.sound);

        tapPushSetting(1);
        // "Never"
        choose(0);
        // Answering the picker with an intent that has no picked URI stands for choosing silence.
        tapPushSetting(2);
        // The silent choice.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());

        PushMessageService.onMessage(activity, message("Broker:Desk", "second"));
        // The second message is shown under the same tag as the first.
        Notification second = notification(NotificationHelper.getTag(1));
        assertEquals(0, second.defaults & Notification.DEFAULT_VIBRATE);
        // Vibration off and no sound after choosing Never and silence.
        assertNull(second.sound);
    }
}
