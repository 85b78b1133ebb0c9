/*
 * Before each test, acquires a Terminal without a callback, adds LOGIN with its saved password and
 * connects, polling the main looper up to about 5 s until state 3, then records every trade event
 * of topic 2000 as {state, operation} plus its result object. send clears those records, submits
 * one TradeTransaction and runs 1 s of main-looper time so the server's replies arrive in order.
 * openGold buys 0.1 lot of XAUUSD and returns the only open trade, which the tests check against
 * account info, a close order and the history.
 */
package com.raldavo.serformance.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.HistoryInfoRecord;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.types.TradeInfoRecord;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Orders sent through the Terminal to the in-memory trade server, as the order screens send them. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTradeTest {
    private static final long LOGIN = 5001001;

    private Terminal terminal;
    private final List<int[]> results = new ArrayList<>();
    private final List<Object> resultObjects = new ArrayList<>();
    /**
     * The third value is the transaction result, which carries the price and the new ticket.
     */
    private final TerminalEventListener tradeListener = new TerminalEventListener() {
        @Override
        public void onEvent(int state, int operation, Object result) {
            results.add(new int[] {state, operation});
            resultObjects.add(result);
        }
    };

    @Before
    public void connect() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a callback, the test reads servers as soon as acquireInstance returns.
        terminal = Terminal.acquireInstance(RuntimeEnvironment.getApplication(), null);
        assertNotNull(terminal);
        ServerRecord server = terminal.serversGet("Acme-Demo");
        MQString name = new MQString();
        name.addString(String.valueOf(LOGIN));
        // The password is saved here and given to connect again below.
        assertTrue(terminal.accountsAdd(server.hash, name, LOGIN, "demo1pass"));
        name.release();
        assertTrue(terminal.connect(LOGIN, "demo1pass", true));
        // Up to 500 rounds of 10 ms, idling the main looper so the connection can advance.
        for (int i = 0; i < 500 && terminal.networkConnectionState() != 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, terminal.networkConnectionState());
        // Runs the work the connection posted before the trade listener is added, so its events
        // are not recorded.
        shadowOf(Looper.getMainLooper()).idle();
        terminal.subscribe((short) 2000, tradeListener);
    }

    @After
    public void release() {
        terminal.unsubscribe((short) 2000, tradeListener);
        Terminal.releaseInstance(false);
    }

    private void send(TradeTransaction transaction) {
        results.clear();
        resultObjects.clear();
        assertTrue(terminal.tradeTransaction(transaction));
        // idleFor also runs delayed posts due within that second, which a plain idle would leave
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private TradeRecord openGold() {
        TradeTransaction buy = new TradeTransaction();
        // Command 66 is a market order and side 0 a buy; volume 10 means 0.1 lot.
        buy.command = 66;
        buy.side = 0;
        buy.symbol = "XAUUSD";
        buy.volume = 10;
        send(buy);
        List<TradeRecord> trades = new ArrayList<>();
        assertTrue(terminal.tradeGet(trades));
        // Exactly one trade is expected on the freshly added account.
        assertEquals(1, trades.size());
        return trades.get(0);
    }

    @Test
    public void marketOrderBecomesPosition() {
        TradeRecord position = openGold();

        // Accepted, in process, then done with the operation and the new ticket.
        assertEquals(142, results.get(0)[0]);
        assertEquals(143, results.get(1)[0]);
        assertEquals(0, results.get(2)[0]);
        assertEquals(66, results.get(2)[1]);
        assertEquals(position.ticket, ((TradeTransaction) resultObjects.get(2)).order);

        // The records keep the symbol in comment, the volume in magic and the open price in swap.
        assertEquals(0, position.type);
        assertEquals("XAUUSD", position.comment);
        assertEquals(10, position.magic);
        assertEquals(((TradeTransaction) resultObjects.get(2)).price, position.swap, 0);

        // 0.1 lot of 100 oz at 1:100 holds about 0.1 * 100 * price / 100 of margin.
        TradeInfoRecord info = new TradeInfoRecord();
        assertTrue(terminal.tradeGetInfo(info));
        // Worked example: at a price of 2000, 0.1 lot times 100 oz at 1:100 needs 0.1 * 100 * 2000
        // / 100 = 200 of margin, within 0.5.
        assertEquals(0.1 * position.swap, info.margin, 0.5);
        assertEquals(info.balance + info.profit, info.equity, 0.005);
        // Equity is balance plus floating profit, and free margin is equity minus margin.
        assertEquals(info.equity - info.margin, info.marginFree, 0.005);
    }

    @Test
    public void closingPositionMakesHistoryDeal() {
        TradeRecord position = openGold();
        // Lets 5 s of main-looper time pass between opening and closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        TradeTransaction close = new TradeTransaction();
        // Command 70 closes the position named by its ticket; the volume comes from magic, where
        // the open volume is kept.
        close.command = 70;
        close.order = position.ticket;
        close.volume = position.magic;
        send(close);
        assertEquals(0, results.get(2)[0]);
        assertEquals(70, results.get(2)[1]);
        List<TradeRecord> trades = new ArrayList<>();
        assertTrue(terminal.tradeGet(trades));
        assertTrue(trades.isEmpty());

        // Requests the history of period 0, then idles so it arrives before it is read.
        assertTrue(terminal.tradePeriod(0));
        shadowOf(Looper.getMainLooper()).idle();
        TradeRecord deal = null;
        for (int i = 0; i < terminal.tradeHistoryTotal(); i++)
            if (terminal.tradeHistoryGet(i).ticket == position.ticket)
                deal = terminal.tradeHistoryGet(i);
        assertNotNull(deal);
        assertEquals(0, deal.type);
        assertEquals(10, deal.magic);
        assertTrue(deal.closeTime > 0);
        // Profit of 0.1 lot of 100 oz from the open price (swap) to the close price (commission).
        double profit = Math.round((deal.commission - deal.swap) * 10 * 100) / 100.0;
        assertEquals(profit, deal.currentPrice, 0.005);

        // The deal's profit is now part of the balance, next to the opening deposit.
        HistoryInfoRecord history = new HistoryInfoRecord();
        assertTrue(terminal.tradeHistoryInfo(history));
        assertEquals(profit, history.profit, 0.005);
        // The history also holds the opening deposit of 10000, so the balance becomes 10000 plus
        // the profit.
        assertEquals(10000, history.deposit, 0.005);
        TradeInfoRecord info = new TradeInfoRecord();
        assertTrue(terminal.tradeGetInfo(info));
        assertEquals(10000 + profit, info.balance, 0.005);
        // With no open position, no margin is held.
        assertEquals(0, info.margin, 0);
    }
}
