package com.raldavo.serformance.tools;

import android.app.Activity;
import android.content.pm.PackageManager;

public class Permissions {
    /**
     * Returns true when the permission is already granted. Otherwise asks for it and returns false;
     * the answer reaches BaseActivity.onRequestPermissionsResult with requestCode.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        activity.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }
}
