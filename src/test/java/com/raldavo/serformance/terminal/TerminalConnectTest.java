/*
 * Starts a Terminal for each test through acquireInstance with a RestoreCallback, waits up to 10 s
 * for onReady, then records connection-state events from topic 1 and authorization events from
 * topic 3 into one ordered list. Tests add the LOGIN account on the "Acme-Demo" server, connect
 * with the right or a wrong password, and poll with waitFor, which also drains the main looper so
 * posted events reach the listeners. release unsubscribes both listeners and releases the
 * instance, so each test restores anew. Because both topics write to events in arrival order, a
 * single string of states and auth markers can check a whole sequence.
 */
package com.raldavo.serformance.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.ServerRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Start of the terminal and connection to an account of the in-memory trade server. */
@RunWith(RobolectricTestRunner.class)
public class TerminalConnectTest {
    /**
     * Used as the login and, in text form, as the account name; its password on the trade server
     * is "demo1pass".
     */
    private static final long LOGIN = 5001001;

    /**
     * Released by onReady; start() waits on it before subscribing.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Released by onNoAccounts, which restore reaches when no account is stored.
     */
    private final CountDownLatch noAccounts = new CountDownLatch(1);
    /**
     * Holds every Terminal passed to onReady, so a test can check it was called once and with the
     * acquired instance.
     */
    private final List<Terminal> readyWith = new ArrayList<>();
    /**
     * Each entry is {1, state, reason} for a state event or {3, code, login} for an auth event, in
     * arrival order.
     */
    private final List<int[]> events = new ArrayList<>();
    private final List<Object> eventObjects = new ArrayList<>();
    private Terminal terminal;

    /**
     * onNoLastAccount and onAccountMissing do nothing; these tests only watch readiness and the
     * no-accounts case.
     */
    private final Terminal.RestoreCallback callback = new Terminal.RestoreCallback() {
        @Override
        public void onReady(Terminal t) {
            readyWith.add(t);
            ready.countDown();
        }

        @Override
        public void onNoAccounts(Terminal t) {
            noAccounts.countDown();
        }

        @Override
        public void onNoLastAccount(Terminal t) {
        }

        @Override
        public void onAccountMissing(Terminal t, long login, String server) {
        }
    };

    private final TerminalEventListener stateListener = new TerminalEventListener() {
        @Override
        public void onEvent(int state, int reason, Object object) {
            events.add(new int[] {1, state, reason});
        }
    };

    private final TerminalEventListener authListener = new TerminalEventListener() {
        @Override
        public void onEvent(int code, int login, Object server) {
            events.add(new int[] {3, code, login});
            eventObjects.add(server);
        }
    };

    @Before
    public void start() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        terminal = Terminal.acquireInstance(RuntimeEnvironment.getApplication(), callback);
        assertNotNull(terminal);
        // await returns false after 10 s without onReady, which fails the test.
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        // Subscribing only after onReady keeps restore events out of the lists, so they start
        // empty for each test's connect.
        terminal.subscribe((short) 1, stateListener);
        terminal.subscribe((short) 3, authListener);
    }

    @After
    public void release() {
        terminal.unsubscribe((short) 1, stateListener);
        terminal.unsubscribe((short) 3, authListener);
        Terminal.releaseInstance(false);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; it returns quietly on timeout and leaves the
        // asserts to report failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs anything posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addAccount() {
        ServerRecord server = terminal.serversGet("Acme-Demo");
        MQString name = new MQString();
        name.addString(String.valueOf(LOGIN));
        // The null password leaves each test to pass one to connect.
        assertTrue(terminal.accountsAdd(server.hash, name, LOGIN, null));
        name.release();
    }

    @Test
    public void restoreReachesOnReadyWithNoAccounts() throws InterruptedException {
        assertEquals(1, readyWith.size());
        assertSame(terminal, readyWith.get(0));
        // Restore goes on from onReady to report that no account exists.
        assertTrue(noAccounts.await(10, TimeUnit.SECONDS));
        assertEquals(0, terminal.accountsTotal());
        ServerRecord server = terminal.serversGet("Acme-Demo");
        assertNotNull(server);
        assertEquals("Acme Markets Ltd.", server.company);
    }

    @Test
    public void rightPasswordConnectsAndFillsQuotes() throws InterruptedException {
        addAccount();
        assertTrue(terminal.connect(LOGIN, "demo1pass", true));
        // State 3 is connected; three events are awaited because the listener may lag behind the
        // state.
        waitFor(() -> terminal.networkConnectionState() == 3 && events.size() >= 3);

        assertEquals(3, terminal.networkConnectionState());
        assertEquals(3, events.size());
        // The states must arrive as 1, 2 and 3, in that order.
        assertEquals(1, events.get(0)[1]);
        assertEquals(2, events.get(1)[1]);
        assertEquals(3, events.get(2)[1]);
        assertEquals("Alex Carter", terminal.getAccountName());
        assertEquals("Acme-Demo", terminal.getServerName());
        // A successful login marks the stored account enabled.
        assertTrue(terminal.accountsGet(LOGIN).isEnabled);

        List<SelectedRecord> quotes = new ArrayList<>();
        assertTrue(terminal.selectedGet(quotes));
        assertFalse(quotes.isEmpty());
    }

    @Test
    public void repeatedConnectKeepsTheSessionAndAnotherPasswordStartsOne() throws InterruptedException {
        addAccount();
        assertTrue(terminal.connect(LOGIN, "demo1pass", true));
        // A second connect while the first is still in progress must not start another session.
        assertTrue(terminal.connect(LOGIN, "demo1pass", true));
        waitFor(() -> terminal.networkConnectionState() == 3 && events.size() >= 3);
        // A connect with the same password once connected keeps the session and adds no state
        // events.
        assertTrue(terminal.connect(LOGIN, "demo1pass", true));
        // The quotes that this connect closed and opened again come from the kept session.
        List<SelectedRecord> quotes = new ArrayList<>();
        assertTrue(terminal.selectedGet(quotes));
        assertFalse(quotes.isEmpty());
        // A different password drops the session and starts a new login that fails.
        assertTrue(terminal.connect(LOGIN, "not-the-password", true));
        waitFor(() -> !eventObjects.isEmpty());

        StringBuilder states = new StringBuilder();
        for (int[] event : events)
            states.append(event[0] == 1 ? String.valueOf(event[1]) : "A");
        // Traced: 1, 2, 3 from the first connect; nothing from the repeats; then 0 as the session
        // drops, 1 and 2 for the new attempt, 0 as it fails, and A for the auth event.
        assertEquals("1230120A", states.toString());
    }

    @Test
    public void wrongPasswordPublishesAuthFailure() throws InterruptedException {
        addAccount();
        // The auth event is the last thing published, so waiting for it is enough.
        assertTrue(terminal.connect(LOGIN, "not-the-password", false));
        waitFor(() -> !eventObjects.isEmpty());

        assertEquals(1, eventObjects.size());
        int[] auth = events.get(events.size() - 1);
        assertEquals(3, auth[0]);
        // Code 0 is the failure here; the login arrives truncated to int, hence the cast below.
        assertEquals(0, auth[1]);
        assertEquals((int) LOGIN, auth[2]);
        assertEquals("Acme-Demo", eventObjects.get(0));
        assertEquals(0, terminal.networkConnectionState());
        // A failed login leaves the account disabled and the terminal disconnected.
        assertFalse(terminal.accountsGet(LOGIN).isEnabled);
    }
}
