/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalTrade's native methods, run in memory
 * (positions and orders of the connected account, trade requests, account totals and the trade
 * history; the logic is in Market).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.HistoryInfoRecord;
import com.raldavo.serformance.types.SelectedInfo;
import com.raldavo.serformance.types.TradeInfoRecord;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeTransaction;

import java.util.List;

@Implements(value = TerminalTrade.class, isInAndroidSdk = false)
public class ShadowTerminalTrade extends ShadowTerminalSelected {

    /** Positions, orders and history belong to the trade server, which keeps them in memory. */
    @Implementation(methodName = "loadBase")
    protected boolean loadTradeBase(String fileName) {
        return fileName != null;
    }

    @Implementation
    protected void saveBase() {
    }

    @Implementation(methodName = "closeBase")
    protected void closeTradeBase() {
        Market.closeSession();
    }

    @Implementation
    protected boolean tradeAllowed() {
        synchronized (Market.class) {
            return Market.connected && Market.acc != null;
        }
    }

    @Implementation
    protected boolean tradeGetProfit(SelectedInfo info, String symbol) {
        return Market.profitOf(info, symbol);
    }

    @Implementation
    protected boolean tradeGet(List<TradeRecord> list) {
        List<TradeRecord> trades = Market.trades();
        if (trades == null)
            return false;
        list.addAll(trades);
        return true;
    }

    @Implementation
    protected TradeRecord tradeGet(int ticket) {
        return Market.trade(ticket);
    }

    @Implementation
    protected boolean tradeUpdate(TradeRecord record) {
        return record != null && Market.update(record);
    }

    @Implementation
    protected int tradeSortMode() {
        return Market.tradeSortMode;
    }

    @Implementation
    protected boolean tradeSortDirection() {
        return Market.tradeSortAsc;
    }

    @Implementation
    protected boolean tradeSort(int mode, boolean ascending) {
        synchronized (Market.class) {
            Market.tradeSortMode = mode;
            Market.tradeSortAsc = ascending;
            return true;
        }
    }

    @Implementation
    protected boolean tradeGetInfo(TradeInfoRecord info) {
        return info != null && Market.tradeInfo(info);
    }

    @Implementation
    protected boolean tradeCheckTransaction(TradeTransaction transaction) {
        return transaction != null && Market.check(Market.request(transaction)) == 0;
    }

    @Implementation
    protected void riskAccept(boolean accepted) {
        Settings.putBoolean("Trade.RiskAccepted", accepted);
    }

    @Implementation
    protected boolean isRiskAccepted() {
        return Market.riskAccepted();
    }

    @Implementation
    protected boolean tradeContextBusy() {
        synchronized (Market.class) {
            return Market.context != null;
        }
    }

    @Implementation
    protected boolean tradeTransaction(TradeTransaction transaction) {
        return transaction != null && Market.send(transaction);
    }

    @Implementation
    protected boolean tradeCheckTimeout() {
        return Market.checkTimeout();
    }

    @Implementation
    protected int tradeContextState() {
        synchronized (Market.class) {
            return Market.contextState;
        }
    }

    @Implementation
    protected TradeTransaction tradeContextTransaction() {
        return Market.contextTransaction();
    }

    @Implementation
    protected boolean tradeIsCloseByEnabled(int ticket) {
        return Market.closeByEnabled(ticket);
    }

    @Implementation
    protected boolean tradeIsMultiCloseByEnabled(int ticket) {
        synchronized (Market.class) {
            Market.Ord o = Market.open(ticket);
            return o != null && o.type < 2 && Market.multiCloseBy(o);
        }
    }

    // ------------------------------------------------------------------ history

    /** Presets: 0 today, 1 last week, 2 last month, 3 last three months; the range stays open-ended. */
    @Implementation
    protected boolean tradePeriod(int preset) {
        long[] range = Market.period(preset);
        return range != null && Market.setPeriod(range[0], 0);
    }

    @Implementation
    protected boolean tradePeriod(long from, long to) {
        return Market.setPeriod(from, to);
    }

    @Implementation
    protected boolean tradePeriod(long[] range) {
        synchronized (Market.class) {
            if (Market.acc == null || range == null || range.length < 2)
                return false;
            range[0] = Market.historyFrom;
            range[1] = Market.historyTo == 0 ? System.currentTimeMillis() : Market.historyTo;
            return true;
        }
    }

    @Implementation
    protected int tradeHistoryTotal() {
        synchronized (Market.class) {
            return Market.history.size();
        }
    }

    @Implementation
    protected TradeRecord tradeHistoryGet(int index) {
        synchronized (Market.class) {
            return index < 0 || index >= Market.history.size() ? null : Market.record(Market.history.get(index));
        }
    }

    @Implementation
    protected boolean tradeHistoryInfo(HistoryInfoRecord info) {
        return info != null && Market.historyInfo(info);
    }

    @Implementation
    protected int tradeHistorySortMode() {
        return Market.historySortMode;
    }

    @Implementation
    protected boolean tradeHistorySortDirection() {
        return Market.historySortAsc;
    }

    @Implementation
    protected boolean tradeHistorySort(int mode, boolean ascending) {
        Market.sortHistory(mode, ascending);
        return true;
    }

    /** Shows one symbol's deals (null = all) and reports the new list with 1001 or 1002. */
    @Implementation
    protected boolean tradeHistoryFilter(MQString symbol) {
        synchronized (Market.class) {
            if (Market.acc == null)
                return false;
            String name = symbol == null ? null : symbol.toString();
            Market.historyFilter = name == null || name.isEmpty() ? null : name;
        }
        Market.loadHistory();
        return true;
    }

    @Implementation
    protected int tradeHistoryOrdersSymbolsCount() {
        return Market.historySymbols().size();
    }

    @Implementation
    protected String tradeHistoryOrdersSymbolAt(int index) {
        List<String> symbols = Market.historySymbols();
        return index < 0 || index >= symbols.size() ? null : symbols.get(index);
    }
}
