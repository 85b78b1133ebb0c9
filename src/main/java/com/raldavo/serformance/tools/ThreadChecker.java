package com.raldavo.serformance.tools;

import android.os.Looper;

public class ThreadChecker {
    /**
     * Throws IllegalStateException when called off the main thread.
     */
    public static void check() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("must be called on the main thread, not on " + Thread.currentThread().getName());
    }
}
