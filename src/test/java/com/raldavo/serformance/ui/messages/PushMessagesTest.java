/*
 * Exercises the push message screens by feeding messages to FCMService.onMessageReceived the way
 * Firebase delivers them. It then reads the categories list, a category's messages, search
 * results, the copy dialog, the clipboard and the posted notifications. The @Before hook empties
 * the shared NotificationsBase, and nextId numbers each push, so the ids the tests use literally,
 * such as unread(1) or getTag(3), mean the same thing in every test. Lists are read two ways:
 * rows() draws every adapter position, while messages() reads only the children laid out fully
 * inside the chat list.
 */
package com.raldavo.serformance.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.notification.FCMService;
import com.raldavo.serformance.notification.NotificationHelper;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.ui.chat.ChatFragment;
import com.raldavo.serformance.ui.chat.ChatSearchFragment;
import com.raldavo.serformance.ui.chat.controls.ChatMessagesList;
import com.raldavo.serformance.ui.messages.fragments.PushCategoriesFragment;
import com.raldavo.serformance.ui.messages.fragments.PushMessagesFragment;
import com.raldavo.terr.ChatFacade;
import com.raldavo.terr.NotificationsBase;
import com.raldavo.terr.server.ChatServer;
import com.raldavo.terr.server.PushBindServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The push messages screens from the app's drawer: categories, a category's messages, the push ID,
 * search, deletion, and opening the app from a push notification.
 */
public class PushMessagesTest extends AppTestBase {
    /**
     * An instance field, which JUnit creates anew for each test method, so numbering restarts at
     * 1; e.g. in a test with three pushes the third gets id 3.
     */
    private long nextId = 1;

    @Before
    public void emptyStore() {
        // The store outlives a test.
        NotificationsBase.getInstance().deleteAll();
    }

    /** A push message as Firebase delivers it; ids grow with arrival, as the sender's do. */
    private void push(String category, String text) {
        Bundle data = new Bundle();
        // The id travels as a string, as in a data payload; the category has a source and a topic
        // separated by a colon, and the screens show a mapped name, e.g. Broker:Desk under Broker.
        data.putString("id", String.valueOf(nextId++));
        data.putString("category", category);
        data.putString("message", text);
        // setupService creates and attaches a new service instance for each message; the idle lets
        // the store update and the notification posting finish.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));
        idle(200);
    }

    private <T extends Fragment> T shown(Class<T> screen) {
        // The failure message prints the fragment actually shown, which reveals where navigation
        // ended up.
        assertTrue(String.valueOf(fragmentIn(R.id.content)), screen.isInstance(fragmentIn(R.id.content)));
        return screen.cast(fragmentIn(R.id.content));
    }

    private ListView list() {
        return fragmentIn(R.id.content).getView().findViewById(R.id.content_list);
    }

    /** The rows of the shown list, one line each, as its adapter draws them. */
    private String rows() {
        ListView list = list();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            all.append(texts(list.getAdapter().getView(i, null, list)).replace('\n', '|')).append('\n');
        return all.toString();
    }

    private void tapRow(String text) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The first row whose text contains the string anywhere is tapped, so labels must not
            // also appear inside another row's text.
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle(500);
                return;
            }
        }
        // Reached only when no row matched, which fails the test with the missing text.
        throw new AssertionError("no row " + text);
    }

    private ChatMessagesList messagesList() {
        // Casting through shown makes this fail unless a category's message screen is showing.
        return shown(PushMessagesFragment.class).getView().findViewById(R.id.content_list);
    }

    /**
     * The messages on screen (within the list's bounds), oldest at the top, with "*" before the one
     * the unread mark stands at.
     */
    private String messages() {
        ChatMessagesList list = messagesList();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows cut off at the top or bottom are skipped, so only fully visible messages count;
            // this is how the tests see the list opened at its bottom, newest last.
            if (row.getTop() < 0 || row.getBottom() > list.getHeight())
                continue;
            all.append(row.findViewById(R.id.unread).getVisibility() == View.VISIBLE ? "*" : "")
                    .append(((TextView) row.findViewById(R.id.message)).getText()).append('\n');
        }
        return all.toString();
    }

    private void back() {
        activity.onBackPressed();
        idle(500);
    }

    // ---------------------------------------------------------------------------------------------
    // jobs

    @Test
    public void categoriesShowTheirNewestMessageAndUnreadCount() {
        start();
        push("Broker:Desk", "Margin call");
        push("Broker:Desk", "Stop out");
        push("MQL5.com:Signals", "Signal renewed");
        openFromMenu(MainScreen.PUSH_CATEGORY);

        shown(PushCategoriesFragment.class);
        String rows = rows();
        // Each category shows its newest text, a time and its unread count: two for Broker and one
        // for the second source, which is listed as Community.
        assertTrue(rows, rows.matches("Broker\\|Stop out\\|[^|]+\\|2\\|\nCommunity\\|Signal renewed\\|[^|]+\\|1\\|\n"));
    }

    @Test
    public void aCategoryShowsItsMessagesWithTheFirstUnreadMarkedAndIsThenRead() {
        start();
        push("Broker:Desk", "one");
        push("Broker:Desk", "two");
        openFromMenu(MainScreen.PUSH_CATEGORY);
        tapRow("Broker");
        // On this first opening, neither row carries the '*' mark.
        assertEquals("one\ntwo\n", messages());
        back();
        // No unread count any more.
        assertTrue(rows(), rows().matches("Broker\\|two\\|[^|]+\\|\n"));

        push("Broker:Desk", "three");
        push("Broker:Desk", "four");
        tapRow("Broker");
        // The newest at the bottom; the one mark stands at the first unread.
        String shown = messages();
        // Exactly one mark, on "three", the first message unread before opening; older read ones
        // may be scrolled out of view.
        assertTrue(shown, shown.endsWith("*three\nfour\n") && shown.indexOf('*') == shown.lastIndexOf('*'));
        // Opening the category marked the new messages read in the store.
        assertEquals(0, NotificationsBase.getInstance().unread(1));
    }

    @Test
    public void aMessageForTheOpenCategoryIsReadAndNotNotified() {
        start();
        push("Broker:Desk", "one");
        openFromMenu(MainScreen.PUSH_CATEGORY);
        tapRow("Broker");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the category is open, no notification with tag 1 remains posted.
        assertNull(shadowOf(manager).getNotification(NotificationHelper.getTag(1), 0));

        push("Broker:Desk", "two");
        push("MQL5.com:Signals", "elsewhere");
        assertTrue(messages().endsWith("one\ntwo\n"));
        // A message for the open category appears at once and posts nothing, while the one for
        // another category (id 3) is notified.
        assertNull(shadowOf(manager).getNotification(NotificationHelper.getTag(1), 0));
        assertNotNull(shadowOf(manager).getNotification(NotificationHelper.getTag(3), 0));
        back();
        assertEquals(0, NotificationsBase.getInstance().unread(1));
        // The other category's message stays unread because that category was never opened.
        assertEquals(1, NotificationsBase.getInstance().unread(3));
    }

    @Test
    public void thePushIdIsShownAndCopied() throws Exception {
        start();
        // The bind server is started so the new token can be handled and an id stored under
        // GCM.UID; waitFor covers that asynchronous round trip.
        PushBindServer.start();
        Robolectric.setupService(FCMService.class).onNewToken("token-1");
        waitFor(() -> Settings.getString("GCM.UID", null) != null);
        String uid = Settings.getString("GCM.UID", null);
        push("Broker:Desk", "one");
        openFromMenu(MainScreen.PUSH_CATEGORY);
        tapRow("Broker");

        tapMenuItem(R.id.menu_copy);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog text is the formatted id line, a blank line, then the description.
        assertEquals(activity.getString(R.string.my_id, uid) + "\n\n" + activity.getString(R.string.push_id_description), text);
        // The neutral button copies the id; the clipboard's first item must equal the stored id.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pushMessagesAreFound() {
        start();
        push("Broker:Desk", "Margin call on EURUSD");
        push("Broker:Desk", "Swap rates changed");
        push("MQL5.com:Signals", "EURUSD signal renewed");
        openFromMenu(MainScreen.PUSH_CATEGORY);

        tapMenuItem(R.id.menu_message_search);
        // The query arrives as a platform ACTION_SEARCH intent; its spaces and lower case show the
        // query is trimmed and matched regardless of case.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " eurusd "));
        idle(500);
        shown(ChatSearchFragment.class);
        String found = rows();
        assertTrue(found, found.contains("Margin call on EURUSD") && found.contains("EURUSD signal renewed"));
        // Only messages containing the query are found, so the swap message is left out.
        assertFalse(found, found.contains("Swap"));
    }

    @Test
    public void messagesAndCategoriesAreDeleted() {
        start();
        push("Broker:Desk", "one");
        push("Broker:Desk", "two");
        push("MQL5.com:Signals", "three");
        push("Other:News", "four");
        openFromMenu(MainScreen.PUSH_CATEGORY);
        tapRow("Broker");

        // In delete mode each message row has a checkbox; ticking "one" and closing the mode
        // removes only that message.
        tapMenuItem(R.id.menu_action_delete);
        ChatMessagesList list = messagesList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.message)).getText().toString().equals("one"))
                row.findViewById(R.id.delete_checkbox).performClick();
        }
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(500);
        assertEquals("two\n", messages());

        back();
        // Back on the categories list, delete mode turns a row tap into a selection.
        tapMenuItem(R.id.menu_action_delete);
        tapRow("Community");
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(500);
        // Two categories remain after Community is removed.
        assertEquals(2, list().getAdapter().getCount());
        assertFalse(rows().contains("Community"));

        // Every category selected empties the store.
        tapMenuItem(R.id.menu_action_delete);
        tapRow("Broker");
        tapRow("Other");
        activity.findViewById(R.id.action_mode_close).performClick();
        idle(500);
        assertEquals(0, NotificationsBase.getInstance().total());
        assertEquals(View.VISIBLE, fragmentIn(R.id.content).getView().findViewById(R.id.no_messages_banner).getVisibility());
    }

    @Test
    public void aNotificationOpensTheAppOnItsCategory() {
        // The message arrives while the app is closed; its risk warning was accepted before.
        Settings.putBoolean("Trade.RiskAccepted", true);
        push("Broker:Desk", "Margin call");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content PendingIntent is unwrapped to the Intent it would fire, and
        // starting with it stands in for a tap.
        Intent tapped = shadowOf(shadowOf(manager).getNotification(NotificationHelper.getTag(1), 0).contentIntent).getSavedIntent();

        start(tapped);
        // The app opens on that category, and reading it marks the message read.
        assertEquals("Margin call\n", messages());
        assertEquals(0, NotificationsBase.getInstance().unread(1));
    }

    @Test
    public void aChatNotificationOpensTheSendersChat() throws Exception {
        // Logging out first gives the login below a known start; two chat users exist, and the
        // push names the sender through ref_id and sender_name.
        ChatFacade.getInstance().logout();
        Settings.putBoolean("Trade.RiskAccepted", true);
        ChatServer.get().addUser("pushme", "Push Me", "pushme@mail.example", "secret1");
        long bob = ChatServer.get().addUser("pushbob", "Push Bob", "pushbob@mail.example", "secret2");
        ChatFacade.getInstance().login("pushme", "secret1");
        // Login completes asynchronously, so the test waits for the facade to report state 1
        // before starting the app.
        waitFor(() -> ChatFacade.getInstance().getLoginState() == 1);
        start();
        Bundle data = new Bundle();
        data.putString("category", "Chat:pushbob");
        data.putString("message", "hello");
        data.putString("ref_id", String.valueOf(bob));
        data.putString("sender_name", "Push Bob");
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));
        idle(200);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Chat notifications are tagged with the sender's id as a string rather than with
        // NotificationHelper.getTag.
        Intent tapped = shadowOf(shadowOf(manager).getNotification(String.valueOf(bob), 0).contentIntent).getSavedIntent();

        // Delivered through newIntent because the activity is already running; the switch to the
        // chat is asynchronous, hence both waits.
        controller.newIntent(tapped);
        waitFor(() -> fragmentIn(R.id.content) instanceof ChatFragment);
        waitFor(() -> texts(activity.findViewById(R.id.main_title)).contains("Push Bob"));
    }
}
