/*
 * Stand-in for the Facebook SDK's access token (facebook-core). Facebook can't be had here.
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

    public Set<String> getDeclinedPermissions() {
        return declined;
    }

    public String getUserId() {
        return userId;
    }
}
