/*
 * Connects a Facebook LoginButton to a listener that receives a derived email key, the email and
 * the Facebook user id. bindButton styles the button, asks for the email and public_profile
 * permissions, and registers a token callback with a new CallbackManager. The host must pass its
 * activity results through forwardActivityResult so the SDK can deliver the login result. A usable
 * token starts an asynchronous Graph "me" request, and its email reaches the listener. Every stage
 * checks loginPending, which only startLogin sets and which stopLogin, cancel, error, a declined
 * email permission or a failed Graph request clear, so results outside that window are dropped.
 */
package com.raldavo.serformance.ui.chat;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.raldavo.serformance.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookLoginHelper {
    private final Fragment fragment;
    private String email;
    private String emailKey;
    /**
     * Gate read by the token callback and by both stages of the profile fetch; only startLogin
     * sets it, so nothing reaches the listener until startLogin has been called.
     */
    private boolean loginPending = false;

    private CallbackManager callbackManager;
    private LoginButton loginButton;
    private LoginCallback loginListener;
    private FacebookCallback<LoginResult> tokenCallback;

    @SuppressWarnings("WeakerAccess")
    public static interface LoginCallback {
        public void onLogin(String emailKey, String email, String fbid);
    }

    public FacebookLoginHelper(Fragment fragment, LoginCallback listener) {
        this.fragment = fragment;
        this.loginListener = listener;
    }

    public static String emailToKey(String email) {
        if (email == null)
            return null;

        int atPos = 0;
        for (int i = email.length()-1; i >= 0; i--) {
            if (email.charAt(i) == '.') {
                atPos = i;
                break;
            }
        }

        String key = email.substring(0, atPos);

        return key.replace(".", "-").replace("@", "-");
    }

    private FacebookCallback<LoginResult> createTokenCallback() {
        return tokenCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A result arriving while no login is pending, such as after stopLogin, is
                // ignored.
                if (!loginPending)
                    return;

                AccessToken accessToken = loginResult.getAccessToken();
                // A null token ends here without clearing loginPending.
                if (accessToken != null) {
                    // a token that declined the "email" permission aborts the login here
                    for (String permission : accessToken.getDeclinedPermissions()) {
                        if (permission.equals("email")) {
                            abortLogin();
                            return;
                        }
                    }

                    fetchProfile(accessToken);
                }
            }

            @Override
            public void onCancel() {
                loginPending = false;
            }

            @Override
            public void onError(FacebookException error) {
                loginPending = false;
            }
        };
    }

    private void abortLogin() {
        loginPending = false;
    }

    private void fetchProfile(AccessToken token) {
        if (!loginPending)
            return;

        final String fbId = token.getUserId();
        final GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                // The Graph request completes asynchronously, so stopLogin may have run in the
                // meantime; checking again keeps a stale response from reaching the listener.
                if (!loginPending)
                    return;

                if (response.getError() != null) {
                    loginPending = false;
                    return;
                }

                // loginPending stays true after a success, so a later token result would fetch and
                // notify again unless stopLogin is called.
                email = jsonObject.optString("email");
                emailKey = emailToKey(email);
                loginListener.onLogin(emailKey, email, fbId);
            }
        });

        Bundle parameters = new Bundle();
        // Limits the me request to the id, name and email fields; the fbId passed to the listener
        // comes from the token, not from this response.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public static void logOut() {
        LoginManager.getInstance().logOut();
    }

    private void styleLoginButton(LoginButton loginButton) {
        // Tints every non-null compound drawable and the text with the same resource color, over a
        // white background.
        int color = loginButton.getResources().getColor(R.color.mql_fb_login_button_text_color);

        for(Drawable drawable : loginButton.getCompoundDrawables()) {
            if (drawable != null)
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        loginButton.setBackgroundColor(Color.WHITE);
        loginButton.setTextColor(color);
    }

    /**
     * Must run before any login result is forwarded, because it creates the CallbackManager that
     * forwardActivityResult feeds; results forwarded earlier are dropped. Calling it again
     * replaces both the manager and the token callback.
     */
    public void bindButton(LoginButton loginButton) {
        this.loginButton = loginButton;

        styleLoginButton(loginButton);

        List<String> permissions = Arrays.asList("email", "public_profile");
        loginButton.setPermissions(permissions);
        loginButton.setFragment(fragment);
        callbackManager = CallbackManager.Factory.create();

        loginButton.registerCallback(callbackManager, createTokenCallback());
    }

    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void stopLogin() {
        loginPending = false;
    }

    /**
     * Call this before the user taps the button, so that the resulting token is processed.
     */
    public void startLogin() {
        loginPending = true;
    }
}
