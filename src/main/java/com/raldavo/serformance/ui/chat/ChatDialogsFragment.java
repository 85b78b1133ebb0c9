/*
 * Runs the chat dialog list screen: a ListView fed by ChatListAdapter, with a header that switches
 * between a login/register panel, the signed-in user's name and avatar, and a banner shown for
 * login state 3. onViewCreated binds the views and click handlers. onStart syncs the chat facade
 * and subscribes four Publisher listeners, and onStop removes them, so events redraw the screen
 * only between start and stop. updateHeader and updateListVisibility are the shared redraw paths,
 * called from lifecycle hooks, event listeners and dialog buttons alike. Long-press opens a
 * confirmation to delete or unsubscribe, and the options menu offers copy, search, add, profile
 * and logout actions.
 */
package com.raldavo.serformance.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.RobotoTextView;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.LocaleUtils;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.NetworkMonitor;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatUser;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.serformance.ui.messages.fragments.PushCategoriesFragment;
import com.raldavo.serformance.ui.widgets.BaseDialog;
import com.raldavo.terr.Api;
import com.raldavo.terr.ChatFacade;
import com.raldavo.terr.NotificationsBase;
import com.raldavo.terr.SocketChatEngine;

import unnamed.ChatPlaceholderItem;

public class ChatDialogsFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * View references stay null until onViewCreated runs, and a layout may lack some of them, so
     * every use below null-checks them first.
     */
    private ListView contentList;
    private ChatListAdapter adapter;
    private View emptyListMessage;
    /**
     * Set by whichever search item was tapped, then read in onNewIntent when the search result
     * arrives, to pick message or channel search on tablets; starts as message search.
     */
    private boolean messageSearch = true;
    private View registerPanel;
    private View logoutView;
    private ImageView userIcon;
    private TextView userName;
    private View oldClientBanner;
    private View updateApplicationView;

    /**
     * Subscribed to topic 32766 between onStart and onStop; it only rebuilds the options menu,
     * whose items depend on login state.
     */
    private final TerminalEventListener refreshListListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int n, Object data) {
            refreshOptionsMenu();
        }
    };

    /**
     * Subscribed to topic 32761; it redraws the header without touching the list.
     */
    private final TerminalEventListener headerListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int n, Object data) {
            updateHeader();
        }
    };

    /**
     * Main chat listener on topic 4001. The activity check drops events that arrive after the
     * fragment has detached, when views and resources are unusable.
     */
    private final TerminalEventListener chatEventListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int n, Object data) {
            if (getActivity() == null) {
                return;
            }

            // For code 0, a nonzero n with an adapter present only refreshes rows; otherwise the
            // full visibility pass runs, which also toggles the empty message. The header is
            // redrawn in both cases.
            if (event == 0) {
                if (n != 0 && adapter != null) {
                    adapter.refresh();
                } else {
                    updateListVisibility();
                }

                updateHeader();
            } else if (event == 8 ||
                    event == 9 ||
                    event == 10) {

                // A code 8 with n equal to 0 and Integer data of -2 sends the user to the chat
                // login screen and returns early, skipping the redraw below.
                if (event == 8 && n == 0 && data instanceof Integer) {
                    if ((Integer) data == -2) {
                        ChatLoginFragment.openChat(getMainActivity(), false);
                        return;
                    }
                }

                updateListVisibility();
                updateHeader();
            }

            // A separate check rather than an else branch, so a code 14 with a negative n shows
            // the error dialog after any of the handling above.
            if (event == 14 && n < 0) {
                showLastAdminError(n, data);
            }
        }
    };

    /**
     * Listener on topic 4000: rebuilds the menu and refreshes the rows, but unlike
     * updateListVisibility it does not switch between the empty message and the list.
     */
    private final TerminalEventListener dialogsUpdateListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int n, Object data) {
            if (getActivity() == null) {
                return;
            }

            refreshOptionsMenu();

            if (adapter != null) {
                adapter.refresh();
            }
        }
    };

    public ChatDialogsFragment() {
        super(2);
    }

    /**
     * Message search appears when the login state is 1 or the notification store holds at least
     * one notification; channel search is added only on tablets and only when the current user id
     * is nonzero.
     */
    public void addSearchMenuItems(Menu menu) {
        final ChatFacade chat = ChatFacade.getInstance();
        final int login = chat.getLoginState();

        Terminal.getInstance();

        if (login == 1 || NotificationsBase.getInstance().total() > 0) {
            MenuItem item = menu.add(0, R.id.menu_message_search, 0, R.string.find_messages);
            item.setIcon(R.drawable.ic_menu_search);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            if (DisplayUtils.isTablet()) {
                if (ChatFacade.getInstance().getCurrentUserId() != 0L) {
                    item = menu.add(0, R.id.menu_channel_search, 0, R.string.find_channels);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
    }

    /**
     * The add item exists only in login state 1. Its enabled flag reflects NetworkMonitor at the
     * moment the menu is built, so it changes only when refreshOptionsMenu rebuilds the menu.
     */
    private void addAddMenuItem(Menu menu) {
        final ChatFacade chat = ChatFacade.getInstance();
        final int login = chat.getLoginState();

        if (login == 1) {
            MenuItem item = menu.add(Menu.NONE, R.id.menu_chat_add, Menu.NONE, getString(R.string.menu_add));
            item.setIcon(R.drawable.ic_menu_add);
            item.setEnabled(NetworkMonitor.isOnline());
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    /**
     * Loads the string, substitutes arg for the first "%1$s" and bolds the inserted text. For
     * "Delete %1$s?" with arg "Team": p is 7, the text becomes "Delete Team?" and characters 7 to
     * 11 are bold. Returns the text unstyled when there is no placeholder, and "" when resources
     * are unavailable.
     */
    private CharSequence formatBoldArgument(int res, String arg) {
        final Resources resources = getResources();

        if (resources == null) {
            return "";
        }

        String text = resources.getText(res, "").toString();

        // The index is taken before the replacement, so it marks exactly where the argument lands.
        // replace substitutes every occurrence, but only the first is bolded.
        int p = text.indexOf("%1$s");

        if (p == -1) {
            return text;
        }

        text = text.replace("%1$s", arg);

        SpannableString span = SpannableString.valueOf(text);
        span.setSpan(new StyleSpan(Typeface.BOLD), p, p + arg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    /**
     * Shows a centered confirmation naming the current login. It returns silently when the
     * fragment is detached, because the builder and message view need an activity.
     */
    private void showLogoutDialog() {
        final ChatFacade facade = ChatFacade.getInstance();
        final Activity activity = getActivity();
        final Resources resources = (activity == null) ? null : activity.getResources();

        if (activity == null || resources == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A custom text view is set as the dialog content so the font, color and padding can be
        // controlled; the padding values are in pixels.
        TextView message = new RobotoTextView(activity);
        message.setText(resources.getString(R.string.chat_logout, facade.getCurrentLogin()));
        message.setBackgroundColor(0);
        message.setPadding(16, 32, 16, 0);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(0xFF000000);
        message.setTextSize(16.0f);

        builder.setView(message);

        // The logout itself runs even if the fragment has since detached; only the redraw is
        // skipped, and the dialog is dismissed on both paths. On tablets the chart screen then
        // replaces this one.
        builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, final int id) {
                // Api.onChatLogout is reported only when logout succeeds and a Terminal instance
                // exists.
                if (facade.logout()) {
                    if (Terminal.getInstance() != null) {
                        Api.onChatLogout();
                    }
                }

                if (getActivity() == null) {
                    dlg.dismiss();
                    return;
                }

                updateHeader();
                updateListVisibility();

                dlg.dismiss();

                if (DisplayUtils.isTablet()) {
                    openScreen(MainScreen.CHART);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, final int id) {
                dlg.cancel();
            }
        });

        // Showing a window for an activity that is already finishing is avoided; in that case the
        // dialog is simply not shown.
        if (!activity.isFinishing()) {
            AlertDialog dialog = builder.show();

            if (dialog != null) {
                // When the dialog has its own message view, it is re-centered as well.
                TextView dialogMessage = dialog.findViewById(android.R.id.message);

                if (dialogMessage != null) {
                    dialogMessage.setGravity(Gravity.CENTER);
                }
            }
        }
    }

    /**
     * Single-choice list whose checked row comes from "Chat.AccessOverride", default 0, which is
     * the first entry. Tapping a row passes that row's index to SocketChatEngine.setAccessPoint,
     * so the order of the entries defines the values sent.
     */
    private void showAccessPointDialog() {
        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SocketChatEngine.setAccessPoint(which);
                dialog.dismiss();
            }
        };

        int checkedItem = Settings.getInt("Chat.AccessOverride", 0);

        builder.setSingleChoiceItems(new String[]{"auto", "msg1.chat.example:443", "msg2.chat.example:443", "msg3.chat.example:443"}, checkedItem, listener);

        builder.show();
    }

    /**
     * While "Chat.LastFriendsRequestTime" reads 0, each call asks the facade for the friend list.
     * It then refreshes the adapter and shows either the empty message or the list, based on
     * adapter.isListEmpty.
     */
    private void updateListVisibility() {
        final ChatFacade facade = ChatFacade.getInstance();

        long lastFriendsTime = Settings.getLong("Chat.LastFriendsRequestTime", 0);

        if (lastFriendsTime == 0) {
            facade.requestFriends("unable to show friends(%d)");
        }

        if (adapter != null) {
            adapter.refresh();
        }

        // Before onViewCreated there is no adapter, so the visibility toggle is skipped. The
        // friend request above still runs.
        if (adapter == null) {
            return;
        }

        final boolean hasItems = !adapter.isListEmpty();

        if (emptyListMessage != null) {
            emptyListMessage.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        }

        if (contentList != null) {
            contentList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }

        if (hasItems) {
            adapter.refresh();
        }
    }

    /**
     * The dialog name comes from data when it is a ChatDialog; otherwise "??" fills the message.
     * The n argument does not affect the text.
     */
    private void showLastAdminError(int n, final Object data) {
        final ChatDialog dialog = (data instanceof ChatDialog) ? (ChatDialog)data : null;
        String description = (dialog != null) ? dialog.name : "??";

        final BaseDialog errorDialog = new BaseDialog();
        errorDialog.setIconResource(R.drawable.dialog_error);
        errorDialog.setMessage(getString(R.string.chat_last_admin, description));
        errorDialog.setButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
        errorDialog.show(getFragmentManager(), null);
    }

    /**
     * Chooses one of three header layouts: login state 3 shows only the banner; a current user id
     * of 0 shows the register panel and the chat title; anything else shows the signed-in user.
     * Every branch ends by rebuilding the menu, because menu items depend on the same state.
     */
    private void updateHeader() {
        final ChatFacade facade = ChatFacade.getInstance();

        if (facade == null) {
            return;
        }

        final int login = facade.getLoginState();

        if (login == 3) {
            if (logoutView != null) {
                logoutView.setVisibility(View.GONE);
            }

            if (registerPanel != null) {
                registerPanel.setVisibility(View.GONE);
            }

            if (oldClientBanner != null) {
                oldClientBanner.setVisibility(View.VISIBLE);
            }

            refreshOptionsMenu();
            return;
        }

        final ChatUser user = facade.getCurrentUser();
        final String currentLogin = facade.getCurrentLogin();

        // A user id of 0 is treated as not signed in, whatever the login state, except state 3,
        // which is handled above.
        if (facade.getCurrentUserId() == 0L) {
            if (logoutView != null) {
                logoutView.setVisibility(View.GONE);
            }

            if (registerPanel != null) {
                registerPanel.setVisibility(View.VISIBLE);
            }

            if (oldClientBanner != null) {
                oldClientBanner.setVisibility(View.GONE);
            }

            setTitleResource(R.string.category_chat);
            refreshOptionsMenu();
            return;
        }

        if (registerPanel != null) {
            registerPanel.setVisibility(View.GONE);
        }

        if (oldClientBanner != null) {
            oldClientBanner.setVisibility(View.GONE);
        }

        // On tablets the logout view is shown and the title is left as it was. Phones instead put
        // the user's display text in the title, falling back to the raw login string when no user
        // object exists.
        if (DisplayUtils.isTablet() && logoutView != null) {
            logoutView.setVisibility(View.VISIBLE);
        } else if (user != null) {
            setTitle(user.displayText());
        } else {
            setTitle(currentLogin);
        }

        // The avatar is replaced only when a user object and an activity exist. With only a login
        // string, the name updates but the icon keeps its previous image.
        if (userIcon != null && userName != null) {
            userIcon.setVisibility(View.VISIBLE);
            userName.setVisibility(View.VISIBLE);
            userName.setText(user != null ? user.displayText() : currentLogin);

            final Activity activity = getActivity();

            if (activity != null && user != null) {
                final ChatListAdapter.AvatarDrawable avatar = ChatListAdapter.createUserAvatar(activity, user);
                userIcon.setImageDrawable(avatar);
            }
        }

        refreshOptionsMenu();
    }

    @Override
    public boolean hasCustomBack() {
        return true;
    }

    /**
     * The copy item always comes first. Tablets list add before search and phones list search
     * before add. Profile appears only in login state 1. Logout is enabled in state 1, or in state
     * 3 when a user id is set. The access point item appears only when the facade holds the dialog
     * with the fixed id below.
     */
    @Override
    public void addMenuItems(Menu menu, final MenuInflater inflater) {
        final ChatFacade facade = ChatFacade.getInstance();
        final int login = facade.getLoginState();

        MenuItem item = menu.add(Menu.NONE, R.id.menu_copy, Menu.NONE, R.string.copy_mqid);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_mqid);

        if (DisplayUtils.isTablet()) {
            addAddMenuItem(menu);
            addSearchMenuItems(menu);
        } else {
            addSearchMenuItems(menu);
            addAddMenuItem(menu);
        }

        if (login == 1) {
            menu.add(Menu.NONE, R.id.menu_mql_profile, Menu.NONE, R.string.profile);
        }

        item = menu.add(Menu.NONE, R.id.menu_logout, Menu.NONE, R.string.logout);
        item.setEnabled((login == 1 || (login == 3 && facade.getCurrentUserId() != 0L)));

        // Access Point
        ChatDialog eladminDialog = facade.getDialogById(131729415060816386L);

        if (eladminDialog != null) {
            menu.add(Menu.NONE, R.id.menu_access_point, Menu.NONE, "Access point");
        }
    }

    /**
     * Receives the search result started from onOptionsItemSelected. The query is trimmed, and a
     * missing query stays null. Tablets also pass the messageSearch flag chosen when the search
     * item was tapped.
     */
    @Override
    public void onNewIntent(Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_SEARCH.equals(action)) {
            String s = intent.getStringExtra(SearchManager.QUERY);

            if (s != null) {
                s = s.trim();
            }

            if (DisplayUtils.isTablet()) {
                ChatSearchFragment.openSearchWithType((MetaTraderBaseActivity)getActivity(), s, messageSearch);
            } else {
                ChatSearchFragment.openSearch((MetaTraderBaseActivity)getActivity(), s);
            }
        }
    }

    /**
     * Login and register share one path and differ only in the "registration" flag. Tablets show
     * ChatLoginFragment as a dialog, and phones open the CHAT_LOGIN screen with the same
     * arguments.
     */
    @Override
    public void onClick(View view) {
        final Bundle bundle = new Bundle();

        switch (view.getId()) {
            case R.id.logout:
                showLogoutDialog();
                break;

            case R.id.login_button:
                bundle.putBoolean("registration", false);

                if (DisplayUtils.isTablet()) {
                    final ChatLoginFragment fragment = new ChatLoginFragment();
                    fragment.setArguments(bundle);
                    fragment.show(getFragmentManager(), null);
                } else {
                    openScreenWithArgs(MainScreen.CHAT_LOGIN, bundle);
                }
                break;

            case R.id.register_button:
                // Registration start is reported before the login screen opens.
                Api.onRegistrationStarted();

                bundle.putBoolean("registration", true);

                if (DisplayUtils.isTablet()) {
                    final ChatLoginFragment fragment = new ChatLoginFragment();
                    fragment.setArguments(bundle);
                    fragment.show(getFragmentManager(), null);
                } else {
                    openScreenWithArgs(MainScreen.CHAT_LOGIN, bundle);
                }
                break;

            case R.id.update_application:
                final Activity activity = getActivity();

                // Tries the store page for this package first, then retries the same intent with a
                // web page. If neither can be handled, the tap does nothing.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent.setData(Uri.parse("https://www.vendor.example/ru/mobile-trading/android"));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_chat_dialogs, container, false);
    }

    /**
     * Ignored until a Terminal instance exists, and for positions outside the adapter. A chat
     * dialog opens by its id; a placeholder opens the push messages screen for its category.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Terminal terminal = Terminal.getInstance();

        if (terminal == null) {
            return;
        }

        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }

        final Object item = adapter.getItem(position);

        if (item instanceof ChatDialog) {
            ChatDialog dialog = (ChatDialog)item;
            ChatFragment.openChat(this, dialog.id);
        }

        if (item instanceof ChatPlaceholderItem) {
            final ChatPlaceholderItem placeholder = ((ChatPlaceholderItem)item);
            final Bundle bundle = new Bundle();

            bundle.putInt("MESSAGES_CATEGORY", placeholder.category);
            openScreenWithArgs(MainScreen.PUSH_MESSAGES, bundle);
        }

        // On tablets the list stays on screen next to what was opened, so it is refreshed after
        // the click.
        if (DisplayUtils.isTablet()) {
            updateListVisibility();
        }
    }

    /**
     * Without a facade, the fragment only sets the notifications title and returns before
     * subscribing, so no chat events reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        clearActivityState();

        final ChatFacade facade = ChatFacade.getInstance();

        if (facade == null) {
            setTitleResource(R.string.push_notifications);
            return;
        }

        // sync runs before the current user is read for the title.
        facade.sync();

        final ChatUser user = facade.getCurrentUser();

        if (DisplayUtils.isTablet() || user == null) {
            setTitleResource(R.string.push_notifications);
        } else {
            setTitle(user.displayText());
        }

        // Each subscription is paired with an unsubscribe in onStop. The listeners are final
        // fields, so the same instances are removed.
        Publisher.subscribe((short) 4001, chatEventListener);
        Publisher.subscribe((short) 32761, headerListener);
        Publisher.subscribe((short) 4000, dialogsUpdateListener);
        Publisher.subscribe((short) 32766, refreshListListener);

        // An immediate redraw picks up any state that changed while the fragment was stopped and
        // not subscribed.
        updateListVisibility();
        updateHeader();
    }

    @Override
    public void onStop() {
        super.onStop();

        Publisher.unsubscribe((short) 4000, dialogsUpdateListener);
        Publisher.unsubscribe((short) 4001, chatEventListener);
        Publisher.unsubscribe((short) 32761, headerListener);
        Publisher.unsubscribe((short) 32766, refreshListListener);
    }

    /**
     * Looks up views and wires listeners; the adapter is created here and attached to the list.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        adapter = new ChatListAdapter(view.getContext(), true);
        emptyListMessage = view.findViewById(R.id.empty_list_message);
        contentList = view.findViewById(R.id.content_list);

        userIcon = view.findViewById(R.id.user_icon);
        userName = view.findViewById(R.id.user_name);

        logoutView = view.findViewById(R.id.logout);
        registerPanel = view.findViewById(R.id.register_panel);
        updateApplicationView = view.findViewById(R.id.update_application);
        oldClientBanner = view.findViewById(R.id.old_client_banner);

        if (contentList != null) {
            contentList.setAdapter(adapter);
            contentList.setOnItemClickListener(this);
            contentList.setOnItemLongClickListener(this);
        }

        final View loginButton = view.findViewById(R.id.login_button);
        final View registerButton = view.findViewById(R.id.register_button);

        if (loginButton != null) {
            loginButton.setOnClickListener(this);
        }

        if (registerButton != null) {
            registerButton.setOnClickListener(this);
        }

        // Only tablets make the logout view clickable. Phones hide it, and updateHeader likewise
        // shows it only on tablets.
        if (logoutView != null) {
            if (DisplayUtils.isTablet()) {
                logoutView.setOnClickListener(this);
            } else {
                logoutView.setVisibility(View.GONE);
            }
        }

        if (updateApplicationView != null) {
            updateApplicationView.setOnClickListener(this);
        }

        // Draws once as soon as the views exist; onStart redraws again later.
        updateListVisibility();
        updateHeader();
    }

    /**
     * Builds a confirmation for the long-pressed row. For a group or channel, the wording depends
     * on type and totalUsers: with at most one user it offers delete, otherwise unsubscribe. For
     * example, a channel with 5 users gets the unsubscribe text and an Unsubscribe button. Either
     * button calls deleteDialog.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
        final ChatFacade facade = ChatFacade.getInstance();
        final Activity activity = getActivity();
        final Resources resources = (activity == null) ? null : activity.getResources();

        if (activity == null || resources == null) {
            return false;
        }

        if (adapter == null) {
            return false;
        }

        final Object item = adapter.getItem(pos);

        if (item == null) {
            return false;
        }

        final ChatDialog dialog = (item instanceof ChatDialog) ? (ChatDialog)item : null;
        final ChatPlaceholderItem placeholder = (item instanceof ChatPlaceholderItem) ? (ChatPlaceholderItem)item : null;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final TextView message = new RobotoTextView(activity);

        // Private dialogs and notification placeholders both take the delete branch below.
        if (dialog != null && dialog.type != ChatDialog.T_PRIVATE) {
            int res = R.string.chat_unsubcribe; // delete or unsubscribe from dialog

            if (dialog.type == ChatDialog.T_CHANNEL) {
                if (dialog.totalUsers <= 1) {
                    res = R.string.chat_delete_channel;
                }

                message.setText(formatBoldArgument(res, dialog.displayText()));
            } else {
                if (dialog.totalUsers <= 1) {
                    res = R.string.chat_delete_group;
                }

                message.setText(formatBoldArgument(res, dialog.displayText()));
            }

            message.setBackgroundColor(0);
            message.setPadding(16, 32, 16, 0);
            message.setGravity(Gravity.CENTER);
            message.setTextColor(0xFF000000);
            message.setTextSize(16.0f);

            builder.setView(message);

            // Uses the same threshold as the text above, so a dialog with 1 user shows delete text
            // with a Delete button.
            final boolean hasUsers = (dialog.totalUsers > 1);
            int buttonRes = hasUsers ? R.string.unsubscribe : R.string.delete;

            builder.setPositiveButton(buttonRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, final int id) {
                    facade.deleteDialog(dialog);

                    updateHeader();
                    updateListVisibility();

                    dlg.dismiss();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, final int id) {
                    dlg.cancel();
                }
            });
        } else {
            // A dialog's display text or a placeholder's title string fills the message; at most
            // one of the two is non-null.
            if (dialog != null) {
                message.setText(formatBoldArgument(R.string.chat_delete, dialog.displayText()));
            }

            if (placeholder != null) {
                message.setText(formatBoldArgument(R.string.chat_delete, resources.getString(placeholder.titleRes)));
            }

            message.setBackgroundColor(0);
            message.setPadding(16, 32, 16, 0);
            message.setGravity(Gravity.CENTER);
            message.setTextColor(0xFF000000);
            message.setTextSize(16.0f);

            builder.setView(message);

            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, final int id) {
                    if (dialog != null) {
                        facade.deleteDialog(dialog);
                    }

                    if (placeholder != null) {
                        // For a placeholder, confirming removes every stored notification in its
                        // category.
                        NotificationsBase.getInstance().deleteAll(placeholder.category);
                    }

                    updateHeader();
                    updateListVisibility();
                    dlg.dismiss();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, final int id) {
                    dlg.cancel();
                }
            });
        }

        if (!activity.isFinishing()) {
            AlertDialog alertDialog = builder.show();

            if (alertDialog != null) {
                TextView dialogMessage = alertDialog.findViewById(android.R.id.message);

                if (dialogMessage != null) {
                    dialogMessage.setGravity(Gravity.CENTER);
                }
            }
        }

        // Returns true once a dialog has been built, even when the activity is finishing and
        // nothing is shown, so the long press counts as consumed.
        return true;
    }

    /**
     * Profile opens a community page built from the configured locale and the current login, and
     * ignores a missing browser. Search records which kind was tapped before startSearch, whose
     * result arrives in onNewIntent. Ids not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final ChatFacade facade = ChatFacade.getInstance();

        switch (item.getItemId()) {
            case R.id.menu_mql_profile:
                final Activity activity = getActivity();

                if (activity == null) {
                    return false;
                }

                final Resources resources = activity.getResources();

                if (resources == null) {
                    return false;
                }

                final Configuration conf = resources.getConfiguration();

                if (conf == null) {
                    return false;
                }

                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.community.example/" + LocaleUtils.formatLocale(conf.locale) + "/users/" + facade.getCurrentLogin()));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return true;

            case R.id.menu_chat_add:
                // Only this case checks the facade for null; a null facade returns handled without
                // opening anything.
                if (facade == null) {
                    return true;
                }

                if (facade.getLoginState() == 1) {
                    openScreenWithArgs(MainScreen.CHAT_CREATE, new Bundle());
                }

                return true;

            case R.id.menu_message_search:
            case R.id.menu_channel_search:
                // Both search items share this case; the flag keeps which one was tapped.
                messageSearch = (item.getItemId() == R.id.menu_message_search);

                final Activity activity2 = getActivity();

                if (activity2 != null) {
                    activity2.startSearch(null, false, null, false);
                }
                return true;

            case R.id.menu_copy:
                PushCategoriesFragment.showPushIdDialog(getActivity());
                return true;

            case R.id.menu_logout:
                showLogoutDialog();
                return true;

            case R.id.menu_access_point:
                showAccessPointDialog();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
