/*
 * Stand-in for the Facebook SDK's CallbackManager (facebook-core): a plain stand-in. Facebook's
 * login can't be had, so no activity result ever carries a login.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
