package com.raldavo.serformance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.ui.accounts.LoginDialogFragment;
import com.raldavo.serformance.ui.charts.ChartsFragment;
import com.raldavo.serformance.ui.selected.SelectedFragment;
import com.raldavo.serformance.ui.trade.RiskWarningDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import unnamed.MenuAdapter;

/**
 * The start of the app on a phone: launch, auto-connect, the events that reach the user, deep
 * links, the drawer and the router, the forced update and the load errors. A first start opens a
 * demo account on the stand-in's Acme-Demo server; its first login is 5001100.
 */
public class MainActivityTest extends AppTestBase {
    private static final long DEMO_LOGIN = 5001100;

    /** Waits for the risk warning screen, ticks "I have read..." and presses OK. */
    private void acceptRiskWarning() throws InterruptedException {
        waitFor(() -> fragmentIn(R.id.content) instanceof RiskWarningDialog);
        View warning = activity.findViewById(R.id.content);
        View ok = warning.findViewById(R.id.button_ok);
        assertFalse(ok.isEnabled());
        warning.findViewById(R.id.accept_check).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle(500);
    }

    /** Closes the app: its terminal shuts down with the last activity. */
    private void close() {
        activity.finish();
        controller.pause().stop().destroy();
    }

    /** Presses back and lets the drawer's slide run, as frames drawn on a device would. */
    private void back() {
        activity.onBackPressed();
        for (int i = 0; i < 10; i++) {
            idle(100);
            activity.drawerLayout.computeScroll();
        }
    }

    private String header() {
        return ((TextView) activity.findViewById(R.id.drawer_account)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.drawer_account_state)).getText();
    }

    @Test
    public void launchRestoresBasesAndShowsQuotes() throws Exception {
        start();
        // The servers base gave the first start a demo account, whose first connect asks for the
        // risk warning; then the quotes screen is shown.
        acceptRiskWarning();

        assertTrue(fragmentIn(R.id.content) instanceof SelectedFragment);
        ListView quotes = activity.findViewById(R.id.selected_list);
        assertTrue(quotes.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(DEMO_LOGIN + " - Acme-Demo / Connected", header());
    }

    @Test
    public void autoConnectsToLastAccountAndShowsTheState() throws Exception {
        start();
        acceptRiskWarning();
        assertEquals(DEMO_LOGIN, Settings.getLong("Main.LastAccount", 0));

        close();
        start();
        waitFor(() -> header().equals(DEMO_LOGIN + " - Acme-Demo / Connected"));
        assertEquals(3, Terminal.getInstance().networkConnectionState());
        assertTrue(fragmentIn(R.id.content) instanceof SelectedFragment);

        Terminal.getInstance().disconnect(false);
        idle(500);
        assertEquals(DEMO_LOGIN + " - Acme-Demo / Disconnected", header());
    }

    @Test
    public void authFailureAndServerErrorReachTheUser() throws Exception {
        start();
        // What the login form does when a wrong password is typed for 5001001 on Acme-Demo.
        Terminal terminal = Terminal.getInstance();
        MQString name = new MQString();
        name.addString("5001001");
        terminal.accountsAdd(terminal.serversGet("Acme-Demo").hash, name, 5001001, null);
        name.release();
        terminal.connect(5001001, "wrong", false);
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.auth_failed)));

        Fragment login = fragmentIn(R.id.content);
        assertTrue(login instanceof LoginDialogFragment);
        assertEquals(5001001, login.getArguments().getLong("login"));
        assertEquals("Acme-Demo", ((ServerRecord) login.getArguments().getParcelable("label")).name);
        assertTrue(login.getArguments().getBoolean("login_exist"));

        // The right password is saved; then the account's server leaves the servers base, and the
        // next start's auto-connect is told the server is invalid.
        terminal.connect(5001001, "demo1pass", true);
        waitFor(() -> Settings.getLong("Main.LastAccount", 0) == 5001001);
        close();
        Path accounts = new File(RuntimeEnvironment.getApplication().getFilesDir(), "accounts.dat").toPath();
        Files.write(accounts, new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8)
                .replace("5001001\tAcme-Demo\t", "5001001\tGone-Server\t").getBytes(StandardCharsets.UTF_8));
        start();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.invalid_server)));
    }

    @Test
    public void riskWarningIsAcceptedOnceItsBoxIsTicked() throws Exception {
        start();
        assertFalse(Terminal.getInstance().isRiskAccepted());
        acceptRiskWarning();
        assertTrue(Terminal.getInstance().isRiskAccepted());
        assertTrue(fragmentIn(R.id.content) instanceof SelectedFragment);

        // the next connect does not ask again
        close();
        start();
        waitFor(() -> header().endsWith("/ Connected"));
        assertTrue(fragmentIn(R.id.content) instanceof SelectedFragment);
    }

    @Test
    public void deepLinkOpensTheChartOfItsSymbol() throws Exception {
        start();
        acceptRiskWarning();

        close();
        start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("serformance://chart/GBPUSD/h1?login=" + DEMO_LOGIN + "&server=Acme-Demo")));
        waitFor(() -> fragmentIn(R.id.content) instanceof ChartsFragment);
        assertTrue(texts(activity.findViewById(R.id.content)).startsWith("GBPUSD, H1\n"));
        assertNull(Terminal.getPendingParams());
    }

    @Test
    public void everyDrawerItemOpensAndTheRouterSurvivesRecreation() throws Exception {
        start();
        acceptRiskWarning();

        // The drawer's three outside links (Tradays, community, market) are DrawerLinksTest's.
        MenuAdapter menu = activity.menuAdapter;
        for (int i = 0; i < menu.getCount(); i++) {
            MainScreen screen = ((MenuAdapter.Item) menu.getItem(i)).screen;
            if (screen.getFragment(false) == null)
                continue;
            openFromMenu(screen);
            assertSame(screen.getFragment(false), fragmentIn(R.id.content));
            // a menu screen is a root: back opens the drawer rather than leaving the app
            back();
            assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));
            back();
            assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.START));
            assertSame(screen.getFragment(false), fragmentIn(R.id.content));
        }

        // A screen opened over a menu screen is restored from the saved router.
        openFromMenu(MainScreen.ACCOUNTS_LIST);
        activity.openDialog(MainScreen.CHANGE_PASSWORD, null);
        idle(500);
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        restored.setClassLoader(MainActivity.class.getClassLoader());
        controller = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup(restored);
        activity = controller.get();
        idle(1000);

        assertSame(MainScreen.CHANGE_PASSWORD.getFragment(false), fragmentIn(R.id.content));
        back();
        assertSame(MainScreen.ACCOUNTS_LIST.getFragment(false), fragmentIn(R.id.content));
    }

    @Test
    public void oldClientIsToldToUpdate() throws Exception {
        // The installed build is older than Acme-Demo lets in.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .setLongVersionCode(0);
        start();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.old_client), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(Settings.getInt("Main.OldClient", 0) > 0);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Uri.parse("market://details?id=com.raldavo.serformance"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void missingStorageOrLibraryShowsLoadError() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // An activity that finishes in onCreate is destroyed next, as Android does, without a start.
        ActivityController<MainActivity> noStorage = Robolectric.buildActivity(MainActivity.class, launcher).create();
        Intent error = shadowOf(noStorage.get()).getNextStartedActivity();
        assertEquals(LoadErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(R.string.sdcard_not_mounted, error.getIntExtra("message", 0));
        assertTrue(noStorage.get().isFinishing());
        noStorage.destroy();

        ReflectionHelpers.setStaticField(LMAApplication.class, "nativeLoaded", false);
        start(launcher);
        error = shadowOf(activity).getNextStartedActivity();
        assertEquals(R.string.device_not_supported, error.getIntExtra("message", 0));
        assertTrue(activity.isFinishing());

        LoadErrorActivity shown = Robolectric.buildActivity(LoadErrorActivity.class, error).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.device_not_supported), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(shown.isFinishing());
    }
}
