/*
 * Drives the account features through the real activity: the first start's automatic demo account,
 * logging in, switching accounts, account info, deletion, server search, demo registration,
 * password change and going offline. Each test begins with AppTestBase's startConnected, then
 * works the screens through the helpers below. findServer opens the accounts screen, taps Add
 * account and a choice, then searches. openServer taps a server row. logIn chains these with
 * typing the login and password and pressing the button. Work that reaches the terminal finishes
 * asynchronously, so steps wait with idle or waitUntil on terminal state, a toast or a dialog. The
 * tests treat networkConnectionState 3 as connected and 0 as offline.
 */
package com.raldavo.serformance.ui.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.DemoAccountManager;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.ui.selected.SelectedFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Accounts and servers, from the app's start through its drawer and the accounts screen's menu. */
public class AccountsTest extends AppTestBase {
    /** The demo account the one-tap dialog opens on a first start (the server's next login). */
    private static final long AUTO_LOGIN = 5001100;

    private static Terminal terminal() {
        return Terminal.getInstance();
    }

    /**
     * Both parts must hold, so a connection to some other account does not end a wait for this
     * one.
     */
    private static boolean connectedTo(long login) {
        return terminal().networkConnectionState() == 3 && terminal().getAccountId() == login;
    }

    private String view(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The 500 ms idle lets the fragment or dialog the click opens be shown before the next step
     * looks for its views.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    /**
     * Returns "" when there is no dialog or the latest one is closed, so waiting for a non-empty
     * result waits for a new dialog. texts gathers all text in the dialog's view tree.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    private String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Accounts screen, menu "Add account", the given choice, then the server typed in the search. */
    private ListView findServer(int choice, String search) {
        // Opens the accounts screen first, so findServer works from whatever screen is showing.
        openFromMenu(MainScreen.ACCOUNTS_LIST);
        tapMenuItem(R.id.menu_account_add);
        click(choice);
        return search(search);
    }

    /** Types the search on the server list and waits for the servers it finds. */
    private ListView search(String search) {
        type(R.id.filter, search);
        ListView servers = activity.findViewById(R.id.servers);
        // The wait needs a non-empty list whose count equals the terminal's filtered count and
        // whose first name contains the search, ignoring case. This keeps a stale list from a
        // previous search or the unfiltered list from passing.
        waitUntil(() -> servers.getAdapter().getCount() > 0 && servers.getAdapter().getCount() == terminal().filteredCount()
                && ((ServerRecord) servers.getAdapter().getItem(0)).name.toLowerCase().contains(search.toLowerCase()));
        return servers;
    }

    private void openServer(ListView servers, int position) {
        // performItemClick needs a row view, so one is built through the adapter. The position
        // doubles as the row id.
        servers.performItemClick(servers.getAdapter().getView(position, null, servers), position, position);
        idle(500);
    }

    private void logIn(String server, String login, String password) {
        openServer(findServer(R.id.login_exist_account, server), 0);
        type(R.id.login, login);
        type(R.id.password, password);
        // Clearing toasts first means the wait below only sees the toast this attempt raises. The
        // wait ends on either an error toast or a connection to that login.
        ShadowToast.reset();
        click(R.id.login_button);
        waitUntil(() -> toast() != null || connectedTo(Long.parseLong(login)));
    }

    /** The row of the saved account with that login in the accounts list. */
    private View accountRow(long login) {
        ListView list = activity.findViewById(R.id.accounts_list);
        // Account rows start after the list's header views. A row is matched by its title starting
        // with the login and a space, so 500110 cannot match 5001100.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (view(row, R.id.account_title).startsWith(login + " "))
                return row;
        }
        throw new AssertionError("no row for " + login);
    }

    private static String view(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartOpensOneTapDemoAccount() throws InterruptedException {
        startConnected();

        // Any dialog shown during the start counts, since the auto-account dialog may already be
        // closed by the time the terminal is connected.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> texts(d.getWindow().getDecorView()).contains(string(R.string.opening_auto_account, "Acme-Demo"))));
        assertEquals(1, terminal().accountsTotal());
        assertEquals(AUTO_LOGIN, terminal().getAccountId());
        assertEquals(3, terminal().networkConnectionState());
    }

    @Test
    public void accountsListShowsCurrentAccount() throws InterruptedException {
        startConnected();
        openFromMenu(MainScreen.ACCOUNTS_LIST);

        assertEquals("MetaTrader 4 Android Demo", view(R.id.user_name));
        assertEquals(AUTO_LOGIN + " \u2014 Acme-Demo", view(R.id.current_server));
        // The balance uses the space-grouped money format, and the extra info line shows the
        // access point and the leverage.
        assertEquals("100 000.00 USD", view(R.id.balance));
        assertEquals("127.0.0.1:443, 1:50", view(R.id.current_ext_info));
        ImageView mark = activity.findViewById(R.id.mark);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // The demo mark is identified through the shadow's record of the resource id the drawable
        // was made from.
        assertEquals(R.drawable.ic_demo_account_title, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void logInToTradeAccount() throws InterruptedException {
        startConnected();
        logIn("Acme-Live", "7002001", "live1pass");

        assertEquals(7002001, terminal().getAccountId());
        assertEquals(3, terminal().networkConnectionState());
        openFromMenu(MainScreen.ACCOUNTS_LIST);
        assertEquals("Jordan Lee", view(R.id.user_name));
        assertEquals("2 500.00 USD", view(R.id.balance));
        // The automatic demo account stays saved as a row after logging in to another server.
        assertEquals("MetaTrader 4 Android Demo", view(accountRow(AUTO_LOGIN), R.id.account_name));
        openFromMenu(MainScreen.QUOTES);
        ListView quotes = activity.findViewById(R.id.selected_list);
        assertTrue(quotes.getAdapter().getCount() > 0);
        // A positive bid on the first symbol shows that quotes arrived for the new account.
        assertTrue(((SelectedRecord) quotes.getAdapter().getItem(0)).getBid() > 0);
    }

    @Test
    public void loginDialogChecksLoginAndReportsWrongPassword() throws InterruptedException {
        startConnected();
        // An empty login, an eleven-digit login and an empty password are each refused with a
        // toast before any account is saved, so the account count stays at 1.
        logIn("Acme-Demo", "", "demo1pass");
        assertEquals(string(R.string.login_required), toast());
        logIn("Acme-Demo", "99999999999", "demo1pass");
        assertEquals(string(R.string.incorrect_login), toast());
        logIn("Acme-Demo", "5001001", "");
        assertEquals(string(R.string.password_required), toast());
        assertEquals(1, terminal().accountsTotal());

        // A wrong password reaches the server: the toast reports the failure, and the terminal is
        // left offline.
        logIn("Acme-Demo", "5001001", "wrong");
        assertEquals(string(R.string.auth_failed), toast());
        assertEquals(0, terminal().networkConnectionState());
        // The login form opens again for the saved account, its login locked.
        assertEquals("5001001", view(R.id.login));
        // The login field is locked because the form reopened for the account that was saved.
        assertFalse(activity.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void investorLoginIsMarkedAndCannotChangePassword() throws InterruptedException {
        startConnected();
        // The investor password logs in to the same account. The title then shows the investor
        // mark, and the password change menu item is disabled.
        logIn("Acme-Demo", "5001001", "demo1view");
        openFromMenu(MainScreen.ACCOUNTS_LIST);

        ImageView mark = activity.findViewById(R.id.mark);
        assertEquals(R.drawable.ic_investor_account_title, shadowOf(mark.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.menu_overflow).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_account_change_password).isEnabled());
    }

    @Test
    public void switchToSavedAccount() throws InterruptedException {
        startConnected();
        logIn("Acme-Demo", "5001001", "demo1pass");
        openFromMenu(MainScreen.ACCOUNTS_LIST);

        // Tapping a saved account's card opens the login form with its login already filled, so
        // only the button is needed.
        accountRow(AUTO_LOGIN).findViewById(R.id.card).performClick();
        idle(500);
        assertEquals(String.valueOf(AUTO_LOGIN), view(R.id.login));
        click(R.id.login_button);
        waitUntil(() -> connectedTo(AUTO_LOGIN));

        assertEquals(AUTO_LOGIN, terminal().getAccountId());
        assertEquals(3, terminal().networkConnectionState());
    }

    @Test
    public void accountInfo() throws InterruptedException {
        startConnected();
        openFromMenu(MainScreen.ACCOUNTS_LIST);
        click(R.id.info);

        // The expected text assumes texts ends each piece of text with a newline, the OK button's
        // label included.
        assertEquals(string(R.string.info) + "\n" + AUTO_LOGIN + " - MetaTrader 4 Android Demo\nUSD\n1:50, Acme Markets Ltd. "
                + "100 000.00\n access point: 127.0.0.1:443\n" + string(R.string.ok) + "\n", dialogText());
    }

    @Test
    public void deleteAccountWithItsFolders() throws InterruptedException {
        startConnected();
        // The folder is taken while the account still exists, because the getter needs the server
        // and login.
        File folder = new File(FilePaths.getAccountFolder("Acme-Demo", AUTO_LOGIN).toString());
        openFromMenu(MainScreen.ACCOUNTS_LIST);

        tapMenuItem(R.id.menu_account_delete);
        assertTrue(dialogText().contains(string(R.string.delete_account_message, AUTO_LOGIN)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);

        assertEquals(0, terminal().accountsTotal());
        assertEquals(0, terminal().networkConnectionState());
        // Disconnecting saved the account's bases there before they were deleted.
        String[] left = folder.list();
        // list() returns null when the folder is gone, so either an empty folder or a deleted one
        // passes.
        assertTrue(left == null || left.length == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_accounts).getVisibility());
        activity.findViewById(R.id.menu_overflow).performClick();
        // With no account left, the reconnect menu item is disabled.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_account_reconnect).isEnabled());
    }

    @Test
    public void addAccountFindsServerBySearch() throws InterruptedException {
        startConnected();
        // The lower-case "north" still finds the server, because the filter ignores case.
        ListView servers = findServer(R.id.open_demo_account, "north");

        assertEquals(1, servers.getAdapter().getCount());
        openServer(servers, 0);
        assertEquals("Northwind-Demo", view(R.id.server_name));
    }

    @Test
    public void brokerLabelFetchedOnSearchMakesItsServerFindable() throws InterruptedException {
        // Labels fetched a moment ago: neither the start nor the first search fetches them again.
        Settings.putLong("Api.WhiteLabelsTime", System.currentTimeMillis());
        startConnected();
        assertEquals(0, findServer(R.id.login_exist_account, "Fabrikam").getAdapter().getCount());

        // Ten minutes on, the search's next keystroke finds them stale and fetches them.
        Settings.putLong("Api.WhiteLabelsTime", System.currentTimeMillis() - 10 * 60 * 1000);
        ListView servers = search("Fabrikam");
        assertEquals(1, servers.getAdapter().getCount());
        assertEquals("Fabrikam-Live", ((ServerRecord) servers.getAdapter().getItem(0)).name);
    }

    @Test
    public void openDemoAccount() throws InterruptedException {
        startConnected();
        openServer(findServer(R.id.open_demo_account, "Northwind"), 0);
        type(R.id.name, "John Smith");
        type(R.id.phone, "+4420123456");
        type(R.id.email, "john.smith@example.com");
        click(R.id.request_button);
        // The request is answered asynchronously, and the filled login field marks its arrival.
        waitUntil(() -> view(R.id.login).length() > 0);

        assertEquals("310100", view(R.id.login));
        assertEquals("John Smith", view(R.id.name));
        assertEquals("Classic (1:100)", view(R.id.account_type));
        click(R.id.copy_button);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts a CRLF-separated summary on the clipboard. It includes the
        // generated password and investor password, read back from their fields.
        assertEquals("Server: Northwind-Demo\r\nCompany: Northwind Brokerage\r\nLogin: 310100\r\nPassword: "
                        + view(R.id.password) + "\r\nInvestor: " + view(R.id.investor_password) + "\r\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.ready_button);
        // The ready button logs in to the new account.
        waitUntil(() -> connectedTo(310100));

        assertEquals(310100, terminal().getAccountId());
        assertEquals(3, terminal().networkConnectionState());
    }

    @Test
    public void demoRegistrationFormValidation() throws InterruptedException {
        startConnected();
        openServer(findServer(R.id.open_demo_account, "Northwind"), 0);
        // Each row gives name, phone and email, plus the toast the request button should raise for
        // them. The assertion message names the inputs of a failing row.
        String[][] cases = {
                {"", "+4420123456", "john@example.com", string(R.string.name_required)},
                {"John", "+4420123456", "john@example.com", string(R.string.name_to_short, 6)},
                {"John Smith2", "+4420123456", "john@example.com", string(R.string.name_incorrect)},
                {"Jooon Smith", "+4420123456", "john@example.com", string(R.string.name_incorrect)},
                {"John Smith", "12345", "john@example.com", string(R.string.phone_to_short)},
                {"John Smith", "44-2012-3456", "john@example.com", string(R.string.incorrect_phone_number)},
                {"John Smith", "+4420123456", "", string(R.string.email_required)},
                {"John Smith", "+4420123456", "john@example", string(R.string.incorrect_email_address)},
        };
        for (String[] c : cases) {
            type(R.id.name, c[0]);
            type(R.id.phone, c[1]);
            type(R.id.email, c[2]);
            click(R.id.request_button);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], toast());
        }
        // Every case is refused on the form itself, so the registration screen is still showing.
        assertTrue(fragmentIn(R.id.content) instanceof DemoAccountFragment);
    }

    @Test
    public void cancelDemoRegistration() throws InterruptedException {
        startConnected();
        openServer(findServer(R.id.open_demo_account, "Northwind"), 0);
        type(R.id.name, "John Smith");
        type(R.id.phone, "+4420123456");
        type(R.id.email, "john.smith@example.com");
        activity.findViewById(R.id.request_button).performClick();
        // The allocation starts with the result screen; Cancel is tapped before its answer arrives.
        activity.getFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.cancel_button).performClick();
        idle(1000);

        // Cancelling returns the allocation to idle, keeps the automatic account connected and
        // goes back to the quotes screen.
        assertEquals(DemoAccountManager.AllocState.IDLE, DemoAccountManager.getInstance().getState());
        assertEquals(AUTO_LOGIN, terminal().getAccountId());
        assertTrue(fragmentIn(R.id.content) instanceof SelectedFragment);
    }

    @Test
    public void changePassword() throws InterruptedException {
        startConnected();
        logIn("Acme-Demo", "5001001", "demo1pass");
        openFromMenu(MainScreen.ACCOUNTS_LIST);
        tapMenuItem(R.id.menu_account_change_password);
        type(R.id.current_password, "demo1pass");
        type(R.id.new_password, "Newpass1");
        type(R.id.new_password_confirm, "Newpass1");
        click(R.id.change_password_button);
        // The server's answer comes back in a dialog, so the test waits for one to show.
        waitUntil(() -> !dialogText().isEmpty());

        assertTrue(dialogText().contains(string(R.string.change_password_success, 5001001)));
        // On success the password change screen is closed.
        assertFalse(fragmentIn(R.id.content) instanceof ChangePasswordFragment);
    }

    @Test
    public void changePasswordRules() throws InterruptedException {
        startConnected();
        openFromMenu(MainScreen.ACCOUNTS_LIST);
        tapMenuItem(R.id.menu_account_change_password);
        View button = activity.findViewById(R.id.change_password_button);
        View weak = activity.findViewById(R.id.error_password_weak);
        View match = activity.findViewById(R.id.error_password_match);

        type(R.id.current_password, "wrong");
        type(R.id.new_password, "newpass");
        // "newpass" holds only one kind of character, so the weak warning shows and the button
        // stays disabled.
        assertEquals(View.VISIBLE, weak.getVisibility());
        assertFalse(button.isEnabled());
        type(R.id.new_password, "Newpass1");
        assertEquals(View.INVISIBLE, weak.getVisibility());
        // A strong new password hides the weak warning, but the confirmation still differs, so the
        // mismatch warning shows.
        assertEquals(View.VISIBLE, match.getVisibility());
        assertFalse(button.isEnabled());
        type(R.id.new_password_confirm, "Newpass1");
        // Matching confirmation removes the mismatch warning entirely and enables the button. The
        // current password is not checked on the form.
        assertEquals(View.GONE, match.getVisibility());
        assertTrue(button.isEnabled());

        click(R.id.change_password_button);
        waitUntil(() -> !dialogText().isEmpty());
        // The wrong current password is rejected only by the server. The fail dialog names the
        // account, and the button is enabled again for another try.
        assertTrue(dialogText().contains(string(R.string.change_password_fail, AUTO_LOGIN)));
        assertTrue(button.isEnabled());
    }

    @Test
    public void changePasswordNamesAnEmptyCurrentPasswordAndAcceptsItTypedLast() throws InterruptedException {
        startConnected();
        openFromMenu(MainScreen.ACCOUNTS_LIST);
        tapMenuItem(R.id.menu_account_change_password);
        View button = activity.findViewById(R.id.change_password_button);

        type(R.id.new_password, "Newpass1");
        type(R.id.new_password_confirm, "Newpass1");
        // With the new passwords matching, the empty current password is the only error named, and
        // it keeps the button disabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_password_empty).getVisibility());
        assertFalse(button.isEnabled());
        type(R.id.current_password, "demo1pass");
        // Typing the current password last re-runs the checks, which clears the error and enables
        // the button.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.error_password_empty).getVisibility());
        assertTrue(button.isEnabled());
    }

    @Test
    public void goOfflineAndReconnect() throws InterruptedException {
        startConnected();
        openFromMenu(MainScreen.ACCOUNTS_LIST);

        tapMenuItem(R.id.menu_account_go_offline);
        waitUntil(() -> terminal().networkConnectionState() == 0);
        assertEquals(0, terminal().networkConnectionState());
        // Offline, the access point and leverage line is gone, and changing the password is
        // disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.current_ext_info).getVisibility());
        activity.findViewById(R.id.menu_overflow).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_account_change_password).isEnabled());

        tapMenuItem(R.id.menu_account_reconnect);
        // Reconnect goes back to the same account and brings the extra info line back.
        waitUntil(() -> connectedTo(AUTO_LOGIN));
        assertEquals(3, terminal().networkConnectionState());
        assertEquals(AUTO_LOGIN, terminal().getAccountId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.current_ext_info).getVisibility());
    }
}
