/*
 * Offers a choice between opening a demo account and logging in with an existing one, then
 * forwards the choice to ServerListFragment as an "is_demo" argument. Tablets show each next
 * screen as a new dialog and dismiss this one; phones hand it to MainActivity.showFragment.
 * Between onStart and onStop a listener is subscribed to the terminal for two event codes, and
 * each event re-applies the description text on the UI thread. On phones a one-shot layout
 * listener hides the logo when there is too little room. onStarted, the allocation callback, moves
 * on to NewAccountFragment with the "is_fast" flag.
 */
package com.raldavo.serformance.ui.accounts;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.DemoAccountManager;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.common.BaseDialogFragment;

/**
 * First screen of a new account: open a demo account or log in with an existing one. As the
 * allocation callback, it also moves on to NewAccountFragment once allocation completes.
 */
public class AccountTypeFragment extends BaseDialogFragment
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        DemoAccountManager.AllocationCallback {
    /**
     * Terminal events may arrive off the UI thread, so the refresh is posted to the activity's UI
     * thread. Events that come after the fragment has detached (null activity) are dropped. The
     * same instance must be passed to subscribe and unsubscribe.
     */
    private final TerminalEventListener terminalListener = new TerminalEventListener() {
        @Override
        public void onEvent(int eventCode, int result, Object attachment) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDescription();
                }
            });
        }
    };

    public AccountTypeFragment() {
    }

    @SuppressWarnings("deprecation")
    private void removeLayoutListener() {
        View v = getView();
        if (v == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Re-reads the description from string resources. A null activity after detach, or a wrong
     * view type, is caught and leaves the text unchanged.
     */
    private void updateDescription() {
        View v = getView();
        if (v == null) {
            return;
        }
        try {
            Resources res = getActivity().getResources();
            TextView desc = v.findViewById(R.id.open_demo_account_desc);
            desc.setText(res.getString(R.string.open_demo_account_desc));
        }
        catch(NullPointerException e) {
            // Can't get resources...
        }
        catch(ClassCastException e) {
            // Unexpected view type.
        }
    }

    @Override
    public void onStarted() {
        // Without the isAdded check, getFragmentManager and getActivity could be unusable after
        // detach.
        if (!isAdded()) {
            return;
        }
        Bundle args = new Bundle();
        // Marks the fast path for NewAccountFragment, unlike the arrival from the personal data
        // form.
        args.putBoolean("is_fast", true);

        // On a tablet the new screen replaces this dialog, which is then dismissed. On a phone
        // MainActivity shows it in place, and the cast assumes the host activity is MainActivity.
        if (DisplayUtils.isTablet()) {
            DialogFragment newFragment = new NewAccountFragment();
            newFragment.setArguments(args);
            newFragment.show(getFragmentManager(), null);
            dismiss();
        } else {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showFragment(new NewAccountFragment(), args);
        }
    }

    @Override
    public void onClick(View view) {
        // Action codes follow openAccount: 2 marks a demo account and 1 an existing one.
        switch (view.getId()) {
            case R.id.open_demo_account:
                openAccount(2);
                break;
            case R.id.login_exist_account:
                openAccount(1);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Tablets get the wide layout. The other methods look up views by id with null checks, so
        // both layouts can hold different subsets of the views.
        if (DisplayUtils.isTablet()) {
            return inflater.inflate(R.layout.fragment_account_type_wide,
                    container, false);
        } else {
            return inflater.inflate(R.layout.fragment_account_type,
                    container, false);
        }
    }

    @Override
    protected void onDismissRequested() {
    }

    @Override
    public void onGlobalLayout() {
        try {
            // The listener is removed first so that changing the logo's visibility, which starts
            // another layout pass, does not run this method again.
            removeLayoutListener();
        } catch (NullPointerException e) {
        } catch (IllegalStateException e) {
        }

        try {
            Drawable dr = getResources().getDrawable(R.drawable.ic_logo_small_version);

            View v = getView();
            if (v == null) {
                return;
            }

            View logoImage = v.findViewById(R.id.logo);

            // The logo is hidden when its measured slot is shorter than the drawable's natural
            // height. For example, a 90 px slot against a 120 px drawable gives GONE.
            if (logoImage.getMeasuredHeight() < dr.getIntrinsicHeight()) {
                logoImage.setVisibility(View.GONE);
            } else {
                logoImage.setVisibility(View.VISIBLE);
            }
        }
        catch (NullPointerException e) {
            // Desired view doesn't exist.
        } catch (IllegalStateException e) {
            // Desired view doesn't exist.
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitleResource(R.string.new_account);
        updateMainActivity();

        setCancelableOnTouch(true); // This is new account form.


        Activity activity = getActivity();
        // Only phones are locked to portrait; tablets keep their current orientation.
        if (!DisplayUtils.isTablet() && activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        TerminalPublisher terminal = Terminal.getInstance();
        if (terminal == null) {
            return;
        }

        // Both codes lead to the same description refresh. When no terminal instance exists,
        // nothing is subscribed.
        terminal.subscribe((short) 100, terminalListener);
        terminal.subscribe((short) 32760, terminalListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        TerminalPublisher terminal = Terminal.getInstance();
        if (terminal == null) {
            return;
        }

        // Mirrors onStart with the same codes and listener, so events stop while the fragment is
        // stopped.
        terminal.unsubscribe((short) 100, terminalListener);
        terminal.unsubscribe((short) 32760, terminalListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the text once at creation; later updates come from terminal events.
        updateDescription();

        View btn = view.findViewById(R.id.open_demo_account);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = view.findViewById(R.id.login_exist_account);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        if (!DisplayUtils.isTablet()) {
            // The layout listener is added only on phones, matching the phone-only orientation
            // lock.
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    public void openAccount(int action){
        Bundle args = new Bundle();
        // Action 2 opens a demo account, 1 logs in with an existing one.
        args.putBoolean("is_demo", (action == 2));
        // The tablet path needs a fragment manager, and dismiss closes this dialog. On a phone
        // nothing happens unless the host is a MainActivity.
        if (DisplayUtils.isTablet()) {
            DialogFragment newFragment = new ServerListFragment();
            newFragment.setArguments(args);
            newFragment.show(getFragmentManager(), null);
            dismiss();
        } else {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.showFragment(new ServerListFragment(), args);
            }
        }
    }
}
