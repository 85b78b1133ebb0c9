/*
 * Checks that a push message handed to the FCM service is both published as event 4000 and stored
 * as an unread message in category 1 of NotificationsBase. The counting listener is subscribed
 * only around the delivery and the looper drain, so the count reflects this one message.
 */
package com.raldavo.terr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.raldavo.serformance.notification.FCMService;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.types.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsBaseTest {

    /**
     * Events 4000 the listener has seen; the test needs only more than zero.
     */
    private int published;
    private final TerminalEventListener listener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, int param, Object data) {
            published++;
        }
    };

    @Test
    public void pushMessageReachesTheStoreAndEvent4000() {
        NotificationsBase base = NotificationsBase.getInstance();
        // Marking category 1 read first means unread(1) is exactly 1 after the single new message.
        base.markReadCategory(1);
        int before = base.totalCategory(1);
        Publisher.subscribe((short) 4000, listener);

        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        data.putString("category", "Broker:Dealing Desk");
        data.putString("message", "Margin level is below 100%");
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onMessageReceived(new RemoteMessage(data));
        // Runs what was posted to the main looper during delivery, so the listener count and the
        // base are read only after that work is done.
        shadowOf(Looper.getMainLooper()).idle();
        Publisher.unsubscribe((short) 4000, listener);

        assertTrue(published > 0);
        assertEquals(before + 1, base.totalCategory(1));
        PushMessage stored = base.getByPosition(0, 1);
        assertEquals("Margin level is below 100%", stored.payload);
        // With the category "Broker:Dealing Desk", the stored sender is the part after the colon.
        assertEquals("Dealing Desk", stored.by);
        assertEquals(1, base.unread(1));
    }
}
