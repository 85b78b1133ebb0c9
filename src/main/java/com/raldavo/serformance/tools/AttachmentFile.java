package com.raldavo.serformance.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * The local file of a chat attachment: in a folder of the public Downloads, or of the app's cache
 * when Downloads can't be had.
 */
public class AttachmentFile extends File {

    private AttachmentFile(File folder, String name) {
        super(folder, name);
    }

    /**
     * null when external storage is missing or the folder can't be made.
     */
    public static AttachmentFile createDownloadAttachment(String name, String subdir) {
        if (!FilePaths.isStorageAvailable())
            return null;
        return create(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), subdir), name);
    }

    public static AttachmentFile createCacheAttachment(Context context, String name, String subdir) {
        return create(new File(context.getCacheDir(), subdir), name);
    }

    private static AttachmentFile create(File folder, String name) {
        if (!folder.isDirectory() && !folder.mkdirs())
            return null;
        return new AttachmentFile(folder, name);
    }

    public long getSize() {
        return length();
    }

    public Uri getUri(Context context) {
        return FileUriHelper.getFileUri(context, context.getPackageName(), this);
    }

    /**
     * The type its extension names, or "application/octet-stream" when it names none.
     */
    public String getMimeType() {
        final String name = getName();
        final int dot = name.lastIndexOf('.');
        final String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Opens the file in an app that views its type; without such an app the call is only logged.
     */
    public void showInActivity(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(activity), getMimeType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Journal.add("Chat", "no activity to show " + getName());
        }
    }
}
