/*
 * Keeps received push messages in one list with the newest at index 0, and mirrors that list to
 * notifications.json in the app's files directory. The singleton loads the file once, when it is
 * first built. After that, each method that really changes the list calls changed(), which
 * rewrites the whole file and publishes event 4000. Category counts, positions and times come from
 * filtering the one list in order, so a position is an index into that filtered copy. Public reads
 * and writes of the list hold this object's lock.
 */
package com.raldavo.terr;

import android.content.Context;

import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.types.PushMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The received push messages, newest first, grouped by category (0 chat, 1 broker, 2 terminal,
 * 3 community, 4 other, 5 hosting server) and kept in a file of the app. Positions count within a
 * category, newest first. Every change is published as event 4000.
 */
public class NotificationsBase {

    /**
     * Created lazily by getInstance. Without an application context the file stays null, and
     * messages then live in memory only.
     */
    private static NotificationsBase instance;

    /**
     * Newest first: add inserts at index 0, save writes the list in order and load appends in file
     * order, so the order survives a restart.
     */
    private final List<PushMessage> messages = new ArrayList<>();
    private final File file;

    private NotificationsBase(Context context) {
        file = context == null ? null : new File(context.getFilesDir(), "notifications.json");
        load();
    }

    public static synchronized NotificationsBase getInstance() {
        if (instance == null)
            instance = new NotificationsBase(LMAApplication.getContext());
        return instance;
    }

    /** Stores a received message. */
    public synchronized void add(PushMessage message) {
        // Inserting at the front keeps index 0 the newest, which lastTime and every position rely
        // on.
        messages.add(0, message);
        changed();
    }

    public synchronized int total() {
        return messages.size();
    }

    public synchronized int totalCategory(int category) {
        return inCategory(category).size();
    }

    /** Unread messages of the category: the newest read one stands at this position. */
    public synchronized int unread(int category) {
        // Counts every message of the category with isNew set, wherever it stands within the
        // category.
        int count = 0;
        for (PushMessage message : inCategory(category))
            if (message.isNew)
                count++;
        return count;
    }

    public synchronized PushMessage getByPosition(int position, int category) {
        List<PushMessage> list = inCategory(category);
        // An out-of-range position, negative included, gives null rather than an exception; a
        // category of 2 messages answers only positions 0 and 1.
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    /** Unread push messages and unread chat messages together. */
    public long getUnreadCount() {
        long count = 0;
        synchronized (this) {
            for (PushMessage message : messages)
                if (message.isNew)
                    count++;
        }
        // The chat total is added after the lock is released, so this object's lock is not held
        // during the call into ChatFacade.
        return count + ChatFacade.getInstance().getUnreadTotal();
    }

    public synchronized void markReadCategory(int category) {
        boolean changed = false;
        for (int i = 0; i < messages.size(); i++) {
            PushMessage m = messages.get(i);
            if (m.category == category && m.isNew) {
                // Each unread message is replaced by a copy with isNew false that keeps id,
                // category, sender, payload, time and refId. The file is written and the event
                // published once for the whole batch.
                messages.set(i, new PushMessage(m.id, m.category, m.by, m.payload, m.time, false, m.refId, 0));
                changed = true;
            }
        }
        if (changed)
            changed();
    }

    public synchronized void delete(long id) {
        for (Iterator<PushMessage> it = messages.iterator(); it.hasNext(); ) {
            // Only the first message with this id is removed; an unknown id changes nothing and
            // publishes nothing.
            if (it.next().id == id) {
                it.remove();
                changed();
                return;
            }
        }
    }

    public synchronized void deleteAll(int category) {
        // inCategory returns the same message objects, so removeAll drops them from the main list.
        // An empty category returns false, and nothing is saved.
        if (messages.removeAll(inCategory(category)))
            changed();
    }

    public synchronized void deleteAll() {
        if (!messages.isEmpty()) {
            messages.clear();
            changed();
        }
    }

    /** Time of the newest message of the category, 0 without one. */
    synchronized long lastTime(int category) {
        List<PushMessage> list = inCategory(category);
        // Index 0 of the filtered list is the newest message of the category, because the main
        // list is kept newest first.
        return list.isEmpty() ? 0 : list.get(0).time;
    }

    /**
     * Builds a new list in main-list order. With [A cat 1, B cat 0, C cat 1], category 1 gives [A,
     * C], and position 1 is C.
     */
    private List<PushMessage> inCategory(int category) {
        List<PushMessage> list = new ArrayList<>();
        for (PushMessage message : messages)
            if (message.category == category)
                list.add(message);
        return list;
    }

    private void changed() {
        // Saving comes first. A failed write is only journalled, and the event is still published.
        save();
        Publisher.publish(4000);
    }

    private void load() {
        if (file == null || !file.exists())
            return;
        try (InputStream in = new FileInputStream(file)) {
            // The whole file is read and parsed as one JSON array. id, category and time are
            // required; a missing by or payload reads as empty text, isNew as false and refId as
            // 0. A bad entry stops the loop, and entries read before it stay in the list.
            JSONArray list = new JSONArray(new String(Api.readAll(in), "UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                messages.add(new PushMessage(o.getLong("id"), o.getInt("category"), o.optString("by"),
                        o.optString("payload"), o.getLong("time"), o.optBoolean("isNew"), o.optLong("refId"), 0));
            }
        } catch (IOException | JSONException e) {
            Journal.add("Notifications", "unable to read stored messages: " + e.getMessage());
        }
    }

    private void save() {
        if (file == null)
            return;
        // FileOutputStream truncates the file, so each save rewrites the full list in memory
        // order.
        try (OutputStream out = new FileOutputStream(file)) {
            JSONArray list = new JSONArray();
            for (PushMessage m : messages)
                list.put(new JSONObject().put("id", m.id).put("category", m.category).put("by", m.by)
                        .put("payload", m.payload).put("time", m.time).put("isNew", m.isNew).put("refId", m.refId));
            out.write(list.toString().getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            Journal.add("Notifications", "unable to store messages: " + e.getMessage());
        }
    }
}
