/*
 * Stand-in for Google Sign-In's client GoogleSignInClient (play-services-auth). Plain stand-in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /**
     * Unlike the real client's sign-out, this leaves the account set through
     * GoogleSignIn.setAccount signed in.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
