/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: the market
 * side (symbols, quotes, trades, history, charts), kept in memory. Engine.java calls the methods
 * below when an account connects, disconnects or is created; the Terminal shadows call the rest.
 * Prices move on a tick posted to the main looper every TICK_MS, so a Robolectric test advances
 * them with ShadowLooper.idleFor. Times are in milliseconds, volumes in 1/100 lot.
 */
package engine;

import android.os.Handler;
import android.os.Looper;

import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.ChartColorInfo;
import com.raldavo.serformance.types.HistoryInfoRecord;
import com.raldavo.serformance.types.IndicatorInfo;
import com.raldavo.serformance.types.ObjectInfo;
import com.raldavo.serformance.types.SelectedInfo;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.TradeInfoRecord;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeTransaction;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

public final class Market {
    static final int TICK_MS = 1000;
    /** Delay between the states of a trade request: accepted (142), in process (143), done. */
    static final int STEP_MS = 250;
    static final int[] PERIODS = {1, 5, 15, 30, 60, 240, 1440, 10080, 43200};

    private Market() {
    }

    // ------------------------------------------------------------------ server side data

    static final class Sym {
        int id, groupId, digits, calc, exec, spread, step, volMin, volMax, volStep, stops, freeze;
        String name, description, group, base, profit;
        boolean floating, trade;
        double contract, swapLong, swapShort, marginInitial, point, start;
        double bid, ask, high, low;
        long time;
        byte direction;
        Random rnd;
        final Map<Integer, List<double[]>> bars = new HashMap<>();

        int spreadPoints() {
            return (int) Math.round((ask - bid) / point);
        }
    }

    static final class Server {
        final List<String[]> groups = new ArrayList<>();
        final List<Sym> syms = new ArrayList<>();
        final Map<String, Sym> byName = new LinkedHashMap<>();
        final List<String> selected = new ArrayList<>();
        int nextTicket = 1000;
    }

    static final class Ord {
        int ticket, type, volume;
        String symbol, comment;
        double open, sl, tp, close, commission, swap, profit;
        long openTime, expiration, closeTime;

        Ord copy() {
            Ord o = new Ord();
            o.ticket = ticket; o.type = type; o.volume = volume; o.symbol = symbol; o.comment = comment;
            o.open = open; o.sl = sl; o.tp = tp; o.close = close; o.commission = commission;
            o.swap = swap; o.profit = profit; o.openTime = openTime; o.expiration = expiration;
            o.closeTime = closeTime;
            return o;
        }
    }

    /** One indicator on a chart: its name and its settings. */
    static final class Ind {
        String name;
        IndicatorInfo info;
    }

    /** One graphical object: the params bytes are kept as given. */
    static final class Obj {
        String name, symbol;
        int type, color, width;
        byte[] params;
        List<ObjectInfo.Level> levels;
        int[] periods;
    }

    /** The chart of one account: symbol, period, display state, indicators and objects. */
    static final class Chart {
        int symbolId, period = 60, mode = 1, cursor, scheme;
        boolean trade = true, separator, volumes, ohlc = true, askLine, objShared, dataWindow;
        float scale = 2, shift, cursorX, cursorY, downX, downY;
        boolean down;
        ChartColorInfo colors;
        final List<List<Ind>> windows = new ArrayList<>();
        Ind pending;
        int pendingWindow;
        int objectType = -1, objectCounter;
        final List<Obj> objects = new ArrayList<>();

        Chart() {
            windows.add(new ArrayList<Ind>());
        }
    }

    static final class Account {
        String server, currency;
        long login;
        int leverage;
        double balance, credit;
        final List<Ord> open = new ArrayList<>();
        final List<Ord> closed = new ArrayList<>();
        List<String> selected;
        final Chart chart = new Chart();
    }

    /** A trade request as read from a TradeTransaction; requests on an open trade take its symbol and type. */
    static final class Req {
        int op, ticket, orderBy, type, volume, deviation, magic;
        String symbol, comment;
        double price, sl, tp;
        long expiration;
    }

    static final Map<String, Server> servers = new HashMap<>();
    static final Map<String, Account> accounts = new HashMap<>();

    // ------------------------------------------------------------------ session

    static Server srv;
    static Account acc;
    static boolean connected;
    static String selectedPath;
    static Handler handler;
    static int surfaceWidth = 1080, surfaceHeight = 1600;
    static float density = 1;

    static Req context;
    static int contextState;
    static long contextTime;
    static final Map<String, double[]> quotes = new HashMap<>();

    static int tradeSortMode = 1, historySortMode = 1;
    static boolean tradeSortAsc = true, historySortAsc = true;
    static long historyFrom, historyTo;
    static String historyFilter;
    static final List<Ord> history = new ArrayList<>();

    static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    static void onConnected(String server, long login) {
        synchronized (Market.class) {
            srv = server(server);
            acc = accounts.get(server + "/" + login);
            if (acc == null) {
                createAccount(server, login, 10000, "USD", 100);
                acc = accounts.get(server + "/" + login);
            }
            if (acc.selected == null) {
                acc.selected = new ArrayList<>(readSelected());
                for (Ord o : acc.open)
                    if (!acc.selected.contains(o.symbol))
                        acc.selected.add(o.symbol);
            }
            if (srv.byName.get(symbolName(acc.chart.symbolId)) == null && !acc.selected.isEmpty())
                acc.chart.symbolId = srv.byName.get(acc.selected.get(0)).id;
            connected = true;
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, TICK_MS);
        }
        Engine.publish(10, 0, 0, null);
        Engine.publish(1000, 0, 0, null);
        loadChart();
    }

    static void onDisconnected() {
        synchronized (Market.class) {
            connected = false;
            if (handler != null)
                handler.removeCallbacks(tick);
        }
    }

    static void createAccount(String server, long login, double deposit, String currency, int leverage) {
        synchronized (Market.class) {
            Account a = new Account();
            a.server = server;
            a.login = login;
            a.currency = currency == null ? "USD" : currency;
            a.leverage = leverage > 0 ? leverage : 100;
            accounts.put(server + "/" + login, a);
            if (deposit > 0) {
                Ord o = new Ord();
                o.ticket = server(server).nextTicket++;
                o.type = 6;
                o.comment = "Deposit";
                o.profit = deposit;
                o.openTime = o.closeTime = System.currentTimeMillis();
                a.closed.add(o);
                a.balance += deposit;
            }
        }
    }

    static void reset() {
        synchronized (Market.class) {
            if (handler != null) {
                handler.removeCallbacks(tick);
                handler.removeCallbacks(chartLoaded);
            }
            handler = null;
            servers.clear();
            accounts.clear();
            srv = null;
            acc = null;
            connected = false;
            selectedPath = null;
            context = null;
            contextState = 0;
            quotes.clear();
            tradeSortMode = historySortMode = 1;
            tradeSortAsc = historySortAsc = true;
            historyFrom = historyTo = 0;
            historyFilter = null;
            history.clear();
            surfaceWidth = 1080;
            surfaceHeight = 1600;
            density = 1;
        }
    }

    /** Drops the account's session, as a forced disconnect closes the bases. */
    static synchronized void closeSession() {
        connected = false;
        if (handler != null)
            handler.removeCallbacks(tick);
        srv = null;
        acc = null;
        context = null;
        history.clear();
    }

    // ------------------------------------------------------------------ symbols data

    static Server server(String name) {
        Server s = servers.get(name);
        if (s == null) {
            s = load(name);
            servers.put(name, s);
        }
        return s;
    }

    private static Server load(String serverName) {
        Server s = new Server();
        Map<String, Double> prices = new HashMap<>();
        InputStream in = Market.class.getResourceAsStream("/engine/symbols.txt");
        if (in == null)
            return s;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line, section = null;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "group":
                        s.groups.add(new String[] {f[1], f[2]});
                        break;
                    case "selected":
                        if (section == null)
                            Collections.addAll(s.selected, f[1].split(","));
                        break;
                    case "server":
                        section = f[1];
                        break;
                    case "price":
                        if (f.length > 2 && section != null && section.equals(serverName))
                            prices.put(f[1], Double.parseDouble(f[2]));
                        break;
                    case "symbol":
                        if (section == null)
                            s.syms.add(symbol(f, s.groups.size(), s.groups.get(s.groups.size() - 1)[0]));
                        break;
                }
            }
        } catch (IOException e) {
            return s;
        }
        for (Sym y : s.syms) {
            y.id = s.byName.size() + 1;
            s.byName.put(y.name, y);
            if (prices.containsKey(y.name))
                y.start = prices.get(y.name);
            y.rnd = new Random(31L * y.name.hashCode() + (serverName == null ? 0 : serverName.hashCode()));
            y.bid = y.start;
            y.ask = round(y.bid + y.spread * y.point, y.digits);
            y.high = round(y.bid + 10 * y.step * y.point, y.digits);
            y.low = round(y.bid - 10 * y.step * y.point, y.digits);
            y.time = System.currentTimeMillis();
        }
        return s;
    }

    private static Sym symbol(String[] f, int groupId, String group) {
        Sym y = new Sym();
        y.name = f[1];
        y.description = f[2];
        y.digits = Integer.parseInt(f[3]);
        y.contract = Double.parseDouble(f[4]);
        y.calc = Integer.parseInt(f[5]);
        y.exec = Integer.parseInt(f[6]);
        y.base = f[7];
        y.profit = f[8];
        y.start = Double.parseDouble(f[9]);
        y.spread = Integer.parseInt(f[10]);
        y.floating = "1".equals(f[11]);
        y.step = Integer.parseInt(f[12]);
        y.volMin = Integer.parseInt(f[13]);
        y.volMax = Integer.parseInt(f[14]);
        y.volStep = Integer.parseInt(f[15]);
        y.stops = Integer.parseInt(f[16]);
        y.freeze = Integer.parseInt(f[17]);
        y.swapLong = Double.parseDouble(f[18]);
        y.swapShort = Double.parseDouble(f[19]);
        y.marginInitial = Double.parseDouble(f[20]);
        y.trade = "1".equals(f[21]);
        y.groupId = groupId;
        y.group = group;
        y.point = Math.pow(10, -y.digits);
        return y;
    }

    static Sym sym(String name) {
        return srv == null || name == null ? null : srv.byName.get(name);
    }

    static Sym sym(int id) {
        return srv == null || id < 1 || id > srv.syms.size() ? null : srv.syms.get(id - 1);
    }

    static String symbolName(int id) {
        Sym s = sym(id);
        return s == null ? null : s.name;
    }

    static double round(double v, int digits) {
        double p = Math.pow(10, digits);
        return Math.round(v * p) / p;
    }

    static MQString mq(String s) {
        MQString m = new MQString();
        m.addString(s == null ? "" : s);
        return m;
    }

    static ClassParameter<?> p(Class<?> c, Object v) {
        return ReflectionHelpers.ClassParameter.from((Class) c, v);
    }

    // ------------------------------------------------------------------ quotes list

    private static List<String> readSelected() {
        List<String> names = new ArrayList<>();
        if (selectedPath != null && new File(selectedPath).isFile()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(selectedPath), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null)
                    if (srv.byName.containsKey(line) && !names.contains(line))
                        names.add(line);
                return names;
            } catch (IOException e) {
                names.clear();
            }
        }
        for (String n : srv.selected)
            if (srv.byName.containsKey(n))
                names.add(n);
        return names;
    }

    static synchronized void saveSelected() {
        if (selectedPath == null || acc == null || acc.selected == null)
            return;
        File file = new File(selectedPath);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            for (String n : acc.selected)
                out.write((n + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The list stays in memory; only the copy on disk is missing.
        }
    }

    static SelectedRecord selectedRecord(Sym s) {
        MQString n = mq(s.name), d = mq(s.description);
        SelectedRecord r = new SelectedRecord(s.id, n, d, (byte) s.digits, s.digits, s.bid, s.ask, s.high, s.low,
                s.spreadPoints(), s.direction, s.time, s.point);
        n.release();
        d.release();
        return r;
    }

    static synchronized List<Sym> selectedSymbols() {
        List<Sym> list = new ArrayList<>();
        if (acc != null && acc.selected != null)
            for (String n : acc.selected)
                if (sym(n) != null)
                    list.add(sym(n));
        return list;
    }

    static synchronized boolean canDelete(Sym s) {
        if (acc == null || s == null)
            return false;
        for (Ord o : acc.open)
            if (o.symbol.equals(s.name))
                return false;
        return true;
    }

    // ------------------------------------------------------------------ ticks

    static void onTick() {
        boolean changed, tradesChanged = false, historyChanged = false;
        synchronized (Market.class) {
            if (!connected || srv == null)
                return;
            long now = System.currentTimeMillis();
            for (Sym s : srv.syms)
                move(s, now);
            changed = !acc.open.isEmpty();
            for (Ord o : new ArrayList<>(acc.open)) {
                Sym s = sym(o.symbol);
                if (o.type >= 2) {
                    double buy = s.ask, sell = s.bid;
                    boolean hit = (o.type == 2 && buy <= o.open) || (o.type == 3 && sell >= o.open)
                            || (o.type == 4 && buy >= o.open) || (o.type == 5 && sell <= o.open);
                    if (hit) {
                        o.type = (o.type % 2 == 0) ? 0 : 1;
                        o.open = o.type == 0 ? buy : sell;
                        o.openTime = now;
                        o.expiration = 0;
                        tradesChanged = true;
                    } else if (o.expiration > 0 && o.expiration <= now) {
                        o.comment = "expiration";
                        finish(o, o.type % 2 == 0 ? s.ask : s.bid, o.volume, now);
                        tradesChanged = historyChanged = true;
                    }
                    continue;
                }
                double price = o.type == 0 ? s.bid : s.ask;
                boolean stop = o.sl > 0 && (o.type == 0 ? price <= o.sl : price >= o.sl);
                boolean take = o.tp > 0 && (o.type == 0 ? price >= o.tp : price <= o.tp);
                if (stop || take) {
                    o.comment = stop ? "[sl]" : "[tp]";
                    finish(o, price, o.volume, now);
                    tradesChanged = historyChanged = true;
                }
            }
            handler.postDelayed(tick, TICK_MS);
        }
        Engine.publish(11, 0, 0, null);
        if (tradesChanged)
            Engine.publish(1000, 0, 0, null);
        else if (changed)
            Engine.publish(1000, 1, 0, null);
        if (historyChanged)
            loadHistory();
        Engine.publish(3000, 0, 0, null);
    }

    private static void move(Sym s, long now) {
        // About one symbol in three keeps its price on a tick.
        if (s.rnd.nextInt(3) == 0)
            return;
        // Prices here are a random walk seeded from the symbol and server names. On each tick the
        // bid moves by up to step points either way, and it is pushed back toward the start price
        // once it drifts more than 2% away. A trade server instead sends the quotes it receives
        // from the market.
        int d = s.rnd.nextInt(2 * s.step + 1) - s.step;
        double drift = (s.bid - s.start) / s.start;
        if (drift > 0.02)
            d = -Math.abs(d);
        else if (drift < -0.02)
            d = Math.abs(d);
        s.bid = round(s.bid + d * s.point, s.digits);
        int spread = s.floating ? s.spread + s.rnd.nextInt(s.spread / 2 + 1) : s.spread;
        s.ask = round(s.bid + spread * s.point, s.digits);
        s.high = Math.max(s.high, s.bid);
        s.low = Math.min(s.low, s.bid);
        s.direction = d > 0 ? (byte) 1 : d < 0 ? (byte) 2 : s.direction;
        s.time = now;
        for (Map.Entry<Integer, List<double[]>> e : s.bars.entrySet()) {
            List<double[]> bars = e.getValue();
            long open = now - now % (e.getKey() * 60000L);
            double[] last = bars.get(bars.size() - 1);
            if (open > last[0])
                bars.add(new double[] {open, s.bid, s.bid, s.bid, s.bid, 1});
            else {
                last[2] = Math.max(last[2], s.bid);
                last[3] = Math.min(last[3], s.bid);
                last[4] = s.bid;
                last[5]++;
            }
        }
    }

    /** Bars of one period, [open time, open, high, low, close, tick volume]; the last one is live. */
    static synchronized List<double[]> bars(Sym s, int period) {
        List<double[]> bars = s.bars.get(period);
        if (bars == null) {
            bars = new ArrayList<>();
            // Past bars are made up in this stub: 300 bars per period, built backward from the
            // current bid with a generator seeded from the symbol name and the period. A trade
            // server sends its recorded bars instead.
            Random r = new Random(31L * s.name.hashCode() + period);
            long now = System.currentTimeMillis(), step = period * 60000L;
            double close = s.bid, range = s.step * s.point * Math.sqrt(period) * 2;
            for (int i = 0; i < 300; i++) {
                double open = round(close + (r.nextDouble() - 0.5) * range, s.digits);
                double high = round(Math.max(open, close) + r.nextDouble() * range / 2, s.digits);
                double low = round(Math.min(open, close) - r.nextDouble() * range / 2, s.digits);
                bars.add(0, new double[] {now - now % step - i * step, open, high, low, close, 20 + r.nextInt(200)});
                close = open;
            }
            s.bars.put(period, bars);
        }
        return bars;
    }

    // ------------------------------------------------------------------ money

    static double convert(double amount, String from, String to) {
        if (from.equals(to))
            return amount;
        Sym s = srv.byName.get(from + to);
        if (s != null)
            return amount * s.bid;
        s = srv.byName.get(to + from);
        if (s != null)
            return amount / s.ask;
        if (!from.equals("USD") && !to.equals("USD"))
            return convert(convert(amount, from, "USD"), "USD", to);
        return amount;
    }

    static double profit(Ord o, Sym s, double price) {
        double diff = o.type == 0 ? price - o.open : o.open - price;
        return round(convert(diff * s.contract * o.volume / 100.0, s.profit, acc.currency), 2);
    }

    static double margin(Sym s, int type, int volume) {
        double lots = volume / 100.0;
        switch (s.calc) {
            case 0:
                return convert(lots * s.contract / acc.leverage, s.base, acc.currency);
            case 2:
                return convert(lots * s.marginInitial, s.profit, acc.currency);
            default:
                return convert(lots * s.contract * (type == 0 ? s.ask : s.bid) / acc.leverage, s.profit, acc.currency);
        }
    }

    /** Current price of an open trade: the price a position closes at, or the price a pending order fills at. */
    static double current(Ord o, Sym s) {
        return o.type % 2 == 0 ? (o.type == 0 ? s.bid : s.ask) : (o.type == 1 ? s.ask : s.bid);
    }

    static synchronized boolean tradeInfo(TradeInfoRecord info) {
        if (acc == null)
            return false;
        double profit = 0, margin = 0;
        for (Ord o : acc.open) {
            if (o.type > 1)
                continue;
            Sym s = sym(o.symbol);
            profit += profit(o, s, current(o, s)) + o.swap + o.commission;
            margin += margin(s, o.type, o.volume);
        }
        info.balance = round(acc.balance, 2);
        info.credit = round(acc.credit, 2);
        info.profit = round(profit, 2);
        info.equity = round(acc.balance + acc.credit + profit, 2);
        info.margin = round(margin, 2);
        info.marginFree = round(info.equity - info.margin, 2);
        info.marginLevel = info.margin > 0 ? round(info.equity / info.margin * 100, 2) : 0;
        info.digits = 2;
        return true;
    }

    static synchronized boolean profitOf(SelectedInfo info, String symbol) {
        info.positions = info.orders = 0;
        info.profit = 0;
        info.valid = acc != null;
        if (acc == null)
            return true;
        for (Ord o : acc.open) {
            if (!o.symbol.equals(symbol))
                continue;
            if (o.type > 1) {
                info.orders++;
            } else {
                Sym s = sym(o.symbol);
                info.positions++;
                info.profit += profit(o, s, current(o, s)) + o.swap + o.commission;
            }
        }
        info.profit = round(info.profit, 2);
        return true;
    }

    // ------------------------------------------------------------------ trade records

    /**
     * The UI reads the record's fields in other roles: comment and symbol hold the symbol, openPrice
     * the stop loss, closePrice the take profit, magic the volume, expiration the open time, openTime
     * the expiration and direction the digits. update() takes profit, open price, current or close
     * price, commission, swap and taxes.
     */
    static TradeRecord record(Ord o) {
        Sym s = srv.byName.get(o.symbol);
        String name = o.type > 5 ? "" : o.symbol;
        MQString a = mq(name), b = mq(o.type > 5 ? o.comment : name);
        TradeRecord r = ReflectionHelpers.callConstructor(TradeRecord.class, p(int.class, o.ticket), p(MQString.class, a),
                p(int.class, o.type), p(MQString.class, b), p(double.class, o.sl), p(double.class, o.tp),
                p(int.class, o.volume), p(long.class, o.openTime), p(long.class, o.closeTime), p(long.class, o.expiration),
                p(byte.class, (byte) (s == null ? 2 : s.digits)));
        a.release();
        b.release();
        refresh(r, o, false);
        return r;
    }

    static boolean refresh(TradeRecord r, Ord o, boolean busy) {
        Sym s = srv.byName.get(o.symbol);
        double profit = o.profit, price = o.close;
        if (o.closeTime == 0 && s != null) {
            price = current(o, s);
            profit = o.type > 1 ? 0 : profit(o, s, price);
        }
        boolean changed = r.currentPrice != profit || r.swap != o.open || r.commission != price
                || r.profit != o.commission || r.margin != o.swap || r.enabled == busy;
        if (changed) {
            ReflectionHelpers.callInstanceMethod(r, "update", p(double.class, profit), p(double.class, o.open),
                    p(double.class, price), p(double.class, o.commission), p(double.class, o.swap), p(double.class, 0d));
            ReflectionHelpers.callInstanceMethod(r, "setTradeEnabled", p(boolean.class, !busy));
        }
        return changed;
    }

    static synchronized List<TradeRecord> trades() {
        List<TradeRecord> list = new ArrayList<>();
        if (acc == null)
            return null;
        List<Ord> open = new ArrayList<>(acc.open);
        sort(open, tradeSortMode, tradeSortAsc);
        for (Ord o : open)
            list.add(record(o));
        return list;
    }

    static synchronized Ord open(int ticket) {
        if (acc != null)
            for (Ord o : acc.open)
                if (o.ticket == ticket)
                    return o;
        return null;
    }

    static synchronized TradeRecord trade(int ticket) {
        Ord o = open(ticket);
        return o == null ? null : record(o);
    }

    static synchronized boolean update(TradeRecord r) {
        Ord o = open(r.ticket);
        return o != null && refresh(r, o, context != null && (context.ticket == o.ticket || context.orderBy == o.ticket));
    }

    private static void sort(List<Ord> list, final int mode, final boolean asc) {
        Collections.sort(list, new Comparator<Ord>() {
            @Override
            public int compare(Ord a, Ord b) {
                int c = compareBy(a, b, mode);
                if (c == 0)
                    c = Integer.compare(a.ticket, b.ticket);
                return asc ? c : -c;
            }
        });
    }

    /**
     * Sort codes by column: 1 ticket, 2 open time, 3 type, 4 volume, 5 symbol, 6 open price, 7 stop
     * loss, 8 take profit, 9 close time, 10 current or close price, 11 swap, 12 profit.
     */
    private static int compareBy(Ord a, Ord b, int mode) {
        switch (mode) {
            case 2: return Long.compare(a.openTime, b.openTime);
            case 3: return Integer.compare(a.type, b.type);
            case 4: return Integer.compare(a.volume, b.volume);
            case 5: return String.valueOf(a.symbol).compareTo(String.valueOf(b.symbol));
            case 6: return Double.compare(a.open, b.open);
            case 7: return Double.compare(a.sl, b.sl);
            case 8: return Double.compare(a.tp, b.tp);
            case 9: return Long.compare(a.closeTime, b.closeTime);
            case 10: return Double.compare(priceOf(a), priceOf(b));
            case 11: return Double.compare(a.swap, b.swap);
            case 12: return Double.compare(profitOf(a), profitOf(b));
            default: return Integer.compare(a.ticket, b.ticket);
        }
    }

    private static double priceOf(Ord o) {
        Sym s = sym(o.symbol);
        return o.closeTime != 0 || s == null ? o.close : current(o, s);
    }

    private static double profitOf(Ord o) {
        Sym s = sym(o.symbol);
        return o.closeTime != 0 || s == null || o.type > 1 ? o.profit : profit(o, s, current(o, s));
    }

    // ------------------------------------------------------------------ trade requests

    static Req request(TradeTransaction t) {
        Req r = new Req();
        r.op = t.command;
        r.ticket = t.order;
        r.orderBy = t.orderBy;
        r.type = t.side;
        r.symbol = t.symbol;
        r.comment = t.comment;
        r.volume = t.volume;
        r.price = t.price;
        r.sl = t.stopLoss;
        r.tp = t.takeProfit;
        r.deviation = t.deviation;
        r.expiration = t.expiration;
        r.magic = t.magic;
        Ord o = open(r.ticket);
        if (o != null && r.op >= 68) {
            r.symbol = o.symbol;
            r.type = o.type;
            if (r.volume <= 0 || r.op >= 71)
                r.volume = o.volume;
        }
        return r;
    }

    /** Checks a request against the market and the account; 0 or an error code. */
    static synchronized int check(Req r) {
        if (acc == null || !connected)
            return 6;
        Sym s = sym(r.symbol);
        if (s == null)
            return 3;
        if (!s.trade)
            return 133;
        Ord o = open(r.ticket);
        double stops = s.stops * s.point;
        switch (r.op) {
            case 0:
                return 0;
            case 64: case 65: case 66: case 67: {
                if (r.op == 67 ? r.type < 2 || r.type > 5 : r.type < 0 || r.type > 1)
                    return 3;
                if (r.volume < s.volMin || r.volume > s.volMax || (r.volume - s.volMin) % s.volStep != 0)
                    return 131;
                double price = r.op == 67 ? r.price : r.type == 0 ? s.ask : s.bid;
                if (r.op == 67) {
                    boolean ok = (r.type == 2 && price <= s.ask - stops) || (r.type == 3 && price >= s.bid + stops)
                            || (r.type == 4 && price >= s.ask + stops) || (r.type == 5 && price <= s.bid - stops);
                    if (price <= 0 || !ok)
                        return 130;
                    if (r.expiration != 0 && r.expiration <= System.currentTimeMillis())
                        return 147;
                }
                if (!stopsValid(r.type % 2 == 0, r.op == 67 ? price : (r.type == 0 ? s.bid : s.ask), r.sl, r.tp, stops))
                    return 130;
                TradeInfoRecord info = new TradeInfoRecord();
                tradeInfo(info);
                if (r.op != 67 && margin(s, r.type, r.volume) > info.marginFree)
                    return 134;
                return 0;
            }
            case 68: case 69: case 70:
                if (o == null || o.type > 1)
                    return 3;
                if (r.volume <= 0 || r.volume > o.volume)
                    return 131;
                return 0;
            case 71: {
                if (o == null)
                    return 3;
                boolean pending = o.type > 1;
                double price = pending ? r.price : current(o, s);
                double freeze = s.freeze * s.point;
                if (pending && (price <= 0 || Math.abs(current(o, s) - o.open) <= freeze))
                    return 145;
                if (!stopsValid(o.type % 2 == 0, price, r.sl, r.tp, stops))
                    return 130;
                if (r.sl == o.sl && r.tp == o.tp && (!pending || (price == o.open && r.expiration == o.expiration)))
                    return 1;
                return 0;
            }
            case 72:
                return o == null || o.type < 2 ? 3 : 0;
            case 73: {
                Ord by = open(r.orderBy);
                if (o == null || by == null || o.type > 1 || by.type > 1 || o.type == by.type || !o.symbol.equals(by.symbol))
                    return 3;
                return 0;
            }
            case 74:
                return o == null || o.type > 1 || !multiCloseBy(o) ? 3 : 0;
        }
        return 3;
    }

    private static boolean stopsValid(boolean buy, double price, double sl, double tp, double stops) {
        if (sl < 0 || tp < 0)
            return false;
        if (buy)
            return (sl == 0 || sl <= price - stops) && (tp == 0 || tp >= price + stops);
        return (sl == 0 || sl >= price + stops) && (tp == 0 || tp <= price - stops);
    }

    static synchronized boolean closeByEnabled(int ticket) {
        Ord o = open(ticket);
        if (o == null || o.type > 1)
            return false;
        for (Ord b : acc.open)
            if (b.type < 2 && b.type != o.type && b.symbol.equals(o.symbol))
                return true;
        return false;
    }

    static synchronized boolean multiCloseBy(Ord o) {
        int buys = 0, sells = 0;
        for (Ord b : acc.open)
            if (b.type < 2 && b.symbol.equals(o.symbol)) {
                if (b.type == 0)
                    buys++;
                else
                    sells++;
            }
        return buys > 0 && sells > 0 && buys + sells > 2;
    }

    /** Starts a request: 142 now, 143 after STEP_MS, the result after another STEP_MS. */
    static boolean send(TradeTransaction t) {
        final Req r;
        synchronized (Market.class) {
            if (!connected || acc == null || context != null)
                return false;
            r = request(t);
            context = r;
            contextState = 142;
            contextTime = System.currentTimeMillis();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (Market.class) {
                        if (context != r)
                            return;
                        contextState = 143;
                    }
                    Engine.publish(2000, 143, r.op, null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            execute(r);
                        }
                    }, STEP_MS);
                }
            }, STEP_MS);
        }
        Engine.publish(2000, 142, r.op, null);
        return true;
    }

    static void execute(Req r) {
        int code;
        TradeTransaction result;
        boolean tradesChanged, historyChanged;
        synchronized (Market.class) {
            if (context != r)
                return;
            int closedBefore = acc.closed.size(), openBefore = acc.open.size();
            Sym s = sym(r.symbol);
            code = check(r);
            result = s == null ? null : result(r, s);
            if (code == 0)
                code = fill(r, s, result);
            context = null;
            contextState = 0;
            tradesChanged = code == 0 && r.op != 0;
            historyChanged = acc.closed.size() != closedBefore;
            if (tradesChanged && openBefore < acc.open.size() && !acc.selected.contains(r.symbol))
                acc.selected.add(r.symbol);
        }
        if (code == 0 && r.op != 0)
            ReflectionHelpers.callStaticMethod(TerminalTrade.class, "tradeDealsCounter", p(int.class, 0));
        Engine.publish(2000, code, r.op, result);
        if (tradesChanged) {
            Engine.publish(1000, 0, 0, null);
            Engine.publish(10, 0, 0, null);
        }
        if (historyChanged)
            loadHistory();
    }

    private static TradeTransaction result(Req r, Sym s) {
        TradeTransaction t = new TradeTransaction();
        t.command = r.op;
        t.order = r.ticket;
        t.side = r.type;
        t.orderBy = r.orderBy;
        t.symbol = r.symbol;
        t.comment = r.comment;
        t.magic = r.magic;
        t.digits = s.digits;
        t.direction = (byte) s.digits;
        t.volume = r.volume;
        t.deviation = r.deviation;
        t.price = r.price;
        t.stopLoss = r.sl;
        t.takeProfit = r.tp;
        t.expiration = r.expiration;
        t.bid = s.bid;
        t.ask = s.ask;
        return t;
    }

    /** Carries out a checked request; 0 or an error code (138 = requote). */
    private static int fill(Req r, Sym s, TradeTransaction t) {
        long now = System.currentTimeMillis();
        Ord o = open(r.ticket);
        boolean buy = r.type % 2 == 0;
        double market = r.op >= 68 && r.op <= 70 ? (buy ? s.bid : s.ask) : (buy ? s.ask : s.bid);
        switch (r.op) {
            case 0:
                quotes.put(s.name, new double[] {s.bid, s.ask, now});
                return 0;
            case 64: case 68:
                if (Math.abs(r.price - market) > r.deviation * s.point + s.point / 2)
                    return requote(s, now);
                break;
            case 65: case 69: {
                double[] q = quotes.get(s.name);
                if (q == null || now - q[2] > 10000 || Math.abs(r.price - (r.op == 65 == buy ? q[1] : q[0])) > s.point / 2)
                    return requote(s, now);
                market = r.price;
                break;
            }
        }
        switch (r.op) {
            case 64: case 65: case 66: case 67: {
                o = new Ord();
                o.ticket = srv.nextTicket++;
                o.type = r.type;
                o.symbol = s.name;
                o.comment = r.comment;
                o.volume = r.volume;
                o.open = r.op == 67 ? round(r.price, s.digits) : market;
                o.sl = r.sl;
                o.tp = r.tp;
                o.openTime = now;
                o.expiration = r.op == 67 ? r.expiration : 0;
                acc.open.add(o);
                t.order = o.ticket;
                t.price = t.openPrice = o.open;
                t.openTime = now;
                return 0;
            }
            case 68: case 69: case 70:
                t.price = t.closePrice = market;
                t.openPrice = o.open;
                finish(o, market, r.volume, now);
                return 0;
            case 71:
                o.sl = r.sl;
                o.tp = r.tp;
                if (o.type > 1) {
                    o.open = round(r.price, s.digits);
                    o.expiration = r.expiration;
                }
                t.price = t.openPrice = o.open;
                return 0;
            case 72:
                o.comment = "cancelled";
                t.price = t.closePrice = current(o, s);
                finish(o, t.price, o.volume, now);
                return 0;
            case 73:
                closeBy(o, open(r.orderBy), now);
                return 0;
            case 74:
                while (true) {
                    Ord a = null, b = null;
                    for (Ord x : acc.open)
                        if (x.type < 2 && x.symbol.equals(s.name)) {
                            if (x.type == 0 && a == null)
                                a = x;
                            else if (x.type == 1 && b == null)
                                b = x;
                        }
                    if (a == null || b == null)
                        return 0;
                    closeBy(a, b, now);
                }
        }
        return 3;
    }

    private static int requote(Sym s, long now) {
        quotes.put(s.name, new double[] {s.bid, s.ask, now});
        return 138;
    }

    /** Closes both positions at the open price of the second; the larger one keeps its remainder. */
    private static void closeBy(Ord a, Ord b, long now) {
        int volume = Math.min(a.volume, b.volume);
        double price = b.open;
        a.comment = "close by #" + b.ticket;
        b.comment = "close by #" + a.ticket;
        finish(a, price, volume, now);
        finish(b, price, volume, now);
    }

    /**
     * Moves the closed part of an open trade into the history. A partly closed position keeps
     * running under a new ticket, as the trade server does.
     */
    static void finish(Ord o, double price, int volume, long now) {
        Sym s = sym(o.symbol);
        Ord done = o.copy();
        done.volume = volume;
        done.close = price;
        done.closeTime = now;
        done.profit = o.type > 1 ? 0 : profit(done, s, price);
        acc.open.remove(o);
        acc.closed.add(done);
        // Nothing in this stub ever sets a swap or a commission, so both stay 0 in every balance
        // change, while a trade server may charge them on positions.
        acc.balance = round(acc.balance + done.profit + done.swap + done.commission, 2);
        if (volume < o.volume) {
            Ord rest = o.copy();
            rest.ticket = srv.nextTicket++;
            rest.volume = o.volume - volume;
            rest.comment = "from #" + o.ticket;
            acc.open.add(rest);
        }
    }

    static synchronized boolean checkTimeout() {
        if (context == null || System.currentTimeMillis() - contextTime < 30000)
            return false;
        final Req r = context;
        context = null;
        contextState = 0;
        Engine.publish(2000, 128, r.op, null);
        return true;
    }

    static synchronized TradeTransaction contextTransaction() {
        Sym s = context == null ? null : sym(context.symbol);
        return s == null ? null : result(context, s);
    }

    // ------------------------------------------------------------------ history

    /** From 00:00 UTC today, 7 days back, or day 1 of the month one or three months back. */
    static synchronized long[] period(int preset) {
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        long to = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        switch (preset) {
            case 0:
                break;
            case 1:
                c.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case 2:
                c.add(Calendar.MONTH, -1);
                c.set(Calendar.DATE, 1);
                break;
            case 3:
                c.add(Calendar.MONTH, -3);
                c.set(Calendar.DATE, 1);
                break;
            default:
                return null;
        }
        return new long[] {c.getTimeInMillis(), to};
    }

    /** Sets the history range; an open end (to = 0) follows the current time. */
    static boolean setPeriod(long from, long to) {
        synchronized (Market.class) {
            if (acc == null || from < 0 || (to != 0 && to < from))
                return false;
            historyFrom = from;
            historyTo = to;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadHistory();
            }
        });
        return true;
    }

    /** Rebuilds the shown history and says so: 1001 when it holds records, 1002 when empty. */
    static void loadHistory() {
        boolean any;
        synchronized (Market.class) {
            history.clear();
            if (acc != null)
                for (Ord o : acc.closed)
                    if (inPeriod(o) && (historyFilter == null || historyFilter.equals(o.symbol)))
                        history.add(o);
            sort(history, historySortMode, historySortAsc);
            any = !history.isEmpty();
        }
        Engine.publish(any ? 1001 : 1002, 0, 0, null);
    }

    private static boolean inPeriod(Ord o) {
        return o.closeTime >= historyFrom && (historyTo == 0 || o.closeTime <= historyTo);
    }

    static synchronized void sortHistory(int mode, boolean asc) {
        historySortMode = mode;
        historySortAsc = asc;
        sort(history, mode, asc);
    }

    static synchronized List<String> historySymbols() {
        TreeSet<String> set = new TreeSet<>();
        if (acc != null)
            for (Ord o : acc.closed)
                if (o.type < 6 && inPeriod(o))
                    set.add(o.symbol);
        return new ArrayList<>(set);
    }

    static synchronized boolean historyInfo(HistoryInfoRecord info) {
        info.profit = info.credit = info.deposit = info.withdrawal = 0;
        info.digits = 2;
        for (Ord o : history) {
            if (o.type == 7)
                info.credit += o.profit;
            else if (o.type == 6 && o.profit >= 0)
                info.deposit += o.profit;
            else if (o.type == 6)
                info.withdrawal += o.profit;
            else
                info.profit += o.profit + o.swap + o.commission;
        }
        info.profit = round(info.profit, 2);
        info.balance = round(info.profit + info.credit + info.deposit + info.withdrawal, 2);
        return acc != null;
    }

    // ------------------------------------------------------------------ chart

    static synchronized Chart chart() {
        return acc == null ? null : acc.chart;
    }

    static final int HISTORY_MS = 500;
    static final Runnable chartLoaded = new Runnable() {
        @Override
        public void run() {
            publishChart(3);
        }
    };

    /** The chart's history is downloaded: work mode 1 (loading) now, 3 (ready) HISTORY_MS later. */
    static void loadChart() {
        publishChart(1);
        Handler h;
        synchronized (Market.class) {
            h = handler;
        }
        if (h == null) {
            publishChart(3);
            return;
        }
        h.removeCallbacks(chartLoaded);
        h.postDelayed(chartLoaded, HISTORY_MS);
    }

    /** 3001 with the chart's work mode, its period and a new MQString of its symbol. */
    static void publishChart(int mode) {
        String name;
        int period;
        synchronized (Market.class) {
            if (acc == null)
                return;
            name = symbolName(acc.chart.symbolId);
            period = acc.chart.period;
        }
        Engine.publish(3001, name == null ? 0 : mode, period, name == null ? null : mq(name));
    }

    static boolean riskAccepted() {
        return Settings.getBoolean("Trade.RiskAccepted", false);
    }
}
