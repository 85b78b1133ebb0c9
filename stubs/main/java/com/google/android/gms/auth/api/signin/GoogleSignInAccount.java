/*
 * Stand-in for Google Sign-In's account (play-services-auth), under the one-letter names the app's
 * code calls: F = id token, E = display name, B = email. Made only by a test's own call.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;
    private final String displayName;
    private final String email;

    public GoogleSignInAccount(String idToken, String displayName, String email) {
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
    }

    public String F() {
        return idToken;
    }

    public String E() {
        return displayName;
    }

    public String B() {
        return email;
    }
}
