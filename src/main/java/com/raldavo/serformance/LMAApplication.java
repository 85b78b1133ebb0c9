package com.raldavo.serformance;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.tools.ExceptionHandler;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.Settings;

/**
 * The application: prepares settings, display metrics, the event publisher, the crash handler,
 * the native library and the journal before any activity starts.
 */
public class LMAApplication extends Application {

    private static Context appContext;
    private static volatile boolean nativeLoaded = false;

    public static Context getContext() {
        return appContext;
    }

    public static boolean getNativeLoaded() {
        return nativeLoaded;
    }

    /**
     * Loads the trading core once. A failure leaves getNativeLoaded() false, so the activities
     * show the "device not supported" screen.
     */
    public static synchronized void loadNativeLibrary() {
        if (nativeLoaded)
            return;
        try {
            System.loadLibrary("terminal");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            nativeLoaded = false;
        }
    }

    /**
     * Starts the app again in a new process, so settings read at start-up (the tablet mode) take
     * effect everywhere.
     */
    public static void restart(Activity activity) {
        if (activity == null)
            return;

        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            PendingIntent pending = PendingIntent.getActivity(activity, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
        }
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Settings first: DisplayUtils reads the stored tablet mode, and MainScreen reads
        // DisplayUtils when its constants are built.
        Settings.init(this);
        DisplayUtils.init(this);
        Publisher.initialize();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        loadNativeLibrary();
        // The journal is written by the native core.
        if (nativeLoaded)
            Journal.start();
    }
}
