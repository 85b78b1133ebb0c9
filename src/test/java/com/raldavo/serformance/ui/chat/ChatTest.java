/*
 * Robolectric tests of the chat screens against ChatServer.get(). Before each test, users
 * registers two fresh users with run-numbered names and logs a second connection in as bob, who
 * creates chats, posts and reads the server's view of chats and messages. Tests set up data
 * through request calls on such connections, mostly sign the app in through ChatFacade, start the
 * activity and drive the UI with clicks, list rows, dialogs and returned activity results. Replies
 * and UI updates arrive asynchronously, so checks mostly go through until. It polls a Check while
 * letting real time and the main looper's clock pass. Results are checked on screen and through
 * bob's or the facade's state.
 */
package com.raldavo.serformance.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;
import com.raldavo.anader.ui.TextInput;
import com.raldavo.serformance.AppTestBase;
import com.raldavo.serformance.R;
import com.raldavo.serformance.notification.PushMessageService;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.ui.chat.controls.ChatMessagesList;
import com.raldavo.serformance.ui.widgets.BaseDialog;
import com.raldavo.terr.ChatFacade;
import com.raldavo.terr.NotificationsBase;
import com.raldavo.terr.server.ChatServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/**
 * The chat from the app's start: chat list, sign-in, conversations and chat administration, with
 * the chat server's in-process stand-in as the server. Other users are the stand-in's own clients.
 */
public class ChatTest extends AppTestBase {
    /**
     * Static, so it keeps counting across the new instance JUnit makes for every test. The suffix
     * keeps each test's logins and chat names apart from those earlier tests left on the server.
     */
    private static int run;

    /**
     * Set afresh by users before every test; bob is a connection already logged in as the second
     * user.
     */
    private String me;
    private long meId;
    private long bobId;
    private ChatServer.Connection bob;

    @Before
    public void users() throws Exception {
        // Incremented first, so the names built below already carry this test's number.
        run++;
        // The facade outlives a test, so each test starts from a signed-out chat.
        ChatFacade.getInstance().logout();
        // The risk warning of the first trade connection was accepted before.
        Settings.putBoolean("Trade.RiskAccepted", true);
        me = "alice" + run;
        // The ids the server returns are kept for use as chat members and for role lookups.
        meId = ChatServer.get().addUser(me, "Alice " + run, me + "@mail.example", "secret1");
        bobId = ChatServer.get().addUser("bob" + run, "Bob " + run, "bob" + run + "@mail.example", "secret2");
        bob = client("bob" + run, "secret2");
    }

    // ---------------------------------------------------------------------------------------------
    // jobs

    @Test
    public void chatListShowsChatsPushRowsTheSignedInUserAndTheUnreadBadge() throws Exception {
        // Clears stored notifications so that only this test's push makes a row.
        NotificationsBase.getInstance().deleteAll();
        // bob creates Desk with me as a member and posts into it before the app signs in.
        long desk = chat(bob, "Desk" + run, 2, false, meId);
        post(bob, desk, "note 1");
        // Signed in before start, so the app comes up already logged in.
        signIn();
        start();
        Bundle push = new Bundle();
        // The push's category "Broker:Desk" shows as a row found under Broker that holds the
        // message.
        push.putString("category", "Broker:Desk");
        push.putString("message", "Margin call");
        PushMessageService.onMessage(activity, push);
        openFromMenu(MainScreen.CHAT_DIALOGS);

        until(() -> row("Desk" + run).contains("note 1\n"));
        // The Desk row's text ends in its count of 2, and the chat indicator reads 3.
        assertTrue(row("Desk" + run).endsWith("2\n"));
        assertTrue(row("Broker").contains("Margin call"));
        assertEquals("Alice " + run + "\n", texts(activity.findViewById(R.id.main_title)));
        assertEquals("3", ((TextView) activity.findViewById(R.id.chat_numeric_indicator)).getText().toString());
    }

    @Test
    public void signInReportsAnEmptyFieldAndAWrongPasswordThenOpensTheChats() {
        start();
        openFromMenu(MainScreen.CHAT_DIALOGS);
        view(R.id.register_panel).findViewById(R.id.login_button).performClick();
        View form = shown(ChatLoginFragment.class).getView();
        // The hint under the form opens the community site in the browser.
        form.findViewById(R.id.mql_hint).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // An empty login first, so the first click trips the empty-field check.
        type(form, R.id.login, "");

        // The empty-field hints appear at once without any wait; only the wrong password needs a
        // server reply, and so it goes through until.
        form.findViewById(R.id.login_button).performClick();
        assertEquals("Enter the login", text(form, R.id.hint_details_login));
        type(form, R.id.login, me);
        form.findViewById(R.id.login_button).performClick();
        assertEquals("Enter the password", text(form, R.id.password_hint));
        type(form, R.id.password, "wrong");
        form.findViewById(R.id.login_button).performClick();
        until(() -> text(form, R.id.password_hint).equals("Wrong login or password"));

        // The same form is reused; the right password leads to the chat list, with the user's name
        // as the title.
        type(form, R.id.password, "secret1");
        form.findViewById(R.id.login_button).performClick();
        until(() -> fragmentIn(R.id.content) instanceof ChatDialogsFragment);
        assertEquals("Alice " + run + "\n", texts(activity.findViewById(R.id.main_title)));
    }

    @Test
    public void registrationRefusesAThrowawayMailThenMailsThePasswordToSignInWith() throws Exception {
        start();
        openFromMenu(MainScreen.CHAT_DIALOGS);
        view(R.id.register_panel).findViewById(R.id.register_button).performClick();
        View form = shown(ChatLoginFragment.class).getView();
        String login = "newbie" + run;
        type(form, R.id.login, login);
        type(form, R.id.email, login + "@yopmail.com");
        form.findViewById(R.id.register_button).performClick();
        // The throwaway address is refused on the spot, with no wait on the server.
        assertEquals("Use a permanent e-mail address, not a throwaway one", text(form, R.id.password_hint));

        type(form, R.id.email, login + "@mail.example");
        form.findViewById(R.id.register_button).performClick();
        until(() -> dialogText().contains("Registration completed"));
        // The server's last mail: element 0 is the address, element 1 the text holding the
        // password.
        String[] mail = ChatServer.get().mail.get(ChatServer.get().mail.size() - 1);
        assertEquals(login + "@mail.example", mail[0]);

        // Closes the completion dialog before signing in on the same form.
        confirm();
        // Skips the 10 characters of "password: ", so a text ending in "password: abc" gives
        // "abc".
        type(form, R.id.password, mail[1].substring(mail[1].indexOf("password: ") + 10));
        form.findViewById(R.id.login_button).performClick();
        until(() -> fragmentIn(R.id.content) instanceof ChatDialogsFragment);
        assertEquals(login, ChatFacade.getInstance().getCurrentLogin());
    }

    @Test
    public void googleAndFacebookAccountsRegisterUnderAChosenLoginAndSignIn() {
        // Sets the accounts the sign-in libraries hand back. The finally block resets both to null
        // so later tests start without them.
        GoogleSignIn.setAccount(new GoogleSignInAccount("token" + run, "gail" + run + "@mail.example"));
        LoginManager.setAccount(new AccessToken("fb" + run, Collections.<String>emptySet()), "fay" + run + "@mail.example");
        try {
            start();
            openFromMenu(MainScreen.CHAT_DIALOGS);
            view(R.id.register_panel).findViewById(R.id.register_button).performClick();
            View form = shown(ChatLoginFragment.class).getView();
            googleSignIn(form);
            assertEquals("Choose a login for your community account", text(form, R.id.password_hint));
            assertEquals("gail" + run + "-mail", ((TextInputLayout) form.findViewById(R.id.login)).getEditText().getText().toString());
            type(form, R.id.login, "gail" + run);
            form.findViewById(R.id.register_button).performClick();
            until(() -> ChatFacade.getInstance().getLoginState() == 1);
            assertEquals("gail" + run, ChatFacade.getInstance().getCurrentLogin());
            assertFalse(text(form, R.id.password_hint).equals("Sign-in failed"));
            until(() -> fragmentIn(R.id.content) instanceof ChatDialogsFragment);

            // The idle lets the screen follow the logout before the panel's sign-in button is
            // clicked.
            ChatFacade.getInstance().logout();
            idle(200);
            view(R.id.register_panel).findViewById(R.id.login_button).performClick();
            // A second Google sign-in with the same account signs in at once under the login
            // chosen before.
            googleSignIn(shown(ChatLoginFragment.class).getView());
            until(() -> ChatFacade.getInstance().getLoginState() == 1);
            assertEquals("gail" + run, ChatFacade.getInstance().getCurrentLogin());
            until(() -> fragmentIn(R.id.content) instanceof ChatDialogsFragment);

            ChatFacade.getInstance().logout();
            idle(200);
            view(R.id.register_panel).findViewById(R.id.register_button).performClick();
            View facebookForm = shown(ChatLoginFragment.class).getView();
            // The Facebook button, like Google's, asks for a login to be chosen before
            // registering.
            facebookForm.findViewById(R.id.fb_login_button).performClick();
            until(() -> text(facebookForm, R.id.password_hint).equals("Choose a login for your community account"));
            type(facebookForm, R.id.login, "fay" + run);
            facebookForm.findViewById(R.id.register_button).performClick();
            until(() -> ChatFacade.getInstance().getLoginState() == 1);
            assertEquals("fay" + run, ChatFacade.getInstance().getCurrentLogin());
        } finally {
            GoogleSignIn.setAccount(null);
            LoginManager.setAccount(null, null);
        }
    }

    @Test
    public void logoutAsksFirstThenOffersSignInAgain() {
        signIn();
        start();
        openFromMenu(MainScreen.CHAT_DIALOGS);
        // Logout asks first, naming the login; only the positive button signs out.
        tapMenuItem(R.id.menu_logout);
        assertTrue(dialogText().contains("Log out of the chat as " + me + "?"));
        confirm();

        // After logout the state is 0, the register panel is back and the title is Chat again.
        assertEquals(0, ChatFacade.getInstance().getLoginState());
        assertEquals(View.VISIBLE, view(R.id.register_panel).getVisibility());
        assertEquals("Chat\n", texts(activity.findViewById(R.id.main_title)));
    }

    @Test
    public void theProfileMenuItemOpensTheUsersProfileInTheBrowser() {
        signIn();
        start();
        openFromMenu(MainScreen.CHAT_DIALOGS);
        tapMenuItem(R.id.menu_mql_profile);

        // The profile opens as a VIEW intent on the community site's page for the current login.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.community.example/en/users/" + me, opened.getDataString());
    }

    @Test
    public void aChatOpensOnItsHistoryIsMarkedReadAndLoadsOlderMessagesOnScrollingUp() throws Exception {
        // A second connection of my own posts 130 messages, so they count as mine, and only bob's
        // "fresh" is unread when the app opens.
        ChatServer.Connection myPhone = client(me, "secret1");
        long desk = chat(bob, "Desk" + run, 2, false, meId);
        for (int i = 1; i <= 130; i++)
            post(myPhone, desk, "old " + i);
        long fresh = post(bob, desk, "fresh");
        signIn();
        start();
        openChat("Desk" + run);

        ChatMessagesList list = view(R.id.content_list);
        // bob sees the chat's lastSeen move to fresh's id once the app has read it.
        until(() -> dialogOf(bob, desk).optLong("lastSeen") == fresh);
        // Only part of the history is loaded at first: more than 50 rows, but fewer than all 132.
        assertTrue(list.getCount() > 50 && list.getCount() < 132);
        list.resetScroll();
        until(() -> screen().contains("fresh"));

        // Each round jumps to the list's last position, where the oldest loaded messages are, and
        // gives the older page a second to arrive. The loop ends once the creation line shows.
        until(() -> {
            list.jumpToPosition(list.getCount());
            idle(1000);
            return screen().contains("Bob " + run + " created Desk" + run);
        });
        // 132 rows: the 130 old messages, fresh and the creation line.
        assertEquals(132, list.getCount());
    }

    @Test
    public void aMessageIsSent() throws Exception {
        long desk = chat(bob, "Desk" + run, 2, false, meId);
        signIn();
        start();
        openChat("Desk" + run);

        ((EditText) view(R.id.message_input)).setText("hello bob");
        view(R.id.send).performClick();
        until(() -> screen().contains("hello bob"));
        // bob's newest message is the text typed, and the input is cleared after sending.
        assertEquals("hello bob", lastMessage(bob, desk).getString("payload"));
        assertEquals("", ((EditText) view(R.id.message_input)).getText().toString());
    }

    @Test
    public void aFileAndAPhotoAreSentAndATooLargeFileIsReported() throws Exception {
        long desk = chat(bob, "Desk" + run, 2, false, meId);
        signIn();
        start();
        // Robolectric's MimeTypeMap starts empty, so png is mapped so that the photo is seen as an
        // image.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        openChat("Desk" + run);

        // Source 2 is the file picker; the file's 17 bytes are the length of "quarterly numbers".
        attach(2, Uri.fromFile(file("report.txt", "quarterly numbers".getBytes(StandardCharsets.UTF_8))));
        until(() -> screen().contains("report.txt"));
        assertEquals(17, lastMessage(bob, desk).getInt("fileSize"));

        // Source 1 is the gallery; the photo must arrive with bit 128 set in its flags.
        attach(1, Uri.fromFile(png("chart.png")));
        until(() -> lastMessage(bob, desk).getString("payload").equals("chart.png"));
        assertTrue((lastMessage(bob, desk).getInt("flags") & 128) != 0);

        // One byte over ChatServer.MAX_FILE: a toast reports it, and bob's newest message stays
        // chart.png, so nothing was sent.
        attach(2, Uri.fromFile(file("huge.bin", new byte[ChatServer.MAX_FILE + 1])));
        until(() -> "The file is too large to send".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("chart.png", lastMessage(bob, desk).getString("payload"));
    }

    @Test
    public void aMessageIsCopiedDeletedOrSentAgainAndItsLinkOpens() throws Exception {
        long desk = chat(bob, "Desk" + run, 2, false, meId);
        post(bob, desk, "see www.example.com");
        signIn();
        start();
        openChat("Desk" + run);
        ((EditText) view(R.id.message_input)).setText("mine");
        view(R.id.send).performClick();
        until(() -> screen().contains("mine"));

        // A long press on my own message offers Copy and Delete; item 0 copies the text to the
        // clipboard with a toast.
        longPress("mine");
        assertTrue(dialogText().contains("Copy\nDelete"));
        choose(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("mine", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        longPress("mine");
        // Delete removes the row, and bob's newest message is his own again, which shows the
        // deletion reached the server.
        choose(1);
        until(() -> !screen().contains("mine"));
        assertEquals("see www.example.com", lastMessage(bob, desk).getString("payload"));

        TextView link = (TextView) rowOf("see www.example.com").findViewById(R.id.message);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.com", opened.getDataString());

        // Bob takes the right to write away while a message is on its way: it stays, not sent.
        ((EditText) view(R.id.message_input)).setText("late");
        // The role change goes through bob's connection while the text waits in the input; notSent
        // then finds it kept in the app as an error.
        request(bob, "op", "role", "chat", desk, "user", meId, "role", 0);
        view(R.id.send).performClick();
        until(() -> notSent(desk, "late"));
        request(bob, "op", "role", "chat", desk, "user", meId, "role", 1);
        // The input bar, hidden without the right to write, is back, and the list laid out anew.
        until(() -> view(R.id.send).isShown() && rowOf("late") != null);
        // A refused message offers Send again as item 0.
        longPress("late");
        assertTrue(dialogText().contains("Send again"));
        choose(0);
        until(() -> lastMessage(bob, desk).getString("payload").equals("late"));
    }

    @Test
    public void aRefusedMessageStaysAtTheNewestEndAndIsSentAgainFromThere() throws Exception {
        long desk = chat(bob, "Desk" + run, 2, false, meId);
        // Twenty notes first, so the chat has a history behind the refused message.
        for (int i = 1; i <= 20; i++)
            post(bob, desk, "note " + i);
        signIn();
        start();
        openChat("Desk" + run);
        request(bob, "op", "role", "chat", desk, "user", meId, "role", 0);
        ((EditText) view(R.id.message_input)).setText("late");
        view(R.id.send).performClick();
        until(() -> notSent(desk, "late"));

        ChatFacade facade = ChatFacade.getInstance();
        // The refused message is the facade's last one for the chat, at the newest end.
        assertEquals("late", ((ChatMessage) facade.getMessage(desk, (int) facade.getMessagesCount(desk) - 1)).payload);
        request(bob, "op", "role", "chat", desk, "user", meId, "role", 1);
        until(() -> view(R.id.send).isShown() && rowOf("late") != null);
        longPress("late");
        choose(0);
        until(() -> lastMessage(bob, desk).getString("payload").equals("late"));
        // The copy sent again took the refused one's place.
        until(() -> !notSent(desk, "late"));
        // Only one "late" is left, counting sent and refused copies alike.
        assertEquals(1, copies(desk, "late", false));
    }

    @Test
    public void aFileIsSavedAndShared() throws Exception {
        long desk = chat(bob, "Desk" + run, 2, false, meId);
        // bob uploads plan.txt as base64 text, which makes a file message in Desk.
        request(bob, "op", "upload", "chat", desk, "name", "plan.txt", "mime", 0, "image", false,
                "data", android.util.Base64.encodeToString("the plan".getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
        signIn();
        // Called before start, so FileProvider builds its folders for this test's storage.
        onDeviceStorage();
        start();
        // Saving needs the storage permission granted to the application.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openChat("Desk" + run);

        // Tapping the file's state icon saves it and opens it with a text/plain VIEW intent, which
        // until waits for.
        rowOf("plan.txt").findViewById(R.id.file_state).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals("text/plain", shown.getType());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MQL5");
        // The saved copy is the only file in a folder under the public Downloads directory, and it
        // holds the uploaded text.
        assertEquals("the plan", new String(Files.readAllBytes(saved.listFiles()[0].toPath()), StandardCharsets.UTF_8));

        longPress("plan.txt");
        assertTrue(dialogText().contains("Share"));
        // Share is item 0 of the file's long-press dialog. It starts a chooser whose wrapped SEND
        // intent streams the same uri the VIEW intent opened.
        choose(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shown.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aPublicChannelIsSubscribedTo() throws Exception {
        // A public chat by bob, with me not a member, holding one post.
        long signals = chat(bob, "Signals" + run, 3, true);
        post(bob, signals, "buy gold");
        signIn();
        start();
        openChat("Signals" + run);

        until(() -> screen().contains("buy gold"));
        // A non-member sees the posts but no bottom bar, only the subscribe button.
        assertEquals(View.GONE, view(R.id.bottom_bar).getVisibility());
        view(R.id.button_subscribe).performClick();
        until(() -> "You are subscribed to the channel".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(R.id.button_subscribe).getVisibility());
        // Subscribing hides the button, and the server lists me with role 0.
        assertEquals(0, roleOf(dialogOf(bob, signals), meId));
    }

    @Test
    public void aPrivateChatStartsWithAFoundUserAndAGroupIsCreatedWithHim() throws Exception {
        signIn();
        start();
        openFromMenu(MainScreen.CHAT_DIALOGS);
        tapMenuItem(R.id.menu_chat_add);
        shown(ChatCreateFragment.class);
        ((SearchView) view(R.id.filter)).setQuery("bob" + run, false);
        until(() -> screen().contains("Bob " + run));
        tapRow(view(R.id.content_list), "bob" + run);
        until(() -> fragmentIn(R.id.content) instanceof ChatFragment);
        assertEquals("Bob " + run + "\n", texts(activity.findViewById(R.id.main_title)));

        // Back at the list, a limited group named Team plus the run number is set up before the
        // member picker.
        activity.onBackPressed();
        shown(ChatDialogsFragment.class);
        tapMenuItem(R.id.menu_chat_add);
        shown(ChatCreateFragment.class);
        view(R.id.group_chat).performClick();
        ((TextInput) view(R.id.group_name)).setText("Team" + run);
        view(R.id.limited).performClick();
        view(R.id.create_group).performClick();
        shown(ChatGroupConstructor.class);
        until(() -> screen().contains("bob" + run));
        tapRow(view(R.id.content_list), "bob" + run);
        // The tapped user is marked Member before the group is created.
        assertTrue(screen().contains("Member"));
        view(R.id.create_group).performClick();
        until(() -> fragmentIn(R.id.content) instanceof ChatFragment && screen().contains("created Team" + run));

        // bob reads the new group from his own chat list: type 2, flag bit 4 from limited, role 7
        // for me and 0 for bob.
        JSONObject team = dialogNamed(bob, "Team" + run);
        assertEquals(2, team.getInt("type"));
        assertEquals(4, team.getLong("flags") & 4);
        assertEquals(7, roleOf(team, meId));
        assertEquals(0, roleOf(team, bobId));
    }

    @Test
    public void aChannelsPropertiesAndAGroupsLimitAreEditedAndTheChannelIsMuted() throws Exception {
        ChatServer.Connection myPhone = client(me, "secret1");
        // myPhone, a second connection of my own, creates both chats with bob as a member.
        long news = chat(myPhone, "News" + run, 3, false, bobId);
        long team = chat(myPhone, "Team" + run, 2, false, bobId);
        signIn();
        start();
        openChat("News" + run);
        editChat();
        ((TextInput) view(R.id.group_name)).setText("Daily" + run);
        ((EditText) view(R.id.description)).setText("Daily notes");
        ((EditText) view(R.id.links)).setText("www.example.com");
        view(R.id.public_mark).performClick();
        view(R.id.mute_mark).performClick();
        // Back leaves the properties screen, after which bob finds the edits on the server.
        activity.onBackPressed();

        until(() -> dialogOf(bob, news).getString("name").equals("Daily" + run));
        JSONObject edited = dialogOf(bob, news);
        assertEquals("Daily notes", edited.getString("description"));
        assertEquals("www.example.com", edited.getString("links"));
        // The public mark sets bit 2 on the server; the mute is checked on the facade's copy of
        // the chat.
        assertEquals(2, edited.getLong("flags") & 2);
        until(() -> ChatFacade.getInstance().getDialogById(news).isMuted());

        // Back again to the chat list before the group is edited, where limited sets bit 4.
        activity.onBackPressed();
        idle(500);
        openChat("Team" + run);
        editChat();
        view(R.id.limited).performClick();
        activity.onBackPressed();
        until(() -> (dialogOf(bob, team).getLong("flags") & 4) != 0);
    }

    @Test
    public void aMemberIsInvited() throws Exception {
        long carol = ChatServer.get().addUser("carol" + run, "Carol " + run, "carol@mail.example", "secret3");
        ChatServer.Connection myPhone = client(me, "secret1");
        long team = chat(myPhone, "Team" + run, 2, false, bobId);
        signIn();
        start();
        openChat("Team" + run);
        editChat();
        tapMenuItem(R.id.menu_chat_add_user);

        // The add-user item opens a popup with its own search field and result list.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ((SearchView) popup.getContentView().findViewById(R.id.filter)).setQuery("carol" + run, false);
        until(() -> texts(popup.getContentView()).contains("Carol " + run));
        tapRow(popup.getContentView().findViewById(R.id.content_list), "carol" + run);
        // The server gives carol role 1, and the members list shows her below its first row.
        until(() -> roleOf(dialogOf(bob, team), carol) == 1);
        until(() -> find(view(R.id.users_list), "Carol " + run) > 0);
    }

    @Test
    public void aMemberIsPromotedRemovedOrMessaged() throws Exception {
        long carol = ChatServer.get().addUser("carol" + run, "Carol " + run, "carol@mail.example", "secret3");
        long dave = ChatServer.get().addUser("dave" + run, "Dave " + run, "dave@mail.example", "secret4");
        ChatServer.Connection myPhone = client(me, "secret1");
        long team = chat(myPhone, "Team" + run, 2, false, bobId, carol);
        long club = chat(bob, "Club" + run, 2, false, meId, dave);
        signIn();
        start();
        openChat("Team" + run);
        editChat();

        tapRow(view(R.id.users_list), "bob" + run);
        // Tapping a member offers the roles and removal in this order; item 1, Moderator, becomes
        // role 3 on the server.
        assertTrue(dialogText().contains("Administrator\nModerator\nWriter\nReader\nRemove from the chat"));
        choose(1);
        until(() -> roleOf(dialogOf(bob, team), bobId) == 3);
        until(() -> row(view(R.id.users_list), "bob" + run).contains("Moderator"));

        tapRow(view(R.id.users_list), "carol" + run);
        // Item 4 removes carol, so roleOf gives -1.
        choose(4);
        until(() -> roleOf(dialogOf(bob, team), carol) < 0);

        // In a chat where the user only writes, a tap on a member opens a private chat with him.
        activity.onBackPressed();
        // Two backs: from the properties to the chat, then to the chat list.
        activity.onBackPressed();
        idle(500);
        openChat("Club" + run);
        editChat();
        tapRow(view(R.id.users_list), "dave" + run);
        until(() -> fragmentIn(R.id.content) instanceof ChatFragment);
        assertEquals("Dave " + run + "\n", texts(activity.findViewById(R.id.main_title)));
    }

    @Test
    public void aModeratorChangesOnlyWritersAndReadersAndGrantsNoAdministration() throws Exception {
        long carol = ChatServer.get().addUser("carol" + run, "Carol " + run, "carol@mail.example", "secret3");
        long club = chat(bob, "Club" + run, 2, false, meId, carol);
        // bob gives me and carol role 3, reached through Moderator in the test above, and invites
        // dave, who joins with role 1.
        request(bob, "op", "role", "chat", club, "user", meId, "role", 3);
        request(bob, "op", "role", "chat", club, "user", carol, "role", 3);
        long dave = ChatServer.get().addUser("dave" + run, "Dave " + run, "dave@mail.example", "secret4");
        request(bob, "op", "invite", "chat", club, "user", dave);
        signIn();
        start();
        openChat("Club" + run);
        editChat();

        tapRow(view(R.id.users_list), "carol" + run);
        // No alert dialog has been shown in this test yet, so null proves that the tap on carol
        // opened none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tapRow(view(R.id.users_list), "dave" + run);
        // Item 0 leaves dave at role 1; item 3 sets role 0.
        choose(0);
        idle(500);
        assertEquals(1, roleOf(dialogOf(bob, club), dave));
        tapRow(view(R.id.users_list), "dave" + run);
        choose(3);
        until(() -> roleOf(dialogOf(bob, club), dave) == 0);
    }

    @Test
    public void aGroupIsClosedAndReopened() throws Exception {
        ChatServer.Connection myPhone = client(me, "secret1");
        long team = chat(myPhone, "Team" + run, 2, false, bobId);
        signIn();
        start();
        openChat("Team" + run);
        editChat();

        tapMenuItem(R.id.menu_chat_close);
        // Close sets flag bit 16 on the server and hides the name field. Reopen clears the bit,
        // and the chat then shows both events.
        until(() -> (dialogOf(bob, team).getLong("flags") & 16) != 0);
        until(() -> view(R.id.group_name).getVisibility() == View.GONE);
        tapMenuItem(R.id.menu_chat_reopen);
        until(() -> (dialogOf(bob, team).getLong("flags") & 16) == 0);
        activity.onBackPressed();
        until(() -> screen().contains("closed the chat") && screen().contains("reopened the chat"));
    }

    @Test
    public void aChatsAvatarIsCroppedFromAnImageAndRemoved() throws Exception {
        ChatServer.Connection myPhone = client(me, "secret1");
        long team = chat(myPhone, "Team" + run, 2, false, bobId);
        signIn();
        start();
        openChat("Team" + run);
        editChat();

        tap(view(R.id.avatar));
        // Item 0 picks an image. The pick request is answered with a png, which opens the crop
        // dialog.
        choose(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("face.png"))));
        idle(500);
        assertTrue(fragmentIn(R.id.content) instanceof ChatCropDialog);
        // Done uploads the crop; the server then has an avatar hash, and the properties screen
        // returns.
        view(R.id.button_done).performClick();
        until(() -> !dialogOf(bob, team).isNull("avatarHash"));
        shown(ChatPropertiesFragment.class);

        // Waits for the app's copy of the chat to have the hash, so the avatar menu offers Remove
        // as item 2.
        until(() -> ChatFacade.getInstance().getDialogById(team).avatarHash != null);
        tap(view(R.id.avatar));
        assertTrue(dialogText().contains("Remove"));
        choose(2);
        until(() -> dialogOf(bob, team).isNull("avatarHash"));
    }

    @Test
    public void anAvatarThatFailedToLoadIsAskedForAgain() throws Exception {
        long team = chat(bob, "Team" + run, 2, false, meId);
        signIn();
        start();
        // A ChatDialog built by hand for the same chat id, so the facade asks the server about
        // that chat.
        ChatDialog known = new ChatDialog("Team" + run, null, 0, 0, 0, (short) 0, (short) 0, new byte[] {1}, null, null,
                null, null, team, bobId, 0, 0, ChatDialog.T_GROUP, 0, 0, 0, 2, 0);
        // The chat has no avatar on the server yet, so the first request fails.
        assertNull(ChatFacade.getInstance().getDialogAvatar(known, true));
        // Real time, not looper time, passes before the avatar is set.
        Thread.sleep(500);

        request(bob, "op", "avatar_set", "chat", team, "data", Base64.encodeToString(Files.readAllBytes(png("face.png").toPath()), Base64.NO_WRAP));
        // Asked again after the server has the avatar, the facade now gives an image.
        until(() -> ChatFacade.getInstance().getDialogAvatar(known, true) != null);
    }

    @Test
    public void aChatIsLeftButTheLastAdministratorMayNotLeave() throws Exception {
        ChatServer.Connection myPhone = client(me, "secret1");
        // Mine is created from my own login, Desk by bob.
        chat(myPhone, "Mine" + run, 2, false, bobId);
        long desk = chat(bob, "Desk" + run, 2, false, meId);
        signIn();
        start();
        openFromMenu(MainScreen.CHAT_DIALOGS);
        until(() -> listed("Desk" + run));

        // A long press on a row asks to leave. After confirming, the row goes and bob sees me as
        // no member.
        longPressRow("Desk" + run);
        assertTrue(dialogText().contains("Leave Desk" + run + "?"));
        confirm();
        until(() -> !listed("Desk" + run));
        assertEquals(-1, roleOf(dialogOf(bob, desk), meId));

        // Leaving Mine is refused with a message in a BaseDialog, and the chat stays listed.
        longPressRow("Mine" + run);
        confirm();
        until(() -> baseDialogText().contains("You are the last administrator of Mine" + run));
        assertTrue(listed("Mine" + run));
    }

    /**
     * On a tablet, whose menu finds channels as well. A tablet's panes are fixed when the process
     * starts, so this runs in a sandbox of its own: the graphics mode is part of a sandbox's key.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void messagesAndChannelsAreFoundOnATablet() throws Exception {
        long desk = chat(bob, "Desk" + run, 2, false, meId);
        post(bob, desk, "gold is up");
        post(bob, desk, "silver is down");
        chat(bob, "Gold signals" + run, 3, true);
        signIn();
        start();
        openFromMenu(MainScreen.CHAT_DIALOGS);

        tapMenuItem(R.id.menu_message_search);
        // The query arrives as an ACTION_SEARCH intent; the padded upper-case " GOLD " still finds
        // "gold is up", and message search finds neither silver nor the channel.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " GOLD "));
        until(() -> found().contains("gold is up"));
        assertFalse(found().contains("silver"));
        assertFalse(found().contains("Gold signals"));

        tapMenuItem(R.id.menu_channel_search);
        // Channel search finds the channel and not the message; its row opens in the right pane
        // with the subscribe button.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gold"));
        until(() -> found().contains("Gold signals" + run));
        assertFalse(found().contains("gold is up"));
        tapRow(fragmentIn(R.id.content_right).getView().findViewById(R.id.content_list), "Gold signals" + run);
        until(() -> fragmentIn(R.id.content_right) instanceof ChatFragment);
        assertEquals(View.VISIBLE, fragmentIn(R.id.content_right).getView().findViewById(R.id.button_subscribe).getVisibility());
    }

    /** The search results in the right pane, every row. */
    private String found() {
        Fragment results = fragmentIn(R.id.content_right);
        // Empty until the right pane holds search results, so until keeps polling.
        if (!(results instanceof ChatSearchFragment))
            return "";
        ListView list = results.getView().findViewById(R.id.content_list);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            all.append(texts(list.getAdapter().getView(i, null, list)));
        return all.toString();
    }

    @Test
    public void textAndImagesSharedFromAnotherAppArePostedToAChosenChat() throws Exception {
        long desk = chat(bob, "Desk" + run, 2, false, meId);
        signIn();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // Starting with a SEND intent shows the chat chooser, and picking Desk posts the shared
        // text there.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at EURUSD"));
        tapRow(sharedChats(), "Desk" + run);
        until(() -> fragmentIn(R.id.content) instanceof ChatFragment && screen().contains("look at EURUSD"));
        assertEquals("look at EURUSD", lastMessage(bob, desk).getString("payload"));

        // A later SEND with a png stream goes to the running activity; the image arrives with flag
        // bit 128.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png("shot.png"))));
        idle(500);
        tapRow(sharedChats(), "Desk" + run);
        until(() -> lastMessage(bob, desk).getString("payload").equals("shot.png"));
        assertTrue((lastMessage(bob, desk).getInt("flags") & 128) != 0);
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    /** Waits for the chat's worker and the main looper until the condition holds, or fails. */
    private void until(Check check) {
        // Up to 100 rounds. Each round checks, sleeps 20 ms of real time for the chat's worker,
        // then idles 100 ms of looper time, so it fails after about 2 s real and 10 s looper time.
        for (int i = 0; i < 100; i++) {
            try {
                if (check.holds())
                    return;
            } catch (Exception | AssertionError ignored) {
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(100);
        }
        throw new AssertionError("condition not met");
    }

    private interface Check {
        /**
         * Allowed to throw, so checks can call the JSON and server helpers directly.
         */
        boolean holds() throws Exception;
    }

    private static ChatServer.Connection client(String login, String password) throws Exception {
        // Events the server pushes are ignored, and the login reply is not checked.
        ChatServer.Connection connection = ChatServer.get().connect(0, event -> { });
        request(connection, "op", "login", "login", login, "password", password);
        return connection;
    }

    private static JSONObject request(ChatServer.Connection connection, Object... pairs) throws Exception {
        JSONObject request = new JSONObject();
        // pairs alternate key and value: ("op", "post", "chat", 5) puts op=post and chat=5. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2)
            request.put((String) pairs[i], pairs[i + 1]);
        // The request is sent as JSON text, and the reply text is parsed back.
        return new JSONObject(connection.request(request.toString()));
    }

    private static long chat(ChatServer.Connection owner, String name, int type, boolean isPublic, long... members) throws Exception {
        JSONArray ids = new JSONArray();
        // Members besides the owner; none gives an empty array.
        for (long id : members)
            ids.put(id);
        // Returns the id of the created chat from the reply's dialog object.
        return request(owner, "op", "create", "name", name, "type", type, "public", isPublic, "members", ids)
                .getJSONObject("dialog").getLong("id");
    }

    private static long post(ChatServer.Connection author, long chat, String text) throws Exception {
        return request(author, "op", "post", "chat", chat, "text", text).getJSONObject("message").getLong("id");
    }

    private static JSONObject lastMessage(ChatServer.Connection reader, long chat) throws Exception {
        // History with count 1 gives the chat's newest message as its first element.
        return request(reader, "op", "history", "chat", chat, "count", 1).getJSONArray("messages").getJSONObject(0);
    }

    /** The chat as the given client sees it. */
    private static JSONObject dialogOf(ChatServer.Connection reader, long chat) throws Exception {
        // The members reply's dialog holds the members array that roleOf reads.
        return request(reader, "op", "members", "chat", chat).getJSONObject("dialog");
    }

    private static JSONObject dialogNamed(ChatServer.Connection reader, String name) throws Exception {
        // Searches the reader's chat list for an exact name and fails if none matches.
        JSONArray list = request(reader, "op", "dialogs").getJSONArray("dialogs");
        for (int i = 0; i < list.length(); i++)
            if (name.equals(list.getJSONObject(i).getString("name")))
                return list.getJSONObject(i);
        throw new AssertionError("no chat " + name);
    }

    /** The member's role in the chat, -1 when he is not a member. */
    private static int roleOf(JSONObject dialog, long user) throws Exception {
        // Members are [id, role] pairs: in [[12,7],[13,0]] user 13 has role 0, and user 14 gets
        // -1.
        JSONArray members = dialog.getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONArray(i).getLong(0) == user)
                return members.getJSONArray(i).getInt(1);
        return -1;
    }

    private static boolean notSent(long chat, String text) {
        // Reads the app's own copy of the messages through the facade, not the server.
        return copies(chat, text, true) > 0;
    }

    /** The chat's messages of the text; only the refused (not sent) ones when asked. */
    private static int copies(long chat, String text, boolean refusedOnly) {
        // Counts over every message the facade holds for the chat; isError marks the refused ones.
        ChatFacade facade = ChatFacade.getInstance();
        int count = 0;
        for (int i = 0; i < facade.getMessagesCount(chat); i++) {
            ChatMessage message = (ChatMessage) facade.getMessage(chat, i);
            if (text.equals(message.payload) && (!refusedOnly || message.isError()))
                count++;
        }
        return count;
    }

    /** Waits until the main content shows a screen of the class. */
    private <T extends Fragment> T shown(Class<T> screen) {
        // Waits, then casts; if the screen never shows, until fails first.
        until(() -> screen.isInstance(fragmentIn(R.id.content)));
        return screen.cast(fragmentIn(R.id.content));
    }

    private void editChat() {
        tapMenuItem(R.id.menu_chat_edit);
        shown(ChatPropertiesFragment.class);
    }

    private void signIn() {
        // Signs the facade in directly, bypassing the form, and waits for state 1.
        ChatFacade.getInstance().login(me, "secret1");
        until(() -> ChatFacade.getInstance().getLoginState() == 1);
    }

    private void openChat(String name) {
        openFromMenu(MainScreen.CHAT_DIALOGS);
        // The chat may be listed only after the server's reply, hence the wait before tapping.
        until(() -> listed(name));
        tapRow(view(R.id.content_list), name);
        shown(ChatFragment.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // An unchecked cast: a wrong view type fails with ClassCastException where the result is
        // assigned.
        return (T) fragmentIn(R.id.content).getView().findViewById(id);
    }

    private String screen() {
        return texts(fragmentIn(R.id.content).getView());
    }

    private String row(String text) {
        return row(view(R.id.content_list), text);
    }

    /** Whether the chat list has a row showing the text. */
    private boolean listed(String text) {
        // find's failure becomes false; other failures still propagate.
        try {
            return find(view(R.id.content_list), text) >= 0;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The position of the first row of the list that shows the text. */
    private static int find(ListView list, String text) {
        // Rows are built afresh by the adapter, so rows off screen are searched too; the first
        // match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).contains(text))
                return i;
        throw new AssertionError("no row " + text);
    }

    private static String row(ListView list, String text) {
        return texts(list.getAdapter().getView(find(list, text), null, list));
    }

    private static void tapRow(ListView list, String text) {
        int i = find(list, text);
        // Clicks with a freshly built row view and the adapter's id, then idles half a second.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle(500);
    }

    private void longPressRow(String text) {
        ListView list = view(R.id.content_list);
        int i = find(list, text);
        // Calls the long-click listener directly, passing the position as the id too.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        idle(300);
    }

    /** The shown message row holding the text. */
    private View rowOf(String text) {
        ChatMessagesList list = view(R.id.content_list);
        // Only attached children, the rows on screen, unlike find.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no message " + text);
    }

    /** Holds a finger on the message until the list reports a long press. */
    private void longPress(String text) {
        ChatMessagesList list = view(R.id.content_list);
        View row = rowOf(text);
        // 2 px in from the row's left edge at half its height, in the list's coordinates.
        float x = row.getX() + 2;
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of looper time while the finger is down passes the long-press timeout.
        idle(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tap(View view) {
        view.performClick();
        idle(300);
    }

    /** Picks an item of the shown list dialog. */
    private static void choose(int item) {
        // Clicks an item of the most recent alert dialog, which the test must have opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(300);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    private static String dialogText() {
        return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    private String baseDialogText() {
        // Text of the first BaseDialog fragment's window, or "" when there is none, so until can
        // poll it.
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof BaseDialog)
                return texts(((BaseDialog) fragment).getDialog().getWindow().getDecorView());
        return "";
    }

    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * Package-private, so ChatTabletTest fills forms the same way; sets the EditText inside the
     * TextInputLayout.
     */
    static void type(View form, int layoutId, String text) {
        ((TextInputLayout) form.findViewById(layoutId)).getEditText().setText(text);
    }

    private void googleSignIn(View form) {
        form.findViewById(R.id.google_login_button).performClick();
        // The started sign-in activity is answered with RESULT_OK and an empty intent.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        idle(500);
    }

    /** Attaches the uri as the picker's source (0 camera, 1 gallery, 2 file) returns it. */
    private void attach(int source, Uri uri) {
        tap(view(R.id.attach));
        choose(source);
        // The picker's request is answered with the uri as its data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private ListView sharedChats() {
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof SharedContentDialog)
                return ((SharedContentDialog) fragment).getDialog().findViewById(R.id.chats);
        throw new AssertionError("no chat chooser");
    }

    private File file(String name, byte[] data) throws IOException {
        // In the activity's cache directory; an existing file of the same name is overwritten.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File png(String name) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 300x200 ARGB_8888 bitmap written as PNG; try-with-resources closes the
            // stream.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * As on a device, the public folders lie in the external storage; and FileProvider forgets the
     * folders of earlier tests, which it keeps in a static cache.
     */
    @SuppressWarnings("unchecked")
    private static void onDeviceStorage() throws Exception {
        // External storage is set to the directory getExternalStoragePublicDirectory(null) gives.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // FileProvider's private static sCache, cleared so its path strategies are built anew for
        // this test's storage.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<String, ?>) cache.get(null)).clear();
    }
}
