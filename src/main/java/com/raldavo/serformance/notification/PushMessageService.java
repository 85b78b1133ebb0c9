package com.raldavo.serformance.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.raldavo.serformance.network.BindRequest;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.PushMessage;
import com.raldavo.terr.NotificationsBase;

/**
 * Handles what the push providers deliver. A token ("registration_id") is stored and bound to a
 * push ID through BindRequest; a message ("category" as "Prefix:sender", "message", and optional
 * "id", "time" in ms, "ref_id", "seller_id", "by", "sender_name") is stored in NotificationsBase
 * (which announces it with event 4000) and notified.
 */
public class PushMessageService
{
    private static long getLong(Bundle data, String key, long def)
    {
        String value = data.getString(key);
        if(TextUtils.isEmpty(value)) return def;
        try { return Long.parseLong(value.trim()); }
        catch(NumberFormatException e) { return def; }
    }

    private static PushMessage toMessage(Bundle data)
    {
        String payload = data.getString("message");
        if(TextUtils.isEmpty(payload)) return null;

        String category = data.getString("category");
        long now = System.currentTimeMillis();
        return new PushMessage(getLong(data, "id", now),
                               TextUtils.isEmpty(category) ? "" : category,
                               payload,
                               getLong(data, "time", now),
                               true,
                               getLong(data, "ref_id", 0),
                               getLong(data, "seller_id", 0),
                               data.getString("by"),
                               data.getString("sender_name"));
    }

    public static void onMessage(Context context, Bundle data)
    {
        PushMessage message = data == null ? null : toMessage(data);
        if(message == null) return;

        Journal.add("Push", "message received from " + message.by);
        NotificationsBase.getInstance().add(message);
        NotificationHelper.show(context, message);
    }

    /**
     * The binding talks to the network, so it runs on its own thread.
     */
    public static void onToken(final Context context, Bundle data)
    {
        String token = data == null ? null : data.getString("registration_id");
        if(context == null || TextUtils.isEmpty(token)) return;

        Settings.setApiKey(token, HmsDeviceId.isHmsActive(context));
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable()
        {
            @Override
            public void run() { new BindRequest(appContext).bind(); }
        }, "PushBind").start();
    }

    /**
     * Returns false for a bundle that is neither a token nor a message.
     */
    public static boolean handle(Bundle data, Context context)
    {
        if(data == null || context == null) return false;

        if(data.containsKey("registration_id")) onToken(context, data);
        else if(data.containsKey("message")) onMessage(context, data);
        else return false;
        return true;
    }

    public static void start(Context context, Intent intent)
    {
        if(intent != null) handle(intent.getExtras(), context);
    }
}
