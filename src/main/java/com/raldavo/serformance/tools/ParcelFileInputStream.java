/*
 * Wraps a ParcelFileDescriptor, opened read-only through the ContentResolver, as a
 * FileInputStream. Static helpers also resolve a Uri's display name, size, MIME type or decoded
 * bitmap. openStream() is the entry point: it wraps the descriptor and returns null on any
 * failure, and close() then closes both the stream and the descriptor. For content Uris the
 * helpers query the provider's OpenableColumns; for other schemes they fall back to the Uri string
 * or the file path.
 */
package com.raldavo.serformance.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class ParcelFileInputStream extends FileInputStream {

    /**
     * Returns null when the Uri cannot be opened. The stream is closed in finally, so a decode
     * failure still releases the descriptor.
     */
    public static Bitmap decodeBitmap(Uri imageUri, Context context, BitmapFactory.Options options) {
        FileInputStream fis = openStream(imageUri, context);
        if (fis == null)
            return null;
        try {
            return BitmapFactory.decodeStream(fis, null, options);
        }
        finally {
            try {
                fis.close();
            }
            catch (IOException ignored) {
            }
        }
    }

    /**
     * Keeps the text after the last backslash, then after the last slash, so "dir\\sub/file.txt"
     * yields "file.txt". A string with neither separator comes back unchanged.
     */
    static private String baseName(String filePath) {
        int slsh = filePath.lastIndexOf('\\');
        if (slsh >= 0)
            filePath = filePath.substring(slsh + 1);
        slsh = filePath.lastIndexOf('/');
        if (slsh >= 0)
            filePath = filePath.substring(slsh + 1);
        return filePath;
    }

    /**
     * Lets the constructor reject a null descriptor with IOException inside the super() argument,
     * since super must be the first statement.
     */
    private static FileDescriptor fileDescriptorOf(ParcelFileDescriptor fileDescriptor) throws IOException {
        if (fileDescriptor == null)
            throw new IOException();
        return fileDescriptor.getFileDescriptor();
    }

    public static String getDisplayName(Uri fileUri, Context context) {
        String result = null;
        if (context != null && fileUri != null) {
            if (!ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme()))
                return baseName(fileUri.toString());
            Cursor cursor = context.getContentResolver().query(fileUri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return result;
    }

    /**
     * A non-content Uri measures the file at the Uri's path; File.length gives 0 for a missing
     * file. A content Uri reads SIZE from the first row, otherwise the result is 0.
     */
    public static long getSize(Uri fileUri, Context context) {
        long result = 0L;
        if (context != null && fileUri != null) {
            if (!ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
                String filePath = fileUri.getPath();
                return filePath == null ? 0L : new File(filePath).length();
            }
            Cursor cursor = context.getContentResolver().query(fileUri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                }
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return result;
    }

    /**
     * Unlike the other helpers there are no null checks here, so uri and context must be non-null.
     */
    public static String getMimeType(Uri uri, Context context) {
        String mimeType;
        String scheme = uri.getScheme();
        if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // The extension is lowercased before lookup, so "photo.JPG" is looked up as "jpg". An
            // unknown extension yields null.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    private ParcelFileDescriptor descriptor;

    public static FileInputStream openStream(Uri fileUri, Context context) {
        if (context == null || fileUri == null)
            return null;
        try {
            // Any exception from opening, including the IOException thrown for a null descriptor,
            // becomes a null return.
            return new ParcelFileInputStream(context.getContentResolver().openFileDescriptor(fileUri, "r"));
        }
        catch (Exception ignored) {
            return null;
        }
    }

    public ParcelFileInputStream(ParcelFileDescriptor fileDescriptor) throws IOException {
        super(fileDescriptorOf(fileDescriptor));
        descriptor = fileDescriptor;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed first, then the descriptor that owns the underlying file handle.
        super.close();
        descriptor.close();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
