package com.raldavo.serformance.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the terminal keeps its files. The account list and the server list sit in the app's private
 * files; the bases of each trade server and account sit under the app's folder on external
 * storage: bases/<server>/ (history), bases/<server>/<account>/ (symbols, selected, trades),
 * bases/<server>/mail/ and bases/<server>/news/ (one <account>.dat each), charts/.
 * A folder getter makes the folder and returns its path with a trailing '/', or null when the
 * folder can't be had (storage missing, folder not creatable).
 */
public class FilePaths {

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's folder on external storage, without a trailing '/'; Journal's logs/ and
     * ExceptionHandler's crash/ lie under it. null without external storage.
     */
    public static StringBuilder getRootPath() {
        final File external = Environment.getExternalStorageDirectory();
        if (external == null)
            return null;
        return new StringBuilder(external.getAbsolutePath()).append("/Android/data/com.raldavo.serformance/files");
    }

    /**
     * Server icons, named by region: the caller appends the region.
     */
    public static StringBuilder getImagePathBuilder() {
        final StringBuilder root = getRootPath();
        return root == null ? null : root.append("/images/");
    }

    public static StringBuilder getDataPath(Context context) {
        return folder(context.getFilesDir());
    }

    public static StringBuilder getServersFolder(Context context) {
        return folder(new File(context.getFilesDir(), "servers"));
    }

    public static StringBuilder getChartsPath() {
        return externalFolder("charts");
    }

    public static StringBuilder getServerPath(String server) {
        return externalFolder("bases/" + server);
    }

    public static StringBuilder getAccountFolder(String server, long account) {
        return externalFolder("bases/" + server + "/" + account);
    }

    public static StringBuilder getTradeBasePath(String server, long account) {
        final StringBuilder folder = getAccountFolder(server, account);
        return folder == null ? null : folder.append("trades.dat");
    }

    public static StringBuilder getMailFolder(String server) {
        return externalFolder("bases/" + server + "/mail");
    }

    /**
     * The file TerminalMail opens for the account: the mail folder plus "<account>.dat".
     */
    public static StringBuilder getMailBasePath(String server, long account) {
        final StringBuilder folder = getMailFolder(server);
        return folder == null ? null : folder.append(account).append(".dat");
    }

    public static StringBuilder getNewsFolder(String server) {
        return externalFolder("bases/" + server + "/news");
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(File file) {
        final File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    private static StringBuilder externalFolder(String relative) {
        final StringBuilder root = getRootPath();
        if (root == null || !isStorageAvailable())
            return null;
        return folder(new File(root.toString(), relative));
    }

    private static StringBuilder folder(File dir) {
        if (dir == null || !(dir.isDirectory() || dir.mkdirs()))
            return null;
        return new StringBuilder(dir.getAbsolutePath()).append('/');
    }
}
