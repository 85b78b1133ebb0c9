/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalSymbols's native methods, run in memory
 * (the symbols of the connected server, in groups, with their specification; data in Market).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import com.raldavo.serformance.terminal.TerminalSymbols;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.SymbolInfo;
import com.raldavo.serformance.types.SymbolRecord;
import com.raldavo.serformance.types.SymbolsGroupRecord;

import java.util.List;
import java.util.Locale;

import static engine.Market.p;

@Implements(value = TerminalSymbols.class, isInAndroidSdk = false)
public class ShadowTerminalSymbols extends ShadowTerminalAccounts {

    @Implementation(methodName = "loadBase")
    protected boolean loadSymbolsBase(String basePath) {
        return basePath != null;
    }

    /** The symbols stop ticking; the account's session ends when its trade base closes. */
    @Implementation
    protected void shutdownBases() {
        Market.onDisconnected();
    }

    @Implementation
    protected boolean symbolsGetGroups(List<SymbolsGroupRecord> list) {
        synchronized (Market.class) {
            if (Market.srv == null)
                return false;
            for (int i = 0; i < Market.srv.groups.size(); i++) {
                String[] g = Market.srv.groups.get(i);
                MQString name = Market.mq(g[0]), description = Market.mq(g[1]);
                list.add(ReflectionHelpers.callConstructor(SymbolsGroupRecord.class, p(int.class, i + 1),
                        p(MQString.class, name), p(MQString.class, description)));
                name.release();
                description.release();
            }
            return true;
        }
    }

    @Implementation
    protected boolean symbolsGet(int groupId, List<SymbolRecord> list, boolean withSelected) {
        synchronized (Market.class) {
            if (Market.srv == null)
                return false;
            for (Market.Sym s : Market.srv.syms)
                if (s.groupId == groupId && (withSelected || !Market.acc.selected.contains(s.name)))
                    list.add(record(s, s.floating ? 0 : s.spread, 0));
            return true;
        }
    }

    /** Search: a match in the name comes first (mode 1), else in the description (mode 2); the offset marks it. */
    @Implementation
    protected boolean symbolsGet(MQString pattern, List<SymbolRecord> list, boolean withSelected) {
        String text = pattern == null ? null : pattern.toString();
        synchronized (Market.class) {
            if (Market.srv == null || text == null)
                return false;
            text = text.toLowerCase(Locale.ROOT);
            for (Market.Sym s : Market.srv.syms) {
                if (!withSelected && Market.acc.selected.contains(s.name))
                    continue;
                int at = s.name.toLowerCase(Locale.ROOT).indexOf(text);
                if (at >= 0)
                    list.add(record(s, at, 1));
                else if ((at = s.description.toLowerCase(Locale.ROOT).indexOf(text)) >= 0)
                    list.add(record(s, at, 2));
            }
            return true;
        }
    }

    private static SymbolRecord record(Market.Sym s, int spreadOrOffset, int searchMode) {
        MQString name = Market.mq(s.name), description = Market.mq(s.description), path = Market.mq(s.group);
        SymbolRecord r = ReflectionHelpers.callConstructor(SymbolRecord.class, p(int.class, s.id),
                p(MQString.class, name), p(MQString.class, description), p(MQString.class, path),
                p(int.class, s.digits), p(int.class, spreadOrOffset), p(int.class, s.exec), p(int.class, searchMode));
        name.release();
        description.release();
        path.release();
        return r;
    }

    @Implementation
    protected SymbolInfo symbolsInfo(MQString name) {
        return name == null ? null : info(Market.sym(name.toString()));
    }

    @Implementation
    protected SymbolInfo symbolsInfo(int id) {
        return info(Market.sym(id));
    }

    /**
     * The specification screen reads the fields in other roles: digits is the spread (0 floating),
     * calcMode the digits, executionMode the stops level, freezeLevel the contract size,
     * marginInitial/marginMaintenance the tick value/size, stopsLevel the calculation mode,
     * hasTrading whether swaps apply, lotDigits the swap mode, tickSize/contractSize the long/short
     * swaps, tradeMode the margin mode and volumeMax/Min/Step the initial, maintenance and hedged
     * margins.
     */
    private static SymbolInfo info(Market.Sym s) {
        if (s == null)
            return null;
        synchronized (Market.class) {
            int marginMode = s.calc == 0 ? 0 : s.calc == 2 ? 2 : 4;
            return ReflectionHelpers.callConstructor(SymbolInfo.class, p(MQString.class, Market.mq(s.name)),
                    p(MQString.class, Market.mq(s.description)), p(boolean.class, s.trade),
                    p(int.class, s.floating ? 0 : s.spread), p(byte.class, (byte) s.digits), p(int.class, s.stops),
                    p(boolean.class, true), p(int.class, (int) s.contract), p(double.class, s.contract * s.point),
                    p(double.class, s.point), p(int.class, s.calc), p(boolean.class, s.trade), p(int.class, 0),
                    p(double.class, s.swapLong), p(double.class, s.swapShort), p(int.class, marginMode),
                    p(double.class, s.marginInitial), p(double.class, s.marginInitial),
                    p(double.class, s.calc == 2 ? s.marginInitial / 2 : s.contract / 2),
                    p(String.class, s.base), p(String.class, s.profit));
        }
    }
}
