/*
 * Stand-in for the Facebook SDK's GraphResponse (facebook-core): its error is non-null when the
 * request failed.
 */
package com.facebook;

public class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
