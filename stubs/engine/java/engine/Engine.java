/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: the core
 * state, kept in memory and shared by the Robolectric shadows of this package. It holds the trade
 * servers (read from engine/servers.json) with the accounts they keep, the terminal's own bases
 * (servers base with the broker labels known, saved accounts, OTP generator and PIN), and the one
 * connection, and it publishes the events the app's Java code waits for. Nothing here opens a
 * socket or calls a host.
 */
package engine;

import android.os.Build;
import android.provider.Settings;

import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.AccountRecord;
import com.raldavo.serformance.types.DemoResultRecord;
import com.raldavo.serformance.types.MailAddress;
import com.raldavo.serformance.types.ServerLabelInfo;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.types.TradeInfoRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Engine {
    /** Guards every field below. Market is never called while it is held. */
    static final Object LOCK = new Object();

    private Engine() {
    }

    // ---------------------------------------------------------------------------------------------
    // Interface used by Market and the shadows

    /** Delivers an event to the app the way the native code did: through Publisher.pumpMessage. */
    public static void publish(int what, int arg1, int arg2, Object obj) {
        Publisher.pumpMessage(what, arg1, arg2, obj);
    }

    /** Login of the connected account, or 0. */
    public static long login() {
        return state == 3 ? sessionLogin : 0;
    }

    /** Server of the connected account, or null. */
    public static String server() {
        return state == 3 ? sessionServer : null;
    }

    public static boolean isConnected() {
        return state == 3;
    }

    /** Forgets everything: servers, bases, connection, mail, news and the market. */
    public static void reset() {
        synchronized (LOCK) {
            generation++;
            allocation++;
            binding++;
            state = 0;
            sessionLogin = 0;
            sessionServer = null;
            sessionPassword = null;
            lastServer = null;
            resume = false;
            networkAvailable = true;
            pendingOtp = null;
            servers = null;
            serversOpen = false;
            serversPath = null;
            filtered.clear();
            preferential.clear();
            whiteLabels.clear();
            accounts.clear();
            accountsPath = null;
            otpPath = null;
            otpSecret = null;
            otpPin = null;
            timeDelta = 0;
            campaign = null;
            metaQuotesId = 0;
            initialized = false;
        }
        ShadowTerminalMail.clear();
        ShadowTerminalNews.clear();
        Market.reset();
    }

    // ---------------------------------------------------------------------------------------------
    // The trade servers and the accounts they hold

    static final class Server {
        String name;
        String company;
        String host;
        String region;
        String description;
        int port;
        boolean demo;
        boolean autologin;
        byte[] hash;
        String[] types = new String[0];
        int[] leverages = new int[0];
        int deposit;
        long nextLogin;
        /** Oldest client build the server lets in; older ones are told to update (event 2). */
        int minBuild;
        String welcomeFrom;
        String welcomeSubject;
        String welcomeBody;
        final List<MailAddressData> addresses = new ArrayList<>();
        final Map<Long, Holder> accounts = new LinkedHashMap<>();
    }

    static final class MailAddressData {
        long id;
        String name;
    }

    /** An account as its server keeps it. */
    static final class Holder {
        long login;
        String password;
        String investor;
        String name;
        String email;
        String phone;
        String currency;
        int leverage;
        double deposit;
        boolean demo;
        boolean otpRequired;
        byte[] otpSecret;
        boolean created;
        /** Mail waiting for the next connection of this account. */
        final List<Mail> inbox = new ArrayList<>();
    }

    /** One mail message, as the server sends it and as the mail base keeps it. */
    static final class Mail {
        long id;
        String from;
        long fromId;
        long toId;
        String subject;
        String body;
        long time;
        boolean read;
    }

    private static Map<String, Server> servers;
    private static boolean serversOpen;
    private static String serversPath;
    private static final List<Server> filtered = new ArrayList<>();
    private static final List<String> preferential = new ArrayList<>();
    private static final List<String> whiteLabels = new ArrayList<>();

    /** Servers by name, read from engine/servers.json on first use. Call with LOCK held. */
    static Map<String, Server> servers() {
        if (servers == null) {
            servers = new LinkedHashMap<>();
            try {
                JSONArray list = new JSONObject(resource("engine/servers.json")).getJSONArray("servers");
                for (int i = 0; i < list.length(); i++) {
                    Server server = readServer(list.getJSONObject(i));
                    servers.put(server.name, server);
                }
            } catch (JSONException e) {
                throw new IllegalStateException("engine/servers.json", e);
            }
        }
        return servers;
    }

    private static Server readServer(JSONObject o) throws JSONException {
        Server s = new Server();
        s.name = o.getString("name");
        s.company = o.getString("company");
        s.host = o.optString("host", "127.0.0.1");
        s.port = o.optInt("port", 443);
        s.region = o.optString("region", "");
        s.description = o.optString("description", "");
        s.demo = o.optBoolean("demo", false);
        s.autologin = o.optBoolean("autologin", false);
        s.hash = md5(s.name.getBytes(StandardCharsets.UTF_8));
        s.deposit = o.optInt("deposit", 0);
        s.nextLogin = o.optLong("nextLogin", 1000);
        s.minBuild = o.optInt("minBuild", 0);
        JSONArray types = o.optJSONArray("accountTypes");
        if (types != null) {
            s.types = new String[types.length()];
            for (int i = 0; i < types.length(); i++)
                s.types[i] = types.getString(i);
        }
        JSONArray leverages = o.optJSONArray("leverages");
        if (leverages != null) {
            s.leverages = new int[leverages.length()];
            for (int i = 0; i < leverages.length(); i++)
                s.leverages[i] = leverages.getInt(i);
        }
        JSONArray addresses = o.optJSONArray("mailAddresses");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            MailAddressData a = new MailAddressData();
            a.id = addresses.getJSONObject(i).getLong("id");
            a.name = addresses.getJSONObject(i).getString("name");
            s.addresses.add(a);
        }
        JSONObject welcome = o.optJSONObject("welcomeMail");
        if (welcome != null) {
            s.welcomeFrom = welcome.getString("from");
            s.welcomeSubject = welcome.getString("subject");
            s.welcomeBody = welcome.getString("body");
        }
        JSONArray holders = o.optJSONArray("accounts");
        for (int i = 0; holders != null && i < holders.length(); i++) {
            JSONObject a = holders.getJSONObject(i);
            Holder h = new Holder();
            h.login = a.getLong("login");
            h.password = a.getString("password");
            h.investor = a.getString("investor");
            h.name = a.getString("name");
            h.email = a.optString("email", "");
            h.phone = a.optString("phone", "");
            h.currency = a.optString("currency", "USD");
            h.leverage = a.optInt("leverage", 100);
            h.deposit = a.optDouble("deposit", 0);
            h.demo = a.optBoolean("demo", s.demo);
            h.otpRequired = a.optBoolean("otpRequired", false);
            welcome(s, h);
            s.accounts.put(h.login, h);
            s.nextLogin = Math.max(s.nextLogin, h.login + 1);
        }
        return s;
    }

    /** The server's welcome letter goes into a new account's inbox. */
    private static void welcome(Server s, Holder h) {
        if (s.welcomeSubject == null)
            return;
        Mail m = new Mail();
        m.from = s.welcomeFrom;
        m.fromId = 0;
        m.toId = h.login;
        m.subject = s.welcomeSubject;
        m.body = s.welcomeBody;
        m.time = System.currentTimeMillis();
        h.inbox.add(m);
    }

    /**
     * The server's side of mail: a letter from one of the server's mail addresses to an account.
     * It reaches the account's mail base at once while that account is connected, else at its next
     * connection. False when the server has no such account or address.
     */
    public static boolean mailFromServer(String server, long login, long fromId, String subject, String body) {
        Mail m = new Mail();
        boolean now;
        synchronized (LOCK) {
            Server s = serverByName(server);
            Holder h = holder(server, login);
            for (MailAddressData a : s == null ? new ArrayList<MailAddressData>() : s.addresses)
                if (a.id == fromId)
                    m.from = a.name;
            if (h == null || m.from == null)
                return false;
            m.fromId = fromId;
            m.toId = login;
            m.subject = subject;
            m.body = body;
            m.time = System.currentTimeMillis();
            now = state == 3 && sessionLogin == login && s.name.equalsIgnoreCase(sessionServer);
            if (!now)
                h.inbox.add(m);
        }
        if (now)
            ShadowTerminalMail.deliver(login, Arrays.asList(m));
        return true;
    }

    static Server serverByName(String name) {
        if (name == null)
            return null;
        for (Server s : servers().values())
            if (s.name.equalsIgnoreCase(name))
                return s;
        return null;
    }

    static Server serverByHash(byte[] hash) {
        if (hash == null)
            return null;
        for (Server s : servers().values())
            if (Arrays.equals(s.hash, hash))
                return s;
        return null;
    }

    /**
     * serversBaseInitialize: the base file keeps the broker labels known, one a line. -1 without a
     * path or when the file can't be read or made, 1 when it did not exist yet (made empty now, for
     * the bundled labels to fill), otherwise 0.
     */
    static int serversOpen(String path, List<String> labels) {
        synchronized (LOCK) {
            if (path == null)
                return -1;
            servers();
            preferential.clear();
            if (labels != null)
                preferential.addAll(labels);
            File file = new File(path);
            boolean fresh = !file.isFile();
            whiteLabels.clear();
            try {
                if (fresh)
                    Files.write(file.toPath(), new byte[0]);
                else
                    for (String label : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                        if (!label.isEmpty())
                            whiteLabels.add(label);
            } catch (IOException e) {
                return -1;
            }
            serversPath = path;
            serversOpen = true;
            filtered.clear();
            for (Server s : sorted(servers().values()))
                if (isNamed(s, whiteLabels))
                    filtered.add(s);
            return fresh ? 1 : 0;
        }
    }

    static void serversClose() {
        synchronized (LOCK) {
            serversOpen = false;
            filtered.clear();
        }
    }

    /**
     * serversWhiteLabels: broker labels (bundled with the app or fetched from the web API), kept in
     * the servers base file. The search lists a server only once a label names it.
     */
    static void serversWhiteLabels(List<String> labels) {
        int added = 0;
        synchronized (LOCK) {
            for (String label : labels == null ? new ArrayList<String>() : labels)
                if (label != null && !whiteLabels.contains(label) && whiteLabels.add(label))
                    added++;
            try {
                if (added > 0 && serversPath != null)
                    Files.write(new File(serversPath).toPath(), whiteLabels, StandardCharsets.UTF_8);
            } catch (IOException e) {
                journal("Servers", "can't save servers base: %s", e.getMessage());
            }
        }
        journal("Servers", "%d white labels added", added);
    }

    static void serversPreferential(List<String> labels) {
        synchronized (LOCK) {
            preferential.clear();
            if (labels != null)
                preferential.addAll(labels);
        }
    }

    /** Servers whose company is a preferential label come first, then by name. */
    private static List<Server> sorted(Iterable<Server> list) {
        List<Server> result = new ArrayList<>();
        for (Server s : list)
            result.add(s);
        result.sort((a, b) -> {
            boolean pa = isNamed(a, preferential), pb = isNamed(b, preferential);
            if (pa != pb)
                return pa ? -1 : 1;
            return a.name.compareToIgnoreCase(b.name);
        });
        return result;
    }

    /** True when one of the labels is the server's company or name. */
    private static boolean isNamed(Server s, List<String> labels) {
        for (String label : labels)
            if (label != null && (s.company.equalsIgnoreCase(label) || s.name.equalsIgnoreCase(label)))
                return true;
        return false;
    }

    /**
     * serversFilter: servers of a known broker label whose name or company holds the label or the
     * search text (both empty: all); with separate set only servers that open demo accounts. Into
     * out when given, else into the list read by filteredAt/filteredCount. True when something
     * matched.
     */
    static boolean serversFilter(String label, String search, List<ServerRecord> out, boolean separate) {
        List<Server> found = new ArrayList<>();
        synchronized (LOCK) {
            String l = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
            String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
            for (Server s : sorted(servers().values())) {
                if (separate && !s.demo || !isNamed(s, whiteLabels))
                    continue;
                if (l.isEmpty() && q.isEmpty() || matches(s, l) || matches(s, q))
                    found.add(s);
            }
            if (out == null) {
                filtered.clear();
                filtered.addAll(found);
            }
        }
        if (out != null)
            for (Server s : found)
                out.add(serverRecord(s));
        return !found.isEmpty();
    }

    private static boolean matches(Server s, String text) {
        if (text.isEmpty())
            return false;
        String name = s.name.toLowerCase(Locale.ROOT), company = s.company.toLowerCase(Locale.ROOT);
        if (name.contains(text) || company.contains(text))
            return true;
        // "acme demo" finds "Acme-Demo": separators are ignored.
        String bare = text.replaceAll("[^\\p{L}\\p{N}]", "");
        return !bare.isEmpty() && (name.replaceAll("[^\\p{L}\\p{N}]", "").contains(bare)
                || company.replaceAll("[^\\p{L}\\p{N}]", "").contains(bare));
    }

    static ServerRecord filteredAt(int n) {
        Server s;
        synchronized (LOCK) {
            if (n < 0 || n >= filtered.size())
                return null;
            s = filtered.get(n);
        }
        return serverRecord(s);
    }

    static int filteredCount() {
        synchronized (LOCK) {
            return filtered.size();
        }
    }

    static ServerRecord serverRecord(String name) {
        Server s;
        synchronized (LOCK) {
            s = serverByName(name);
        }
        return s == null ? null : serverRecord(s);
    }

    static ServerRecord serverForAccount(long login) {
        Server s;
        synchronized (LOCK) {
            Account a = accounts.get(login);
            s = a == null ? null : serverByName(a.server);
        }
        return s == null ? null : serverRecord(s);
    }

    static ServerRecord serverRecord(Server s) {
        byte flags = (byte) ((s.demo ? 1 : 0) | (s.autologin ? 2 : 0));
        // The last constructor argument is kept as the record's company.
        ServerRecord r = make(ServerRecord.class, s.name, s.host + ":" + s.port, s.region, flags, s.port, 0L,
                s.company);
        System.arraycopy(s.hash, 0, r.hash, 0, 16);
        return r;
    }

    /** Account types ("Name,Currency"), leverages and the default deposit of a server. */
    static ServerLabelInfo labelInfo(byte[] hash) {
        Server s;
        synchronized (LOCK) {
            s = serverByHash(hash);
        }
        if (s == null)
            return null;
        ServerLabelInfo info = make(ServerLabelInfo.class, s.types.clone(), s.leverages.clone(), s.deposit);
        put(info, "deposit", s.deposit);
        put(info, "leverages", s.leverages.clone());
        put(info, "currencies", info.hints);
        return info;
    }

    /** The connected server's mail addresses; empty when offline. */
    static List<MailAddress> mailAddresses() {
        List<MailAddress> list = new ArrayList<>();
        synchronized (LOCK) {
            Server s = state == 3 ? serverByName(sessionServer) : null;
            if (s != null)
                for (MailAddressData a : s.addresses)
                    list.add(new MailAddress(a.id, a.name));
        }
        return list;
    }

    /** Name of the server fast demo allocation uses, or null. */
    static String autologinServer() {
        synchronized (LOCK) {
            for (Server s : servers().values())
                if (s.autologin)
                    return s.name;
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The terminal's accounts base

    /** An account as the terminal keeps it in accounts.dat. */
    static final class Account {
        long login;
        String server;
        String name;
        String password;
        boolean passwordSaved;
        long createdTime;
        double balance;
        String currency = "";
        String company = "";
        int leverage;
        boolean demo;
        boolean real;
        byte tradeMode;
    }

    private static final Map<Long, Account> accounts = new LinkedHashMap<>();
    private static String accountsPath;
    private static String campaign;
    private static long metaQuotesId;

    static boolean accountsOpen(String path) {
        synchronized (LOCK) {
            if (path == null)
                return false;
            File file = new File(path);
            if (file.getParentFile() != null && !file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
                return false;
            accounts.clear();
            accountsPath = path;
            if (file.isFile()) {
                try {
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        String[] f = line.split("\t", -1);
                        if (f.length < 13)
                            continue;
                        Account a = new Account();
                        a.login = Long.parseLong(f[0]);
                        a.server = unescape(f[1]);
                        a.name = unescape(f[2]);
                        a.passwordSaved = "1".equals(f[3]);
                        a.password = f[4].isEmpty() ? null : reveal(f[4]);
                        a.createdTime = Long.parseLong(f[5]);
                        a.balance = Double.parseDouble(f[6]);
                        a.currency = unescape(f[7]);
                        a.company = unescape(f[8]);
                        a.leverage = Integer.parseInt(f[9]);
                        a.demo = "1".equals(f[10]);
                        a.real = "1".equals(f[11]);
                        a.tradeMode = Byte.parseByte(f[12]);
                        accounts.put(a.login, a);
                    }
                } catch (IOException | RuntimeException e) {
                    return false;
                }
            }
            return true;
        }
    }

    static void accountsClose() {
        synchronized (LOCK) {
            accountsSave();
            accounts.clear();
            accountsPath = null;
        }
    }

    /** Writes accounts.dat. Call with LOCK held. */
    private static void accountsSave() {
        if (accountsPath == null)
            return;
        StringBuilder sb = new StringBuilder();
        for (Account a : accounts.values()) {
            sb.append(a.login).append('\t').append(escape(a.server)).append('\t').append(escape(a.name))
                    .append('\t').append(a.passwordSaved ? 1 : 0).append('\t')
                    .append(a.passwordSaved && a.password != null ? hide(a.password) : "").append('\t')
                    .append(a.createdTime).append('\t').append(a.balance).append('\t')
                    .append(escape(a.currency)).append('\t').append(escape(a.company)).append('\t')
                    .append(a.leverage).append('\t').append(a.demo ? 1 : 0).append('\t')
                    .append(a.real ? 1 : 0).append('\t').append(a.tradeMode).append('\n');
        }
        try {
            Files.write(new File(accountsPath).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            journal("Accounts", "can't save accounts base: %s", e.getMessage());
        }
    }

    /**
     * accountsAdd: keeps an account of the server with that hash; password null means not saved.
     * The name is what the caller knows (the login as text) until the server tells the holder's.
     */
    static boolean accountsAdd(byte[] hash, String name, long login, String password) {
        synchronized (LOCK) {
            Server s = serverByHash(hash);
            if (s == null || accountsPath == null || login <= 0)
                return false;
            Account a = accounts.get(login);
            if (a == null || !s.name.equals(a.server)) {
                a = new Account();
                a.login = login;
                a.server = s.name;
                a.name = name == null ? Long.toString(login) : name;
                a.company = s.company;
                a.demo = s.demo;
                a.real = false;
                accounts.put(login, a);
            }
            a.passwordSaved = password != null;
            a.password = password;
            accountsSave();
        }
        journal("Accounts", "'%d': account added on %s", login, serverNameOfHash(hash));
        publish(200, 0, 0, null);
        return true;
    }

    private static String serverNameOfHash(byte[] hash) {
        synchronized (LOCK) {
            Server s = serverByHash(hash);
            return s == null ? null : s.name;
        }
    }

    static boolean accountsDelete(long login) {
        synchronized (LOCK) {
            if (accounts.remove(login) == null)
                return false;
            accountsSave();
        }
        journal("Accounts", "'%d': account deleted", login);
        publish(200, 0, 0, null);
        return true;
    }

    static int accountsTotal() {
        synchronized (LOCK) {
            return accounts.size();
        }
    }

    static AccountRecord accountRecord(long login) {
        Account copy;
        synchronized (LOCK) {
            Account a = accounts.get(login);
            if (a == null)
                return null;
            copy = copy(a);
        }
        return accountRecord(copy);
    }

    static boolean accountRecords(List<AccountRecord> out) {
        List<Account> copies = new ArrayList<>();
        synchronized (LOCK) {
            if (accountsPath == null)
                return false;
            for (Account a : accounts.values())
                copies.add(copy(a));
        }
        out.clear();
        for (Account a : copies)
            out.add(accountRecord(a));
        return true;
    }

    private static Account copy(Account a) {
        Account c = new Account();
        c.login = a.login;
        c.server = a.server;
        c.name = a.name;
        c.password = a.password;
        c.passwordSaved = a.passwordSaved;
        c.createdTime = a.createdTime;
        c.balance = a.balance;
        c.currency = a.currency;
        c.company = a.company;
        c.leverage = a.leverage;
        c.demo = a.demo;
        c.real = a.real;
        c.tradeMode = a.tradeMode;
        return c;
    }

    /**
     * The balance the connected account has now (from the market, through the terminal's own
     * tradeGetInfo), kept in the base so the account list shows the last known one.
     */
    private static void refreshBalance(Account copy) {
        if (copy.login == 0 || copy.login != login())
            return;
        Terminal terminal = Terminal.getInstance();
        TradeInfoRecord info = new TradeInfoRecord();
        if (terminal == null || !terminal.tradeGetInfo(info))
            return;
        copy.balance = info.balance;
        synchronized (LOCK) {
            Account a = accounts.get(copy.login);
            if (a != null && a.balance != info.balance) {
                a.balance = info.balance;
                accountsSave();
            }
        }
    }

    private static AccountRecord accountRecord(Account a) {
        refreshBalance(a);
        MQString name = mq(a.name), currency = mq(a.currency), company = mq(a.company);
        AccountRecord r = make(AccountRecord.class, name, a.login, a.passwordSaved, a.server, a.createdTime, a.demo,
                a.real, currency, company, a.tradeMode, (short) a.leverage, a.balance);
        name.release();
        currency.release();
        company.release();
        put(r, "passwordSaved", a.passwordSaved);
        put(r, "hasPassword", a.passwordSaved);
        return r;
    }

    static boolean basesVisible() {
        return sessionLogin != 0;
    }

    static void setCampaign(String value) {
        synchronized (LOCK) {
            campaign = value;
        }
    }

    static void setMetaQuotesId(long id) {
        synchronized (LOCK) {
            metaQuotesId = id;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle and clock

    private static boolean initialized;
    private static long timeDelta;

    static boolean start() {
        synchronized (LOCK) {
            initialized = true;
        }
        journal("Terminal", "trading engine started");
        return true;
    }

    static void stop() {
        disconnect();
        synchronized (LOCK) {
            initialized = false;
            allocation++;
            binding++;
        }
    }

    /** Server-synchronised unix time in seconds: the device clock less the stored delta. */
    static long syncTime() {
        synchronized (LOCK) {
            return System.currentTimeMillis() / 1000 - timeDelta;
        }
    }

    static void setTimeDelta(long seconds) {
        synchronized (LOCK) {
            timeDelta = seconds;
        }
    }

    /** The app's version code, as the library was built with it. */
    static int buildVersion() {
        try {
            return (int) RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    static String deviceId() {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
        }
        return hex(md5(("device:" + androidId + ":" + Build.FINGERPRINT).getBytes(StandardCharsets.UTF_8)))
                .toUpperCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------------------------------------
    // The connection

    private static volatile int state;
    private static volatile long sessionLogin;
    private static volatile String sessionServer;
    private static String sessionPassword;
    private static boolean sessionSave;
    private static String lastServer;
    private static boolean networkAvailable = true;
    private static boolean resume;
    private static String pendingOtp;
    private static int generation;
    /** Generation of the connect whose session has not yet reached state 1. */
    private static int starting;
    /** Generation of the session that has authorised and opens (or opened) the market. */
    private static int served;

    static int state() {
        return state;
    }

    /** Server of the account the last connect was for (also while connecting or offline). */
    static String sessionServer() {
        return sessionLogin == 0 ? null : sessionServer;
    }

    static String lastServer() {
        synchronized (LOCK) {
            return lastServer;
        }
    }

    static String serverId() {
        synchronized (LOCK) {
            Server s = state == 3 ? serverByName(sessionServer) : null;
            return s == null ? null : hex(s.hash);
        }
    }

    static String accessPoint() {
        synchronized (LOCK) {
            Server s = state == 3 ? serverByName(sessionServer) : null;
            return s == null ? null : s.host + ":" + s.port;
        }
    }

    /** Holder's name from the server when connected, else the name the terminal keeps. */
    static String accountName() {
        synchronized (LOCK) {
            Account a = accounts.get(sessionLogin);
            Holder h = state == 3 ? holder(sessionServer, sessionLogin) : null;
            if (h != null)
                return h.name;
            return a == null ? null : a.name;
        }
    }

    static String linkId() {
        synchronized (LOCK) {
            if (state != 3)
                return null;
            return hex(md5((deviceId() + ":" + sessionServer + ":" + sessionLogin + ":" + campaign)
                    .getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        }
    }

    private static Holder holder(String server, long login) {
        Server s = serverByName(server);
        return s == null ? null : s.accounts.get(login);
    }

    /**
     * networkInnerConnect: starts connecting to a saved account; password null means the saved one
     * (or the one this session was authorised with). False when the terminal has no such account.
     */
    static boolean connect(long login, String password, boolean save, boolean firstRun) {
        final int gen;
        boolean leaving, kept;
        synchronized (LOCK) {
            Account a = accounts.get(login);
            if (a == null)
                return false;
            if (password == null) {
                if (a.passwordSaved)
                    password = a.password;
                else if (login == sessionLogin)
                    password = sessionPassword;
            }
            // The account that the session serves already (connecting or connected) keeps it.
            kept = login == sessionLogin && Objects.equals(password, sessionPassword) && save == sessionSave
                    && (state != 0 || starting == generation);
            if (kept && served != generation)
                return true;
            leaving = state == 3;
            gen = kept ? generation : ++generation;
            if (!kept) {
                starting = gen;
                state = 0;
                sessionLogin = login;
                sessionServer = a.server;
                sessionPassword = password;
                sessionSave = save;
                resume = false;
            }
        }
        if (kept) {
            // Authorised: the bases that the app closed and opened again for this connect are
            // served from the same session.
            Market.onConnected(sessionServer, login);
            publish(200, 0, 0, null);
            return true;
        }
        if (leaving) {
            Market.onDisconnected();
            publish(1, 0, 0, null);
        }
        final String pwd = password;
        Thread thread = new Thread(() -> session(gen, login, pwd, save, firstRun), "engine-connect");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** Moves the connection to a state and tells the app, unless a newer connect took over. */
    private static boolean step(int gen, int next) {
        synchronized (LOCK) {
            if (gen != generation)
                return false;
            starting = 0;
            state = next;
            publish(1, next, 0, null);
            return true;
        }
    }

    private static void session(int gen, long login, String password, boolean save, boolean firstRun) {
        if (!step(gen, 1))
            return;
        String serverName;
        Holder holder;
        boolean bound = false;
        synchronized (LOCK) {
            if (gen != generation)
                return;
            Account account = accounts.get(login);
            Server server = account == null ? null : serverByName(account.server);
            if (server == null) {
                state = 0;
                publish(1, 0, 0, null);
                publish(5, 0, (int) login, account == null ? null : account.server);
                journal("Network", "'%d': invalid server", login);
                return;
            }
            serverName = server.name;
            if (!networkAvailable) {
                resume = true;
                state = 0;
                publish(1, 0, 0, null);
                journal("Network", "'%d': no connection to %s, waiting for the network", login, serverName);
                return;
            }
            journal("Network", "'%d': connecting to %s", login, serverName);
        }
        if (!step(gen, 2))
            return;
        synchronized (LOCK) {
            if (gen != generation)
                return;
            Server server = serverByName(serverName);
            if (buildVersion() < server.minBuild) {
                state = 0;
                publish(1, 0, 0, null);
                publish(2, 0, (int) login, serverName);
                journal("Network", "'%d': %s requires client build %d or later", login, serverName, server.minBuild);
                return;
            }
            holder = server.accounts.get(login);
            // The typed code stays for the connects that follow (the login screen may connect
            // twice); it is only good for its own 30 s period and the ones next to it.
            String otp = pendingOtp;
            if (holder == null || password == null
                    || !password.equals(holder.password) && !password.equals(holder.investor)) {
                state = 0;
                publish(1, 0, 0, null);
                publish(3, 0, (int) login, serverName);
                journal("Network", "'%d': authorization on %s failed (invalid account)", login, serverName);
                return;
            }
            if (holder.otpRequired && holder.otpSecret == null) {
                if (!firstRun || otpSecret == null) {
                    state = 0;
                    publish(1, 0, 0, null);
                    publish(7003, 1, (int) login, serverName);
                    journal("Network", "'%d': one-time password binding required by %s", login, serverName);
                    return;
                }
                holder.otpSecret = otpSecret.clone();
                bound = true;
            } else if (holder.otpSecret != null && !otpValid(holder.otpSecret, otp)) {
                state = 0;
                publish(1, 0, 0, null);
                publish(7002, 0, (int) login, serverName);
                journal("Network", "'%d': one-time password required by %s", login, serverName);
                return;
            }
        }
        boolean create;
        synchronized (LOCK) {
            if (gen != generation)
                return;
            create = !holder.created;
            holder.created = true;
        }
        if (create)
            Market.createAccount(serverName, login, holder.deposit, holder.currency, holder.leverage);
        synchronized (LOCK) {
            if (gen != generation)
                return;
            Server server = serverByName(serverName);
            Account a = accounts.get(login);
            if (a != null) {
                a.name = holder.name;
                a.currency = holder.currency;
                a.company = server.company;
                a.leverage = holder.leverage;
                a.demo = holder.demo;
                // The app reads this flag as a read-only login with the investor password (its
                // investor mark, no password change).
                a.real = !password.equals(holder.password);
                // Read by the app as the digits of the stored balance (those of the trade info).
                a.tradeMode = 2;
                if (a.createdTime == 0)
                    a.createdTime = System.currentTimeMillis() / 1000;
                if (a.balance == 0)
                    a.balance = holder.deposit;
                // The password is kept only when the user asked to save it.
                a.passwordSaved = save;
                a.password = save ? password : null;
                accountsSave();
            }
            lastServer = serverName;
            served = gen;
            journal("Network", "'%d': authorized on %s through %s:%d", login, serverName, server.host, server.port);
        }
        Market.onConnected(serverName, login);
        List<Mail> mail;
        synchronized (LOCK) {
            if (gen != generation)
                return;
            // Connected only once the market is: an order sent on state 3 finds it ready.
            state = 3;
            publish(1, 3, 0, null);
            publish(200, 0, 0, null);
            if (bound) {
                publish(7003, 0, (int) login, serverName);
                journal("Network", "'%d': one-time password bound on %s", login, serverName);
            }
            mail = new ArrayList<>(holder.inbox);
            holder.inbox.clear();
        }
        ShadowTerminalMail.deliver(login, mail);
        ShadowTerminalNews.deliver(serverName);
    }

    /** networkInnerDisconnect: drops the connection (and any connect under way). */
    static void disconnect() {
        boolean leaving, notify;
        Account current;
        synchronized (LOCK) {
            Account a = accounts.get(sessionLogin);
            current = a == null ? null : copy(a);
        }
        if (current != null)
            refreshBalance(current);
        synchronized (LOCK) {
            generation++;
            leaving = state == 3;
            notify = state != 0;
            state = 0;
            resume = false;
        }
        if (leaving)
            Market.onDisconnected();
        if (notify) {
            publish(1, 0, 0, null);
            journal("Network", "'%d': disconnected", sessionLogin);
        }
    }

    /** True when the session keeps a password to come back with, so bases may stay open. */
    static boolean storePassword() {
        synchronized (LOCK) {
            Account a = accounts.get(sessionLogin);
            return a != null && (a.passwordSaved || sessionPassword != null);
        }
    }

    static void setNetworkAvailable(boolean available) {
        boolean drop, back;
        long login;
        String password;
        boolean save;
        synchronized (LOCK) {
            if (networkAvailable == available)
                return;
            networkAvailable = available;
            drop = !available && state != 0;
            back = available && resume && sessionLogin != 0;
            login = sessionLogin;
            password = sessionPassword;
            save = sessionSave;
        }
        if (drop) {
            disconnect();
            synchronized (LOCK) {
                resume = true;
            }
        }
        if (back)
            connect(login, password, save, false);
    }

    static void setOtp(String code) {
        synchronized (LOCK) {
            pendingOtp = code;
        }
    }

    /** accountsChangePassword: 0 master, 1 investor; the current master password is required. */
    static boolean changePassword(int type, String current, String next) {
        final long login;
        final String serverName;
        synchronized (LOCK) {
            if (state != 3)
                return false;
            login = sessionLogin;
            serverName = sessionServer;
        }
        run("engine-password", () -> {
            boolean ok;
            synchronized (LOCK) {
                Holder h = holder(serverName, login);
                ok = h != null && current != null && current.equals(h.password) && next != null && !next.isEmpty();
                if (ok) {
                    if (type == 0) {
                        h.password = next;
                        Account a = accounts.get(login);
                        if (a != null && a.passwordSaved) {
                            a.password = next;
                            accountsSave();
                        }
                        if (login == sessionLogin)
                            sessionPassword = next;
                    } else
                        h.investor = next;
                }
            }
            journal("Accounts", "'%d': %s password change %s", login, type == 0 ? "master" : "investor",
                    ok ? "done" : "failed");
            publish(8001, ok ? 1 : 0, type, null);
        });
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Demo accounts

    private static int allocation;

    /** accountsAllocate: opens a demo account on the server of that hash; result by event 4. */
    static boolean allocate(byte[] hash, String name, String phone, String email, String label, int leverage,
                            int deposit) {
        final int gen;
        final Server server;
        synchronized (LOCK) {
            server = serverByHash(hash);
            if (server == null || accountsPath == null)
                return false;
            gen = ++allocation;
        }
        run("engine-allocate", () -> {
            publish(4, 0, 0, null);
            publish(4, 1, 0, null);
            String currency = null;
            for (String type : server.types) {
                int comma = type.indexOf(',');
                if (comma > 0 && type.substring(0, comma).equals(label))
                    currency = type.substring(comma + 1);
            }
            boolean leverageOffered = false;
            for (int l : server.leverages)
                leverageOffered |= l == leverage;
            Holder h = null;
            String password = null, investor = null;
            synchronized (LOCK) {
                if (gen != allocation)
                    return;
                if (server.demo && currency != null && leverageOffered && deposit > 0 && name != null
                        && !name.isEmpty()) {
                    h = new Holder();
                    h.login = server.nextLogin++;
                    h.password = password = newPassword();
                    h.investor = investor = newPassword();
                    h.name = name;
                    h.email = email;
                    h.phone = phone;
                    h.currency = currency;
                    h.leverage = leverage;
                    h.deposit = deposit;
                    h.demo = true;
                    h.created = true;
                    welcome(server, h);
                    server.accounts.put(h.login, h);
                }
            }
            if (h == null) {
                journal("Accounts", "demo account allocation on %s failed", server.name);
                publish(4, 3, 0, null);
                return;
            }
            Market.createAccount(server.name, h.login, h.deposit, h.currency, h.leverage);
            synchronized (LOCK) {
                if (gen != allocation)
                    return;
                Account a = new Account();
                a.login = h.login;
                a.server = server.name;
                a.name = h.name;
                a.password = password;
                a.passwordSaved = true;
                a.currency = h.currency;
                a.company = server.company;
                a.leverage = h.leverage;
                a.balance = h.deposit;
                a.demo = true;
                accounts.put(a.login, a);
                accountsSave();
            }
            journal("Accounts", "'%d': demo account allocated on %s", h.login, server.name);
            MQString p = mq(password), i = mq(investor);
            DemoResultRecord result = make(DemoResultRecord.class, h.login, p, i);
            p.release();
            i.release();
            put(result, "login", h.login);
            put(result, "password", password);
            put(result, "investorPassword", investor);
            publish(200, 0, 0, null);
            publish(4, 2, 0, result);
        });
        return true;
    }

    static void allocationCancel() {
        synchronized (LOCK) {
            allocation++;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    private static String newPassword() {
        String letters = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ", digits = "23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++)
            sb.append(letters.charAt(random.nextInt(letters.length())));
        for (int i = 0; i < 2; i++)
            sb.append(digits.charAt(random.nextInt(digits.length())));
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // One-time passwords: the generator (secret + clock, 30 s period) and its PIN

    private static String otpPath;
    private static byte[] otpSecret;
    private static String otpPin;
    private static int binding;

    static boolean otpOpen(String path) {
        synchronized (LOCK) {
            if (path == null)
                return false;
            File file = new File(path);
            otpSecret = null;
            otpPin = null;
            if (file.isFile()) {
                try {
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        if (line.startsWith("secret="))
                            otpSecret = unhex(line.substring(7));
                        else if (line.startsWith("pin=") && line.length() > 4)
                            otpPin = line.substring(4);
                    }
                } catch (IOException | RuntimeException e) {
                    return false;
                }
            }
            otpPath = path;
            if (otpSecret == null) {
                otpSecret = new byte[20];
                random.nextBytes(otpSecret);
                if (!otpSave())
                    return false;
            }
            return true;
        }
    }

    private static boolean otpSave() {
        try {
            Files.write(new File(otpPath).toPath(), ("secret=" + hex(otpSecret) + "\npin=" + (otpPin == null ? "" : otpPin)
                    + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static boolean otpIsSet() {
        synchronized (LOCK) {
            return otpPin != null;
        }
    }

    static boolean otpCheck(char[] pin) {
        synchronized (LOCK) {
            return otpPin != null && pin != null && otpPin.equals(pinHash(pin));
        }
    }

    /** accountsOTPPassword: sets the PIN; the old one must match when one is set. */
    static boolean otpPassword(char[] old, char[] pin) {
        synchronized (LOCK) {
            if (otpPath == null || pin == null || pin.length == 0)
                return false;
            if (otpPin != null && (old == null || !otpPin.equals(pinHash(old))))
                return false;
            otpPin = pinHash(pin);
            return otpSave();
        }
    }

    /** The code the generator shows now. */
    static int otpCode() {
        synchronized (LOCK) {
            if (otpSecret == null)
                return 0;
            return totp(otpSecret, (System.currentTimeMillis() / 1000 - timeDelta) / 30);
        }
    }

    /** The server accepts the code of the current period or of the one before or after it. */
    private static boolean otpValid(byte[] secret, String code) {
        if (code == null)
            return false;
        int value;
        try {
            value = Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        long period = System.currentTimeMillis() / 1000 / 30;
        for (long p = period - 1; p <= period + 1; p++)
            if (totp(secret, p) == value)
                return true;
        return false;
    }

    /** RFC 6238 code (HMAC-SHA1, six digits) of a 30 s period. */
    static int totp(byte[] secret, long period) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(period).array());
            int o = h[h.length - 1] & 0xf;
            int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
            return bin % 1000000;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * accountsOTPBind: binds (or unbinds) the generator to an account of the server with that hash,
     * given the master password; result by event 7001 (0 done, else a server code).
     */
    static boolean otpBind(boolean bind, long login, String password, byte[] hash) {
        final int gen;
        synchronized (LOCK) {
            if (otpSecret == null || hash == null)
                return false;
            gen = ++binding;
        }
        run("engine-otp", () -> {
            int code;
            String serverName;
            synchronized (LOCK) {
                if (gen != binding)
                    return;
                Server server = serverByHash(hash);
                Holder h = server == null ? null : server.accounts.get(login);
                serverName = server == null ? null : server.name;
                if (server == null)
                    code = 6;
                else if (!networkAvailable)
                    code = 6;
                else if (h == null || password == null || !password.equals(h.password))
                    code = 3;
                else if (bind && otpPin == null)
                    code = 13;
                else if (!bind && h.otpSecret == null)
                    code = 3;
                else {
                    h.otpSecret = bind ? otpSecret.clone() : null;
                    code = 0;
                }
            }
            journal("OTP", "'%d': %s on %s %s", login, bind ? "bind" : "unbind", serverName,
                    code == 0 ? "done" : "failed (" + code + ")");
            publish(7001, code, (int) login, null);
        });
        return true;
    }

    static void otpBindCancel() {
        synchronized (LOCK) {
            binding++;
        }
    }

    private static String pinHash(char[] pin) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(new String(pin).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /** Runs a server exchange on its own thread, as the native network thread did. */
    static void run(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    static void journal(String tag, String format, Object... args) {
        Journal.add(tag, String.format(Locale.ROOT, format, args));
    }

    /** A live MQString holding the text (bytes in MQString's code page); the caller releases it. */
    static MQString mq(String text) {
        MQString s = new MQString();
        s.addString(text == null ? "" : text);
        return s;
    }

    /** Builds an object through the (often private) constructor the native code used. */
    static <T> T make(Class<T> type, Object... args) {
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            if (p.length != args.length)
                continue;
            boolean fits = true;
            for (int i = 0; i < p.length && fits; i++)
                fits = args[i] == null ? !p[i].isPrimitive() : box(p[i]).isInstance(args[i]);
            if (!fits)
                continue;
            try {
                c.setAccessible(true);
                return type.cast(c.newInstance(args));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type.getName(), e);
            }
        }
        throw new IllegalStateException("no constructor of " + type.getName() + " for " + Arrays.toString(args));
    }

    /** Sets a field the type may declare (some types carry a value under a second name). */
    static void put(Object target, String name, Object value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (value != null && !box(f.getType()).isInstance(value))
                    return;
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return;
            }
        }
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive())
            return c;
        if (c == int.class)
            return Integer.class;
        if (c == long.class)
            return Long.class;
        if (c == boolean.class)
            return Boolean.class;
        if (c == double.class)
            return Double.class;
        if (c == short.class)
            return Short.class;
        if (c == byte.class)
            return Byte.class;
        if (c == float.class)
            return Float.class;
        return Character.class;
    }

    static String resource(String name) {
        try (InputStream in = Engine.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null)
                throw new IllegalStateException("missing resource " + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static byte[] unhex(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    private static final byte[] MASK = md5("accounts.dat".getBytes(StandardCharsets.UTF_8));

    /** Saved passwords are kept masked in accounts.dat, not as plain text. */
    private static String hide(String password) {
        byte[] b = password.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++)
            b[i] ^= MASK[i % MASK.length];
        return hex(b);
    }

    private static String reveal(String text) {
        byte[] b = unhex(text);
        for (int i = 0; i < b.length; i++)
            b[i] ^= MASK[i % MASK.length];
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else
                sb.append(c);
        }
        return sb.toString();
    }
}
