/*
 * Shows the accounts screen: a list of stored accounts under a header for the account the terminal
 * is bound to, with its name, server, balance, type mark and server icon, plus a menu to add,
 * delete, reconnect or go offline. Terminal events drive the redraws. Listeners subscribed in
 * onStart (UI and trade info) and in onResume (account list, disconnect, network state) call back
 * into refreshAccountList, refreshCurrentAccount and updateBalance. refreshCurrentAccount reads
 * the bound account id and hands it to bindCurrentAccount, which fills or clears the header.
 * Adapter actions open a login dialog or screen, a delete confirmation, or an info dialog.
 */
package com.raldavo.serformance.ui.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalAccounts;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalNetwork;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.AccountRecord;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.types.TradeInfoRecord;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.terr.Api;

/**
 * Serves as the adapter's action listener, the login dialog's save listener and the click handler
 * for the header's info view.
 */
public class AccountsFragment
        extends BaseFragment
        implements AccountListAdapter.AccountActionListener,
                   LoginDialogFragment.AccountSaveListener,
                   View.OnClickListener
{
    /**
     * Created in onCreateView, so it is null before the view exists; every use checks for that.
     */
    private AccountListAdapter adapter;

    /**
     * The list that holds the current-account header row and the adapter rows.
     */
    private AccountsList accountsList;

    /**
     * Subscribed to event 200 while resumed. Any such event reloads the adapter and toggles the
     * list and empty-state views.
     */
    private final TerminalEventListener accountsListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int parameter, Object data) {
            refreshAccountList();
        }
    };

    /**
     * Subscribed to event 3 while resumed. It zeroes currentLogin and rebinds with state 0, so the
     * header hides the extra info and the mark.
     */
    protected final TerminalEventListener disconnectListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int parameter, Object data) {
            currentLogin = 0;
            refreshCurrentAccount(0);
        }
    };

    /**
     * The event code itself is the connection state (0 to 3). If binding fails, the old state is
     * restored so the same state is handled again next time. Example: networkState is -1 and event
     * 3 arrives; it becomes 3 and the menu is rebuilt. If the view is gone, bindCurrentAccount
     * returns false and networkState goes back to -1, so a later 3 is processed in full.
     */
    private final TerminalEventListener networkStateListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int parameter, Object data) {
            if (networkState!=event) {
                int save = networkState;
                networkState = event;

                Activity activity =  getActivity();
                // Menu items depend on the connection state; change password is enabled only at
                // state 3. The menu lives in the toolbar, which only the fragment rebuilds.
                if (activity!=null)
                    refreshOptionsMenu();

                if (!refreshCurrentAccount(event))
                    networkState = save;
            }
        }
    };

    /**
     * A single buffer that terminal.tradeGetInfo fills in place. It is shared by
     * tradeInfoListener, updateBalance, bindCurrentAccount and onStart.
     */
    private final TradeInfoRecord tradeInfo = new TradeInfoRecord();

    /**
     * Starts at -1 so the first network-state event always counts as a change.
     */
    private int networkState = -1;

    /**
     * Set to the saved login in onAccountSaved and reset to 0 on disconnect.
     */
    private long currentLogin = 0;

    /**
     * Text appended after the balance. It is set from the bound account's currency and emptied
     * when no account is bound; the balance stays blank while it is empty.
     */
    private String currency = "";

    /**
     * Event 32760 reloads the list rows and the server icon. The work is posted with runOnUiThread
     * because Android allows view changes only on the UI thread.
     */
    private final TerminalEventListener updateUiListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int parameter, Object data) {
            Activity activity = getActivity();

            if (activity!=null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter!=null)
                            adapter.notifyDataSetChanged();
                        refreshAccountIcon();
                    }
                });
            }
        }
    };

    /**
     * Event 1000 refills tradeInfo and redraws the balance only when the fetch succeeds.
     */
    private final TerminalEventListener tradeInfoListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int parameter, Object data) {
            TerminalTrade terminal = Terminal.getInstance();
            if (terminal==null)
                return;
            if (terminal.tradeGetInfo(tradeInfo))
                updateBalance();
        }
    };

    /**
     * Tablets show the login form as a dialog, and phones push it as a full fragment; both get the
     * login in the "login" argument. The listener is set first so the form can report back through
     * onAccountSaved. Without a fragment manager nothing is shown.
     */
    private void showLoginDialog(long login) {
        FragmentManager manager = getFragmentManager();
        if (manager==null)
            return;

        Bundle args = new Bundle();

        args.putLong("login", login);

        LoginDialogFragment fragment = new LoginDialogFragment();

        fragment.setListener(this);
        if (DisplayUtils.isTablet()) {
            fragment.setArguments(args);
            fragment.show(manager, null);
        } else
            pushFragment(fragment, args);
    }

    /**
     * Does nothing for a null account or a detached fragment. The dialog is shown only while the
     * activity is not finishing.
     */
    private void confirmDeleteAccount(final AccountRecord account) {
        final Activity activity = getActivity();

        if (account==null || activity==null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.delete_account_title);
        builder.setMessage(String.format(getString(R.string.delete_account_message), account.id));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After deletion the list is reloaded at once. The header rebind and menu rebuild
                // are posted to the UI thread, and the activity is fetched again there.
                final Terminal terminal = Terminal.getInstance();

                if (terminal!=null)
                    terminal.deleteAccount(account.server, account.id);

                dialog.dismiss();
                refreshAccountList();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (terminal != null)
                                refreshCurrentAccount(terminal.networkConnectionState());
                            Activity activity = getActivity();
                            if (activity != null)
                                activity.invalidateOptionsMenu();
                        }
                    });
                }
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        if (!activity.isFinishing())
            builder.show();
    }

    /**
     * Joins the access-point name with the leverage when leverage is positive. Example: point
     * "Main" and leverage 100 give "Main, 1:100", while leverage 0 leaves just "Main".
     */
    private String buildConnectionInfo(Terminal terminal, AccountRecord account) {
        StringBuilder builder = new StringBuilder();

        String status = terminal.getPointName();

        boolean showStatus      = !TextUtils.isEmpty(status);
        boolean showLeverage    = account.leverage>0;

        if (showStatus)
            builder.append(status);

        if (showLeverage) {
            builder.append(", ");
            builder.append("1:");
            builder.append(account.leverage);
        }

        return builder.toString();
    }

    /**
     * The balance stays blank unless there is a currency and a terminal and tradeGetInfo succeeds.
     * Otherwise it shows the formatMoney output for the balance at tradeInfo.digits, then a space
     * and the currency.
     */
    private void updateBalance() {
        View view = getView();

        if (view==null)
            return;

        TerminalTrade terminal = Terminal.getInstance();

        TextView balance = view.findViewById(R.id.balance);

        if (tradeInfo!=null && !TextUtils.isEmpty(currency) && terminal!=null && terminal.tradeGetInfo(tradeInfo))
            balance.setText(ValueFormatter.formatMoney(tradeInfo.balance, tradeInfo.digits)+" "+currency);
        else
            balance.setText("");
    }

    /**
     * Returns false when there is no terminal; networkStateListener uses that result to decide
     * whether to keep the new state.
     */
    private boolean refreshCurrentAccount(int networkState) {
        TerminalNetwork terminal = Terminal.getInstance();

        if (terminal==null)
            return false;

        return bindCurrentAccount(terminal.getAccountId(), networkState);
    }

    /**
     * Returns true only when the views exist and a record is found for id. Id 0 or a missing
     * record clears the header and returns false. The id selects the record, but the name, number
     * and server shown come from the terminal's current account.
     */
    private boolean bindCurrentAccount(long id, int networkState) {
        View view = getView();

        Terminal terminal = Terminal.getInstance();

        if (view==null || terminal==null)
            return false;

        Resources resources = view.getResources();

        if (resources==null)
            return false;

        View info = view.findViewById(R.id.current_account_info);

        TextView    balance     = view.findViewById(R.id.balance);
        TextView    userName    = view.findViewById(R.id.user_name);
        TextView    server      = view.findViewById(R.id.current_server);
        TextView    extInfo     = view.findViewById(R.id.current_ext_info);
        ImageView   icon        = view.findViewById(R.id.account_icon);
        ImageView   mark        = view.findViewById(R.id.mark);

        if (userName==null || server==null || balance==null || icon==null || mark==null)
            return false;

        // Id 0 means no account is bound.
        if (id==0) {
            currency = "";
            balance.setText("");
            userName.setText("");
            server.setText("");
            extInfo.setText("");
            icon.setVisibility(View.INVISIBLE);
            if (info!=null)
                info.setVisibility(View.GONE);
            mark.setVisibility(View.GONE);
            return false;
        }

        AccountRecord accountRecord = terminal.accountsGet(id);

        ServerRecord serverRecord = terminal.seversGetForAccount(id);

        if (accountRecord == null) {
            currency = "";
            balance.setText("");
            userName.setText("");
            server.setText("");
            extInfo.setText("");
            icon.setVisibility(View.INVISIBLE);
            if (info!=null)
                info.setVisibility(View.GONE);
            mark.setVisibility(View.GONE);
            return false;
        }

        if (info!=null)
            info.setVisibility(View.VISIBLE);

        // Currency must be set before updateBalance, which blanks the balance while currency is
        // empty.
        currency = accountRecord.currency;
        terminal.tradeGetInfo(tradeInfo);
        updateBalance();
        userName.setText(terminal.getAccountName());

        // Server line format: "<account id> — <server name>", for example "12345 — Demo"; 0x2014
        // is the em dash.
        StringBuilder builder = new StringBuilder();

        builder.append(terminal.getAccountId());
        builder.append(' ');
        builder.append(Character.toChars(0x2014));
        builder.append(' ');
        builder.append(terminal.getServerName());

        server.setText(builder.toString());

        builder.setLength(0);
        builder.append("access point: ");

        // The extra info is hidden unless the state below is 3.
        extInfo.setVisibility(View.GONE);

        // 0 - offline, 1 and 2 - connecting, 3 - connected
        switch (networkState) {
            case 3 :
                String status = terminal.getPointName();

                extInfo.setVisibility(View.VISIBLE);

                extInfo.setText(buildConnectionInfo(terminal, accountRecord));

                if (status!=null)
                    builder.append(status);
                else
                    builder.append(resources.getString(R.string.disconnected));
                break;

            case 1 :
            case 2 :
                builder.append(resources.getString(R.string.connecting));
                break;

            case 0 :
                builder.append(resources.getString(R.string.disconnected));
                break;
        }

        icon.setVisibility(View.VISIBLE);

        Api.setServerIcon(icon, serverRecord, true);

        // The mark appears only for records with a positive createdTime while connecting or
        // connected (state 2 or 3).
        if (accountRecord.createdTime>0 && networkState>1)
            mark.setVisibility(View.VISIBLE);
        else
            mark.setVisibility(View.GONE);

        if (accountRecord.isReal)
            mark.setImageResource(R.drawable.ic_investor_account_title);
        else if (accountRecord.isDemo)
            mark.setImageResource(R.drawable.ic_demo_account_title);
        else
            mark.setImageResource(R.drawable.ic_real_account_title);

        return true;
    }

    /**
     * The adapter reloads first. The "connect" caption shows only when the adapter has rows. The
     * terminal's account total chooses between the main view and the no-accounts view, and a
     * missing terminal counts as zero accounts.
     */
    private void refreshAccountList() {
        TerminalAccounts terminal = Terminal.getInstance();

        if (adapter !=null)
            adapter.refresh();

        View view = getView();
        if (view==null)
            return;

        View connect = view.findViewById(R.id.connect_to_cation);

        if (connect!=null) {
            if (adapter!=null)
                connect.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        }

        View mainView = view.findViewById(R.id.main_view);

        View no = view.findViewById(R.id.no_accounts);

        if (terminal!=null&&terminal.accountsTotal()>0) {
            mainView.setVisibility(View.VISIBLE);
            no.setVisibility(View.GONE);
        } else {
            mainView.setVisibility(View.GONE);
            no.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Items with order 1 (delete, reconnect, go offline) sort after those with order 0. Change
     * password is enabled only for a bound non-real account at state 3, and delete is added only
     * while an account is bound. onPrepareOptionsMenu then sets whether reconnect is enabled.
     */
    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {

        MenuItem otpMenu = menu.add(0, R.id.menu_account_otp, 0, R.string.otp_menu_title);

        if (otpMenu!=null) {
            otpMenu.setIcon(R.drawable.ic_otp_menu);
            otpMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        MenuItem addMenu = menu.add(0, R.id.menu_account_add, 0, R.string.add_account);

        if (addMenu!=null) {
            addMenu.setIcon(R.drawable.ic_menu_add);
            addMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        Terminal terminal = Terminal.getInstance();

        if (terminal!=null)
            terminal.networkConnectionState();

        MenuItem changePassword = menu.add(0, R.id.menu_account_change_password, 0, R.string.change_password);

        if (changePassword!=null && terminal!=null) {
            AccountRecord accountRecord = terminal.accountsGet(terminal.getAccountId());
            changePassword.setEnabled(accountRecord!=null && !accountRecord.isReal && terminal.networkConnectionState()==3);
        }

        if (terminal!=null && terminal.getAccountId()>0)
            menu.add(0, R.id.menu_account_delete, 1, R.string.delete_account_title);

        menu.add(0, R.id.menu_account_reconnect, 1, R.string.reconnect);
        menu.add(0, R.id.menu_account_go_offline, 1, R.string.go_offline);
        onPrepareOptionsMenu(menu);
    }

    /**
     * At state 2 or above the header follows the terminal's account. Below that it binds the saved
     * login directly, so the header shows that account before a connection exists. The adapter is
     * then reloaded and redrawn.
     */
    @Override
    public void onAccountSaved(long login, String name, boolean keepName) {
        currentLogin = login;
        TerminalNetwork terminal = Terminal.getInstance();
        if (terminal==null)
            return;

        int networkState = terminal.networkConnectionState();

        if (networkState>=2)
            refreshCurrentAccount(networkState);
        else
            bindCurrentAccount(currentLogin, networkState);

        if (adapter !=null) {
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A click on the header's info view opens the info dialog for the bound account. Nothing
     * happens when no record is found.
     */
    @Override
    public void onClick(View view) {
        Terminal terminal = Terminal.getInstance();

        if (terminal==null)
            return;

        AccountRecord account = terminal.accountsGet(terminal.getAccountId());

        if (account==null)
            return;

        onAccountInfo(account);
    }

    /**
     * The header row is added before setAdapter, an order that older ListView versions require.
     * The list is also registered for a context menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_accounts, container, false);

        adapter = new AccountListAdapter(getActivity());

        adapter.setListener(this);

        accountsList = root.findViewById(R.id.accounts_list);

        if (accountsList !=null) {
            registerForContextMenu(accountsList);
            accountsList.addHeaderView(inflater.inflate(R.layout.record_current_account, null, false));
            accountsList.setAdapter(adapter);
        }

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Terminal terminal = Terminal.getInstance();

        Activity activity = getActivity();

        // items handled by the base class are not processed here
        if (super.onOptionsItemSelected(item))
            return false;

        switch (item.getItemId()) {
            case R.id.menu_account_add:
                if (DisplayUtils.isTablet())
                    new AccountTypeFragment().show(getFragmentManager(), null);
                else
                    pushFragment(new AccountTypeFragment(), null);
                return true;

            case R.id.menu_account_delete:
                if (terminal!=null)
                    confirmDeleteAccount(terminal.accountsGet(terminal.getAccountId()));
                return true;

            case R.id.menu_account_otp:
                openScreen(MainScreen.OTP_MAIN);
                return true;

            case R.id.menu_account_reconnect:
                // Reconnects with the currently bound account id and rebuilds the menu so the
                // enabled items follow the new state.
                if (terminal!=null)
                    terminal.connect(terminal.getAccountId());
                if (activity!=null)
                    activity.invalidateOptionsMenu();
                break;

            case R.id.menu_account_go_offline:
                if (terminal!=null)
                    terminal.disconnect(false);
                if (activity!=null)
                    activity.invalidateOptionsMenu();
                return true;

            case R.id.menu_account_change_password:
                Bundle args = null;

                openScreenWithArgs(MainScreen.CHANGE_PASSWORD, args);
                return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Publisher.unsubscribe((short) 200, accountsListener);
        Publisher.unsubscribe((short) 3,   disconnectListener);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        TerminalNetwork terminal = Terminal.getInstance();

        MenuItem reconnect = menu.findItem(R.id.menu_account_reconnect);

        if (reconnect!=null)
            reconnect.setEnabled(terminal!=null&&terminal.getAccountId()>0);
    }

    @Override
    public void onResume() {
        super.onResume();

        Terminal terminal = Terminal.getInstance();

        if (terminal==null)
            return;

        // With no terminal, nothing is subscribed or bound.
        terminal.subscribe((short) 200, accountsListener);
        terminal.subscribe((short) 3,   disconnectListener);

        refreshAccountList();

        setTitleResource(R.string.accounts_title);

        int networkState = terminal.networkConnectionState();

        if (networkState>=2)
            refreshCurrentAccount(networkState);
        else
            bindCurrentAccount(terminal.getAccountId(), networkState);

        View view = getView();

        View connect = null;

        if (view!=null)
            connect = view.findViewById(R.id.connect_to_cation);

        if (connect!=null) {
            if (adapter!=null)
                connect.setVisibility(adapter.getCount()>0? View.VISIBLE : View.GONE);
        }

        terminal.subscribe((short) 1, networkStateListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        clearActivityState();

        setBarStyle(R.drawable.accounts_background, R.color.nav_bar_blue);

        Terminal terminal = Terminal.getInstance();

        if (terminal!=null) {
            terminal.subscribe((short) 32760, updateUiListener);
            terminal.subscribe((short) 1000, tradeInfoListener);

            terminal.tradeGetInfo(tradeInfo);
            updateBalance();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        TerminalPublisher terminal = Terminal.getInstance();

        if (terminal!=null) {
            terminal.unsubscribe((short) 32760, updateUiListener);
            terminal.unsubscribe((short) 1000, tradeInfoListener);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TerminalNetwork terminal = Terminal.getInstance();

        if (terminal==null)
            return;

        refreshCurrentAccount(terminal.networkConnectionState());

        View info = view.findViewById(R.id.info);

        if (info!=null)
            info.setOnClickListener(this);

        if (DisplayUtils.isTablet()) {
            View back = view.findViewById(R.id.back);

            if (back!=null)
                back.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccountSelected(AccountRecord account) {
        if (account==null) {
            Journal.add("Accounts", "Can't obtain account info");
            return;
        }

        showLoginDialog(account.id);
    }

    @Override
    public void onAccountLongPressed(final AccountRecord account) {
        Activity    activity    = getActivity();
        Resources   resources   = activity==null? null : activity.getResources();

        if (resources==null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        CharSequence[] items = {
                resources.getString(R.string.login),
                resources.getString(R.string.delete),
                resources.getString(R.string.info)
        };

        builder.setTitle(account.login);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0  : showLoginDialog(account.id); break;
                    case 1  : confirmDeleteAccount(account); break;
                    case 2  : onAccountInfo(account); break;
                }
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Reloads only the header's server icon for the bound account.
     */
    void refreshAccountIcon() {
        View            view        = getView();

        Terminal        terminal    = Terminal.getInstance();

        if (terminal==null||view==null)
            return;

        ServerRecord serverRecord = terminal.seversGetForAccount(terminal.getAccountId());

        Api.setServerIcon((ImageView) view.findViewById(R.id.account_icon), serverRecord, true);
    }

    @Override
    public void onAccountInfo(AccountRecord account) {
        AccountInfoDialog dialog = new AccountInfoDialog();

        Bundle args = new Bundle();

        args.putParcelable("account", account);

        dialog.setArguments(args);

        dialog.show(getFragmentManager(), "account_info");
    }

    /**
     * Shows "id - login", the currency, then "1:leverage, company" and the balance formatted with
     * appendMoney. The live balance and access point are used only when the record is the bound
     * account; otherwise the stored balance is used.
     */
    public static class AccountInfoDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.info);

            if (args!=null && args.containsKey("account")) {
                Parcelable account = args.getParcelable("account");

                if (account instanceof AccountRecord) {
                    AccountRecord accountRecord = (AccountRecord) account;

                    StringBuilder   stringBuilder   = new StringBuilder();
                    Terminal        terminal        = Terminal.getInstance();

                    TradeInfoRecord translateInfo       = null;

                    if (terminal!=null && terminal.getAccountId()==accountRecord.id) {
                        translateInfo = new TradeInfoRecord();
                        terminal.tradeGetInfo(translateInfo);
                    }

                    stringBuilder.append(accountRecord.id);
                    stringBuilder.append(" - ");
                    stringBuilder.append(accountRecord.login);
                    stringBuilder.append("\n");
                    stringBuilder.append(accountRecord.currency);
                    stringBuilder.append("\n");
                    stringBuilder.append("1:");
                    stringBuilder.append(accountRecord.leverage);
                    stringBuilder.append(", ");
                    stringBuilder.append(accountRecord.company);
                    stringBuilder.append(" ");

                    ValueFormatter.appendMoney(stringBuilder, translateInfo!=null?translateInfo.balance : accountRecord.balance, accountRecord.tradeMode);

                    if (terminal!=null && terminal.getAccountId()==accountRecord.id) {
                        stringBuilder.append("\n access point: ");
                        stringBuilder.append(terminal.getPointName());
                    }

                    builder.setMessage(stringBuilder.toString());
                }
            }

            builder.setPositiveButton(R.string.ok, null);

            return builder.create();
        }
    }
}
