/*
 * Builds a dialog of a date picker over a 24-hour time picker, both set from a UTC calendar, and
 * passes the result to the listener. Call setListener and setExpiration before show; onClick reads
 * the pickers that show creates.
 */
package com.raldavo.serformance.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.raldavo.serformance.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date and time picker for an order's expiration. Times are milliseconds read in UTC, like the
 * other times of the terminal. OK reports the picked time; cancelling reports 0.
 */
public class ExpirationPicker implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	public interface ExpirationPickerListener {
		void onExpirationChanged(long expiration);
	}

	private final Context context;
	private ExpirationPickerListener listener;
	/**
	 * A value of 0 or less means none is set. OK stores the picked time here, so a later show
	 * opens at it.
	 */
	private long expiration;
	private DatePicker datePicker;
	private TimePicker timePicker;

	private ExpirationPicker(Context context) {
		this.context = context;
	}

	/**
	 * Null without a context.
	 */
	public static ExpirationPicker create(Context context) {
		return context == null ? null : new ExpirationPicker(context);
	}

	public void setListener(ExpirationPickerListener listener) {
		this.listener = listener;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	/**
	 * Opens at the set expiration, or one day from now when none is set.
	 */
	public void show() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (expiration > 0)
			calendar.setTimeInMillis(expiration);
		else
			calendar.add(Calendar.DAY_OF_MONTH, 1);

		// Each show makes new pickers and keeps them in fields, because onClick reads their values
		// when OK is pressed.
		datePicker = new DatePicker(context);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(datePicker);
		content.addView(timePicker);

		new AlertDialog.Builder(context)
				.setView(content)
				.setPositiveButton(R.string.ok, this)
				.setNegativeButton(R.string.cancel, this)
				.setOnCancelListener(this)
				.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The negative button goes the same way as a back press, so the listener also gets 0.
		if (which != DialogInterface.BUTTON_POSITIVE) {
			onCancel(dialog);
			return;
		}
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Clearing drops the current seconds and milliseconds that getInstance filled in, so the
		// result falls exactly on the picked minute.
		calendar.clear();
		// DatePicker's month counts from zero like Calendar.MONTH, so it is passed on unchanged.
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		expiration = calendar.getTimeInMillis();
		if (listener != null)
			listener.onExpirationChanged(expiration);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null)
			listener.onExpirationChanged(0);
	}
}
