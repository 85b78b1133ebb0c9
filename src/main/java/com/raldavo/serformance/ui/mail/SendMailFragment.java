/*
 * Composes and sends a mail message, which may be a reply to the message whose id arrives as the
 * ParentId argument. onCreateView loads that message; onViewCreated wires the subject and body
 * fields to this fragment's text watcher, fills the recipient spinner from the terminal's address
 * list, and for a reply locks the recipient and prefills a Re subject. The send item is enabled
 * only while both fields hold text; sending turns both fields into MQString, hands them to the
 * terminal, and leaves the screen if the send succeeds.
 */
package com.raldavo.serformance.ui.mail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalMail;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.MailAddress;
import com.raldavo.serformance.types.MailMessage;
import com.raldavo.serformance.ui.common.BaseFragment;

/**
 * Implements TextWatcher only to re-evaluate the send item after each edit.
 */
public class SendMailFragment extends BaseFragment implements TextWatcher {
	/**
	 * Stays 0 when no ParentId argument is given.
	 */
	private long parentId = 0;
	private EditText subjectEdit = null;
	private EditText bodyEdit = null;
    /**
     * Stays null when there is no terminal; the recipient lock and the subject prefill are skipped
     * while it is null.
     */
    private com.raldavo.serformance.types.MailMessage originalMessage;

	/**
	 * Converts line endings before wrapping, so "a\nb" becomes "a\r\nb"; returns null for a
	 * missing field or missing text.
	 */
	private MQString toMQString(EditText edit) {
		if (edit == null) {
			return null;
		}

		Editable editable = edit.getText();

		if (editable == null) {
			return null;
		}

		MQString mqString = new MQString();
		mqString.addString(editable.toString().replace("\n", "\r\n"));

		return mqString;
	}

    /**
     * Checks the body before the subject; an empty field gets focus and the method returns false.
     * Otherwise it returns true even when there is no terminal or address or the terminal rejects
     * the mail; only a successful mailSend leaves the screen, to the chart on tablets and back on
     * phones.
     */
    private boolean sendMail() {
	    View view = getView();

	    if (null == view) {
	        return false;
        }

	    final MetaTraderSpinner addressSpinner = view.findViewById(R.id.param_send_to);

        if ((null == subjectEdit) || (null == bodyEdit) || (null == addressSpinner)) {
            return false;
        }

        final MQString bodyMQString = toMQString(bodyEdit);
        final MQString subjectMQString = toMQString(subjectEdit);

        if (TextUtils.isEmpty(bodyMQString)) {
            bodyEdit.requestFocus();
            bodyMQString.release();
            subjectMQString.release();
            return false;
        }

        if (TextUtils.isEmpty(subjectMQString)) {
            subjectEdit.requestFocus();
            bodyMQString.release();
            subjectMQString.release();
            return false;
        }

        final MailAddress address = (MailAddress) addressSpinner.getSelectedItem();
        final TerminalMail terminal = Terminal.getInstance();

        if ((terminal != null) && (address != null)) {
            if (terminal.mailSend(address.id, subjectMQString, bodyMQString.toString(), null, 0)) {
                if (DisplayUtils.isTablet()) {
                    openScreen(MainScreen.CHART);
                } else {
                    handleBack();
                }
            }
        }

        // Both strings are released on this path too, whether or not the send succeeded.
        bodyMQString.release();
        subjectMQString.release();

	    return true;
    }

    /**
     * The count is taken at construction and on notifyDataSetChanged, while each address is read
     * live from the terminal by index; item ids are just positions.
     */
    private class AddressAdapter extends BaseAdapter {
		final Context context;
		private int count = 0;

		public AddressAdapter(Context context) {

			super();

			TerminalMail terminal = Terminal.getInstance();

			this.context = context;
			final int total = ((terminal != null) ? terminal.mailAddressTotal() : 0);

			count = total;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = inflater.inflate(R.layout.record_param_spinner_dropdown, parent, false);
			}

			TextView title = view.findViewById(R.id.param_title);

			if (title != null) {
				// The drop-down rows show only the address name; the closed spinner view below
				// also shows a hint.
				MailAddress address = (MailAddress) getItem(position);
				title.setText((address == null) ? null : address.name);
			}

			return view;
		}

		@Override
		public Object getItem(int position) {
			TerminalMail terminal = Terminal.getInstance();

			MailAddress address = null;

			if (null != terminal) {
				address = terminal.mailAddressGet(position);
			}

			return address;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = inflater.inflate(R.layout.record_param_spinner, parent, false);
			}

			// Param hint
			TextView hint = view.findViewById(R.id.param_hint);

            if (hint != null) {
				hint.setText(R.string.mail_send_to_hint);
			}

			// Param title
			TextView title = view.findViewById(R.id.param_title);

			if (title != null) {
				MailAddress address = (MailAddress) getItem(position);
				title.setText((address == null) ? null : address.name);
			}

			return view;
		}

		@Override
		public void notifyDataSetChanged() {
	        TerminalMail terminal = Terminal.getInstance();
	        count = (terminal == null) ? 0 : terminal.mailAddressTotal();
			super.notifyDataSetChanged();
		}
	}

    /**
     * Selects and locks the first address whose id equals the original message's fromUser. If none
     * matches, it tries the original's time field instead. With no match the spinner stays enabled
     * at its default selection.
     */
    private void selectRecipient(MetaTraderSpinner addressSpinner, AddressAdapter addressAdapter) {
        if (originalMessage == null) {
            return;
        }

        for (int i = 0; i < addressAdapter.getCount(); i++) {
            MailAddress ma = (MailAddress) addressAdapter.getItem(i);

            if ((ma != null) && (ma.id == originalMessage.fromUser)) {
                addressSpinner.setSelection(i);
                addressSpinner.setEnabled(false);
                return;
            }
        }

        //  Second check, if recipient did not found
        for (int i = 0; i < addressAdapter.getCount(); i++) {
            MailAddress ma = (MailAddress) addressAdapter.getItem(i);

            if ((ma != null) && (ma.id == originalMessage.time)) {
                addressSpinner.setSelection(i);
                addressSpinner.setEnabled(false);
                return;
            }
        }
    }

    /**
     * The send item's enabled state is computed in addMenuItems, so rebuilding the menu is what
     * updates it.
     */
    private void updateSendState() {
        refreshOptionsMenu();
    }

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		super.addMenuItems(menu, inflater);

		MenuItem item = menu.add(Menu.NONE,
				R.id.menu_mail_send,
				Menu.NONE,
				R.string.mail_send);

		item.setIcon(R.drawable.ic_send_mail);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		boolean enabled = false;

		if ((bodyEdit != null) && (subjectEdit != null)) {
			Editable bodyEditable = bodyEdit.getText();
			Editable subjectEditable = subjectEdit.getText();

			// Any single character in each field enables sending, whitespace included.
			enabled = (bodyEditable != null) &&
					(bodyEditable.length() > 0) &&
					(subjectEditable != null) &&
					(subjectEditable.length() > 0);
		}

		item.setEnabled(enabled);
	}

	@Override
	public void afterTextChanged(Editable editable) {
        updateSendState();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    // Only phones request an options menu here; on tablets onViewCreated calls updateSendState
	    // directly.
	    if (!DisplayUtils.isTablet()) {
	        setHasOptionsMenu(true);
        }

		Bundle args = getArguments();

		if (null != args) {
			parentId = args.getLong("ParentId", 0);
        }

		final TerminalMail terminal = Terminal.getInstance();

        if (null != terminal) {
            // Loaded before inflation so that onViewCreated can use it for the recipient and the
            // subject prefill.
            originalMessage = terminal.mailGetById(parentId);
        }

		return inflater.inflate(R.layout.fragment_send_mail, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_mail_send) {
            return sendMail();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

        updateMainActivity();

		setTitleResource(R.string.menu_mail);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Activity activity = getActivity();
        AddressAdapter addressAdapter = new AddressAdapter(activity);
        MetaTraderSpinner addressSpinner = view.findViewById(R.id.param_send_to);

        bodyEdit = view.findViewById(R.id.param_text);
        subjectEdit = view.findViewById(R.id.param_subject);

        if (null != subjectEdit) {
            subjectEdit.addTextChangedListener(this);
        }

        if (null != bodyEdit) {
            bodyEdit.addTextChangedListener(this);
        }

        if (null != addressSpinner) {
            addressSpinner.setAdapter(addressAdapter);
            selectRecipient(addressSpinner, addressAdapter);
        }

        // Shadows the field but finds the same view.
        EditText subjectEdit = view.findViewById(R.id.param_subject);

        // Build the reply subject, counting replies as "Re[n]:"
        if ((subjectEdit != null) && (originalMessage != null) && (originalMessage.sender != null)) {
            // Example: "Re: Hi" becomes "Re[1]: Hi", since substring(3) keeps the space.
            if (originalMessage.sender.startsWith("Re:")) {
                subjectEdit.
                        setText("Re[1]:" +
                                originalMessage.sender.substring(3));
            } else if (originalMessage.sender.startsWith("Re[")) {
                long index = 3;
                long number = 0;

                // Reads the digits after "Re[" into a number; for "Re[2]: Hi" this gives number 2
                // and stops at index 4, on the ']'.
                while (index < originalMessage.sender.length()) {
                    if (!Character.isDigit(originalMessage.sender.charAt((int) index))) {
                        break;
                    }

                    number = number * 10 + Character.getNumericValue(originalMessage.sender.charAt((int) index));
                    index++;
                }

                // Writes "Re[3]: Hi" for that example. When no ']' follows the digits, as in
                // "Re[x", the subject is left empty.
                if (index < originalMessage.sender.length() &&
                        originalMessage.sender.charAt((int) index) == ']') {
                    subjectEdit.setText("Re[" +
                            (number + 1) +
                            originalMessage.sender.substring((int) index));
                }
            } else {
                subjectEdit.setText("Re: " + originalMessage.sender);
            }
        }

        // On tablets the send item is refreshed here, since onCreateView requests the options menu
        // only on phones.
        if (DisplayUtils.isTablet()) {
            updateSendState();
        }
    }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
