/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalHistory's native methods, run in memory
 * (the chart of the connected account: symbol, period, display state, viewport, colours and the
 * indicators on its windows; the chart itself is not drawn).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import com.raldavo.serformance.terminal.TerminalHistory;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.ChartColorInfo;
import com.raldavo.serformance.types.ChartWindowInfo;
import com.raldavo.serformance.types.IndicatorDescription;
import com.raldavo.serformance.types.IndicatorInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static engine.Market.p;

@Implements(value = TerminalHistory.class, isInAndroidSdk = false)
public class ShadowTerminalHistory extends ShadowTerminalTrade {
    static final int MAX_WINDOWS = 16, MAX_ITEMS = 32;
    static final int LEVEL_COLOR = 0xFFC0C0C0;

    /** One indicator the terminal offers: group 0 trend, 1 oscillators, 2 volumes, 3 Bill Williams. */
    static final class Def {
        final String name;
        final int group;
        final boolean ownWindow, fromData;
        final int[] params;
        final String[] graphs;
        final int[] colors;
        final double[] levels;

        Def(String name, int group, boolean ownWindow, boolean fromData, int[] params, String[] graphs, int[] colors,
            double... levels) {
            this.name = name;
            this.group = group;
            this.ownWindow = ownWindow;
            this.fromData = fromData;
            this.params = params;
            this.graphs = graphs;
            this.colors = colors;
            this.levels = levels;
        }
    }

    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, LIME = 0xFF00FF00, GREEN = 0xFF008000,
            SEAGREEN = 0xFF20B2AA, DODGER = 0xFF1E90FF, SILVER = 0xFFC0C0C0, GRAY = 0xFF808080;

    static final Def[] INDICATORS = {
        new Def("Moving Average", 0, false, true, new int[] {14, 0, 0}, new String[] {"MA"}, new int[] {RED}),
        new Def("Bollinger Bands", 0, false, true, new int[] {20, 0, Float.floatToIntBits(2f)}, new String[] {"Bands"}, new int[] {SEAGREEN}),
        new Def("Average Directional Movement Index", 0, true, false, new int[] {14}, new String[] {"ADX", "+DI", "-DI"},
                new int[] {SEAGREEN, 0xFF9ACD32, 0xFFF5DEB3}),
        new Def("Envelopes", 0, false, true, new int[] {14, 0, 0, Float.floatToIntBits(0.1f)}, new String[] {"Upper", "Lower"}, new int[] {BLUE, RED}),
        new Def("Standard Deviation", 0, true, true, new int[] {20, 0, 0}, new String[] {"StdDev"}, new int[] {0xFF3CB371}),
        new Def("Ichimoku Kinko Hyo", 0, false, false, new int[] {9, 26, 52},
                new String[] {"Tenkan-sen", "Kijun-sen", "Up kumo", "Down kumo", "Chikou Span"},
                new int[] {RED, BLUE, 0xFFF4A460, 0xFFD8BFD8, LIME}),
        new Def("Parabolic SAR", 0, false, false, new int[] {Float.floatToIntBits(0.02f), Float.floatToIntBits(0.2f)}, new String[] {"SAR"}, new int[] {LIME}),
        new Def("Average True Range", 1, true, false, new int[] {14}, new String[] {"ATR"}, new int[] {DODGER}),
        new Def("Bears Power", 1, true, false, new int[] {13}, new String[] {"Bears"}, new int[] {SILVER}),
        new Def("Bulls Power", 1, true, false, new int[] {13}, new String[] {"Bulls"}, new int[] {SILVER}),
        new Def("Commodity Channel Index", 1, true, true, new int[] {14}, new String[] {"CCI"}, new int[] {SEAGREEN},
                -100, 100),
        new Def("DeMarker", 1, true, false, new int[] {14}, new String[] {"DeMarker"}, new int[] {DODGER}, 0.3, 0.7),
        new Def("Force Index", 1, true, false, new int[] {13, 0}, new String[] {"Force"}, new int[] {DODGER}),
        new Def("MACD", 1, true, false, new int[] {12, 26, 9}, new String[] {"MACD", "Signal"}, new int[] {SILVER, RED}),
        new Def("Momentum", 1, true, true, new int[] {14}, new String[] {"Momentum"}, new int[] {DODGER}, 100),
        new Def("Moving Average of Oscillator", 1, true, false, new int[] {12, 26, 9}, new String[] {"OsMA"},
                new int[] {SILVER}),
        new Def("Relative Strength Index", 1, true, true, new int[] {14}, new String[] {"RSI"}, new int[] {DODGER}, 30, 70),
        new Def("Relative Vigor Index", 1, true, false, new int[] {10}, new String[] {"RVI", "Signal"},
                new int[] {GREEN, RED}),
        new Def("Stochastic Oscillator", 1, true, false, new int[] {5, 3, 3}, new String[] {"Main", "Signal"},
                new int[] {SEAGREEN, RED}, 20, 80),
        new Def("Williams' Percent Range", 1, true, false, new int[] {14}, new String[] {"%R"}, new int[] {DODGER},
                -20, -80),
        new Def("Accumulation/Distribution", 2, true, false, new int[] {}, new String[] {"A/D"}, new int[] {SEAGREEN}),
        new Def("Money Flow Index", 2, true, false, new int[] {14}, new String[] {"MFI"}, new int[] {BLUE}, 20, 80),
        new Def("On Balance Volume", 2, true, false, new int[] {}, new String[] {"OBV"}, new int[] {DODGER}),
        new Def("Volumes", 2, true, false, new int[] {}, new String[] {"Volume up", "Volume down"},
                new int[] {GREEN, RED}),
        new Def("Accelerator Oscillator", 3, true, false, new int[] {}, new String[] {"AC up", "AC down"},
                new int[] {GREEN, RED}),
        new Def("Alligator", 3, false, false, new int[] {13, 8, 8, 5, 5, 3}, new String[] {"Jaw", "Teeth", "Lips"},
                new int[] {BLUE, RED, LIME}),
        new Def("Awesome Oscillator", 3, true, false, new int[] {}, new String[] {"AO up", "AO down"},
                new int[] {GREEN, RED}),
        new Def("Fractals", 3, false, false, new int[] {}, new String[] {"Fractal Up", "Fractal Down"},
                new int[] {GRAY, GRAY}),
        new Def("Gator Oscillator", 3, true, false, new int[] {13, 8, 8, 5, 5, 3}, new String[] {"Gator up", "Gator down"},
                new int[] {GREEN, RED}),
        new Def("Market Facilitation Index", 3, true, false, new int[] {}, new String[] {"MFI"},
                new int[] {LIME}),
    };

    static Def def(String name) {
        for (Def d : INDICATORS)
            if (d.name.equals(name))
                return d;
        return null;
    }

    // ------------------------------------------------------------------ base

    @Implementation
    protected boolean initialize(int cacheSize, String serverPath) {
        return serverPath != null;
    }

    /** A stop leaves object placement and drops an indicator not yet added. */
    @Implementation
    protected void shutdown(boolean stop) {
        Market.Chart c = Market.chart();
        if (stop && c != null) {
            synchronized (Market.class) {
                c.cursor = 0;
                c.pending = null;
            }
        }
    }

    /** The chart, its indicators and objects are kept with the account in memory. */
    @Implementation
    protected boolean loadChart(String path) {
        return path != null;
    }

    @Implementation
    protected boolean initializeIndicators(String path) {
        return path != null;
    }

    @Implementation
    protected boolean initializeObjects() {
        return true;
    }

    @Implementation
    protected boolean historyChartSave() {
        return Market.chart() != null;
    }

    @Implementation
    protected void historySync() {
        Market.loadChart();
    }

    // ------------------------------------------------------------------ symbol, period, state

    @Implementation
    protected boolean historyChartPeriod(int period) {
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            boolean known = false;
            for (int p : Market.PERIODS)
                known |= p == period;
            if (c == null || !known)
                return false;
            c.period = period;
            c.shift = 0;
        }
        Market.loadChart();
        return true;
    }

    @Implementation
    protected boolean historyChartSymbol(MQString name) {
        Market.Sym s = name == null ? null : Market.sym(name.toString());
        return s != null && historyChartSymbol(s.id);
    }

    @Implementation
    protected boolean historyChartSymbol(int id) {
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            if (c == null || Market.sym(id) == null)
                return false;
            c.symbolId = id;
            c.shift = 0;
        }
        Market.loadChart();
        return true;
    }

    @Implementation
    protected boolean historyChartTrade() {
        Market.Chart c = Market.chart();
        return c != null && c.trade;
    }

    @Implementation
    protected boolean historyChartTrade(boolean on) {
        Market.Chart c = Market.chart();
        if (c != null)
            c.trade = on;
        return c != null;
    }

    @Implementation
    protected boolean historyChartSeparator() {
        Market.Chart c = Market.chart();
        return c != null && c.separator;
    }

    @Implementation
    protected boolean historyChartSeparator(boolean on) {
        Market.Chart c = Market.chart();
        if (c != null)
            c.separator = on;
        return c != null;
    }

    @Implementation
    protected boolean historyChartVolumes() {
        Market.Chart c = Market.chart();
        return c != null && c.volumes;
    }

    @Implementation
    protected boolean historyChartVolumes(boolean on) {
        Market.Chart c = Market.chart();
        if (c != null)
            c.volumes = on;
        return c != null;
    }

    @Implementation
    protected boolean historyChartOHLC() {
        Market.Chart c = Market.chart();
        return c != null && c.ohlc;
    }

    @Implementation
    protected boolean historyChartOHLC(boolean on) {
        Market.Chart c = Market.chart();
        if (c != null)
            c.ohlc = on;
        return c != null;
    }

    @Implementation
    protected boolean historyChartAskLine() {
        Market.Chart c = Market.chart();
        return c != null && c.askLine;
    }

    @Implementation
    protected boolean historyChartAskLine(boolean on) {
        Market.Chart c = Market.chart();
        if (c != null)
            c.askLine = on;
        return c != null;
    }

    @Implementation
    protected boolean historyChartObjShared() {
        Market.Chart c = Market.chart();
        return c != null && c.objShared;
    }

    @Implementation
    protected boolean historyChartObjShared(boolean on) {
        Market.Chart c = Market.chart();
        if (c != null)
            c.objShared = on;
        return c != null;
    }

    @Implementation
    protected boolean historyChartDataWindow() {
        Market.Chart c = Market.chart();
        return c != null && c.dataWindow;
    }

    @Implementation
    protected boolean historyChartDataWindow(boolean on) {
        Market.Chart c = Market.chart();
        if (c != null)
            c.dataWindow = on;
        return c != null;
    }

    /** 0 bars, 1 candles, 2 line. */
    @Implementation
    protected int historyChartMode() {
        Market.Chart c = Market.chart();
        return c == null ? 0 : c.mode;
    }

    @Implementation
    protected boolean historyChartMode(int mode) {
        Market.Chart c = Market.chart();
        if (c == null || mode < 0 || mode > 2)
            return false;
        c.mode = mode;
        return true;
    }

    /** 0 normal, 1 crosshair, 1000 placing an object, 2000 after a long press on the empty chart. */
    @Implementation
    protected void historyChartCursorMode(int mode) {
        Market.Chart c = Market.chart();
        if (c != null)
            c.cursor = mode;
    }

    @Implementation
    protected int historyChartCursorMode() {
        Market.Chart c = Market.chart();
        return c == null ? 0 : c.cursor;
    }

    // ------------------------------------------------------------------ viewport

    /** The zoom step, 0..5; a bar is 2^step pixels wide. */
    @Implementation
    protected int historyChartScale() {
        Market.Chart c = Market.chart();
        return c == null ? 0 : Math.round(c.scale);
    }

    /** A value of 0 or more sets the zoom; -2 starts a pinch and -3 ends it on a whole step. */
    @Implementation
    protected void historyChartScale(float cursorY, float value) {
        Market.Chart c = Market.chart();
        if (c == null)
            return;
        if (value >= 0)
            c.scale = Math.max(0, Math.min(5, value));
        else if (value == -3)
            c.scale = Math.round(c.scale);
    }

    @Implementation
    protected void historyChartScaleSet(float scale) {
        Market.Chart c = Market.chart();
        if (c != null)
            c.scale = Math.max(0, Math.min(5, scale));
    }

    static float barWidth(Market.Chart c) {
        return 1 << Math.max(0, Math.min(5, Math.round(c.scale)));
    }

    /** Scrolls by dx pixels (the crosshair follows the finger instead, and an object being placed is drawn by it); false at either end of the history. */
    @Implementation
    protected boolean historyChartMove(float x0, float y0, float x1, float y1, float dx, float dy) {
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            Market.Sym s = c == null ? null : Market.sym(c.symbolId);
            if (s == null)
                return false;
            if (c.cursor == 1 || c.cursor == 2000) {
                c.cursorX = x1;
                c.cursorY = y1;
                return true;
            }
            if (c.cursor == 1000)
                return true;
            float max = Market.bars(s, c.period).size() - 1;
            float shift = Math.max(0, Math.min(max, c.shift - dx / barWidth(c)));
            boolean moved = shift != c.shift;
            c.shift = shift;
            return moved;
        }
    }

    @Implementation
    protected void historyChartStopMove() {
        Market.Chart c = Market.chart();
        if (c != null)
            c.shift = Math.round(c.shift);
    }

    /** A tap moves the crosshair (cursor mode 1); the cursor a long press shows (2000) is not moved but left. */
    @Implementation
    protected boolean historyChartClick(float x, float y) {
        Market.Chart c = Market.chart();
        if (c == null || c.cursor != 1)
            return false;
        c.cursorX = x;
        c.cursorY = y;
        return true;
    }

    @Implementation
    protected boolean historyChartPointerDown(float x, float y) {
        Market.Chart c = Market.chart();
        if (c == null)
            return false;
        c.down = true;
        c.downX = x;
        c.downY = y;
        return true;
    }

    /** Ends a touch; in object placement it draws the chosen object from the touch-down point to here. */
    @Implementation
    protected boolean historyChartPointerUp(float x, float y) {
        Market.Chart c = Market.chart();
        if (c == null || !c.down)
            return false;
        c.down = false;
        if (c.cursor == 1000 && c.objectType >= 0)
            ShadowTerminalObject.place(c, c.downX, c.downY, x, y);
        return true;
    }

    /** Right margin for the price scale: the width of the current bid in the chart font. */
    @Implementation
    protected int historyChartBorderRight() {
        Market.Chart c = Market.chart();
        Market.Sym s = c == null ? null : Market.sym(c.symbolId);
        String text = s == null ? "0.00000" : String.valueOf(s.bid);
        return Math.round((text.length() + 2) * 7 * Market.density);
    }

    // ------------------------------------------------------------------ colours

    static ChartColorInfo scheme(int type) {
        ChartColorInfo i = new ChartColorInfo();
        i.type = type;
        switch (type) {
            case 1:
                i.foreground = 0xFFFFFFFF; i.grid = 0xFF2F4F4F; i.chartUp = i.chartDown = LIME;
                i.bullCandle = 0xFF000000; i.bearCandle = 0xFFFFFFFF; i.chartLine = LIME; i.volume = 0xFF32CD32;
                i.bid = 0xFF808080; i.ask = RED; i.stopLevel = RED; i.tradeLevels = 0xFF808080;
                break;
            case 2:
                i.foreground = 0xFF000000; i.grid = SILVER; i.chartUp = i.chartDown = 0xFF000000;
                i.bullCandle = 0xFFFFFFFF; i.bearCandle = 0xFF000000; i.chartLine = 0xFF000000; i.volume = GREEN;
                i.bid = SILVER; i.ask = RED; i.stopLevel = RED; i.tradeLevels = GREEN;
                break;
            default:
                i.type = 0;
                i.foreground = 0xFFFFFFFF; i.grid = 0xFF778899; i.chartUp = GREEN; i.chartDown = RED;
                i.bullCandle = GREEN; i.bearCandle = RED; i.chartLine = 0xFFFFD700; i.volume = 0xFF32CD32;
                i.bid = 0xFF778899; i.ask = RED; i.stopLevel = RED; i.tradeLevels = 0xFFFFD700;
                break;
        }
        return i;
    }

    static ChartColorInfo colors(Market.Chart c) {
        return c.colors != null ? copy(c.colors) : scheme(c.scheme);
    }

    static ChartColorInfo copy(ChartColorInfo from) {
        ChartColorInfo i = new ChartColorInfo();
        i.bid = from.bid; i.ask = from.ask; i.stopLevel = from.stopLevel; i.foreground = from.foreground;
        i.bullCandle = from.bullCandle; i.bearCandle = from.bearCandle; i.chartLine = from.chartLine;
        i.grid = from.grid; i.volume = from.volume; i.tradeLevels = from.tradeLevels; i.chartUp = from.chartUp;
        i.chartDown = from.chartDown; i.type = from.type;
        return i;
    }

    @Implementation
    protected void historyChartColorScheme(int type) {
        Market.Chart c = Market.chart();
        if (c != null) {
            c.scheme = scheme(type).type;
            c.colors = null;
        }
    }

    @Implementation
    protected void historyChartColorScheme(ChartColorInfo info) {
        Market.Chart c = Market.chart();
        if (c != null && info != null)
            c.colors = copy(info);
    }

    @Implementation
    protected ChartColorInfo historyChartGetCurrentColors() {
        Market.Chart c = Market.chart();
        return c == null ? scheme(0) : colors(c);
    }

    @Implementation
    protected ChartColorInfo historyChartGetDefaultColors(int type) {
        return scheme(type);
    }

    @Implementation
    protected int historyChartTextColor() {
        return historyChartGetCurrentColors().foreground;
    }

    // ------------------------------------------------------------------ indicators

    @Implementation
    protected boolean historyIndicatorsGet(List<IndicatorDescription> out) {
        for (Def d : INDICATORS) {
            IndicatorDescription i = new IndicatorDescription();
            i.name = d.name;
            i.group = d.group;
            out.add(i);
        }
        return true;
    }

    /** Window 0 lists the chart's symbol first, then the indicators drawn over the prices. */
    @Implementation
    protected boolean historyChartWindows(List<ChartWindowInfo> out) {
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            if (c == null)
                return false;
            for (int w = 0; w < c.windows.size(); w++) {
                List<String> items = new ArrayList<>();
                if (w == 0)
                    items.add(String.valueOf(Market.symbolName(c.symbolId)));
                for (Market.Ind i : c.windows.get(w))
                    items.add(i.name);
                out.add(ReflectionHelpers.callConstructor(ChartWindowInfo.class,
                        p(String[].class, items.toArray(new String[0]))));
            }
            return true;
        }
    }

    /**
     * Prepares a new indicator for window w: 0 ok, 1 unknown name, 2 the window is full, 3 no room
     * for another window. An indicator that needs its own window gets a new one when w is 0.
     */
    @Implementation
    protected int historyIndicatorCreate(int window, String name) {
        Def d = def(name);
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            if (d == null || c == null || window < 0)
                return 1;
            boolean newWindow = (d.ownWindow && window == 0) || window >= c.windows.size();
            if (newWindow && c.windows.size() >= MAX_WINDOWS)
                return 3;
            if (!newWindow && c.windows.get(window).size() + (window == 0 ? 1 : 0) >= MAX_ITEMS)
                return 2;
            Market.Ind i = new Market.Ind();
            i.name = d.name;
            i.info = new IndicatorInfo();
            settingsDefault(d, i.info);
            levelsDefault(d, i.info);
            c.pending = i;
            c.pendingWindow = newWindow ? -1 : window;
            return 0;
        }
    }

    @Implementation
    protected int historyIndicatorAdd(boolean replace) {
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            if (c == null || c.pending == null)
                return 0;
            if (c.pendingWindow < 0 || c.pendingWindow >= c.windows.size()) {
                c.windows.add(new ArrayList<Market.Ind>());
                c.pendingWindow = c.windows.size() - 1;
            }
            c.windows.get(c.pendingWindow).add(c.pending);
            c.pending = null;
        }
        Engine.publish(3002, 0, 0, null);
        return 1;
    }

    @Implementation
    protected void historyIndicatorDelete() {
        Market.Chart c = Market.chart();
        if (c != null)
            c.pending = null;
    }

    /** Removes indicator i of window w (in window 0, item 0 is the chart itself); an emptied window goes too. */
    @Implementation
    protected boolean historyIndicatorDelete(int w, int i) {
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            Market.Ind ind = indicator(c, w, i);
            if (ind == null)
                return false;
            c.windows.get(w).remove(ind);
            if (w > 0 && c.windows.get(w).isEmpty())
                c.windows.remove(w);
        }
        Engine.publish(3002, 0, 0, null);
        return true;
    }

    static Market.Ind indicator(Market.Chart c, int w, int i) {
        if (c == null || w < 0 || w >= c.windows.size())
            return null;
        List<Market.Ind> list = c.windows.get(w);
        int index = w == 0 ? i - 1 : i;
        return index < 0 || index >= list.size() ? null : list.get(index);
    }

    static Market.Ind pending() {
        Market.Chart c = Market.chart();
        return c == null ? null : c.pending;
    }

    @Implementation
    protected boolean historyIndicatorInfo(IndicatorInfo info) {
        synchronized (Market.class) {
            Market.Ind i = pending();
            return i != null && info != null && copy(i.info, info);
        }
    }

    @Implementation
    protected boolean historyIndicatorInfo(int w, int i, IndicatorInfo info) {
        synchronized (Market.class) {
            Market.Ind ind = indicator(Market.chart(), w, i);
            return ind != null && info != null && copy(ind.info, info);
        }
    }

    @Implementation
    protected boolean historyIndicatorUpdate(IndicatorInfo info) {
        synchronized (Market.class) {
            Market.Ind i = pending();
            return i != null && info != null && copy(info, i.info);
        }
    }

    @Implementation
    protected boolean historyIndicatorUpdate(int w, int i, IndicatorInfo info) {
        synchronized (Market.class) {
            Market.Ind ind = indicator(Market.chart(), w, i);
            if (ind == null || info == null)
                return false;
            copy(info, ind.info);
        }
        Engine.publish(3002, 0, 0, null);
        return true;
    }

    @Implementation
    protected boolean historyIndicatorSettingsDefault() {
        synchronized (Market.class) {
            Market.Ind i = pending();
            return i != null && settingsDefault(def(i.name), i.info);
        }
    }

    @Implementation
    protected boolean historyIndicatorSettingsDefault(int w, int i) {
        synchronized (Market.class) {
            Market.Ind ind = indicator(Market.chart(), w, i);
            return ind != null && settingsDefault(def(ind.name), ind.info);
        }
    }

    @Implementation
    protected boolean historyIndicatorLevelsDefault() {
        synchronized (Market.class) {
            Market.Ind i = pending();
            return i != null && levelsDefault(def(i.name), i.info);
        }
    }

    @Implementation
    protected boolean historyIndicatorLevelsDefault(int w, int i) {
        synchronized (Market.class) {
            Market.Ind ind = indicator(Market.chart(), w, i);
            return ind != null && levelsDefault(def(ind.name), ind.info);
        }
    }

    /** Input parameters (4-byte fields in data, the layout of unnamed.BufferFieldAdapter; real ones as float bits), price to apply to and line styles back to the indicator's defaults. */
    static boolean settingsDefault(Def d, IndicatorInfo info) {
        info.data = new byte[256];
        ByteBuffer.wrap(info.data).asIntBuffer().put(d.params);
        info.apply = 0;
        info.canCalculateFromPrevious = d.fromData;
        info.canCalculateFromBase = d.fromData;
        info.graph.clear();
        for (int g = 0; g < d.graphs.length; g++) {
            IndicatorInfo.GraphInfo graph = new IndicatorInfo.GraphInfo();
            graph.name = d.graphs[g];
            graph.colors[0] = d.colors[g];
            graph.colorsTotal = 1;
            graph.width = 1;
            info.graph.add(graph);
        }
        return true;
    }

    static boolean levelsDefault(Def d, IndicatorInfo info) {
        info.levels.clear();
        for (double level : d.levels)
            info.levels.add(new IndicatorInfo.LevelInfo("", level, LEVEL_COLOR, 1, 2));
        return true;
    }

    static boolean copy(IndicatorInfo from, IndicatorInfo to) {
        to.data = from.data == null ? new byte[256] : from.data.clone();
        to.apply = from.apply;
        to.canCalculateFromPrevious = from.canCalculateFromPrevious;
        to.canCalculateFromBase = from.canCalculateFromBase;
        List<IndicatorInfo.GraphInfo> graphs = new ArrayList<>();
        for (IndicatorInfo.GraphInfo g : from.graph) {
            IndicatorInfo.GraphInfo graph = new IndicatorInfo.GraphInfo();
            graph.copyFrom(g);
            graphs.add(graph);
        }
        to.graph.clear();
        to.graph.addAll(graphs);
        List<IndicatorInfo.LevelInfo> levels = new ArrayList<>();
        for (IndicatorInfo.LevelInfo l : from.levels)
            levels.add(new IndicatorInfo.LevelInfo(l.name, l.level, l.color, l.width, l.style));
        to.levels.clear();
        to.levels.addAll(levels);
        return true;
    }
}
