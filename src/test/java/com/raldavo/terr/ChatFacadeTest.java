package com.raldavo.terr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.terr.server.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatFacadeTest {

    private final List<Object[]> events = new ArrayList<>();
    private final TerminalEventListener listener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, int param, Object data) {
            events.add(new Object[]{id, param, data});
        }
    };

    @Before
    public void subscribe() {
        Publisher.subscribe((short) 4001, listener);
    }

    @After
    public void unsubscribe() {
        Publisher.unsubscribe((short) 4001, listener);
    }

    /** The chat event with this code, waiting for the worker's answer to reach the main thread. */
    private Object[] await(int code) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events)
                if ((int) event[0] == code)
                    return event;
            Thread.sleep(10);
        }
        fail("no chat event " + code);
        return null;
    }

    @Test
    public void loginAnswersTheLoginScreen() throws InterruptedException {
        ChatServer.get().addUser("trader7", "Trader Seven", "trader7@mail.test", "secret77");
        ChatFacade chat = ChatFacade.getInstance();

        assertTrue(chat.login2("trader7", "secret77"));

        // ChatLoginFragment waits for event 8: param 1 is a login, data 0 no error
        Object[] event = await(8);
        assertEquals(1, event[1]);
        assertEquals(0, event[2]);
        assertEquals(1, chat.getLoginState());
        assertEquals("trader7", chat.getCurrentLogin());
        assertEquals("Trader Seven", chat.getCurrentUser().displayText());
    }

    @Test
    public void wrongPasswordGivesTheCodeOfTheBadPasswordMessage() throws InterruptedException {
        ChatServer.get().addUser("trader8", "Trader Eight", "trader8@mail.test", "secret88");

        assertTrue(ChatFacade.getInstance().login2("trader8", "secret89"));

        Object[] event = await(8);
        assertEquals(0, event[1]);
        assertEquals(401, event[2]);
    }
}
