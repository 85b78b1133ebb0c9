/*
 * A PIN-code entry screen. Digit buttons push characters into the PassDots widget. When the widget
 * reports a complete code, onPasswordFilled either checks it against the terminal (authorization
 * mode) or runs a change flow: verify the current code if one is set, take a new code, take it
 * again, and submit the change when both entries match. The stage field and the two char arrays
 * carry that flow between fill events, and updateViews turns stage into header and notice text.
 * onStart rebuilds this state from the fragment arguments on every start. Success in either mode
 * opens OTP_MAIN with "OTPSecurity.Checked" set to true.
 */
package com.raldavo.serformance.ui.otp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.TerminalAccounts;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.widgets.PassDots;

import java.util.Arrays;

public class OTPPassword extends BaseFragment implements View.OnClickListener, PassDots.PassDotsListener {
    /**
     * Assigned in onViewCreated, which Android runs before onStart and before any click, so
     * onStart and onClick can use it without a null check.
     */
    PassDots passDots;

    /**
     * Holds a copy of the existing code once accountsOTPCheck has accepted it, so it can be passed
     * as the old code to accountsOTPPassword. It stays null when the terminal reports no code is
     * set, and null is what gets submitted then.
     */
    char[] currentPassword = null;
    /**
     * Holds the first entry of the new code until the repeat entry is compared against it.
     */
    char[] newPassword = null;
    // 0: enter code, 1: wrong code, 2: new code, 3: repeat new code, 4: new codes differ
    int stage = 0;

    /**
     * Returns early while the fragment has no view. A stage outside 0 to 4 matches no case, so the
     * views stay as they were.
     */
    void updateViews() {
        View rootView = getView();
        if (rootView == null)
            return;

        TextView header = rootView.findViewById(R.id.header);
        TextView notice = rootView.findViewById(R.id.notice);

        switch(stage) {
            case 0:
                header.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the notice's space in the layout, so the header
                // does not move between stages.
                notice.setVisibility(View.INVISIBLE);
                header.setText(R.string.otp_enter_code);
                break;

            case 1:
                header.setVisibility(View.VISIBLE);
                notice.setVisibility(View.VISIBLE);
                header.setText(R.string.otp_enter_code);
                notice.setText(R.string.otp_validation_incorrect);
                break;

            case 2:
                header.setVisibility(View.VISIBLE);
                notice.setVisibility(View.VISIBLE);
                header.setText(R.string.otp_new_code);
                notice.setText(R.string.otp_description);
                break;

            case 3:
                header.setVisibility(View.VISIBLE);
                notice.setVisibility(View.VISIBLE);
                header.setText(R.string.otp_repeat_code);
                notice.setText(R.string.otp_description);
                break;

            case 4:
                header.setVisibility(View.VISIBLE);
                notice.setVisibility(View.VISIBLE);
                header.setText(R.string.otp_new_code);
                notice.setText(R.string.otp_pass_not_equal);
                break;
        }
    }

    @Override
    public void onPasswordFilled(char[] password) {
        if (password == null)
            return;

        TerminalAccounts terminal = Terminal.getInstance();
        if (terminal == null)
            return;

        Bundle args = getArguments();
        if (args == null)
            return;

        // A missing key reads as false, which selects the plain authorization branch below.
        if (args.getBoolean("OTPSecurity.Is_Changed", false)) {
            // This branch runs only while no current code is verified and the terminal says one
            // exists. When none exists, the first fill goes straight to the newPassword step.
            if ((currentPassword == null) && terminal.accountsOTPIsSet()) {
                currentPassword = new char[password.length];
                System.arraycopy(password, 0, currentPassword, 0, password.length);
                passDots.clear();
                if (!terminal.accountsOTPCheck(currentPassword)) {
                    // Dropping the copy on failure sends the next fill back through this
                    // verification branch.
                    currentPassword = null;
                    stage = 1;
                    updateViews();
                }
                else {
                    stage = 2;
                    updateViews();
                }
            } else if (newPassword == null) {
                newPassword = new char[password.length];
                System.arraycopy(password, 0, newPassword, 0, password.length);
                passDots.clear();
                stage = 3;
                updateViews();
            } else if (Arrays.equals(newPassword, password)) {
                if (terminal.accountsOTPPassword(currentPassword, password)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("OTPSecurity.Checked", true);
                    launchScreen(MainScreen.OTP_MAIN, bundle);
                }
            } else {
                stage = 4;
                passDots.clear();
                // Forgetting the first entry makes the next fill count as a fresh first entry,
                // under the mismatch notice.
                newPassword = null;
                updateViews();
            }
        } else {
            // Authorization mode checks every filled code directly. A wrong code clears the dots,
            // shows stage 1 and vibrates for 100 ms.
            if (terminal.accountsOTPCheck(password)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("OTPSecurity.Checked", true);
                launchScreen(MainScreen.OTP_MAIN, bundle);
            } else {
                passDots.clear();
                passDots.invalidate();
                stage = 1;
                updateViews();
                Activity activity = getActivity();
                if (activity != null) {
                    Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null)
                        vibrator.vibrate(100);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        // Stays false for any view id not listed, so only a changed widget is redrawn.
        boolean do_it = false;

        switch (view.getId()) {
            case R.id.number_0:
                do_it = passDots.addChar('0');
                break;

            case R.id.number_1:
                do_it = passDots.addChar('1');
                break;

            case R.id.number_2:
                do_it = passDots.addChar('2');
                break;

            case R.id.number_3:
                do_it = passDots.addChar('3');
                break;

            case R.id.number_4:
                do_it = passDots.addChar('4');
                break;

            case R.id.number_5:
                do_it = passDots.addChar('5');
                break;

            case R.id.number_6:
                do_it = passDots.addChar('6');
                break;

            case R.id.number_7:
                do_it = passDots.addChar('7');
                break;

            case R.id.number_8:
                do_it = passDots.addChar('8');
                break;

            case R.id.number_9:
                do_it = passDots.addChar('9');
                break;

            case R.id.number_delete:
                do_it = passDots.deleteChar();
                break;
        }

        // The 10 ms vibration runs on every click, including presses that did not change the
        // widget, such as delete on an empty code.
        Activity activity = getActivity();
        if (activity != null) {
            Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(10);
        }

        if (do_it)
            passDots.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otp_password, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateMainActivity();
        setTitleResource(R.string.otp_title);
        Bundle bundle = getArguments();
        // getBoolean without a default yields false for a missing key, so no arguments means
        // authorization mode.
        if ( (bundle!= null) && bundle.getBoolean("OTPSecurity.Is_Changed")) {
            currentPassword = null;
            newPassword = null;
            TerminalAccounts terminal = Terminal.getInstance();
            // With no terminal, or no code set yet, verification is skipped and the flow starts at
            // the new-code step.
            if ((terminal != null) && terminal.accountsOTPIsSet())
                stage = 0;
            else
                stage = 2;
            setSubtitle(getString(R.string.otp_change_password));
        } else {
            stage = 0;
            setSubtitle(getString(R.string.otp_authorization));
        }
        // Clearing on every start means a code half-typed before the fragment stopped is never
        // reused.
        passDots.clear();
        updateViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        passDots = view.findViewById(R.id.dots);
        view.findViewById(R.id.number_0).setOnClickListener(this);
        view.findViewById(R.id.number_1).setOnClickListener(this);
        view.findViewById(R.id.number_2).setOnClickListener(this);
        view.findViewById(R.id.number_3).setOnClickListener(this);
        view.findViewById(R.id.number_4).setOnClickListener(this);
        view.findViewById(R.id.number_5).setOnClickListener(this);
        view.findViewById(R.id.number_6).setOnClickListener(this);
        view.findViewById(R.id.number_7).setOnClickListener(this);
        view.findViewById(R.id.number_8).setOnClickListener(this);
        view.findViewById(R.id.number_9).setOnClickListener(this);
        view.findViewById(R.id.number_delete).setOnClickListener(this);
        // Registers this fragment for the widget's fill event, which drives onPasswordFilled.
        passDots.setOnFilledListener(this);
    }
}
