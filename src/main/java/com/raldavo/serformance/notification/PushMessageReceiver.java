/*
 * Hands each received push broadcast to PushJobService from API 24 or to PushMessageService before
 * it, then reports success.
 */
package com.raldavo.serformance.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PushMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(Build.VERSION.SDK_INT >= 24) PushJobService.schedule(context, intent);
        else PushMessageService.start(context, intent);
        // Sets an OK result code with no data or extras for the broadcast's sender.
        setResult(Activity.RESULT_OK, null, null);
    }
}
