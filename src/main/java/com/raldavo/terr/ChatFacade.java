/*
 * Keeps the chat's dialogs, members, users, message pages, avatars and attachment images in maps
 * guarded by the facade's lock, and updates them from answers to JSON requests sent through
 * SocketChatEngine. Public methods read or mark state under the lock on the caller's thread, then
 * queue the request on the single Chat worker. There, call first runs connect, which says hello,
 * authenticates again with the stored token and resends the trade server name, so no request sets
 * up a session of its own. Results reach screens through event, and server pushes enter through
 * onPush. Token, user id and login persist in Settings, and dialogs and users persist in a JSON
 * file read when the facade is built.
 */
package com.raldavo.terr;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.tools.AttachmentFile;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.types.ChatUser;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.server.ChatServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

/**
 * The chat: a local cache of dialogs, users and messages, and the requests that keep it in step
 * with the chat server through SocketChatEngine. Requests run one at a time on a worker thread;
 * their answers and the server's pushes come to the screens as Publisher events:
 *
 * 4001 (code, param, data): 0 dialog list changed, 1 dialog changed, 2 user or avatar changed,
 * 3 history requested, 4 history loaded, 5 messages changed, 6 chat state (-9 banned),
 * 8 login result (param 1 login, 2 Facebook, 4 login exists, 5 registered, 6 Google; or param 0
 * with the error code as data: -1 no connection, -2 login again, -5 old client, 401 bad password),
 * 9 connection (param 1 up, 0 down, -5 old client), 10 dialogs synchronised,
 * 11 users found (param = the list view's id, data = List of ChatUser), 13 dialog created and
 * 18 dialog opened (data ChatDialog, or null on failure), 14 dialog left (param > 0; param < 0 when
 * the last admin may not leave), 16 invite or removal result (param 1 done, -9 banned, -1 refused;
 * data ChatUser), 17 file transfer (param < 0 error, -11 too large; param 0 with an AttachmentFile
 * when a download the user asked for is done), 23 channel subscription (data Long channel id),
 * 25 login state changed, 26 mute changed, -2 message not deleted (param -2).
 *
 * 4000 (count, own, message): new messages; own is 1 for the user's own.
 */
public class ChatFacade {

    /** Protocol version the engine speaks. */
    private static final int PROTOCOL = 1;
    /**
     * Messages asked for in each history request.
     */
    private static final int PAGE = 50;
    /**
     * Bytes asked for in each download request: 65,536.
     */
    private static final int CHUNK = 64 * 1024;

    /**
     * Created on first use by getInstance.
     */
    private static ChatFacade instance;
    /**
     * Static so that setServerName works before the facade exists, and volatile because connect
     * reads it on the worker.
     */
    private static volatile String serverName;

    /**
     * An image attachment: image is its small preview, thumbnail what the view keeps of it,
     * progress the percentage loaded, getBitmap() the image itself.
     */
    public static class ChatAttachment {
        public final long id;
        public final Bitmap image;
        /**
         * Starts as the preview and may be replaced by the view.
         */
        public Bitmap thumbnail;
        /**
         * getImageAttachmentFromContext builds attachments only for fully loaded files, so it sets
         * this to 100.
         */
        public int progress;
        private final Bitmap bitmap;

        ChatAttachment(long id, Bitmap bitmap, Bitmap image, int progress) {
            this.id = id;
            this.bitmap = bitmap;
            this.image = image;
            this.thumbnail = image;
            this.progress = progress;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * A single thread, so requests reach the engine one at a time in the order they were queued,
     * and the engine is used only from tasks run here.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Chat");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Used to move UI work from the worker to the main thread, as openDialog does.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Text pushed by the server arrives in onPush.
     */
    private final SocketChatEngine engine = new SocketChatEngine(this::onPush);
    private final Context context;
    /**
     * Null without a context; saveCaches and loadCaches then do nothing.
     */
    private final File cacheFile;

    /**
     * 0 logged out, 1 in a session, 3 after the server refused this client's protocol.
     */
    private volatile int loginState;
    private volatile long userId;
    private volatile String login;
    private volatile long currentDialog;
    /**
     * Guarded by the facade's lock: authPending lets only one login or registration run at a time.
     */
    private boolean authPending;
    /**
     * Decremented for each pending message, so local ids run -1, -2, -3 and the newest is the most
     * negative.
     */
    private long localId;

    /**
     * dialogJson keeps the raw objects next to the parsed dialogs so saveCaches can write them
     * back unchanged.
     */
    private final Map<Long, ChatDialog> dialogs = new HashMap<>();
    private final Map<Long, JSONObject> dialogJson = new HashMap<>();
    /**
     * For each dialog, one {user id, role} pair per member.
     */
    private final Map<Long, List<long[]>> members = new HashMap<>();
    private final Map<Long, ChatUser> users = new HashMap<>();
    private final Map<Long, JSONObject> userJson = new HashMap<>();
    /**
     * Never cleared, not even by clearCaches, so each unknown user id is asked for at most once
     * for the life of the facade.
     */
    private final Set<Long> usersRequested = new HashSet<>();
    /**
     * Newest first. A key is present only once a page of history has loaded.
     */
    private final Map<Long, List<ChatMessage>> messages = new HashMap<>();
    private final Set<Long> historyComplete = new HashSet<>();
    /**
     * Dialogs with a history request under way, so a second request is not sent.
     */
    private final Set<Long> historyLoading = new HashSet<>();
    /**
     * Keys carry the avatar's hash or name, so a changed avatar gets a new key and is loaded
     * again.
     */
    private final Map<String, Bitmap> avatars = new HashMap<>();
    private final Set<String> avatarsLoading = new HashSet<>();
    private final Set<Long> avatarUploads = new HashSet<>();
    /**
     * Message id to bytes transferred so far; an entry exists only while an upload or download
     * runs.
     */
    private final Map<Long, Integer> transfers = new HashMap<>();
    /**
     * Cancel requests, each consumed by the upload or download loop of that message.
     */
    private final Set<Long> cancelled = new HashSet<>();
    /**
     * Downloads started by addOutgoing rather than by the user, so removeOutgoing stops only
     * those.
     */
    private final Set<Long> autoDownloads = new HashSet<>();
    /**
     * Holds 16 entries, because LruCache counts each entry as 1 unless sizeOf is overridden.
     */
    private final LruCache<Long, ChatAttachment> attachments = new LruCache<>(16);
    /**
     * Null until checkFriends or requestFriends loads the list; clearCaches resets it.
     */
    private List<ChatUser> friends;

    private ChatFacade(Context context) {
        this.context = context;
        cacheFile = context == null ? null : new File(context.getFilesDir(), "chat_cache.json");
        login = Settings.getString("Chat.Login", null);
        // The user id is trusted only while a token is stored; the state is 1 only when both are
        // set.
        if (Settings.getString("Chat.Token", null) != null) {
            userId = Settings.getLong("Chat.UserId", 0);
            loginState = userId != 0 ? 1 : 0;
        }
        // Runs after userId is set, because loadCaches ignores a cache when no user is known or
        // the cache belongs to another user.
        loadCaches();
    }

    public static synchronized ChatFacade getInstance() {
        // Synchronized so that threads racing at first use build only one facade.
        if (instance == null)
            instance = new ChatFacade(LMAApplication.getContext());
        return instance;
    }

    public static String imageLabel(Resources resources) {
        return resources.getString(R.string.chat_label_image);
    }

    public static String videoLabel(Resources resources) {
        return resources.getString(R.string.chat_label_video);
    }

    public static String fileLabel(Resources resources) {
        return resources.getString(R.string.chat_label_file);
    }

    /** Decodes a picked image, scaled down to at most 2048 pixels a side; null if unreadable. */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        try {
            byte[] data;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // openInputStream may return null, for example for a provider that has no data.
                if (in == null)
                    return null;
                data = Api.readAll(in);
            }
            return decode(data, 2048);
        } catch (IOException | SecurityException e) {
            Journal.add("Chat", "unable to read image: " + e.getMessage());
            return null;
        }
    }

    private static Bitmap decode(byte[] data, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, so the full image is never decoded at its original
        // size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The sample size doubles while the longer side stays above maxSide: 5000×3000 with 2048
        // gives 5000 → 2500 → 1250, so 4. Unreadable data leaves the outWidth and outHeight of -1,
        // the loop stops at 1, and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide)
            options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Tags the chat session with the trade server the terminal is connected to. */
    public static void setServerName(String name) {
        // Stored first, so a later connect also sends it after a reconnect.
        serverName = name;
        final ChatFacade facade = getInstance();
        // Sent now only in a session; otherwise connect sends it once a login succeeds.
        if (facade.userId != 0)
            facade.worker.execute(() -> facade.call(obj("op", "server", "name", name)));
    }

    // ---------------------------------------------------------------------------------------------
    // connection and session

    private static void event(int code, int param, Object data) {
        // Every chat event goes out as Publisher code 4001, with code, param and data as listed
        // above.
        Publisher.publish(4001, code, param, data);
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            // Reads name, value pairs and ignores an odd trailing element. Android's
            // JSONObject.put removes the key for a null value, so null arguments are left out of
            // the request.
            for (int i = 0; i + 1 < pairs.length; i += 2)
                o.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            // put throws JSONException, for example, for a NaN or infinite double.
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Runs on the worker: opens the session if needed; 0 when up, else -5 or -1. */
    private int connect() {
        // An open connection skips the handshake, so only the first request after a drop pays for
        // it.
        if (engine.isConnected())
            return 0;
        try {
            engine.connect();
            // The version check comes first; the server answers code -5 to a protocol it no longer
            // accepts.
            if (engine.request(obj("op", "hello", "version", PROTOCOL)).optInt("code") == -5) {
                engine.close();
                // State 3 tells the screens that this client is too old until a later hello
                // succeeds.
                loginState = 3;
                event(9, -5, null);
                return -5;
            }
            // A hello that passes clears an earlier 3, back to 1 or 0 depending on the stored
            // user.
            if (loginState == 3)
                loginState = userId != 0 ? 1 : 0;
            String token = Settings.getString("Chat.Token", null);
            if (token != null) {
                // Each new connection authenticates again with the stored token before any other
                // request.
                JSONObject answer = engine.request(obj("op", "auth", "token", token));
                if (answer.has("token")) {
                    startSession(answer);
                } else {
                    // A refused token ends the session and asks the user to log in again (event 8,
                    // error -2).
                    endSession();
                    event(8, 0, -2);
                }
            }
            // Sent after authentication, since setServerName only sends it in a session.
            if (serverName != null && userId != 0)
                engine.request(obj("op", "server", "name", serverName));
        } catch (IOException e) {
            engine.close();
            Journal.add("Chat", "connection failed: " + e.getMessage());
            event(9, 0, null);
            return -1;
        }
        // Sent after every successful handshake, never for a connection that was already open.
        event(9, 1, null);
        return 0;
    }

    /** Runs on the worker: the server's answer, or {code: -1|-5} when there is no connection. */
    private JSONObject call(JSONObject request) {
        int state = connect();
        if (state != 0)
            return obj("code", state);
        try {
            return engine.request(request);
        } catch (IOException e) {
            // Closing lets the next call reconnect from scratch.
            engine.close();
            event(9, 0, null);
            return obj("code", -1);
        }
    }

    private void startSession(JSONObject answer) {
        // Parsed once to learn the id. clearCaches for another user also drops this user, so it is
        // put again after the clear.
        ChatUser user = putUser(answer.optJSONObject("user"));
        if (user.id != userId)
            clearCaches();
        putUser(answer.optJSONObject("user"));
        userId = user.id;
        login = user.login;
        loginState = 1;
        // The token lets connect authenticate again after a reconnect or restart.
        Settings.putString("Chat.Token", answer.optString("token"));
        Settings.putLong("Chat.UserId", user.id);
        Settings.putString("Chat.Login", user.login);
        event(25, 1, null);
    }

    private void endSession() {
        // Storing a null token makes the constructor and connect treat the app as logged out.
        Settings.putString("Chat.Token", null);
        Settings.putLong("Chat.UserId", 0);
        // Reset so the next user's friends are treated as never loaded.
        Settings.putLong("Chat.LastFriendsRequestTime", 0);
        userId = 0;
        loginState = 0;
        clearCaches();
        event(25, 0, null);
    }

    /**
     * Avatars, usersRequested, transfers and attachments are kept across sessions.
     */
    private synchronized void clearCaches() {
        dialogs.clear();
        dialogJson.clear();
        members.clear();
        users.clear();
        userJson.clear();
        messages.clear();
        historyComplete.clear();
        friends = null;
    }

    /** Runs a login or registration request; false while another one is under way. */
    private boolean authenticate(final JSONObject request) {
        // Only one login or registration at a time; a second one returns false.
        synchronized (this) {
            if (authPending)
                return false;
            authPending = true;
        }
        worker.execute(() -> {
            JSONObject answer = call(request);
            synchronized (this) {
                // Cleared before the events so that a listener may start another attempt at once.
                authPending = false;
            }
            int code = answer.optInt("code");
            // With a token, the answer's code becomes event 8's param. Codes 4 and 5 without a
            // token are results too, and any other code goes out as the error in data.
            if (answer.has("token")) {
                startSession(answer);
                event(8, code, 0);
                // Runs in the same worker task, so the dialog list follows the login without
                // another queue step.
                syncDialogs();
            } else if (code == 4 || code == 5) {
                event(8, code, 0);
            } else {
                event(8, 0, code);
            }
        });
        return true;
    }

    public void startChat() {
        // Nothing to sync without a session.
        if (userId != 0)
            worker.execute(this::syncDialogs);
    }

    public void stopChat() {
        worker.execute(() -> {
            // Only an open connection is closed and reported; the next request reconnects through
            // connect.
            if (engine.isConnected()) {
                engine.close();
                event(9, 0, null);
            }
        });
    }

    void reconnect() {
        worker.execute(() -> {
            // Closing first forces connect to run the whole handshake again.
            engine.close();
            connect();
        });
    }

    public boolean login(String login, String password) {
        return authenticate(obj("op", "login", "login", login, "password", password));
    }

    public boolean register(String login, String email) {
        return authenticate(obj("op", "register", "login", login, "email", email));
    }

    /**
     * These social variants ignore authenticate's result, so a call made while another is pending
     * is dropped silently.
     */
    public void authFacebook(String login, String facebookId, String accessToken) {
        authenticate(obj("op", "social", "provider", "facebook", "login", login, "id", facebookId, "token", accessToken));
    }

    public void authGoogle(String login, String googleId, String idToken) {
        authenticate(obj("op", "social", "provider", "google", "login", login, "id", googleId, "token", idToken));
    }

    public void registerFacebook(String login, String facebookId, String accessToken) {
        authenticate(obj("op", "social", "provider", "facebook", "register", true, "login", login, "id", facebookId, "token", accessToken));
    }

    public void registerGoogle(String login, String googleId, String idToken) {
        authenticate(obj("op", "social", "provider", "google", "register", true, "login", login, "id", googleId, "token", idToken));
    }

    /** Ends the session at once; false when nobody was logged in. */
    public boolean logout() {
        // Nobody logged in: nothing to end.
        if (userId == 0)
            return false;
        // Sent only over an open connection. endSession below has already dropped the token, so a
        // closed connection is not reopened just for it.
        worker.execute(() -> {
            if (engine.isConnected())
                call(obj("op", "logout"));
        });
        // The session ends on the caller's thread at once, before the queued logout runs.
        endSession();
        event(0, 0, null);
        return true;
    }

    public void sync() {
        if (userId != 0)
            worker.execute(this::syncDialogs);
    }

    private void syncDialogs() {
        JSONObject answer = call(obj("op", "dialogs"));
        // userId may have gone to 0 while the request was out, if logout ran in between.
        if (answer.optInt("code") != 0 || userId == 0)
            return;
        synchronized (this) {
            JSONArray list = answer.optJSONArray("dialogs");
            Set<Long> present = new HashSet<>();
            // Each listed dialog replaces the cached one; present collects their ids.
            for (int i = 0; list != null && i < list.length(); i++)
                present.add(putDialog(list.optJSONObject(i)).id);
            // Dialogs the server no longer lists are dropped from both maps.
            dialogs.keySet().retainAll(present);
            dialogJson.keySet().retainAll(present);
            putUsers(answer.optJSONArray("users"));
        }
        event(0, 1, null);
        event(10, 1, null);
    }

    public int getLoginState() {
        return loginState;
    }

    public long getCurrentUserId() {
        return userId;
    }

    /**
     * Null until the server has sent this user.
     */
    public synchronized ChatUser getCurrentUser() {
        return users.get(userId);
    }

    public String getCurrentLogin() {
        return login;
    }

    /** Writes the dialogs and users to the app's files, for the next start. */
    public void saveCaches() {
        worker.execute(() -> {
            if (cacheFile == null)
                return;
            try (OutputStream out = new FileOutputStream(cacheFile)) {
                JSONObject cache;
                // The snapshot is taken under the lock, and the file is written outside it.
                synchronized (this) {
                    cache = obj("user", userId, "dialogs", new JSONArray(dialogJson.values()), "users", new JSONArray(userJson.values()));
                }
                out.write(cache.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                Journal.add("Chat", "unable to save the chat cache: " + e.getMessage());
            }
        });
    }

    private synchronized void loadCaches() {
        if (cacheFile == null || !cacheFile.exists() || userId == 0)
            return;
        try (InputStream in = new FileInputStream(cacheFile)) {
            JSONObject cache = new JSONObject(new String(Api.readAll(in), "UTF-8"));
            // A cache written for another user is ignored.
            if (cache.optLong("user") != userId)
                return;
            JSONArray list = cache.optJSONArray("dialogs");
            for (int i = 0; list != null && i < list.length(); i++)
                putDialog(list.getJSONObject(i));
            putUsers(cache.optJSONArray("users"));
        } catch (IOException | JSONException e) {
            Journal.add("Chat", "unable to read the chat cache: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the cache

    private static byte[] hex(String text) {
        // Empty or null gives null, not an empty array.
        if (TextUtils.isEmpty(text))
            return null;
        // Two hex digits per byte, so "0aff" gives {0x0a, (byte) 0xff}, and an odd last digit is
        // ignored.
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        return data;
    }

    private static String text(JSONObject o, String name) {
        // isNull is true both for a missing name and for JSON null, so both give null instead of
        // optString's empty string.
        return o.isNull(name) ? null : o.optString(name);
    }

    private synchronized ChatDialog putDialog(JSONObject o) {
        ChatDialog dialog = new ChatDialog(text(o, "name"), text(o, "titleMessage"), o.optLong("titleMessageId"),
                o.optLong("titleUser"), o.optInt("titleMessageFlags"), (short) o.optInt("titleType"),
                (short) o.optInt("titleMime"), hex(text(o, "avatarHash")), text(o, "avatar"),
                text(o, "description"), text(o, "links"), text(o, "url"), o.optLong("id"), o.optLong("author"),
                o.optLong("lastAccess"), o.optLong("time"), (short) o.optInt("type"), o.optLong("flags"),
                o.optInt("unreadCount"), o.optInt("permissions"), o.optInt("totalUsers"), o.optLong("lastSeen"));
        // Replaces any cached dialog of this id, together with its raw object and its member list.
        dialogs.put(dialog.id, dialog);
        dialogJson.put(dialog.id, o);
        List<long[]> list = new ArrayList<>();
        JSONArray array = o.optJSONArray("members");
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(new long[]{array.optJSONArray(i).optLong(0), array.optJSONArray(i).optLong(1)});
        members.put(dialog.id, list);
        return dialog;
    }

    private synchronized ChatUser putUser(JSONObject o) {
        ChatUser user = new ChatUser(o.optLong("id"), text(o, "login"), text(o, "name"), text(o, "avatar"));
        // Replaces the cached user of this id.
        users.put(user.id, user);
        userJson.put(user.id, o);
        return user;
    }

    private synchronized List<ChatUser> putUsers(JSONArray list) {
        List<ChatUser> result = new ArrayList<>();
        // A null list gives an empty result.
        for (int i = 0; list != null && i < list.length(); i++)
            result.add(putUser(list.optJSONObject(i)));
        return result;
    }

    /**
     * Missing numbers read as 0 and missing texts as null.
     */
    private static ChatMessage message(JSONObject o) {
        return new ChatMessage(o.optLong("id"), o.optLong("author"), text(o, "payload"), o.optLong("time"),
                o.optInt("flags"), o.optInt("fileSize"), hex(text(o, "fileHash")), (short) o.optInt("subType"),
                (short) o.optInt("mime"));
    }

    /**
     * Puts a message in its place in a loaded history (newest first), replacing one of its id. Local
     * messages (negative ids, the newest most negative), not yet accepted or refused, stay at the
     * newest end, before every server id.
     */
    private synchronized void putMessage(long chat, ChatMessage message) {
        // Messages go only into a history that has loaded; otherwise they come later with its
        // first page.
        List<ChatMessage> list = messages.get(chat);
        if (list == null)
            return;
        int i = 0;
        // With [-2, -1, 30, 20], server id 25 passes both local ids, passes 30, stops before 20
        // and gives [-2, -1, 30, 25, 20]. Local id -3 stops at once and goes first.
        while (i < list.size() && (list.get(i).id < 0 ? message.id > 0 || list.get(i).id < message.id
                : message.id > 0 && list.get(i).id > message.id))
            i++;
        // A message already present (same id) is replaced in place instead of added again.
        if (i < list.size() && list.get(i).id == message.id)
            list.set(i, message);
        else
            list.add(i, message);
    }

    private synchronized void dropRefused(long chat, String text) {
        List<ChatMessage> list = messages.get(chat);
        // Only local copies marked as errors with exactly this text are removed.
        if (list != null)
            list.removeIf(m -> m.id < 0 && m.isError() && text.equals(m.payload));
    }

    private synchronized boolean removeMessage(long chat, long id) {
        List<ChatMessage> list = messages.get(chat);
        // Removes the first message with the id; false when the history is not loaded or has none.
        if (list != null)
            for (int i = 0; i < list.size(); i++)
                if (list.get(i).id == id) {
                    list.remove(i);
                    return true;
                }
        return false;
    }

    /** A change the server pushed: a dialog as this user sees it, maybe with a new or deleted message. */
    private void onPush(String text) {
        try {
            JSONObject push = new JSONObject(text);
            // The user no longer sees the dialog: it is dropped with its messages.
            if ("removed".equals(push.optString("event"))) {
                ChatDialog dialog;
                synchronized (this) {
                    long chat = push.optLong("chat");
                    dialog = dialogs.remove(chat);
                    dialogJson.remove(chat);
                    messages.remove(chat);
                }
                // Events come only for a dialog that was known.
                if (dialog != null) {
                    event(14, 1, dialog);
                    event(0, 1, null);
                }
                return;
            }

            // The pushed copy replaces the cached dialog, unread count included.
            ChatDialog dialog = putDialog(push.getJSONObject("dialog"));
            putUsers(push.optJSONArray("users"));
            if (push.has("deleted") && removeMessage(dialog.id, push.optLong("deleted")))
                event(5, 0, null);
            if (push.has("message")) {
                ChatMessage message = message(push.getJSONObject("message"));
                putMessage(dialog.id, message);
                // The user's own messages, sent from another session, are published with own set
                // to 1.
                boolean own = message.author == userId;
                Publisher.publish(4000, 1, own ? 1 : 0, message);
                // A message from someone else in the dialog on screen is marked read at once.
                if (!own && dialog.id == currentDialog)
                    markDialogRead(dialog);
            }
            // Every push that changes a dialog refreshes both the list and the open dialog.
            event(0, 1, null);
            event(1, 0, null);
        } catch (JSONException e) {
            // A push that cannot be parsed is logged and otherwise ignored.
            Journal.add("Chat", "bad push: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // dialogs and users

    private synchronized List<ChatDialog> sortedDialogs() {
        List<ChatDialog> list = new ArrayList<>(dialogs.values());
        // Newest first by the dialog's time.
        Collections.sort(list, (a, b) -> Long.compare(b.time, a.time));
        return list;
    }

    public synchronized ChatDialog getDialogById(long id) {
        return dialogs.get(id);
    }

    public ChatDialog getDialog(int index) {
        // Sorted again on each call, so an index stays in step with the current order.
        List<ChatDialog> list = sortedDialogs();
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public synchronized int getDialogsCount() {
        return dialogs.size();
    }

    /**
     * Ids of the dialogs and push categories to list, newest first; a push category c (1 to 5)
     * appears as -c while it holds messages.
     */
    public long[] getViewIndex(boolean showHidden) {
        // With category 2 last active at 500 and dialog 7 at 800, the result is [7, -2].
        NotificationsBase base = NotificationsBase.getInstance();
        List<long[]> entries = new ArrayList<>();
        for (int category = 1; category <= 5; category++)
            if (base.totalCategory(category) > 0)
                entries.add(new long[]{-category, base.lastTime(category)});
        for (ChatDialog dialog : sortedDialogs())
            if (showHidden || !dialog.isHidden())
                entries.add(new long[]{dialog.id, dialog.time});
        // Collections.sort is stable, so at equal times categories stay before dialogs.
        Collections.sort(entries, (a, b) -> Long.compare(b[1], a[1]));
        long[] ids = new long[entries.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = entries.get(i)[0];
        return ids;
    }

    /** The other user's login in a private dialog, the members' names in a group. */
    public synchronized String getDialogSubTitle(long dialogId) {
        ChatDialog dialog = dialogs.get(dialogId);
        List<long[]> list = members.get(dialogId);
        // Null for an unknown dialog or one whose members were never loaded.
        if (dialog == null || list == null)
            return null;
        List<String> names = new ArrayList<>();
        for (long[] member : list) {
            ChatUser user = users.get(member[0]);
            if (user == null)
                continue;
            // In a private dialog, the first member who is not this user gives the login. If that
            // user is not cached, the join of no names gives an empty string.
            if (dialog.type != ChatDialog.T_PRIVATE)
                names.add(user.displayText());
            else if (user.id != userId)
                return user.login;
        }
        return TextUtils.join(", ", names);
    }

    synchronized long getUnreadTotal() {
        long count = 0;
        // Muted dialogs do not count.
        for (ChatDialog dialog : dialogs.values())
            if (!dialog.isMuted())
                count += dialog.unreadCount;
        return count;
    }

    public synchronized ChatUser getUserById(long id) {
        ChatUser user = users.get(id);
        // An unknown id gives null now, and the users request is queued only once; event 2 then
        // tells views to ask again.
        if (user == null && id > 0 && userId != 0 && usersRequested.add(id)) {
            worker.execute(() -> {
                JSONObject answer = call(obj("op", "users", "ids", new JSONArray(Collections.singletonList(id))));
                // Nothing is published when the answer holds no users, failures included.
                if (!putUsers(answer.optJSONArray("users")).isEmpty())
                    event(2, 0, null);
            });
        }
        return user;
    }

    public synchronized ChatUser getDialogUser(long chatId, int index, int[] role) {
        List<long[]> list = members.get(chatId);
        if (list == null || index < 0 || index >= list.size())
            return null;
        // role[0] gets the member's role, the second value of the pair.
        if (role != null)
            role[0] = (int) list.get(index)[1];
        return users.get(list.get(index)[0]);
    }

    public synchronized int getDialogUsersCount(long chatId) {
        List<long[]> list = members.get(chatId);
        return list == null ? 0 : list.size();
    }

    public void syncDialogUsers(final long chatId) {
        worker.execute(() -> {
            JSONObject answer = call(obj("op", "members", "chat", chatId));
            if (answer.optInt("code") != 0)
                return;
            // Replaces the dialog and its member list with the server's copy.
            putDialog(answer.optJSONObject("dialog"));
            putUsers(answer.optJSONArray("users"));
            event(1, 0, null);
            event(2, 0, null);
        });
    }

    public Bitmap getDialogAvatar(ChatDialog dialog, boolean load) {
        if (dialog == null || dialog.avatarHash == null)
            return null;
        // Dialog 7 gives a key of "d7:" plus the hash of its avatar bytes, so a new avatar never
        // finds the old bitmap.
        return avatar("d" + dialog.id + ":" + Arrays.hashCode(dialog.avatarHash), obj("op", "avatar_get", "chat", dialog.id), load);
    }

    public Bitmap getUserAvatar(ChatUser user, boolean load) {
        if (user == null || TextUtils.isEmpty(user.avatar))
            return null;
        return avatar("u" + user.id + ":" + user.avatar, obj("op", "avatar_get", "user", user.id), load);
    }

    /**
     * Returns a cached bitmap or null. With load, a missing one is fetched once, and event 2 tells
     * views to ask again.
     */
    private synchronized Bitmap avatar(final String key, final JSONObject request, boolean load) {
        Bitmap bitmap = avatars.get(key);
        // avatarsLoading holds keys in flight, so repeated calls during a load queue one request.
        if (bitmap == null && load && avatarsLoading.add(key)) {
            worker.execute(() -> {
                JSONObject answer = call(request);
                boolean answered = answer.optInt("code") == 0;
                // Avatars are decoded with no side above 512 pixels.
                Bitmap loaded = answered ? decode(Base64.decode(answer.optString("data"), Base64.NO_WRAP), 512) : null;
                synchronized (this) {
                    // The key is released whatever happened, so a later call may try again.
                    avatarsLoading.remove(key);
                    if (loaded != null)
                        avatars.put(key, loaded);
                }
                // Event 2 follows any answered request, even one whose data did not decode.
                if (answered)
                    event(2, 0, null);
            });
        }
        return bitmap;
    }

    public synchronized boolean isAvatarInUpload(long chatId) {
        return avatarUploads.contains(chatId);
    }

    /** Sends the dialog's new avatar, or removes it when the bitmap is null. */
    public void setAvatar(final long chatId, final Bitmap bitmap) {
        // While the id is in avatarUploads, isAvatarInUpload reports true, and the events before
        // and after let the dialog view show and hide that state.
        synchronized (this) {
            avatarUploads.add(chatId);
        }
        event(1, 0, null);
        worker.execute(() -> {
            JSONObject request = obj("op", "avatar_set", "chat", chatId);
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                request = obj("op", "avatar_set", "chat", chatId, "data", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            }
            call(request);
            synchronized (this) {
                avatarUploads.remove(chatId);
            }
            event(1, 0, null);
            event(2, 0, null);
        });
    }

    public int getDownloadPolicy() {
        return Settings.getInt("Chat.DownloadPolicy", 0);
    }

    public void setDownloadPolicy(int policy) {
        Settings.putInt("Chat.DownloadPolicy", policy);
    }

    /** Opens the private dialog with the user, as ChatFragment's "chat_id", sending the text if any. */
    public void openDialog(final Activity activity, final long otherId, final String text) {
        worker.execute(() -> {
            // Asks the server for the private dialog with this user.
            JSONObject answer = call(obj("op", "private", "user", otherId));
            // Without a dialog in the answer, nothing opens and nothing is published.
            if (!answer.has("dialog"))
                return;
            final ChatDialog dialog = putDialog(answer.optJSONObject("dialog"));
            event(0, 1, null);
            // The Bundle and the activity are handled on the main thread.
            main.post(() -> {
                Bundle bundle = new Bundle();
                bundle.putLong("chat_id", dialog.id);
                if (text != null)
                    bundle.putString("chat_send", text);
                // Only a MainActivity opens the chat screen; any other activity is left alone.
                if (activity instanceof MainActivity)
                    ((MainActivity) activity).openDialog(MainScreen.CHAT, bundle);
            });
        });
    }

    public void openPrivateDialog(final ChatUser user) {
        worker.execute(() -> {
            JSONObject answer = call(obj("op", "private", "user", user.id));
            int code = answer.optInt("code");
            // The answer's code becomes the event code, with the dialog as data.
            if (answer.has("dialog"))
                event(code, 1, putDialog(answer.optJSONObject("dialog")));
            else
                event(13, 0, null);
        });
    }

    /** Makes a group or channel with the given members; event 13 brings it (null on failure). */
    public void createChat(final String name, final boolean channel, final boolean limited, final boolean isPublic,
                            final Bitmap avatar, final ArrayList<ChatUser> invited) {
        worker.execute(() -> {
            JSONArray ids = new JSONArray();
            for (ChatUser user : invited)
                ids.put(user.id);
            // channel picks T_CHANNEL, otherwise T_GROUP; members are the invited users' ids.
            JSONObject request = obj("op", "create", "name", name, "type", channel ? ChatDialog.T_CHANNEL : ChatDialog.T_GROUP,
                    "limited", limited, "public", isPublic, "members", ids);
            if (avatar != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
                try {
                    request.put("avatar", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            JSONObject answer = call(request);
            // Success is judged by a dialog in the answer, not by its code.
            event(13, answer.has("dialog") ? 1 : 0, answer.has("dialog") ? putDialog(answer.optJSONObject("dialog")) : null);
            event(0, 1, null);
        });
    }

    /** Leaves the dialog (a private one or the last member deletes it). */
    public void deleteDialog(final ChatDialog dialog) {
        worker.execute(() -> {
            JSONObject answer = call(obj("op", "leave", "chat", dialog.id));
            // Leaving succeeded only with code 1; anything else keeps the dialog and reports event
            // 14 with param -1.
            if (answer.optInt("code") != 1) {
                event(14, -1, dialog);
                return;
            }
            synchronized (this) {
                dialogs.remove(dialog.id);
                dialogJson.remove(dialog.id);
                messages.remove(dialog.id);
            }
            event(14, 1, dialog);
            event(0, 1, null);
        });
    }

    public void subscribeToChannel(final ChatDialog dialog) {
        if (dialog == null)
            return;
        worker.execute(() -> {
            // Code 1 means subscribed; the event's data is the channel id, or 0L on failure.
            boolean done = call(obj("op", "subscribe", "chat", dialog.id)).optInt("code") == 1;
            event(23, done ? 1 : 0, done ? dialog.id : 0L);
        });
    }

    /** false when there is nobody to invite or no session to invite from. */
    public boolean invite(final ChatDialog dialog, final ChatUser user) {
        if (dialog == null || user == null || userId == 0)
            return false;
        worker.execute(() -> {
            int code = call(obj("op", "invite", "chat", dialog.id, "user", user.id)).optInt("code");
            // Answer codes map to the event: 1 done, -9 banned, anything else -1.
            event(16, code == 1 ? 1 : code == -9 ? -9 : -1, user);
        });
        return true;
    }

    public void deleteDialogUser(final ChatDialog dialog, final ChatUser user) {
        worker.execute(() -> {
            int code = call(obj("op", "kick", "chat", dialog.id, "user", user.id)).optInt("code");
            // Removal counts as done on code 0, unlike invite's 1.
            event(16, code == 0 ? 1 : -1, user);
        });
    }

    public void setAccess(final ChatDialog dialog, final ChatUser user, final int role) {
        // No event follows; a later push or sync brings the new role.
        worker.execute(() -> call(obj("op", "role", "chat", dialog.id, "user", user.id, "role", role)));
    }

    public void muteDialog(final ChatDialog dialog, final boolean mute) {
        worker.execute(() -> {
            call(obj("op", "mute", "chat", dialog.id, "on", mute));
            // Sent once the request returns, whatever its answer.
            event(26, mute ? 1 : 0, null);
        });
    }

    public void closeChat(final long chatId) {
        worker.execute(() -> call(obj("op", "close", "chat", chatId, "closed", true)));
    }

    public void reopenChat(final long chatId) {
        worker.execute(() -> call(obj("op", "close", "chat", chatId, "closed", false)));
    }

    public void updateChat(final long chatId, final String name, final boolean isPublic, final boolean isLimited,
                           final String description, final String links, final String url) {
        // Null texts are left out of the request by obj.
        worker.execute(() -> call(obj("op", "update", "chat", chatId, "name", name, "public", isPublic, "limited", isLimited,
                "description", description, "links", links, "url", url)));
    }

    /** Users whose login or name holds the query, as event 11 for the list view listViewId. */
    public void searchFriends(final String query, final int listViewId) {
        worker.execute(() -> {
            JSONObject answer = call(obj("op", "search", "query", query));
            // A failed search still publishes, with an empty list, since putUsers(null) returns
            // one.
            event(11, listViewId, putUsers(answer.optJSONArray("users")));
        });
    }

    /** The user's friends (those sharing a dialog), as event 11 for the list view listViewId. */
    public void checkFriends(int type, final int listViewId) {
        List<ChatUser> known;
        synchronized (this) {
            // The cached list is read under the lock and sent first, so the view fills before the
            // fresh answer.
            known = friends;
        }
        if (known != null)
            event(11, listViewId, new ArrayList<>(known));
        worker.execute(() -> {
            JSONObject answer = call(obj("op", "friends"));
            if (answer.optInt("code") != 0)
                return;
            List<ChatUser> list = putUsers(answer.optJSONArray("users"));
            synchronized (this) {
                friends = list;
            }
            event(11, listViewId, new ArrayList<>(list));
        });
    }

    /** Loads the friends once per session; errorFormat takes the error code. */
    public void requestFriends(final String errorFormat) {
        if (userId == 0)
            return;
        worker.execute(() -> {
            JSONObject answer = call(obj("op", "friends"));
            int code = answer.optInt("code");
            if (code != 0) {
                // errorFormat gets the numeric code, for example through %d.
                Journal.add("Chat", String.format(errorFormat, code));
                return;
            }
            List<ChatUser> list = putUsers(answer.optJSONArray("users"));
            synchronized (this) {
                friends = list;
            }
            // endSession resets this time to 0.
            Settings.putLong("Chat.LastFriendsRequestTime", System.currentTimeMillis());
        });
    }

    // ---------------------------------------------------------------------------------------------
    // messages

    private boolean hasLoaderRow(long dialogId) {
        // Callers hold the lock. A dialog whose history has started but is not complete shows a
        // loader row.
        return messages.containsKey(dialogId) && !historyComplete.contains(dialogId);
    }

    /** Messages of the dialog, oldest first, after a loader row while older ones remain. */
    public synchronized long getMessagesCount(long dialogId) {
        List<ChatMessage> list = messages.get(dialogId);
        // 50 loaded messages with older ones left give 51.
        return list == null ? 0 : list.size() + (hasLoaderRow(dialogId) ? 1 : 0);
    }

    public synchronized Object getMessage(long dialogId, int position) {
        List<ChatMessage> list = messages.get(dialogId);
        if (list == null || position < 0)
            return null;
        // Position 0 is the loader row when there is one; the rest count from the oldest. With [c,
        // b, a] newest first, position 1 is a and position 3 is c.
        if (hasLoaderRow(dialogId) && position-- == 0)
            return new ChatMessage(0, 0, "", 0, ChatMessage.IS_SERVICE, 0, null, ChatMessage.SUBTYPE_LOADER, (short) 0);
        return position < list.size() ? list.get(list.size() - 1 - position) : null;
    }

    /** Rows before the first unread message counted from the oldest; Integer.MAX_VALUE until loaded. */
    public synchronized int getLastRead(long dialogId) {
        // With 51 rows and 3 unread messages from others, the result is 48.
        List<ChatMessage> list = messages.get(dialogId);
        ChatDialog dialog = dialogs.get(dialogId);
        if (list == null || dialog == null)
            return Integer.MAX_VALUE;
        int unread = 0;
        for (ChatMessage message : list)
            if (message.id > dialog.lastAccess && message.author != userId)
                unread++;
        return (int) getMessagesCount(dialogId) - unread;
    }

    /** Whether the dialog's newest messages are loaded; if not, they are asked for. */
    public boolean isChatEnabled(ChatDialog dialog) {
        if (dialog == null)
            return false;
        synchronized (this) {
            // Returns true only once a page has loaded; until then each call asks
            // loadMessageHistory, which sends at most one request at a time.
            if (messages.containsKey(dialog.id))
                return true;
        }
        loadMessageHistory(dialog);
        return false;
    }

    /** Whether the whole history of the dialog is loaded. */
    public synchronized boolean isChatLoaded(long dialogId) {
        return historyComplete.contains(dialogId);
    }

    /** Asks for the next older page of the dialog's history. */
    public void loadMessageHistory(ChatDialog dialog) {
        if (dialog == null)
            return;
        final long chat = dialog.id;
        final long before;
        synchronized (this) {
            // Stops when the whole history is in or a request for it is already out; add marks the
            // request as out.
            if (historyComplete.contains(chat) || !historyLoading.add(chat))
                return;
            List<ChatMessage> list = messages.get(chat);
            long oldest = 0;
            // Scans from the oldest end and skips local negative ids, so before is the oldest
            // server id, or 0 when none is loaded.
            for (int i = list == null ? -1 : list.size() - 1; i >= 0 && oldest == 0; i--)
                if (list.get(i).id > 0)
                    oldest = list.get(i).id;
            before = oldest;
        }
        // Event 3 goes out on the caller's thread before the request is queued.
        event(3, 0, null);
        worker.execute(() -> {
            JSONObject answer = call(obj("op", "history", "chat", chat, "before", before, "count", PAGE));
            synchronized (this) {
                historyLoading.remove(chat);
                if (answer.optInt("code") == 0) {
                    // The list is created only on success, so a failed first page leaves the
                    // history unloaded.
                    if (!messages.containsKey(chat))
                        messages.put(chat, new ArrayList<>());
                    JSONArray list = answer.optJSONArray("messages");
                    for (int i = 0; list != null && i < list.length(); i++)
                        putMessage(chat, message(list.optJSONObject(i)));
                    putUsers(answer.optJSONArray("users"));
                    // A page without "more" ends the history, and the loader row goes away.
                    if (!answer.optBoolean("more"))
                        historyComplete.add(chat);
                }
            }
            // Sent on failure too, so views stop showing the request as under way.
            event(4, 0, null);
        });
    }

    /** Tells the server the dialog is read up to its newest message. */
    public void markDialogRead(ChatDialog dialog) {
        if (dialog == null)
            return;
        final ChatDialog current = getDialogById(dialog.id);
        // Nothing to do when nothing is unread and the last access already reaches the title
        // message.
        if (current == null || (current.unreadCount == 0 && current.lastAccess >= current.titleMessageId))
            return;
        // Marks the dialog read up to its title message, the newest known to the cache.
        worker.execute(() -> call(obj("op", "read", "chat", current.id, "id", current.titleMessageId)));
    }

    /** The dialog on screen (0 for none); its new messages are read as they come. */
    public void setCurrentDialog(long dialogId) {
        currentDialog = dialogId;
    }

    /**
     * The new message takes the next local id, is stamped with the local clock and carries
     * IS_PENDING.
     */
    private synchronized ChatMessage addPending(long chat, String payload, int flags, int size) {
        ChatMessage message = new ChatMessage(--localId, userId, payload, System.currentTimeMillis(),
                flags | ChatMessage.IS_PENDING, size, null, (short) 0, (short) 0);
        List<ChatMessage> list = messages.get(chat);
        // It is shown only in a history that has loaded.
        if (list != null)
            list.add(0, message);
        return message;
    }

    /**
     * Shows the message as pending and sends it; a refused one stays, marked as not sent, until the
     * same text is sent again and its new pending copy takes its place.
     */
    public void postMessage(final ChatDialog dialog, final String text) {
        if (dialog == null)
            return;
        // A refused copy of the same text goes first, so the resend replaces it instead of adding
        // another.
        dropRefused(dialog.id, text);
        final ChatMessage pending = addPending(dialog.id, text, 0, 0);
        // Published at once as the user's own message, before the server answers.
        Publisher.publish(4000, 1, 1, pending);
        worker.execute(() -> {
            JSONObject answer = call(obj("op", "post", "chat", dialog.id, "text", text));
            int code = answer.optInt("code");
            // The pending copy goes either way: the server's message or a not-sent copy takes its
            // place.
            removeMessage(dialog.id, pending.id);
            if (code == 0) {
                putMessage(dialog.id, message(answer.optJSONObject("message")));
            } else {
                // Keeps the local id and time, so the refused message stays where the pending one
                // was.
                putMessage(dialog.id, new ChatMessage(pending.id, userId, text, pending.time, ChatMessage.NOT_SENT,
                        0, null, (short) 0, (short) 0));
                // -9 means banned: the chat state event tells the screens.
                if (code == -9)
                    event(6, -9, null);
            }
            event(5, 0, null);
        });
    }

    public void deleteMessage(final ChatDialog dialog, final long messageId) {
        // Negative ids are local only, so they are removed without asking the server.
        if (messageId < 0) {
            removeMessage(dialog.id, messageId);
            event(5, 0, null);
            return;
        }
        worker.execute(() -> {
            if (call(obj("op", "delete_msg", "chat", dialog.id, "id", messageId)).optInt("code") != 0) {
                // Event -2 with param -2 reports that the message was not deleted.
                event(-2, -2, null);
                return;
            }
            removeMessage(dialog.id, messageId);
            event(5, 0, null);
        });
    }

    /** Opens the first link of the message. */
    public void openInBrowser(MetaTraderBaseActivity activity, ChatMessage message) {
        if (activity == null || message == null || message.payload == null)
            return;
        // Only the first match in the text is opened.
        Matcher matcher = Patterns.WEB_URL.matcher(message.payload);
        if (!matcher.find())
            return;
        String url = matcher.group();
        activity.openExternalUrl(url.contains("://") ? url : "http://" + url);
    }

    // ---------------------------------------------------------------------------------------------
    // files

    /** Sends the file as a message of the dialog; an image goes as an image. */
    public void postFileFromUri(final ChatDialog dialog, final Uri uri, Activity activity) {
        if (dialog == null || uri == null || activity == null)
            return;
        final ContentResolver resolver = activity.getContentResolver();
        worker.execute(() -> {
            byte[] data;
            // The last path segment is the name until the provider gives a display name.
            String name = uri.getLastPathSegment();
            try (InputStream in = resolver.openInputStream(uri)) {
                if (in == null)
                    throw new IOException("no data");
                // The whole file is read into memory; Base64 makes the request about a third
                // larger.
                data = Api.readAll(in);
            } catch (IOException | SecurityException e) {
                Journal.add("Chat", "unable to read attachment: " + e.getMessage());
                event(17, -1, null);
                return;
            }
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    name = cursor.getString(0);
            } catch (RuntimeException ignored) {
            }
            String mime = resolver.getType(uri);
            // Without a type from the provider, the lowercased extension decides it: "PHOTO.JPG"
            // is looked up as "jpg".
            if (mime == null && name != null && name.lastIndexOf('.') >= 0)
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            boolean image = mime != null && mime.startsWith("image/");
            int mimeCode = image ? ChatMessage.MIME_IMAGE : mime != null && mime.startsWith("video/") ? ChatMessage.MIME_VIDEO : ChatMessage.MIME_NONE;

            // The pending message carries the file's name as text and its size in bytes.
            ChatMessage pending = addPending(dialog.id, name, ChatMessage.IS_FILE | (image ? ChatMessage.IS_IMAGE : 0), data.length);
            synchronized (this) {
                // An entry at 0 makes cancelFile accept the upload; no progress is recorded while
                // it is sent.
                transfers.put(pending.id, 0);
            }
            Publisher.publish(4000, 1, 1, pending);

            boolean dropped;
            synchronized (this) {
                // A cancel that came before sending skips the upload, acting as if code 1 had come
                // back.
                dropped = cancelled.contains(pending.id);
            }
            JSONObject answer = dropped ? obj("code", 1) : call(obj("op", "upload", "chat", dialog.id,
                    "name", name, "mime", mimeCode, "image", image, "data", Base64.encodeToString(data, Base64.NO_WRAP)));
            int code = answer.optInt("code");
            synchronized (this) {
                transfers.remove(pending.id);
                // A cancel during the upload also turns the result into 1, so no sent message is
                // put here.
                if (cancelled.remove(pending.id))
                    code = 1;
            }
            removeMessage(dialog.id, pending.id);
            if (code == 0) {
                ChatMessage sent = message(answer.optJSONObject("message"));
                // A copy of the sent bytes is kept where a download would go, so the sender need
                // not load it again.
                AttachmentFile file = context == null ? null : sent.fileDownload(context);
                if (file != null) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    } catch (IOException e) {
                        Journal.add("Chat", "unable to keep the sent file: " + e.getMessage());
                    }
                }
                putMessage(dialog.id, sent);
            }
            event(5, 0, null);
            // Event 17's param is 1 for sent or cancelled (codes 0 and 1), -11 for too large, -1
            // otherwise.
            event(17, code == 0 || code == 1 ? 1 : code == -11 ? -11 : -1, null);
        });
    }

    /** Bytes of the message's file transferred so far; below 0 when none is under way. */
    public synchronized int getFileState(long messageId) {
        Integer state = transfers.get(messageId);
        // Otherwise the bytes transferred so far; uploads stay at 0.
        return state == null ? -1 : state;
    }

    /** Loads the message's file into target; event 17 with target tells when it is there. */
    public void downloadFile(long messageId, int fileSize, AttachmentFile target) {
        // show is true, so a completed load publishes event 17 with the file as data.
        download(messageId, target, true);
    }

    private boolean download(final long messageId, final AttachmentFile target, final boolean show) {
        synchronized (this) {
            // One transfer per message at a time; false also when there is no context.
            if (transfers.containsKey(messageId) || context == null)
                return false;
            transfers.put(messageId, 0);
        }
        // Tells views that the transfer has started.
        event(17, 1, null);
        worker.execute(() -> {
            int offset = 0;
            // The size is unknown until the first answer; MAX_VALUE lets the loop start.
            int size = Integer.MAX_VALUE;
            boolean failed = false;
            try (OutputStream out = new FileOutputStream(target)) {
                // A 150,000-byte file comes in three chunks, offsets 65,536, 131,072 and 150,000,
                // and the loop then ends.
                while (offset < size) {
                    synchronized (this) {
                        // Checked before each chunk; a cancel ends the loop and consumes the flag.
                        if (cancelled.remove(messageId))
                            break;
                    }
                    JSONObject answer = call(obj("op", "download", "id", messageId, "offset", offset, "count", CHUNK));
                    // A refused chunk ends the download as failed.
                    if (answer.optInt("code") != 0)
                        throw new IOException("download refused: " + answer.optInt("code"));
                    byte[] chunk = Base64.decode(answer.optString("data"), Base64.NO_WRAP);
                    // Each answer restates the total size, which bounds the loop.
                    size = answer.optInt("size");
                    out.write(chunk);
                    offset += chunk.length;
                    synchronized (this) {
                        transfers.put(messageId, offset);
                    }
                    event(17, 1, null);
                }
            } catch (IOException e) {
                Journal.add("Chat", "unable to load the file: " + e.getMessage());
                failed = true;
            }
            synchronized (this) {
                // The cached image is dropped too, so the next view decodes the file as it now
                // stands.
                transfers.remove(messageId);
                autoDownloads.remove(messageId);
                attachments.remove(messageId);
            }
            // Failed gives -1. A complete load the user asked for gives 0 with the file. A
            // cancelled or policy-started one only gives 1.
            if (failed)
                event(17, -1, null);
            else if (show && offset >= size)
                event(17, 0, target);
            else
                event(17, 1, null);
        });
        return true;
    }

    /** Stops the file's transfer; an upload not yet sent is dropped. */
    public synchronized void cancelFile(long messageId) {
        // Only a running transfer can be cancelled; the flag is consumed by its loop.
        if (transfers.containsKey(messageId))
            cancelled.add(messageId);
    }

    /** A view shows the message: its image is loaded as the download policy allows. */
    public void addOutgoing(ChatMessage message) {
        // Only images with a server id that are not yet on disk load on their own, and only as the
        // download policy allows.
        if (message == null || !message.isImage() || message.id <= 0 || context == null || !allowsDownload()
                || message.isDownloaded(context))
            return;
        AttachmentFile file = message.fileDownload(context);
        // download returns false for a transfer already running, so only loads started here go
        // into autoDownloads.
        if (file != null && download(message.id, file, false)) {
            synchronized (this) {
                autoDownloads.add(message.id);
            }
        }
    }

    /** The view is gone: a load the policy started for it stops. */
    public synchronized void removeOutgoing(ChatMessage message) {
        // Only loads the policy started stop; a download the user asked for goes on.
        if (message != null && autoDownloads.remove(message.id))
            cancelFile(message.id);
    }

    /** 0 always, 1 on Wi-Fi only, 2 never. */
    private boolean allowsDownload() {
        int policy = getDownloadPolicy();
        // Policy 0 allows and 2 refuses without looking at the network.
        if (policy != 1)
            return policy == 0;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // Policy 1 needs an active, connected Wi-Fi network.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The message's image once its file is loaded, else null. */
    public ChatAttachment getImageAttachmentFromContext(Context context, ChatMessage message) {
        if (context == null || message == null || !message.isImage())
            return null;
        synchronized (this) {
            // A cached attachment is returned without reading the file.
            ChatAttachment cached = attachments.get(message.id);
            if (cached != null)
                return cached;
        }
        AttachmentFile file = message.fileDownload(context);
        // A missing or partly loaded file gives null.
        if (file == null || !ChatMessage.isDownloaded(file, message.fileSize))
            return null;
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(file)) {
            // Decoded with no side above 1024 pixels.
            bitmap = decode(Api.readAll(in), 1024);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null)
            return null;
        // The preview is a sixteenth of each side, at least 1: 1024×768 gives 64×48.
        int width = Math.max(1, bitmap.getWidth() / 16);
        int height = Math.max(1, bitmap.getHeight() / 16);
        ChatAttachment attachment = new ChatAttachment(message.id, bitmap, Bitmap.createScaledBitmap(bitmap, width, height, true), 100);
        // The decode ran outside the lock, so a concurrent call may decode the same image; the
        // later put replaces the earlier one.
        synchronized (this) {
            attachments.put(message.id, attachment);
        }
        return attachment;
    }
}
