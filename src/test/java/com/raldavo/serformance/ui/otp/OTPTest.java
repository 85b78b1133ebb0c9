/*
 * Robolectric tests for the one-time password generator reached from the accounts menu. They cover
 * creating and entering the PIN, the code with its countdown arc, time sync against a local HTTP
 * time server, binding and unbinding an account, and a login that needs a one-time password. The
 * helpers press keypad buttons by digit, read the PIN screen's header and notice, draw the counter
 * widget onto a shadow canvas to read its code and arc, and read the text of the latest dialog.
 * The sync tests write Settings values before the app starts, and the @After method stops any time
 * server a test started.
 */
package com.raldavo.serformance.ui.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;
import com.raldavo.serformance.ui.accounts.LoginDialogFragment;

import timeserver.TimeServer;

/** The one-time password generator, from the app's start through the accounts screen's menu "OTP". */
public class OTPTest extends AppTestBase {
    /**
     * Indexed by digit value, so KEYS[c - '0'] turns '7' into number_7.
     */
    private static final int[] KEYS = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
            R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};
    private static final long HOUR = 3600 * 1000L;

    /**
     * Set only by startWithTimeServer. In the other tests it stays null, which stopTimeServer
     * checks for.
     */
    private HttpServer timeServer;

    @After
    public void stopTimeServer() {
        if (timeServer != null)
            timeServer.stop(0);
    }

    private static Terminal terminal() {
        return Terminal.getInstance();
    }

    /**
     * Starts the app with the time server on this machine and a last sync that long ago. The device
     * clock (Robolectric's) is first set to this machine's, so the server's Date and the app's clock agree.
     */
    private void startWithTimeServer(long syncAge) throws Exception {
        timeServer = TimeServer.start(0);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Settings.init(RuntimeEnvironment.getApplication());
        // The port is read back from the server's bound address, so the URL follows whatever port
        // the server got.
        Settings.putString("OTP.TimeServer", "http://127.0.0.1:" + timeServer.getAddress().getPort() + "/");
        // These values must be written before startConnected, because the app checks how old the
        // last sync is when it starts.
        Settings.putLong("OTP.SyncTime", System.currentTimeMillis() - syncAge);
        // 86400 serves as a marker: the tests wait until the stored delta differs from it, which
        // shows that a sync replaced it.
        Settings.putLong("OTP.TimeDelta", 86400);
        startConnected();
    }

    private void openGenerator() {
        openFromMenu(MainScreen.ACCOUNTS_LIST);
        tapMenuItem(R.id.menu_account_otp);
    }

    /** The accounts menu "OTP" with the PIN created (first opening) or entered. */
    private void openGeneratorWithPin(String pin) {
        openGenerator();
        // On the first opening one entry only reaches the "Repeat the new PIN" step, so the same
        // digits are entered a second time. On later openings one entry already shows the
        // generator.
        pin(pin);
        if (!(fragmentIn(R.id.content) instanceof OTPFragment))
            pin(pin);
    }

    private void pin(String digits) {
        // Every char must be a digit from '0' to '9', or the lookup in KEYS goes out of range. The
        // looper runs once, after all digits.
        for (char c : digits.toCharArray())
            activity.findViewById(KEYS[c - '0']).performClick();
        idle(500);
    }

    private String text(int id) {
        View v = activity.findViewById(id);
        // A hidden view reads as "", so a PIN screen without a notice gives "header|".
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    /** What the PIN screen asks for: its header and, when shown, its notice. */
    private String pinScreen() {
        return text(R.id.header) + "|" + text(R.id.notice);
    }

    /** The counter as drawn: the code in its centre and the sweep of its progress arc. */
    private ShadowCanvas drawCounter() {
        // Draws the widget straight onto a 240 by 240 bitmap, outside the layout pass, so the
        // shadow records its text and arcs.
        Canvas canvas = new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.otp_widget).draw(canvas);
        return Shadows.shadowOf(canvas);
    }

    private String shownCode() {
        // The code is the first text the counter draws.
        return drawCounter().getDrawnTextEvent(0).text;
    }

    /** The progress arc's sweep (270 degrees for a whole period) once the counter's timer ticked at this moment. */
    private float progressSweep() throws InterruptedException {
        // Real time passes first and then the looper runs its due tasks, so the counter has ticked
        // before it is drawn. The progress arc is the third arc drawn.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        return drawCounter().getDrawnArc(2).sweepAngle;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or the latest one has closed.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    private static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(500);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The bind screen's form: the server chosen from the server list, then login and password. */
    private void fillBindForm(String server, String login, String password) {
        // Filters the server list down to one entry and taps it. waitUntil is needed because the
        // list fills after the filter text is set.
        activity.findViewById(R.id.choose_server).performClick();
        idle(500);
        type(R.id.filter, server);
        ListView servers = activity.findViewById(R.id.servers);
        waitUntil(() -> servers.getAdapter().getCount() == 1);
        servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);
        idle(500);
        type(R.id.login, login);
        type(R.id.password, password);
    }

    /** Taps the bind screen's menu action (Bind / Unbind) without running the looper after it. */
    private void tapBindAction() {
        activity.findViewById(R.id.menu_overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu_account_delete item, which is the bind
        // and unbind action on this screen. The looper is not run, so the test can catch the
        // progress dialog before the request ends.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_account_delete));
    }

    /**
     * Picks the server the same way as fillBindForm and ends with the login tap. It does not wait
     * for the result.
     */
    private void logIn(String server, String login, String password) {
        openFromMenu(MainScreen.ACCOUNTS_LIST);
        tapMenuItem(R.id.menu_account_add);
        activity.findViewById(R.id.login_exist_account).performClick();
        idle(500);
        type(R.id.filter, server);
        ListView servers = activity.findViewById(R.id.servers);
        waitUntil(() -> servers.getAdapter().getCount() == 1);
        servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);
        idle(500);
        type(R.id.login, login);
        type(R.id.password, password);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void firstOpeningCreatesPinLaterOnesAskForIt() throws InterruptedException {
        startConnected();
        openGenerator();
        assertEquals("Enter a new PIN|The 4-digit PIN protects the one-time password generator", pinScreen());
        pin("1234");
        assertEquals("Repeat the new PIN|The 4-digit PIN protects the one-time password generator", pinScreen());
        pin("1234");
        assertTrue(fragmentIn(R.id.content) instanceof OTPFragment);

        activity.onBackPressed();
        idle(500);
        tapMenuItem(R.id.menu_account_otp);
        assertEquals("Enter the PIN|", pinScreen());
        pin("1234");
        assertTrue(fragmentIn(R.id.content) instanceof OTPFragment);
    }

    @Test
    public void wrongPinIsRefused() throws InterruptedException {
        startConnected();
        openGeneratorWithPin("1234");
        activity.onBackPressed();
        idle(500);
        tapMenuItem(R.id.menu_account_otp);

        // A wrong PIN keeps the PIN screen open and shows the "Wrong PIN" notice.
        pin("4321");
        assertTrue(fragmentIn(R.id.content) instanceof OTPPassword);
        assertEquals("Enter the PIN|Wrong PIN", pinScreen());
        // The dots were cleared: the next four digits are a new try.
        pin("1234");
        assertTrue(fragmentIn(R.id.content) instanceof OTPFragment);

        // Changing the PIN first asks for the current one.
        activity.findViewById(R.id.otp_change_password).performClick();
        idle(500);
        pin("4321");
        assertEquals("Enter the PIN|Wrong PIN", pinScreen());
        // The PIN stored is still 1234 after the refused tries.
        assertTrue(terminal().accountsOTPCheck("1234".toCharArray()));
    }

    @Test
    public void showsCurrentCodeWithCountdown() throws InterruptedException {
        startConnected();
        openGeneratorWithPin("1234");

        // The code drawn is the terminal's current code written in decimal.
        assertEquals(String.valueOf(terminal().accountsOTPGet()), shownCode());
        float sweep = progressSweep();
        idle(1000);
        // A second later the arc is a thirtieth of its 270 degrees shorter (or it began a new period).
        assertEquals(9f, ((sweep - progressSweep()) % 270 + 270) % 270, 0.5f);
    }

    @Test
    public void codeChangesWithThePeriod() throws InterruptedException {
        startConnected();
        openGeneratorWithPin("1234");
        String code = shownCode();

        // The generator's clock moved to the last second of its period (as a time sync does).
        long now = terminal().getSyncTime();
        // The delta comes from the generator's current time modulo the 30-second period. waitUntil
        // then polls until the drawn code differs.
        terminal().setUnixTimeDelta(-(29 - now % 30));
        waitUntil(() -> !shownCode().equals(code));

        assertNotEquals(code, shownCode());
        assertEquals(String.valueOf(terminal().accountsOTPGet()), shownCode());
    }

    @Test
    public void syncTimeWithServer() throws Exception {
        // Twenty-five hours is more than a day since the last sync, so the app syncs by itself at
        // start.
        startWithTimeServer(25 * HOUR);
        // A day after the last sync the app synced by itself at its start.
        waitUntil(() -> Settings.getLong("OTP.TimeDelta", 0) != 86400);
        // The server runs on this machine with the clocks aligned, so the real offset found is
        // under a minute and clearly not the marker.
        assertTrue(Math.abs(Settings.getLong("OTP.TimeDelta", 0)) < 60);
        assertTrue(System.currentTimeMillis() - Settings.getLong("OTP.SyncTime", 0) < HOUR);

        openGeneratorWithPin("1234");
        // Puts the marker back, so the wait below shows that the manual sync button synced again.
        Settings.putLong("OTP.TimeDelta", 86400);
        activity.findViewById(R.id.otp_sync_time).performClick();
        waitUntil(() -> Settings.getLong("OTP.TimeDelta", 0) != 86400);

        assertTrue(Math.abs(Settings.getLong("OTP.TimeDelta", 0)) < 60);
        // The last-sync label shows the stored sync time as hours and minutes.
        assertEquals("Last in " + new SimpleDateFormat("HH:mm").format(new Date(Settings.getLong("OTP.SyncTime", 0))),
                text(R.id.otp_sync_last));
    }

    @Test
    public void noAutomaticSyncWithinADay() throws Exception {
        // Twenty-three hours is under a day, so neither the stored delta nor the sync time may
        // change, even after the sleep and the idle.
        startWithTimeServer(23 * HOUR);
        long synced = Settings.getLong("OTP.SyncTime", 0);
        openGeneratorWithPin("1234");
        Thread.sleep(300);
        idle(300);

        assertEquals(86400, Settings.getLong("OTP.TimeDelta", 0));
        assertEquals(synced, Settings.getLong("OTP.SyncTime", 0));
    }

    @Test
    public void bindAndUnbindAccount() throws InterruptedException {
        startConnected();
        openGeneratorWithPin("1234");
        activity.findViewById(R.id.otp_bind_account).performClick();
        idle(500);
        fillBindForm("Acme-Live", "7002001", "live1pass");

        // Cancel while binding: the progress closes, the form is open again and no result shows.
        tapBindAction();
        // Runs the fragment transactions at once, so the progress dialog is showing before its
        // text is read.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(dialogText().contains("Processing..."));
        // Pressing OK on the progress dialog cancels the bind. The dialog closes and the form
        // stays enabled.
        dialogButton(R.id.button_ok);
        assertEquals("", dialogText());
        assertTrue(activity.findViewById(R.id.login).isEnabled());

        tapBindAction();
        waitUntil(() -> dialogText().contains("bound"));
        assertEquals("Account 7002001 is bound to the one-time password generator\nOk\n", dialogText());
        dialogButton(R.id.button_ok);

        // Ticking the checkbox switches the action to unbind, and the description names the
        // account and the server.
        activity.findViewById(R.id.bind_check).performClick();
        assertEquals("The generator will be unbound from account 7002001 on Acme-Live.", text(R.id.otp_description));
        tapBindAction();
        waitUntil(() -> dialogText().contains("unbound"));
        assertEquals("Account 7002001 is unbound from the one-time password generator\nOk\n", dialogText());
    }

    @Test
    public void descriptionFollowsTheCheckboxWhenTheLoginIsLeft() throws InterruptedException {
        startConnected();
        openGeneratorWithPin("1234");
        activity.findViewById(R.id.otp_bind_account).performClick();
        idle(500);
        fillBindForm("Acme-Live", "7002001", "live1pass");
        activity.findViewById(R.id.bind_check).performClick();

        // Moving focus from the login to the password updates the description with the login just
        // typed.
        activity.findViewById(R.id.login).requestFocus();
        type(R.id.login, "7002002");
        activity.findViewById(R.id.password).requestFocus();
        assertEquals("The generator will be unbound from account 7002002 on Acme-Live.", text(R.id.otp_description));
    }

    @Test
    public void bindNeedsFormAndRightPassword() throws InterruptedException {
        startConnected();
        openGeneratorWithPin("1234");
        activity.findViewById(R.id.otp_bind_account).performClick();
        idle(500);
        // With an empty password no request is sent, and a toast asks for the missing field.
        fillBindForm("Acme-Live", "7002001", "");
        tapMenuItem(R.id.menu_account_delete);
        assertEquals("Enter the login, the password and the server", ShadowToast.getTextOfLatestToast());

        type(R.id.password, "wrong");
        tapMenuItem(R.id.menu_account_delete);
        waitUntil(() -> dialogText().contains("failed"));
        // With a wrong password the request runs and fails, and the dialog shows the
        // request_invalid string.
        assertEquals("The operation failed\n(" + activity.getString(R.string.request_invalid) + ")\nOk\n", dialogText());
    }

    @Test
    public void changePin() throws InterruptedException {
        startConnected();
        openGeneratorWithPin("1234");
        activity.findViewById(R.id.otp_change_password).performClick();
        idle(500);
        assertEquals("Enter the PIN|", pinScreen());
        pin("1234");
        assertEquals("Enter a new PIN|The 4-digit PIN protects the one-time password generator", pinScreen());
        pin("5678");
        // PINs that do not match restart the new-PIN step, so the next two entries must agree.
        pin("5679");
        assertEquals("Enter a new PIN|The PINs do not match. Enter the new PIN again", pinScreen());
        pin("5678");
        pin("5678");
        assertTrue(fragmentIn(R.id.content) instanceof OTPFragment);

        activity.onBackPressed();
        idle(500);
        tapMenuItem(R.id.menu_account_otp);
        // Once changed, the old PIN is refused and only the new one opens the generator.
        pin("1234");
        assertEquals("Enter the PIN|Wrong PIN", pinScreen());
        pin("5678");
        assertTrue(fragmentIn(R.id.content) instanceof OTPFragment);
    }

    @Test
    public void serverAsksForOneTimePasswordAtLogin() throws InterruptedException {
        startConnected();
        logIn("Acme-Live", "7002002", "live2pass");
        waitUntil(() -> dialogText().contains("Bind"));
        assertEquals("The server asks for a one-time password for this account. Bind the generator to it?\nCancel\nBind\n",
                dialogText());
        // Choosing Bind binds the generator and lets the login finish, which the test detects by
        // the connection state reaching 3.
        dialogButton(R.id.button_ok);
        waitUntil(() -> terminal().networkConnectionState() == 3);
        assertEquals(7002002, terminal().getAccountId());
        assertTrue(dialogText().startsWith("Account 7002002 is bound to the one-time password generator"));
        dialogButton(R.id.button_ok);

        openFromMenu(MainScreen.ACCOUNTS_LIST);
        tapMenuItem(R.id.menu_account_go_offline);
        // After going offline and reconnecting, the login is refused with an invalid-OTP toast,
        // and the login form shows the one-time password box. Typing the generator's current code
        // completes the login.
        tapMenuItem(R.id.menu_account_reconnect);
        waitUntil(() -> fragmentIn(R.id.content) instanceof LoginDialogFragment);
        assertEquals("Invalid one-time password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otp_box).getVisibility());
        type(R.id.otp, String.valueOf(terminal().accountsOTPGet()));
        activity.findViewById(R.id.login_button).performClick();
        waitUntil(() -> terminal().networkConnectionState() == 3);
        assertEquals(7002002, terminal().getAccountId());
    }
}
