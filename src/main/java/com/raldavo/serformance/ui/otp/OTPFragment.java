/*
 * Runs the OTP screen, which holds a counter widget, a time sync action and links to the bind and
 * password screens. onStart sends the user to the password screen when OTP is not set or the
 * argument flag "OTPSecurity.Checked" is false. It then starts a 30 ms timer that drives the
 * counter from the corrected clock, and starts a sync when the last one is over a day old. onStop
 * cancels the timer.
 */
package com.raldavo.serformance.ui.otp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalAccounts;
import com.raldavo.serformance.terminal.TerminalNative;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.tools.TimeSyncTask;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.widgets.OTPCounter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OTPFragment extends BaseFragment implements View.OnClickListener {
	private Timer timer;
	SyncTimeTask syncTask;
	OTPCounter counter;

	/**
	 * After the sync finishes it refreshes the "last sync" label.
	 */
	class SyncTimeTask extends TimeSyncTask
	{
		public SyncTimeTask() {
			super(OTPFragment.this.getResources());
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			updateLastSyncLabel();
		}
	}

	class CounterUpdateTask extends TimerTask {
		@Override
		public void run() {
			Activity activity = getActivity();
			if (activity == null)
				return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (counter != null) {
						// Stored delta is in seconds and is turned into milliseconds before being
						// subtracted from local time.
						long delta = Settings.getLong("OTP.TimeDelta", 0L)*1000;
						long syncTimeMillis = getSyncTimeMillis();
						long timeMillis = (System.currentTimeMillis() - delta);
						// Both values map the position in a 30-second window onto a 1000-to-0
						// scale. A sync time 15000 ms into the window gives 1000 - 500 = 500; a
						// corrected local time 6000 ms in gives 1000 - 200 = 800.
						long millisTillEnd = 1000 - ((syncTimeMillis % 30000L) / 30);
						float progressTillEnd = 1000.0f - ((timeMillis % 30000L) / 30.0f);
						counter.updateProgress(progressTillEnd, millisTillEnd);
					}
				};
			});
		}
	};

    /**
     * Resets the check flag before the base class runs, so the next onStart asks for the password
     * again.
     */
    @Override
    public void onFragmentShown() {
        final Bundle args = getArguments();
        if (args != null) {
            args.putBoolean("OTPSecurity.Checked", false);
            args.putBoolean("OTPSecurity.Is_Changed", false);
        }
        super.onFragmentShown();
    }

    @Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.otp_sync_time: startSync(); break;

			case R.id.otp_bind_account: {
				Activity activity = getActivity();
				// The bind screen opens only when the host activity is a MainActivity.
				if (activity != null && activity instanceof MainActivity)
					((MainActivity)activity).openDialog(MainScreen.OTP_BIND, null);
			}
			break;

			case R.id.otp_change_password: {
                Bundle args = new Bundle();
                args.putBoolean("OTPSecurity.Is_Changed", true);
                openScreenWithArgs(MainScreen.OTP_PASSWORD, args);}
            break;

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v;

		if (DisplayUtils.isLargeScreen())
			v = inflater.inflate(R.layout.fragment_otp_wide, container, false);
		else
			v = inflater.inflate(R.layout.fragment_otp, container, false);

		return v;
	}

	private long getSyncTimeMillis() {
		TerminalNative terminal = Terminal.getInstance();
		// Terminal sync time is in seconds and is turned into milliseconds; it is 0 when there is
		// no terminal.
		return (terminal == null ? 0L : (terminal.getSyncTime())*1000L);
	}

    @Override
    public void onStart() {
		super.onStart();

        TerminalAccounts terminal = Terminal.getInstance();
        if (terminal == null) {
            handleBack();
            return;
        }

        // When no OTP password is set, the password screen opens to create one and onStart
        // returns. When one is set but unchecked, the screen opens with Is_Changed false and setup
        // continues.
        if (!terminal.accountsOTPIsSet()) {
            Bundle extras = new Bundle();
            extras.putBoolean("OTPSecurity.Is_Changed", true);
            launchScreen(MainScreen.OTP_PASSWORD, extras);
            return;
        } else {
            Bundle args = getArguments();
            if (args == null || !args.getBoolean("OTPSecurity.Checked", false)) {
                Bundle extras = new Bundle();
                extras.putBoolean("OTPSecurity.Is_Changed", false);
                launchScreen(MainScreen.OTP_PASSWORD, extras);
            }
        }

        updateMainActivity();
		setTitleResource(R.string.otp_title);
		updateLastSyncLabel();
		counter = getActivity().findViewById(R.id.otp_widget);
		if (counter != null)
			counter.refreshOtp();
		timer = new Timer();
		// The task runs on the timer thread every 30 ms and posts each update to the UI thread.
		timer.scheduleAtFixedRate(new CounterUpdateTask(), 0L, 30L);
		long lastSync = Settings.getLong("OTP.SyncTime", 0L);
		long dt = (System.currentTimeMillis() - lastSync);
		// The limit is 86,400,000 ms; a missing OTP.SyncTime reads as 0, so the difference is huge
		// and a sync starts.
		if (dt > (24L*60*60*1000))
			startSync();
		updateLastSyncLabel();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		if (v != null) {
			v.findViewById(R.id.otp_sync_time).setOnClickListener(this);
			v.findViewById(R.id.otp_bind_account).setOnClickListener(this);
			v.findViewById(R.id.otp_change_password).setOnClickListener(this);
		}
	}

	private void startSync() {
		// A new task is made only when none exists or the last one finished, and only a pending
		// task is executed, so a running sync is not started twice.
		if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED)
			syncTask = new SyncTimeTask();
		if (syncTask.getStatus() == AsyncTask.Status.PENDING)
			syncTask.execute(new Void[0]);
	}

	private void updateLastSyncLabel() {
		Activity activity = getActivity();
		if (activity == null)
			return;
		TextView txt = activity.findViewById(R.id.otp_sync_last);
		if (txt == null)
			return;
		long last = Settings.getLong("OTP.SyncTime", -1L);
		if (last == -1L) {
			txt.setVisibility(View.GONE);
			return;
		}
		Date d = new Date(last);
		// The cutoff is today at hour 0 and minute 0 with the current second kept; syncs before
		// it, or no sync at all (-1), hide the label.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.MILLISECOND);
		if (d.before(cal.getTime())) {
			txt.setVisibility(View.GONE);
			return;
		}
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
		txt.setText("Last in " + fmt.format(d));
		txt.setVisibility(View.VISIBLE);
	}
}
