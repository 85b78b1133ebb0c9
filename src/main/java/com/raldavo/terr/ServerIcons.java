/*
 * Caches broker server icons per server name and size, fetched through Api, and fills views that
 * were shown before their icon arrived. setServerIcon asks getIcon. On a miss it shows the default
 * drawable and records the view in waiting, while getIcon queues one load. The load callback
 * caches the decoded bitmap and posts showLoaded to the main thread, which sets the bitmap on each
 * view still waiting for that key. The icons map's lock guards icons, loading and waiting
 * together.
 */
package com.raldavo.terr;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.types.ServerRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Broker server icons, loaded from the web API once and kept in memory. A view shown before its
 * icon arrived gets the default icon and is updated when it comes.
 */
public class ServerIcons {

    /**
     * Keyed by server name plus #L or #S, so a server's large and small icons are cached
     * separately; server Alpha large is Alpha#L.
     */
    private static final Map<String, Bitmap> icons = new HashMap<>();
    private static final Set<String> loading = new HashSet<>();
    /**
     * Weak keys let views that are no longer referenced drop out. Each view holds only the key it
     * was last asked for, so a reused view is not given an earlier server's icon.
     */
    private static final WeakHashMap<ImageView, String> waiting = new WeakHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static String key(ServerRecord server, boolean large) {
        return server.name + (large ? "#L" : "#S");
    }

    public static void setServerIcon(ImageView view, ServerRecord server, boolean large) {
        if (view == null)
            return;

        Bitmap icon = getIcon(server, large);
        synchronized (icons) {
            // A view gets a loaded icon only while this key is its latest request. Showing a
            // cached icon, or a null server, clears any earlier wait.
            if (icon == null && server != null)
                waiting.put(view, key(server, large));
            else
                waiting.remove(view);
        }

        if (icon != null)
            view.setImageBitmap(icon);
        else
            view.setImageResource(R.drawable.ic_server_default);
    }

    /** The icon if loaded; otherwise null, and its load is queued. */
    static Bitmap getIcon(ServerRecord server, boolean large) {
        if (server == null || server.name == null)
            return null;

        final String key = key(server, large);
        synchronized (icons) {
            // loading.add fails while a load for the key is running, so repeated requests start no
            // second download and return null.
            if (icons.containsKey(key) || !loading.add(key))
                return icons.get(key);
        }

        // The pixel size is 48 or 32 density-independent units times the screen density; 48 at
        // density 2.0 asks for 96.
        final int size = (int) ((large ? 48 : 32) * Resources.getSystem().getDisplayMetrics().density);
        final String name = server.name;
        Api.load(new Api.ApiTask() {
            @Override
            public void onData(InputStream data, int contentLength) {
                Bitmap icon = null;
                try {
                    if (data != null) {
                        byte[] bytes = Api.readAll(data);
                        icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } catch (IOException ignored) {
                }

                final Bitmap loaded = icon;
                synchronized (icons) {
                    // The key leaves loading on failure too, so a later request can try again.
                    // Only a decoded bitmap is cached.
                    loading.remove(key);
                    if (loaded != null)
                        icons.put(key, loaded);
                }
                if (loaded != null)
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoaded(key, loaded);
                        }
                    });
            }

            @Override
            public boolean isOptional() {
                return true;
            }

            @Override
            public String getUrl(ServerEntry entry) {
                try {
                    // The server name is URL-encoded. A null URL comes back only if UTF-8 is
                    // unsupported.
                    return entry.base + "/icon?server=" + URLEncoder.encode(name, "UTF-8") + "&size=" + size;
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        });
        return null;
    }

    private static void showLoaded(String key, Bitmap icon) {
        synchronized (icons) {
            // Iterates over a copy so that entries can be removed from waiting inside the loop.
            for (Map.Entry<ImageView, String> entry : new HashMap<>(waiting).entrySet()) {
                if (key.equals(entry.getValue())) {
                    entry.getKey().setImageBitmap(icon);
                    waiting.remove(entry.getKey());
                }
            }
        }
    }
}
