/*
 * Base activity that ties a screen's lifecycle to the shared Terminal instance and turns terminal
 * events into UI actions: connection icon updates, login and one-time-password prompts, requote
 * dialogs, risk warnings and opening sections from pending URL parameters. onStart acquires the
 * terminal and subscribes openTradeListener, onResume subscribes the state, auth and notification
 * listeners and replays the current connection state, onPause removes those listeners again, and
 * onDestroy drops the listeners for events 200 and 32760. Connection changes arrive through
 * onConnectionStateChanged, which drives the icon, the options menu and the subclass hooks. On
 * tablets most screens open as dialogs, while on phones they go through fragmentRouter.
 */
package com.raldavo.serformance.ui.common;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.BaseActivity;
import com.raldavo.anader.ui.ContextActionMode;
import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.R;
import com.raldavo.serformance.notification.NotificationHelper;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalMail;
import com.raldavo.serformance.terminal.TerminalNetwork;
import com.raldavo.serformance.terminal.TerminalNews;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.terminal.TerminalSelected;
import com.raldavo.serformance.tools.ExceptionHandler;
import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.tools.FragmentRouter;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.LocaleUtils;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.tools.TimeSyncTask;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.types.TradeTransaction;
import com.raldavo.serformance.ui.LoadErrorActivity;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.accounts.AccountSpinnerAdapter;
import com.raldavo.serformance.ui.accounts.AutoAccountDialogFragment;
import com.raldavo.serformance.ui.accounts.LoginDialogFragment;
import com.raldavo.serformance.ui.selected.SelectedFragment;
import com.raldavo.serformance.ui.trade.RiskWarningDialog;
import com.raldavo.serformance.ui.trade.TradeFragment;
import com.raldavo.serformance.ui.widgets.BaseDialog;
import com.raldavo.terr.Api;
import com.raldavo.terr.ChatFacade;

/**
 * Acts as the click listener for the requote dialog, receives the terminal restore callbacks
 * passed to Terminal.acquireInstance, and handles the account-chosen callback from the account
 * spinner adapter.
 */
public abstract class MetaTraderBaseActivity extends BaseActivity implements DialogInterface.OnClickListener, Terminal.RestoreCallback,
        com.raldavo.serformance.ui.accounts.AccountSpinnerAdapter.AccountChosenListener {

    /**
     * Kept between calls so that startDataLoad reuses a task that is still pending or running
     * instead of starting a second one.
     */
    private TimeSyncTask loadTask;

    /**
     * Set by notification event 138 and consumed by onClick when the requote dialog is answered;
     * accepting clears it, rejecting leaves it set until the next event 138 replaces it.
     */
    private TradeTransaction pendingRequote = null;

    /**
     * Account list whose selected index also draws the connection icon: 5 after a disconnect, 0
     * once state 3 is reached, and 1 to 4 while indicatorTicker animates. It may be null, so each
     * use checks it first, either directly or in onReady, the only caller of
     * updateConnectionState.
     */
    private AccountSpinnerAdapter connectionIndicator;
    /**
     * indicatorTicker is posted and removed through this one handler, so removeCallbacks here is
     * what stops the animation.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Registers navRefreshListener for event 200 and sets the icon from the current network state.
     * onReady calls it only when that listener is not yet registered, which keeps the subscription
     * from being added twice.
     */
    private void updateConnectionState(Terminal client) {

        if(null == client) return;

        client.subscribe((short) 200, navRefreshListener);

        int conn = client.networkConnectionState();
        // State 0 shows the disconnected icon and any positive state starts the animation; a
        // negative state leaves the icon as it is, though the navigation is still refreshed.
        if(0 == conn) connectionIndicator.setSelectedIndex(5);
        else if(conn > 0) indicatorTicker.run();

        refreshNavigation();
    }

    protected void showOldClientWarning() {

        showOldClientDialog(this);
    }

    protected void onConnectionReady() {

        showRiskWarningIfNeeded();
    }

    /**
     * Returns false only when the terminal reports the risk as already accepted. It returns true
     * both when a warning was shown and when there is no terminal, so callers treat a missing
     * terminal as "not yet accepted".
     */
    protected boolean showRiskWarningIfNeeded() {

        Terminal client = Terminal.getInstance();
        if(null == client) return true;

        if(client.isRiskAccepted())
            return false;

        long accountId = client.getAccountId();
        String serverName = client.getServerName();

        Bundle arg = new Bundle();
		arg.putLong("account", accountId);
        arg.putString("server", serverName);

        // Tablets show the warning as a floating dialog, while phones navigate to the full
        // risk-warning screen with the same account and server arguments.
        if(DisplayUtils.isTablet()) {

            DialogFragment dialog = new RiskWarningDialog();
            dialog.setArguments(arg);
            dialog.show(getFragmentManager(), null);
        }
        else {

            fragmentRouter.navigate(MainScreen.RISK_WARNING, arg);
        }
        return true;
    }

    /**
     * Maps a channel name to a screen. A null channel, a missing terminal or an unknown name all
     * fall back to the quotes screen, so a bad URL parameter still opens something.
     */
    protected void openSection(String channel, Bundle extra) {

        TerminalSelected selected = Terminal.getInstance();
        if(null == channel || null == selected) {

            openDialog(MainScreen.QUOTES, extra);
            return;
        }

        // On tablets the navigation list is refreshed first so the account selector matches the
        // terminal before the section opens.
        if(DisplayUtils.isTablet()) refreshNavigation();

        int index;
        // Channel names become indices 0 to 3 ("marketwatch", "chart", "trade", "order"); any
        // other string becomes -1 and takes the default branch below.
        switch(channel) {

            case "marketwatch":

                index = 0;
                break;

            case "chart":

                index = 1;
                break;

            case "trade":

                index = 2;
                break;

            case "order":

                index = 3;
                break;

            default:

                index = -1;
                break;
        }

        switch(index) {

            case 0:

                openDialog(MainScreen.QUOTES, extra);
                break;

            case 1:

                openDialog(MainScreen.CHART, extra);
                break;

            case 2:

                openDialog(MainScreen.TRADE, extra);
                break;

            case 3:

                // The "order" channel does nothing unless this activity implements
                // TradeFragment.TradeActionListener.
                if(this instanceof TradeFragment.TradeActionListener) {

                    SelectedFragment.SelectedActionListener listener = (SelectedFragment.SelectedActionListener) this;

                    // The symbol comes from the "symbols" extra; with no extra or no symbol, the
                    // tradability check runs on an empty MQString.
                    String symbol = (null == extra) ? null : extra.getString("symbols");

                    MQString sSymbol = new MQString();
                    if(null != symbol) sSymbol.addString(symbol);

                    // A symbol that is not tradable opens the trade screen instead of a new-order
                    // request, so the user still lands on a trading view.
                    if(!selected.selectedIsTradable(sSymbol)) {
                        openDialog(MainScreen.TRADE, extra);
                    }
                    else listener.onNewOrderRequested(symbol);

                    // The native string is released after the check on both branches, so it must
                    // not be used past this point.
                    sSymbol.release();
                }
                break;

            default:

                openDialog(MainScreen.QUOTES, extra);
                break;
        }
    }

    // cycles the connection icon through its animation frames 1..4
	private final Runnable indicatorTicker = new Runnable() {

		@Override
		public void run() {

            if(null == connectionIndicator) return;

			// Advances one frame and wraps after 4. For example, index 4 becomes 5 and wraps to 1,
			// index 5 (disconnected) becomes 6 and also wraps to 1, and index 0 becomes 1, so the
			// animation always runs inside 1..4.
			int oldIndex = connectionIndicator.getSelectedIndex() + 1;
            if(oldIndex > 4) oldIndex = 1;
			connectionIndicator.setSelectedIndex(oldIndex);

			// The runnable reposts itself every 100 ms; only the removeCallbacks calls in
			// onConnectionStateChanged, for states 0 and 3, stop it.
			mainHandler.postDelayed(this, 100);
		}
	};

    /**
     * Despite its name, this handler asks the user to confirm deleting the chosen account and
     * deletes it on "yes". The title argument is not used.
     */
    @Override
	public void onAccountChosen(String customTitle, long accountId, String serverName) {

        // From Honeycomb on, the builder gets a Holo light dialog theme through a
        // ContextThemeWrapper; older systems use the activity context as it is.
        int theme = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) ? 0 :
                android.R.style.Theme_Holo_Light_Dialog;
        Context context = (0 == theme) ? this : new ContextThemeWrapper(this, theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.delete_account_title);
		// The account number fills the placeholder in the localized message, so that string must
		// hold exactly one placeholder that accepts a long.
		builder.setMessage(String.format(getString(R.string.delete_account_message), accountId));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                TerminalMail client = Terminal.getInstance();
                // Deletion goes through the terminal only if one exists when the button is
                // pressed; otherwise the dialog just closes.
                if(null != client) client.deleteAccount(serverName, accountId);

                dialog.dismiss();
            }
        });
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        // show() is skipped while finishing, and BadTokenException is swallowed for the case where
        // the window token is already gone, so a late callback cannot crash the activity.
        try {

            if(!isFinishing()) builder.show();
        }
        catch(WindowManager.BadTokenException e) {
            // skip
        }
	}

	/**
	 * Terminal restore callback; the work is posted to the UI thread because it touches the
	 * account list and the action bar.
	 */
	@Override
	public void onReady(final Terminal client) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The hasHandler check on event 200 makes the refresh run only the first time the
                // terminal becomes ready for this activity.
                if(null != connectionIndicator && !TerminalPublisher.hasHandler(
                        (short) 200, navRefreshListener)) {

                    connectionIndicator.refresh();
                    updateConnectionState(client);
                }
            }
        });
	}

	/**
	 * When no last account is known, phones open the accounts list; tablets do nothing here.
	 */
	@Override
	public void onNoLastAccount(Terminal client) {

		if(!DisplayUtils.isTablet()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    fragmentRouter.navigate(MainScreen.ACCOUNTS_LIST, null);
                }
            });
        }
	}

	/**
	 * The automatic-account dialog appears when there are no pending URL parameters, or when they
	 * carry a login but an empty server. For example, a server "X" with login 5 skips the dialog,
	 * while an empty server with login 5 shows it.
	 */
	@Override
	public void onNoAccounts(Terminal client) {

        Terminal.UrlParams params = Terminal.getPendingParams();
        if((null == params)
                || (TextUtils.isEmpty(params.server) && params.login != -1)) {
            // Posted to the main looper, and only an activity that is a MainActivity shows the
            // dialog; other subclasses ignore the event.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    if(MetaTraderBaseActivity.this instanceof MainActivity) {
                        AutoAccountDialogFragment.show((MainActivity) MetaTraderBaseActivity.this);
                    }
                }
            });
        }
	}

    /**
     * Opens a login form for an account given by URL parameters that is not stored yet. It needs a
     * positive login, a terminal and a server name; otherwise nothing happens.
     */
    @Override
    public void onAccountMissing(final Terminal client, final long accountId, final String serverName) {

        if(accountId <= 0 || null == client || null == serverName)
            return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ServerRecord label = client.serversGet(serverName);
                // A server with no record or no hash cannot be logged into, so the miss is written
                // to the journal and no form opens.
                if(null == label || null == label.hash) {
                    Journal.add("UrlScheme", "server not found");
                    return;
                }

                FragmentManager fm = getFragmentManager();
                if(null == fm) return;

                Bundle arg = new Bundle();
                arg.putLong("login", accountId);
                arg.putParcelable("label", label);
                // login_exist is false because this path only runs for accounts the terminal does
                // not know.
                arg.putBoolean("login_exist", false);


                DialogFragment dialog = new LoginDialogFragment();

                // Tablets show the login form as a dialog, while phones show it as a regular
                // fragment through showFragment.
                if(DisplayUtils.isTablet()) {
                    dialog.setArguments(arg);
                    dialog.show(fm, null);
                }
                else {
                    showFragment(dialog, arg);
                }
            }
        });
    }

    protected void onSessionActive() {

        // do nothing here
    }

    /**
     * Hook called at the end of every onConnectionStateChanged with the raw state; the default
     * ignores it.
     */
    protected void onNetworkStateUpdated(int state) {

        return;
    }

    /**
     * Hook called only for state 0, after the icon has been set to the disconnected frame.
     */
    protected void onDisconnected() {

        return;
    }

    /**
     * Draws the title in cached typeface 2. A null title clears the action bar title, and nothing
     * happens when there is no action bar.
     */
    @Override
    public void setTitle(CharSequence title) {

        final ActionBar actionBar = getActionBar();
        if(null == actionBar)
            return;

        if(null == title) {
            actionBar.setTitle(null);
            return;
        }

        Typeface font = TypefaceCache.getTypeface(2, this);
        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

        SpannableString spn = new SpannableString(title);
        int end = spn.length();
        // An empty title is set without a span, since a span over zero characters would style
        // nothing.
        if(end > 0) spn.setSpan(new TypefaceSpan(font), 0, end, flags);

        actionBar.setTitle(spn);
    }

    @Override
    public void setTitle(int resId) {

        setTitle(getString(resId));
    }
    
    /**
     * Span that swaps the typeface and, optionally, the pixel size of the text it covers.
     */
    public static class TypefaceSpan extends MetricAffectingSpan {

        private final int textSize;
        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {

            this.typeface = typeface;
            // A size of -1 leaves the paint's own size in place; the update methods apply a size
            // only when it is 0 or more.
            this.textSize = -1;
        }

        public TypefaceSpan(Typeface typeface, int textSize) {

            this.typeface = typeface;
            this.textSize = textSize;
        }

        @Override
        public void updateDrawState(TextPaint ds) {

            if(textSize >= 0) ds.setTextSize(textSize);

            ds.setTypeface(typeface);
            // Measuring and drawing apply the same changes, so the measured width matches the
            // drawn text; subpixel positioning is added without clearing the other paint flags.
            ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {

            if(textSize >= 0) paint.setTextSize(textSize);

            paint.setTypeface(typeface);
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    /**
     * Opens the URL in an external viewer with tracking query parameters appended.
     */
    public void openExternalUrl(String url) {

        // The builder holds only query parameters, so its string form is a query suffix that is
        // concatenated onto the given URL.
        Uri.Builder builder = new Uri.Builder();

        String utmCampaign = Settings.getString("Preferential.UtmCampaign", null);
        String utmSource = Settings.getString("Preferential.UtmSource", "mt4 android terminal");
        TerminalNetwork socketSlave = Terminal.getInstance();
        String utmLink = (null == socketSlave) ? null : socketSlave.networkLinkId();

        // Campaign and link are added only when non-empty; medium, source and codepage are always
        // present, and the source falls back to a fixed default string.
        if(!TextUtils.isEmpty(utmCampaign))
            builder.appendQueryParameter("utm_campaign", utmCampaign);
        builder.appendQueryParameter("utm_medium", "special");
        builder.appendQueryParameter("utm_source", utmSource);
        if(!TextUtils.isEmpty(utmLink))
            builder.appendQueryParameter("utm_link", utmLink);
        builder.appendQueryParameter("utm_codepage", LocaleUtils.getCodepage());

        try {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url + builder.toString()));

            startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            // do nothing
        }
    }

    /**
     * Central handler for connection changes. State 0 stops the animation and shows the
     * disconnected icon, states 1 and 2 keep or start the animation, and state 3 stops it on frame
     * 0 and runs the ready logic. Every state ends by rebuilding the menu and calling
     * onNetworkStateUpdated.
     */
    protected void onConnectionStateChanged(int state, int reason) {

        switch(state) {

            case 0:

                // Reason 3 is what onResume passes when it replays the current state; in that case
                // the menu is rebuilt at once.
                if(3 == reason)
                    invalidateOptionsMenu();

                if(null != connectionIndicator) {

                    mainHandler.removeCallbacks(indicatorTicker);
                    connectionIndicator.setSelectedIndex(5);
                }

                onDisconnected();
                break;

            case 1:
            case 2:

                if(3 == reason)
                    invalidateOptionsMenu();

                onSessionActive();

                // The ticker is started only when the icon is outside frames 1 to 4. If it were
                // already animating, a second run() would post a second chain and double the
                // speed.
                if(null != connectionIndicator &&
                        (connectionIndicator.getSelectedIndex() < 1
                                || connectionIndicator.getSelectedIndex() > 4))
                    indicatorTicker.run();
                break;

            case 3:

                Terminal client = Terminal.getInstance();

                if(null != client) {

                    Terminal.UrlParams params = Terminal.getPendingParams();
                    // Pending URL parameters are applied only for a live transition, not for the
                    // onResume replay with reason 3; the section opens only when applyUrlParams
                    // accepts them.
                    if(null != params && 3 != reason) {
                        if(client.applyUrlParams(params))
                            openUrlParams(params);
                    }

                    // The current account is stored as the last account, so the terminal can
                    // reconnect to it later.
                    Settings.putLong("Main.LastAccount", client.getAccountId());
                }

                // onConnectionReady runs before the icon changes, and its default shows the risk
                // warning if it is still needed.
                onConnectionReady();

                invalidateOptionsMenu();

                if(null != connectionIndicator) {

                    mainHandler.removeCallbacks(indicatorTicker);
                    connectionIndicator.setSelectedIndex(0);
                }
                break;
        }

        // This runs for every state, including ones the switch does not handle.
        invalidateOptionsMenu();

        onNetworkStateUpdated(state);
    }

    /**
     * List navigation is used when there are accounts to pick from, and standard navigation when
     * there are none. The menu is rebuilt in both cases because onCreateOptionsMenu adds the
     * new-account item only when the list is empty.
     */
    protected void refreshNavigation() {

        ActionBar actionBar = getActionBar();
        if(null == actionBar || null == connectionIndicator)
            return;

        connectionIndicator.refresh();

        if(connectionIndicator.isEmpty()) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            invalidateOptionsMenu();
        }
        else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            invalidateOptionsMenu();
        }
    }

    /**
     * Turns URL parameters into extras for openSection, copying the symbol and period only when
     * present.
     */
    protected void openUrlParams(Terminal.UrlParams params) {

        Bundle extra = new Bundle();
        String symbol = params.symbol;
        String period = params.period;

        if(null != symbol) extra.putString("symbols", symbol);
        if(null != period) extra.putString("period", period);

        // On tablets the trade section opens first, and then the requested window opens as well.
        if(DisplayUtils.isTablet()) {

            openSection("trade", extra);
        }

        // A "trade" window that comes with a symbol becomes "order", so the URL leads to a
        // new-order request for that symbol rather than to the plain trade list.
        if("trade".equals(params.window) && (!TextUtils.isEmpty(params.symbol)))
            params.window = "order";

        openSection(params.window, extra);
    }

    /**
     * Event 1: forwards the event code as the state and the action as the reason.
     */
    protected final TerminalEventListener stateListener = new TerminalEventListener() {

        @Override
        public void onEvent(int event, int action, Object object) {

            onConnectionStateChanged(event, action);
        }
    };

    /**
     * Event 2: records the current version code as old and shows the blocking update dialog.
     */
    protected final TerminalEventListener reconnectListener = new TerminalEventListener() {

        @Override
        public void onEvent(int event, int action, Object object) {

            storeOldClientFlag();
            showOldClientWarning();
        }
    };

    /**
     * Event 3: shows the login form again, with a toast when the event code is 0.
     */
    protected final TerminalEventListener authListener = new TerminalEventListener() {

        @Override
        public void onEvent(int event, int action, Object object) {

            if(0 == event)
                Toast.makeText(MetaTraderBaseActivity.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();

            Bundle arg = new Bundle();
            // The action code is used as the login number, and the object, when present, as the
            // server name.
            arg.putLong("login", action);
            if(null != object) {

                Terminal client = Terminal.getInstance();
                if(null != client) {
                    arg.putBoolean("login_exist", client.accountsGet(action) != null);
                    arg.putParcelable("label", client.serversGet((String)object));
                }
            }

            DialogFragment dialog = new LoginDialogFragment();

            if(DisplayUtils.isTablet()) {
                dialog.setArguments(arg);
                dialog.show(getFragmentManager(), null);
            }
            else fragmentRouter.pushFragment(dialog, arg);
        }
    };

    protected final TerminalEventListener invalidServerListener = new TerminalEventListener() {

        @Override
        public void onEvent(int event, int action, Object object) {

            Toast.makeText(MetaTraderBaseActivity.this, R.string.invalid_server, Toast.LENGTH_SHORT).show();
        }
    };

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {

        // Removes the listeners that onResume added, so a paused activity gets no dialogs or
        // toasts; the listeners for events 200 and 32760 stay until onDestroy.
        super.onPause();

        TerminalPublisher client = Terminal.getInstance();
        if(null == client)
            return;

        client.unsubscribe((short) 1, stateListener);
        client.unsubscribe((short) 2, reconnectListener);
        client.unsubscribe((short) 3, authListener);
        client.unsubscribe((short) 5, invalidServerListener);
        client.unsubscribe((short) 2000, notificationListener);
		client.unsubscribe((short) 7003, otpBindListener);
		client.unsubscribe((short) 7002, otpListener);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {

        // A failure while restoring state is written to the journal instead of crashing;
        // subscribing continues after it.
        try {

            super.onResume();
        }
        catch(RuntimeException e) {
            Journal.addFormatted("Terminal", "Can't restore state: %1$s", e.getMessage());
        }

        Terminal client = Terminal.getInstance();
        if(null == client)
            return;

        client.subscribe((short) 1, stateListener);
        client.subscribe((short) 2, reconnectListener);
        client.subscribe((short) 3, authListener);
        client.subscribe((short) 5, invalidServerListener);
        client.subscribe((short) 2000, notificationListener);
		client.subscribe((short) 7003, otpBindListener);
		client.subscribe((short) 7002, otpListener);

        // Replays the current state with reason 3 so the icon and menu match a connection that
        // changed while paused, without reapplying URL parameters.
        onConnectionStateChanged(client.networkConnectionState(), 3);
    }

    /**
     * Event 2000: event 0 raises notification 0, 142 and 143 are ignored, 138 opens the requote
     * dialog, and any other value raises notification 1.
     */
    protected final TerminalEventListener notificationListener = new TerminalEventListener() {

        @Override
        public void onEvent(int event, int type, Object message) {

            MetaTraderBaseActivity activity = MetaTraderBaseActivity.this;

            switch(event) {

                case 0:

                    NotificationHelper.showNotification(0, activity);
                    break;

                default:

                    NotificationHelper.showNotification(1, activity);
                    break;

                case 142:
                case 143:

                    break;

                case 138:

                    // The requote is stored before the null check, so a null message also clears
                    // any earlier pending requote.
                    pendingRequote = (TradeTransaction)message;
                    TradeTransaction trans = pendingRequote;
                    if(null == trans) {
                        break;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(R.string.request_requoted);

                    // The rate line shows the formatted bid and ask separated by a slash, both
                    // using the transaction's digit count.
                    StringBuilder rates = new StringBuilder(16);
                    rates
                            .append(ValueFormatter.format(trans.bid, trans.digits))
                            .append("/")
                            .append(ValueFormatter.format(trans.ask, trans.digits));

                    View body = View.inflate(activity, R.layout.dialog_requote, null);
                    TextView title = body.findViewById(R.id.title);
                    if(null != title) title.setText(trans.toString());
                    TextView prices = body.findViewById(R.id.prices);
                    if(null != prices) prices.setText(rates.toString());
                    builder.setView(body);

                    builder.setNegativeButton(R.string.reject, MetaTraderBaseActivity.this);
                    builder.setPositiveButton(R.string.accept, MetaTraderBaseActivity.this);

                    AlertDialog dialog = builder.create();
                    // No dialog is shown while the activity is finishing, and in that case there
                    // is no vibration or notification either.
                    if(isFinishing()) {
                        break;
                    }
                    // The dialog cannot be cancelled, so it can only close through the accept or
                    // reject buttons, both of which go to onClick.
                    dialog.setCancelable(false);
                    dialog.show();

                    // set dialog width
                    Window window = dialog.getWindow();
                    if(null == window) {
                        break;
                    }

                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                    // vibrate

                    boolean vibrate = false;

                    AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                    // Vibration setting: 2, the default, always vibrates, while 1 vibrates only
                    // when the ringer is in vibrate mode.
                    int prof = Settings.getInt("C2DM.Vibration", 2);
                    switch(prof) {

                        case 2:

                            vibrate = true;
                            break;

                        // When the ringer is not in vibrate mode, case 1 falls through to the
                        // default and turns vibration off.
                        case 1:

                            if(null == am)
                                return;

                            if(AudioManager.RINGER_MODE_VIBRATE == am.getRingerMode()) {
                                vibrate = true;
                                break;
                            }

                        default:

                            vibrate = false;
                            break;
                    }

                    if(vibrate) {

                        Vibrator vibrator = (Vibrator)activity.getSystemService(VIBRATOR_SERVICE);
                        if(null == vibrator)
                            break;

                        // The pattern means no delay, vibrate 100 ms, pause 100 ms, vibrate 100
                        // ms; a repeat index of -1 plays it once.
                        vibrator.vibrate(new long[] {0, 100, 100, 100}, -1);
                    }

                    NotificationHelper.showNotification(2, activity);
                    break;
            }
        }
    };

    /**
     * Handles the requote dialog buttons; it does nothing without a terminal or a pending requote.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        Terminal client = Terminal.getInstance();
        if(null == client || null == pendingRequote)
            return;

        switch(which) {

            case DialogInterface.BUTTON_POSITIVE:

                // Commands 68 to 70 take the bid for side 0 and the ask for side 1; all other
                // commands take the opposite price. Any other side value returns without sending
                // anything.
                switch(pendingRequote.command) {

                    case 68:
                    case 69:
                    case 70:

                        if(0 == pendingRequote.side)
                            pendingRequote.price = pendingRequote.bid;
                        else if(1 == pendingRequote.side)
                            pendingRequote.price = pendingRequote.ask;
                        else
                            return;
                        break;

                    default:

                        if(0 == pendingRequote.side)
                            pendingRequote.price = pendingRequote.ask;
                        else if(1 == pendingRequote.side)
                            pendingRequote.price = pendingRequote.bid;
                        else
                            return;
                        break;
                }

                client.tradeTransaction(pendingRequote);
                // Cleared after sending so a second click cannot resend the same requote.
                pendingRequote = null;
                break;

            case DialogInterface.BUTTON_NEGATIVE:

                // Rejection is published back as notification event 135; the requote itself is not
                // cleared here.
                client.publish(2000, 135, 0, null);
                break;
        }
    }

    /**
     * Event 7002: reopens the login form for the current account with needOTP set, then shows a
     * toast about the code.
     */
    protected final TerminalEventListener otpListener  = new TerminalEventListener() {

        @Override
        public void onEvent(int event, int type, Object message) {

            Bundle extra = new Bundle();

            TerminalNetwork network = Terminal.getInstance();
            if(null == network) {
                return;
            }

            extra.putLong("login", network.getAccountId());
            extra.putBoolean("needOTP", true);

            DialogFragment loginDialog = new LoginDialogFragment();
            if(DisplayUtils.isTablet()) {
                loginDialog.setArguments(extra);
                loginDialog.show(getFragmentManager(), null);
            }
            else if(null != fragmentRouter) {
                fragmentRouter.pushFragment(loginDialog, extra);
            }

            Toast.makeText(MetaTraderBaseActivity.this, R.string.ret_auth_otp_invalid, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Event 7003: shows one dialog at a time about binding a one-time password. The dialog and
     * login are held in fields, so the buttons act on the instance that is shown.
     */
    protected final TerminalEventListener otpBindListener = new TerminalEventListener() {

        private long login;
        private BaseDialog dialog;

        @Override
        public void onEvent(int event, int type, Object message) {

            // A new dialog is built only when none is visible, so repeated events do not stack
            // dialogs.
            if(null == dialog || !dialog.isVisible()) {

                dialog = new BaseDialog();
                dialog.setIconResource(R.drawable.ic_otp_dialog);

                TerminalNetwork network = Terminal.getInstance();
                if(null == network) {
                    return;
                }

                // The login is read once when the dialog is built, and the bind button later
                // reconnects with this value, even if the account changes in the meantime.
                login = network.getAccountId();

                // Event 0 reports a successful bind; any other event asks the user to bind, and
                // that dialog also offers cancel.
                if(0 == event) {

                    dialog.setMessage(String.format(
                            getString(R.string.otp_bind_success),
                            login
                    ) + "\n\n" + getString(R.string.otp_first_bind));

                    dialog.setButton(getString(R.string.ok), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                        }
                    });
                }
                else {

                    dialog.setMessage(getString(R.string.otp_need_bind));

                    dialog.setButton(
                            getString(R.string.otp_bind),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    TerminalNetwork network
                                            = Terminal.getInstance();

                                    if(null != network)
                                        network.connectClearFirstRun(login, true);

                                    dialog.dismiss();
                                }
                            }
                    );
                    dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                        }
                    });
                }

                dialog.show(getFragmentManager(), null);
            }
        }
    };

    /**
     * Static, so it can be shown from any context. Both buttons end the process, and the dialog
     * cannot be cancelled, so the app cannot go on after it.
     */
    public static void showOldClientDialog(final Context context) {

        if(null == context)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.old_client);
        builder.setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Tries the store app for this package name first and falls back to a web download
                // page; if neither can open, the process still ends.
                Intent intentUpdate = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName()));
                try {

                    context.startActivity(intentUpdate);
                }
                catch(ActivityNotFoundException e) {

                    intentUpdate.setData(Uri.parse("https://www.terminal-vendor.example/ru/download"));
                    try {

                        context.startActivity(intentUpdate);
                    }
                    catch (ActivityNotFoundException e2) {

                        // do nothing
                    }
                }
                Process.killProcess(Process.myPid());
            }
        });
        builder.setNegativeButton(R.string.close_app, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Process.killProcess(Process.myPid());
            }
        });
        builder.setCancelable(false);
        try {
            builder.show();
        }
        catch(WindowManager.BadTokenException e) {
            // skip
        }
    }

    /**
     * Stores the current version code under Main.OldClient.
     */
    private void storeOldClientFlag() {

        Settings.putInt("Main.OldClient", ExceptionHandler.getVersionCode());
    }

    /**
     * Subclasses return true to have onStart show the old-client dialog; the default never shows
     * it.
     */
    protected boolean needsInitialLoad() {

        return false;
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onStart() {

        // Starts chat first, then acquires the terminal with this activity as the restore
        // callback. Each failed check opens LoadErrorActivity and finishes, so no listener is
        // subscribed afterwards.
        super.onStart();

        ChatFacade.getInstance().startChat();

        Terminal client = Terminal.acquireInstance(this, this);
        if(null == client) {

            Intent i = new Intent(this, LoadErrorActivity.class);
            // When the terminal cannot be created, the message depends on storage: an unsupported
            // device if storage is present, otherwise an unmounted card.
            i.putExtra("message", FilePaths.isStorageAvailable() ? R.string.device_not_supported : R.string.sdcard_not_mounted);
            startActivity(i);
            finish();
            return;
        }

        // This runs before the native-library and storage checks, so it happens even when those
        // checks then close the activity.
        Api.onTerminalConnected();

        if(!LMAApplication.getNativeLoaded()) {
            Intent i = new Intent(this, LoadErrorActivity.class);
            i.putExtra("message", R.string.device_not_supported);
            startActivity(i);
            finish();
            return;
        }

        if(!FilePaths.isStorageAvailable()) {
            Intent i = new Intent(this, LoadErrorActivity.class);
            i.putExtra("message", R.string.sdcard_not_mounted);
            startActivity(i);
            finish();
            return;
        }

        if(needsInitialLoad())
            showOldClientWarning();

        // Event 32760 opens sections from pending URL parameters; onDestroy removes this
        // subscription, while onStop does not.
        client.subscribe((short) 32760, openTradeListener);
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {

        // Ends any action mode, saves terminal data and wakes the worker, then releases the
        // terminal with true unless the activity is finishing, and finally saves chat caches.
        super.onStop();

        ChatFacade.getInstance().stopChat();

        if(null != activeActionMode) {
            activeActionMode.finish();
            activeActionMode = null;
        }

        TerminalNews client = Terminal.getInstance();
        if(null != client) {

            client.save();
            Api.wakeWorker();
        }
        Terminal.releaseInstance(!isFinishing());
        ChatFacade.getInstance().saveCaches();
    }

    /**
     * A task can execute only once, so a new one is made when there is none or the old one has
     * finished. execute runs only for a pending task, which means a task that is still running is
     * left alone.
     */
    public void startDataLoad() {

        if(null == this.loadTask || this.loadTask.getStatus() == AsyncTask.Status.FINISHED)
            this.loadTask = new TimeSyncTask(getResources());

        if(this.loadTask.getStatus() == AsyncTask.Status.PENDING)
            this.loadTask.execute();
    }

    /**
     * The screens draw their items into the app's own toolbar, not an action bar: the screen shown
     * in the content rebuilds them there.
     */
    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        // Only the fragment in R.id.content is asked to rebuild; fragments of other types get no
        // refresh.
        Fragment shown = getFragmentManager().findFragmentById(R.id.content);
        if (shown instanceof BaseFragment)
            ((BaseFragment) shown).refreshOptionsMenu();
        else if (shown instanceof BaseDialogFragment)
            ((BaseDialogFragment) shown).refreshOptionsMenu();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With no accounts, a "new account" action is added and always shown with its text;
        // otherwise the menu is left as the superclass built it.
        if(!super.onCreateOptionsMenu(menu))
            return false;

        if(null != connectionIndicator && connectionIndicator.isEmpty()) {

            MenuItem item = menu.add(0, R.id.menu_new_account, 0, R.string.new_account);
            item.setIcon(R.drawable.ic_menu_add);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        // Removes the listeners that outlive pause, one added by updateConnectionState and one by
        // onStart.
        super.onDestroy();

        TerminalPublisher publisher = Terminal.getInstance();
        if(publisher != null) {

            publisher.unsubscribe((short) 200, navRefreshListener);
            publisher.unsubscribe((short) 32760, openTradeListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch(item.getItemId()) {

            case R.id.menu_new_account:

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Event 200: rebuilds the account list and the navigation mode.
	 */
	protected TerminalEventListener navRefreshListener = new TerminalEventListener() {

        @Override
        public void onEvent(int event, int action, Object object) {

            refreshNavigation();
        }
    };

    /**
     * Applies pending URL parameters when asked; nothing happens without a terminal or parameters,
     * or when applyUrlParams rejects them.
     */
    protected TerminalEventListener openTradeListener = new TerminalEventListener() {

        @Override
        public void onEvent(int action, int state, Object extra) {

            Terminal client = Terminal.getInstance();
            if(null == client) {

                return;
            }

            Terminal.UrlParams params = Terminal.getPendingParams();
            if(null == params) {

                return;
            }

            if(client.applyUrlParams(params)) openUrlParams(params);
        }
    };

    /**
     * The mode currently shown on the toolbar, or null; only one exists at a time.
     */
    protected ActionMode activeActionMode;

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {

        // Finishing the old mode sets this field to null through the override below, before the
        // new mode replaces it.
        if(null != activeActionMode) {
            activeActionMode.finish();
        }
        activeActionMode = new ContextActionMode(
                this, getToolbar(), callback, getToolbar().isBarVisible(), R.id.button_done, R.id.action_mode_left, R.id.action_buttons, R.drawable.customtitle_icon
        ) {

            // Clearing the field before super.finish lets a mode that ends on its own, for example
            // through its done button, leave no stale reference for onStop or the next
            // startActionMode.
            @Override
            public void finish() {

                activeActionMode = null;
                super.finish();
            }
        };
        return activeActionMode;
    }

    /**
     * Routes a screen request through the router, replacing the current screen; it returns false
     * when no router exists.
     */
    @Override
    public boolean onTerminalEvent(MainScreen screen, Bundle extra) {

        if(null == fragmentRouter) {

            return false;
        }
        return fragmentRouter.popAndNavigate(screen, extra);
    }

    protected FragmentRouter fragmentRouter;
}
