/*
 * Stand-in for the push bind server that network/BindRequest sends the push token to, which can't
 * be had here: a small HTTP server on this machine (127.0.0.1, a free port) that gives each device
 * id one push id and answers "uid=<id>", as the real one does. start() points the app's
 * "Push.BindServer" setting at it.
 */
package com.raldavo.terr.server;

import com.raldavo.serformance.tools.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PushBindServer {
    private static HttpServer server;
    /** Push ids by device id, and the last token each device bound. */
    public static final Map<String, String> uids = new HashMap<>();
    public static final Map<String, String> tokens = new HashMap<>();

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Settings.putString("Push.BindServer", base);
        return base;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String hid = params.get("hid");
        String body;
        int status = 200;
        if (!path.matches("/(gcm|hms)/bind/[^/]+") || hid == null || params.get("token") == null) {
            status = 400;
            body = "bad request";
        } else {
            synchronized (PushBindServer.class) {
                if (!uids.containsKey(hid)) uids.put(hid, Long.toHexString(hid.hashCode() & 0xFFFFFFFFL).toUpperCase());
                tokens.put(hid, params.get("token"));
                body = "uid=" + uids.get(hid);
            }
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
