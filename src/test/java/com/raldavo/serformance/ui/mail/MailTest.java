/*
 * Drives the mail screens through Robolectric. Each test starts the app connected and waits for
 * the server's first letter. It may inject more letters through Engine.mailFromServer, then opens
 * the mailbox from the drawer and checks the rows, the opened letter, compose, reply or delete.
 * The helpers share the inherited activity and the Terminal singleton, so startWithMail must run
 * before letter, shownLetter or any assertion that reads terminal. Every interaction is followed
 * by idle, so queued UI work and loader threads finish before the next view lookup.
 */
package com.raldavo.serformance.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.MailAddress;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import engine.Engine;
import unnamed.MenuAdapter;

/** The mailbox, a letter, writing, replying and deleting, from the app's drawer on the engine stand-in. */
public class MailTest extends AppTestBase {
    /**
     * A multipart MIME letter whose single HTML part holds a #USERNAME# placeholder; the opening
     * test expects the headers gone and the placeholder replaced by the account name, so only the
     * paragraph reaches the WebView.
     */
    private static final String STATEMENT = "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/related; boundary=\"=_part\"\r\n\r\n"
            + "--=_part\r\n"
            + "Content-Type: text/html; charset=\"us-ascii\"\r\n"
            + "Content-Transfer-Encoding: 7bit\r\n\r\n"
            + "<p>Statement for #USERNAME#: <a href=\"https://www.example.com/statement\">open</a></p>\r\n"
            + "--=_part--\r\n";

    /**
     * Assigned in startWithMail and null until then, so every helper reading it depends on that
     * call coming first.
     */
    private Terminal terminal;

    /** Starts the app connected to its first-run demo account, once its server's welcome letter arrived. */
    private void startWithMail() throws InterruptedException {
        startConnected();
        terminal = Terminal.getInstance();
        // The welcome letter arrives asynchronously after connecting; waiting for it makes later
        // counts fixed, e.g. exactly two rows once one more letter is injected.
        waitFor(() -> terminal.mailTotal() > 0);
    }

    /** A letter from one of the server's mail addresses reaches the connected account. */
    private void letter(long fromId, String subject, String body) {
        // The engine reports whether delivery succeeded; the half-second idle lets the update
        // reach both the list and the drawer badge.
        assertTrue(Engine.mailFromServer(terminal.getServerName(), terminal.getAccountId(), fromId, subject, body));
        idle(500);
    }

    private void click(int id) {
        // performClick returns false when no click listener ran, so the assert catches an item
        // that is not wired up.
        assertTrue(activity.findViewById(id).performClick());
        idle(500);
    }

    private ListView list() {
        return activity.findViewById(R.id.content_list);
    }

    /** The row the list shows at the position, as its adapter draws it. */
    private View row(int position) {
        // Passing null as convertView makes the adapter bind a new row, so the check sees exactly
        // what getView produces for that position, whether or not it is on screen.
        return list().getAdapter().getView(position, null, list());
    }

    private void tapRow(int position) {
        ListView list = list();
        // Goes through the ListView item-click path with the adapter's id for that position, so
        // the fragment's listener gets the same arguments as for a real tap.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        idle(500);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The mail screen's WebView (its id is also the id of the activity's content pane). */
    private WebView webView() {
        // Searches only inside the fragment's view, because the same lookup on the activity would
        // return the content pane itself.
        return fragmentIn(R.id.content).getView().findViewById(R.id.content);
    }

    /** The letter the mail screen shows once its loader thread has handed it to the WebView. */
    private String shownLetter() {
        WebView webView = webView();
        // The letter loads on another thread, so the shadow's last loadDataWithBaseURL stays null
        // until it is done; reading .data earlier would throw.
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private TextView mailMenuCounter() {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        ListAdapter adapter = drawer.getAdapter();
        // A ListView wraps its adapter when it has headers or footers, so the wrapper is removed
        // before the cast to MenuAdapter.
        MenuAdapter menu = (MenuAdapter) (adapter instanceof WrapperListAdapter
                ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter);
        // The mail entry is located by its screen key rather than a fixed position, and its badge
        // is read from a freshly drawn row.
        return menu.getView(menu.getPosition(MainScreen.MAIL_LIST), null, drawer).findViewById(R.id.menu_counter);
    }

    @Test
    public void mailboxShowsSenderSubjectTimeUnreadMarksAndBadge() throws InterruptedException {
        startWithMail();
        letter(1, "Margin requirements", "<p>New margins.</p>");
        openFromMenu(MainScreen.MAIL_LIST);

        // Two rows, the welcome letter plus the injected one, newest first.
        assertEquals(2, list().getCount());
        View newest = row(0);
        assertEquals("Support", text(newest, R.id.name));
        assertEquals("Margin requirements", text(newest, R.id.last_message));
        // Only the hours:minutes shape is checked, e.g. 14:05, since the clock varies between
        // runs.
        assertTrue(text(newest, R.id.time).matches("\\d\\d:\\d\\d"));
        assertEquals(Typeface.BOLD, ((TextView) newest.findViewById(R.id.name)).getTypeface().getStyle());
        assertEquals("Welcome to Acme Markets", text(row(1), R.id.last_message));
        // Neither letter has been opened yet, so the badge counts both.
        assertEquals("2", mailMenuCounter().getText().toString());
    }

    @Test
    public void openedLetterIsShownMarkedReadAndItsLinksOpenTheBrowser() throws InterruptedException {
        startWithMail();
        letter(1, "Statement", STATEMENT);
        openFromMenu(MainScreen.MAIL_LIST);
        tapRow(0);

        assertTrue(fragmentIn(R.id.content) instanceof MailFragment);
        assertEquals("Statement", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        // The placeholder is replaced with getAccountName() and the MIME wrapping is dropped.
        assertEquals("<p>Statement for " + terminal.getAccountName() + ": <a href=\"https://www.example.com/statement\">open</a></p>",
                shownLetter());
        // Opening the letter marks it read: the unread count drops from two to one and the badge
        // follows.
        assertEquals(1, terminal.mailUnreadCount());
        assertEquals("1", mailMenuCounter().getText().toString());

        WebView webView = webView();
        // A true return means the WebView does not follow the link itself; the next started
        // activity must then be an ACTION_VIEW intent for the same address.
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "https://www.example.com/statement"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/statement", browser.getDataString());
    }

    @Test
    public void newLetterGoesToTheChosenRecipientAndIsListedAsSent() throws InterruptedException {
        startWithMail();
        openFromMenu(MainScreen.MAIL_LIST);
        click(R.id.menu_mail_add);
        ((MetaTraderSpinner) activity.findViewById(R.id.param_send_to)).setSelection(1);
        ((EditText) activity.findViewById(R.id.param_subject)).setText("Withdrawal");
        ((EditText) activity.findViewById(R.id.param_text)).setText("Please send\nthe form.");
        // The short idle lets the compose screen react to the entered text before send is clicked.
        idle(100);
        click(R.id.menu_mail_send);

        // Sending returns to the mailbox, where the sent letter comes first under the account's
        // own name.
        assertTrue(fragmentIn(R.id.content) instanceof MailListFragment);
        assertEquals(2, list().getCount());
        assertEquals(terminal.getAccountName(), text(row(0), R.id.name));
        assertEquals("Withdrawal", text(row(0), R.id.last_message));

        tapRow(0);
        // The plain-text body is wrapped in a DIV, and its newline becomes CRLF.
        assertTrue(shownLetter().contains("<DIV>Please send\r\nthe form.</DIV>"));
        // On an opened letter the send item replies; for this sent letter the reply preselects
        // Dealing Desk, the address chosen by index 1 when composing.
        click(R.id.menu_mail_send);
        MetaTraderSpinner recipient = activity.findViewById(R.id.param_send_to);
        assertEquals("Dealing Desk", ((MailAddress) recipient.getSelectedItem()).name);
    }

    @Test
    public void letterWithEmptySubjectOrBodyIsNotSent() throws InterruptedException {
        startWithMail();
        openFromMenu(MainScreen.MAIL_LIST);
        click(R.id.menu_mail_add);
        SendMailFragment compose = fragmentIn(R.id.content);
        EditText subject = activity.findViewById(R.id.param_subject);
        EditText body = activity.findViewById(R.id.param_text);

        subject.setText("Hello");
        idle(100);
        // With the body empty, both the send view's click and a direct call to the fragment's menu
        // handler return false, so neither path sends.
        assertFalse(activity.findViewById(R.id.menu_mail_send).performClick());
        assertFalse(compose.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mail_send)));
        // Focus moves to the empty field, here the body.
        assertTrue(body.isFocused());

        body.setText("Text");
        subject.setText("");
        // Now only the subject is empty; the handler refuses again and focuses the subject
        // instead.
        assertFalse(compose.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mail_send)));
        assertTrue(subject.isFocused());
        // Only the welcome letter exists, so neither attempt was sent.
        assertEquals(1, terminal.mailTotal());
    }

    @Test
    public void replyPreselectsTheSenderAsRecipient() throws InterruptedException {
        startWithMail();
        letter(2, "Re: Margin call", "<p>Please top up.</p>");
        openFromMenu(MainScreen.MAIL_LIST);
        tapRow(0);
        click(R.id.menu_mail_send);

        assertTrue(fragmentIn(R.id.content) instanceof SendMailFragment);
        MetaTraderSpinner recipient = activity.findViewById(R.id.param_send_to);
        // The letter from address id 2 is answered to Dealing Desk.
        assertEquals("Dealing Desk", ((MailAddress) recipient.getSelectedItem()).name);
        // The recipient is fixed to the sender, so the spinner is disabled.
        assertFalse(recipient.isEnabled());
        // The subject "Re: Margin call" becomes "Re[1]: Margin call" rather than gaining a second
        // prefix.
        assertEquals("Re[1]: Margin call", ((EditText) activity.findViewById(R.id.param_subject)).getText().toString());
    }

    @Test
    public void selectedLettersAreDeletedOneOrAll() throws InterruptedException {
        startWithMail();
        letter(1, "Margin requirements", "<p>New margins.</p>");
        openFromMenu(MainScreen.MAIL_LIST);

        // The delete item starts a selection mode in which a tap selects a row instead of opening
        // it; closing the mode deletes the selection.
        click(R.id.menu_action_delete);
        tapRow(0);
        click(R.id.action_mode_close);
        assertEquals(1, list().getCount());
        // The injected newest letter is gone and only the welcome letter remains.
        assertEquals("Welcome to Acme Markets", text(row(0), R.id.last_message));

        click(R.id.menu_action_delete);
        click(R.id.action_mode_select_all);
        click(R.id.action_mode_close);
        assertEquals(0, terminal.mailTotal());
        // With no letters left, the list is hidden and the empty-mailbox icon is shown.
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_icon).getVisibility());
    }
}
