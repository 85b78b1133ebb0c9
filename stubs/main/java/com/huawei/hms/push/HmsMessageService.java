/*
 * Stand-in for Huawei HMS Push's service base (hms push), a push service that can't be had here: a
 * plain Service whose callbacks the app overrides. Nothing calls them but a test's own call.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
