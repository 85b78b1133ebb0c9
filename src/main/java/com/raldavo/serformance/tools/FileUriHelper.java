/*
 * Turns a file into a shareable URI via FileProvider, falling back to a plain file URI only on the
 * checked manufacturer below Android N when FileProvider rejects the file.
 */
package com.raldavo.serformance.tools;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUriHelper {
    public static Uri getFileUri(Context context, String authority, File file) {
        if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                return FileProvider.getUriForFile(context, authority, file);
            } catch (IllegalArgumentException e) {
                // Using fromFile method instead of FileProvider
                return Uri.fromFile(file);
            }
        } else {
            // On all other devices a rejection from FileProvider propagates to the caller.
            return FileProvider.getUriForFile(context, authority, file);
        }
    }
}
