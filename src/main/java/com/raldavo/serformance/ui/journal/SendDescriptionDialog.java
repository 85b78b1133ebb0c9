/*
 * Collects a free-text problem description and sends it through the system share chooser as an
 * ACTION_SEND intent to a fixed feedback address, with account and device details and an optional
 * attached file. Callers configure it before its view exists: onViewCreated and addMenuItems read
 * the minimum length, and onViewCreated reads the hint. On tablets a wide layout with its own send
 * and back buttons is used, while on phones sending goes through an options menu item. When a
 * minimum length is set, onTextChanged keeps sendEnabled current and pushes it to the button or
 * the menu. sendEmail builds the intent, lets attachFile add the file, and closes the screen once
 * the chooser starts.
 */
package com.raldavo.serformance.ui.journal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.view.Window;
import android.widget.EditText;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.ExceptionHandler;
import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.tools.FileUriHelper;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.AccountRecord;
import com.raldavo.serformance.ui.common.BaseDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SendDescriptionDialog extends BaseDialogFragment implements View.OnClickListener, TextWatcher {
	/**
	 * The subject is this prefix, then the current account id, a dash and the server name; it is
	 * public so a caller can replace it before sending.
	 */
	public String subjectPrefix = "Feedback from MetaTrader 4 Android ";

	private String attachmentPath = null;
	private EditText descriptionEdit;
	/**
	 * -1 means no minimum: the text listener is never registered and the send controls are never
	 * disabled.
	 */
	private int minLength = -1;
	private String hintText = null;


	private View sendButton = null;
	/**
	 * Starts false, so with a minimum set the menu item stays disabled until onTextChanged first
	 * finds enough text.
	 */
	boolean sendEnabled = false;

	/**
	 * Adds EXTRA_STREAM to the intent, or leaves it out whenever the path is unset, the root path
	 * is unknown or the copy fails; in none of these cases is the send stopped.
	 */
	private void attachFile(Intent intent, Activity activity) {
		if (attachmentPath == null)
			return;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentPath)));
			return;
		}

		// Prepare file to share on Android 24+
		String filePath = attachmentPath;
		StringBuilder path = FilePaths.getRootPath();
		// With no root path known, the intent goes out with no attachment.
		if (path == null)
			return;
		String journalPath = path.toString();
		// Files under the root path are moved into the cache dir with the same relative path. For
		// example, root "/r" and "/r/logs/a.log" give "<cache>/logs/a.log". Any other file is
		// copied into the cache dir under its own name.
		if (filePath.startsWith(journalPath)) {
			filePath = filePath.substring(journalPath.length());
			filePath = activity.getCacheDir().getAbsolutePath() + filePath;
		} else {
			filePath = activity.getCacheDir().getAbsolutePath() + File.separator + new File(filePath).getName();
		}
		File destFile = new File(filePath);


		try {
			// mkdirs creates the parent folders but also a folder at the target path itself;
			// delete removes that empty folder, or an older copy, so the stream can create a plain
			// file there.
			destFile.mkdirs();
			destFile.delete();
			try (FileOutputStream fos = new FileOutputStream(destFile);
				 FileInputStream fis = new FileInputStream(attachmentPath)) {

				int read;
				byte[] buffer = new byte[1024];
				// Copies in 1 KB chunks until read returns -1 at end of file.
				while ((read = fis.read(buffer)) > 0)
					fos.write(buffer, 0, read);
			}
		} catch (IOException e) {
			// A failed copy is dropped silently and the mail is sent without the file.
			return;
		}

		// The copy is exposed as a content URI under the app's authority; the chooser intent later
		// grants the receiving app access to it.
		Uri fileUri = FileUriHelper.getFileUri(activity, "com.raldavo.serformance", destFile);
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
	}

	/**
	 * Returns true only when the chooser was started; a missing activity, edit field or terminal
	 * instance, or no app to handle the intent, gives false and leaves the dialog open.
	 */
	private boolean sendEmail() {
		Activity activity = getActivity();
		if (activity == null)
			return false;

		if (descriptionEdit == null)
			return false;

		Resources res = activity.getResources();

		Terminal mtTerminal = Terminal.getInstance();
		if (mtTerminal == null)
			return false;

		// The stored token, if any, is added to the body as an extra identification line.
		String gcmToken = Settings.getString("GCM.UID", null);

		AccountRecord account = mtTerminal.accountsGet(mtTerminal.getAccountId());
		String subject = subjectPrefix + mtTerminal.getAccountId() + "-" + mtTerminal.getServerName();

		StringBuilder text = new StringBuilder(res.getString(R.string.problem_description)).append(":");
		text.append("\n\n\n");

		if (!TextUtils.isEmpty(descriptionEdit.getText())) {
			text.append(descriptionEdit.getText());
			text.append("\n\n");
		}

		// The login, server, app build and device lines appear only when the current account
		// record is found; otherwise the body holds just the heading and the description.
		if (account != null) {

			text.append(account.login).append(",\n");
			text.append(mtTerminal.getAccountId()).append(", ").append(mtTerminal.getServerName());

			if (gcmToken != null)
				text.append(",\n").append("").append("MQ ID: ").append(gcmToken);

			text.append(",").append("\n")
					.append("MetaTrader 4")
					.append(" build ").append(ExceptionHandler.getVersionCode()).append(",\n")
					.append(Build.BRAND).append(" ")
					.append(Build.DEVICE).append(" (")
					.append(Build.DISPLAY).append(") ")
					.append(Build.VERSION.RELEASE)
					.append("(").append(Build.VERSION.CODENAME).append(")")
					.append(" ").append(Build.VERSION.SDK_INT).append("SDK");

		}


		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
				"feedback@vendor.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		attachFile(intent, activity);

		Journal.flush();

		try {
			int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
			intent.addFlags(flags);

			String title = null;
			// getString can throw when the fragment is no longer attached; the chooser then gets
			// an empty title instead of failing.
			try {
				title = getString(R.string.problem_description);
			} catch (Resources.NotFoundException | NullPointerException | IllegalStateException ignore) {

			}
			if (title == null)
				title = "";

			Intent shareIntent = Intent.createChooser(intent, title);
			// The grants are set on the chooser intent so the app picked from it can open the
			// content URI put in EXTRA_STREAM.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivity(shareIntent);

			// On tablets the dialog is closed; on phones the screen steps back and the menu is
			// rebuilt.
			if (DisplayUtils.isTablet()) {
				dismiss();
			} else {
				handleBack();
				refreshOptionsMenu();
			}
			return true;

		} catch (android.content.ActivityNotFoundException ignore) {
			// Reached when no installed app can handle the send intent; this is only logged to the
			// journal.
			Journal.add("Android", "Don't have email account");
		}
		return false;
	}

	/**
	 * Must be called before the view is created, because onViewCreated decides from it whether to
	 * watch the text.
	 */
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	@Override
	protected void onDismissRequested() {
		dismiss();
	}

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(Menu.NONE, R.id.description_done, Menu.NONE, R.string.button_done);
		item.setIcon(R.drawable.ic_send_mail);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Rebuilt on each refreshOptionsMenu call, so the item follows the latest sendEnabled
		// value.
		if (minLength != -1)
			item.setEnabled(sendEnabled);
		super.addMenuItems(menu, inflater);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onClick(View v) {
		// The result of sendEmail is ignored here; on failure the dialog just stays open.
		switch (v.getId()) {
			case R.id.back_button:
				dismiss();
				break;

			case R.id.button_send_description:
				sendEmail();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Drops the title bar and uses a transparent window background so the inflated layout
		// draws the whole dialog.
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = dialog.getWindow();
			if (window != null)
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		boolean tabletMode = DisplayUtils.isTablet();
		return inflater.inflate(tabletMode ? R.layout.fragment_send_description_wide : R.layout.fragment_send_description, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.description_done:
				// The menu event counts as handled only if sending actually started.
				return sendEmail();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		updateMainActivity();
		setTitleResource(R.string.problem_description);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Registered only when a minimum is set. With a minimum of 10, nine characters disable
		// send and the tenth enables it; on tablets the button changes directly, while on phones
		// the menu is rebuilt.
		sendEnabled = descriptionEdit.getText().length() >= minLength;
		if (DisplayUtils.isTablet())
			sendButton.setEnabled(sendEnabled);
		else
			refreshOptionsMenu();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		descriptionEdit = view.findViewById(R.id.problem_description);

		// The hint set through setHintText is applied only if it was set before the view was
		// created.
		if (hintText != null)
			descriptionEdit.setHint(hintText);

		if (DisplayUtils.isTablet()) {
			sendButton = view.findViewById(R.id.button_send_description);
			if (sendButton != null) {
				sendButton.setOnClickListener(this);
				// The tablet send button starts disabled when a minimum length applies.
				if (minLength != -1)
					sendButton.setEnabled(false);
			}

			View backButton = view.findViewById(R.id.back_button);
			if (backButton != null)
				backButton.setOnClickListener(this);
		}

		if (minLength != -1)
			descriptionEdit.addTextChangedListener(this);
	}

	public void setHintText(String hintText) {
		this.hintText = hintText;
	}

	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}
}
