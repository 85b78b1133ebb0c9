/*
 * Hosts the main trading screen, building either a tablet layout (side menu list, wide top area,
 * bottom tab bar and pull-up bottom panel) or a phone layout (navigation drawer and bottom icon
 * bar). Nearly every screen change goes through the FragmentRouter via openDialog, showFragment,
 * onItemSelected or onTerminalEvent. On creation and on each new intent it uses or restores the
 * Terminal singleton and sends push, share and URL-scheme intents to chat, message or chart
 * screens. Trade actions from the selected-symbols and trade lists pass a risk-warning check and
 * become order screens or a delete dialog. The router reports each change back through
 * onContentChanged, which keeps menu selection, side panel, bottom icons and toolbar back mode in
 * step, while terminal events subscribed in onResume and dropped in onPause refresh the chat badge
 * and drawer.
 */
package com.raldavo.serformance.ui;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.Toolbar;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.Browser;
import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.tools.FragmentRouter;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.RateDialog;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeTransaction;
import com.raldavo.serformance.ui.chat.ChatLoginFragment;
import com.raldavo.serformance.ui.chat.SharedContentDialog;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.serformance.ui.common.TabBar;
import com.raldavo.serformance.ui.selected.SelectedFragment;
import com.raldavo.serformance.ui.trade.DeleteOrderDialog;
import com.raldavo.serformance.ui.trade.TradeFragment;
import com.raldavo.terr.Api;
import com.raldavo.terr.ChatFacade;
import com.raldavo.terr.NotificationsBase;

import java.util.List;

import unnamed.AboutFragment;
import unnamed.DrawerCallback;
import unnamed.MenuAdapter;
import unnamed.SettingsFragment;
import unnamed.BottomPanelController;

/**
 * Callbacks from SelectedFragment, TradeFragment, the router and view clicks all land here; most
 * of them only build a Bundle and call openDialog, leaving the router to decide which container
 * shows the screen.
 */
public class MainActivity extends MetaTraderBaseActivity implements
        SelectedFragment.SelectedActionListener,
        FragmentRouter.OnContentChangeListener,
        View.OnClickListener,
        TradeFragment.TradeActionListener {
    /**
     * Unread chat badge; it is looked up only in the phone layout, so on tablets it stays null and
     * chatListener skips it.
     */
    TextView chatIndicator;
    /**
     * Created lazily by getDrawerCallback and shared by the menu adapter, the phone drawer list
     * and updateListener, so all of them act on the same object.
     */
    DrawerCallback drawerCallback;
    MenuAdapter menuAdapter;
    DrawerLayout drawerLayout;
    ListView drawerList;

    /**
     * Set only when a menu list view is found; onContentChanged checks it for null before syncing
     * the side panel.
     */
    MainActivity.DrawerItemListener drawerListener;
    /**
     * Returned by getContentView; stays null on tablets because only the phone branch of onCreate
     * looks it up.
     */
    private View actionPadding = null;

    /**
     * Orientation seen at the last wide-top resize; updateWideTopHeight compares against it so the
     * height is recomputed only on a real change. Only the tablet branch of onCreate sets it.
     */
    private int recordedOrientation;

    private Toolbar toolbar;

    /**
     * Created with the activity but holds no views until bindViews runs in the phone branch of
     * onCreate; until then its theme, highlight and visibility calls return without effect.
     */
    private final BottomBarController bottomBarController = new BottomBarController();

    /**
     * Chooses a screen for a push or share intent and returns true when it acted. A share
     * (ACTION_SEND) counts as category 0; otherwise the category comes from the
     * MainActivityPushCategory extra, and a missing extra (-1) returns false. Category 0 means
     * chat: a signed-in user gets the shared content, the sender's conversation or the dialog
     * list; anyone else is sent to chat login. Any other category opens the push messages screen
     * filtered by it.
     */
    private boolean handlePushIntent(final Terminal terminal, final Intent intent) {
        if (intent == null || terminal == null) {
            return false;
        }
        boolean isShare;
        final int pushCategory;
        {
            final String intentAction = intent.getAction();
            isShare = Intent.ACTION_SEND.equals(intentAction);
        }
        if (isShare) {
            pushCategory = 0;
        } else {
            // Example: an intent carrying category 5 skips the chat branch below and opens
            // PUSH_MESSAGES with MESSAGES_CATEGORY set to 5.
            pushCategory = intent.getIntExtra("MainActivityPushCategory", -1);
        }
        if (pushCategory == -1) {
            return false;
        }
        ChatFacade facade = ChatFacade.getInstance();
        boolean isUserSigned;
        {
            final int loginState = facade.getLoginState();
            // Only login state 1 counts as signed in; every other state takes the login path
            // below.
            isUserSigned = (loginState == 1);
        }
        Journal.debug("open push category: " + pushCategory);
        if (pushCategory == 0 ) {
            if (isUserSigned) {
                final long senderUID =
                        intent.getLongExtra("MainActivityPushBy", 0);
                if (isShare) {
                    handleShareIntent(intent);
                } else if (senderUID != 0 && senderUID != facade.getCurrentUserId()) {
                    if (DisplayUtils.isTablet())
                        openDialog(MainScreen.CHAT_DIALOGS, null); // add dialogs tab under fragment
                    ChatFacade.getInstance().openDialog(this, senderUID, null);
                } else if (DisplayUtils.isTablet()) {
                    openDialog(MainScreen.CHAT_DIALOGS, null);
                } else {
                    openDialog(MainScreen.CHAT_DIALOGS, null);
                }
            } else {
                // need to login first
                final Bundle params = new Bundle();
                // The login screen receives registration set to false; the same Bundle is used
                // whether it is shown as a dialog or routed.
                params.putBoolean("registration", false);
                DialogFragment dialogFragment;
                // Tablets show login as a floating DialogFragment over the current layout; phones
                // route CHAT_LOGIN as a normal screen with the same arguments.
                if (DisplayUtils.isTablet()) {
                    dialogFragment = new ChatLoginFragment();
                    dialogFragment.setArguments(params);
                    dialogFragment.show(getFragmentManager(), null);
                }
                else {
                    openDialog(MainScreen.CHAT_LOGIN, params);
                }
            }
        } else {
            if (DisplayUtils.isTablet())
                openDialog(MainScreen.CHAT_DIALOGS, null);
            final Bundle params = new Bundle();
            params.putInt("MESSAGES_CATEGORY", pushCategory);
            if (DisplayUtils.isTablet()) {
                openDialog(MainScreen.PUSH_MESSAGES, params);
            } else {
                openDialog(MainScreen.PUSH_MESSAGES, params);
            }
        }
        // Reached for every category other than -1, whichever branch ran, so onNewIntent then
        // skips passing the intent to the router.
        return true;
    }


    /**
     * Subscribed in onResume for two terminal event ids and removed in onPause. The work is posted
     * with runOnUiThread because it touches views, which must change on the UI thread; it redraws
     * the menu and sets the chat badge from the unread count.
     */
    private TerminalEventListener chatListener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, final int flags, final Object param) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (menuAdapter != null) {
                        menuAdapter.notifyDataSetChanged();
                    }
                    if (chatIndicator != null) {
                        long count = NotificationsBase.getInstance().getUnreadCount();
                        // Example: an unread count of 3 shows the badge with text 3; a count of 0
                        // hides it with GONE so it takes no space.
                        if (count > 0) {
                            chatIndicator.setText(String.valueOf(count));
                            chatIndicator.setVisibility(View.VISIBLE);
                        } else
                            chatIndicator.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    /**
     * Refreshes the shared drawer callback on the event subscribed in onResume; unlike
     * chatListener it calls refresh directly, without posting to the UI thread.
     */
    protected final TerminalEventListener updateListener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, int flags, Object param) {
            getDrawerCallback().refresh();
        }
    };

    /**
     * Makes one DrawerCallback for the activity's lifetime. Its accounts request opens the
     * accounts list, closes the phone drawer and clears the menu highlight, so no menu entry looks
     * selected while the accounts list is shown.
     */
    private DrawerCallback getDrawerCallback() {
        if (drawerCallback == null) {
            drawerCallback = new DrawerCallback() {
                @Override
                public void onAccountsRequested() {
                    openDialog(MainScreen.ACCOUNTS_LIST, null);

                    if(drawerLayout != null)
                        drawerLayout.closeDrawers();

                    if(menuAdapter != null) {
                        menuAdapter.resetSelection();
                        menuAdapter.notifyDataSetChanged();
                    }
                }
            };
        }
        return drawerCallback;
    }

    /**
     * Phone-only drawer wiring; it returns early when the layout has no drawer or list, leaving
     * drawerListener null. It needs menuAdapter and toolbar set first, as onCreate does: it
     * attaches the shared callback to the list, installs the adapter and click listener, stretches
     * the phone action bar to fill the toolbar, then fixes the drawer panel width.
     */
    private void setupDrawer(){
        drawerLayout = findViewById(R.id.drawer_layout);
        if(drawerLayout == null)
            return; // without drawer
        drawerList = findViewById(R.id.left_drawer);
        if(drawerList == null)
            return;

        final DrawerCallback callback = getDrawerCallback();
        callback.attach(this, drawerList);
        drawerList.setAdapter(menuAdapter);
        drawerListener = new DrawerItemListener();
        drawerList.setOnItemClickListener(drawerListener);

        if(!DisplayUtils.isTablet() && toolbar != null){
            final View actionBar = toolbar.findViewById(R.id.action_bar_phone);
            if(actionBar != null)
                actionBar.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        }

        /* support fixed width */
        View menu = drawerLayout.findViewById(R.id.drawer);
        if(menu == null)
            return;
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)menu.getLayoutParams();
        if(params == null)
            return;
        // The panel is always 320 dp wide; the cast to int drops any fractional pixel of the
        // conversion.
        params.width = (int)DisplayUtils.dpToPx(320);
        menu.setLayoutParams(params);
    }

    /**
     * In back mode the toolbar's back button gets this activity as listener on phones, so
     * onClick's actionbar_back case toggles the drawer, and no listener on tablets; otherwise the
     * router handles the button. onContentChanged picks the mode from the current screen and
     * checks toolbar for null first.
     */
    private void setToolbarBackMode(boolean state){
        toolbar.updateBackIcon(state);
        if(state)
            toolbar.setOnBackListener(DisplayUtils.isTablet() ? null : this);
        else
            toolbar.setOnBackListener(fragmentRouter);
    }

    /**
     * Returns true when the intent was handled or deferred. With a live Terminal it passes the
     * intent straight to handlePushIntent and returns its result. With none it calls
     * acquireInstance with a restore callback carrying the intent, then releaseInstance(true), and
     * returns true even if the intent later turns out not to be a push, so onNewIntent does not
     * hand it to the router.
     */
    private boolean handleTerminalIntent(Intent intent) {
        Terminal.RestoreCallback callback = new Terminal.RestoreCallback() {
            // Anonymous classes cannot take constructor arguments, so construct stores the intent
            // and returns this for the chained call below.
            private Intent intent = null;

            private Terminal.RestoreCallback construct(Intent intent) {
                this.intent = intent;
                return this;
            }

            @Override
            public void onReady(Terminal terminal) {
                // The activity's own ready handling runs first, before any push is handled.
                MainActivity.this.onReady(terminal);
                if (intent == null)
                    return; // no processed intent
                // Copied to a local because the field is cleared just below, before the posted
                // Runnable runs.
                final Intent _intent = this.intent;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handlePushIntent(terminal, _intent);
                    }
                });
                // Clearing makes a repeated onReady skip push handling, so one intent is handled
                // at most once.
                this.intent = null;
            }

            // The remaining outcomes go to the activity's handlers unchanged; none of them look at
            // the stored intent.
            @Override
            public void onNoAccounts(Terminal terminal) {
                MainActivity.this.onNoAccounts(terminal);
            }

            @Override
            public void onNoLastAccount(Terminal terminal) {
                MainActivity.this.onNoLastAccount(terminal);
            }

            @Override
            public void onAccountMissing(Terminal terminal, long login, String server) {
                MainActivity.this.onAccountMissing(terminal, login, server);
            }
        }.construct(intent);
        final Terminal terminal = Terminal.getInstance();
        if (terminal == null) {
            // restore terminal and push if needed
            Terminal.acquireInstance(this, callback);
            Terminal.releaseInstance(true);
        } else
            return handlePushIntent(terminal, intent);
        return true;
    }

    /**
     * Parses a URL-scheme launch: the host picks the window, path segments give the symbol and,
     * for chart only, the period, and the query may add symbols, login and server. It logs what it
     * found, builds Terminal.UrlParams and opens them when requestUrlParams accepts them. Only a
     * null intent or one without data returns false. Example: host chart, path EURUSD/h1 and query
     * login=123 give symbol EURUSD, period H1 and login 123.
     */
    private boolean handleUrlIntent(final Intent intent) {
        // handle all URL intents here
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        String symbols = null;
        String period = null;
        String symbol = null;
        String server = null;
        long login = -1;
        // Hosts other than chart, marketwatch and trade leave symbol and period null but are still
        // passed on as the window.
        List<String> segments = uri.getPathSegments();
        String host = uri.getHost();
        if (host != null) {
            switch (host) {
                case "chart":
                    // 1st segment
                    if (segments.size() > 0)
                        symbol = segments.get(0);
                    // 2nd segment
                    if (segments.size() > 1)
                        period = segments.get(1);
                    break;
                case "marketwatch":
                    // 1st segment
                    if (segments.size() > 0)
                        symbol = segments.get(0);
                    break;
                case "trade":
                    // 1st segment
                    if (segments.size() > 0)
                        symbol = segments.get(0);
                    break;
            }
        }
        // Only chart sets a period; upper-casing makes h1 and H1 arrive the same.
        if (period != null)
            period = period.toUpperCase();
        symbols = uri.getQueryParameter("symbols");
        String loginSegment = uri.getQueryParameter("login");
        // A missing or non-numeric login leaves login at -1, which the log below treats as absent;
        // a value like 12a is dropped without notice.
        if (loginSegment != null) {
            try {
                login = Long.valueOf(loginSegment);
            } catch (NumberFormatException ignore) {
                login = -1;
            }
        }
        server = uri.getQueryParameter("server");
        // Only fields that were found are appended; example: host trade with segment GBPUSD logs
        // window=trade and symbols=GBPUSD.
        String log = "starting through url-scheme";
        if (login != -1)
            log += ", login=" + loginSegment;
        if (server != null)
            log += ", server=" + server;
        if (host != null)
            log += ", window=" + host;
        if (symbol != null)
            log += ", symbols=" + symbol;
        if (period != null)
            log += ", period=" + period;
        Journal.addFormatted("UrlScheme", "%1s", log);
        final Terminal.UrlParams params = new Terminal.UrlParams(
                login, server, host, symbol, period, symbols);
        // When requestUrlParams returns false nothing is opened here, yet the intent is still
        // reported as handled.
        if (Terminal.requestUrlParams(params, true)) {
            openUrlParams(params);
        }
        return true;
    }

    /**
     * Opens the chat dialog list first so the shared content is shown over it. Plain text is used
     * only when the type is text/plain and the text is not empty; everything else, including
     * text/plain with empty text, goes to the image path with the EXTRA_STREAM Uri, which is null
     * when that extra is absent.
     */
    private void handleShareIntent(Intent intent) {
        openDialog(MainScreen.CHAT_DIALOGS, null);

        if(intent == null)
            return;

        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);

        String type = intent.getType();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if("text/plain".equals(type) && !TextUtils.isEmpty(text)){
            SharedContentDialog.showSharedText(text, title, getFragmentManager());
        }
        else{
            Uri imageUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
            SharedContentDialog.showSharedImage(imageUri, title, type, getFragmentManager());
        }
    }

    /**
     * On phones navigates to the chart screen; on tablets the chart has its own pane, which
     * onStart fills, so nothing is opened.
     */
    private void openChartTab() {
        if (DisplayUtils.isTablet())
            return; // already opened on tablet
        openDialog(MainScreen.CHART, null);
    }

    /**
     * False when no router exists yet; otherwise the router's own answer.
     */
    @Override
    public boolean resetToRoot() {
        return fragmentRouter != null && fragmentRouter.resetToRoot();
    }

    /**
     * Tablets show the network state in the side list's adapter; phones pass it to the drawer
     * callback.
     */
    @Override
    protected void onNetworkStateUpdated(int networkState) {
        super.onNetworkStateUpdated(networkState);
        if (DisplayUtils.isTablet())
            menuAdapter.setNetworkState(networkState);
        else
            getDrawerCallback().setNetworkState(networkState);
    }

    /**
     * Opens symbol info with the id passed as symbol_id.
     */
    @Override
    public void onPropertiesRequested(int symbolId) {
        Bundle params = new Bundle();
        params.putInt("symbol_id", symbolId);
        openDialog(MainScreen.SYMBOL_INFO, params);
    }

    /**
     * Only a pending order can be deleted. After the risk-warning check the ticket is looked up,
     * and the method returns without feedback when the terminal is gone, the ticket is unknown or
     * the record is not pending. The order's fields are copied into a TradeTransaction with
     * command 72 and passed as the transaction argument to DeleteOrderDialog, shown with an empty
     * tag.
     */
    @Override
    public void deleteTrade(int ticket) {
        // A true result means a warning is being shown, so the action is dropped and the user has
        // to repeat it; the same guard starts every trade action in this activity.
        if (showRiskWarningIfNeeded())
            return;

        TerminalTrade terminalTrade = Terminal.getInstance();
        if (terminalTrade == null) {
            return;
        }
        TradeRecord trade = terminalTrade.tradeGet(ticket);
        if (trade == null || !trade.isPending()) {
            return;
        }
        // trade transaction filling
        TradeTransaction trans = new TradeTransaction();
        trans.order = trade.ticket;
        trans.comment = trade.comment;
        trans.direction = trade.direction;
        trans.side = trade.type;
        trans.magic = trade.magic;
        trans.openPrice = trade.openPrice;
        trans.closePrice = trade.closePrice;
        trans.swap = trade.swap;
        trans.openTime = trade.openTime;
        trans.command = 72;
        // delete order
        Bundle params = new Bundle();
        params.putParcelable("transaction", trans);
        DialogFragment fragment = new DeleteOrderDialog();
        fragment.setArguments(params);
        fragment.show(getFragmentManager(), "");
    }

    /**
     * Opens the order screen for the ticket with action 4; closeTrade uses the same screen with
     * action 1, and newOrderFromTrade sends no action.
     */
    @Override
    public void modifyTrade(int ticket) {
        if (showRiskWarningIfNeeded())
            return;

        Bundle params = new Bundle();
        params.putInt("order", ticket);
        params.putInt("action", 4);
        openDialog(MainScreen.ORDERS, params);
    }

    /**
     * Sets the chart symbol by id and publishes event 3000, then opens the chart tab; when no
     * terminal exists only the tab switch happens.
     */
    @Override
    public void onChartRequested(int symbolId){
        Terminal terminal = Terminal.getInstance();
        if (terminal != null) {
            terminal.historyChartSymbol(symbolId);
            terminal.publish(3000);
        }
        openChartTab();
    }

    /**
     *
     * Fragments Router callbacks
     *
     */

    @Override
    public void onContentChanged(int containerId) {
        // Runs after each router change, driven by the top of the back stack. A MainScreen in the
        // main content container becomes the menu selection, the synced side-panel state and the
        // highlighted bottom icon, while any other kind of entry clears both highlights. Toolbar
        // back mode is on only for a MainScreen in the main container that is in the menu. The
        // soft keyboard is hidden at the end so it does not stay over the new content.
        final Object currentScreen =
                fragmentRouter != null ? fragmentRouter.peekBackStack() : null;
        if (menuAdapter != null) {
            if (currentScreen != null) {
                boolean isScreen = currentScreen instanceof MainScreen;
                if(isScreen) {
                    // A MainScreen placed in another container, such as a tablet side or bottom
                    // pane, leaves the selection unchanged.
                    if(containerId == R.id.content) {
                        menuAdapter.setSelectedScreen((MainScreen) currentScreen);
                        final DrawerItemListener listener = drawerListener;
                        if (listener != null)
                            listener.syncDrawerSelection((MainScreen) currentScreen);

                        bottomBarController.highlightTab((MainScreen) currentScreen);
                    }
                }
                else {
                    menuAdapter.setSelectedScreen(null);
                    bottomBarController.highlightTab(null);
                }
                menuAdapter.notifyDataSetChanged();

                if(toolbar != null){
                    if(isScreen && ((MainScreen)currentScreen).containerId == R.id.content){
                        boolean inMenu = ((MainScreen)currentScreen).isInMenu();
                        if(inMenu)
                            setToolbarBackMode(true);
                        else
                            setToolbarBackMode(false);
                    }
                    else
                        setToolbarBackMode(false);
                }
            } else {
                // With an empty back stack only the menu selection is cleared; toolbar mode and
                // bottom icons keep their last state.
                menuAdapter.setSelectedScreen(null);
            }
        }

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final View focused = getCurrentFocus();
        if (focused != null && imm != null)
            imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Returns true without adding items, so no options menu entries are created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Same flow as onChartRequested but by symbol name: the name is wrapped in an MQString for the
     * terminal and released as soon as the call returns.
     */
    @Override
    public void openChart(String selectedSymbol) {
        Terminal terminal = Terminal.getInstance();
        if (terminal != null) {
            MQString mqSymbol = new MQString();
            mqSymbol.addString(selectedSymbol);
            terminal.historyChartSymbol(mqSymbol);
            mqSymbol.release();
            terminal.publish(3000);
        }
        openChartTab();
    }

    @Override
    public void closeTrade(int ticket) {
        if (showRiskWarningIfNeeded())
            return;

        Bundle params = new Bundle();
        params.putInt("order", ticket);
        params.putInt("action", 1);
        openDialog(MainScreen.ORDERS, params);
    }

    /**
     * Close-by has its own screen, so only the ticket is passed, with no action.
     */
    @Override
    public void closeTradeBy(int ticket) {
        if (showRiskWarningIfNeeded())
            return;

        Bundle params = new Bundle();
        params.putInt("order", ticket);
        openDialog(MainScreen.ORDER_CLOSE_BY, params);
    }

    /**
     * Opens a new-order screen only when a terminal exists and trading is allowed; otherwise it
     * returns silently. The symbol is preset only when it is not null and the terminal reports it
     * tradable; otherwise the screen opens with an empty Bundle.
     */
    @Override
    public void onNewOrderRequested(String symbol) {
        if (showRiskWarningIfNeeded())
            return;

        Terminal terminal = Terminal.getInstance();
        if (terminal == null)
            return;

        if (!terminal.tradeAllowed())
            return;

        Bundle params = new Bundle();
        MQString mqString = new MQString();
        mqString.addString(symbol);
        if(symbol != null && terminal.selectedIsTradable(mqString))
            params.putString("symbol", symbol);
        mqString.release();
        openDialog(MainScreen.ORDERS, params);
    }

    /**
     * Only applies the router's action bar style for the fragment; unlike the two-argument
     * showFragment it pushes nothing.
     */
    public void showFragment(Fragment fragment) {
        if (fragmentRouter != null)
            fragmentRouter.applyActionBarStyle(fragment);
    }

    /**
     * Order screen with the ticket but no action argument, unlike modifyTrade and closeTrade.
     */
    @Override
    public void newOrderFromTrade(int ticket) {
        if (showRiskWarningIfNeeded())
            return;
        Bundle params = new Bundle();
        params.putInt("order", ticket);
        openDialog(MainScreen.ORDERS, params);
    }

    /**
     * Back first pops the router's back stack, then ends an active action mode, then toggles the
     * drawer when one exists. Only a layout without a drawer, which includes the tablet layout,
     * reaches the default behaviour, so where a drawer exists back opens and closes it instead of
     * finishing the activity.
     */
    @Override
    public void onBackPressed() {
        // back stack
        if (fragmentRouter.popBackStackTo(null)) {
            return;
        }
        // action mode
        ActionMode mode = activeActionMode;
        if (mode != null) {
            mode.finish();
            return;
        }
        // drawer layout
        if(drawerLayout != null){
            View drawerView = findViewById(R.id.drawer);
            drawerLayout.setFocusable(false);
            if(!drawerLayout.isDrawerOpen(drawerView))
                drawerLayout.openDrawer(drawerView);
            else
                drawerLayout.closeDrawer(drawerView);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the tablet footer's settings and about entries, each shown as a dialog, and the
     * toolbar back button wired in setToolbarBackMode, which toggles the drawer; with no drawer
     * layout that case does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.settings:
                SettingsFragment settingsFragment = new SettingsFragment();
                settingsFragment.show(getFragmentManager(), null);
                break;
            case R.id.about:
                AboutFragment aboutFragment = new AboutFragment();
                aboutFragment.show(getFragmentManager(), null);
                break;
            case R.id.actionbar_back: {

                if (drawerLayout != null) {
                    if (!drawerLayout.isDrawerOpen(findViewById(R.id.drawer))) {
                        drawerLayout.setFocusable(false);
                        drawerLayout.openDrawer(findViewById(R.id.drawer));
                    } else
                        drawerLayout.closeDrawer(findViewById(R.id.drawer));
                }
            }
            break;
        }
    }

    /**
     * Forwarded so the phone bottom bar can follow orientation and the tablet top area can be
     * resized.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        bottomBarController.applyConfiguration(newConfig);
    }

    /**
     *
     * Activity overrides
     *
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so both calls come ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        // Layout and wiring split on isTablet: tablets get the wide layout with a bottom tab bar,
        // side menu list and pull-up bottom panel, phones get the drawer layout with a trimmed
        // toolbar, chat badge and bottom icon bar. Then the router is restored or created, the
        // storage and version checks may finish the activity, intents are handled, and phones may
        // start a data load.
        if (DisplayUtils.isTablet()) {
            setContentView(R.layout.activity_main_width);
            toolbar = findViewById(R.id.tool_bar);
            // Stored so updateWideTopHeight can tell a real orientation change from a repeated
            // configuration call.
            recordedOrientation = getResources().getConfiguration().orientation;

            TabBar tabBar = findViewById(R.id.bottom_tabbar);
            tabBar.setOnItemSelected(new TabBarListener());
        } else {
            setContentView(R.layout.activity_main);
            toolbar = findViewById(R.id.tool_bar);

            actionPadding = findViewById(R.id.action_padding);

            // The phone toolbar hides its divider, lets the back icon size to its content and
            // fixes the app icon at 32 dp wide, each only when the view exists.
            View view;
            view = toolbar == null ? null : toolbar.findViewById(R.id.actionbar_divider);
            if (view != null)
                view.setVisibility(View.GONE);

            view = toolbar == null ? null : toolbar.findViewById(R.id.actionbar_back_icon);
            if (view != null)
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

            view = toolbar == null ? null : toolbar.findViewById(R.id.actionbar_app_icon);
            if (view != null)
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        (int) DisplayUtils.dpToPx(32),
                        LinearLayout.LayoutParams.MATCH_PARENT));

            chatIndicator = findViewById(R.id.chat_numeric_indicator);
        }

        // The adapter must exist before setupDrawer or the tablet list installs it below.
        if(menuAdapter == null)
            menuAdapter = new MenuAdapter(this, getDrawerCallback());
        // A router saved by onSaveInstanceState brings back the screens of the last instance.
        if(fragmentRouter == null && savedInstanceState != null) {
            // setActivity points the restored router at this new instance.
            fragmentRouter = savedInstanceState.getParcelable("MainActivityRouter");
            if(fragmentRouter != null)
                fragmentRouter.setActivity(this);
        }
        // A fresh router is made when there is no saved state or no router could be read from it.
        if(fragmentRouter == null)
            fragmentRouter = new FragmentRouter(this);

        // menu list
        if (DisplayUtils.isTablet()) {
            // On tablets the menu is a list that is always on screen, not a drawer, so
            // drawerLayout stays null and the lock-mode calls elsewhere do nothing.
            drawerList = findViewById(R.id.menu_list);
            if (drawerList != null) {
                drawerList.setAdapter(menuAdapter);
                drawerListener = new DrawerItemListener();
                drawerList.setOnItemClickListener(drawerListener);
            }

            // Footer with the settings and about entries, both handled by this activity's onClick.
            View footerItems = getLayoutInflater().inflate(R.layout.menu_footer_items,null);

            if(footerItems != null) {
                View settings = footerItems.findViewById(R.id.settings);
                if (settings != null)
                    settings.setOnClickListener(this);
                View about = footerItems.findViewById(R.id.about);
                if (about != null)
                    about.setOnClickListener(this);

                drawerList.addFooterView(footerItems);
            }

            /* resize wide top to 2/3 screen height*/
            View wideTop = findViewById(R.id.wide_top);
            if (wideTop != null) {
                ViewGroup.LayoutParams params = wideTop.getLayoutParams();
                // Example: on a display 1920 px high the top area becomes 1280 px; integer
                // division drops any remainder.
                params.height = getResources().getDisplayMetrics().heightPixels * 2 / 3;
                wideTop.setLayoutParams(params);
            }
            /* pull bottom control */
            final BottomPanelController bottomPanel = new BottomPanelController(findViewById(R.id.root_frame));
            View bottomHide = findViewById(R.id.bottom_hide);
            if (bottomHide != null) {
                bottomHide.setOnClickListener(bottomPanel);
                bottomHide.setOnTouchListener(bottomPanel);
            }
            View bottomHeader = findViewById(R.id.bottom_header);
            if (bottomHeader != null)
                bottomHeader.setOnTouchListener(bottomPanel);
        } else {
            // Phones set up the drawer first, then bind the bottom bar views, which bindViews
            // styles with the light theme.
            setupDrawer();

            bottomBarController.bindViews();
        }

        // Both checks run after the layout and router are set up; on failure the activity finishes
        // before any intent is handled.
        if (!FilePaths.isStorageAvailable()) {
            // show sdcard not mounted activity and close main activity
            Intent sdcardActivity = new Intent(this, LoadErrorActivity.class);
            // The message is passed as a string resource id, not as text.
            sdcardActivity.putExtra("message", R.string.sdcard_not_mounted);
            startActivity(sdcardActivity);
            finish();
            return;
        }
        if (needsInitialLoad()) {
            // show old version message
            showOldClientWarning();
            finish();
            return;
        }
        // handle intents
        Intent intent = getIntent();
        if (intent != null) {
            // Both handlers see the launch intent; each returns early on what it does not
            // recognise, so a push and a URL are told apart by the extras and data they carry.
            handleTerminalIntent(intent);
            handleUrlIntent(intent);
        }

        if (!DisplayUtils.isTablet()){
            // one-time password
            long OTPSyncTime = Settings.getLong("OTP.SyncTime", 0);
            // Phones reload when the stored OTP.SyncTime is more than 24 hours old (86,400,000 ms)
            // or was never stored, since the default 0 is always far in the past.
            if(System.currentTimeMillis() - OTPSyncTime > 24*3600*1000) {
                startDataLoad();
            }
        }
    }

    /**
     * Push intents go through handleTerminalIntent, and the router gets the intent only when that
     * returns false. The URL handler runs in every case, so one intent can both reach the router
     * and open URL params.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!handleTerminalIntent(intent)) {
            fragmentRouter.handleIntent(intent);
        }
        handleUrlIntent(intent);

    }

    /**
     * The home item hides the keyboard and asks the router to pop with a null target, the same
     * call onBackPressed uses; when nothing is popped the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            final View focused = getCurrentFocus();
            if (focused != null && imm != null)
                imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            if (onItemSelected(null)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops the three subscriptions onResume adds, so no event reaches the listeners while paused;
     * if the terminal is gone by then nothing is removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        TerminalPublisher terminal = Terminal.getInstance();
        if (terminal != null) {
            terminal.unsubscribe((short) 6000, chatListener);
            terminal.unsubscribe((short) 4000, chatListener);
            terminal.unsubscribe((short) 200, updateListener);
        }
    }

    /**
     * Ids 6000 and 4000 both feed chatListener and 200 feeds updateListener; the menu is redrawn
     * to pick up anything that changed while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TerminalPublisher terminal = Terminal.getInstance();
        if(terminal != null){
            terminal.subscribe((short) 6000, chatListener);
            terminal.subscribe((short) 4000, chatListener);
            terminal.subscribe((short) 200, updateListener);
        }
        if(menuAdapter != null)
            menuAdapter.notifyDataSetChanged();
    }

    /**
     * The router is stored under MainActivityRouter, the key onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (fragmentRouter != null) {
            outState.putParcelable("MainActivityRouter", fragmentRouter);
        }
    }

    /**
     * Search starts only on phones and only when the router's handleBackPressed returns true;
     * tablets never start it.
     */
    @Override
    public boolean onSearchRequested() {
        if (!DisplayUtils.isTablet() && fragmentRouter.handleBackPressed())
            return super.onSearchRequested();
        return false;
    }

    /**
     * Starts a rating session with the installed version code and last update time. Phones then
     * re-show the router's current screen, while tablets fill each empty pane: the chart on the
     * right, the current screen in the main content and trade at the bottom. A side or bottom pane
     * holding a fragment that is not a BaseFragment is refilled as if empty.
     */
    @Override
    protected void onStart() {
        super.onStart();
        int version;
        long lastUpdate;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            lastUpdate = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException | NullPointerException ignore) {
            // NullPointerException is caught as well, so any failed lookup gives -1 for both
            // values.
            version = -1;
            lastUpdate = -1;
        }
        RateDialog.startSession(version, lastUpdate);
        if (fragmentRouter != null) {
            if(!DisplayUtils.isTablet())
                fragmentRouter.showCurrent();
            else {
                Fragment fragment = getFragmentManager().findFragmentById(R.id.content_right);
                if(fragment == null || !(fragment instanceof BaseFragment))
                    openDialog(MainScreen.CHART, null);

                fragment = getFragmentManager().findFragmentById(R.id.content);
                if(fragment == null)
                    fragmentRouter.showCurrent();

                fragment = getFragmentManager().findFragmentById(R.id.content_bottom);
                if(fragment == null || !(fragment instanceof BaseFragment))
                    openDialog(MainScreen.TRADE, null);
            }
        }
    }

    /**
     * Ends the rating session opened in onStart and finishes any action mode, so it is not left
     * open when the activity comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        RateDialog.endSession();
        ActionMode mode = activeActionMode;
        if (mode != null) {
            mode.finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The phone action padding view; null on tablets.
     */
    @Override
    public View getContentView() {
        return actionPadding;
    }

    /**
     * Pops back to the given item; false without a router or when the router pops nothing.
     */
    @Override
    public boolean onItemSelected(Object item) {
        return fragmentRouter != null && fragmentRouter.popBackStackTo(item);
    }

    /**
     * Pops and navigates in one router call; false without a router.
     */
    @Override
    public boolean onTerminalEvent(MainScreen screen, Bundle params) {
        return fragmentRouter != null && fragmentRouter.popAndNavigate(screen, params);
    }

    /**
     * Switches the phone bottom bar to its dark icon set, and showLoading switches back to light;
     * both have no effect until bindViews has found every view.
     */
    @Override
    public void hideLoading(){
        bottomBarController.applyDarkTheme();
    }

    @Override
    public void showLoading(){
        bottomBarController.applyLightTheme();
    }

    /**
     * Unlocks the drawer and shows the bottom bar; clearSelection locks the drawer closed and
     * hides the bar, and refreshData unlocks the drawer but still hides the bar.
     */
    @Override
    public void refreshContent(){
        if(drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        bottomBarController.showBottomBar();
    }

    /**
     * Pushes any fragment through the router, so back navigation and onContentChanged treat it
     * like the other back stack entries.
     */
    @Override
    public boolean showFragment(Fragment fragment,Bundle params) {
        return fragmentRouter != null && fragmentRouter.pushFragment(fragment, params);
    }

    /**
     * Central navigation entry that most screen changes in this activity end in; it asks the
     * router to navigate to the screen and returns false before a router exists.
     */
    @Override
    public boolean openDialog(MainScreen screen,  Bundle params) {
        if (fragmentRouter == null)
            return false;
        return fragmentRouter.navigate(screen, params);
    }

    @Override
    public void clearSelection(){
        if(drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        bottomBarController.hideBottomBar();
    }

    @Override
    public void refreshData() {
        if(drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        bottomBarController.hideBottomBar();
    }

    /**
     *
     * Members class definitions
     *
     */

    private class DrawerItemListener implements AdapterView.OnItemClickListener {

        /**
         * Tablet-only side panel; on phones it stays null, which makes setDrawerPanelVisible do
         * nothing and the phone panel test in onItemClick always false.
         */
        private View leftPanel;
        /**
         * leftHeader and titleHolder come from the toolbar and stay null when the toolbar or the
         * views are missing.
         */
        private View leftHeader;
        private View titleHolder;
        /**
         * When true, syncDrawerSelection always shows the tablet side panel; when false the panel
         * stays open only for screens that are not in the menu. onItemClick sets it.
         */
        private boolean keepPanelOpen = true;

        /**
         * A null toolbar throws NullPointerException here, which is caught so both views stay
         * null.
         */
        public DrawerItemListener(){
            try{
                leftHeader = toolbar.findViewById(R.id.left_header);
                titleHolder = toolbar.findViewById(R.id.title_holder);
            } catch (NullPointerException ignore){
            }

            if(DisplayUtils.isTablet())
                leftPanel = findViewById(R.id.left_panel);
        }

        /**
         * Tablet click handling. The TRADAYS_APP, TRADERS_COMMUNITY and TRADING_APPS entries open
         * outside the app and return without changing the selection. Clicking the entry whose
         * fragment is already added toggles the side panel, clearing the selection when hiding and
         * reselecting it when showing, and publishes 3002. Any other entry shows the panel,
         * selects the entry, clears the router and navigates to the selected screen.
         */
        private void handleWideItemClick(AdapterView<?> parent, View view, int position, long id){
            if(menuAdapter == null)
                return;

            MenuAdapter.Item item = (MenuAdapter.Item)menuAdapter.getItem(position);

            // open selected menu item

            boolean menuItemSelected = false;
            // The fragment test runs before the null check on item; a null item or a screen
            // without a fragment counts as not added through the caught exceptions.
            try {
                MenuAdapter.Item menuItem = (MenuAdapter.Item) menuAdapter.getItem(position);
                if(menuItem != null)
                    menuItemSelected = menuItem.screen.getFragment(false).isAdded();
            } catch (NullPointerException | ClassCastException ignore){ }

            if(item == null)
                return;

            if(item.screen == MainScreen.TRADAYS_APP){
                openTradaysApp();
                return;
            }

            if(item.screen == MainScreen.TRADERS_COMMUNITY){
                openTradersCommunity();
                return;
            }

            if(item.screen == MainScreen.TRADING_APPS){
                openMarketApp();
                return;
            }

            if(menuItemSelected){

                if(leftPanel != null && leftHeader != null){
                    if(leftPanel.getVisibility() != View.GONE){
                        leftPanel.setVisibility(View.GONE);
                        leftHeader.setVisibility(View.GONE);
                        titleHolder.setVisibility(View.GONE);
                        menuAdapter.setSelectedScreen(null);
                        menuAdapter.notifyDataSetChanged();
                    }
                    else {
                        leftPanel.setVisibility(View.VISIBLE);
                        leftHeader.setVisibility(View.VISIBLE);
                        titleHolder.setVisibility(View.VISIBLE);
                        menuAdapter.setSelectedPosition(position);
                        menuAdapter.notifyDataSetChanged();
                    }
                }

                TerminalPublisher terminal = Terminal.getInstance();
                if (terminal != null)
                    terminal.publish(3002);

                return; // only show/hide panel dialog
            }
            else {

                if (leftPanel != null)
                    leftPanel.setVisibility(View.VISIBLE);
                if(leftHeader!= null)
                    leftHeader.setVisibility(View.VISIBLE);

                menuAdapter.setSelectedPosition(position);
                menuAdapter.notifyDataSetChanged();

                // Clearing before navigating means the chosen screen starts on an emptied back
                // stack.
                if(fragmentRouter != null)
                    fragmentRouter.clear();
                openDialog(menuAdapter.getSelectedScreen(), null);
            }

        }

        /**
         * Tablet-only; onContentChanged calls it so the side panel follows navigation started
         * elsewhere. Example: with keepPanelOpen false, a screen whose isInMenu is true hides the
         * panel, while a screen not in the menu shows it with its list position selected.
         */
        private void syncDrawerSelection(MainScreen screen) {
            if (!DisplayUtils.isTablet())
                return;

            if (menuAdapter != null) {

                // sync list view item selection on side panel
                int index = menuAdapter.getPosition(screen);
                // show/hide side panel or selector on click
                boolean state = keepPanelOpen || !screen.isInMenu();

                setDrawerPanelVisible(state, index);
            }
        }

        /**
         * A chat user with a non-zero id goes to the community site in the browser; otherwise chat
         * sign-in opens instead. The click is tracked in both cases.
         */
        private void openTradersCommunity(){
            Api.trackCommunityClick();
            // current user
            ChatFacade facade = ChatFacade.getInstance();
            if (facade.getCurrentUserId() != 0L) {
                Browser.openUrl(MainActivity.this, "https://community.example");
            }
            // open Chat sign in activity
            else {
                ChatLoginFragment.openChat(MainActivity.this, true);
            }
        }

        /**
         * Tracks the click, then opens the market page in the browser.
         */
        private void openMarketApp(){
            Api.trackMarketClick();
            Browser.openUrl(MainActivity.this, "https://www.community.example/ru/market/app?utm_source=android&utm_medium=app&utm_term=menu&utm_content=market&utm_campaign=app.market");
        }

        /**
         * Launches the installed app when the package manager has a launch intent for its package;
         * otherwise opens its download page, writing to the journal when no activity can show the
         * page. Each path records its own tracking event.
         */
        private void openTradaysApp(){
            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.raldavo.economiccalendar");
            if (launchIntent != null) {
                Api.trackOpenTradays();
                startActivity(launchIntent);
            }
            else {
                Uri marketUri = Uri.parse("https://download.community.example/cdn/mobile/calendar/android?utm_source=android&utm_campaign=install.calendar");
                try {
                    Api.trackInstallTradays();
                    startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                } catch (ActivityNotFoundException e) {
                    Journal.add("Android", "Unable to open market application");
                }
            }
        }

        /**
         * Shows or hides the tablet side panel together with the toolbar's left part, header and
         * title, and sets or clears the list selection to match, publishing 3002 afterwards. It
         * does nothing unless all three views were found, which on phones never happens.
         */
        private void setDrawerPanelVisible(boolean state, int index){
            if(leftPanel != null && leftHeader != null && titleHolder != null){
                if(!state){
                    toolbar.setLeftPartVisible(false);
                    leftPanel.setVisibility(View.GONE);
                    leftHeader.setVisibility(View.GONE);
                    titleHolder.setVisibility(View.GONE);
                    menuAdapter.setSelectedScreen(null);
                    menuAdapter.notifyDataSetChanged();
                }
                else {
                    toolbar.setLeftPartVisible(true);
                    leftPanel.setVisibility(View.VISIBLE);
                    leftHeader.setVisibility(View.VISIBLE);
                    titleHolder.setVisibility(View.VISIBLE);
                    menuAdapter.setSelectedPosition(index);
                    menuAdapter.notifyDataSetChanged();
                }
                Publisher.publish(3002);
            }
        }

        /**
         * Tablets go to handleWideItemClick. On phones, TRADAYS_APP launches at once; an entry
         * whose fragment is already added only toggles the side panel and publishes 3002 without
         * navigating; TRADERS_COMMUNITY opens without being selected; TRADING_APPS both opens the
         * browser and navigates to its screen; any other entry is selected, closes the drawer and
         * is navigated to.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // check menu changes
            if(menuAdapter == null)
                return;
            MenuAdapter.Item item = (MenuAdapter.Item)menuAdapter.getItem(position);
            if(item == null)
                return;

            // Computed before the tablet branch but used only on phones; a missing fragment counts
            // as not opened.
            boolean fragmentOpened = false;
            try {
                fragmentOpened = item.screen.getFragment(false).isAdded();
            } catch (NullPointerException | ClassCastException ignore){ }

            if(DisplayUtils.isTablet()){
                handleWideItemClick(parent, view, position, id);
                return;
            }

            // open selected menu item
            if(item.screen == MainScreen.TRADAYS_APP){
                openTradaysApp();
                return;
            }

            if(fragmentOpened){
                boolean state = leftPanel != null && leftPanel.getVisibility() != View.VISIBLE; // main menu not shown
                keepPanelOpen = state;
                setDrawerPanelVisible(state, position);
                Publisher.publish(3002);
                return;
            }

            boolean menuItemSelected = false;
            if(item.screen == MainScreen.TRADERS_COMMUNITY){
                openTradersCommunity();
            }
            else if(item.screen == MainScreen.TRADING_APPS){
                openMarketApp();
                menuItemSelected = true;
            }
            else {
                // A normal screen pick sets keepPanelOpen back to its default of true.
                keepPanelOpen = true;
                menuItemSelected = true;
            }

            if(menuItemSelected) {
                menuAdapter.setSelectedPosition(position);
                menuAdapter.notifyDataSetChanged();

                if(drawerLayout != null)
                    drawerLayout.closeDrawers();

                openDialog(menuAdapter.getSelectedScreen(), null);
            }
        }
    }

    /**
     * Tablet bottom tab bar: it reads the selected index after the click and maps 0, 1 and 2 to
     * trade, history and journal; any other index does nothing.
     */
    private class TabBarListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int menuSelected = ((TabBar)findViewById(R.id.bottom_tabbar)).getSelected();
            switch (menuSelected){
                case 0: {
                    openDialog(MainScreen.TRADE, null);
                }break;
                case 1:{
                    openDialog(MainScreen.HISTORY, null);
                }break;
                case 2: {
                    openDialog(MainScreen.JOURNAL, null);
                }break;
            }
        }
    }

    /**
     * Phone bottom icon bar. Its views are bound once in bindViews, and the other methods return
     * early while those views are null, so on tablets they change nothing apart from the wide-top
     * resize in applyConfiguration.
     */
    private class BottomBarController implements View.OnClickListener {
        private ImageView quotesIcon;
        private ImageView chartIcon;
        private ImageView tradeIcon;
        private ImageView historyIcon;
        private ImageView newsIcon;
        private ImageView chatIcon;
        private View bottomBar;
        /**
         * Remembers an explicit hide, so turning back to portrait does not reshow a bar that
         * hideBottomBar removed; showBottomBar clears it, even in landscape.
         */
        private boolean bottomHidden;

        public BottomBarController(){

        }

        /**
         * Each icon gets this controller as click listener only if found; the light theme is
         * applied last and takes effect only when all seven views were found.
         */
        private void bindViews(){
            bottomBar = findViewById(R.id.bottom_bar);
            quotesIcon = findViewById(R.id.bottom_bar_quotes);
            chartIcon = findViewById(R.id.bottom_bar_chart);
            tradeIcon = findViewById(R.id.bottom_bar_trade);
            historyIcon = findViewById(R.id.bottom_bar_history);
            newsIcon = findViewById(R.id.bottom_bar_news);
            chatIcon = findViewById(R.id.bottom_bar_chat);

            if(quotesIcon != null)
                quotesIcon.setOnClickListener(this);
            if(chartIcon != null)
                chartIcon.setOnClickListener(this);
            if(tradeIcon != null)
                tradeIcon.setOnClickListener(this);
            if(historyIcon != null)
                historyIcon.setOnClickListener(this);
            if(newsIcon != null)
                newsIcon.setOnClickListener(this);
            if(chatIcon != null)
                chatIcon.setOnClickListener(this);

            applyLightTheme();
        }

        /**
         * Resizes the tablet top area when needed, then on phones hides the bar in landscape and
         * shows it in portrait unless it was hidden on purpose; other orientation values leave it
         * as is.
         */
        private void applyConfiguration(Configuration config){

            updateWideTopHeight();

            if(!DisplayUtils.isTablet() && config != null && bottomBar != null) {

                switch(config.orientation){
                    case Configuration.ORIENTATION_PORTRAIT : {
                        if (!bottomHidden)
                            bottomBar.setVisibility(View.VISIBLE);
                    } break;
                    case Configuration.ORIENTATION_LANDSCAPE : {
                        bottomBar.setVisibility(View.GONE);
                    } break;
                }
            }
        }

        /**
         * Uses the same two-thirds rule as onCreate: after rotating a tablet so the display is 800
         * px high, the top becomes 533 px (1600 / 3, rounded down).
         */
        private void updateWideTopHeight(){
            int newOrientation = getResources().getConfiguration().orientation;
            if(DisplayUtils.isTablet() && recordedOrientation != newOrientation){
                recordedOrientation = newOrientation;

                View opView = findViewById(R.id.wide_top);

                if (opView != null) {
                    ViewGroup.LayoutParams params = opView.getLayoutParams();
                    params.height = MainActivity.this.getResources().getDisplayMetrics().heightPixels * 2 / 3;
                    opView.setLayoutParams(params);
                }
            }
        }

        /**
         * Ignored on tablets; when the bar exists it is removed from layout and marked hidden for
         * applyConfiguration.
         */
        public void hideBottomBar() {
            if(DisplayUtils.isTablet())
                return;
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
                bottomHidden = true;
            }
        }

        /**
         * Swaps every icon and the bar background together; one missing view skips the whole
         * change, so the icons never mix themes.
         */
        public void applyDarkTheme(){
            if (quotesIcon == null || chartIcon == null || tradeIcon == null ||
                    historyIcon == null || newsIcon == null || chatIcon == null || bottomBar == null) {
                return;
            }

            quotesIcon.setImageResource(R.drawable.ic_menu_quotes);
            chartIcon.setImageResource(R.drawable.ic_menu_chart_white);
            tradeIcon.setImageResource(R.drawable.ic_menu_trade);
            historyIcon.setImageResource(R.drawable.ic_menu_history);
            newsIcon.setImageResource(R.drawable.ic_menu_news);
            chatIcon.setImageResource(R.drawable.ic_menu_messages);

            bottomBar.setBackgroundResource(R.drawable.bottom_bar_background_dark);
        }

        /**
         * Light version of applyDarkTheme, and the theme bindViews starts with.
         */
        public void applyLightTheme(){
            if (quotesIcon == null || chartIcon == null || tradeIcon == null ||
                    historyIcon == null || newsIcon == null || chatIcon == null || bottomBar == null) {
                return;
            }

            quotesIcon.setImageResource(R.drawable.ic_menu_quotes_light);
            chartIcon.setImageResource(R.drawable.ic_menu_chart_light);
            tradeIcon.setImageResource(R.drawable.ic_menu_trade_light);
            historyIcon.setImageResource(R.drawable.ic_menu_history_light);
            newsIcon.setImageResource(R.drawable.ic_menu_news_light);
            chatIcon.setImageResource(R.drawable.ic_menu_messages_light);

            bottomBar.setBackgroundResource(R.drawable.bottom_bar_background);
        }

        /**
         * Clears all six selections, then marks the icon matching the screen; null or a screen
         * without an icon leaves none selected. Unlike the theme methods it does not need the bar
         * view itself.
         */
        public void highlightTab(MainScreen screen) {

            if (quotesIcon == null || chartIcon == null || tradeIcon == null ||
                    historyIcon == null || newsIcon == null || chatIcon == null) {
                return;
            }

            quotesIcon.setSelected(false);
            chartIcon.setSelected(false);
            tradeIcon.setSelected(false);
            historyIcon.setSelected(false);
            newsIcon.setSelected(false);
            chatIcon.setSelected(false);

            if (screen == MainScreen.QUOTES)
                quotesIcon.setSelected(true);
            else if (screen == MainScreen.CHART)
                chartIcon.setSelected(true);
            else if (screen == MainScreen.TRADE)
                tradeIcon.setSelected(true);
            else if (screen == MainScreen.HISTORY)
                historyIcon.setSelected(true);
            else if (screen == MainScreen.NEWS_LIST)
                newsIcon.setSelected(true);
            else if (screen == MainScreen.CHAT_DIALOGS)
                chatIcon.setSelected(true);
        }

        /**
         * In landscape the bar stays hidden but bottomHidden is cleared, so the next turn to
         * portrait shows it through applyConfiguration.
         */
        public void showBottomBar() {
            if(DisplayUtils.isTablet())
                return;

            Resources res = MainActivity.this.getResources();
            if(res != null && res.getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE){
                bottomHidden = false;
                return;
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
                bottomHidden = false;
            }
        }

        /**
         * Each icon navigates to its screen through openDialog; the router's onContentChanged
         * callback then moves the highlight.
         */
        @Override
        public void onClick(View v) {
            if(v == null)
                return;

            switch (v.getId()){
                case R.id.bottom_bar_quotes:{
                    openDialog(MainScreen.QUOTES, null);
                } break;
                case R.id.bottom_bar_chart:{
                    openDialog(MainScreen.CHART, null);
                } break;
                case R.id.bottom_bar_trade: {
                    openDialog(MainScreen.TRADE, null);
                } break;
                case R.id.bottom_bar_history:{
                    openDialog(MainScreen.HISTORY, null);
                } break;
                case R.id.bottom_bar_news: {
                    openDialog(MainScreen.NEWS_LIST, null);
                } break;
                case R.id.bottom_bar_chat:{
                    openDialog(MainScreen.CHAT_DIALOGS, null);
                }break;
            }
        }
    }


}
