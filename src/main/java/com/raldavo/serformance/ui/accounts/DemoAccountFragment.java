/*
 * Collects personal data (name, phone, email) and account options (account type, leverage,
 * deposit) for the server chosen in DemoAccountManager. The form is prefilled from the manager, or
 * from device data when the manager has none. The Submit button validates the fields in a fixed
 * order, stores name, phone and email in Settings, writes everything to the manager, and moves on
 * to NewAccountFragment. The Back button saves the unvalidated form to the manager and returns to
 * ServerListFragment. Account-type and leverage lists come from the server's ServerLabelInfo.
 * Choosing an account type sets the deposit currency and enables or disables the request button.
 */
package com.raldavo.serformance.ui.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.DemoAccountManager;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalServers;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.ServerLabelInfo;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.terr.Api;

import java.util.regex.Pattern;

public class DemoAccountFragment extends BaseDialogFragment
        implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Created in setupDepositSpinner during onViewCreated. Methods that use these adapters rely on
     * onViewCreated having reached the spinner setup.
     */
    private DepositAdapter depositAdapter;
    private MetaTraderSpinner.HintAdapter<AccountTypeItem> accountTypeAdapter;
    private MetaTraderSpinner.HintAdapter<LeverageItem> leverageAdapter;
    /**
     * Set in onStart from the manager's current server; submitAccount does nothing while it is
     * null.
     */
    private ServerRecord serverRecord = null;
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\._%\\-\\+]{1,256}" +
                    "@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
                );

    public DemoAccountFragment() {
    }

    /**
     * An empty currency disables the request button, so submit cannot run until an account type
     * with a currency is chosen.
     */
    private void updateCurrency(View v, String currency) {
        View btn = v.findViewById(R.id.request_button);
        if (btn != null) {
            btn.setEnabled(!TextUtils.isEmpty(currency));
        }
        depositAdapter.setCurrency(currency);

        if (DisplayUtils.isTablet()) {
            final TextView currencyText = v.findViewById(R.id.deposit_currency);
            if (currencyText != null) {
                currencyText.setText(currency);
            }
        } else {
            // On a phone the adapter's new currency only shows up when a view is rebound, so the
            // view already shown for the selected item is patched directly.
            Spinner depositSpinner = v.findViewById(R.id.deposit);
            if (depositSpinner == null) {
                return;
            }

            View currentView = depositSpinner.getSelectedView();
            if (currentView == null) {
                return;
            }

            TextView currencyText = currentView.findViewById(R.id.deposit_currency);
            if (currencyText != null) {
                currencyText.setText(currency);
            }
        }
    }

    private void setupDepositSpinner(View v) {
        depositAdapter = new DepositAdapter(getActivity());
        Spinner depositSpinner = v.findViewById(R.id.deposit);
        depositSpinner.setAdapter(depositAdapter);
        // Index 5 of DEPOSIT_AMOUNTS is preselected.
        depositSpinner.setSelection(5); // $ 100 000.
    }

    private void setupLeverageSpinner(View v, ServerLabelInfo labelInfo) {
        leverageAdapter = new MetaTraderSpinner.HintAdapter<>(v.getContext(),
                R.layout.record_param_spinner, R.id.param_title);
        leverageAdapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
        leverageAdapter.setHintResource(R.string.leverage);

        // Each entry of labelInfo.colors becomes a leverage value shown as "1:value". The spinner
        // shows the leverage hint until an item is chosen.
        for (int i = 0, size = labelInfo.colors.length; i < size; ++i) {
            leverageAdapter.add(new LeverageItem(labelInfo.colors[i]));
        }

        Spinner spinner = v.findViewById(R.id.leverage);
        spinner.setAdapter(leverageAdapter);
    }

    private void setupAccountTypeSpinner(View v, ServerLabelInfo labelInfo) {
        accountTypeAdapter = new MetaTraderSpinner.HintAdapter<>(v.getContext(),
                R.layout.record_param_spinner, R.id.param_title);
        accountTypeAdapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
        accountTypeAdapter.setHintResource(R.string.account_type);

        // labels[i] is paired with hints[i], which is used as the currency of that account type.
        // hints must therefore be at least as long as labels.
        for (int i = 0, size = labelInfo.labels.length; i < size; ++i) {
            accountTypeAdapter.add(new AccountTypeItem(labelInfo.labels[i], labelInfo.hints[i]));
        }

        Spinner spinner = v.findViewById(R.id.account_type);
        spinner.setAdapter(accountTypeAdapter);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * A spinner entry that shows the type name through toString and carries the currency it sets.
     */
    private static class AccountTypeItem {
        public final String name;
        public final String currency;

        public AccountTypeItem(String name, String currency) {
            this.name = name;
            this.currency = currency;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A fixed list of nine deposit amounts. getItem returns the boxed amount or null outside the
     * range, and the item id is the position.
     */
    private static class DepositAdapter extends BaseAdapter {
        private static final int DEPOSIT_AMOUNTS[] = new int[] {
            3000,
            5000,
            10000,
            25000,
            50000,
            100000,
            500000,
            1000000,
            5000000
        };

        private final LayoutInflater inflater;
        /**
         * Shown until setCurrency is called. In onViewCreated that call happens once the spinners
         * are set up.
         */
        private String currency = "USD";

        public DepositAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCurrency(final String currency) {
            this.currency = currency;
        }

        @Override
        public int getCount() {
            return DEPOSIT_AMOUNTS.length;
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= DEPOSIT_AMOUNTS.length) {
                return null;
            }
            return DEPOSIT_AMOUNTS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView when the spinner passes one. Otherwise it inflates the deposit
            // row, which has separate amount and currency texts.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.spinner_deposit, parent, false);
            }

            bindDepositView(convertView, position);

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.record_param_spinner_dropdown,
                        parent, false);
            }

            TextView titleText = view.findViewById(R.id.param_title);
            if (titleText != null) {
                // Drop-down rows show the bare amount without a currency, for example "25000".
                titleText.setText(String.valueOf(DEPOSIT_AMOUNTS[position]));
            }
            return view;
        }

        private void bindDepositView(View v, int position) {
            TextView depositText = v.findViewById(R.id.deposit);
            if (depositText != null) {
                // Falls back to the platform's text1 id when the row has no deposit text, so a
                // simple spinner item layout still shows the amount.
                depositText.setText(String.valueOf(DEPOSIT_AMOUNTS[position]));
            } else {
                // Trying to find a text view in the simple_spinner_item.
                TextView titleView = v.findViewById(android.R.id.text1);
                if (titleView != null) {
                    titleView.setText(String.valueOf(DEPOSIT_AMOUNTS[position]));
                }
            }

            TextView currencyText = v.findViewById(R.id.deposit_currency);
            if (currencyText != null) {
                currencyText.setText(currency);
            }
        }
    }

    /**
     * Holds one leverage value. toString renders 100 as "1:100" for the spinner.
     */
    private static class LeverageItem {
        public final int leverage;

        public LeverageItem(int leverage) {
            this.leverage = leverage;
        }

        @Override
        public String toString() {
            return "1:" + String.valueOf(leverage);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        TerminalServers servers = Terminal.getInstance();
        final DemoAccountManager accountManager = DemoAccountManager.getInstance();
        // If any required piece is missing (manager, terminal, arguments, current server or its
        // label info), the method returns before the fields are filled and the buttons are wired.
        if (accountManager == null) {
            return; // Can't continue. Demo account manager instance is null.
        }

        final ServerRecord record = accountManager.getCurrentServer();
        if (servers == null || args == null || record == null) {
            return;

        }

        ServerLabelInfo labelInfo = servers.serversGetLabelInfo(record.hash);
        if (labelInfo == null) {
            return;
        }

        // Input fields.
        final EditText nameText = view.findViewById(R.id.name);
        if (nameText != null) {
            nameText.setText(accountManager.getUserName());
        }

        View dummyView = view.findViewById(R.id.name_hint);
        if (dummyView != null) {
            // Touching the hint view moves focus to the field and shows the soft keyboard.
            // Returning false leaves the touch to normal handling.
            dummyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (nameText != null) {
                        nameText.requestFocus();
                        InputMethodManager imm = (InputMethodManager)
                                nameText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(nameText, 0);
                        }
                    }
                    return false;
                }
            });
        }

        showServerInfo(view, record);

        // Fills the phone field from the manager and falls back to the device when the manager has
        // no number.
        fillPhone(view, accountManager.getPhone());

        final TextView phoneText = view.findViewById(R.id.phone);
        dummyView = view.findViewById(R.id.phone_hint);
        if (dummyView != null) {
            dummyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (phoneText != null) {
                        phoneText.requestFocus();
                        InputMethodManager imm = (InputMethodManager)
                                phoneText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(phoneText, 0);
                        }
                    }
                    return false;
                }
            });
        }

        // Fills the email field the same way, falling back to the first device account.
        fillEmail(view, accountManager.getEmail());

        final TextView emailText = view.findViewById(R.id.email);
        dummyView = view.findViewById(R.id.email_hint);
        if (dummyView != null) {
            dummyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (emailText != null) {
                        emailText.requestFocus();
                        InputMethodManager imm = (InputMethodManager)
                                emailText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(emailText, 0);
                        }
                    }
                    return false;
                }
            });
        }

        // The spinners must be set up before the selection loops below, which read the adapters
        // these calls create.
        setupAccountTypeSpinner(view, labelInfo);
        setupLeverageSpinner(view, labelInfo);
        setupDepositSpinner(view);

        // Select the server label on the account types list.
        String label = accountManager.getServerLabel();
        if (label != null) {
            Spinner spinnerView = view.findViewById(R.id.account_type);
            if (spinnerView != null) {
                // The loop does not stop at a match, so with duplicate names the last matching
                // index is selected.
                for (int i = 0; i < accountTypeAdapter.getCount(); ++i) {
                    AccountTypeItem item = accountTypeAdapter.getItem(i);
                    if (item != null && label.equals(item.name)) {
                        spinnerView.setSelection(i);
                    }
                }
            }
        }

        // Starts with the first type's currency. onItemSelected replaces it when the spinner
        // reports the selected type.
        updateCurrency(view, labelInfo.hints[0]);

        // Select the leverage on the leverage list.
        Spinner spinnerView = view.findViewById(R.id.leverage);
        int leverage = accountManager.getLeverage();
        // Selects the entry equal to the manager's stored leverage. If no entry matches, the
        // spinner keeps showing its hint.
        for (int i = 0; i < leverageAdapter.getCount(); ++i) {
            LeverageItem item = leverageAdapter.getItem(i);
            if (item != null && item.leverage == leverage) {
                spinnerView.setSelection(i);
            }
        }

        View btn = view.findViewById(R.id.request_button);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = view.findViewById(R.id.back_button);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The account-type spinner is the only one that registers this listener, so the position
        // indexes accountTypeAdapter.
        AccountTypeItem item = accountTypeAdapter.getItem(position);
        if (item == null) {
            return;
        }
        updateCurrency(getView(), item.currency);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tablets get the wide layout, where the deposit currency is a separate text view rather
        // than part of the spinner row.
        if (DisplayUtils.isTablet()) {
            return inflater.inflate(R.layout.fragment_new_demo_account_wide, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_new_demo_account, container, false);
        }
    }

    /**
     * Shows the server's name and host and sets its icon. A null view or record leaves the header
     * unchanged.
     */
    private void showServerInfo(View view, ServerRecord record) {
        if (view == null || record == null) {
            return;
        }
        TextView titleView = view.findViewById(R.id.server_name);
        if (titleView != null) {
            titleView.setText(record.name);
        }
        titleView = view.findViewById(R.id.server_title);
        if (titleView != null) {
            titleView.setText(record.host);
        }

        Api.setServerIcon((ImageView) view.findViewById(R.id.icon), record, false);
    }

    private void fillEmail(View view, String email) {
        final EditText emailText = view.findViewById(R.id.email);
        // With no stored email, the name of the first account of that type on the device is used.
        // If there is none, the field stays empty.
        if (TextUtils.isEmpty(email)) {
            AccountManager accountManager = AccountManager.get(getActivity());
            Account accounts[] = accountManager.getAccountsByType("com.google");
            if (accounts.length == 0) {
                return;
            }
            email = accounts[0].name;
        }
        emailText.setText(email);
    }

    private void fillPhone(View view, String phone) {
        final EditText phoneText = view.findViewById(R.id.phone);
        if (TextUtils.isEmpty(phone)) {
            // A second lookup through DemoAccountManager.getPhoneNumber; an empty result leaves
            // the field blank.
            phone = DemoAccountManager.getPhoneNumber(getActivity(), "");
            if (TextUtils.isEmpty(phone)) {
                return;
            }
        }
        phoneText.setText(phone);
    }

    @Override
    public void onStart() {
        super.onStart();

        updateMainActivity();
        // The "is_demo" argument set by AccountTypeFragment picks the title, so the arguments must
        // be present here.
        if (getArguments().getBoolean("is_demo", false)) {
            setTitleResource(R.string.open_demo_account_title);
        } else {
            setTitleResource(R.string.login_with_existing_account_short_title);
        }
        setSubtitleResource(R.string.personal_info);

        // Re-read on each start, so submitAccount uses the server that is current when the screen
        // becomes visible.
        serverRecord = DemoAccountManager.getInstance().getCurrentServer();
        showServerInfo(getView(), serverRecord);
    }

    @Override
    protected void onDismissRequested() {
        // The form is saved first so that, when the screen is reopened, onViewCreated can prefill
        // it from the manager. The same arguments are passed back to ServerListFragment.
        Bundle args = getArguments();
        saveFormToTerminal(args);

        DialogFragment newFragment = new ServerListFragment();
        newFragment.setArguments(args);
        newFragment.show(getFragmentManager(), null);

        dismiss();
    }

    /**
     * Unlike submit, this stores the raw field and spinner values without validation.
     */
    private void saveFormToTerminal(Bundle args) {
        DemoAccountManager manager = DemoAccountManager.getInstance();
        View view = getView();
        if (view == null || manager == null) {
            return;
        }
        TextView textView = view.findViewById(R.id.name);
        manager.setUserName(textView.getText().toString());

        textView = view.findViewById(R.id.phone);
        manager.setPhone(textView.getText().toString());

        textView = view.findViewById(R.id.email);
        manager.setEmail(textView.getText().toString());

        Spinner spinner = view.findViewById(R.id.account_type);
        int position = spinner.getSelectedItemPosition();
        AccountTypeItem item = accountTypeAdapter.getItem(position);
        if (item != null) {
            manager.setServerLabel(item.name);
        }

        spinner = view.findViewById(R.id.leverage);
        position = spinner.getSelectedItemPosition();
        LeverageItem leverage = leverageAdapter.getItem(position);
        if (leverage != null) {
            manager.setLeverage(leverage.leverage);
        }

        spinner = view.findViewById(R.id.deposit);
        position = spinner.getSelectedItemPosition();
        // The boxed amount from getItem is unboxed directly into an int.
        int deposit = (Integer) depositAdapter.getItem(position);
        manager.setAmount(deposit);
    }

    /**
     * Shows a short toast, then moves focus to the field that failed.
     */
    private void showErrorRes(View anchor, int stringId) {
        Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
        anchor.requestFocus();
    }

    private void showErrorText(View anchor, String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        anchor.requestFocus();
    }

    private int validateEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return R.string.email_required;
        }

        if (email.length() < 8) {
            return R.string.incorrect_email_address;
        }

        if (!EMAIL_PATTERN.matcher(email).matches()) {
            return R.string.incorrect_email_address;
        }

        return 0;
    }

    /**
     * Returns 0 or a message id. Names must be at least 6 characters and contain only letters,
     * hyphens, apostrophes and spaces, so "Jo-Ann O'Neil" passes and "John2 Smith" fails.
     */
    private int validateName(String name) {
        if (TextUtils.isEmpty(name)) {
            return R.string.name_required;
        }

        if (name.length() < 6) {
            return R.string.name_to_short;
        }

        // Check incorrect symbols.

        for (int i = 0, len = name.length(); i < len; ++i) {
            char ch = name.charAt(i);
            if (ch == '-'
                    || ch == '\''
                    || ch == ' '
                    || Character.isLetter(ch))
                {
                // Got a letter or correct symbol.
            } else {
                return R.string.name_incorrect;
            }
        }

        // Check for three identical characters in a row before each space.
        int lastIndex = 0;
        while (true) {
            int index = name.indexOf(' ', lastIndex);
            if (index == -1) {
                break;
            }

            // The window starts two characters into each word and stops before the space, so a
            // triple is only caught inside a word that a space follows. For example, "Baaab Lee"
            // fails, while "Lee Baaab" passes because the last word is never scanned.
            for (int i = lastIndex + 2; i < index; ++i) {
                char ch = name.charAt(i);
                char ch0 = name.charAt(i - 2);
                char ch1 = name.charAt(i - 1);
                if (ch0 == ch && ch1 == ch) {
                    return R.string.name_incorrect;
                }
            }

            lastIndex = index + 1;
        }

        return 0;
    }

    private int validatePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return R.string.phone_required;
        }


        // The length must be 9–32 characters. Both out-of-range cases return the same message id.
        if (phone.length() < 9 || phone.length() > 32) {
            return R.string.phone_to_short;
        }

        // A leading "+" is allowed, and every other character must be a digit. For example,
        // "+123456789" passes and "12-345-6789" fails at the first hyphen.
        boolean plus = (phone.charAt(0) == '+');
        if (!plus && !Character.isDigit(phone.charAt(0))) {
            return R.string.incorrect_phone_number;
        }
        for (int i = 1, len = phone.length(); i < len; ++i) {
            if (!Character.isDigit(phone.charAt(i))) {
                return R.string.incorrect_phone_number;
            }
        }

        return 0;
    }

    public void submit() {
        View v = getView();
        if (v == null) {
            return;
        }

        TextView nameText = v.findViewById(R.id.name);
        String name = nameText.getText().toString();
        // Name, phone and email are checked in that order, and the first failure stops the method
        // with a toast on that field.
        int err = validateName(name);
        if (err != 0) {
            if (err == R.string.name_to_short) {
                String s = getString(err);
                // The too-short message takes the 6-character minimum used by validateName as its
                // format argument.
                s = String.format(s, 6);
                showErrorText(nameText, s);
            } else {
                showErrorRes(nameText, err);
            }
            return;
        }

        TextView phoneText = v.findViewById(R.id.phone);
        String phone = phoneText.getText().toString();
        err = validatePhone(phone);
        if (err != 0) {
            showErrorRes(phoneText, err);
            return;
        }

        TextView emailText = v.findViewById(R.id.email);
        String email = emailText.getText().toString();
        err = validateEmail(email);
        if (err != 0) {
            showErrorRes(emailText, err);
            return;
        }

        Spinner spinner = v.findViewById(R.id.account_type);
        int position = spinner.getSelectedItemPosition();
        AccountTypeItem item = accountTypeAdapter.getItem(position);
        // Missing spinner selections end the method silently, without a message.
        if (item == null) {
            return;
        }
        String serverLabel = item.name;

        spinner = v.findViewById(R.id.leverage);
        position = spinner.getSelectedItemPosition();
        LeverageItem leverage = leverageAdapter.getItem(position);
        if (leverage == null) {
            return;
        }

        spinner = v.findViewById(R.id.deposit);
        position = spinner.getSelectedItemPosition();
        Integer deposit = (Integer) depositAdapter.getItem(position);
        if (deposit == null) {
            return;
        }

        // Name, phone and email are stored in Settings only after all checks have passed.
        Settings.putString("name", name);
        Settings.putString("phone", phone);
        Settings.putString("email", email);

        submitAccount(name, phone, email, serverLabel, leverage.leverage, deposit);
    }

    /**
     * Hands the form to the manager, then moves on to NewAccountFragment.
     */
    public void submitAccount(String name, String phone, String email,
                              String serverLabel, int leverage, int deposit){
        // Writes every value to the manager before navigating, so the next screen can read them
        // from there.
        DemoAccountManager manager = DemoAccountManager.getInstance();
        if (manager == null) {
            return;
        }

        if (serverRecord == null) {
            return;
        }

        manager.setUserName(name);
        manager.setPhone(phone);
        manager.setEmail(email);
        manager.setServerLabel(serverLabel);
        manager.setLeverage(leverage);
        manager.setAmount(deposit);

        final Activity activity = getActivity();
        // A phone gets an empty Bundle through MainActivity. A tablet shows the new screen as a
        // dialog with null arguments and dismisses this one.
        if (!DisplayUtils.isTablet()) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.showFragment(new NewAccountFragment(), new Bundle());

        } else {
            Bundle args = null;
            DialogFragment newFragment = new NewAccountFragment();
            newFragment.setArguments(args);
            newFragment.show(getFragmentManager(), null);
            dismiss();
        }
    }


    @Override
    public void onClick(View view) {
        // Submit runs the validated path; Back saves the form and returns through
        // onDismissRequested.
        switch (view.getId()) {
            case R.id.request_button:
                submit();
                break;
            case R.id.back_button:
                onDismissRequested();
                break;
        }
    }
}
