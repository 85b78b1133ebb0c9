package com.raldavo.serformance.ui.widgets;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldavo.serformance.R;

/**
 * Message dialog with an optional icon, title, message, progress indicator and up to two buttons.
 * The setters may be called before the dialog is shown; they are applied when its view is created
 * and, afterwards, by refreshContent. Parts left unset are hidden.
 */
public class BaseDialog extends DialogFragment {

	private int iconRes;
	private String title;
	private String message;
	private boolean progress;
	private String buttonText;
	private View.OnClickListener buttonListener;
	private String negativeText;
	private View.OnClickListener negativeListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_base, container, false);
		apply(view);
		return view;
	}

	public void setIconResource(int resId) {
		iconRes = resId;
	}

	public void setTitleText(String text) {
		title = text;
	}

	public void setMessage(String text) {
		message = text;
	}

	public void setButton(String text, View.OnClickListener listener) {
		buttonText = text;
		buttonListener = listener;
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		negativeText = text;
		negativeListener = listener;
	}

	public void showProgress() {
		progress = true;
	}

	/**
	 * Clears every part, so the next setters start from an empty dialog.
	 */
	public void reset() {
		iconRes = 0;
		title = null;
		message = null;
		progress = false;
		buttonText = null;
		buttonListener = null;
		negativeText = null;
		negativeListener = null;
	}

	/**
	 * Shows the current parts in an already created view; before that it does nothing.
	 */
	public void refreshContent() {
		View view = getView();
		if (view != null)
			apply(view);
	}

	private void apply(View view) {
		ImageView icon = view.findViewById(R.id.icon);
		if (iconRes != 0)
			icon.setImageResource(iconRes);
		icon.setVisibility(iconRes != 0 ? View.VISIBLE : View.GONE);

		setText((TextView) view.findViewById(R.id.title), title);
		setText((TextView) view.findViewById(R.id.message), message);

		ProgressBar progressBar = view.findViewById(R.id.progress);
		progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);

		Button button = view.findViewById(R.id.button_ok);
		setText(button, buttonText);
		button.setOnClickListener(buttonListener);

		Button negative = view.findViewById(R.id.button_cancel);
		setText(negative, negativeText);
		negative.setOnClickListener(negativeListener);
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
