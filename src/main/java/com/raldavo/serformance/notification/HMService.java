/*
 * Receives HMS push messages and token refreshes and passes them to PushMessageService, acting
 * only while HMS is active, the reverse of the Firebase receiver. Messages become a Bundle with
 * the sender under "from" plus all data entries; tokens go under "registration_id" through the
 * public sendTokenToService, which other code can also call directly.
 */
package com.raldavo.serformance.notification;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

public class HMService extends HmsMessageService
{
    private Bundle toBundle(RemoteMessage message)
    {
        Bundle b = new Bundle();
        b.putString("from", message.getFrom());
        for(Map.Entry<String, String> item : message.getDataOfMap().entrySet()) {b.putString(item.getKey(), item.getValue());}
        return b;
    }

    public static void sendTokenToService(Context context, String token)
    {
        Bundle b = new Bundle();
        b.putString("registration_id", token);
        PushMessageService.onToken(context, b);
    }

    @Override public void onCreate() { super.onCreate(); }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        final Context ctx = getApplicationContext();
        if(!HmsDeviceId.isHmsActive(ctx)) return;
        PushMessageService.onMessage(ctx, toBundle(message));
    }

    @Override
    public void onNewToken(String token)
    {
        final Context ctx = getApplicationContext();
        if(!HmsDeviceId.isHmsActive(ctx)) return;
        sendTokenToService(ctx, token);
    }
}
