/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalMail's native methods, run in memory. Each
 * account's mail base (by its file path) keeps the letters the server delivered (at connect, or at
 * once while connected) and the ones sent from the terminal, with their read flags. Mail ids start
 * at 1000000, apart from news ids, because setReaded serves both.
 */
package engine;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.raldavo.serformance.terminal.TerminalMail;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.MailAddress;
import com.raldavo.serformance.types.MailMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = TerminalMail.class, isInAndroidSdk = false)
public class ShadowTerminalMail extends ShadowTerminalObject {
    private static final class Base {
        long login;
        /** Newest first. */
        final List<Engine.Mail> mails = new ArrayList<>();
    }

    private static final Object lock = new Object();
    private static final Map<String, Base> bases = new HashMap<>();
    private static Base current;
    private static long nextId = 1000000;

    static void clear() {
        synchronized (lock) {
            bases.clear();
            current = null;
            nextId = 1000000;
        }
    }

    /** The server hands over the letters waiting for the account that just connected. */
    static void deliver(long login, List<Engine.Mail> mails) {
        if (mails.isEmpty())
            return;
        synchronized (lock) {
            Base base = current;
            if (base == null || base.login != login) {
                base = bases.computeIfAbsent("#" + login, k -> new Base());
                base.login = login;
            }
            for (Engine.Mail m : mails)
                add(base, m);
        }
        Engine.publish(6000, 0, 0, null);
    }

    private static void add(Base base, Engine.Mail m) {
        m.id = nextId++;
        int i = 0;
        while (i < base.mails.size() && base.mails.get(i).time > m.time)
            i++;
        base.mails.add(i, m);
    }

    /** setReaded (a TerminalNews native) is also called for mail. */
    static boolean markRead(long id) {
        synchronized (lock) {
            Engine.Mail m = find(id);
            if (m == null || m.read)
                return m != null;
            m.read = true;
        }
        Engine.publish(6000, 0, 0, null);
        return true;
    }

    private static Engine.Mail find(long id) {
        if (current != null)
            for (Engine.Mail m : current.mails)
                if (m.id == id)
                    return m;
        return null;
    }

    /**
     * The UI reads MailMessage's fields in other roles: "sender" is the subject line, "subject" the
     * correspondent's name, "time" the recipient's address id and "flags" the time in ms.
     */
    private static MailMessage message(Engine.Mail m) {
        return new MailMessage(m.id, m.subject, m.from, m.fromId, m.body, m.toId, m.time, m.read);
    }

    @Implementation
    protected boolean mailBaseInitialize(String fileName, long accountNumber, String countryCode, AssetManager assets) {
        if (fileName == null)
            return false;
        synchronized (lock) {
            current = bases.computeIfAbsent(fileName, k -> new Base());
            current.login = accountNumber;
            // Letters delivered while this base was not open.
            Base early = bases.remove("#" + accountNumber);
            if (early != null)
                for (Engine.Mail m : early.mails)
                    current.mails.add(m);
            current.mails.sort((a, b) -> Long.compare(b.time, a.time));
            return true;
        }
    }

    @Implementation
    protected void mailBaseShutdown() {
        synchronized (lock) {
            current = null;
        }
    }

    @Implementation
    protected boolean mailDelete(long id) {
        synchronized (lock) {
            Engine.Mail m = find(id);
            if (m == null)
                return false;
            current.mails.remove(m);
        }
        Engine.publish(6000, 0, 0, null);
        return true;
    }

    @Implementation
    protected void mailDeleteAll() {
        synchronized (lock) {
            if (current == null || current.mails.isEmpty())
                return;
            current.mails.clear();
        }
        Engine.publish(6000, 0, 0, null);
    }

    /**
     * As TerminalMail declares it: recipient's address id, subject, body; no attachments are kept.
     * Only while connected, to an address of the server.
     */
    @Implementation
    protected boolean mailSend(long recipientId, MQString subject, String body, MQString attachments, int recipientType) {
        if (!Engine.isConnected() || body == null)
            return false;
        boolean known = false;
        for (MailAddress a : Engine.mailAddresses())
            known |= a.id == recipientId;
        String from = Engine.accountName();
        synchronized (lock) {
            if (!known || current == null || current.login != Engine.login())
                return false;
            Engine.Mail m = new Engine.Mail();
            m.from = from == null ? Long.toString(current.login) : from;
            m.fromId = current.login;
            m.toId = recipientId;
            m.subject = subject == null ? "" : subject.toString();
            m.body = body;
            m.time = System.currentTimeMillis();
            m.read = true;
            add(current, m);
        }
        Engine.journal("Mail", "'%d': mail sent to %d", Engine.login(), recipientId);
        Engine.publish(6000, 0, 0, null);
        return true;
    }

    @Implementation
    protected boolean mailSetReaded(long id) {
        return markRead(id);
    }

    @Implementation
    protected boolean mailIsMailEnabled() {
        synchronized (lock) {
            return Engine.isConnected() && current != null && current.login == Engine.login();
        }
    }

    @Implementation
    protected int mailUnreadCount() {
        synchronized (lock) {
            int n = 0;
            if (current != null)
                for (Engine.Mail m : current.mails)
                    n += m.read ? 0 : 1;
            return n;
        }
    }

    @Implementation
    protected int mailTotal() {
        synchronized (lock) {
            return current == null ? 0 : current.mails.size();
        }
    }

    @Implementation
    protected MailMessage mailGetById(long id) {
        synchronized (lock) {
            Engine.Mail m = find(id);
            return m == null ? null : message(m);
        }
    }

    @Implementation
    protected MailMessage mailViewGet(int index) {
        synchronized (lock) {
            if (current == null || index < 0 || index >= current.mails.size())
                return null;
            return message(current.mails.get(index));
        }
    }

    @Implementation
    protected Object mailViewGetText(long id) {
        synchronized (lock) {
            Engine.Mail m = find(id);
            return m == null ? null : m.body;
        }
    }

    @Implementation
    protected int mailAddressTotal() {
        return Engine.mailAddresses().size();
    }

    @Implementation
    protected MailAddress mailAddressGet(int index) {
        List<MailAddress> list = Engine.mailAddresses();
        return index < 0 || index >= list.size() ? null : list.get(index);
    }
}
