package com.raldavo.serformance.notification;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells which push provider the device uses: Huawei Mobile Services where they are installed and
 * Google Play services are not, Firebase otherwise.
 */
public class HmsDeviceId
{
    private static boolean isInstalled(Context context, String packageName)
    {
        try
        {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e) { return false; }
    }

    public static boolean isHmsActive(Context context)
    {
        if(context == null) return false;
        return isInstalled(context, "com.huawei.hwid") && !isInstalled(context, "com.google.android.gms");
    }
}
