/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalSelected's native methods, run in memory
 * (the quotes list of the connected account: its symbols, live prices, order and saving).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import com.raldavo.serformance.terminal.TerminalSelected;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.TradeSymbol;

import java.util.List;

import static engine.Market.p;

@Implements(value = TerminalSelected.class, isInAndroidSdk = false)
public class ShadowTerminalSelected extends ShadowTerminalSymbols {

    /** The list itself is read on connect, from the file given here or the server's default list. */
    @Implementation(methodName = "loadBase")
    protected boolean loadSelectedBase(String path) {
        synchronized (Market.class) {
            Market.selectedPath = path;
            return path != null;
        }
    }

    @Implementation(methodName = "closeBase")
    protected void closeSelectedBase() {
        synchronized (Market.class) {
            Market.saveSelected();
            Market.selectedPath = null;
        }
    }

    @Implementation
    protected void selectedSave() {
        Market.saveSelected();
    }

    @Implementation
    protected boolean selectedGet(List<SelectedRecord> list) {
        synchronized (Market.class) {
            if (Market.acc == null)
                return false;
            for (Market.Sym s : Market.selectedSymbols())
                list.add(Market.selectedRecord(s));
            return true;
        }
    }

    @Implementation
    protected SelectedRecord selectedGet(MQString name) {
        Market.Sym s = selected(name);
        return s == null ? null : Market.selectedRecord(s);
    }

    @Implementation
    protected SelectedRecord selectedGetAt(int index) {
        List<Market.Sym> list = Market.selectedSymbols();
        return index < 0 || index >= list.size() ? null : Market.selectedRecord(list.get(index));
    }

    /** Copies the symbol's current quote into the record; true when any value changed. */
    @Implementation
    protected boolean selectedUpdate(int id, SelectedRecord record) {
        synchronized (Market.class) {
            Market.Sym s = Market.sym(id);
            if (s == null || record == null)
                return false;
            int spread = s.spreadPoints();
            if (record.getBid() == s.bid && record.getAsk() == s.ask && record.getHigh() == s.high
                    && record.getLow() == s.low && record.getSpread() == spread && record.getTime() == s.time
                    && record.getDirection() == s.direction)
                return false;
            ReflectionHelpers.setField(record, "_mBid", s.bid);
            ReflectionHelpers.setField(record, "_mAsk", s.ask);
            ReflectionHelpers.setField(record, "_mHigh", s.high);
            ReflectionHelpers.setField(record, "_mLow", s.low);
            ReflectionHelpers.setField(record, "_mSpread", spread);
            ReflectionHelpers.setField(record, "_mTime", s.time);
            ReflectionHelpers.setField(record, "_mDirection", s.direction);
            return true;
        }
    }

    @Implementation
    protected boolean selectedAdd(int id) {
        return add(Market.sym(id));
    }

    @Implementation
    protected boolean selectedAdd(MQString name) {
        return name != null && add(Market.sym(name.toString()));
    }

    private static boolean add(Market.Sym s) {
        synchronized (Market.class) {
            if (s == null || Market.acc == null || Market.acc.selected.contains(s.name))
                return false;
            Market.acc.selected.add(s.name);
        }
        Engine.publish(10, 0, 0, null);
        return true;
    }

    /** Removes the symbols that can go; true when any was removed. */
    @Implementation
    protected boolean selectedDelete(int[] ids) {
        boolean removed = false;
        synchronized (Market.class) {
            if (Market.acc == null || ids == null)
                return false;
            for (int id : ids) {
                Market.Sym s = Market.sym(id);
                if (s != null && Market.canDelete(s))
                    removed |= Market.acc.selected.remove(s.name);
            }
        }
        if (removed)
            Engine.publish(10, 0, 0, null);
        return removed;
    }

    /** Moves the symbol at position from to position to. */
    @Implementation
    protected boolean selectedShift(int from, int to) {
        synchronized (Market.class) {
            List<String> list = Market.acc == null ? null : Market.acc.selected;
            if (list == null || from < 0 || from >= list.size() || to < 0 || to >= list.size())
                return false;
            list.add(to, list.remove(from));
            return true;
        }
    }

    @Implementation
    protected boolean selectedCanDelete(int id) {
        return Market.canDelete(Market.sym(id));
    }

    @Implementation
    protected boolean selectedIsTradable(MQString name) {
        Market.Sym s = selected(name);
        return s != null && s.trade;
    }

    @Implementation
    protected boolean selectedIsTradable(int id) {
        Market.Sym s = Market.sym(id);
        return s != null && s.trade && Market.selectedSymbols().contains(s);
    }

    @Implementation
    protected boolean selectedHasTradable() {
        for (Market.Sym s : Market.selectedSymbols())
            if (s.trade)
                return true;
        return false;
    }

    @Implementation
    protected boolean selectedGetTradable(List<TradeSymbol> list) {
        synchronized (Market.class) {
            if (Market.acc == null)
                return false;
            for (Market.Sym s : Market.selectedSymbols())
                if (s.trade)
                    list.add(tradable(s));
            return true;
        }
    }

    @Implementation
    protected TradeSymbol selectedGetTradable(int id) {
        Market.Sym s = Market.sym(id);
        return s == null || !s.trade || !Market.selectedSymbols().contains(s) ? null : tradable(s);
    }

    private static Market.Sym selected(MQString name) {
        Market.Sym s = name == null ? null : Market.sym(name.toString());
        return s != null && Market.selectedSymbols().contains(s) ? s : null;
    }

    /**
     * The order screen reads the fields in other roles: marginMode is the price digits, digits the
     * volume step, calcMode the largest volume, tradeMode the smallest, stopLevel the volume up to
     * which instant execution applies (0 = any), sessionMode the execution mode and orderMode the
     * tick size in points.
     */
    static TradeSymbol tradable(Market.Sym s) {
        MQString name = Market.mq(s.name), description = Market.mq(s.description);
        TradeSymbol t = ReflectionHelpers.callConstructor(TradeSymbol.class, p(int.class, s.id),
                p(MQString.class, name), p(MQString.class, description), p(byte.class, (byte) s.digits),
                p(int.class, s.volStep), p(int.class, s.volMax), p(int.class, s.volMin), p(int.class, 0),
                p(byte.class, (byte) s.exec), p(int.class, s.freeze), p(int.class, 1));
        name.release();
        description.release();
        return t;
    }
}
