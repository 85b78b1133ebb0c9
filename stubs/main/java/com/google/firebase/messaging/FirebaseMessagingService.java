/*
 * Stand-in for Firebase Cloud Messaging's service base (firebase-messaging), a push service that
 * can't be had here: a plain Service whose callbacks the app overrides. Nothing calls them but a
 * test's own call.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
