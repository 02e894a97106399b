package com.mellelia.eng.alwayshome.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one preferences file that the app's processes (the UI, the VPN service,
 * the boot service) all read. A key given as a string resource is that string's value.
 */
public class PreferencesUtils {

    private static final String PREFERENCES_NAME = "alwayshome";

    @SuppressWarnings("deprecation")
    private static SharedPreferences preferences(Context context) {
        // Reloaded from disk on each call, so a value written by another process is seen.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static String getString(Context context, int keyId) {
        // A missing key gives "" rather than null.
        return getString(context, context.getString(keyId), "");
    }

    public static String getString(Context context, String key, String defaultValue) {
        String value = preferences(context).getString(key, defaultValue);
        // A stored or default null also comes back as "", so callers never get null.
        return value == null ? "" : value;
    }

    public static void putString(Context context, int keyId, String value) {
        putString(context, context.getString(keyId), value);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously, so the other processes can read the value once this
        // returns.
        preferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, int keyId) {
        // Unset flags read as false.
        return preferences(context).getBoolean(context.getString(keyId), false);
    }

    public static void putBoolean(Context context, int keyId, boolean value) {
        preferences(context).edit().putBoolean(context.getString(keyId), value).commit();
    }

    public static int getInt(Context context, String key) {
        // -1 stands for unset, so a stored -1 reads the same as no value.
        return preferences(context).getInt(key, -1);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).commit();
    }
}
