/*
 * Sends log lines from static helpers to one native-backed instance. start() creates that instance
 * and points it at the external-storage log folder, and shutdown() clears it. Each static entry
 * point reads the shared instance once and returns quietly while it is null, so logging before
 * start() or after shutdown() is dropped. Each native call swallows UnsatisfiedLinkError. debug()
 * also records that failure in nativeMissing and skips all later debug calls.
 */
package com.raldavo.serformance.tools;

import android.os.Build;
import android.os.Environment;

public class Journal {
    private static Journal   instance;
    /**
     * Set the first time debug() hits a missing native method and never reset, so debug output
     * stays off for the rest of the process.
     */
    private static boolean   nativeMissing;
    private static final Object lock = new Object();

    public static void add(String tag, String message) {
        // Copying the static field into a local means a shutdown() that nulls it between the check
        // and the call cannot cause a null dereference here.
        Journal journal = instance;
        if (journal == null)
            return;

        try {
            journal.internalAdd(tag, message);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public static void addFormatted(String tag, String format, Object... args) {
        Journal journal = instance;
        if (journal == null)
            return;

        try {
            journal.internalAdd(tag, String.format(format, args));
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public static void close() {
        Journal journal = instance;
        if (journal == null)
            return;

        try {
            journal.internalClose();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public static void debug(String format, Object... args) {
        Journal journal = instance;
        if (journal == null || nativeMissing)
            return;

        try {
            journal.internalDebug(String.format(format, args));
        } catch (UnsatisfiedLinkError e) {
            nativeMissing = true;
        }
    }

    public static void flush() {
        Journal journal = instance;
        if (journal == null)
            return;

        try {
            journal.internalFlush();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * Appends a fixed app-specific suffix to the external storage root, so the folder sits under
     * that root's Android/data tree.
     */
    public static String getLogDirectory() {
        return new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                .append("/Android/data/com.raldavo.serformance/files/logs").toString();
    }

    private native void internalClose();

    private native void initialize(String folder);

    private native void internalAdd(String tag, String message);

    private native void internalDebug(String message);

    private native void internalFlush();

    public static void start() {
        // The lock covers only creating and initializing the instance. The header lines below go
        // through add(), which already sees the new instance.
        synchronized (lock) {
            instance = new Journal();
            instance.initialize(getLogDirectory());
        }
        add("Startup", "MetaTrader 4 for Android");
        add("Startup", "Copyright 2001-2020, Acme Widgets Inc.");
        add("Startup", "");
        // Joins brand, device, display build id, release, codename and SDK level, with no space
        // before "SDK", e.g. "... 11(REL) 30SDK".
        add("Startup", "Device: "+Build.BRAND+" "+Build.DEVICE+" (" +Build.DISPLAY+ ") " + Build.VERSION.RELEASE +
                "(" + Build.VERSION.CODENAME + ") " + Build.VERSION.SDK_INT + "SDK");
        add("Startup", "Kernel: "+System.getProperty("os.version"));

    }

    public static void shutdown() {
        Journal journal = instance;
        if (journal == null)
            return;

        try {
            journal.internalShutdown();
            // The instance is cleared only when the native shutdown returns normally. If it throws
            // UnsatisfiedLinkError, the instance stays set and logging continues.
            instance = null;
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    private native void internalShutdown();
}
