package com.raldavo.serformance.terminal;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.raldavo.anader.tools.AccountFinder;
import com.raldavo.finteza.FintezaConnect;
import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.tools.ExceptionHandler;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.NetworkMonitor;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.AccountRecord;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.ui.charts.PeriodAdapter;
import com.raldavo.terr.Api;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Process-wide singleton with a reference count. All static state is guarded by lock.
 */
public final class Terminal extends TerminalMail {

    //! Synchronization object
    private static final Object lock = new Object();

    private static Terminal instance;

    /**
     * Can be 0 while instance is non-null, during a delayed shutdown or before a new instance is
     * fully acquired.
     */
    private static int refCount;

    public static class UrlParams {
        //! connection parameters
        public long login = -1; //! account login, -1 - not set
        public String server = null; //! account server
        //! interface features
        public String window = null; //! window to open
        public String symbol = null; //! chart window symbol

        public String period = null; //! chart period
        public String symbols = null; //! comma-separated list of symbols to add

        public UrlParams(long login, String server, String window, String symbol, String period,
                  String symbols) {
            this.login = login;
            this.server = server;
            this.window = window;
            this.symbol = symbol;
            this.period = period;
            this.symbols = symbols;
        }
    }

    public interface RestoreCallback {
        //! bases are restored, terminal is usable
        void onReady(Terminal terminal);
        //! the list of accounts is empty
        void onNoAccounts(Terminal terminal);
        //! Last checked login not found
        void onNoLastAccount(Terminal terminal);
        //! Login from url params is missing
        void onAccountMissing(Terminal terminal, long login, String server);
    };

    //! main thread handler
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    //! pending url parameters
    private static UrlParams pendingParams = null;
    //! delayed shutdown task
    private static DelayedShutdown pendingShutdown = null;

    /**
       Constructs Terminal object.
       \param context application context
       \return A pointer to a new Terminal object.
     **/
    protected Terminal(Context context) throws ClassNotFoundException {
        super(context);
        // A failed native initialize is reported as ClassNotFoundException, which acquireInstance
        // turns into a null result.
        if (!initialize()) {
            throw new ClassNotFoundException();
        }

        updateContext(context);

        //! reflect unix time delta
        setUnixTimeDelta(Settings.getLong("OTP.TimeDelta", 0L));
    }

    /** \relates Terminal
        \brief Creates or returns the singleton Terminal instance and increments its reference count.
        \return A pointer to a Terminal object.
    */
    public static Terminal acquireInstance(Context activity, RestoreCallback callback) {
        synchronized (lock) {
            // Below API 14 no terminal is ever created.
            if (Build.VERSION.SDK_INT < 14) {
                return null;
            }

            // A new acquire cancels any scheduled shutdown, so the existing instance is reused
            // instead of torn down.
            if (pendingShutdown != null) {
                mainHandler.removeCallbacks(pendingShutdown);
                pendingShutdown = null;
            }

            //! log name of activity that started terminal
            if (activity instanceof Activity) {
                String name = activity.getClass().getSimpleName();
                ExceptionHandler.setActivityName(name);
            }
            //! reuse an existing instance
            if (instance != null) {
                // An existing instance only gains a reference. The callback is not called for it.
                refCount++;
                return instance;
            }

            try {
                MQString.reloadCodepage();
            } catch (ExceptionInInitializerError e) {
                // ignored
            }

            MQString.logCharset();
            // Stays 0 until creation succeeds, so a failed creation leaves no references counted.
            refCount = 0;
            // create instance
            if (LMAApplication.getNativeLoaded()) {
                try {
                    // The application context is used so the instance does not hold on to the
                    // activity.
                    instance = new Terminal(activity.getApplicationContext());
                } catch (ClassNotFoundException e) {
                    instance = null;
                    return null;
                }
                instance.setMetaQuotesId(Settings.getString("GCM.UID", null));
                instance.setCampaign(Settings.getString("Preferential.UtmCampaign", null));

                // network connection state monitor
                NetworkMonitor.register(activity.getApplicationContext());
                instance.subscribe((short) 32766, networkListener);
                instance.networkSetAvailable(NetworkMonitor.isNetworkConnected());

                Journal.add("Terminal", "Terminal instance created");

                // With a callback, bases are restored on RestoreThread and the instance is
                // returned before it is ready. Without one, restore is synchronous, and a failure
                // clears the instance and returns null.
                if (callback != null) {
                    new RestoreThread(activity, callback, pendingParams).start();
                }
                else {
                    if (!RestoreThread.restoreBases(activity))
                        return null;
                }
                // RestoreThread.run locks the same object, so it cannot start restoring until this
                // method returns with the count at 1.
                refCount = 1;
                return instance;
            }
            return null;
        }
    }

    /** \relates Terminal
        \brief Shutdowns The singleton Terminal instance.
    */
    private static void shutdownInstance() {
        if (instance == null) {
            return;
        }
        // The network listener is removed first. _sAppContext is cleared only after release and
        // NetworkMonitor.unregister have used it.
        instance.unsubscribe((short) 32766, networkListener);
        instance.disconnect(true);
        instance.release(TerminalNative._sAppContext);
        Journal.add("Terminal", "Terminal instance shutdown");
        Journal.close();
        instance.shutdown();
        instance = null;
        pendingShutdown = null;
        NetworkMonitor.unregister(TerminalNative._sAppContext);
        TerminalNative._sAppContext = null;
    }

    /** \relates Terminal
        \brief Decrements the reference count; when it reaches zero, the Terminal instance will be deleted.
        \param delay If true, terminal release will be delayed.
    */
    public static void releaseInstance (boolean delay) {
        synchronized (lock) {
            // Extra releases are ignored, so the count never goes negative.
            if (refCount == 0 || instance == null) {
                return;
            }
            refCount--;
            // delete instance
            if (refCount <= 0) {
                refCount = 0;
                if (!delay) {
                    shutdownInstance();
                } else {
                    // The chart is saved now, even though the shutdown itself is delayed.
                    instance.historyChartSave();
                    // start delayed shutdown
                    if (pendingShutdown == null) {
                        pendingShutdown = new DelayedShutdown();
                    }
                    // shutdown terminal after a given period
                    mainHandler.postDelayed(pendingShutdown, 3 * 60 * 1000);
                }
            }
        }
    }

    private static class DelayedShutdown implements Runnable {
        @Override
        public void run() {
            // The instance may already be gone, so it is checked again under the lock.
            synchronized (lock) {
                if (instance != null) {
                    shutdownInstance();
                }
            }
        }
    }

    /*!
     * \brief getStatusText Retrieves the stored status
     * \param def Default status value
     * \return A status text
     */
    public static String getStatusText(String def) {
        // Returns def only when no status has been stored.
        return Settings.getString("Status", def);
    }

    /**
        Retrieves The Terminal's static object.
        \return A pointer to a statically declared Terminal object
     **/
    public static Terminal getInstance() {
        synchronized (lock) {
            return instance;
        }
    }

    /**
        \brief Restores terminal bases and connects to the chosen account.
     **/
    private static class RestoreThread extends Thread {
        private final RestoreCallback callback;
        //! caller's context (UI)
        private final WeakReference<Context>contextRef;
        //! connect params
        private final UrlParams params;

        private RestoreThread(Context context, RestoreCallback callback, UrlParams params) {
            super();
            this.callback = callback;
            // Held weakly so a finished activity can be collected. If it is gone before run,
            // nothing is restored.
            this.contextRef = new WeakReference<Context>(context);
            this.params = params;
            setName("RestoreThread");
        }
        //! \return true on success
        private static boolean restoreBases(Context context) {
            // restore terminal bases and shared services
            if (instance.openServers(context)) {
                return true;
            }
            // Callers hold lock. On failure the instance is discarded, the count reset and any
            // scheduled shutdown cancelled.
            Journal.add("Terminal", "Can't restore bases.");

            instance.unsubscribe((short) 32766, networkListener);
            instance.shutdown();

            instance = null;
            refCount = 0;

            if (pendingShutdown != null) {
                mainHandler.removeCallbacks(pendingShutdown);
                pendingShutdown = null;
            }
            return false;
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context == null) return;
            synchronized (lock) {
                // The instance was released before this thread ran, so the count is forced to zero
                // and nothing is restored.
                if (instance == null) {
                    if (pendingShutdown != null) {
                        mainHandler.removeCallbacks(pendingShutdown);
                        pendingShutdown = null;
                    }
                    refCount = 0;
                    return;
                }
                //! if an terminal instance exists
                if (!restoreBases(context)) {
                    return;
                }

                if (callback != null) {
                    // onReady always comes before the other callbacks. All of them run while lock
                    // is held.
                    callback.onReady(instance);
                    if (instance.accountsTotal() == 0) {
                        callback.onNoAccounts(instance);
                    } else {
                        //! determine an account to connect
                        long login = Settings.getLong("Main.LastAccount", 0L);
                        if (params != null) {
                            // An explicit login wins. Otherwise a server name picks an account
                            // through AccountFinder, with the last login as a hint.
                            if (params.login != -1) {
                                login = params.login;
                            }
                            else {
                                if (!TextUtils.isEmpty(params.server)) {
                                    AccountRecord acc = AccountFinder.findAccount(getInstance(), params.server, login);
                                    if (acc != null) {
                                        login = acc.id;
                                    }
                                }
                            }
                        }
                        if (login != 0) {
                            AccountRecord record_new = instance.accountsGet(login);
                            if (record_new != null) {
                                final long login_final = login;
                                // Connecting runs on its own thread, so the restore thread does
                                // not wait for it while holding lock.
                                Thread connectThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Terminal terminal = getInstance();
                                        if (terminal != null) {
                                            terminal.connect(login_final);
                                        }
                                    }
                                });
                                connectThread.start();
                            }
                            else if (params != null) {
                                callback.onAccountMissing(instance, login, params.server);
                            }
                        } else {
                            callback.onNoLastAccount(instance);
                        }
                    }
                }

                // Runs after every successful restore, whether or not there are accounts.
                Api.refreshWhiteLabels(false, false, false);
            }
        }
    }

    //! \brief getPendingParams retrieves desired parameters
    /// \return UrlParams if the parameters must be applied as soon as possible or null
    public static UrlParams getPendingParams() { return pendingParams; }

    //! \brief stores url parameters and applies them unless pending
    /// \param params url-loaded params
    /// \param pending if true, the parameters are only stored
    public static boolean requestUrlParams(UrlParams params, boolean pending) {
        // Stored even when not applied. The params are cleared only by a successful
        // applyUrlParams.
        pendingParams = params;
        if (pending) {
            return false;
        }
        Terminal terminal = getInstance();
        if (terminal == null) return false;

        if (!terminal.applyUrlParams(params)) {
            return false;
        }
        return true;
    }

    //! applies url params: selects an account, connects to it or opens the requested window
    public boolean applyUrlParams(UrlParams params) {
        if (params == null) return false;
        // A login without a server name is rejected.
        if (params.login != -1 && TextUtils.isEmpty(params.server)) {
            //! server name required
            Journal.add("UrlScheme", "server is not specified");
            return false;
        }
        // With neither login nor server, the last account is used. If none is stored, login stays
        // -1.
        if (params.login == -1 && TextUtils.isEmpty(params.server)) {
            //! use the last account
            params.login = Settings.getLong("Main.LastAccount", params.login);
        }
        AccountRecord record = AccountFinder.findAccount(this, params.server, params.login);
        if (record != null) {
            params.login = record.id;
        }

        // A server name was given but no account on it was found.
        if (params.login == -1 && !TextUtils.isEmpty(params.server)) {
            Journal.addFormatted("UrlScheme", "no accounts found for %1s", params.server);
            return false;
        }

        // Only when the current account already matches and the connection state is 3 are the
        // window, symbol and period applied and the params cleared.
        if (params.login == getAccountId() && (params.server == null || TextUtils.equals(getServerName(), params.server))) {
            if (networkConnectionState() == 3) {

                StringBuilder text = new StringBuilder();
                text.append("params");
                if (params.login != -1) {
                    text.append(" login=");
                    text.append(params.login);
                }
                if (params.server != null) {
                    text.append(", server=");
                    text.append(params.server);
                }
                if (params.window != null) {
                    text.append(", window=");
                    text.append(params.window);
                }
                if (params.symbol != null) {
                    text.append(", symbols=");
                    text.append(params.symbol);
                }
                if (params.period != null) {
                    text.append(", period=");
                    text.append(params.period);
                }
                Journal.addFormatted("UrlScheme", "%1s", text.toString());

                if (params.symbols != null) {
                    // Items are trimmed, so "EURUSD, GBPUSD" adds "GBPUSD" without a leading
                    // space.
                    String [] items = params.symbols.split(",");
                    for (String symbol : items) {
                        addSelected(symbol.trim());
                    }
                }

                if (params.symbol != null) {
                    addSelected(params.symbol);
                }

                if (params.period != null) {
                    int period = PeriodAdapter.periodToMinutes(params.period);
                    // A period of 0 means the text was not recognised, and the chart period is
                    // left unchanged.
                    if (period != 0) {
                        historyChartPeriod(period);
                    }
                }
                if ("chart".equals(params.window) && params.symbol != null) {
                    MQString symbol = new MQString();
                    symbol.addString(params.symbol);
                    historyChartSymbol(symbol);
                    symbol.release();
                }
                pendingParams = null;
                return true;
            }
        }

        // Either connects with the saved password or publishes event 3 with the login and server.
        // Both paths return false and keep the params pending.
        if (record != null && record.isEnabled) {
            connect(params.login);
        } else {
            publish(3, 1, (int) params.login, params.server);
        }
        return false;
    }

    public boolean isConnected() {
        return networkConnectionState() == 3;
    }

    //! event listener
    private static final TerminalEventListener networkListener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, int param, Object object) {
            synchronized (lock) {
                if (instance != null && LMAApplication.getNativeLoaded()) {
                    // id 1 means available and any other id unavailable. Nothing is applied unless
                    // the native part is loaded.
                    instance.networkSetAvailable(id == 1);
                }
            }
        }
    };

    //! set UTM source and UTM campaign. If campaign was set yet and replace is false, do nothing
    public static void saveCampaign(String source, String campaign, String server, boolean replace) {
        boolean campaignChanged = false;
        // The first saved UTM pair is kept unless replace is set. Either key being stored counts
        // as saved.
        if(replace || !hasCampaignSaved()) {
            Settings.putString("Preferential.UtmSource", source);
            Settings.putString("Preferential.UtmCampaign", campaign);
            campaignChanged = true;
        }

        if (campaignChanged) {
            TerminalServers servers = Terminal.getInstance();
            // Server and company are added only when a terminal exists and knows the server.
            ServerRecord record = servers == null ? null : servers.serversFind(server);

            if (record != null) {
                FintezaConnect.setCampaignParams(campaign, source, record.name, record.company);
            }
            else {
                FintezaConnect.setCampaignParams(campaign, source);
            }
        }
    }

    //! \brief hasCampaignSaved checks whether UTM source or campaign was saved
    //! \return true if UTM was associated to the installation
    private static boolean hasCampaignSaved() {
        String utm_source = Settings.getString("Preferential.UtmSource", null);
        if (utm_source != null)
            return true;
        String utm_campaign = Settings.getString("Preferential.UtmCampaign", null);
        if (utm_campaign != null)
            return true;
        return false;
    }

    //! stores the English country name for a two-letter country code
    public static void saveCountryStatus(String country) {
        Locale [] allLocales = Locale.getAvailableLocales();
        if (allLocales == null)
            return;
        // Only the first two characters are compared, ignoring case, so "usa" matches locale
        // country "US".
        if (TextUtils.isEmpty(country) || country.length() < 2)
            return;
        String twoLetter = country.substring(0, 2);
        // There is no break, so every matching locale writes again and the last match wins.
        for(int i = 0; i < allLocales.length; i++) {
            if(twoLetter.compareToIgnoreCase(allLocales[i].getCountry()) == 0) {
                Settings.putString("Status", allLocales[i].getDisplayCountry(Locale.ENGLISH));
                Settings.putLong("Status.RequestTIme", System.currentTimeMillis());
            }
        }
    }

    //! \param source UTM source
    //! \param campaign UTM campaign
    public static void storeCampaign(String source, String campaign) {
        setCampaignForServer(source, campaign, null);
    }

    //! \param source UTM source
    //! \param campaign UTM campaign
    //! \param server server name for campaign
    public static void setCampaignForServer(String source, String campaign, String server) {
        // Never replaces an already saved campaign.
        saveCampaign(source, campaign, server, false);
    }

    //! \brief isAppActive checks if application native part is loaded.
    public static boolean isAppActive() {
        return LMAApplication.getNativeLoaded();
    }
}
