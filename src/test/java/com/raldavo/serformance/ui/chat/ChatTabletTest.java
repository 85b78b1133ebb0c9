/*
 * Runs the chat's sign-in flow on a large landscape tablet configuration. It registers a user with
 * ChatServer.get(), starts the app and opens the chat list, where the register and sign-in buttons
 * of the register panel must each open a ChatLoginFragment dialog. The registration dialog is
 * closed with back. The sign-in dialog is then filled and submitted, and the test waits on
 * ChatFacade's login state. It then checks that the dialog is gone and that the chat list shows
 * without its register panel.
 */
package com.raldavo.serformance.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;

import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.terr.ChatFacade;
import com.raldavo.terr.server.ChatServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The chat on a 10-inch tablet, where sign-in and registration open as dialogs (the tablet
 * sandbox: the graphics mode is part of a sandbox's key).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ChatTabletTest extends AppTestBase {

    @Test
    public void registerAndSignInOpenTheLoginDialogAndASignInReachesTheChats() {
        // Marks the trade risk warning as accepted before the app starts, as ChatTest.users does.
        Settings.putBoolean("Trade.RiskAccepted", true);
        ChatServer.get().addUser("tina", "Tina", "tina@mail.example", "secret1");
        start();
        openFromMenu(MainScreen.CHAT_DIALOGS);

        tapOnPanel(R.id.register_button);
        ChatLoginFragment register = loginDialog();
        assertEquals(activity.getString(R.string.mql_registration_title), title(register));
        // Back on the dialog itself dismisses it; the 300 ms idle lets the fragment be removed.
        register.getDialog().onBackPressed();
        idle(300);
        assertFalse(register.isAdded());

        tapOnPanel(R.id.login_button);
        ChatLoginFragment login = loginDialog();
        assertEquals(activity.getString(R.string.mql_authorize), title(login));
        ChatTest.type(login.getView(), R.id.login, "tina");
        ChatTest.type(login.getView(), R.id.password, "secret1");
        login.getView().findViewById(R.id.login_button).performClick();
        // Login state 1 is the signed-in state the chat tests wait for.
        waitFor(() -> ChatFacade.getInstance().getLoginState() == 1);
        assertEquals("tina", ChatFacade.getInstance().getCurrentLogin());
        idle(300);
        assertFalse(login.isAdded());
        assertTrue(fragmentIn(R.id.content) instanceof ChatDialogsFragment);
        assertEquals(View.GONE, fragmentIn(R.id.content).getView().findViewById(R.id.register_panel).getVisibility());
    }

    private void tapOnPanel(int button) {
        fragmentIn(R.id.content).getView().findViewById(R.id.register_panel).findViewById(button).performClick();
        idle(500);
    }

    /**
     * The first added ChatLoginFragment in the activity's fragment manager; fails when none is
     * added.
     */
    private ChatLoginFragment loginDialog() {
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof ChatLoginFragment && f.isAdded())
                return (ChatLoginFragment) f;
        throw new AssertionError("no login dialog");
    }

    private static String title(ChatLoginFragment dialog) {
        // The dialog's title is read from the text of its back button.
        return texts(dialog.getView().findViewById(R.id.back_button)).trim();
    }
}
