/*
 * Launches the system screens used to attach a document, a gallery image or a new camera photo,
 * with the result delivered to the given Fragment under the caller's request code. Every method
 * rejects a null fragment or a request code of 1 or less. The pick methods return false instead of
 * throwing when no activity handles the intent; takePhoto returns null when no camera app
 * resolves. takePhoto returns the file the camera app is told to write, which the caller needs
 * when the result arrives.
 */
package com.raldavo.serformance.ui.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.raldavo.anader.ui.FileChooser.FileChooserActivity;
import com.raldavo.serformance.tools.FileUriHelper;

import java.io.File;

public class ImagePicker {
    public static boolean pickDocument(Fragment fragment, int requestCode) {
        if ((fragment == null) || (requestCode <= 1))
            return false;

        final Activity activity = fragment.getActivity();

        if (activity == null)
            return false;

        // Before KitKat, the in-app file chooser is used; from KitKat on, the system document
        // picker is asked for any openable file of any type.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            Intent pickIntent = new Intent(activity, FileChooserActivity.class);
            try {
                fragment.startActivityForResult(pickIntent, requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
            }
        } else {
            Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickIntent.setType("*/*");
            try {
                fragment.startActivityForResult(pickIntent, requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
            }
        }

        return false;
    }

    public static boolean pickImage(Fragment fragment, int requestCode) {
        if ((fragment == null) || (requestCode <= 1))
            return false;

        Intent pickIntent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        try {
            fragment.startActivityForResult(pickIntent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
        }

        return false;
    }

    public static File takePhoto(Fragment fragment, int requestCode) {
        if ((fragment == null) || (requestCode <= 1))
            return null;

        final Activity activity = fragment.getActivity();

        if (activity == null)
            return null;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Returns null without starting anything when no app can handle image capture.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = cameraFile(activity, "camera-data.jpg");
            if (photoFile == null)
                return null;

            Uri fileUri = Uri.fromFile(photoFile);
            if (fileUri == null)
                return null;

            // From Android M on, a content URI from FileUriHelper replaces the file URI; below M,
            // the plain file URI is passed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                fileUri = FileUriHelper.getFileUri(activity, "com.raldavo.serformance", photoFile);

            if (fileUri == null)
                return null;

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            fragment.startActivityForResult(takePictureIntent, requestCode);
            return photoFile;
        }
        return null;
    }

    /**
     * The file name is the same on every call, so each capture overwrites the previous one. The
     * external cache is used below M and the internal cache from M on.
     */
    private static File cameraFile(Context context, String fileName) {
        File cameraFolder;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            cameraFolder = new File(context.getExternalCacheDir(), "camera");
        else
            cameraFolder = new File(context.getCacheDir(), "camera");

        // Returns null when the folder is missing and can't be created.
        if (!cameraFolder.exists() && !cameraFolder.mkdirs()) {
            return null; //abort
        }

        return new File(cameraFolder, fileName);
    }
}
