/*
 * Shows a login form for one server account and passes the entered credentials to the terminal.
 * onViewCreated reads the arguments "login", "login_exist", "label" and "needOTP" to choose one of
 * three ways to fill the form through bindFields. The login button sends new or unknown accounts
 * to submitLogin and known ones to submitPassword, and both end in saveAccount. saveAccount sets
 * the one-time code, adds and connects the account when a server hash is given, and calls the
 * weakly held listener. It then hands back the URL parameters that onStart took from the terminal
 * and closes the form.
 */
package com.raldavo.serformance.ui.accounts;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalNetwork;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.AccountRecord;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.terr.Api;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class LoginDialogFragment
    extends BaseDialogFragment
    implements View.OnClickListener
{
    /**
     * Stays true unless the arguments say the login exists. It picks submitLogin or
     * submitPassword, and bindFields reads it to decide whether the login field is editable, so it
     * must be set before bindFields runs.
     */
    private boolean isNewAccount = true;
    /**
     * The saved account found for the "login" argument; null sends the login button down the
     * new-login path.
     */
    private AccountRecord account = null;
    /**
     * The server hash from the "label" parcel, set only when a label is used. submitLogin passes
     * it to saveAccount, which adds an account only for a non-null hash.
     */
    private byte hash[];
    /**
     * Held weakly so the dialog does not keep the listener alive; once it is collected,
     * saveAccount makes no callback.
     */
    private WeakReference<AccountSaveListener> listener;
    /**
     * The pending URL parameters taken from the terminal in onStart and passed back in
     * saveAccount.
     */
    private Terminal.UrlParams storeHandle = null;

    @Override
    protected void onDismissRequested()
    {
    }

    @Override
    public void onClick(View v)
    {
    	if(v == null)
    		return;
        switch(v.getId())
        {
            case R.id.login_button:
                // A null account also goes to submitLogin, because submitPassword reads
                // account.isEnabled and account.id.
                if(isNewAccount || account == null)
                    submitLogin();
                else
                    submitPassword();
                break;
            case R.id.back_button:
            {
	            Bundle arguments = getArguments();
            	// Goes back by showing a new server list built on this dialog's own arguments
            	// Bundle, then dismissing this dialog.
            	DialogFragment fragment = new ServerListFragment();
                fragment.setArguments(arguments);
                fragment.show(getFragmentManager(), null);
                dismiss();
            }
            break;
            case R.id.button_cancel:
                closeDialog();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Cleared for each new view; onStart sets it again afterwards.
        storeHandle = null;
        Dialog dialog = getDialog();
        if(dialog != null)
        {
            // Drops the dialog's own title bar, which has to happen before the dialog's content is
            // set, and makes the window background transparent so only the layout is drawn.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if(window != null)
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if(DisplayUtils.isTablet())
            return inflater.inflate(R.layout.fragment_login_wide, container, false);
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        updateMainActivity();
        final Bundle arguments = getArguments();
        // "is_demo" changes only the title; the form behaves the same either way.
        final boolean isDemo = arguments.getBoolean("is_demo", false);
        setTitleResource(isDemo ? R.string.open_demo_account_title :
        	R.string.login_with_existing_account_short_title);
        setSubtitleResource(R.string.login_activity_title);

    	// Keeps the terminal's pending parameters and sets them to null through requestUrlParams
    	// while the form is open; saveAccount passes the kept handle back.
    	storeHandle = Terminal.getPendingParams();
    	Terminal.requestUrlParams(null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        Terminal terminal = Terminal.getInstance();
        // Without arguments or a terminal, bindFields never runs, so the login and cancel buttons
        // get no click listener.
        if(arguments == null || terminal == null)
            return;
        TextView backLogin = view.findViewById(R.id.back_button);
        TextView backPassword = view.findViewById(R.id.back_button);
        // There are three cases: a login with a saved account, a login with no saved account (the
        // label's server is used), and no login at all (label only).
        if(arguments.containsKey("login"))
        {
            // A missing "login_exist" defaults to true, which makes the login count as existing
            // and the field read-only.
            isNewAccount = !arguments.getBoolean("login_exist", true);
            long login = arguments.getLong("login", 0);
            account = terminal.accountsGet(login);
            if(account != null)
            {
                // a saved password is shown as a placeholder of eight zero chars
                bindFields(view, terminal.seversGetForAccount(account.id),
                           Long.toString(login), account.isEnabled ? "\0\0\0\0\0\0\0\0" : null,
                           account.isEnabled, arguments.getBoolean("needOTP", false));
            }
            else
            {
                ServerRecord label = arguments.getParcelable("label");
                if(label == null)
                {
                    closeDialog();
                    return;
                }
                hash = label.hash;
                // A login of 0 is shown as an empty field, so bindFields leaves the login field as
                // the layout defines it.
                bindFields(view, label, (login == 0) ? "" : Long.toString(login), null, false, arguments.getBoolean("needOTP", false));
                if(backLogin != null)
                	backLogin.setOnClickListener(this);
            }
            // Focus moves to the password unless the saved-password placeholder is already in it.
            if(account == null || !account.isEnabled)
                view.findViewById(R.id.password).requestFocus();
            // Removes every compound drawable from the back button.
            if(backPassword != null)
            	backPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        else
        {
            ServerRecord label = getArguments().getParcelable("label");
            if(label != null)
            {
                hash = label.hash;
                // A label-only form starts with the save-password box checked.
                bindFields(view, label, null, null, true, arguments.getBoolean("needOTP", false));
            }
            if(backLogin != null)
            	backLogin.setOnClickListener(this);
        }
        final View loginHint = view.findViewById(R.id.login_hint);
        final View loginField = view.findViewById(R.id.login);
        final View passwordHint = view.findViewById(R.id.password_hint);
        final View passwordField = view.findViewById(R.id.password);
        if(loginHint != null)
        {
            loginHint.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if(loginField != null)
                    {
                        loginField.requestFocus();
                        InputMethodManager mgr = (InputMethodManager)loginField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(mgr != null)
                            mgr.showSoftInput(loginField, 0);
                    }
                    // Returning false leaves the touch to the hint's normal handling after the
                    // focus and keyboard request.
                    return false;
                }
            });
        }
        if(passwordHint != null)
        {
            passwordHint.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if(passwordField != null)
                    {
                        passwordField.requestFocus();
                        InputMethodManager mgr = (InputMethodManager)passwordField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(mgr != null)
                            mgr.showSoftInput(passwordField, 0);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Fills the form. An empty or null login or password leaves that field untouched. A non-empty
     * login is made read-only when isNewAccount is false: the filter rejects typed text, the field
     * cannot take focus, it is disabled, and it has no input type.
     */
    private void bindFields(View v, ServerRecord label, String login, String password, boolean savePassword, boolean needOTP)
    {
        if(!TextUtils.isEmpty(login))
        {
            EditText loginField = v.findViewById(R.id.login);
            loginField.setText(login);
            if(isNewAccount)
            {
                loginField.setFilters(NO_FILTERS);
                loginField.setFocusable(true);
                loginField.setEnabled(true);
                loginField.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            else
            {
                loginField.setFilters(READ_ONLY_FILTERS);
                loginField.setFocusable(false);
                loginField.setEnabled(false);
                loginField.setInputType(InputType.TYPE_NULL);
                loginField.setTextColor(getResources().getColor(R.color.hint_text));
            }
        }
        if(!TextUtils.isEmpty(password))
        {
            EditText passwordField = v.findViewById(R.id.password);
            passwordField.setText(password);
        }

        View otpBox = v.findViewById(R.id.otp_box);
        // The one-time code box is shown only when needOTP is set; otherwise it is removed from
        // the layout.
        if(otpBox != null)
           otpBox.setVisibility(needOTP ? View.VISIBLE : View.GONE);

        if(label != null)
        {
	        TextView text = v.findViewById(R.id.server_name);
	        text.setText(label.name);
	        text = v.findViewById(R.id.server_title);
	        text.setText(label.company);
	        ImageView icon = v.findViewById(R.id.icon);
	        Api.setServerIcon(icon, label, false);
        }

        // The save-password box gets 5 dp more left padding, rounded to pixels. For example, at
        // density 2.0, (int)(5 * 2.0 + 0.5) = 10 px.
        float scale = getResources().getDisplayMetrics().density;
        CheckBox checkBox = v.findViewById(R.id.save_password);
        checkBox.setChecked(savePassword);
        checkBox.setPadding(checkBox.getPaddingLeft() + (int)(5 * scale + 0.5f), checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());

        // The login and cancel click listeners are set only here.
        Button button = v.findViewById(R.id.login_button);
        if(button != null)
            button.setOnClickListener(this);
        button = v.findViewById(R.id.button_cancel);
        if(button != null)
            button.setOnClickListener(this);
    }

    private void submitPassword()
    {
        View view = getView();
        if(view == null)
            return;
        CheckBox savePasswordCheckBox = view.findViewById(R.id.save_password);
        if(savePasswordCheckBox == null)
            return;

        boolean savePassword = savePasswordCheckBox.isChecked();

        EditText passwordText = view.findViewById(R.id.password);
        String password = passwordText.getText().toString();
        // For an enabled account whose field still holds the eight-character placeholder, null is
        // sent in place of the placeholder text.
        if(account.isEnabled && password.equals("\0\0\0\0\0\0\0\0"))
        {
            password = null;
        }
        else
        {
            if(TextUtils.isEmpty(password))
            {
                Toast.makeText(getActivity(), R.string.password_required, Toast.LENGTH_SHORT).show();
                passwordText.requestFocus();
                return;
            }
            // Any other text starting with a NUL character is refused with auth_failed. For
            // example, deleting one character of the placeholder leaves seven NULs, which is not
            // equal to the placeholder, so the login is refused.
            if(password.length() > 0 &&
               password.charAt(0) == '\000' &&
               !password.equals("\0\0\0\0\0\0\0\0"))
            {
                Toast.makeText(getActivity(), R.string.auth_failed, Toast.LENGTH_SHORT).show();
                passwordText.requestFocus();
                return;
            }
        }
        TerminalNetwork network = Terminal.getInstance();
        // connect runs first. saveAccount then gets a null hash, so it only sets the code, calls
        // the listener and closes.
        if(network != null)
            network.connect(account.id, password, savePassword);
        saveAccount(null, account.id, password, savePassword);
    }

    private void submitLogin()
    {
        View view = getView();
        if(view == null)
            return;
        CheckBox savePasswordCheckBox = view.findViewById(R.id.save_password);
        if(savePasswordCheckBox == null)
            return;

        boolean savePassword = savePasswordCheckBox.isChecked();

        EditText loginText = view.findViewById(R.id.login);
        String loginStr = loginText.getText().toString();
        if(TextUtils.isEmpty(loginStr))
        {
            Toast.makeText(getActivity(), R.string.login_required, Toast.LENGTH_SHORT).show();
            loginText.requestFocus();
            return;
        }
        long login;
        try
        {
            // Non-numeric text, or a number outside int range, is refused as an incorrect login.
            login = Integer.parseInt(loginStr);
        }
        catch(NumberFormatException ignore)
        {
            Toast.makeText(getActivity(), R.string.incorrect_login, Toast.LENGTH_SHORT).show();
            loginText.requestFocus();
            return;
        }
        EditText passwordText = view.findViewById(R.id.password);
        String password = passwordText.getText().toString();
        if(TextUtils.isEmpty(password))
        {
            Toast.makeText(getActivity(), R.string.password_required, Toast.LENGTH_SHORT).show();
            passwordText.requestFocus();
            return;
        }
        // Passes the label's hash, so the account is added and connected only when a label
        // supplied a hash.
        saveAccount(hash, login, password, savePassword);
    }

    /**
     * The steps run in this order: the one-time code (when "needOTP" is set), then add and
     * connect, then the listener, then the URL parameters are handed back, and the form closes
     * last.
     */
    public void saveAccount(byte hash[], long id, String password, boolean savePassword)
    {
        Terminal terminal = Terminal.getInstance();
        AccountSaveListener accountListener = (listener == null) ? null : listener.get();
        if(terminal != null)
        {
            Bundle arguments = getArguments();
            if(arguments != null && arguments.getBoolean("needOTP", false))
            {
                View view = getView();
                if(view != null)
                {
                    TextView otpField = view.findViewById(R.id.otp);
                    if(otpField != null)
                        terminal.accountsOTPSet(otpField.getText().toString());
                }
            }
        }
        if(terminal != null && hash != null)
        {
            MQString name = new MQString();
            name.addString(Long.toString(id));
            // The password is stored only when savePassword is set. connect runs only when
            // accountsAdd returns true, and it receives the password either way.
            if(terminal.accountsAdd(hash, name, id, savePassword ? password : null))
            {
                Api.trackAccountAdd();
	            terminal.connect(id, password, savePassword);
            }
            // The name buffer is released whether or not the add succeeded.
            name.release();
        }
        if(accountListener != null)
            accountListener.onAccountSaved(id, password, savePassword);
        Terminal.requestUrlParams(storeHandle, false);
        // When shown as a dialog, it is dismissed. When hosted without a dialog inside
        // MainActivity, the accounts list is opened instead.
        Dialog dialog = getDialog();
        if(dialog != null)
            dialog.dismiss();
        else
        {
	        Activity activity = getActivity();
	        if(activity != null && activity instanceof MainActivity)
	        	((MainActivity)activity).openDialog(MainScreen.ACCOUNTS_LIST, null);
        }
    }

    /**
     * Only a weak reference is kept, so the caller must hold its own reference for the callback to
     * arrive.
     */
    public void setListener(AccountSaveListener l)
    {
        listener = new WeakReference<>(l);
    }

    @SuppressWarnings("EmptyMethod")
    public interface AccountSaveListener
    {
        void onAccountSaved(long id, String password, boolean savePassword);
    }

    /**
     * Deletions pass through by returning the replaced part of dest unchanged, so the text stays;
     * any insertion becomes "". For example, a backspace over "5" returns "5", and the field still
     * shows it.
     */
    private static final InputFilter[] READ_ONLY_FILTERS = new InputFilter[] {
        new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source,
                                       int start,
                                       int end,
                                       Spanned dest,
                                       int dstart,
                                       int dend)
            {
                if(source.length() < 1)
                    return dest.subSequence(dstart, dend);
                return "";
            }
        },
    };
    /**
     * An empty filter array, used to remove the read-only filter when the login is editable.
     */
    private static final InputFilter[] NO_FILTERS = new InputFilter[0];
}
