package com.raldavo.serformance.tools;

import android.content.Context;

/**
 * Values the app's web requests keep between runs, in their own preferences file.
 */
public class AppStorage {
    private static final String FILE = "app_storage";

    /**
     * A null cookie removes the stored one.
     */
    public static void saveCookie(Context context, String cookie) {
        if (context == null)
            return;
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("cookie", cookie).apply();
    }

    public static void reset(Context context) {
        if (context == null)
            return;
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
