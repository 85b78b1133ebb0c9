package com.raldavo.serformance.terminal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.raldavo.finteza.FintezaConnect;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.LocaleUtils;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.tools.ThreadChecker;
import com.raldavo.serformance.types.DemoResultRecord;
import com.raldavo.serformance.types.ServerLabelInfo;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.terr.Api;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Allocates demo accounts
 */
public class DemoAccountManager {
    /**
     * Lazily created singleton. It is created and read only through getInstance while holding
     * lock.
     */
    private static DemoAccountManager instance = null;
    private static final Object lock = new Object();

    /**
     * Only these locale currencies are accepted by getSupportedCurrency. Any other locale currency
     * yields an empty string.
     */
    public static final String[] currencies = new String[]{"EUR", "CHF", "JPY", "GBP"};

    public enum AllocState {
        IDLE, //!< no allocation requested
        FAST_ALLOC, //!< fast allocation on autologin server
        DEMO_REGISTRATION, //!< demo registration form is shown
        ALLOC_ON_SERVER, //!< allocation on a server selected by a user
        AUTO_ALLOC_ON_SERVER //!< autologin allocation on a specified server
    }

    public static interface AllocationCallback {
        void onStarted();
    }

    private Terminal terminal; //! to be retrieved and released
    private AllocState state = AllocState.IDLE; //!< allocation state

    //! a servers list to allocate
    private final ArrayList<ServerRecord> serverRecords = new ArrayList<ServerRecord>(1);

    private ServerRecord currentServer = null; //!< current server
    private ServerLabel[] labels = null; //!< company designations available on server

    private String email;       //!< allocation parameters: email
    private String userName;    //!< allocation parameters: user name
    private String phone;       //!< allocation parameters: phone

    private int amount = 0; //!< allocation parameters: initial balance
    private int leverage = 1; //!< allocation parameters: leverage
    private String serverLabel; //!< allocation parameters: company label
    private String currency = "USD";

    private boolean allocating = false; //!< true when an allocation is being executed
    private int lastResultCode = -1; //!< last allocation result
    private DemoResultRecord demoResult = null; //!< allocation result

    private AllocationCallback callback = null;

    /**
     * reset runs before the listeners subscribe, so the object starts IDLE, with no terminal
     * reference and with user details read from preferences.
     */
    private DemoAccountManager() {
        reset();
        Publisher.subscribe((short) 100, fastAllocListener);
        Publisher.subscribe((short) 4, allocResultListener);
    }

    /**
     * Attempts to run account allocation.
     * @param autologin true for autologin callers
     * @return true on success
     */
    private boolean tryAllocate(AllocState nextState, boolean autologin) {
        // state check
        if (state == AllocState.DEMO_REGISTRATION ||
            state == AllocState.FAST_ALLOC ||
            state == AllocState.AUTO_ALLOC_ON_SERVER) {

            // A second request is refused while one is in flight. The terminal and target server
            // must already be set by setState and loadServer.
            if (!allocating && terminal != null && currentServer != null) {
                // parameters check
                if (currentServer.hash != null && currentServer.hash.length == 16
                        && (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(email)
                        && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(serverLabel))
                        && !TextUtils.isEmpty(currentServer.name)
                        && leverage >= 0 && amount >= 0) {

                    String userAgent = "Android " + Build.VERSION.RELEASE + ", " + Build.BRAND + " "
                            + Build.DEVICE + " (" + Build.DISPLAY + ") ";
                    // The user agent is capped at 62 characters, so an 80-character string keeps
                    // only its first 62.
                    if (userAgent.length() > 62) {
                        userAgent = userAgent.substring(0, 62);
                    }
                    terminal.setCampaign(Settings.getString("Preferential.UtmCampaign", null));
                    String country = Terminal.getStatusText(LocaleUtils.getLocale().getDisplayCountry(Locale.ENGLISH));
                    // A country that fails LocaleUtils.isValid is sent as an empty string, not
                    // left out.
                    if (!LocaleUtils.isValid(country)) {
                        country = "";
                    }
                    Journal.debug("start account allocation");
                    // These MQString copies are cleared right after the native call, whether or
                    // not it started an allocation.
                    MQString user = new MQString();
                    user.addString(userName);
                    MQString phone = new MQString();
                    phone.addString(this.phone);
                    MQString email = new MQString();
                    email.addString(this.email);
                    MQString server = new MQString();
                    server.addString(currentServer.name);
                    // Autologin requests always ask for a deposit of 100000 and ignore the amount
                    // loaded from the server or set by the caller.
                    int amount = autologin ? 100000 : this.amount;

                    String city = Settings.getString("city", "");
                    allocating = terminal.accountsAllocate(currentServer.hash,
                            server, user, phone, email, country, city, serverLabel,
                            leverage, amount);

                    user.release();
                    phone.release();
                    email.release();
                    server.release();
                    // The old result is dropped and the code set to 0 before setState publishes,
                    // so subscribers never see a stale result.
                    if (allocating) {
                        demoResult = null;
                        lastResultCode = 0;
                        setState(nextState);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Loads user details from preferences
     */
    private void loadUserDetails() {
        this.userName = Settings.getString("name", null);
        this.phone = Settings.getString("phone", null);
        this.email = Settings.getString("email", null);
        if (this.phone != null) {
            // Spaces are stripped. A phone that is not stored stays null and later fails the
            // non-empty check in tryAllocate.
            this.phone = this.phone.replace(" ", "");
        }
    }

    //! Attempts to allocate an account on another server
    private boolean allocateNextServer() {
        if (serverRecords.size() == 0)
            return false;
        //! set current server and remove it from the list
        currentServer = serverRecords.get(serverRecords.size() - 1);
        serverRecords.remove(serverRecords.size() - 1);

        loadServer(currentServer);
        serverLabel = findLabelForCurrency();
        // Every queued server uses the autologin path and its fixed deposit.
        return tryAllocate(AllocState.AUTO_ALLOC_ON_SERVER, true);
    }

    //! sets new state
    private void setState(AllocState v) {
        // Must run on the thread ThreadChecker expects, because subscribers are notified from
        // here.
        ThreadChecker.check();
        state = v;
        // IDLE drops the terminal reference. Other states take the current instance once; if none
        // exists it stays null and tryAllocate fails.
        if (state == AllocState.IDLE) {
            terminal = null;
        } else if(terminal == null) {
            terminal = Terminal.getInstance();
        }
        // notify subscribers
        Publisher.publish(32758);
    }

    //! Loads a server and its labels
    private void loadServer(ServerRecord server) {
        // Without a terminal nothing changes, not even currentServer. Callers call setState first
        // so the terminal is set.
        if (terminal == null)
            return;
        currentServer = server;
        //! request a label table and other parameters
        labels = null;
        ServerLabelInfo info = terminal.serversGetLabelInfo(server.hash);
        // When no info is returned, amount, leverage and serverLabel keep their old values and
        // labels stays null.
        if (info != null) {
            amount = info.limit;
            if (info.colors != null && info.colors.length > 0) {
                leverage = info.colors[0];
            }
            serverLabel = null;
            // info.hints must have at least as many entries as info.labels.
            labels = new ServerLabel[info.labels.length];
            for (int i = 0; i < labels.length; ++i) {
                labels[i] = new ServerLabel(info.labels[i], info.hints[i]);
            }
        }
    }

    //! event listeners
    private final TerminalEventListener fastAllocListener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, int param, Object object) {
            // While a fast allocation waits for preferences or server searches, this event re-runs
            // the whole search.
            if (state == AllocState.FAST_ALLOC) {
                tryFastAlloc();
            }
        }
    };

    private final TerminalEventListener allocResultListener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, int param, Object object) {
            // codes 0 and 1 are only stored
            if (id == 0 || id == 1) {
                lastResultCode = id;
                return;
            }

            // Any id other than 0 or 1 ends the current request.
            allocating = false;
            if (id == 2) {
                demoResult = (DemoResultRecord)object;
            } else {
                demoResult = null;
            }

            // Only id 2 with a result carrying a positive login counts as success. Anything else
            // moves on to the next queued server.
            boolean finish = id == 2 && demoResult != null && demoResult.login > 0;
            // attempt to allocate on another server
            if (!finish) {
                // When the queue is empty or the next request cannot start, the manager goes IDLE
                // and publishes the failing id.
                if (!allocateNextServer()) {
                    setState(AllocState.IDLE);
                    Publisher.publish(32758, id, 0, (Object)0);
                    lastResultCode = id;
                }
            }
            if (finish) {
                // Going IDLE first releases the terminal reference before the broker and Api are
                // told and subscribers get the id.
                setState(AllocState.IDLE);
                if (currentServer != null) {
                    FintezaConnect.setBroker(currentServer.name, currentServer.company);
                }
                Api.onAccountAllocated();
                Publisher.publish(32758, id, 0, (Object)0);
                lastResultCode = id;
            }
        }
    };

    /**
     * Chooses and allocates an account on one of the most preferred servers with
     * autoLogin=true.
     * @return true on success
     */
    private boolean tryFastAlloc() {
        // Returning false here keeps FAST_ALLOC, so the event listener retries once preferences
        // are loaded.
        if (!Settings.getBoolean("Preferential.Loaded", false)) {
            return false;
        }

        if (terminal == null)
            return false;

        // The queue is rebuilt on each attempt, so listener retries never duplicate servers.
        serverRecords.clear();

        ServerRecord autoLogin = findDemoServer();
        if (autoLogin == null) {
            return false;
        }
        serverRecords.add(autoLogin);

        List<String> labels = terminal.getPreferentialLabels();

        if (labels != null && labels.size() > 0) {

            List<ServerRecord> servers = new ArrayList<ServerRecord>(labels.size());
            for (String label : labels) {
                ArrayList<ServerRecord> records = new ArrayList<ServerRecord>(labels.size());
                if (terminal.filterServers(label, records, false)) {
                    servers.addAll(records);
                }
            }

            // Labels exist but no search has results yet. The state stays FAST_ALLOC so a later
            // event can retry.
            if (servers.isEmpty()) {
                //! search not completed
                Journal.debug("Favorites: waiting for labels");
                return false;
            }

            for (ServerRecord server : servers) {
                if (server != null) {
                    serverRecords.add(server);
                }
            }
        }

        // The callback fires at most once, when the first request starts. It is cleared so later
        // retries do not call it again.
        if (allocateNextServer()) {
            if (callback != null) {
                //! notify the caller
                callback.onStarted();
                callback = null;
            }
            //! Success
            return true;
        }
        return false;
    }

    /**
     * Retrieves user details: email, name and phone number for demo accounts
     * @param context on-event client (UI activity)
     */
    private void fillDefaults(Context context) {
        // default name
        this.userName = "MetaTrader 4 Android Demo";

        // search google account for email
        this.email = findGoogleEmail(context);
        // try to find phone number
        this.phone = getPhoneNumber(context, " - ");

        // An empty currency makes findLabelForCurrency fall back to the first usable label.
        this.currency = getSupportedCurrency();
    }

    //! searches a registered google account
    private static String findGoogleEmail(Context context) {
        if (context != null) {
            AccountManager manager = AccountManager.get(context);
            if(manager != null) {
                Account[] list = manager.getAccountsByType("com.google");
                if (list != null && list.length > 0) {
                    for (Account account : list) {
                        String name = account.name;
                        if (name != null && !name.isEmpty()) {
                            return account.name;
                        }
                    }
                }
            }
        }
        // Used when the context is null or no Google account has a non-empty name. Otherwise the
        // first non-empty name wins.
        return "autologin@company.com";
    }

    /**
     * A company label and its currency
     */
    private static class ServerLabel {
        public final String label;
        public final String currency;

        public ServerLabel(String label, String currency) {
            this.label = label;
            this.currency = currency;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Prefers a label in the current currency, then any non-null label. Returns null when labels
     * are absent or all unusable.
     */
    private String findLabelForCurrency() {
        if (labels == null)
            return null;

        for (ServerLabel label : labels) {
            if (label != null && label.label != null&& TextUtils.equals(label.currency, currency)) {
                return label.label;
            }
        }
        for (ServerLabel label : labels) {
            if (label != null && label.label != null) {
                return label.label;
            }
        }
        return null;
    }

    /**
     * Retrieves phone number
     * @param context context
     * @return phone number or default_value if not found
     */
    public static String getPhoneNumber(Context context, String default_value) {
        TelephonyManager tel = null;
        if (context != null) {
            tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (tel != null) {
            String phone = "";
            try {
                // Any Throwable here, such as a missing permission, counts as no number. A null or
                // empty number also returns default_value.
                phone = tel.getLine1Number();
            } catch (Throwable t) {
                // ignored
            }
            if (!TextUtils.isEmpty(phone)) {
                return phone;
            }
        }
        return default_value;
    }

    //! search demo company
    private ServerRecord findDemoServer() {
        ArrayList<ServerRecord> servers = new ArrayList<ServerRecord>(1);
        // Only a single match is accepted. Zero or several matches return null.
        terminal.filterServers("MetaQuotes-Demo", servers, true);
        if (servers.size() == 1) {
            return servers.get(0);
        }
        return null;
    }

    //! retrieves system currency name if it is supported by server
    public static String getSupportedCurrency() {
        // An unsupported or null locale makes Currency.getInstance throw. Both cases fall through
        // to an empty string.
        try {
            Currency currency = Currency.getInstance(LocaleUtils.getLocale());
            String system_currency = currency.getCurrencyCode();
            for (int i = 0; i < currencies.length; ++i) {
                if (TextUtils.equals(system_currency, currencies[i])) {
                    return system_currency;
                }
            }
        } catch (IllegalArgumentException e) {
            // do nothing
        } catch (NullPointerException e) {
            // do nothing
        }
        return "";
    }

    public static DemoAccountManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new DemoAccountManager();
            }
            return instance;
        }
    }

    /**
     * Requests demo registration on a specified server
     * @return true on success
     */
    public boolean startDemoRegistration(ServerRecord server) {
        if (server == null) {
            return false;
        }

        // An allocation in progress is dropped by reset, which clears the queue and result but
        // sends no cancel to the terminal.
        if (state != AllocState.IDLE && state != AllocState.DEMO_REGISTRATION) {
            reset();
        }

        serverRecords.clear();

        // load details
        loadUserDetails();

        // setState must come first because loadServer needs the terminal reference it supplies.
        setState(AllocState.DEMO_REGISTRATION);
        loadServer(server);
        return true;
    }

    /**
     * Stops or resets allocation.
     * Subscribers will be notified.
     */
    public void reset() {
        // load details
        loadUserDetails();

        // Details are re-read from preferences, discarding values given to the setters.
        // Subscribers are notified through setState.
        allocating = false;
        serverRecords.clear();
        labels = null;
        demoResult = null;
        setState(AllocState.IDLE);
    }

    /**
     * The setters do not validate. tryAllocate rejects negative numbers and empty strings.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }
    public void setServerLabel(String val) {
        serverLabel = val;
    }
    public void setLeverage(int val) {
        leverage = val;
    }
    public void setEmail(String val) {
        email = val;
    }
    public void setUserName(String val) {
        userName = val;
    }
    public void setPhone(String val) {
        phone = val;
    }

    /**
     * Tries to request demo account allocation for specified allocation parameters
     * @return true if request command successfully sent to server
     */
    public boolean allocateOnServer() {
        // Allowed only from the registration form, and not while a request is pending.
        if (state != AllocState.DEMO_REGISTRATION || allocating) {
            return false;
        }

        return tryAllocate(AllocState.ALLOC_ON_SERVER, false);
    }

    /**
     * Runs quick autologin account allocation
     * @param context on-event reporting client (UI activity)
     * @return true if the allocation request was started.
     * The state property will be changed on allocation completion.
     */
    public boolean startFastAlloc(AllocationCallback callback, Context context) {
        // Starting from DEMO_REGISTRATION, any details entered on the form are overwritten by
        // fillDefaults.
        if (state != AllocState.IDLE && state != AllocState.DEMO_REGISTRATION) {
            return false;
        }

        //! Set state
        setState(AllocState.FAST_ALLOC);

        //! Fill gmail, name, phone
        fillDefaults(context);

        this.callback = callback;
        // If this returns false the state stays FAST_ALLOC, and the event listener keeps retrying.
        return tryFastAlloc();
    }

    //! allocation state
    public AllocState getState() {
        return state;
    }

    /**
     * Signals current allocation to interrupt
     * @return true on success
     */
    public boolean cancelAllocation() {
        // Only allocations on a user-selected server can be cancelled. Fast and autologin
        // allocations return false.
        if (allocating && state == AllocState.ALLOC_ON_SERVER) {
            if (terminal != null)
                terminal.accountsAllocationCancel();
            reset();
            return true;
        }
        return false;
    }

    /**
     * -1 before any allocation, 0 once a request starts, then the last event id received.
     */
    public int getLastResultCode() {
        return lastResultCode;
    }

    //! retrieves allocation result for successfully completed allocations
    public DemoResultRecord getDemoResult() {
        return demoResult;
    }

    //! current server
    public ServerRecord getCurrentServer() {
        return currentServer;
    }

    //! current allocation parameters
    public int getAmount() {
        return amount;
    }
    public String getServerLabel() {
        return serverLabel;
    }
    public int getLeverage() {
        return leverage;
    }
    public String getEmail() {
        return email;
    }
    public String getUserName() {
        return userName;
    }
    public String getPhone() {
        return phone;
    }
}
