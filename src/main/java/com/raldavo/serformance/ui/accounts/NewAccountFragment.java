/*
 * Asks DemoAccountManager for a demo account and shows the request's progress and its result.
 * onStart subscribes an event listener, starts the allocation and refreshes the form; onStop
 * unsubscribes. Each event copies the manager's result into demoResult once, then calls
 * refreshState. refreshState turns the manager's last result code into a status line or the
 * account details, and refreshes the account info and the menu. The ready button connects with the
 * new login, copy puts the details on the clipboard, and cancel stops the allocation; both ready
 * and cancel switch to the quotes screen.
 */
package com.raldavo.serformance.ui.accounts;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.notification.NotificationHelper;
import com.raldavo.serformance.terminal.DemoAccountManager;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalNetwork;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.DemoResultRecord;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.terr.Api;

public class NewAccountFragment extends BaseDialogFragment
	implements View.OnClickListener
{
	/**
	 * Taken from the manager on the first event that finds it null, and kept after that; copy
	 * needs it to be non-null.
	 */
	private DemoResultRecord demoResult = null;
	/**
	 * Set only in refreshState, when the code is 2 and a result exists; copy needs it as well.
	 */
	private ServerRecord server = null;

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater)
	{
		Activity activity = getActivity();
		if(activity == null)
			return;
		Resources res = activity.getResources();
		if(res == null)
			return;

		MenuItem copy = menu.add(0, R.id.menu_copy, 0, R.string.copy_to_clipboard);
		if(copy != null)
		{
			copy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			copy.setIcon(R.drawable.ic_copy);
			// The copy item stays disabled until a demo result has arrived.
			copy.setEnabled(demoResult != null);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Only non-tablet layouts ask for the options menu.
		if(!DisplayUtils.isTablet())
			setHasOptionsMenu(true);
	}

	@Override
	protected void onDismissRequested()
	{
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.cancel_button:
			handleAction(ACT_CANCEL);
			break;
		case R.id.ready_button:
			handleAction(ACT_READY);
			break;
		// The menu id is also accepted as a view click, and it leads to the same copy action.
		case R.id.menu_copy:
		case R.id.copy_button:
			handleAction(ACT_COPY);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(DisplayUtils.isTablet())
			return inflater.inflate(R.layout.fragment_new_account_wide, container, false);
		return inflater.inflate(R.layout.fragment_new_account, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.menu_copy:
			handleAction(ACT_COPY);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		updateAppBar();
		setTitleResource(R.string.open_demo_account_title);
		setSubtitleResource(R.string.demo_account_request);

		TerminalPublisher events = Terminal.getInstance();
		DemoAccountManager manager = DemoAccountManager.getInstance();

        if(events != null && manager != null)
        {
	        // subscribe to demo account allocation events
	        events.subscribe((short) 32758, terminalListener);
	        // Each start begins a new allocation and refreshes at once, so the form shows the
	        // current code before any event arrives.
	        manager.allocateOnServer();
	        refreshState();
        }
	}
	@Override
	public void onStop()
	{
		super.onStop();
		TerminalPublisher events = Terminal.getInstance();
		if(events == null)
			return;

        // Matches the subscribe in onStart, so the listener is not called while the fragment is
        // stopped.
        events.unsubscribe((short) 32758, terminalListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Fills in the name, type and deposit from the manager before any event.
		refreshAccountInfo();

		View button = view.findViewById(R.id.cancel_button);
		if(button != null)
			button.setOnClickListener(this);
		button = view.findViewById(R.id.ready_button);
		if(button != null)
			button.setOnClickListener(this);
		button = view.findViewById(R.id.copy_button);
		if(button != null)
			button.setOnClickListener(this);
	}

	private void bindServerInfo(View view, ServerRecord server)
	{
		if(server == null || view == null)
			return;

        TextView text = view.findViewById(R.id.server_name);
        if(text != null)
        	text.setText(server.name);
        text = view.findViewById(R.id.server_title);
        if(text != null)
        	text.setText(server.company);
        ImageView icon = view.findViewById(R.id.icon);
        Api.setServerIcon(icon, server, false);
	}

	void handleAction(int action)
	{
		Activity activity = getActivity();

		switch(action)
		{
		case ACT_READY:
		{
			TerminalNetwork network = Terminal.getInstance();
			if(network != null)
			{
				// Uses demoResult.login directly, so this path depends on a result having arrived.
				network.connect(demoResult.login);
			}
			// The quotes screen opens and the fragment is dismissed only inside MainActivity.
			if(activity != null && activity instanceof MainActivity)
			{
				((MainActivity)activity).openDialog(MainScreen.QUOTES, null);
				dismiss();
			}
			break;
		}
		case ACT_COPY:
			// Both demoResult and server must be present; server is set only in the code 2 branch
			// of refreshState.
			if(demoResult == null || server == null)
				break;
			getArguments();
			String serverName = server.name;
			String companyName = server.company;
			long login = demoResult.login;
			String password = demoResult.password;
			String ipassword = demoResult.investorPassword;
			// Each line ends in CRLF, for example "Server: A\r\nCompany: B\r\nLogin: 123\r\n",
			// followed by the password and investor lines.
			String text = "Server: " + serverName + "\r\nCompany: " + companyName + "\r\nLogin: " + login + "\r\nPassword: " + password + "\r\nInvestor: " + ipassword + "\r\n";
			ValueFormatter.copyToClipboard(getActivity(), text);
			if(activity != null)
			{
				Toast toast = Toast.makeText(getActivity(), R.string.account_info_was_copied, Toast.LENGTH_LONG);
				if(toast != null)
					toast.show();
			}
			break;
		case ACT_CANCEL:
			// The status changes and the spinner hides before the manager cancels.
			showErrorStatus(R.string.allocation_terminated);
			DemoAccountManager manager = DemoAccountManager.getInstance();
			if(manager != null)
				manager.cancelAllocation();
			if(activity instanceof MainActivity)
			{
				((MainActivity)activity).openDialog(MainScreen.QUOTES, null);
				dismiss();
			}
			break;
		}
	}

	private void refreshState()
	{
		DemoAccountManager manager = DemoAccountManager.getInstance();
		if(manager == null)
			return;
		Resources res = getResources();

		ServerRecord server = manager.getCurrentServer();
		int code = manager.getLastResultCode();
		// Code 2 shows the account when a result is held; 1 and -1 show the allocating message; 3
		// shows an error and a notification; 0 shows the server being connected to. Any other code
		// leaves the status alone, and every call then refreshes the info and the menu.
		switch(code)
		{
		case 2:
			if(demoResult != null)
			{
				// Sets the field; the local server above belongs only to the code 0 branch.
				this.server = manager.getCurrentServer();
				showDemoAccount(code, demoResult.login, demoResult.password, demoResult.investorPassword);
			}
			break;
		case 1:
			showStatusRes(R.string.allocating_account);
			break;
		case -1:
			showStatusRes(R.string.allocating_account);
			break;
		case 3:
			// With code 3 and a state other than IDLE, nothing changes.
			if(manager.getState() == DemoAccountManager.AllocState.IDLE)
			{
				NotificationHelper.showNotification(3, getActivity());
				showErrorStatus(R.string.cant_alloc_demo);
			}
			break;
		case 0:
			if(res != null && server != null)
				showStatusText(res.getString(R.string.connecting_to, server.name));
			break;
		}
		refreshAccountInfo();
		refreshOptionsMenu();
	}

	private void refreshAccountInfo()
	{
		DemoAccountManager manager = DemoAccountManager.getInstance();
		if(manager == null)
			return;

		String name = manager.getUserName();
		String type = manager.getServerLabel();
		int leverage = manager.getLeverage();
		int deposit = manager.getAmount();
		ServerRecord server = manager.getCurrentServer();

		View view = getView();
		if(view == null)
			return;

		bindServerInfo(view, server);
		TextView text = view.findViewById(R.id.name);
		if(text != null)
			text.setText(name);
		text = view.findViewById(R.id.account_type);
		// For example, a label "X" with leverage 100 is shown as "X (1:100)".
		if(text != null)
			text.setText(type + " (1:" + leverage + ")");
		text = view.findViewById(R.id.deposit);
		if(text != null)
			text.setText(Integer.toString(deposit));
	}

    /**
     * Marks the first-run setting false only when the view exists, because of the early return.
     */
    public void showDemoAccount(int code, long login, String password, String ipassword)
    {
    	setFormVisibility(code);
		View view = getView();
		if(view == null)
			return;
		TextView text = view.findViewById(R.id.login);
		if(text != null)
			text.setText(Long.toString(login));
		text = view.findViewById(R.id.password);
		if(text != null)
			text.setText(password);
		text = view.findViewById(R.id.investor_password);
		if(text != null)
			text.setText(ipassword);

		Button copyButton = view.findViewById(R.id.menu_copy);
		if(copyButton != null)
            copyButton.setVisibility(View.VISIBLE);
        Button cancelButton = view.findViewById(R.id.cancel_button);
		if(cancelButton != null)
	        cancelButton.setVisibility(View.GONE);

		Settings.putBoolean("Registration.FirstRun", false);
    }

	/**
	 * Differs from showStatusRes only in also hiding the spinner.
	 */
	public void showErrorStatus(int resId)
	{
		View view = getView();
		if(view == null)
			return;

		TextView error = view.findViewById(R.id.connection_status);
		if(error != null)
			error.setText(resId);

		View spinner = view.findViewById(R.id.progress_spinner);
		if(spinner != null)
			spinner.setVisibility(View.GONE);
	}

	public void showStatusRes(int resId)
	{
		View view = getView();
		if(view == null)
			return;

		TextView error = view.findViewById(R.id.connection_status);
		if(error != null)
			error.setText(resId);
	}

	public void showStatusText(CharSequence text)
	{
		View view = getView();
		if(view == null)
			return;

		TextView error = view.findViewById(R.id.connection_status);
		if(error != null)
			error.setText(text);
	}

	/**
	 * For code 2, the credential rows, the ready and copy buttons and the divider are shown, and
	 * the progress row is hidden. Any other code reverses this.
	 */
	private void setFormVisibility(int code)
	{
		View view = getView();
		if(view == null)
			return;

		int visibleIfAllocated = code == 2 ? View.VISIBLE : View.GONE;
		int visibleIfNotAllocated = code == 2 ? View.GONE : View.VISIBLE;

		View row = view.findViewById(R.id.login_row);
		if(row != null)
			row.setVisibility(visibleIfAllocated);
		row = view.findViewById(R.id.master_password_row);
		if(row != null)
			row.setVisibility(visibleIfAllocated);
		row = view.findViewById(R.id.investor_password_row);
		if(row != null)
			row.setVisibility(visibleIfAllocated);

		row = view.findViewById(R.id.progress_row);
		if(row != null)
			row.setVisibility(visibleIfNotAllocated);
		View button = view.findViewById(R.id.ready_button);
		if(button != null)
		{
			button.setEnabled(true);
			button.setVisibility(visibleIfAllocated);
		}
		button = view.findViewById(R.id.copy_button);
		if(button != null)
		{
			button.setEnabled(true);
			button.setVisibility(visibleIfAllocated);
		}

		row = view.findViewById(R.id.divider);
		if(row != null)
			row.setVisibility(visibleIfAllocated);
	}

	private static final int ACT_READY = 0;
	private static final int ACT_CANCEL = 1;
	private static final int ACT_COPY = 3;
	/**
	 * Ignores the event's arguments; every event leads to a full refreshState.
	 */
	private final TerminalEventListener terminalListener = new TerminalEventListener()
	{
        @Override
        public void onEvent(int e, int code, Object o)
        {
        	DemoAccountManager manager = DemoAccountManager.getInstance();
        	if(manager == null)
        		return;
        	if(demoResult == null)
        		demoResult = manager.getDemoResult();
        	refreshState();
        }

	};
}
