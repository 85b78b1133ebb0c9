/*
 * Stand-in for Google Sign-In's button (play-services-base), a sign-in service that can't be had
 * here: a plain frame holding its caption, so the app's layout and styling code run.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
    public static final int SIZE_WIDE = 1;
    public static final int COLOR_LIGHT = 1;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView caption = new TextView(context);
        caption.setText("Sign in with Google");
        addView(caption, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSize(int size) {
    }

    public void setColorScheme(int scheme) {
    }
}
