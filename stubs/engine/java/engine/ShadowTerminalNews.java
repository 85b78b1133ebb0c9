/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalNews's native methods, run in memory. The
 * servers' news feed comes from engine/news.json; headlines reach an account's news base (by its
 * file path) when it connects, and a body is fetched only when asked for (newsBodyGet, then event
 * 5000). The base keeps read flags, favourites and which topic categories are shown.
 */
package engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.raldavo.serformance.terminal.TerminalNews;
import com.raldavo.serformance.tools.LocaleUtils;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.NewsCategory;
import com.raldavo.serformance.types.NewsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@Implements(value = TerminalNews.class, isInAndroidSdk = false)
public class ShadowTerminalNews extends ShadowTerminalHistory {
    /** "All news" in the category the UI passes. */
    private static final int ALL = 9;

    private static final class Item {
        long id;
        String title;
        String topic;
        int language;
        long time;
        String body;
        List<String> servers = new ArrayList<>();
    }

    private static final class Entry {
        Item item;
        boolean read;
        boolean favorite;
        boolean hasBody;
    }

    private static final class Base {
        final Map<Long, Entry> entries = new LinkedHashMap<>();
        final Map<String, Boolean> visible = new HashMap<>();
        /** Ids ever received, so deleted news are not sent again. */
        final Set<Long> known = new HashSet<>();
        boolean favorites;
    }

    private static final Object lock = new Object();
    private static List<Item> feed;
    private static final Map<String, Base> bases = new HashMap<>();
    private static Base current;

    static void clear() {
        synchronized (lock) {
            feed = null;
            bases.clear();
            current = null;
        }
    }

    private static List<Item> feed() {
        if (feed == null) {
            feed = new ArrayList<>();
            long now = System.currentTimeMillis();
            try {
                JSONArray items = new JSONObject(Engine.resource("engine/news.json")).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    Item item = new Item();
                    item.id = o.getLong("id");
                    item.title = o.getString("title");
                    item.topic = o.getString("category");
                    item.language = LocaleUtils.toCategory(LocaleUtils.toLocaleKey(new Locale(o.getString("language"))));
                    item.time = now - o.getLong("minutesAgo") * 60000L;
                    item.body = o.getString("body");
                    JSONArray servers = o.optJSONArray("servers");
                    for (int j = 0; servers != null && j < servers.length(); j++)
                        item.servers.add(servers.getString(j));
                    feed.add(item);
                }
            } catch (JSONException e) {
                throw new IllegalStateException("engine/news.json", e);
            }
        }
        return feed;
    }

    /**
     * The server sends the headlines the account's base does not hold yet, unless the user turned
     * news loading off in the settings.
     */
    static void deliver(String server) {
        int added = 0;
        synchronized (lock) {
            if (current == null || !Settings.isNewsEnabled())
                return;
            for (Item item : feed()) {
                if (!item.servers.isEmpty() && !item.servers.contains(server) || !current.known.add(item.id))
                    continue;
                Entry e = new Entry();
                e.item = item;
                current.entries.put(item.id, e);
                added++;
            }
        }
        if (added > 0) {
            Engine.journal("News", "%d news received from %s", added, server);
            Engine.publish(5000, 0, 0, null);
        }
    }

    private static Entry entry(long id) {
        return current == null ? null : current.entries.get(id);
    }

    private static boolean visible(Entry e) {
        Boolean v = current.visible.get(e.item.topic);
        return v == null || v;
    }

    /**
     * The UI shows NewsMessage.body as the headline and title before the time, so the headline
     * goes in body and the topic in title; isRead carries the favourite mark and isImportant marks
     * an unread message.
     */
    private static NewsMessage message(Entry e) {
        return new NewsMessage(e.item.id, (Object) e.item.topic, (Object) e.item.title, e.item.time, !e.read, e.favorite,
                e.item.language);
    }

    private static List<Entry> newestFirst() {
        List<Entry> list = new ArrayList<>(current.entries.values());
        list.sort((a, b) -> Long.compare(b.item.time, a.item.time));
        return list;
    }

    @Implementation
    protected boolean newsBaseInitialize(String newsPath) {
        if (newsPath == null)
            return false;
        synchronized (lock) {
            current = bases.computeIfAbsent(newsPath, k -> new Base());
            return true;
        }
    }

    @Implementation
    protected void newsBaseShutdown() {
        synchronized (lock) {
            current = null;
        }
    }

    /** Topic categories of the news in a language (9: all), with counts and shown flags. */
    @Implementation
    protected boolean newsGetCategories(int language, List<NewsCategory> list) {
        synchronized (lock) {
            if (current == null || list == null)
                return false;
            Map<String, Integer> counts = new TreeMap<>();
            for (Entry e : current.entries.values())
                if (language == ALL || e.item.language == language)
                    counts.merge(e.item.topic, 1, Integer::sum);
            list.clear();
            for (Map.Entry<String, Integer> c : counts.entrySet()) {
                Boolean v = current.visible.get(c.getKey());
                list.add(new NewsCategory(c.getKey(), c.getValue(), v == null || v));
            }
            return true;
        }
    }

    @Implementation
    protected int newsTotal() {
        synchronized (lock) {
            return current == null ? 0 : current.entries.size();
        }
    }

    /** Favourites in favourites mode; else the news of a language (9: all) in shown categories. */
    @Implementation
    protected boolean newsGetByCategoriesOrFavorites(int language, List<NewsMessage> list) {
        synchronized (lock) {
            if (current == null || list == null)
                return false;
            for (Entry e : newestFirst()) {
                if (current.favorites ? e.favorite : (language == ALL || e.item.language == language) && visible(e))
                    list.add(message(e));
            }
            return true;
        }
    }

    /** Asks the server for a body; event 5000 tells when it is there. */
    @Implementation
    protected boolean newsBodyGet(long id) {
        final Base base;
        synchronized (lock) {
            Entry e = entry(id);
            if (e == null)
                return false;
            base = current;
        }
        Engine.run("engine-news", () -> {
            synchronized (lock) {
                Entry e = base.entries.get(id);
                if (e == null)
                    return;
                e.hasBody = true;
            }
            Engine.publish(5000, 0, 0, null);
        });
        return true;
    }

    @Implementation
    protected Object newsBodyGetText(long id) {
        synchronized (lock) {
            Entry e = entry(id);
            return e == null || !e.hasBody ? null : e.item.body;
        }
    }

    @Implementation
    protected boolean newsDelete(long id) {
        synchronized (lock) {
            if (current == null || current.entries.remove(id) == null)
                return false;
        }
        Engine.publish(5000, 0, 0, null);
        return true;
    }

    @Implementation
    protected void newsDeleteAll() {
        synchronized (lock) {
            if (current == null)
                return;
            current.entries.clear();
        }
        Engine.publish(5000, 0, 0, null);
    }

    /** The base lives in memory; saving only needs it open. */
    @Implementation
    protected boolean newsSave() {
        synchronized (lock) {
            return current != null;
        }
    }

    @Implementation
    protected boolean newsAddToFavorites(long id) {
        return favorite(id, true);
    }

    @Implementation
    protected boolean newsRemoveFromFavorites(long id) {
        return favorite(id, false);
    }

    private boolean favorite(long id, boolean value) {
        synchronized (lock) {
            Entry e = entry(id);
            if (e == null)
                return false;
            e.favorite = value;
            return true;
        }
    }

    @Implementation
    protected void newsShowFavorites(boolean show) {
        synchronized (lock) {
            if (current == null || current.favorites == show)
                return;
            current.favorites = show;
        }
        Engine.publish(5000, 0, 0, null);
    }

    /** Marks a news message read; mail shares this call, so a mail id marks the letter. */
    @Implementation
    protected void setReaded(long id) {
        synchronized (lock) {
            Entry e = entry(id);
            if (e != null) {
                e.read = true;
                return;
            }
        }
        ShadowTerminalMail.markRead(id);
    }

    @Implementation
    protected boolean newsNeedFavorites() {
        synchronized (lock) {
            return current != null && current.favorites;
        }
    }

    /** Which topic categories are shown, by name. */
    @Implementation
    protected boolean newsSetCategories(List<NewsCategory> list) {
        synchronized (lock) {
            if (current == null || list == null)
                return false;
            for (NewsCategory c : list)
                if (c != null && c.name != null)
                    current.visible.put(c.name, c.isVisible);
        }
        Engine.publish(5000, 0, 0, null);
        return true;
    }

    @Implementation
    protected int newsFavoritesCount() {
        synchronized (lock) {
            int n = 0;
            if (current != null)
                for (Entry e : current.entries.values())
                    n += e.favorite ? 1 : 0;
            return n;
        }
    }
}
