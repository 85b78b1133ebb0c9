/*
 * Stand-in for the Facebook SDK's login button (facebook-login): a plain button that keeps what the
 * app sets on it. Facebook's login can't be had, so a click logs in only the account a test's own
 * call set (LoginManager.setAccount), and is cancelled otherwise.
 */
package com.facebook.login.widget;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continue with Facebook");
    }

    public void setPermissions(List<String> permissions) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (callback != null && LoginManager.account() != null)
            callback.onSuccess(new LoginResult(LoginManager.account()));
        else if (callback != null)
            callback.onCancel();
        return handled;
    }
}
