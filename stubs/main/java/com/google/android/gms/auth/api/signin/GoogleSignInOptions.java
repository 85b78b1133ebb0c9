/*
 * Stand-in for Google Sign-In's options (play-services-auth), under the one-letter names the app's
 * code calls: p is the default sign-in, a its builder (d = request id token, b = request email,
 * a = build). Plain stand-in: it only keeps what was asked for.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions p = new GoogleSignInOptions(null, false);

    final String clientId;
    final boolean email;

    GoogleSignInOptions(String clientId, boolean email) {
        this.clientId = clientId;
        this.email = email;
    }

    public static class a {
        private String clientId;
        private boolean email;

        public a(GoogleSignInOptions options) {
            clientId = options.clientId;
            email = options.email;
        }

        public a d(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public a b() {
            email = true;
            return this;
        }

        public GoogleSignInOptions a() {
            return new GoogleSignInOptions(clientId, email);
        }
    }
}
