/*
 * Stand-in for the Facebook SDK's LoginManager (facebook-login). Facebook can't be had here, so it
 * logs nobody in unless a test's own call sets an account (setAccount).
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static AccessToken account;
    private static String email;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The account the login button logs in, with the e-mail its profile holds; null for none. */
    public static void setAccount(AccessToken token, String profileEmail) {
        account = token;
        email = profileEmail;
    }

    public static AccessToken account() {
        return account;
    }

    public static String email(AccessToken token) {
        return token != null && token == account ? email : null;
    }

    public void logOut() {
    }
}
