/*
 * Wraps one private preferences file named widget_preferences, so every caller with any of this
 * app's contexts reads and writes the same store by key.
 */
package com.brinedor.weather.widget.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences.
 */
public final class PreferenceUtils {
    private PreferenceUtils() {
    }

    private static SharedPreferences preferences(Context context) {
        // Looked up on each call rather than held; only this name ties the callers to one store.
        return context.getSharedPreferences("widget_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a following get in
        // this process already sees the new value.
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return preferences(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
