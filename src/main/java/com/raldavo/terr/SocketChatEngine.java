package com.raldavo.terr;

import com.raldavo.serformance.tools.Settings;
import com.raldavo.terr.server.ChatServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The chat connection: a session on one of the chat server's access points (0 lets the engine
 * choose; the choice is kept in the Chat.AccessOverride setting) that carries the facade's
 * requests and the server's pushes as JSON text. The chat server can't be had here, so the
 * session is opened in process on its stand-in (ChatServer).
 */
public class SocketChatEngine {

    private final ChatServer.Listener listener;
    private ChatServer.Connection connection;

    SocketChatEngine(ChatServer.Listener listener) {
        this.listener = listener;
    }

    /** Keeps the chosen access point and reconnects through it. */
    public static void setAccessPoint(int which) {
        Settings.putInt("Chat.AccessOverride", which);
        ChatFacade.getInstance().reconnect();
    }

    synchronized boolean isConnected() {
        return connection != null;
    }

    synchronized void connect() {
        connection = ChatServer.get().connect(Settings.getInt("Chat.AccessOverride", 0), listener);
    }

    synchronized void close() {
        if (connection != null)
            connection.close();
        connection = null;
    }

    JSONObject request(JSONObject request) throws IOException {
        ChatServer.Connection current;
        synchronized (this) {
            current = connection;
        }
        if (current == null)
            throw new IOException("not connected");
        try {
            return new JSONObject(current.request(request.toString()));
        } catch (JSONException e) {
            throw new IOException("bad answer: " + e.getMessage());
        }
    }
}
