package com.raldavo.serformance.tools;

/**
 * When to show the quotes screen's "rate the app" card. Its counters live in Settings; times are
 * in seconds. The card shows once the app has been in use for an hour in all, no sooner than three
 * days after install or update, at most three times in a row, and not again in this version once
 * the user asked for support.
 */
public class RateDialog {
    private static final long FIRST_DELAY = 3 * 24 * 3600L;
    private static final long POSTPONE_DELAY = 7 * 24 * 3600L;
    private static final long RATED_DELAY = 365 * 24 * 3600L;
    private static final long MIN_USE = 3600L;
    private static final int MAX_SHOWS = 3;

    private static long sessionStart;
    private static int version;

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public static void startSession(int versionCode, long lastUpdateTime) {
        sessionStart = now();
        version = versionCode;
        if (Settings.getLong("Rate.NextTime", 0) < Math.max(lastUpdateTime / 1000, 0) + FIRST_DELAY)
            Settings.putLong("Rate.NextTime", Math.max(lastUpdateTime / 1000, 0) + FIRST_DELAY);
    }

    public static void endSession() {
        Settings.putLong("Rate.UseTime", useTime());
        sessionStart = 0;
    }

    /**
     * Seconds of use since the counters were last reset, this session's so far included.
     */
    private static long useTime() {
        return getLaterDuration() + (sessionStart == 0 ? 0 : now() - sessionStart);
    }

    public static boolean shouldShowRateDialog() {
        return Settings.getInt("Rate.NeedUpdate", Integer.MIN_VALUE) != version
                && now() >= Settings.getLong("Rate.NextTime", 0)
                && useTime() >= MIN_USE
                && Settings.getInt("Rate.ShowCount", 0) < MAX_SHOWS;
    }

    public static void incrementShowCount() {
        Settings.putInt("Rate.ShowCount", Settings.getInt("Rate.ShowCount", 0) + 1);
    }

    /**
     * Seconds of use before this session since the counters were last reset.
     */
    public static long getLaterDuration() {
        return Settings.getLong("Rate.UseTime", 0);
    }

    public static long getSessionStart() {
        return sessionStart;
    }

    public static int getLaterCount() {
        return Settings.getInt("Rate.LaterCount", 0);
    }

    /**
     * The user asked for support: no card until the app is updated.
     */
    public static void markNeedUpdate() {
        Settings.putInt("Rate.NeedUpdate", version);
    }

    public static void postponeRateDialog() {
        Settings.putInt("Rate.LaterCount", getLaterCount() + 1);
        Settings.putInt("Rate.ShowCount", 0);
        Settings.putLong("Rate.NextTime", now() + POSTPONE_DELAY);
    }

    /**
     * The user went to rate the app: counters start over and the card waits a year.
     */
    public static void resetTimeout() {
        Settings.putLong("Rate.UseTime", 0);
        Settings.putInt("Rate.LaterCount", 0);
        Settings.putInt("Rate.ShowCount", 0);
        Settings.putLong("Rate.NextTime", now() + RATED_DELAY);
        sessionStart = now();
    }
}
