/*
 * Stand-in for the Facebook SDK's LoginManager (facebook-login), under the one-letter name the
 * app's code calls: m = logOut. Plain stand-in: nobody is ever logged in.
 */
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void m() {
    }
}
