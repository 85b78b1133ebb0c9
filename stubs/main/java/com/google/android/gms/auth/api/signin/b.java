/*
 * Stand-in for Google Sign-In's client GoogleSignInClient (play-services-auth), under the one-letter
 * names the app's code calls: n = signOut, l = getSignInIntent. Plain stand-in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class b {

    public Task<Void> n() {
        return Tasks.forResult(null);
    }

    public Intent l() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
