/*
 * Forwards each received broadcast intent to push handling, by job or by direct service start.
 */
package com.raldavo.serformance.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PushEventReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // From API 24 the intent is scheduled as a job; older versions start PushMessageService
        // directly.
        if(Build.VERSION.SDK_INT >= 24) PushJobService.schedule(context, intent);
        else PushMessageService.start(context, intent);
    }
}
