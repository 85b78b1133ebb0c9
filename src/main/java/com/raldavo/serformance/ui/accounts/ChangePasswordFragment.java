/*
 * Lets the user change the master or investor password of the account the terminal is logged into.
 * Every edit to the current, new or confirm field runs updateValidation, which shows or hides the
 * error views and decides whether the change button is enabled. A click calls
 * submitPasswordChange, which hands the request to the terminal and locks the button through
 * passwordChanged. The result arrives later as an event for the listener subscribed under 8001 in
 * onStart and removed in onStop. That listener shows the result dialog and then goes back on
 * success, or revalidates on failure.
 */
package com.raldavo.serformance.ui.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldavo.anader.ui.PasswordWidget;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalAccounts;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalNetwork;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.tools.LocaleUtils;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.ui.common.BaseFragment;

import java.util.Locale;

public class ChangePasswordFragment extends BaseFragment implements TextWatcher, AdapterView.OnItemSelectedListener {

    public ChangePasswordFragment() {
        super(true);
    }
    
    /**
     * Shows the outcome in an OK-only dialog whose message is formatted with the current account
     * ID. The ID is 0 when no terminal instance exists. The method returns without showing
     * anything when context is null.
     */
    private void showResultDialog(Context context, boolean success) {
        
        if (context == null) return;
        
        TerminalNetwork terminal = Terminal.getInstance();

        long accountId = 0L;
        if (terminal != null) {
            accountId = terminal.getAccountId();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        Locale locale = LocaleUtils.getLocale();
        // The same locale from LocaleUtils formats both the success and the failure string, so the
        // number is rendered consistently.
        builder.setMessage(success ? String.format(locale, context.getString(R.string.change_password_success), accountId) : String.format(locale, context.getString(R.string.change_password_fail), accountId));

        builder.setTitle(R.string.otp_change_password);
        builder.setPositiveButton(R.string.ok, null);

        builder.create().show();
    }
    
    /**
     * Returns empty text when the view has no field with this ID, so callers can treat a missing
     * field like an empty one without null checks.
     */
    private CharSequence getFieldText(View contentView, int id) {
        EditText editText = contentView.findViewById(id);
        if (editText == null) {
            return "";
        }
        return editText.getText().toString();
    }

    /**
     * True from a submit the terminal accepted until its result event arrives or the fragment
     * stops. While it is set, updateValidation never enables the button.
     */
    private boolean passwordChanged = false;
    /**
     * Assigned in onViewCreated. Until then updateValidation does nothing, because it needs both
     * the root view and this button.
     */
    private View changeButton = null;

    private void updateValidation() {
        View v = getView();

        // Starts from "enabled unless a request is pending". Each failed check below only clears
        // it and does not return early, so every error view is still updated on every pass.
        boolean enabled = !passwordChanged;

        if (v != null && changeButton != null) {
            CharSequence currentPassword = getFieldText(v, R.id.current_password);
            CharSequence newPassword = getFieldText(v, R.id.new_password);
            CharSequence newPasswordConfirm = getFieldText(v, R.id.new_password_confirm);
            
            PasswordWidget passwordWidget = v.findViewById(R.id.password_indicator);
            if (passwordWidget != null) {
                passwordWidget.setPassword(newPassword.toString());
                passwordWidget.invalidate();
            }
            
            View errorView = v.findViewById(R.id.error_password_empty);
            if (TextUtils.isEmpty(currentPassword)) {
                errorView.setVisibility(View.VISIBLE);
                enabled = false;
            } else {
                errorView.setVisibility(View.INVISIBLE);
            }

            // The same empty-password error view serves both fields. It is hidden here only when
            // the current password is also filled. For example, with the current field empty and
            // the new field "abc", the view stays visible from the first check.
            errorView = v.findViewById(R.id.error_password_empty);
            if (TextUtils.isEmpty(newPassword)) {
                errorView.setVisibility(View.VISIBLE);
                enabled = false;
            } else if (!TextUtils.isEmpty(currentPassword)) {
                errorView.setVisibility(View.INVISIBLE);
            }

            errorView = v.findViewById(R.id.error_password_weak);
            if (!ValueFormatter.isStrongPassword(newPassword)) {
                errorView.setVisibility(View.VISIBLE);
                enabled = false;
            } else {
                errorView.setVisibility(View.INVISIBLE);
            }

            errorView = v.findViewById(R.id.error_password_match);
            // A mismatch is checked on the full strings. For example, "Abc1" against "Abc" shows
            // the error and disables the button.
            if (newPassword != null && newPasswordConfirm != null && !newPassword.toString().equals(newPasswordConfirm.toString())) {
                errorView.setVisibility(View.VISIBLE);
                enabled = false;
            } else {
                // GONE rather than INVISIBLE, so this error view gives up its layout space when
                // hidden, unlike the other error views.
                errorView.setVisibility(View.GONE);
            }

            changeButton.setEnabled(enabled);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateValidation();
    }

    /**
     * Only afterTextChanged matters for validation; this callback and onTextChanged are
     * intentionally empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Receives the password-change result. The event is dropped if the fragment is no longer
     * attached to an activity. The work is posted with runOnUiThread because it touches views and
     * shows a dialog.
     */
    private TerminalEventListener terminalListener = new TerminalEventListener() {
        @Override
        public void onEvent(final int eventType, int channel, Object data) {
            
            final Activity activity = getActivity();
            if (activity != null) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        
                        // Cleared before updateValidation runs so that a failed attempt can
                        // re-enable the button.
                        passwordChanged = false;
                        
                        // Only event type 1 counts as success; any other value is reported as a
                        // failure.
                        boolean success = (eventType == 1);

                        showResultDialog(activity, success);

                        if (success) {
                            handleBack();
                        } else {
                            updateValidation();
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    /**
     * Sends the current and new passwords for the type selected in the spinner. It returns
     * silently if the view, the terminal or the spinner is missing. A false return from the
     * terminal is reported at once as a failure, while a true return waits for the listener's
     * event.
     */
    public void submitPasswordChange() {

        // Locate our view
        View v = getView();

        TerminalAccounts terminal = Terminal.getInstance();

        if (v == null || terminal == null) return;
        
        Spinner spinner = v.findViewById(R.id.password_type_spinner);
        if (spinner == null) return;
        
        String currentPassword = getFieldText(v, R.id.current_password).toString();
        String newPassword = getFieldText(v, R.id.new_password).toString();
        
        // 0 = master password, 1 = investor password
        int passwordType = (spinner.getSelectedItemPosition() == 0) ? 0 : 1;
        
        if (terminal.accountsChangePassword(passwordType, currentPassword, newPassword)) {
            passwordChanged = true;
            // Keeps a second submit from being sent while the first is still waiting for its
            // result.
            changeButton.setEnabled(false);
        } else {
            showResultDialog(v.getContext(), false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        
        // The adapter order defines the positions used elsewhere: position 0 is master and
        // position 1 is investor, matching submitPasswordChange and onItemSelected.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spinnerAdapter.add(getString(R.string.change_master_password));
        spinnerAdapter.add(getString(R.string.change_investor_password));
        
        Spinner spinner = view.findViewById(R.id.password_type_spinner);
        if (spinner != null) {
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(this);
        }
        
        EditText newPasswordEt = view.findViewById(R.id.current_password);
        if (newPasswordEt != null) {
            newPasswordEt.addTextChangedListener(this);
        }
        
        newPasswordEt = view.findViewById(R.id.new_password);
        if (newPasswordEt != null) {
            // The current, new and confirm fields are all watched, so any edit re-runs validation.
            newPasswordEt.addTextChangedListener(this);
        }
        
        newPasswordEt = view.findViewById(R.id.new_password_confirm);
        if (newPasswordEt != null) {
            newPasswordEt.addTextChangedListener(this);
        }
        
        changeButton = view.findViewById(R.id.change_password_button);
        if (changeButton != null) {
            // The click only starts the submit; all validation has already decided whether the
            // button is enabled.
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPasswordChange();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateMainActivity();

        Terminal terminal = Terminal.getInstance();
        
        setTitleResource(R.string.change_password);
        
        // The subtitle, field reset and subscription happen only at connection state 2 or higher.
        // Otherwise the subtitle is cleared and no result listener is registered.
        if (terminal != null && terminal.networkConnectionState() >= 2) {
            
            StringBuilder subtitle = new StringBuilder();
            // The subtitle is the account ID, followed by ", " and the account name when the name
            // is not empty.
            subtitle.append(terminal.getAccountId());
            
            String accountName = terminal.getAccountName();
            if (!TextUtils.isEmpty(accountName)) {
                subtitle.append(", ");
                subtitle.append(accountName);
            }
            
            setSubtitle(subtitle.toString());
            
            View rootView = getView();
            if (rootView != null) {
                TextView textView = rootView.findViewById(R.id.current_password);
                if (textView != null) {
                    // Clearing a watched field fires afterTextChanged, so validation reruns and
                    // the button state reflects the empty fields.
                    textView.setText("");
                }
                
                textView = rootView.findViewById(R.id.new_password);
                if (textView != null) {
                    textView.setText("");
                }
                
                textView = rootView.findViewById(R.id.new_password_confirm);
                if (textView != null) {
                    textView.setText("");
                }
            }
            
            // Must stay paired with the unsubscribe in onStop, using the same ID and the same
            // listener instance.
            terminal.subscribe((short) 8001, terminalListener);
        } else {
            setSubtitle(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        TerminalPublisher terminal = Terminal.getInstance();
        if (terminal != null) {
            terminal.unsubscribe((short) 8001, terminalListener);
        }
        // Reset so that a result still pending at stop, which this listener will no longer
        // receive, cannot keep the button locked on a later start.
        passwordChanged = false;
    }

    /**
     * Only the hint of the new-password field follows the selection; the password type itself is
     * read again at submit time.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        View rootView = getView();
        if (rootView != null) {
            EditText textView = rootView.findViewById(R.id.new_password);
            if (textView != null) {
                textView.setHint((position == 0) ? R.string.new_master_password_hint : R.string.new_investor_password_hint);
            }
        }
    }

    /**
     * With no selection the hint is left as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
