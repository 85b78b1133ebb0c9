package com.raldavo.serformance.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class Browser {
    /**
     * Opens the url in whatever app views it; without such an app the call is only logged.
     */
    public static void openUrl(Activity activity, String url) {
        if (activity == null || url == null)
            return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Journal.add("Browser", "no activity to open " + url);
        }
    }
}
