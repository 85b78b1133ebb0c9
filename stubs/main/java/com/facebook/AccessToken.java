/*
 * Stand-in for the Facebook SDK's access token (facebook-core), under the one-letter names the
 * app's code calls: i = declined permissions, u = user id. Facebook can't be had here.
 */
package com.facebook;

import java.util.Set;

public class AccessToken {
    private final String userId;
    private final Set<String> declined;

    public AccessToken(String userId, Set<String> declined) {
        this.userId = userId;
        this.declined = declined;
    }

    public Set<String> i() {
        return declined;
    }

    public String u() {
        return userId;
    }
}
