/*
 * Runs requests to the web API on one daemon worker thread, trying each entry of servers until one
 * answers. The public static methods build ApiTask subclasses (form-encoded POSTs for tracked
 * events and the push id, a session-token request, a white-label reload) and hand them to queue,
 * which drops a task that reports itself a duplicate of one still queued. A task stays at the head
 * of queue while it runs, so a duplicate of the running task is dropped as well. Failed tasks that
 * are not optional wait in deferred until wakeWorker appends them to queue again. onData and
 * onFinish run on the worker thread.
 */
package com.raldavo.terr;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.raldavo.serformance.network.PreferentialLoader;
import com.raldavo.serformance.network.WhiteLabelsLoader;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.terr.server.WebApi;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Client of the maker's web API. Requests are ApiTasks, run one at a time, in order, on a worker
 * thread. A task that no access point answered waits for wakeWorker unless it is optional; an
 * optional one gets onData(null, 0) instead. Every task ends with onFinish.
 *
 * The web API can't be had here, so requests are handed in process to its stand-in (WebApi).
 */
public class Api {

    /**
     * A request to the web API: getUrl and getBody (null means GET) are asked for each access point
     * tried, onData gets the answer.
     */
    public abstract static class ApiTask {

        /** A queued task for which this returns true makes this one superfluous. */
        public boolean isDuplicate(ApiTask task) {
            // The default keeps every task. queue asks this of each task still in queue, and that
            // includes the running one, because work leaves it at the head until it ends.
            return false;
        }

        /** The answer, or null when the request failed for good. */
        public abstract void onData(InputStream data, int contentLength);

        /**
         * Runs on the worker after onData. queue also calls it directly for a task dropped as a
         * duplicate, and that task never gets onData. A deferred task gets it only after a later
         * run ends.
         */
        public void onFinish() {
        }

        /**
         * In milliseconds: 15000 is 15 s.
         */
        public int getConnectTimeout() {
            return 15000;
        }

        public int getReadTimeout() {
            return 15000;
        }

        /**
         * Asked again for each access point tried, so the body is built when the request goes out,
         * not when the task is queued.
         */
        public String getBody(Api api, ServerEntry entry) {
            return null;
        }

        /**
         * A task that returns true must accept a null stream in onData, because work hands it one
         * after a failure instead of deferring it.
         */
        public boolean isOptional() {
            return false;
        }

        /**
         * A null URL skips that access point. When every entry is skipped, the task counts as
         * failed.
         */
        public abstract String getUrl(ServerEntry entry);
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long WHITE_LABELS_MAX_AGE = 24L * 60 * 60 * 1000;

    /**
     * Built eagerly, so every static method shares one queue, one deferred list and one worker.
     */
    private static final Api instance = new Api();

    /**
     * Holds the tasks waiting to run and the one running. It is also the lock that guards deferred
     * and worker.
     */
    private final List<ServerEntry> servers = new ArrayList<>();
    private final LinkedList<ApiTask> queue = new LinkedList<>();
    private final LinkedList<ApiTask> deferred = new LinkedList<>();
    private Thread worker;

    private Api() {
        // A single entry with an empty base, so URLs built as entry.base + path are bare paths
        // such as /track, and work makes one attempt per task.
        servers.add(new ServerEntry(""));
    }

    private static void queue(ApiTask task) {
        // Everything below runs under the queue lock, which is the same lock work holds when it
        // takes and removes tasks.
        synchronized (instance.queue) {
            for (ApiTask queued : instance.queue) {
                // Compared only with tasks still in queue, not with deferred ones.
                if (task.isDuplicate(queued)) {
                    task.onFinish();
                    return;
                }
            }
            instance.queue.add(task);
            // Wakes the worker if it is waiting in work on an empty queue.
            instance.queue.notifyAll();

            // The thread is started lazily by the first task and then reused for all later ones.
            if (instance.worker == null) {
                instance.worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        instance.work();
                    }
                }, "Api");
                // A daemon thread, so it does not keep the process alive.
                instance.worker.setDaemon(true);
                instance.worker.start();
            }
        }
    }

    private void work() {
        while (true) {
            ApiTask task;
            synchronized (queue) {
                // Loops around wait so that a wake-up with nothing queued goes back to waiting.
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop and the thread.
                        return;
                    }
                }
                // getFirst, not removeFirst: the task stays queued while it runs so queue can
                // still see it for duplicate checks.
                task = queue.getFirst();
            }

            boolean done = false;
            for (ServerEntry entry : servers) {
                String url = task.getUrl(entry);
                if (url == null)
                    continue;
                try {
                    // The request runs outside the lock, so queue and wakeWorker are not held up
                    // by a slow answer.
                    byte[] answer = WebApi.get().request(url, task.getBody(this, entry));
                    task.onData(new ByteArrayInputStream(answer), answer.length);
                    done = true;
                    break;
                } catch (IOException e) {
                    // Only an IOException moves on to the next access point; done stays false if
                    // none answers.
                    Journal.add("Api", "request failed: " + e.getMessage());
                }
            }

            synchronized (queue) {
                queue.remove(task);
                // A failed required task goes to deferred. The continue skips onData and onFinish
                // until a later run succeeds.
                if (!done && !task.isOptional()) {
                    deferred.add(task);
                    continue;
                }
            }
            if (!done)
                task.onData(null, 0);
            task.onFinish();
        }
    }

    /** Runs again the tasks that failed. */
    public static void wakeWorker() {
        synchronized (instance.queue) {
            // Deferred tasks go after whatever is already pending and are not checked for
            // duplicates.
            instance.queue.addAll(instance.deferred);
            instance.deferred.clear();
            instance.queue.notifyAll();
        }
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty value. URLEncoder turns spaces into '+', so "review store" is
            // sent as "review+store".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KiB at a time until read returns -1 at the end of the stream.
        for (int n; (n = data.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A POST whose answer is only acknowledged. */
    private static class PostTask extends ApiTask {
        private final String path;
        private final String body;

        /**
         * Not optional, so a POST that fails waits in deferred for wakeWorker.
         */
        PostTask(String path, String body) {
            this.path = path;
            this.body = body;
        }

        /**
         * The answer is not read; onData also gets null here only if the task were optional.
         */
        @Override
        public void onData(InputStream data, int contentLength) {
        }

        @Override
        public String getBody(Api api, ServerEntry entry) {
            return body;
        }

        @Override
        public String getUrl(ServerEntry entry) {
            return entry.base + path;
        }
    }

    private static void track(String event, String... params) {
        // track("review store", "duration", "5") builds "event=review+store&duration=5".
        StringBuilder body = new StringBuilder("event=").append(encode(event));
        // Takes params as name, value pairs and ignores an odd trailing element. Names are
        // appended as they are, and only values are encoded.
        for (int i = 0; i + 1 < params.length; i += 2)
            body.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        queue(new PostTask("/track", body.toString()));
    }

    public static void trackCommunityClick() {
        track("community click");
    }

    public static void trackMarketClick() {
        track("market click");
    }

    public static void trackOpenTradays() {
        track("calendar open");
    }

    public static void trackInstallTradays() {
        track("calendar install");
    }

    public static void sendEvent(String action, String label) {
        track(action, "label", label);
    }

    public static void trackChatRead() {
        track("chat read");
    }

    public static void trackCommunityRegister() {
        track("community register");
    }

    public static void trackCommunityRegisterFacebook() {
        track("community register facebook");
    }

    public static void trackCommunityRegisterGoogle() {
        track("community register google");
    }

    public static void trackCommunityLogin() {
        track("community login");
    }

    public static void trackReviewAppStore(long duration, int count, long updateTime) {
        track("review store", "duration", String.valueOf(duration), "count", String.valueOf(count), "update", String.valueOf(updateTime));
    }

    public static void trackReviewTechsupport(long duration, int count, long updateTime) {
        track("review support", "duration", String.valueOf(duration), "count", String.valueOf(count), "update", String.valueOf(updateTime));
    }

    public static void trackReviewReject(long duration, int count, long updateTime) {
        track("review reject", "duration", String.valueOf(duration), "count", String.valueOf(count), "update", String.valueOf(updateTime));
    }

    public static void trackOtpLink() {
        track("otp link");
    }

    public static void trackOtpUnlink() {
        track("otp unlink");
    }

    public static void trackAccountAdd() {
        track("account add");
    }

    public static void trackAccountDelete() {
        track("account delete");
    }

    public static void onChatLogout() {
        track("community logout");
    }

    public static void onRegistrationStarted() {
        track("community registration start");
    }

    public static void onAccountAllocated() {
        track("demo account allocated");
    }

    /**
     * The first start asks the web API for the preferential servers of this install.
     */
    public static void onTerminalConnected() {
        // Queues a load only when none has completed and none is running.
        if (!PreferentialLoader.isLoaded() && !PreferentialLoader.isActive())
            queue(new PreferentialLoader());
    }

    /** Reports the campaign the install came from and the first server it was offered. */
    public static void onPreferentialResult(String source, String campaign, List<String> servers) {
        // An empty or null server list is reported as an empty server value.
        track("install", "source", source, "campaign", campaign,
                "server", servers == null || servers.isEmpty() ? "" : servers.get(0));
    }

    /** Asks the web API for a session token for the trade server just connected to. */
    public static void setSessionToken(final String serverName) {
        queue(new ApiTask() {
            @Override
            public void onData(InputStream data, int contentLength) {
                try {
                    // Null when the request failed, since this task is optional; the stored token
                    // is then left as it was.
                    if (data != null)
                        Settings.putString("Api.SessionToken", new String(readAll(data), "UTF-8"));
                } catch (IOException e) {
                    Journal.add("Api", "session token unreadable");
                }
            }

            @Override
            public String getBody(Api api, ServerEntry entry) {
                // Reads the push id when the request goes out, so an id stored by
                // updateNotificationId in the meantime is used.
                return "server=" + encode(serverName) + "&uid=" + encode(Settings.getString("Api.NotificationId", ""));
            }

            @Override
            public boolean isOptional() {
                return true;
            }

            @Override
            public String getUrl(ServerEntry entry) {
                return entry.base + "/session";
            }
        });
    }

    /** Tells the web API the push id this install was bound to. */
    public static void updateNotificationId(int provider, String uid) {
        // Stored before queueing so that a later session request sends the same id.
        Settings.putString("Api.NotificationId", uid);
        queue(new PostTask("/notification", "provider=" + provider + "&uid=" + encode(uid)));
    }

    private static class WhiteLabelsTask extends ApiTask {
        private final boolean force;
        private final boolean second;
        private final boolean third;

        WhiteLabelsTask(boolean force, boolean second, boolean third) {
            this.force = force;
            this.second = second;
            this.third = third;
        }

        @Override
        public boolean isDuplicate(ApiTask task) {
            // Any queued white-label load makes this one superfluous, whatever its flags.
            return task instanceof WhiteLabelsTask;
        }

        @Override
        public void onData(InputStream data, int contentLength) {
            // The optional task failed; the stored time stays old, so the next refresh tries
            // again.
            if (data == null)
                return;
            try {
                String labels = new String(readAll(data), "UTF-8");
                // The servers base gets them as it gets the bundled ones.
                new WhiteLabelsLoader(force, second, third).handOn(labels);
                // Stamped only after handOn returns, so an answer it rejects with JSONException
                // leaves the old time and the next refresh retries.
                Settings.putLong("Api.WhiteLabelsTime", System.currentTimeMillis());
                // The whole answer is kept as text, so only a changed answer publishes the event.
                if (!labels.equals(Settings.getString("Api.WhiteLabels", null))) {
                    Settings.putString("Api.WhiteLabels", labels);
                    Publisher.publish(32760);
                }
            } catch (IOException | JSONException e) {
                Journal.add("Api", "white labels unreadable");
            }
        }

        @Override
        public boolean isOptional() {
            return true;
        }

        @Override
        public String getUrl(ServerEntry entry) {
            // The booleans go into the query as "true" or "false".
            return entry.base + "/whitelabels?force=" + force + "&b=" + second + "&c=" + third;
        }
    }

    /**
     * Loads the white labels (broker server labels) again when forced or when the stored ones are
     * older than a day and hands them to the servers base; a change is published as event 32760.
     */
    public static void refreshWhiteLabels(boolean force, boolean second, boolean third) {
        // Before the first load the stored time is 0, so age is the current time and far exceeds a
        // day.
        long age = System.currentTimeMillis() - Settings.getLong("Api.WhiteLabelsTime", 0);
        if (force || age > WHITE_LABELS_MAX_AGE)
            queue(new WhiteLabelsTask(force, second, third));
    }

    /** Returns true when the white labels were older than maxAge ms and a reload was queued. */
    public static boolean refreshIfStale(int maxAge) {
        // maxAge is in milliseconds; an int allows at most 2,147,483,647 ms, about 24.8 days.
        if (System.currentTimeMillis() - Settings.getLong("Api.WhiteLabelsTime", 0) <= maxAge)
            return false;
        // force is true, so refreshWhiteLabels queues the load without checking the age again.
        refreshWhiteLabels(true, false, false);
        return true;
    }

    public static void setServerIcon(ImageView view, ServerRecord server, boolean large) {
        ServerIcons.setServerIcon(view, server, large);
    }

    public static Bitmap getServerIcon(ServerRecord server, boolean large) {
        return ServerIcons.getIcon(server, large);
    }

    /**
     * Lets other classes of this package queue their own tasks.
     */
    static void load(ApiTask task) {
        queue(task);
    }
}
