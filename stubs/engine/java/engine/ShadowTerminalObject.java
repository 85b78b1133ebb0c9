/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalObject's native methods, run in memory
 * (the graphical objects of the connected account's chart: placing one from a touch, hit tests,
 * properties, levels and deleting; their params bytes are kept as given).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.raldavo.serformance.terminal.TerminalObject;
import com.raldavo.serformance.types.ObjectInfo;
import com.raldavo.serformance.types.ObjectInfoLight;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import engine.Market.Obj;

@Implements(value = TerminalObject.class, isInAndroidSdk = false)
public class ShadowTerminalObject extends ShadowTerminalNews {
    static final int MAX_OBJECTS = 512;
    static final float TOUCH = 24;

    static final String[] NAMES = {"Vertical Line", "Horizontal Line", "Trendline", "Trendline By Angle", "Cycle Lines",
        "Arrowed Line", "Channel", "StdDev Channel", "Regression Channel", "Andrews Pitchfork", "Gann Line", "Gann Fan",
        "Gann Grid", "Fibo", "Fibo Time Zones", "Fibo Fan", "Fibo Arcs", "Fibo Channel", "Fibo Expansion",
        "Elliott Wave 5", "Elliott Wave 3", "Rectangle", "Triangle", "Ellipse"};
    /** Anchor points of each object type. */
    static final int[] POINTS = {1, 1, 2, 2, 2, 2, 3, 2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 3, 3, 5, 3, 2, 3, 2};

    static double[] defaultLevels(int type) {
        switch (type) {
            case 9: return new double[] {0.25, 0.382, 0.5, 0.618, 0.75};
            case 13: return new double[] {0, 0.236, 0.382, 0.5, 0.618, 1, 1.618, 2.618, 4.236};
            case 14: return new double[] {0, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89};
            case 15: case 16: return new double[] {0.382, 0.5, 0.618};
            case 17: return new double[] {0, 0.618, 1, 1.618, 2.618, 4.236};
            case 18: return new double[] {0.618, 1, 1.618};
            default: return new double[0];
        }
    }

    static int defaultColor(int type) {
        if (type >= 13 && type <= 18)
            return 0xFFFFD700;
        if (type >= 19 && type <= 20)
            return 0xFF00BFFF;
        if (type >= 21)
            return 0xFF4682B4;
        return 0xFFFF0000;
    }

    static List<ObjectInfo.Level> levels(int type, int color) {
        List<ObjectInfo.Level> list = new ArrayList<>();
        for (double level : defaultLevels(type)) {
            String name = type == 14 ? String.valueOf((int) level) : String.format(Locale.ROOT, "%.1f", level * 100);
            list.add(new ObjectInfo.Level(name, level, color, 1, 2));
        }
        return list;
    }

    // ------------------------------------------------------------------ viewport

    /** The visible bars and the price range of the chart, for turning touches into time and price. */
    static final class View {
        List<double[]> bars;
        int last;
        float barWidth;
        double high, low;
        long step;

        View(Market.Chart c, Market.Sym s) {
            bars = Market.bars(s, c.period);
            barWidth = ShadowTerminalHistory.barWidth(c);
            last = bars.size() - 1 - Math.round(c.shift);
            int first = Math.max(0, last - Math.max(1, (int) (Market.surfaceWidth / barWidth)) + 1);
            high = -Double.MAX_VALUE;
            low = Double.MAX_VALUE;
            for (int i = first; i <= last; i++) {
                high = Math.max(high, bars.get(i)[2]);
                low = Math.min(low, bars.get(i)[3]);
            }
            double pad = Math.max((high - low) * 0.05, s.point);
            high += pad;
            low -= pad;
            step = c.period * 60000L;
        }

        long time(float x) {
            int index = last - (int) Math.floor((Market.surfaceWidth - x) / barWidth);
            int n = bars.size() - 1;
            return index < 0 ? (long) bars.get(0)[0] + index * step
                    : index > n ? (long) bars.get(n)[0] + (index - n) * step : (long) bars.get(index)[0];
        }

        double price(float y) {
            return high - y / Market.surfaceHeight * (high - low);
        }

        float x(long time) {
            int n = bars.size() - 1, index = 0;
            if (time > bars.get(n)[0])
                index = n + (int) ((time - (long) bars.get(n)[0]) / step);
            else if (time < bars.get(0)[0])
                index = (int) ((time - (long) bars.get(0)[0]) / step);
            else
                while (index < n && bars.get(index + 1)[0] <= time)
                    index++;
            return Market.surfaceWidth - (last - index + 0.5f) * barWidth;
        }

        float y(double price) {
            return (float) ((high - price) / (high - low) * Market.surfaceHeight);
        }
    }

    /** Bytes before the anchor points: the shapes (21 to 23) start with their fill flag, an int. */
    static int head(int type) {
        return type >= 21 && type <= 23 ? 4 : 0;
    }

    /** Params of a new object: the head (fill off), then each anchor point as a time (ms, long) and a price (double). */
    static byte[] anchors(int type, long[] times, double[] prices) {
        ByteBuffer b = ByteBuffer.allocate(head(type) + times.length * 16);
        b.position(head(type));
        for (int i = 0; i < times.length; i++)
            b.putLong(times[i]).putDouble(prices[i]);
        return b.array();
    }

    /** Places the selected object type from the touch-down point (x0, y0) to the release point (x1, y1). */
    static void place(Market.Chart c, float x0, float y0, float x1, float y1) {
        Obj created;
        synchronized (Market.class) {
            Market.Sym s = Market.sym(c.symbolId);
            if (s == null)
                return;
            if (c.objects.size() >= MAX_OBJECTS) {
                c.cursor = 0;
                created = null;
            } else {
                View v = new View(c, s);
                int type = c.objectType, points = POINTS[type];
                if (x1 == x0 && y1 == y0) {
                    x1 = x0 + 10 * v.barWidth;
                    y1 = y0 + Market.surfaceHeight / 10f;
                }
                long[] times = new long[points];
                double[] prices = new double[points];
                for (int i = 0; i < points; i++) {
                    float x = i == 0 ? x0 : x1 + (i - 1) * (x1 - x0);
                    float y = i % 2 == 0 ? y0 : y1;
                    times[i] = v.time(x);
                    prices[i] = Market.round(v.price(y), s.digits);
                }
                created = new Obj();
                created.type = type;
                do
                    created.name = NAMES[type] + " " + (++c.objectCounter);
                while (find(c, created.name) != null);
                created.color = defaultColor(type);
                created.width = 1;
                created.params = anchors(type, times, prices);
                created.levels = levels(type, created.color);
                created.symbol = c.objShared ? null : s.name;
                c.objects.add(created);
                c.cursor = 0;
            }
        }
        Engine.publish(created == null ? 3003 : 3002, 0, 0, null);
    }

    static Obj find(Market.Chart c, String name) {
        if (c != null && name != null)
            for (Obj o : c.objects)
                if (o.name.equals(name))
                    return o;
        return null;
    }

    static boolean shown(Market.Chart c, Obj o) {
        if (o.symbol != null && !o.symbol.equals(Market.symbolName(c.symbolId)))
            return false;
        if (o.periods == null || o.periods.length == 0)
            return true;
        for (int p : o.periods)
            if (p == c.period)
                return true;
        return false;
    }

    private static ObjectInfo info(Obj o, List<ObjectInfo.Level> levels) {
        List<ObjectInfo.Level> copy = new ArrayList<>();
        for (ObjectInfo.Level l : levels)
            copy.add(new ObjectInfo.Level(l.name, l.level, l.color, l.width, l.style));
        return new ObjectInfo(o.name, o.type, o.color, o.width, o.params == null ? null : o.params.clone(), copy,
                o.symbol == null ? null : Market.mq(o.symbol), o.periods == null ? null : o.periods.clone());
    }

    // ------------------------------------------------------------------ natives

    @Implementation
    protected boolean objectsInfoGet(List<ObjectInfoLight> list) {
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            if (c == null)
                return false;
            for (Obj o : c.objects)
                if (shown(c, o))
                    list.add(new ObjectInfoLight(o.type, o.name));
            return true;
        }
    }

    @Implementation
    protected ObjectInfo objectInfoGet(String name) {
        synchronized (Market.class) {
            Obj o = find(Market.chart(), name);
            return o == null ? null : info(o, o.levels);
        }
    }

    /** The object with its type's default levels. */
    @Implementation
    protected ObjectInfo objectDefaultGet(String name) {
        synchronized (Market.class) {
            Obj o = find(Market.chart(), name);
            return o == null ? null : info(o, levels(o.type, o.color));
        }
    }

    @Implementation
    protected int objectSelected() {
        Market.Chart c = Market.chart();
        return c == null ? -1 : c.objectType;
    }

    @Implementation
    protected boolean objectSelect(int type) {
        Market.Chart c = Market.chart();
        if (c == null || type < 0 || type >= NAMES.length)
            return false;
        c.objectType = type;
        return true;
    }

    /** A name is free when it is not empty, not too long and no other object has it. */
    @Implementation
    protected boolean objectValidateName(String name) {
        synchronized (Market.class) {
            return name != null && !name.trim().isEmpty() && name.length() <= 63 && find(Market.chart(), name) == null;
        }
    }

    /** The name of the object drawn nearest the point, within a finger's reach, or null. */
    @Implementation
    protected String objectTapTest(float x, float y) {
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            Market.Sym s = c == null ? null : Market.sym(c.symbolId);
            if (s == null)
                return null;
            View v = new View(c, s);
            String best = null;
            float bestDistance = TOUCH;
            for (Obj o : c.objects) {
                if (!shown(c, o) || o.params == null || o.params.length < head(o.type) + 16)
                    continue;
                ByteBuffer b = ByteBuffer.wrap(o.params);
                b.position(head(o.type));
                int n = (o.params.length - head(o.type)) / 16;
                float[] px = new float[n], py = new float[n];
                for (int i = 0; i < n; i++) {
                    px[i] = v.x(b.getLong());
                    py[i] = v.y(b.getDouble());
                }
                float d;
                if (o.type == 0)
                    d = Math.abs(x - px[0]);
                else if (o.type == 1)
                    d = Math.abs(y - py[0]);
                else {
                    d = Float.MAX_VALUE;
                    for (int i = 0; i < n; i++)
                        d = Math.min(d, segment(x, y, px[i], py[i], px[Math.min(i + 1, n - 1)], py[Math.min(i + 1, n - 1)]));
                }
                if (d < bestDistance) {
                    bestDistance = d;
                    best = o.name;
                }
            }
            return best;
        }
    }

    private static float segment(float x, float y, float x0, float y0, float x1, float y1) {
        float dx = x1 - x0, dy = y1 - y0, length = dx * dx + dy * dy;
        float t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - x0) * dx + (y - y0) * dy) / length));
        return (float) Math.hypot(x - (x0 + t * dx), y - (y0 + t * dy));
    }

    @Implementation
    protected boolean internalObjectDelete(String name) {
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            Obj o = find(c, name);
            return o != null && c.objects.remove(o);
        }
    }

    /** Stores the edited properties under the object's old name; a new name must be free. */
    @Implementation
    protected boolean objectUpdate(String name, ObjectInfo info, byte[] params) {
        synchronized (Market.class) {
            Market.Chart c = Market.chart();
            Obj o = find(c, name);
            if (o == null || info.name == null || info.name.trim().isEmpty()
                    || (!info.name.equals(name) && find(c, info.name) != null))
                return false;
            o.name = info.name;
            o.color = info.color;
            o.width = info.width;
            o.symbol = info.symbol;
            o.periods = info.periods == null ? null : info.periods.clone();
            o.levels = new ArrayList<>();
            if (info.levels != null)
                for (ObjectInfo.Level l : info.levels)
                    o.levels.add(new ObjectInfo.Level(l.name, l.level, l.color, l.width, l.style));
            if (params != null)
                o.params = params.clone();
        }
        Engine.publish(3002, 0, 0, null);
        return true;
    }
}
