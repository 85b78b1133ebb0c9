/*
 * Feeds a list view with the saved accounts other than the one the terminal is using now, newest
 * first. refresh() reloads the records from the terminal and fills a parallel servers vector with
 * nulls. getView then looks up each row's server once and caches it for the icon. Row views carry
 * their position as a tag, so clicks and long clicks can find the account and pass it to a weakly
 * held AccountActionListener. The info view goes to onAccountInfo, and the card goes to
 * onAccountSelected or onAccountLongPressed.
 */
package com.raldavo.serformance.ui.accounts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalServers;
import com.raldavo.serformance.tools.ThreadChecker;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.AccountRecord;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.terr.ServerIcons;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Vector;

class AccountListAdapter extends BaseAdapter implements
        View.OnClickListener, View.OnLongClickListener
{
    /**
     * Callbacks for the three row gestures; each receives the AccountRecord at the tapped
     * position.
     */
    public interface AccountActionListener {
        void onAccountSelected(AccountRecord account);
        void onAccountLongPressed(AccountRecord account);
        void onAccountInfo(AccountRecord account);
    }

    /**
     * The arguments are swapped in Long.compare, so larger createdTime sorts first: a record
     * created at 200 comes before one created at 100.
     */
    private static final Comparator<AccountRecord> recordOrder = new Comparator<AccountRecord>() {
        @Override
        public int compare(AccountRecord a, AccountRecord b) {
            return Long.compare(b.createdTime, a.createdTime);
        }
    };

    private final Context context;
    /**
     * records and servers are index-aligned. servers[i] caches the server of records[i] and stays
     * null until getView looks it up; refresh clears and refills both together.
     */
    private Vector<AccountRecord> records;
    private Vector<ServerRecord> servers;
    /**
     * Held weakly so the adapter does not keep the listener alive; once it is collected, gestures
     * are silently dropped.
     */
    private WeakReference<AccountActionListener> listener;

    /**
     * A matching id alone is enough when the current account has no known server. Otherwise the
     * server name must match too, so account 5 on server "B" stays listed while the current
     * account is 5 on "A".
     */
    private boolean isCurrentAccount(AccountRecord account, long currentId, ServerRecord currentServer) {
        if (account.id != currentId) {
            return false;
        }
        else if (currentServer == null) {
            return true;
        }
        else if (TextUtils.equals(currentServer.name, account.server)) {
            return true;
        }
        return false;
    }

    public AccountListAdapter(Context context) {
        this.context = context;
        this.records = new Vector<>();
        this.servers = new Vector<>();
    }

    public void refresh() {
        ThreadChecker.check();

        List<AccountRecord> accounts = new ArrayList<>();
        Terminal terminal = Terminal.getInstance();
        // Both vectors are cleared before the query, so a missing terminal or a failed accountsGet
        // leaves an empty list rather than stale rows.
        records.clear();
        servers.clear();
        if (terminal != null && terminal.accountsGet(accounts)) {
            long currentId = terminal.getAccountId();
            ServerRecord currentServer = terminal.seversGetForAccount(currentId);
            if (!accounts.isEmpty()) {
                Collections.sort(accounts, recordOrder);
            }
            for (AccountRecord account : accounts) {
                // Null entries and the account in use are skipped; only the remaining accounts
                // become rows.
                if (account != null && !isCurrentAccount(account, currentId, currentServer)) {
                    records.add(account);
                    // A null placeholder keeps servers aligned with records until getView resolves
                    // it.
                    servers.add(null);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setListener(AccountActionListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with an account across a refresh that
        // reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.record_account, parent, false);
        }

        AccountRecord account = records.get(position);

        TextView title = convertView.findViewById(R.id.account_title);
        TextView name = convertView.findViewById(R.id.account_name);
        TextView balance = convertView.findViewById(R.id.account_balance);
        TextView currency = convertView.findViewById(R.id.account_currency);
        // If the layout lacks any of the four text views, the row is returned without being
        // filled.
        if (title == null || name == null || balance == null || currency == null) {
            return convertView;
        }

        // The title reads id, an em dash (code point 8212) and the server name, separated by
        // spaces.
        title.setText(String.valueOf(account.id) + ' ' + String.valueOf(Character.toChars(8212)) + ' ' + account.server);
        name.setText(account.login);

        // A positive createdTime is treated as having balance data. The balance is formatted with
        // the trade mode, and the currency line uses the last_balance format with the company. A
        // format failure or a null falls back to the bare company name.
        if (account.createdTime > 0L) {
            balance.setText(ValueFormatter.formatMoney(account.balance, account.tradeMode));

            try {
                currency.setText(context.getResources().getString(
                        R.string.last_balance, account.company));
            } catch (IllegalFormatException | NullPointerException ignored) {
                currency.setText(account.company);
            }
        }
        else {
            // Clearing matters because convertView may be a recycled row still showing another
            // account's balance.
            balance.setText("");
            currency.setText(account.company);
        }

        ImageView icon = convertView.findViewById(R.id.icon);
        TerminalServers terminal = Terminal.getInstance();
        if (terminal != null) {
            // The server lookup runs once per position and is then cached; refresh resets the
            // cache to null.
            if (servers.get(position) == null) {
                ServerRecord server = terminal.seversGetForAccount(account.id);
                servers.set(position, server);
            }
            // The icon is only updated when a terminal exists; otherwise a recycled row keeps its
            // previous icon.
            ServerIcons.setServerIcon(icon, servers.get(position), true);
        }

        View info = convertView.findViewById(R.id.info);
        if (info != null) {
            if (account.createdTime == 0L) {
                // INVISIBLE rather than GONE keeps the row's layout the same for accounts without
                // a creation time.
                info.setVisibility(View.INVISIBLE);
            }
            else {
                info.setTag(position);
                info.setOnClickListener(this);
                info.setVisibility(View.VISIBLE);
            }
        }

        View card = convertView.findViewById(R.id.card);
        if (card != null) {
            card.setTag(position);
            card.setOnClickListener(this);
            card.setOnLongClickListener(this);
        }

        ImageView mark = convertView.findViewById(R.id.account_mark);
        if (mark != null) {
            // Checked in order isReal, then isDemo, then everything else; the mark is shown only
            // when createdTime is positive.
            if (account.isReal) {
                mark.setImageResource(R.drawable.ic_investor_account_mark);
            }
            else if (account.isDemo) {
                mark.setImageResource(R.drawable.ic_demo_account_mark);
            }
            else {
                mark.setImageResource(R.drawable.ic_real_account_mark);
            }
            mark.setVisibility(account.createdTime > 0 ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // The tag is the row position set in getView on the card or info view.
        Integer index = (Integer)view.getTag();
        if (index == null) {
            return;
        }

        AccountRecord account = records.get(index);
        if (account == null) {
            return;
        }

        final WeakReference<AccountActionListener> aal = listener;
        if (aal != null) {
            AccountActionListener listener = aal.get();
            if (listener != null) {
                // Any tagged view other than info, which in getView is only the card, counts as
                // selecting the account.
                if (view.getId() != R.id.info) {
                    listener.onAccountSelected(account);
                }
                else {
                    listener.onAccountInfo(account);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view == null) {
            return false;
        }

        Integer index = (Integer)view.getTag();
        // The tag may be stale after a refresh shrank the list, so it is checked against the
        // current size.
        if (index == null || index < 0 || index >= records.size()) {
            return false;
        }

        AccountRecord account = records.get(index);
        if (account == null) {
            return false;
        }

        final WeakReference<AccountActionListener> aal = listener;
        if (aal != null) {
            AccountActionListener listener = aal.get();
            if (listener != null) {
                // Returns true only when a listener received the event, consuming the long click;
                // otherwise false leaves it to default handling.
                listener.onAccountLongPressed(account);
                return true;
            }
        }

        return false;
    }
}
