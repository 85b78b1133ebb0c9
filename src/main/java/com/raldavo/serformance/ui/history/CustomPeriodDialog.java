/*
 * Lets the user pick a date range with two date pickers and reports it to a PeriodListener as UTC
 * millisecond bounds. The caller passes the starting bounds as "from" and "to" arguments, and
 * onViewCreated loads them into the pickers. Each picker change checks the whole range again to
 * enable or disable the OK button. OK then computes the range once more and reports it only when
 * the start is before the end. The fragment works as a dialog or embedded in a layout, and
 * getShowsDialog picks the layout and whether the buttons dismiss it.
 */
package com.raldavo.serformance.ui.history;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.raldavo.serformance.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

public class CustomPeriodDialog extends DialogFragment implements
	View.OnClickListener, DatePicker.OnDateChangedListener
{

	public interface PeriodListener {
		public void onCustomPeriodCancelled();
		public void onCustomPeriodSelected(long from, long to);
	}

	/**
	 * Held weakly so the dialog does not keep its listener alive; once the listener has been
	 * collected, onClick does nothing.
	 */
	private WeakReference<PeriodListener> listenerRef;

	public void setListener(PeriodListener listener) {
		listenerRef = new WeakReference<PeriodListener>(listener);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs when the fragment attaches, which is after the caller's setListener when it calls
		// setListener before show, so an activity that implements PeriodListener replaces that
		// listener.
		if (activity instanceof PeriodListener) {
			listenerRef = new WeakReference<PeriodListener>((PeriodListener)activity);
		}
	}

	@Override
	public void onClick(View v) {
		View view = getView();
		PeriodListener listener = listenerRef == null ? null : listenerRef.get();
		// Without a view or a live listener neither button has any effect, and the dialog stays
		// open.
		if (view == null || listener == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.button_ok:
				// UTC is used for both ends so the bounds do not move with the device time zone;
				// milliseconds are cleared because set() with date and time fields leaves that
				// field as it was.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				calendar.set(Calendar.MILLISECOND, 0);
				DatePicker datePicker;
				long from = 0;
				long to = 0;

				datePicker = view.findViewById(R.id.date_from);
				if (datePicker != null) {
					calendar.set(
						datePicker.getYear(),
						datePicker.getMonth(),
						datePicker.getDayOfMonth(),
						0,
						0,
						0
					);
					from = calendar.getTimeInMillis();
				}

				datePicker = view.findViewById(R.id.date_to);
				if (datePicker != null) {
					// The end is the last whole second of the chosen day, so the same day in both
					// pickers is still a valid range, from 00:00:00 to 23:59:59 UTC, which is
					// 86,399,000 ms apart.
					calendar.set(
						datePicker.getYear(),
						datePicker.getMonth(),
						datePicker.getDayOfMonth(),
						23,
						59,
						59
					);
					to = calendar.getTimeInMillis();
				}

				// A zero bound means its picker was not found; a start on a later day than the end
				// is also refused, and the dialog stays open.
				if (from == 0 || to == 0 || from >= to) {
					return;
				}

				listener.onCustomPeriodSelected(from, to);

				// Only a shown dialog is dismissed; when embedded, the fragment stays in place.
				if (getShowsDialog()) {
					this.dismiss();
				}

				break;

			case R.id.button_cancel:
				listener.onCustomPeriodCancelled();

				if (getShowsDialog()) {
					this.dismiss();
				}

				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// As a dialog the title bar is removed and the dialog layout is used; the feature request
		// has to come before the dialog gets its content, which DialogFragment sets after
		// onCreateView.
		if (getShowsDialog()) {
			Dialog dialog = getDialog();
			if (dialog != null) {
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			return inflater.inflate(R.layout.fragment_custom_period_dialog, container, false);
		}
		return inflater.inflate(R.layout.fragment_custom_period, container, false);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Both pickers call this method, and it ignores the passed date: it reads both pickers
		// again and applies the same rules as onClick, so the OK button reflects the whole range.
		View root = getView();
		if (root == null) {
			return;
		}

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long from = 0;
		long to = 0;
		DatePicker datePicker;

		datePicker = root.findViewById(R.id.date_from);
		if (datePicker != null) {
			calendar.set(
				datePicker.getYear(),
				datePicker.getMonth(),
				datePicker.getDayOfMonth(),
				0,
				0,
				0
			);
			from = calendar.getTimeInMillis();
		}

		datePicker = root.findViewById(R.id.date_to);
		if (datePicker != null) {
			calendar.set(
				datePicker.getYear(),
				datePicker.getMonth(),
				datePicker.getDayOfMonth(),
				23,
				59,
				59
			);
			to = calendar.getTimeInMillis();
		}

		View ok = root.findViewById(R.id.button_ok);
		ok.setEnabled(from != 0 && to != 0 && from < to);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		final Bundle args = getArguments();

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// A missing argument defaults to 0, so that picker shows the UTC epoch day.
		calendar.setTimeInMillis(args.getLong("from", 0));
		DatePicker datePicker = rootView.findViewById(R.id.date_from);
		if (datePicker != null) {
			// init sets the date and registers this fragment for changes, so onDateChanged keeps
			// the OK button in step with the pickers.
			datePicker.init(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				this
			);
		}

		calendar.setTimeInMillis(args.getLong("to", 0));
		datePicker = rootView.findViewById(R.id.date_to);
		if (datePicker != null) {
			datePicker.init(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				this
			);
		}

		View ok = rootView.findViewById(R.id.button_ok);
		if (ok != null) {
			ok.setOnClickListener(this);
		}

		View cancel = rootView.findViewById(R.id.button_cancel);
		if (cancel != null) {
			cancel.setOnClickListener(this);
		}

		Activity activity = this.getActivity();
		if (activity == null) {
			return;
		}

		// The part of the label between '[' and ']' is shown in bold, without the brackets
		Resources resources = getResources();
		String form = resources.getString(R.string.custom_period_from);
		int startPos = form.indexOf('[');
		int endPos = form.indexOf(']');
		// Without a '[' followed later by a ']', the label keeps the text from the layout.
		if (startPos < 0 || endPos <= startPos) {
			return;
		}
		SpannableStringBuilder str = new SpannableStringBuilder(form.substring(0, startPos));
		str.append(form.substring(startPos + 1, endPos));
		str.append(form.substring(endPos + 1));
		// Once the '[' is removed, the bold part sits one place earlier: for "From [all] x", '['
		// is at 5 and ']' at 9, the built text is "From all x", and the span from 5 to 8 covers
		// "all".
		str.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView textView = rootView.findViewById(R.id.text_from);
		if (textView != null) {
			textView.setText(str);
		}
	}

}
