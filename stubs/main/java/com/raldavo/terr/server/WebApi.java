/*
 * Stand-in for the maker's web API behind com.raldavo.terr.Api (tracking, preferential servers,
 * white labels, session tokens, push ids, server icons), which can't be had here: it keeps what it
 * is told in memory and answers from that. Api hands it its requests in process, so nothing goes
 * on a network.
 */
package com.raldavo.terr.server;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WebApi {
    private static final WebApi instance = new WebApi();

    /** Tracking events as received: the event name followed by its parameters. */
    public final List<Map<String, String>> events = new ArrayList<>();
    /**
     * White labels (broker server labels) it serves: the brokers whose labels come with the app
     * (res/raw/white_labels.json) and one that joined later (its server is in the engine stand-in's
     * servers.json).
     */
    public final List<String> whiteLabels = new ArrayList<>(Arrays.asList(
            "Acme Markets Ltd.", "Northwind Brokerage", "Contoso Capital", "Fabrikam Securities"));
    /** Preferential servers, campaign and source it answers the install confirmation with. */
    public final List<String> preferentialServers = new ArrayList<>();
    public String campaign = "";
    public String source = "";
    /** Session tokens it issued, by trade server name. */
    public final Map<String, String> sessions = new HashMap<>();
    /** The push id it was last told. */
    public String notificationId;

    public static WebApi get() {
        return instance;
    }

    public synchronized byte[] request(String url, String body) throws IOException {
        URI uri = URI.create(url);
        Map<String, String> params = params(uri.getRawQuery());
        params.putAll(params(body));
        String path = uri.getPath() == null ? "" : uri.getPath();

        try {
            if (path.endsWith("/android/confirm")) {
                JSONObject answer = new JSONObject().put("servers", new JSONArray(preferentialServers));
                if (!campaign.isEmpty()) answer.put("utm_campaign", campaign);
                if (!source.isEmpty()) answer.put("utm_source", source);
                return bytes(answer.toString());
            }
            switch (path) {
                case "/track":
                    events.add(params);
                    return bytes("ok");
                case "/whitelabels":
                    return bytes(new JSONArray(whiteLabels).toString());
                case "/session": {
                    String server = params.get("server");
                    if (server == null) throw new FileNotFoundException(url);
                    if (!sessions.containsKey(server)) sessions.put(server, UUID.randomUUID().toString());
                    return bytes(sessions.get(server));
                }
                case "/notification":
                    notificationId = params.get("uid");
                    return bytes("ok");
                case "/icon": {
                    String server = params.get("server");
                    if (server == null) throw new FileNotFoundException(url);
                    int size = Integer.parseInt(params.containsKey("size") ? params.get("size") : "64");
                    // a plain one-colour icon, its colour taken from the server name
                    Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    icon.eraseColor(0xFF000000 | (server.hashCode() & 0xFFFFFF));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                    return out.toByteArray();
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        throw new FileNotFoundException(url);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (query == null || query.isEmpty()) return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }
}
