/*
 * Stand-in for the chat server behind ChatFacade and SocketChatEngine, which can't be had here: an
 * in-memory server that keeps users, dialogs, members and messages and answers the engine's
 * requests (JSON text) from what it holds. The engine hands it its requests in process, so nothing
 * goes on a network. Changes are pushed to every connected member, as the real server does.
 */
package com.raldavo.terr.server;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatServer {

    public interface Listener {
        void onPush(String event);
    }

    /** Oldest client protocol the server still serves; older clients get -5. */
    public static final int MIN_PROTOCOL = 1;
    /** Largest attachment it takes; larger uploads get -11. */
    public static final int MAX_FILE = 10 * 1024 * 1024;

    private static final int IS_FILE = 8, IS_SERVICE = 64, IS_IMAGE = 128;
    private static final int F_PUBLIC = 2, F_LIMITED = 4, F_HIDDEN = 8, F_CLOSED = 16, F_MUTE = 32;

    private static final ChatServer instance = new ChatServer();

    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Dialog> dialogs = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<Connection> connections = new ArrayList<>();
    /** Mail the server sent: {address, text}; registration mails the new password. */
    public final List<String[]> mail = new ArrayList<>();

    private static class User {
        long id;
        String login, name, email, password, facebookId, googleId;
    }

    private static class Member {
        int role;
        long lastRead;
        boolean muted;
    }

    private static class Message {
        long id, author, time;
        String payload;
        int flags;
        short subType, mime;
        byte[] file;
    }

    private static class Dialog {
        long id, author, time;
        short type;
        long flags;
        String name, description, links, url;
        byte[] avatar;
        final Map<Long, Member> members = new LinkedHashMap<>();
        final List<Long> banned = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
    }

    public static ChatServer get() {
        return instance;
    }

    public class Connection {
        private final Listener listener;
        private long user;
        private String token;
        private String tradeServer;

        Connection(Listener listener) {
            this.listener = listener;
        }

        public String request(String request) throws IOException {
            synchronized (ChatServer.this) {
                if (!connections.contains(this))
                    throw new IOException("connection closed");
                try {
                    return handle(this, new JSONObject(request)).toString();
                } catch (JSONException e) {
                    throw new IOException("bad request: " + e.getMessage());
                }
            }
        }

        public void close() {
            synchronized (ChatServer.this) {
                connections.remove(this);
            }
        }
    }

    /** Every access point leads to this one server. */
    public synchronized Connection connect(int accessPoint, Listener listener) {
        Connection connection = new Connection(listener);
        connections.add(connection);
        return connection;
    }

    /** Makes an account, as the maker's site does; returns its id. */
    public synchronized long addUser(String login, String name, String email, String password) {
        User user = new User();
        user.id = nextId++;
        user.login = login;
        user.name = name;
        user.email = email;
        user.password = password;
        users.put(user.id, user);
        return user.id;
    }

    private JSONObject handle(Connection c, JSONObject r) throws JSONException {
        String op = r.getString("op");
        switch (op) {
            case "hello":
                return code(r.optInt("version") < MIN_PROTOCOL ? -5 : 0);
            case "login": {
                User u = byLogin(r.optString("login"));
                if (u == null || u.password == null || !u.password.equals(r.optString("password")))
                    return code(401);
                return session(c, u, 1);
            }
            case "auth": {
                Long id = tokens.get(r.optString("token"));
                return id == null ? code(-2) : session(c, users.get(id), 1);
            }
            case "register": {
                if (byLogin(r.optString("login")) != null)
                    return code(4);
                User u = newUser(r.optString("login"), r.optString("email"));
                u.password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                mail.add(new String[]{u.email, "login: " + u.login + "\npassword: " + u.password});
                return code(5);
            }
            case "social": {
                boolean facebook = "facebook".equals(r.optString("provider"));
                String socialId = r.optString("id");
                User u = null;
                for (User x : users.values())
                    if (socialId.equals(facebook ? x.facebookId : x.googleId))
                        u = x;
                if (r.optBoolean("register")) {
                    if (u != null || byLogin(r.optString("login")) != null)
                        return code(4);
                    u = newUser(r.optString("login"), socialId);
                    if (facebook) u.facebookId = socialId;
                    else u.googleId = socialId;
                }
                return u == null ? code(404) : session(c, u, facebook ? 2 : 6);
            }
        }

        User me = users.get(c.user);
        if (me == null)
            return code(-2);

        JSONObject a = code(0);
        Dialog d = dialogs.get(r.optLong("chat"));
        Member m = d == null ? null : d.members.get(me.id);
        User other = users.get(r.optLong("user"));

        switch (op) {
            case "logout":
                tokens.remove(c.token);
                c.user = 0;
                return a;
            case "server":
                c.tradeServer = r.optString("name");
                return a;
            case "dialogs": {
                JSONArray list = new JSONArray();
                // public channels the user is not in come too, hidden, so they can be subscribed to
                for (Dialog x : dialogs.values())
                    if (x.members.containsKey(me.id) || (x.type == 3 && (x.flags & F_PUBLIC) != 0))
                        list.put(view(x, me.id));
                return a.put("dialogs", list).put("users", usersOf(list));
            }
            case "members": {
                if (d == null) return code(-1);
                JSONArray one = new JSONArray().put(view(d, me.id));
                return a.put("dialog", one.get(0)).put("users", usersOf(one));
            }
            case "history": {
                if (d == null || (m == null && (d.flags & F_PUBLIC) == 0)) return code(-1);
                long before = r.optLong("before");
                int count = r.optInt("count", 50);
                JSONArray list = new JSONArray();
                JSONArray authors = new JSONArray();
                boolean more = false;
                for (int i = d.messages.size() - 1; i >= 0; i--) {
                    Message x = d.messages.get(i);
                    if (before != 0 && x.id >= before) continue;
                    if (list.length() == count) {
                        more = true;
                        break;
                    }
                    list.put(json(x));
                    if (users.containsKey(x.author)) authors.put(json(users.get(x.author)));
                }
                return a.put("messages", list).put("more", more).put("users", authors);
            }
            case "post": {
                if (d == null) return code(-1);
                if (d.banned.contains(me.id)) return code(-9);
                if (m == null || m.role == 0 || (d.flags & F_CLOSED) != 0) return code(-1);
                Message x = add(d, me.id, r.optString("text"), 0, (short) 0);
                return a.put("message", json(x));
            }
            case "upload": {
                if (d == null || m == null || m.role == 0 || (d.flags & F_CLOSED) != 0) return code(-1);
                byte[] data = Base64.decode(r.optString("data"), Base64.NO_WRAP);
                if (data.length > MAX_FILE) return code(-11);
                Message x = new Message();
                x.file = data;
                x.mime = (short) r.optInt("mime");
                x = add(d, me.id, r.optString("name"), IS_FILE | (r.optBoolean("image") ? IS_IMAGE : 0), (short) 0, x);
                return a.put("message", json(x));
            }
            case "download": {
                Message x = findMessage(me.id, r.optLong("id"));
                if (x == null || x.file == null) return code(-1);
                int offset = Math.min(r.optInt("offset"), x.file.length);
                int count = Math.min(r.optInt("count", 65536), x.file.length - offset);
                return a.put("size", x.file.length).put("data", Base64.encodeToString(x.file, offset, count, Base64.NO_WRAP));
            }
            case "delete_msg": {
                Message x = findMessage(me.id, r.optLong("id"));
                if (d == null || m == null || x == null || !d.messages.contains(x) || (x.author != me.id && m.role < 3))
                    return code(-2);
                d.messages.remove(x);
                push(d, null, x.id);
                return a;
            }
            case "read":
                if (m == null) return code(-1);
                m.lastRead = Math.max(m.lastRead, r.optLong("id"));
                push(d, null, 0);
                return a;
            case "private": {
                if (other == null || other.id == me.id) return code(-1);
                for (Dialog x : dialogs.values())
                    if (x.type == 1 && x.members.containsKey(me.id) && x.members.containsKey(other.id))
                        return code(18).put("dialog", view(x, me.id));
                Dialog x = newDialog((short) 1, null, me.id);
                x.members.put(other.id, member(1));
                push(x, null, 0);
                return code(13).put("dialog", view(x, me.id));
            }
            case "create": {
                short type = (short) r.optInt("type", 2);
                if (type != 2 && type != 3) return code(-1);
                Dialog x = newDialog(type, r.optString("name"), me.id);
                if (r.optBoolean("public")) x.flags |= F_PUBLIC;
                if (r.optBoolean("limited") && type == 2) x.flags |= F_LIMITED;
                if (r.has("avatar")) x.avatar = Base64.decode(r.getString("avatar"), Base64.NO_WRAP);
                JSONArray ids = r.optJSONArray("members");
                for (int i = 0; ids != null && i < ids.length(); i++)
                    if (users.containsKey(ids.getLong(i)))
                        x.members.put(ids.getLong(i), member(type == 3 || (x.flags & F_LIMITED) != 0 ? 0 : 1));
                add(x, me.id, x.name, IS_SERVICE, (short) 7);
                return code(13).put("dialog", view(x, me.id));
            }
            case "leave": {
                if (m == null) return code(-1);
                if (m.role == 7 && d.members.size() > 1 && admins(d) == 1) return code(-1);
                JSONObject view = view(d, me.id);
                d.members.remove(me.id);
                if (d.type != 1) add(d, me.id, me.name, IS_SERVICE, (short) 251);
                removed(d, me.id);
                if (d.members.isEmpty()) dialogs.remove(d.id);
                return code(1).put("dialog", view);
            }
            case "subscribe":
                if (d == null || d.type != 3 || (d.flags & F_PUBLIC) == 0) return code(0);
                if (m == null) d.members.put(me.id, member(0));
                push(d, null, 0);
                return code(1);
            case "invite": {
                if (d == null || d.type == 1 || m == null || other == null || (d.flags & F_CLOSED) != 0) return code(-1);
                boolean limited = (d.flags & F_LIMITED) != 0 || d.type == 3;
                if (m.role < 3 && (limited || m.role == 0)) return code(-1);
                if (d.banned.contains(other.id)) return code(-9);
                if (!d.members.containsKey(other.id)) {
                    d.members.put(other.id, member(limited ? 0 : 1));
                    add(d, me.id, display(other), IS_SERVICE, (short) 1);
                }
                return code(1);
            }
            case "kick": {
                if (m == null || other == null || m.role < 3 || !d.members.containsKey(other.id)) return code(-1);
                if (d.members.get(other.id).role > 1 && m.role < 7) return code(-1);
                d.members.remove(other.id);
                d.banned.add(other.id);
                add(d, me.id, display(other), IS_SERVICE, (short) 2);
                removed(d, other.id);
                return a;
            }
            case "role": {
                int role = r.optInt("role");
                if (m == null || other == null || !d.members.containsKey(other.id)) return code(-1);
                if (m.role < 3 || ((role > 1 || d.members.get(other.id).role > 1) && m.role < 7)) return code(-1);
                d.members.get(other.id).role = role;
                push(d, null, 0);
                return a;
            }
            case "mute":
                if (m == null) return code(-1);
                m.muted = r.optBoolean("on");
                push(d, null, 0);
                return a;
            case "close": {
                if (m == null || m.role < 7) return code(-1);
                boolean closed = r.optBoolean("closed");
                if (closed == ((d.flags & F_CLOSED) != 0)) return a;
                d.flags ^= F_CLOSED;
                add(d, me.id, "", IS_SERVICE, (short) (closed ? 5 : 255));
                return a;
            }
            case "update": {
                if (m == null || m.role < 7 || (d.flags & F_CLOSED) != 0) return code(-1);
                String name = r.optString("name", d.name);
                if (!name.equals(d.name)) {
                    d.name = name;
                    add(d, me.id, name, IS_SERVICE, (short) 6);
                }
                if (r.optBoolean("public") != ((d.flags & F_PUBLIC) != 0)) {
                    d.flags ^= F_PUBLIC;
                    add(d, me.id, "", IS_SERVICE, (short) ((d.flags & F_PUBLIC) != 0 ? 3 : 253));
                }
                if (d.type == 2 && r.optBoolean("limited") != ((d.flags & F_LIMITED) != 0)) {
                    d.flags ^= F_LIMITED;
                    add(d, me.id, "", IS_SERVICE, (short) ((d.flags & F_LIMITED) != 0 ? 4 : 254));
                }
                d.description = r.optString("description", null);
                d.links = r.optString("links", null);
                d.url = r.optString("url", null);
                push(d, null, 0);
                return a;
            }
            case "avatar_set":
                if (m == null || m.role < 7 || d.type == 1) return code(-1);
                d.avatar = r.has("data") ? Base64.decode(r.getString("data"), Base64.NO_WRAP) : null;
                push(d, null, 0);
                return a;
            case "avatar_get":
                if (d == null || d.avatar == null) return code(-1);
                return a.put("data", Base64.encodeToString(d.avatar, Base64.NO_WRAP));
            case "users": {
                JSONArray list = new JSONArray();
                JSONArray ids = r.optJSONArray("ids");
                for (int i = 0; ids != null && i < ids.length(); i++)
                    if (users.containsKey(ids.getLong(i)))
                        list.put(json(users.get(ids.getLong(i))));
                return a.put("users", list);
            }
            case "search": {
                String query = r.optString("query").toLowerCase(Locale.ROOT);
                JSONArray list = new JSONArray();
                for (User x : users.values())
                    if (x.id != me.id && (x.login.toLowerCase(Locale.ROOT).contains(query)
                            || (x.name != null && x.name.toLowerCase(Locale.ROOT).contains(query))))
                        list.put(json(x));
                return a.put("users", list);
            }
            case "friends": {
                JSONArray list = new JSONArray();
                List<Long> seen = new ArrayList<>();
                for (Dialog x : dialogs.values())
                    if (x.type != 3 && x.members.containsKey(me.id))
                        for (Long id : x.members.keySet())
                            if (id != me.id && !seen.contains(id)) {
                                seen.add(id);
                                list.put(json(users.get(id)));
                            }
                return a.put("users", list);
            }
        }
        return code(-1);
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private JSONObject session(Connection c, User u, int code) throws JSONException {
        if (c.token == null || !tokens.containsKey(c.token) || tokens.get(c.token) != u.id) {
            c.token = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            tokens.put(c.token, u.id);
        }
        c.user = u.id;
        return code(code).put("user", json(u)).put("token", c.token);
    }

    private User byLogin(String login) {
        for (User u : users.values())
            if (u.login.equalsIgnoreCase(login))
                return u;
        return null;
    }

    private User newUser(String login, String email) {
        return users.get(addUser(login, login, email, null));
    }

    private static String display(User u) {
        return u.name != null && !u.name.isEmpty() ? u.name : u.login;
    }

    private static Member member(int role) {
        Member m = new Member();
        m.role = role;
        return m;
    }

    private static int admins(Dialog d) {
        int n = 0;
        for (Member m : d.members.values())
            if (m.role == 7) n++;
        return n;
    }

    private Dialog newDialog(short type, String name, long author) {
        Dialog d = new Dialog();
        d.id = nextId++;
        d.type = type;
        d.name = name;
        d.author = author;
        d.time = System.currentTimeMillis();
        d.members.put(author, member(type == 1 ? 1 : 7));
        dialogs.put(d.id, d);
        return d;
    }

    private Message add(Dialog d, long author, String payload, int flags, short subType) {
        return add(d, author, payload, flags, subType, new Message());
    }

    private Message add(Dialog d, long author, String payload, int flags, short subType, Message x) {
        x.id = nextId++;
        x.author = author;
        x.payload = payload;
        x.flags = flags;
        x.subType = subType;
        x.time = System.currentTimeMillis();
        d.messages.add(x);
        d.time = x.time;
        Member m = d.members.get(author);
        if (m != null) m.lastRead = x.id;
        push(d, x, 0);
        return x;
    }

    private Message findMessage(long user, long id) {
        for (Dialog d : dialogs.values())
            if (d.members.containsKey(user) || (d.flags & F_PUBLIC) != 0)
                for (Message x : d.messages)
                    if (x.id == id) return x;
        return null;
    }

    /** Sends the dialog as each connected member sees it, with a new or deleted message. */
    private void push(Dialog d, Message added, long deleted) {
        for (Connection c : new ArrayList<>(connections)) {
            if (!d.members.containsKey(c.user)) continue;
            try {
                JSONArray one = new JSONArray().put(view(d, c.user));
                JSONObject event = new JSONObject().put("event", "dialog").put("dialog", one.get(0)).put("users", usersOf(one));
                if (added != null) event.put("message", json(added));
                if (deleted != 0) event.put("deleted", deleted);
                c.listener.onPush(event.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void removed(Dialog d, long user) throws JSONException {
        for (Connection c : new ArrayList<>(connections))
            if (c.user == user)
                c.listener.onPush(new JSONObject().put("event", "removed").put("chat", d.id).toString());
    }

    private JSONObject json(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("login", u.login).put("name", u.name);
    }

    private static JSONObject json(Message x) throws JSONException {
        return new JSONObject().put("id", x.id).put("author", x.author).put("payload", x.payload)
                .put("time", x.time).put("flags", x.flags).put("subType", x.subType).put("mime", x.mime)
                .put("fileSize", x.file == null ? 0 : x.file.length).put("fileHash", x.file == null ? null : md5(x.file));
    }

    private JSONArray usersOf(JSONArray dialogViews) throws JSONException {
        JSONArray list = new JSONArray();
        List<Long> seen = new ArrayList<>();
        for (int i = 0; i < dialogViews.length(); i++) {
            JSONArray members = dialogViews.getJSONObject(i).getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                long id = members.getJSONArray(j).getLong(0);
                if (!seen.contains(id) && users.containsKey(id)) {
                    seen.add(id);
                    list.put(json(users.get(id)));
                }
            }
        }
        return list;
    }

    /** The dialog as the given user sees it. */
    private JSONObject view(Dialog d, long user) throws JSONException {
        Member mine = d.members.get(user);
        Message last = d.messages.isEmpty() ? null : d.messages.get(d.messages.size() - 1);
        String name = d.name;
        long lastSeen = 0;
        int unread = 0;
        JSONArray members = new JSONArray();
        for (Map.Entry<Long, Member> e : d.members.entrySet()) {
            members.put(new JSONArray(Arrays.asList(e.getKey(), e.getValue().role)));
            if (e.getKey() != user) {
                lastSeen = Math.max(lastSeen, e.getValue().lastRead);
                if (d.type == 1) name = display(users.get(e.getKey()));
            }
        }
        for (Message x : d.messages)
            if (mine != null && x.id > mine.lastRead && x.author != user) unread++;
        long flags = d.flags | (mine == null ? F_HIDDEN : 0) | (mine != null && mine.muted ? F_MUTE : 0);
        return new JSONObject().put("id", d.id).put("name", name).put("type", d.type).put("flags", flags)
                .put("author", d.author).put("time", d.time).put("description", d.description)
                .put("links", d.links).put("url", d.url).put("avatarHash", d.avatar == null ? null : md5(d.avatar))
                .put("titleMessage", last == null ? null : last.payload).put("titleMessageId", last == null ? 0 : last.id)
                .put("titleUser", last == null ? 0 : last.author).put("titleMessageFlags", last == null ? 0 : last.flags)
                .put("titleType", last == null ? 0 : last.subType).put("titleMime", last == null ? 0 : last.mime)
                .put("lastAccess", mine == null ? 0 : mine.lastRead).put("lastSeen", lastSeen)
                .put("unreadCount", unread).put("permissions", mine == null ? 0 : mine.role)
                .put("totalUsers", d.members.size()).put("members", members);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
