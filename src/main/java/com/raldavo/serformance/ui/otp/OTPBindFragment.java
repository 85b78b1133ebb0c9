/*
 * Provides a form for binding or unbinding an account login to OTP on a chosen server. The form's
 * login, password, bind checkbox and server come from the fragment arguments when they are
 * non-empty, or otherwise from the terminal's current account. Choosing a server saves the form
 * into a bundle and pushes a server list. The menu action validates the form and subscribes
 * operationListener to event 7001 before sending the request, then shows a progress dialog. The
 * listener replaces that dialog with a success or error view, and bindInProgress gates both the
 * listener and the menu item.
 */
package com.raldavo.serformance.ui.otp;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalAccounts;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ServerErrorStrings;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.ui.accounts.ServerListFragment;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.widgets.BaseDialog;
import com.raldavo.terr.Api;

public class OTPBindFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Each show method calls reset before setting its own content, so one dialog instance can move
	 * from progress to success or error without leftover icon, message or progress.
	 */
	public static class BindDialog extends BaseDialog
	{
		public void showErrorDialog(String title, String message, String btnText, View.OnClickListener handler) {
			reset();
			setTitleText(title);
			setMessage(message);
			setIconResource(R.drawable.dialog_error);
			setButton(btnText, handler);
			refreshContent();
		}
		public void showProgressDialog(String title, String btnText, View.OnClickListener handler) {
			reset();
			setTitleText(title);
			showProgress();
			setButton(btnText, handler);
			refreshContent();
		}
		public void showSuccessDialog(String title, String btnText, View.OnClickListener handler) {
			reset();
			setTitleText(title);
			setIconResource(R.drawable.dialog_ok);
			setButton(btnText, handler);
			refreshContent();
		}
	}

	/**
	 * Set only after a request is sent, and cleared by the result event, the cancel button or a
	 * failed send; while true the menu item is disabled and result dialogs may be shown.
	 */
	private boolean bindInProgress;
	private final BindDialog dialog = new BindDialog();
	/**
	 * Chosen server; its hash is required before a request can be sent, and it is cleared in
	 * onFragmentShown.
	 */
	private ServerRecord server;

	/**
	 * Does nothing unless a terminal instance exists; otherwise it closes the dialog, cancels the
	 * request, clears the flag and re-enables the menu and inputs.
	 */
	private final View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			TerminalAccounts terminal = Terminal.getInstance();
			if (terminal != null) {
				dialog.dismiss();
				terminal.accountsOTPBindCancel();
				bindInProgress = false;
				Activity activity = getActivity();
				if (activity != null)
					activity.invalidateOptionsMenu();
				setInputsEnabled(true);
			}
		}
	};

	private final View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			dialog.dismiss();
		}
	};

	/**
	 * Message 0 is success; any other value is an error code looked up in ServerErrorStrings.
	 */
	private final TerminalEventListener operationListener = new TerminalEventListener() {
		@Override
		public void onEvent(int message, int field, Object data) {
			Activity activity = getActivity();
			if (activity != null && bindInProgress) {
				if (message == 0) {
					// Success
					long login = 0L;
					boolean binding = true;
					// With no view, login stays 0 and binding stays true, so the success text is
					// formatted with login 0 and the bind wording.
					if (getView() != null) {
						binding = ((CheckBox) activity.findViewById(R.id.check)).isChecked();
						
						TextView textLogin = activity.findViewById(R.id.login);
						if (textLogin != null)
							login = Long.parseLong(textLogin.getText().toString());
					}
					
				    dialog.showSuccessDialog(String.format(getString(binding ? R.string.otp_bind_success :
				    	R.string.otp_unbind_success), login), getString(R.string.ok), dismissListener);
				    // Tracking runs only when a terminal instance exists, with the bind or unbind
				    // call chosen by the checkbox.
				    TerminalAccounts tt = Terminal.getInstance();
				    if (tt != null) {
				    	if (binding)
				    		Api.trackOtpLink();
				    	else
				    		Api.trackOtpUnlink();
				    }
				}
				else {
					int msgId = ServerErrorStrings.getMessageId(message);
					// Codes without a string resource are shown as the raw number, e.g. code 1234
					// gives the message "(1234)".
					String msg = (msgId > 0 ? getString(msgId) : String.valueOf(message));
					dialog.showErrorDialog(getString(R.string.otp_operation_failed),
						"(" + msg + ")", getString(R.string.ok), dismissListener);
				}
			}
			// This reset runs even when the activity is gone or no request was in progress.
			bindInProgress = false;
			setInputsEnabled(true);
			refreshOptionsMenu();
		}
	};

	/**
	 * Writes the same keys loadFields reads. An unparsable login is stored as 0, a missing
	 * password view as null, and a missing checkbox as true.
	 */
	private void saveState(Bundle state) {
		View v = getView();
		if (state != null && v != null) {
			TextView tlogin = v.findViewById(R.id.login);
			TextView tpassword = v.findViewById(R.id.password);
			CheckBox tcheck = v.findViewById(R.id.check);

			if (tlogin != null) {
				try {
					state.putLong("Bind.Login", Long.parseLong(tlogin.getText().toString()));
				}
				catch (NumberFormatException e) {
					state.putLong("Bind.Login", 0L);
				}
			}
			if (tpassword != null)
				state.putString("Bind.Password", tpassword.getText().toString());
			else
				state.putString("Bind.Password", null);
			if (tcheck != null)
				state.putBoolean("Bind.Bind", tcheck.isChecked());
			else
				state.putBoolean("Bind.Bind", true);
		}
	}

	/**
	 * Hides the description box when login is not positive or the server or its name is missing;
	 * otherwise it fills the bind or unbind template with login and server name.
	 */
	private void updateDescription(boolean binding, long login, ServerRecord server)
	{
		View v = getView();
		if (v == null)
			return;
		
		View descriptionBox = v.findViewById(R.id.otp_description_box);
		if (descriptionBox == null)
			return;
		
		if (login <= 0L || server == null || server.name == null) {
			descriptionBox.setVisibility(View.GONE);
			return;
		}
		else
			descriptionBox.setVisibility(View.VISIBLE);

		TextView descrLabel = v.findViewById(R.id.otp_description);
		if (descrLabel != null) {
			String descr = String.format(getString(
					binding ? R.string.otp_bind_description : R.string.otp_unbind_description), login, server.name);
			descrLabel.setText(descr);
		}
	}

	/**
	 * Name and host are read from the field this.server while the null check and region use the
	 * parameter; the callers shown pass the field, so they match.
	 */
	private void updateServerView(ServerRecord server) {
		View v = getView();
		if (v == null)
			return;

        TextView serverName = v.findViewById(R.id.server_title);
        View serverHintTop = v.findViewById(R.id.choose_server_hint);
        TextView serverHintBottom = v.findViewById(R.id.server_hint);
        ImageView serverIcon = v.findViewById(R.id.server_icon);
        
        if (server != null) {
        	if (serverHintTop == null || serverName == null || serverHintBottom == null || serverIcon == null)
        		return;

        	serverHintTop.setVisibility(View.GONE);
        	serverName.setText(this.server.name);
        	serverHintBottom.setText(this.server.host);

			StringBuilder sb = FilePaths.getImagePathBuilder();
			if (sb != null) {
				// Icon path is the image directory builder with the region appended; if decoding
				// returns null the icon keeps its previous image and visibility.
				Bitmap bmp = BitmapFactory.decodeFile(sb.append(server.region).toString());
				if (bmp != null) {
					serverIcon.setImageBitmap(bmp);
					serverIcon.setVisibility(View.VISIBLE);
				}
			}
			else
				serverIcon.setVisibility(View.GONE);

        	serverName.setVisibility(View.VISIBLE);
	        serverHintBottom.setVisibility(View.VISIBLE);
        }
        else {
	        // With no server, the choose hint is shown, and the icon is hidden and reset to the
	        // default image for the next server.
	        if (serverHintTop != null)
	        	serverHintTop.setVisibility(View.VISIBLE);
	        if (serverName != null)
	        	serverName.setVisibility(View.GONE);
	        if (serverHintBottom != null)
	        	serverHintBottom.setVisibility(View.GONE);
	        if (serverIcon != null) {
	    		serverIcon.setVisibility(View.GONE);
	    		serverIcon.setImageResource(R.drawable.ic_server_default);
	        }
        }
  	}

	/**
	 * Looks the views up through the activity, so it still works from the listeners after the
	 * fragment view lookup is skipped.
	 */
	private void setInputsEnabled(boolean enabled) {
		Activity activity = getActivity();
		if (activity != null) {
			View v = activity.findViewById(R.id.choose_server);
			if (v != null)
				v.setEnabled(enabled);
			
			v = activity.findViewById(R.id.login);
			if (v != null)
				v.setEnabled(enabled);
			
			v = activity.findViewById(R.id.password);
			if (v != null)
				v.setEnabled(enabled);
			
			v = activity.findViewById(R.id.check);
			if (v != null)
				v.setEnabled(enabled);
		}
	}

	/**
	 * Non-empty arguments hold state saved by saveState before the server list was pushed, plus
	 * the server under "label"; otherwise the terminal's current account id and its server are
	 * used.
	 */
	private void loadFields()
	{
		View v = getView();
		final Bundle args = getArguments();
		if (v == null)
			return;

		long login = 0;
		String pass = "";
		boolean bind = true;
		server = null;
		if (args != null && !args.isEmpty()) {
			login = args.getLong("Bind.Login", 0L);
			pass = args.getString("Bind.Password", null);
			bind = args.getBoolean("Bind.Bind", true);
			server = (ServerRecord) args.getParcelable("label");
		}
		else {
			Terminal terminal = Terminal.getInstance();
			if (terminal != null) {
				login = terminal.getAccountId();
				ServerRecord sr = terminal.seversGetForAccount(login);
				server = sr;
			}
		}

		if (login > 0L)
			((TextView)v.findViewById(R.id.login)).setText(Long.toString(login));
		// Leaving the login field re-reads it and the checkbox and updates the description; an
		// empty or non-numeric login gives 0, which hides the box.
		v.findViewById(R.id.login).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && v != null) {
					long login = 0;
					boolean binding = true;
					// The bind flag comes from the checkbox.
					View root = getView();
					CheckBox check = (root == null ? null : (CheckBox) root.findViewById(R.id.check));
					if (check != null)
						binding = check.isChecked();
					try {
						login = Long.parseLong(((TextView)v).getText().toString());
					}
					catch (NumberFormatException e) {
						login = 0;
					}
					catch (NullPointerException e) {
						login = 0;
					}
					updateDescription(binding, login, server);
				}
			}
		});
		if (pass != null && !pass.isEmpty())
			((TextView)v.findViewById(R.id.password)).setText(pass);
		else
			((TextView)v.findViewById(R.id.password)).setText("");
		((CheckBox)v.findViewById(R.id.check)).setChecked(bind);

        updateServerView(server);
		updateDescription(bind, login, server);
	}

	/**
	 * Clears the arguments and the server so that a later loadFields without new arguments falls
	 * back to the terminal's account.
	 */
	@Override
	public void onFragmentShown() {
		super.onFragmentShown();
		final Bundle args = getArguments();
		if (args != null)
			args.clear();
		server = null;
	}

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		super.addMenuItems(menu, inflater);
		View v = getView();
		boolean bind = true;
		if (v != null) {
			CheckBox tcheck = v.findViewById(R.id.check);
			if (tcheck != null)
				bind = tcheck.isChecked();
		}
		// The label follows the checkbox, so addMenuItems is run again through refreshOptionsMenu
		// whenever the checkbox or progress state changes.
		MenuItem ok = menu.add(Menu.NONE, R.id.menu_account_delete, 0, bind ? R.string.otp_bind_menu : R.string.otp_unbind);
		ok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		ok.setEnabled(!bindInProgress);
	}
	
	@Override
	public void onClick(View view) {
		View v = getView();
		CheckBox tcheck = (v == null ? null : (CheckBox) v.findViewById(R.id.check));
		switch (view.getId()) {
		    // Tapping the bind row toggles the checkbox, then falls through to the checkbox case
		    // to refresh the menu label and description.
		    case R.id.bind_check:
		    	if (tcheck != null)
		    		tcheck.setChecked(!tcheck.isChecked());
		    case R.id.check:
		    	refreshOptionsMenu();
				// A login that is not a number leaves the description unchanged.
				try {
					long login = Long.parseLong(((TextView)getView().findViewById(R.id.login)).getText().toString());
			    	if (tcheck != null)
			    		updateDescription(tcheck.isChecked(), login, server);
				}
				catch (NumberFormatException e) {
				}
				catch (NullPointerException e) {
				}
			break;

		    // Saves the form so it can be restored through the arguments, and sends OTP_BIND as
		    // next.fragment with move.method 1.
		    case R.id.choose_server: {
				Bundle bundle = new Bundle();
				saveState(bundle);
				bundle.putString("next.fragment", MainScreen.OTP_BIND.name());
				bundle.putInt("move.method", 1);
                pushFragment(new ServerListFragment(), bundle);
		    }
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_otp_bind, container, false);
	}

	/**
	 * Any menu item reaches this handler. It checks the login, password and server hash, shows a
	 * toast when one is missing or invalid, and returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity activity = getActivity();
		if (activity == null)
			return false;

		byte[] accHash = (server == null ? null : server.hash);
		boolean bind = ((CheckBox) activity.findViewById(R.id.check)).isChecked();
		String pass = ((TextView)activity.findViewById(R.id.password)).getText().toString();
		long login = 0L;
		
		try {
			login = Long.parseLong(((TextView)activity.findViewById(R.id.login)).getText().toString());
		}
		catch (NumberFormatException e) {
			Toast.makeText(activity, R.string.otp_invalid_parameters, Toast.LENGTH_LONG).show();
			return false;
		}

		if (accHash == null || pass == null || pass.isEmpty() || login == 0L) {
			Toast.makeText(activity, R.string.otp_invalid_parameters, Toast.LENGTH_LONG).show();
			return false;
		}

		Terminal terminal = Terminal.getInstance();
		if (terminal == null)
			return false;
		bindInProgress = true;
		refreshOptionsMenu();
		setInputsEnabled(false);
		// The listener is subscribed before the request goes out, so a fast result is not missed;
		// if sending fails it is removed and the form is unlocked again.
		terminal.subscribe((short) 7001, operationListener);
		if (!terminal.accountsOTPBind(bind, login, pass, accHash)) {
			terminal.unsubscribe((short) 7001, operationListener);
			bindInProgress = false;
			refreshOptionsMenu();
			setInputsEnabled(true);
			return false;
		}
		dialog.show(getFragmentManager(), null);
		dialog.showProgressDialog(getString(R.string.otp_processing), getString(R.string.cancel), cancelListener);
		return true;
	}

	/**
	 * The login and password are cleared first, then loadFields refills them from the arguments or
	 * the terminal.
	 */
	@Override
	public void onStart() {
		super.onStart();

		setTitleResource(R.string.otp_title);
		Resources res = getResources();
		if (res != null)
			setSubtitle(res.getString(R.string.otp_account_bind));
		
		View v = getView();
		if (v != null) {
			TextView tlogin = v.findViewById(R.id.login);
			if (tlogin != null)
				tlogin.setText("");
			
			TextView tpassword = v.findViewById(R.id.password);
			if (tpassword != null)
				tpassword.setText("");
		}
		loadFields();
	}

	/**
	 * Unsubscribing here means a result that arrives after the fragment stops does not reach
	 * operationListener.
	 */
	@Override
	public void onStop() {
		super.onStop();
		TerminalPublisher publisher = Terminal.getInstance();
		if (publisher != null)
			publisher.unsubscribe((short) 7001, operationListener);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		if (v != null) {
	        v.findViewById(R.id.choose_server).setOnClickListener(this);
	        v.findViewById(R.id.bind_check).setOnClickListener(this);
			v.findViewById(R.id.check).setOnClickListener(this);
		}
	}
}
