/*
 * Backs an account spinner whose positions are shifted by one. Position 0 is a hidden "nothing
 * selected" entry, positions 1..n map to the accounts sorted newest first, and position n+1 is an
 * "add account" row. refresh reloads the accounts from the terminal, and getDropDownView draws
 * each of the three kinds with its own layout. The collapsed getView ignores position and shows
 * whatever account the terminal currently uses, with selectedIndex as its icon's drawable level.
 * Taps on a row's delete icon report that account through a weakly held AccountChosenListener.
 */
package com.raldavo.serformance.ui.accounts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalAccounts;
import com.raldavo.serformance.tools.ThreadChecker;
import com.raldavo.serformance.types.AccountRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AccountSpinnerAdapter extends BaseAdapter implements
        View.OnClickListener
{
    public interface AccountChosenListener {
        void onAccountChosen(String name, long id, String server);
    }

    /**
     * Newest first: arguments swapped, so createdTime 200 precedes 100.
     */
    private static final Comparator<AccountRecord> recordOrder = new Comparator<AccountRecord>() {
        @Override
        public int compare(AccountRecord a, AccountRecord b) {
            return Long.compare(b.createdTime, a.createdTime);
        }
    };

    /**
     * Set from outside through setSelectedIndex and used only as the collapsed icon's drawable
     * level.
     */
    private int selectedIndex;
    private LayoutInflater inflater;
    private ArrayList<AccountRecord> accounts;
    /**
     * Weak so the spinner does not keep the chooser alive; a collected listener makes taps do
     * nothing.
     */
    private WeakReference<AccountChosenListener> listener;

    public AccountSpinnerAdapter(LayoutInflater inflater, AccountChosenListener listener) {
        this.accounts = new ArrayList<>();
        this.inflater = inflater;
        this.listener = new WeakReference<>(listener);
    }

    public void refresh() {
        ThreadChecker.check();

        TerminalAccounts terminal = Terminal.getInstance();
        // The list is cleared first and sorted only when accountsGet reports success, so a failed
        // call leaves whatever the call put in, unsorted.
        accounts.clear();
        if (terminal != null && terminal.accountsGet(accounts)) {
            Collections.sort(accounts, recordOrder);
        }

        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public AccountRecord getItem(int i) {
        // Both the leading blank entry and the trailing add row yield null. With two accounts: 1
        // gives accounts[0], 2 gives accounts[1], 3 gives null.
        if (i == 0) {
            return null;
        }
        i --;
        if (i < accounts.size()) {
            return accounts.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        if (i == 0) {
            // An empty selection that represents no chosen account
            return -1;
        }

        i --;
        if (i < accounts.size()) {
            // Real accounts report their own id, keeping them apart from -1 for the blank entry
            // and 0 for the add row.
            return accounts.get(i).id;
        }

        // A fake 'add account' item
        return 0;
    }

    @Override
    public int getCount() {
        // The first item represents unselected state
        // The last item is an 'add account' button
        return accounts.size() + 2;
    }

    @Override
    public int getViewTypeCount() {
        // Three types matching getItemViewType: 0 for the hidden blank entry, 1 for accounts and 2
        // for the add row.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        else if (position - 1 < accounts.size()) {
            return 1;
        }
        else {
            return 2;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The first item represents no selection and is hidden
        if (position == 0) {
            // A fresh GONE view is created on every call, and convertView is ignored for this
            // entry.
            View empty = new View(inflater.getContext());
            empty.setVisibility(View.GONE);
            return empty;
        }

        // The offset
        position --;

        // The 'add account' item
        if (position == accounts.size()) {
            // A recycled view is reused only if it contains the add-row marker; anything else is
            // inflated anew.
            if (convertView == null || convertView.findViewById(R.id.account_add) == null) {
                convertView = inflater.inflate(R.layout.record_add_account, parent, false);
            }
            return convertView;
        }

        // The actual account item
        if (convertView == null || convertView.findViewById(R.id.account_name) == null) {
            convertView = inflater.inflate(R.layout.record_account_wide, parent, false);
        }

        AccountRecord account = accounts.get(position);

        TextView name = convertView.findViewById(R.id.account_name);
        if (name != null) {
            name.setText(account.login);
        }

        TextView title = convertView.findViewById(R.id.account_title);
        if (title != null) {
            // Leverage is cast to int, so 100.0 becomes "1:100" and any fraction is dropped.
            title.setText(String.valueOf(account.id) + ", " + account.server + ", 1:" + (int) account.leverage);
            title.setSelected(true);
        }

        ImageView icon = convertView.findViewById(R.id.icon);
        if (icon != null) {
            // Checked in order isReal, then isDemo, then the third icon for all others.
            if (account.isReal) {
                icon.setImageResource(R.drawable.ic_account_investor);
            }
            else if (account.isDemo) {
                icon.setImageResource(R.drawable.ic_account_demo);
            }
            else {
                icon.setImageResource(R.drawable.ic_account_real);
            }
        }

        View remove = convertView.findViewById(R.id.delete_account_icon);
        if (remove != null) {
            // Adding one turns the account index back into an adapter position, so onClick's
            // getItem finds the same account.
            remove.setTag(position + 1);
            remove.setOnClickListener(this);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position is unused: the collapsed spinner always reflects the terminal's current
        // account.
        Terminal terminal = Terminal.getInstance();

        if (convertView == null || convertView.findViewById(R.id.account_name) == null) {
            convertView = inflater.inflate(R.layout.record_account_spinner, parent, false);
        }

        if (terminal != null) {
            long selectedId = terminal.getAccountId();
            // An id of 0 is treated as no account, and a nonzero id that accountsGet cannot find
            // also counts as none.
            AccountRecord selectedAccount = selectedId != 0 ? terminal.accountsGet(selectedId) : null;

            TextView name = convertView.findViewById(R.id.account_name);
            if (name != null) {
                if (selectedAccount != null) {
                    // The display name comes from the terminal rather than from the record's
                    // login.
                    name.setText(terminal.getAccountName());
                }
                else {
                    name.setText(R.string.select_account_from_list);
                }
            }

            TextView title = convertView.findViewById(R.id.account_title);
            if (title != null) {
                if (selectedAccount != null) {
                    title.setVisibility(View.VISIBLE);
                    // Shows id, server, company and the truncated leverage, for example "5, Srv,
                    // Co, 1:100".
                    title.setText(String.valueOf(selectedId) + ", " + selectedAccount.server +
                            ", " + selectedAccount.company + ", 1:" + (int) selectedAccount.leverage);
                }
                else {
                    title.setVisibility(View.GONE);
                }
            }
        }

        ImageView icon = convertView.findViewById(R.id.icon);
        if (icon != null) {
            // The drawable level follows setSelectedIndex, which calls notifyDataSetChanged so
            // this view is redrawn with the new level.
            icon.getDrawable().setLevel(selectedIndex);
        }

        return convertView;
    }

    public void setSelectedIndex(int index) {
        // There is no range check; any int is stored and passed straight to setLevel.
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        // Reports only real accounts, although getCount is always at least 2 because of the two
        // extra rows.
        return accounts.isEmpty();
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag == null || !(tag instanceof Integer)) {
            return;
        }

        int index = (Integer)tag;
        // getCount() - 1 is the add row's position, so only smaller tags pass. With two accounts,
        // tags 1 and 2 pass and 3 is rejected.
        if (index < 0 || index >= getCount() - 1) {
            return;
        }

        AccountRecord account = getItem(index);
        AccountChosenListener l = listener == null ? null :listener.get();
        if (l == null) {
            return;
        }

        // Reports the tapped account's login, id and server, not the terminal's current selection.
        l.onAccountChosen(account.login, account.id, account.server);
    }
}
