package com.raldavo.serformance.tools;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.raldavo.serformance.terminal.Terminal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the time server named by the setting "OTP.TimeServer" (an http address) for its clock,
 * through the Date header of its answer, and keeps the difference for the one-time passwords:
 * "OTP.TimeDelta" = local time - server time, in seconds, and "OTP.SyncTime" = when, in
 * milliseconds. Without the setting, or when the server can't be reached, nothing changes and the
 * result is null.
 */
public class TimeSyncTask extends AsyncTask<Void, Void, Long> {

    public TimeSyncTask(Resources resources) {
    }

    @Override
    protected Long doInBackground(Void... params) {
        final String address = Settings.getString("OTP.TimeServer", null);
        if (TextUtils.isEmpty(address))
            return null;

        HttpURLConnection connection = null;
        try {
            final long sent = System.currentTimeMillis();
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("HEAD");
            connection.getResponseCode();
            final long serverTime = connection.getDate();
            final long received = System.currentTimeMillis();
            if (serverTime == 0)
                return null;

            // The server read its clock about halfway through the exchange.
            final long delta = Math.round(((sent + received) / 2 - serverTime) / 1000.0);
            Settings.putLong("OTP.TimeDelta", delta);
            Settings.putLong("OTP.SyncTime", received);
            return delta;
        } catch (IOException | ClassCastException e) {
            Journal.add("OTP", "time sync with " + address + " failed: " + e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A running terminal takes the new difference at once; a new one reads it from the settings.
     */
    @Override
    protected void onPostExecute(Long delta) {
        final Terminal terminal = Terminal.getInstance();
        if (delta != null && terminal != null)
            terminal.setUnixTimeDelta(delta);
    }
}
