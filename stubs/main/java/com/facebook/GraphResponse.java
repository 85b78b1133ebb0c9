/*
 * Stand-in for the Facebook SDK's GraphResponse (facebook-core), under the one-letter name the app's
 * code calls: g = the error, non-null when the request failed.
 */
package com.facebook;

public class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException g() {
        return error;
    }
}
