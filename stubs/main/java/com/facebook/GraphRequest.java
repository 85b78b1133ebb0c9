/*
 * Stand-in for the Facebook SDK's GraphRequest (facebook-core). The Graph API can't be had here: a
 * "me" request answers the profile of the account a test's own call set (LoginManager.setAccount),
 * and fails for any other token.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphRequest executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String email = LoginManager.email(token);
                if (email == null) {
                    callback.onCompleted(null, new GraphResponse(new FacebookException("Graph API unavailable")));
                    return;
                }
                try {
                    callback.onCompleted(new JSONObject().put("id", token.getUserId()).put("email", email), new GraphResponse(null));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return this;
    }
}
