/*
 * Static facade over one private SharedPreferences file named "mt4", reached through the
 * application context stored by init(). init must run before any read or write; until then every
 * getter returns its default and every putter returns false. Objects are stored as Base64 text of
 * Java serialization. The API keys are plain strings under two fixed keys chosen by the isHms
 * flag.
 */
package com.raldavo.serformance.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Settings {
    /**
     * Holds the application context rather than the caller's context, so the static reference does
     * not keep an Activity alive.
     */
    @SuppressWarnings("StaticFieldLeak")
    private static Context appContext;

    public static boolean getBoolean(String name, boolean defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return defaultValue;
        return preferences.getBoolean(name, defaultValue);
    }

    public static int getInt(String name, int defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return defaultValue;
        return preferences.getInt(name, defaultValue);
    }

    public static long getLong(String name, long defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return defaultValue;
        return preferences.getLong(name, defaultValue);
    }

    /**
     * A missing key passes null into deserialize, where decoding throws NullPointerException. That
     * case, corrupt data and unknown classes all come back as null.
     */
    public static Object getObject(String name) {
        try {
            return deserialize(getString(name, null));
        }
        catch (NullPointerException | IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public static String getApiKey(boolean isHms) {
        return isHms ? getString("HMS.API_KEY", null) : getString("GCM.API_KEY", null);
    }

    /**
     * Fetches the preferences on every call instead of caching them, and returns null until init
     * has run.
     */
    private static SharedPreferences getPreferences() {
        Context context = appContext;
        return context == null ? null : context.getSharedPreferences("mt4", Context.MODE_PRIVATE);
    }

    public static String getString(String name, String defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return defaultValue;
        return preferences.getString(name, defaultValue);
    }

    public static void init(Context context) {
        // The context passed in must be non-null.
        appContext = context.getApplicationContext();
    }

    /**
     * Reverses serialize: Base64 text with DEFAULT flags becomes bytes, and a single readObject
     * rebuilds the object.
     */
    private static Object deserialize(String serializedObject) throws IOException, ClassNotFoundException {
        byte[] bytes = Base64.decode(serializedObject, Base64.DEFAULT);
        ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
        Object object = objectInputStream.readObject();
        objectInputStream.close();
        return object;
    }

    public static boolean isNewsEnabled() {
        // News loading stays on unless false has been stored.
        return getBoolean("News.LoadEnabled", true);
    }

    private static String serialize(Serializable object) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(object);
        objectOutputStream.close();
        // With DEFAULT flags the output contains line breaks, which decoding with DEFAULT accepts.
        return new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
    }

    public static boolean putBoolean(String name, boolean value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, value);
        // commit writes synchronously and reports whether the write succeeded, blocking the caller
        // until then.
        return editor.commit();
    }

    public static boolean putInt(String name, int value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(name, value);
        return editor.commit();
    }

    public static boolean putLong(String name, long value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(name, value);
        return editor.commit();
    }

    /**
     * An IOException from serialization, such as one thrown for a non-serializable field, returns
     * false and leaves the stored value untouched.
     */
    public static boolean putObject(String name, Serializable object) {
        try {
            String serializedObject = serialize(object);
            return putString(name, serializedObject);
        }
        catch (IOException | NullPointerException e) {
            return false;
        }
    }

    public static boolean putString(String name, String value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        return editor.commit();
    }

    /**
     * Each flag value writes a different key, so both keys can hold values at the same time.
     */
    public static boolean setApiKey(String value, boolean isHms) {
        return isHms ? putString("HMS.API_KEY", value) : putString("GCM.API_KEY", value);
    }
}
