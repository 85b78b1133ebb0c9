/*
 * Receives Firebase data messages and token refreshes and passes them to PushMessageService as
 * Bundles, but only while HMS is not active, so Firebase and HMS never both feed it. Messages
 * carry the sender under "from" plus every data entry; tokens go under "registration_id".
 */
package com.raldavo.serformance.notification;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Messaging receiver
 */

public class FCMService extends FirebaseMessagingService
{
    private Bundle toBundle(RemoteMessage message)
    {
        Bundle result = new Bundle();
        result.putString("from", message.getFrom());
        // Data entries are copied after "from", so a data key named "from" replaces the sender.
        for(Map.Entry<String, String> item : message.getData().entrySet())
        result.putString(item.getKey(), item.getValue());
        return result;
    }

    private Bundle tokenBundle(String token)
    {
        Bundle result = new Bundle();
        result.putString("registration_id", token);
        return result;
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        final Context ctx = getApplicationContext();

        if(HmsDeviceId.isHmsActive(ctx)) return;
        PushMessageService.onMessage(ctx, toBundle(message));
    }

    @Override
    public void onNewToken(String token)
    {
        final Context ctx = getApplicationContext();

        if(HmsDeviceId.isHmsActive(ctx)) return;
        PushMessageService.onToken(ctx, tokenBundle(token));
    }

}
