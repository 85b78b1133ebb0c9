/*
 * Stand-in for Google Play services' ApiException (a checked exception), under the one-letter name
 * the app's code calls it by. a() is its status code.
 */
package com.google.android.gms.common.api;

public class b extends Exception {
    private final int statusCode;

    public b(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int a() {
        return statusCode;
    }
}
